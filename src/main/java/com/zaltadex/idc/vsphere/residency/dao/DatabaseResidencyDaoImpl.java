/*
 * Keeps each database's virtual machine residency timeline in CONV_DB_RESIDENCY, together with the
 * VM link columns on COND. The update and delete methods first rewrite the COND link. They then
 * read the open timeline row, which has a null end date, and close it, add a new open row, or
 * both, all stamped with one change time. They return the previous VM id, whether the timeline
 * changed and that change time. The read methods build a timeline ordered by end date, list linked
 * databases with a query chosen by repository database type, and check whether a VM's four metric
 * tables exist.
 */
package com.zaltadex.idc.vsphere.residency.dao;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidency;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidencyUpdateResult;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class DatabaseResidencyDaoImpl extends AbstractRepositoryDao implements DatabaseResidencyDao {


	/**
	 * Single NUMERIC type for queries bound to one database id: the timeline read and the current
	 * VM lookup.
	 */
	private static final int[] NUMERIC_ARGTYPE = new int[] { Types.NUMERIC };

	/**
	 * The inner join to CONV_VM supplies the VM name, so residency rows whose VM has no CONV_VM
	 * row are not returned.
	 */
	private static final String RESIDENCY_SQL = "select VM.ID,VM.NAME,RES.STARTDATE,RES.ENDDATE from "
			+ "CONV_DB_RESIDENCY RES, CONV_VM VM where RES.DBID=? and RES.VMID=VM.ID order by ENDDATE";

	private static final String DB_LINK_SQL = "update COND set VMID=?, VMNAME=? where ID=?";

	private static final int[] DB_LINK_ARGTYPES = new int[] { Types.NUMERIC,
			Types.VARCHAR, Types.NUMERIC };

	/**
	 * The open entry is the row with a null end date; the update methods keep at most one by
	 * closing it before inserting another.
	 */
	private static final String CURRENT_VM_SQL = "select VMID from CONV_DB_RESIDENCY where DBID=? and ENDDATE is null";

	private static final String START_TIMELINE_SQL = "insert into CONV_DB_RESIDENCY (DBID,VMID,STARTDATE,ENDDATE) values (?,?,?,null)";
	private static final int[] START_TIMELINE_ARGTYPES = new int[] { Types.NUMERIC, Types.NUMERIC,
			Types.TIMESTAMP };

	private static final String END_TIMELINE_SQL = "update CONV_DB_RESIDENCY set ENDDATE=? where DBID=? and ENDDATE is null";
	private static final int[] END_TIMELINE_ARGTYPES = new int[] { Types.TIMESTAMP, Types.NUMERIC };

	/**
	 * Only databases whose VMID matches a CONV_VM row are listed; a missing VM_AUTO_LINK parameter
	 * row defaults to 'true' through the left outer join.
	 */
	private static final String LINKED_DATABASES_SQL_SQLSERVER = "select DB.ID,DB.NAME,DB.IP_ADDRESS,DB.VMID,DB.VMNAME,VM.PRIMARY_IP,coalesce(PARAM.VM_AUTO_LINK,'true') VM_AUTO_LINK from "
    	+ "COND DB inner join CONV_VM VM on DB.VMID = VM.ID "
    	+ "left outer join (select ID, V VM_AUTO_LINK from CONDPRM where P = 'VM_AUTO_LINK') PARAM on DB.ID=PARAM.ID order by upper(DB.NAME)";
    

	/**
	 * Same query as the SQL Server form, written with Oracle's (+) outer join and nvl.
	 */
	private static final String LINKED_DATABASES_SQL_ORACLE = "select DB.ID,DB.NAME,DB.IP_ADDRESS,DB.VMID,DB.VMNAME,VM.PRIMARY_IP, nvl(PARAM.VM_AUTO_LINK,'true') VM_AUTO_LINK from "
    	+ "COND DB , CONV_VM VM, (select ID, V VM_AUTO_LINK from CONDPRM where P = 'VM_AUTO_LINK') PARAM where DB.VMID = VM.ID and DB.ID=PARAM.ID(+) "
    	+ "order by upper(DB.NAME)";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatabaseResidency getResidency(Integer dbId) {
		final DatabaseResidency residency = new DatabaseResidency(dbId);
		Object[] args = new Object[] { dbId };
		getJdbcTemplate().query(RESIDENCY_SQL, args, NUMERIC_ARGTYPE,
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						Long vmId = rs.getLong("ID");
						String vmName = rs.getString("NAME");
						Timestamp start = rs.getTimestamp("STARTDATE");
						Timestamp end = rs.getTimestamp("ENDDATE");
						// A null start or end timestamp is passed as 0, so the open entry arrives
						// with an end time of 0.
						residency.addVirtualMachine(vmId, vmName,
								start != null ? start.getTime() : 0,
								end != null ? end.getTime() : 0);
					}
				});

		return residency;
	}

	@Override
	public DatabaseResidencyUpdateResult updateDatabaseResidency(Integer dbId, Long vmId,
			String vmName) {
		updateDatabaseTable(dbId, vmId, vmName);
		boolean timelineUpdated = false;
		Timestamp changeDate = null;
		// The current VM comes from the open timeline row, not from COND, which was just
		// overwritten above.
		Long currentVmId = getCurrentVirtualMachineId(dbId);

		// With open row VM 5: vmId 5 changes nothing and returns (5, false, null); vmId 7 closes
		// the VM 5 row at now, opens a VM 7 row at the same instant, and returns (5, true, now).
		if (currentVmId == null || !vmId.equals(currentVmId)) {
			// One timestamp serves as both the old entry's end and the new entry's start, so the
			// timeline has no gap.
			changeDate = new Timestamp(System.currentTimeMillis());
			if (currentVmId != null) {
				// database's VM has been changed.
				endCurrentTimeline(dbId, changeDate);
			}

			// update timeline with new VM id
			Object[] args = new Object[] { dbId, vmId, changeDate };
			getJdbcTemplate().update(START_TIMELINE_SQL, args,
					START_TIMELINE_ARGTYPES);
			timelineUpdated = true;
		}

		return new DatabaseResidencyUpdateResult(currentVmId,
				timelineUpdated, changeDate);
	}

	@Override
	public DatabaseResidencyUpdateResult deleteDatabaseResidency(Integer dbId) {
		// clear current VM link on the database record
		updateDatabaseTable(dbId, null, null);

		boolean timelineUpdated = false;
		Timestamp changeDate = null;
		Long currentVmId = getCurrentVirtualMachineId(dbId);

		// Without an open entry there is nothing to close, and the result is (null, false, null).
		if (currentVmId != null) {
			// now update timeline to show that database was not associated with
			// any VM for the timeline end
			changeDate = new Timestamp(System.currentTimeMillis());
			endCurrentTimeline(dbId, changeDate);
			timelineUpdated = true;
		}

		return new DatabaseResidencyUpdateResult(currentVmId,
				timelineUpdated, changeDate);
	}

	@Override
	public void clearDatabaseResidencyForServer(Integer serverId) {
		Object[] args = new Object[] { serverId };
		int[] argTypes = new int[] { Types.NUMERIC };
		// Both statements select VMs through CONV_VM.SERVER_ID, so the CONV_VM rows must still
		// exist when this runs.
		getJdbcTemplate()
				.update("update COND set VMID=null,VMNAME=null where VMID in (select ID from CONV_VM where SERVER_ID=?)",
						args, argTypes);
		getJdbcTemplate()
				.update("delete from CONV_DB_RESIDENCY where VMID in (select ID from CONV_VM where SERVER_ID=?)",
						args, argTypes);
	}

	@Override
    public List<VSphereLinkedDatabase> getLinkedDatabases() {
    	final List<VSphereLinkedDatabase> result = new ArrayList<VSphereLinkedDatabase>();
    	String sql = LINKED_DATABASES_SQL_SQLSERVER;
    	// Any repository type other than Oracle uses the SQL Server form.
    	if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
    		sql = LINKED_DATABASES_SQL_ORACLE;
    	}
    	getJdbcTemplate().query(sql, new RowCallbackHandler() {
    		@Override
    		public void processRow(ResultSet rs) throws SQLException {
    			String dbId = rs.getString("ID");
    			String dbName = rs.getString("NAME");
    			String ipAddress = rs.getString("IP_ADDRESS");
    			String linkedVmId = rs.getString("VMID");
    			String linkedVmName = rs.getString("VMNAME");
    			String vmPrimaryIp = rs.getString("PRIMARY_IP");
    			String linkVal = rs.getString("VM_AUTO_LINK");
    			boolean autoLinking = true;
    			// Only a case-insensitive "false" turns auto linking off; null or any other value
    			// leaves it on.
    			if ("false".equalsIgnoreCase(linkVal)) {
    				autoLinking = false;
    			}
    			VSphereLinkedDatabase database = new VSphereLinkedDatabase(dbId, dbName, ipAddress, linkedVmId, linkedVmName, vmPrimaryIp, autoLinking);
    			result.add(database);
    		}
    	});
    	return result;
    }

	@Override
	public boolean isVmMetricDetailTableCreated(Long vmId) {
		// Four per-VM tables, each named by appending the VM id to a fixed prefix.
		String[] tableNames = {"CONV_METRIC_DETAIL_" + vmId, "CONV_METRIC_TEN_MINUTE_" + vmId, "CONV_METRIC_HOUR_" + vmId, "CONV_METRIC_DAY_" + vmId};
		String sql = getSqlTranslator().getTableExistenceQuery(tableNames);
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
		// The query checks four names, so a count above four is treated as an inconsistent state
		// rather than a true result.
		if (count > tableNames.length) {
			throw new IllegalStateException("Existence check for " + tableNames.length + " tables returned a count higher than " + tableNames.length);
		}
		return count == tableNames.length;
		
	}
	
	/**
	 * Ends database timeline by specifying end date on the current (open)
	 * timeline entry.
	 * 
	 * @param dbId
	 *            database id.
	 * @param closeDate
	 *            residency end date
	 */
	private void endCurrentTimeline(Integer dbId, Timestamp closeDate) {
		Object[] args = new Object[] { closeDate, dbId };
		getJdbcTemplate().update(END_TIMELINE_SQL, args, END_TIMELINE_ARGTYPES);
	}

	/**
	 * Returns database's current virtual machine id of the single VM that's
	 * running the database or null if database has not been discovered in any
	 * VM.
	 * 
	 * @param dbId
	 *            database id.
	 * @return database's current virtual machine id or null if not found.
	 */
	private Long getCurrentVirtualMachineId(Integer dbId) {
		Long currentVirtualMachineId = null;
		Object[] args = new Object[] { dbId };
		try {
			currentVirtualMachineId = SpringJdbcUtils.queryForLong(getJdbcTemplate(), CURRENT_VM_SQL, args,
					NUMERIC_ARGTYPE);
		} catch (EmptyResultDataAccessException ex) {
			// result was not found - should be normal case for when database
			// has no current
			// VM
		}

		return currentVirtualMachineId;
	}

	/**
	 * Updates {@code COND} table with VM id and VM name of the VM that is
	 * running the database.
	 * 
	 * @param dbId
	 *            database id.
	 * @param vmId
	 *            VM id.
	 * @param vmName
	 *            VM name.
	 */
	private void updateDatabaseTable(Integer dbId, Long vmId, String vmName) {
		Object[] args = new Object[] { vmId, vmName, dbId };
		// Passing null vmId and vmName clears the link; the argument order follows VMID, VMNAME,
		// ID in DB_LINK_SQL.
		getJdbcTemplate().update(DB_LINK_SQL, args, DB_LINK_ARGTYPES);
	}

}
