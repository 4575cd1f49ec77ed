package com.zaltadex.ignite.vsphere.domain.configuration;

/**
 * Power state of a virtual machine as reported by vSphere.
 */
public enum VSphereVirtualMachinePowerState {
	ON,
	OFF,
	SUSPENDED,
	/**
	 * Stands for a state that is none of ON, OFF or SUSPENDED.
	 */
	UNKNOWN
}
