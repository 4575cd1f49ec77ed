package com.zaltadex.idc.vsphere.residency.dao;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.idc.vsphere.residency.vm.VirtualMachineResidency;

/**
 * Database access for virtual machine timeline.
 * 
 */
public interface VirtualMachineResidencyDao {

	/**
	 * @param vmId VM id.
	 * @return timeline of virtual machine.
	 */
	VirtualMachineResidency getResidency(Long vmId);

	/**
	 * Updates virtual machine timeline for a VM migration (ends the entry of
	 * the current host and starts an entry for the destination host).
	 * 
	 * @param migration VM migration.
	 */
	void updateResidencyTimeline(VirtualMachineMigration migration);

	/**
	 * Gets the VM's current host id from the current timeline entry (timeline
	 * entry that has no END date)
	 * 
	 * @param vmId VM id.
	 * @return host Id of the host that the VM belongs to currently.
	 */
	Long getCurrentHostFromTimeline(Long vmId);

	/**
	 * Deletes timeline for entire vSphere server.
	 * 
	 * @param serverId
	 *            vSphere server id.
	 * @return number of row deleted from database.
	 */
	int deleteResidencyTimeline(Integer serverId);
}
