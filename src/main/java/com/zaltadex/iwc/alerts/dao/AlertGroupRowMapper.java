/*
 * Maps one CON_ALERT_GROUP row, read by column name, to an AlertGroup for the DAO's group queries.
 */
package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class AlertGroupRowMapper implements RowMapper<AlertGroup>{

	public AlertGroup mapRow(ResultSet resultSet, int i) throws SQLException {
		String alertGroupId = resultSet.getString("ID");
		String name = resultSet.getString("NAME");
		String displayDbType = resultSet.getString("DB_TYPE");						
		String description = resultSet.getString("DESCRIPTION");
		// A DB_TYPE that parses to UNKNOWN is passed on as null, so the group carries no database
		// type.
		DatabaseType dbType = DatabaseType.fromString(displayDbType);
		if(dbType==DatabaseType.UNKNOWN){
			dbType = null;
		}
		return new AlertGroup(alertGroupId, name, dbType, description);
	}

}
