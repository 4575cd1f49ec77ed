package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * This class is responsible for supplying the parameter values of a PreparedStatement for VSphereVirtualMachines
 */
public class VSphereVirtualMachineBatchPreparedStatementSetter extends VSphereEntityBatchPreparedStatementSetter {
	/**
	 * Constructs a BatchPreparedStatementSetter to set the values into a PreparedStatement for a VSphereVirtualMachine
	 * @param entities The synchronized VSphere Virtual Machines
	 * @param entityIds The IDC IDs for the virtual machines
	 * @param entityDatabaseAction Insert, Update or Delete?
	 */
	public VSphereVirtualMachineBatchPreparedStatementSetter(List entities, List entityIds, VSphereInventoryEntityAction entityDatabaseAction) {
		super(entities, entityIds, entityDatabaseAction);
	}

	/**
	 * Sets the parameter values into the PreparedStatement
	 */
	public void setValues(PreparedStatement ps, int i)
			throws SQLException {
		// The index of the list is the same index of the updates
		VSphereVirtualMachine vSphereVirtualMachine = (VSphereVirtualMachine)entityList.get(i);

		// A delete binds only the VM ID; insert and update bind thirteen parameters.
		if (isDelete()) {
			ps.setLong(1, vSphereVirtualMachine.getId());
		} else {
			// Set values in the statement
			ps.setString(1, vSphereVirtualMachine.getName());
			ps.setString(2, vSphereVirtualMachine.getManagedObjectId());
			ps.setString(3, vSphereVirtualMachine.getUniqueIdentifier());
			ps.setString(4, vSphereVirtualMachine.getDnsName());
			ps.setString(5, vSphereVirtualMachine.getPrimaryIpAddress());
			// The container type is stored as the uppercase form of its description; a null
			// container type or description throws here.
			ps.setString(6, vSphereVirtualMachine.getContainerType().getDescription().toUpperCase());
			// The container ID is unboxed to a long, so it must be present.
			ps.setLong(7, vSphereVirtualMachine.getContainerId());
			// A VM with no current host is bound as SQL NULL rather than unboxing a null ID.
			if (vSphereVirtualMachine.getCurrentHostId() != null) {
				ps.setLong(8, vSphereVirtualMachine.getCurrentHostId());
			} else {
				ps.setNull(8, Types.BIGINT);
			}
			ps.setLong(9, vSphereVirtualMachine.getDatacenterId());
			ps.setInt(10, vSphereVirtualMachine.getServerId());
			// Parameter 11 is always "Y"; visibility goes into parameter 12.
			ps.setString(11, "Y");
			ps.setString(12, vSphereVirtualMachine.isVisible() ? "Y" : "N");

			// If we're doing an insert, use the new ID instead of the one on the VSphereVirtaulMachine because that is not populated
			Long id;
			if (isInsert()) {
				// On insert the new ID comes from entityIds at the same index, because the VM's
				// own ID is not populated yet.
				id = (Long)entityIds.get(i);
			} else {
				id = vSphereVirtualMachine.getId();
			}
			// The ID is bound last, as parameter 13, for both insert and update.
			ps.setLong(13, id);		
		}
	}
}
