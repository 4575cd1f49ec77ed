/*
 * Builds one OrionIntegrationConfig from the current row of a CON_ORION_INTEGRATION result set,
 * reading columns by name.
 */
package com.telletix.dpa.orion.integration.dao;

import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.springframework.jdbc.core.RowMapper;

public class OrionIntegrationRowMapper implements RowMapper<OrionIntegrationConfig> {
	@Override
	public OrionIntegrationConfig mapRow(ResultSet rs, int rowNumber) throws SQLException {
	    String id = rs.getString("ID"); 
	    String orionUrl = rs.getString("ORION_SERVER_URL");
	    String orionMainWebUrl = rs.getString("ORION_SERVER_WEB_URL");
	    String serviceUserId = rs.getString("SERVICE_USER_ID");
	    
	    Timestamp expirationTimestamp = rs.getTimestamp("EXPIRATION_DATE");
	    // A null column stays null, which the config treats as never expiring; otherwise the
	    // milliseconds are copied into a plain Date.
	    Date expirationTime = expirationTimestamp == null ? null : new Date(expirationTimestamp.getTime());
	    
	    // The table holds no subscription IDs, so both full IDs are passed as null and the short
	    // IDs the constructor derives are null too.
	    return new OrionIntegrationConfig(id, orionUrl, orionMainWebUrl, null, null, serviceUserId, expirationTime);
	}
}
