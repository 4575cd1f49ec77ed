package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is responsible for supplying the parameter values of a PreparedStatement for VSphereDatacenters
 */
public class VSphereDatacenterBatchPreparedStatementSetter extends VSphereEntityBatchPreparedStatementSetter {
	/**
	 * Constructs a BatchPreparedStatementSetter to set the values into a PreparedStatement for a VSphereDatacenter
	 * @param entities The synchronized VSphere Datacenters
	 * @param entityIds The IDC IDs for the datacenters
	 * @param entityDatabaseAction Insert, Update or Delete?
	 */
	public VSphereDatacenterBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityDatabaseAction) {
		super(entities, entityIds, entityDatabaseAction);
	}

	/**
	 * Sets the parameter values into the PreparedStatement
	 */
	public void setValues(PreparedStatement ps, int i)
			throws SQLException {
		// The index of the list is the same index of the IDs
		VSphereDatacenter vSphereDatacenter = (VSphereDatacenter)entityList.get(i);

		// A delete binds only the datacenter ID; insert and update bind six parameters with the ID
		// last.
		if (isDelete()) {
			ps.setLong(1, vSphereDatacenter.getId());
		} else {
			// Set values in the statement
			ps.setString(1, vSphereDatacenter.getName());
			ps.setString(2, vSphereDatacenter.getManagedObjectId());
			ps.setInt(3, vSphereDatacenter.getServerId());
			// Parameter 4 is always "Y"; visibility goes into parameter 5.
			ps.setString(4, "Y");
			ps.setString(5, vSphereDatacenter.isVisible() ? "Y" : "N");
			
			Long id;
			// If we're doing an insert, use the new ID instead of the one on the VSphereDatacenter because that is not populated
			if (isInsert()) {
				// New IDs are matched by position, so entityIds[i] must belong to entityList[i].
				id = (Long)entityIds.get(i);
			} else {
				id = vSphereDatacenter.getId();
			}
			// The ID is bound as parameter 6 for both insert and update, so both statements must
			// list it last.
			ps.setLong(6, id);
		}
	}
}
