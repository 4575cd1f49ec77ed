package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is responsible for supplying the parameter values of a PreparedStatement for VSphereDatastores
 */
public class VSphereDatastoreBatchPreparedStatementSetter extends VSphereEntityBatchPreparedStatementSetter {
	/**
	 * Constructs a BatchPreparedStatementSetter to set the values into a PreparedStatement for a VSphereDatastore
	 * @param entities The synchronized VSphere Datastores
	 * @param entityIds The IDC IDs for the datastores
	 * @param entityDatabaseAction Insert, Update or Delete?
	 */
	public VSphereDatastoreBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityDatabaseAction) {
		super(entities, entityIds, entityDatabaseAction);
	}

	/**
	 * Sets the parameter values into the PreparedStatement
	 */
	public void setValues(PreparedStatement ps, int i)
			throws SQLException {
		// The index of the list is the same index of the updates
		VSphereDatastore vSphereDataStore = (VSphereDatastore)entityList.get(i);

		// A delete binds only the datastore ID; insert and update bind eight parameters.
		if (isDelete()) {
			ps.setLong(1, vSphereDataStore.getId());
		} else {
			// Set values in the statement
			ps.setString(1, vSphereDataStore.getName());
			ps.setString(2, vSphereDataStore.getFileSystemType());
			String url = vSphereDataStore.getURL();
			// Truncate the URL to fit its column
			if ((url != null) && (url.length() > 1000)) {
				// Keeps the first 1000 characters; a URL of 1500 characters is stored as
				// characters 0 to 999. A null URL is bound as is.
				url = url.substring(0, 1000);
			}
			ps.setString(3, url);
			ps.setString(4, vSphereDataStore.getManagedObjectId());
			ps.setLong(5, vSphereDataStore.getDatacenterId());
			ps.setInt(6, vSphereDataStore.getServerId());
			// Unlike the other entity setters, there is no constant "Y" parameter here; visibility
			// is parameter 7.
			ps.setString(7, vSphereDataStore.isVisible() ? "Y" : "N");
			
			Long id;
			// If we're doing an insert, use the new ID instead of the one on the VSphereDatastore because that is not populated
			if (isInsert()) {
				// On insert the new ID is taken from entityIds at the same index as the entity.
				id = (Long)entityIds.get(i);
			} else {
				id = vSphereDataStore.getId();
			}
			// The ID is bound last, as parameter 8, for both insert and update.
			ps.setLong(8, id);
		}
	}
}
