package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.ignite.vsphere.domain.VSphereHost;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * This class is responsible for supplying the parameter values of a PreparedStatement for VSphereHosts
 */
public class VSphereHostBatchPreparedStatementSetter extends VSphereEntityBatchPreparedStatementSetter {
	/**
	 * Constructs a BatchPreparedStatementSetter to set the values into a PreparedStatement for a VSphereHost
	 * @param entities The synchronized VSphere Hosts
	 * @param entityIds The IDC IDs for the hosts
	 * @param entityDatabaseAction Insert, Update or Delete?
	 */
	public VSphereHostBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityDatabaseAction) {
		super(entities, entityIds, entityDatabaseAction);
	}

	/**
	 * Sets the parameter values into the PreparedStatement
	 */
	public void setValues(PreparedStatement ps, int i)
			throws SQLException {
		// The index of the list is the same index of the updates
		VSphereHost vSphereHost = (VSphereHost)entityList.get(i);

		// A delete binds only the host ID; insert and update bind nine parameters.
		if (isDelete()) {
			ps.setLong(1, vSphereHost.getId());
		} else {
			// Set values in the statement
			ps.setString(1, vSphereHost.getName());
			ps.setString(2, vSphereHost.getManagedObjectId());
			ps.setString(3, vSphereHost.getUniqueHardwareIdentifier());
			// A host outside a cluster has no cluster ID, so it is bound as SQL NULL; passing a
			// null Long to setLong would fail when unboxed.
			if (vSphereHost.getClusterId() != null) {
				ps.setLong(4, vSphereHost.getClusterId());
			} else {
				ps.setNull(4, Types.BIGINT);
			}
			ps.setLong(5, vSphereHost.getDatacenterId());
			ps.setInt(6, vSphereHost.getServerId());
			// Parameter 7 is always "Y"; visibility goes into parameter 8.
			ps.setString(7, "Y");
			ps.setString(8, vSphereHost.isVisible() ? "Y" : "N");
			
			Long id;
			// If we're doing an insert, use the new ID instead of the one on the VSphereHost because that is not populated
			if (isInsert()) {
				// On insert the ID comes from entityIds at the same index, because the host's own
				// ID is not populated yet.
				id = (Long)entityIds.get(i);
			} else {
				id = vSphereHost.getId();
			}
			// The ID is bound last, as parameter 9, for both insert and update.
			ps.setLong(9, id);
		}
	}
}
