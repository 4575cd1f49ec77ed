package com.zaltadex.idc.vsphere.residency.dao;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidency;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidencyUpdateResult;

import java.util.List;

/**
 * DAO for database timeline.
 * 
 */
public interface DatabaseResidencyDao {

	/**
	 * Gets database timeline.
	 * 
	 * @param dbId
	 *            database id.
	 * @return database timeline.
	 */
	DatabaseResidency getResidency(Integer dbId);

	/**
	 * Creates new timeline entry if database virtual machine was changed or
	 * creates first timeline entry when database has no current virtual
	 * machine. Updates database record with virtual machine info.
	 * 
	 * @param dbId
	 *            database id.
	 * @param vmId
	 *            virtual  machine id.
	 * @param vmName
	 *            virtual machine name.
	 * @return simple data structure that contains information that can be used
	 *         to update in-memory database object - previous vm id, whether
	 *         the timeline was updated, change date.
	 */
	DatabaseResidencyUpdateResult updateDatabaseResidency(Integer dbId,
			Long vmId, String vmName);

	/**
	 * Ends timeline and clears virtual machine information for database.
	 * 
	 * @param dbId database id.
	 * @return simple data structure that contains information that can be used
	 *         to update in-memory database object.
	 */
	DatabaseResidencyUpdateResult deleteDatabaseResidency(Integer dbId);

	/**
	 * Deletes timeline entries and clears VM information for entire vSphere
	 * server.
	 * 
	 * @param serverId
	 *            vSphere server id.
	 */
	void clearDatabaseResidencyForServer(Integer serverId);
	
	/**
	 * @return list of all databases linked to VMs.
	 */
	public List<VSphereLinkedDatabase> getLinkedDatabases();
	
	/**
	 * @return true if all vm metric detail tables have been created
	 */
	public boolean isVmMetricDetailTableCreated(Long vmId);
}
