/*
 * Reads database identity from Oracle dynamic views through the JDBC template supplied by the base
 * class. The major version picks the query. Up to 11, it reads V$DATABASE without the CDB column
 * and always marks the result non-multitenant. From 12 on, it also reads CDB, and when that is YES
 * it runs a second query against V$CONTAINERS for the session's current container. Each query
 * fills one DatabaseInformation through a RowCallbackHandler that changes the captured instance,
 * so a later row overwrites an earlier one unless a guard keeps the earlier values.
 */
package com.zaltadex.idc.database.service.information.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * The implementation of the Oracle information DAO.
 */
public class OracleInformationDaoImpl extends ThreadLocalDataSourceDao implements OracleInformationDao {

	/**
	 * The instance host name, trimmed and upper-cased. Spring's queryForObject expects exactly one
	 * row.
	 */
	public static final String MACHINE_NAME_SQL = "select trim(upper(host_name)) from v$instance";

	@Override
	public DatabaseInformation getDatabaseInformation(DatabaseVersion databaseVersion) {
		DatabaseInformation databaseInformation;
		if (databaseVersion.getMajorVersionNumber() > 11) {
			databaseInformation = getOracle12OrHigherInfo();
		} else {
			// Databases with this version don't support multitenant by default.
			databaseInformation = getOracle11OrBelowInfo();
		}
		return databaseInformation;
	}

	@Override
	public String getMachineName() {
		return getJdbcTemplate().queryForObject(MACHINE_NAME_SQL, String.class);
	}

	private DatabaseInformation getOracle11OrBelowInfo() {
		String sql = "select DBID, NAME, CREATED from V$DATABASE";
		final DatabaseInformation dbInfo = new DatabaseInformation();
		final RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// A null DBID or CREATED is stored as 0, never as null.
				Long dbId = 0L;
				if (rs.getObject("DBID") != null) {
					dbId = rs.getLong("DBID");
				}
				dbInfo.setDbId(dbId);
				dbInfo.setDbName(rs.getString("NAME"));
				Timestamp timestamp = rs.getTimestamp("CREATED");
				dbInfo.setDbCreateDate(timestamp != null ? timestamp.getTime() : 0L);
				dbInfo.setMultitenant(false);
			}
		};
		getJdbcTemplate().query(sql, handler);
		return dbInfo;
	}

	private DatabaseInformation getOracle12OrHigherInfo() {
		String sql = "select DBID, NAME, CREATED, CDB from V$DATABASE";
		final DatabaseInformation dbInfo = new DatabaseInformation();
		final RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// In a CDB, the DBID and NAME from V$DATABASE go to the cdb fields, which leaves
				// dbId and dbName for the container query to fill. dbCreateDate is set in both
				// cases.
				boolean isCdb = "YES".equalsIgnoreCase(rs.getString("CDB"));
				dbInfo.setMultitenant(isCdb);
				Long dbId = 0L;
				if (rs.getObject("DBID") != null) {
					dbId = rs.getLong("DBID");
				}
				if (isCdb) {
					dbInfo.setCdbDbId(dbId);
				} else {
					dbInfo.setDbId(dbId);
				}

				if (isCdb) {
					dbInfo.setCdbName(rs.getString("NAME"));
				} else {
					dbInfo.setDbName(rs.getString("NAME"));
				}

				Timestamp timestamp = rs.getTimestamp("CREATED");
				Long createDate = timestamp != null ? timestamp.getTime() : 0L;
				if (isCdb) {
					dbInfo.setCdbCreateDate(createDate);
				}
				dbInfo.setDbCreateDate(createDate);
			}
		};
		getJdbcTemplate().query(sql, handler);
		// The container query runs only after the first query has set the multitenant flag,
		// because this check reads that flag.
		if (dbInfo.isMultitenant()) {
			getOracleMultitenantInfo(dbInfo);
		}
		return dbInfo;
	}

	private void getOracleMultitenantInfo(final DatabaseInformation dbInfo) {
		String sql = "select con.GUID as GUID, con.DBID as DBID, sys_context('USERENV','CON_ID') as CONID, sys_context('USERENV','CON_NAME') as NAME FROM V$CONTAINERS con where con.CON_ID = to_number(sys_context('USERENV','CON_ID'))";
		final RowCallbackHandler handler = new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Once the root container (ID 1) has been read, keep its values
				if (dbInfo.getContainerID() != null && dbInfo.getContainerID() == 1) {
					return;
				}
				dbInfo.setDbGuid(rs.getString("GUID"));
				Long dbId = 0L;
				if (rs.getObject("DBID") != null) {
					dbId = rs.getLong("DBID");
				}
				dbInfo.setDbId(dbId);
				// CONID comes from sys_context as text and is converted by getLong, and a SQL NULL
				// becomes 0.
				dbInfo.setContainerID(rs.getLong("CONID"));
				dbInfo.setDbName(rs.getString("NAME"));
			}
		};
		getJdbcTemplate().query(sql, handler);
	}

}
