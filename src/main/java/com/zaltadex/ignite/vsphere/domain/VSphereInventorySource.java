package com.zaltadex.ignite.vsphere.domain;

/**
 * Where an inventory was read from: the repository or the vSphere server itself.
 */
public enum VSphereInventorySource {
	/**
	 * The inventory came from stored data, not a live server read.
	 */
	REPOSITORY,
	VSPHERE_SERVER
}
