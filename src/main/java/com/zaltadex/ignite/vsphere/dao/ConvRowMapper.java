/*
 * Turns one row of the CONV select into a VSphereServer. SERVER_TYPE is decoded through
 * VSphereServerType.fromKey, and the IGNORE_CERT and ENABLED flag columns become booleans.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ConvRowMapper implements RowMapper<VSphereServer> {
	
	@Override
	public VSphereServer mapRow(ResultSet rs, int rowNum) throws SQLException {
		// getInt returns 0 for a NULL ID, and that 0 is boxed into the Integer.
		Integer id = rs.getInt("ID");
		VSphereServerType serverType = VSphereServerType.fromKey(rs.getString("SERVER_TYPE"));
		VSphereServer server = new VSphereServer(id, rs.getString("NAME"), serverType);
		
		server.setUuid(rs.getString("UUID"));
		server.setVersion(rs.getString("VERSION"));
		server.setHost(rs.getString("SERVER"));
		// PORT is read and stored as a string, not parsed as a number.
		server.setPort(rs.getString("PORT"));
		
		String sslAsString = rs.getString("IGNORE_CERT");
		// Only the exact string "Y" gives true; "N", NULL or a lowercase "y" give false. The
		// ENABLED column below follows the same rule.
		boolean ssl = "Y".equals(sslAsString);
		server.setIgnoreCerts(ssl);
		
		String enabledAsString = rs.getString("ENABLED");
		boolean enabled = "Y".equals(enabledAsString);
		server.setEnabled(enabled);
		
		server.setCommand(rs.getString("COMMAND"));
		server.setStatus(rs.getString("STATUS"));
		return server;
	}

}
