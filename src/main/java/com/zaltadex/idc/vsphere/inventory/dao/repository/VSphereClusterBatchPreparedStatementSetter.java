package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.ignite.vsphere.domain.VSphereCluster;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is responsible for supplying the parameter values of a PreparedStatement for VSphereClusters
 */
public class VSphereClusterBatchPreparedStatementSetter extends VSphereEntityBatchPreparedStatementSetter {
	/**
	 * Constructs a BatchPreparedStatementSetter to set the values into a PreparedStatement for a VSphereCluster
	 * @param entities The synchronized VSphere Clusters
	 * @param entityIds The IDC IDs for the clusters
	 * @param entityDatabaseAction Insert, Update or Delete?
	 */
	public VSphereClusterBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityDatabaseAction) {
		super(entities, entityIds, entityDatabaseAction);
	}

	/**
	 * Sets the parameter values into the PreparedStatement
	 */
	public void setValues(PreparedStatement ps, int i)
			throws SQLException {
		// The index of the list is the same index of the updates
		VSphereCluster vSphereCluster = (VSphereCluster)entityList.get(i);

		// A delete binds only the cluster ID as parameter 1; the insert and update statements use
		// seven parameters.
		if (isDelete()) {
			ps.setLong(1, vSphereCluster.getId());
		} else {
			// Set values in the statement
			ps.setString(1, vSphereCluster.getName());
			ps.setString(2, vSphereCluster.getManagedObjectId());
			ps.setLong(3, vSphereCluster.getDatacenterId());
			ps.setInt(4, vSphereCluster.getServerId());
			// Parameter 5 is always "Y"; only parameter 6 reflects visibility.
			ps.setString(5, "Y");
			ps.setString(6, vSphereCluster.isVisible() ? "Y" : "N");
			
			Long id;
			// If we're doing an insert, use the new ID instead of the one on the VSphereCluster because that is not populated
			if (isInsert()) {
				// On insert the ID comes from entityIds at the same index, so both lists must be
				// in the same order and of the same size.
				id = (Long)entityIds.get(i);
			} else {
				id = vSphereCluster.getId();
			}
			// The ID is bound last, as parameter 7, for both insert and update, so both statements
			// must place it in that position.
			ps.setLong(7, id);
		}
	}
}
