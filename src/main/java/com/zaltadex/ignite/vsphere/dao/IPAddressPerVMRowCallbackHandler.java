/*
 * Builds a caller-supplied map of VM UUID to IP addresses while JdbcTemplate streams rows,
 * creating one VirtualMachineIPAddresses per run of consecutive rows with the same UUID.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class IPAddressPerVMRowCallbackHandler implements RowCallbackHandler {
	private Map<String, VirtualMachineIPAddresses> dataMap;
	/**
	 * Holds the previous row's UUID. It starts null, so the first row always opens a new entry.
	 */
	private String currentUUID;
	private VirtualMachineIPAddresses currentAddresses;
	
	public IPAddressPerVMRowCallbackHandler(Map<String, VirtualMachineIPAddresses> dataMap) {
		this.dataMap = dataMap;
	}
	
	// Rows are expected grouped by UUID; a new UUID starts a new address collection
	@Override
	public void processRow(ResultSet rs) throws SQLException {
		String uuid = rs.getString("UUID");
		if (!uuid.equals(currentUUID)) {
			currentUUID = uuid;
			currentAddresses = new VirtualMachineIPAddresses(rs.getLong("ID"), uuid);
			// If a UUID reappears after a different one, put replaces the earlier entry and drops
			// the addresses collected for it.
			dataMap.put(uuid, currentAddresses);
		}
		currentAddresses.addIpAddress(rs.getString("IP"));
	}

}
