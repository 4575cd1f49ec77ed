package com.zaltadex.idc.vsphere.residency.dao;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.idc.vsphere.residency.vm.VirtualMachineResidency;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Access repository to access virtual machine's timeline.
 * 
 * 
 */
public class VirtualMachineResidencyDaoImpl extends JdbcDaoSupport implements
		VirtualMachineResidencyDao {

	private static final String RESIDENCY_SQL = "select H.ID,H.NAME,RES.STARTDATE,RES.ENDDATE from "
			+ "CONV_VM_RESIDENCY RES, CONV_HOST H where VMID=? and RES.HOSTID=H.ID order by ENDDATE";

	private static final int[] RESIDENCY_ARGTYPES = new int[] { Types.NUMERIC };

	private static final String CURRENT_HOST_SQL = "select HOST.ID,HOST.NAME from CONV_HOST HOST, CONV_VM VM where VM.ID=?"
			+ "\tand HOST.ID=VM.CURRENT_HOST_ID";

	private static final int[] CURRENT_HOST_ARGTYPES = new int[] { Types.NUMERIC };

	/**
	 * {@inheritDoc}
	 */
	@Override
	public VirtualMachineResidency getResidency(Long vmId) {
		final VirtualMachineResidency residency = new VirtualMachineResidency(
				vmId);
		Object[] args = new Object[] { vmId };
		getJdbcTemplate().query(RESIDENCY_SQL, args, RESIDENCY_ARGTYPES,
				new RowCallbackHandler() {
					@Override
					public void processRow(ResultSet rs) throws SQLException {
						Long hostId = rs.getLong("ID");
						String hostName = rs.getString("NAME");
						Timestamp start = rs.getTimestamp("STARTDATE");
						Timestamp end = rs.getTimestamp("ENDDATE");
						residency.addHost(hostId, hostName,
								start != null ? start.getTime() : 0,
								end != null ? end.getTime() : 0);
					}
				});

		// no timeline entries yet - fall back to the VM's current host
		if (residency.getHostResidencyCount() == 0) {
			addCurrentHost(residency);
		}

		return residency;
	}

	/**
	 * Adds current host id and host name to the residency. The host is pulled
	 * from the {@code CONV_VM} table because residency may have no records
	 * before VM migrates to another host.
	 * 
	 * @param residency
	 *            residency to add current (and only) host timeline entry to.
	 */
	private void addCurrentHost(final VirtualMachineResidency residency) {
		Object[] args = new Object[] { residency.getVirtualMachineId() };
		getJdbcTemplate().query(CURRENT_HOST_SQL, args, CURRENT_HOST_ARGTYPES,
				new RowCallbackHandler() {

					@Override
					public void processRow(ResultSet rs) throws SQLException {
						residency.addHost(rs.getLong("ID"), rs.getString("NAME"));
					}
				});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long getCurrentHostFromTimeline(Long vmId) {
		String sql = "select HOSTID from CONV_VM_RESIDENCY where VMID=" + vmId
				+ " and ENDDATE is null";
		Long hostId = null;
		try {
			hostId = getJdbcTemplate().queryForObject(sql, Long.class);
		} catch (EmptyResultDataAccessException ex) {
			// no host - not an error
		}
		return hostId;
	}
	
	/**
	 * Returns true if any rows exist in CONV_VM_RESIDENCY for that VM
	 */
	public boolean getTimelineExists(Long vmId) {
        String sql = "select count(1) from CONV_VM_RESIDENCY where VMID=" + vmId; 
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) > 0;
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateResidencyTimeline(VirtualMachineMigration migration) {
		Long vmId = migration.getVmId();
		Long sourceHostId = migration.getSourceHostId();
		Long destinationHostId = migration.getDestinationHostId();
		boolean timelineExists = true;

		Long currentHostId = getCurrentHostFromTimeline(vmId);
		if (currentHostId != null) {
			// A migration already recorded ends here, so replaying the same event does not add a
			// duplicate entry.
			if (currentHostId.equals(destinationHostId)) {
				return; // if true, event is already noted in VM timeline
			}
		}
		else {
			// The table is checked only when there is no open entry, since an open entry already
			// proves a timeline exists.
			timelineExists = getTimelineExists(vmId);
		}

		// The migration time comes from the event rather than the clock, so closing and opening
		// entries share that exact instant.
		Calendar migrationDate = new GregorianCalendar();
		migrationDate.setTimeInMillis(migration.getMigrationTime());

		String insertSql = null;
		Object[] insertArgs = null;
		int[] insertArgTypes = null;

		if (currentHostId != null) {
			// close off timeline for current host
			insertSql = "update CONV_VM_RESIDENCY set ENDDATE=? where VMID=? and HOSTID=? and ENDDATE is null";
			insertArgs = new Object[] { migrationDate, vmId, currentHostId };
			insertArgTypes = new int[] { Types.TIMESTAMP, Types.NUMERIC, Types.NUMERIC };
		}
		else if (timelineExists == false && sourceHostId != null) {
			// no timeline yet - add an ending record for the source host
    		insertSql = "insert into CONV_VM_RESIDENCY (VMID,HOSTID,ENDDATE) values (?,?,?)";
			insertArgs = new Object[] { vmId, sourceHostId, migrationDate };
			insertArgTypes = new int[] { Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP };
			timelineExists = true;
		}
		
		if (insertSql != null) {
			getJdbcTemplate().update(insertSql, insertArgs, insertArgTypes);
		}
		
        // add a timeline entry for destination host
      	if (timelineExists && destinationHostId != null) {
            insertSql = "insert into CONV_VM_RESIDENCY (VMID,HOSTID,STARTDATE) values (?,?,?)";
            insertArgs = new Object[] { vmId, destinationHostId, migrationDate };
            insertArgTypes = new int[] { Types.NUMERIC, Types.NUMERIC, Types.TIMESTAMP };
            getJdbcTemplate().update(insertSql, insertArgs, insertArgTypes);
    	}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int deleteResidencyTimeline(Integer serverId) {
		Object[] args = new Object[] { serverId };
		String sql = "delete from CONV_VM_RESIDENCY where VMID in (select ID from CONV_VM where SERVER_ID = ?)";
		int updateCount = getJdbcTemplate().update(sql, args);
		return updateCount;
	}
}
