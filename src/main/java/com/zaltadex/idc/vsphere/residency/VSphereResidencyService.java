package com.zaltadex.idc.vsphere.residency;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidencyTimeline;
import com.zaltadex.idc.vsphere.residency.vm.VirtualMachineResidencyTimeline;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;

/**
 * Service interface for managing virtual machine and database residency.
 */
public interface VSphereResidencyService extends IgniteService {

	/**
	 * Get the host residency timeline for the VM with ID <b>vmId</b> between <b>startTime</b> and <b>endTime</b>.
	 * @param vmId The virtual machine ID
	 * @param startTime The start time of query
	 * @param endTime The end time of query
	 * @return {@link VirtualMachineResidencyTimeline} entry.
	 */
	VirtualMachineResidencyTimeline getVirtualMachineResidencyTimeline(Long vmId, long startTime, long endTime);

	/**
	 * Get the ID of the host that currently runs the VM with ID <b>vmId</b>
	 * @param vmId The VM ID
	 * @return The ID of the host.
	 */
	Long getCurrentHostFromTimeline(Long vmId);

	/**
	 * Get the ID of the host that ran the VM with ID <b>vmId</b> at the specified time 'time'.
	 *
	 * @param vmId The VM ID
	 * @param time The specified timestamp for looking up the VM residency.
	 * @return The host ID that the VM resided on at the specified timestamp, or <code>null</code> if no residency is found.
	 */
	Long getHostAtSpecifiedTime(Long vmId, long time);

	/**
	 * Notify the service of the migration between hosts within the residency timeline.
	 * @param migration The migration notification
	 */
	void updateVirtualMachineResidency(VirtualMachineMigration migration);

	/**
	 * Get the {@link DatabaseResidencyTimeline} for the database with id <b>databaseId</b>
	 * @param databaseId The database id
	 * @param startTime The start time of query
	 * @param endTime The end time of query
	 * @return The residency timeline.
	 */
	DatabaseResidencyTimeline getDatabaseResidencyTimeline(Integer databaseId, long startTime, long endTime);

	/**
	 * Update the VM residency of the database with id <b>databaseId</b> for the VM with <b>vmId</b>.
	 * This method should be called in response to a link action, or when a change
	 * in the VM residency of the database is detected.
	 *
	 * @param databaseId The database ID
	 * @param databaseName The database name
	 * @param vmId The VM ID
	 * @param vmName The VM Name
	 * @param manual Indicates if change to the VM residency was by a manual action
	 */
	void updateDatabaseResidency(Integer databaseId, String databaseName, Long vmId, String vmName, boolean manual);

	/**
	 * Clears the database residency for the database with id <b>databaseId</b>.
	 * This method should be called in response to an unlink action.
	 *
	 * @param databaseId The database ID
	 * @param databaseName The database name
	 * @param manual Indicates if change to the VM residency was by a manual action
	 */
	void clearDatabaseResidency(Integer databaseId, String databaseName, boolean manual);

	/**
	 * Delete all database residency records for the specified server. This would be called if a server is unregistered
	 * to ensure orphaned records are not left behind.
	 *
	 * @param serverId The server ID
	 */
	void deleteDatabaseResidencyForServer(Integer serverId);

	/**
     * Get a list of all the databases that are linked to virtual machines.
     *
     * @return the list of linked databases
     */
	List<VSphereLinkedDatabase> getLinkedDatabases();


    /**
     * Determine if vm metric tables exist in the datastore for the virtual machine.
     *
     * @param vmId the vm id.
     * @return true if the tables exist
     */
	boolean isVmMetricTablesCreated(Long vmId);
}
