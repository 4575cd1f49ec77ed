/*
 * Binds each VirtualMachineIPAddress in the list as one batch row, with the VM ID as parameter 1
 * and the address as parameter 2.
 */
package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddress;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class VSphereIPAddressBatchPreparedStatementSettter implements
		BatchPreparedStatementSetter {

	private List ipAddresses;
	
	public VSphereIPAddressBatchPreparedStatementSettter(List ipAddresses) {
		this.ipAddresses = ipAddresses;
	}
	
	/**
	 * The statement runs once for each list element.
	 */
	public int getBatchSize() {
		return ipAddresses.size();
	}

	public void setValues(PreparedStatement ps, int i) throws SQLException {
		VirtualMachineIPAddress ipAddress = (VirtualMachineIPAddress)ipAddresses.get(i);
		ps.setLong(1, ipAddress.getVmId());
		ps.setString(2, ipAddress.getIpAddress());
	}
}
