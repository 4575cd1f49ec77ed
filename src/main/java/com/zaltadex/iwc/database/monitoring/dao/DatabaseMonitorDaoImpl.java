/*
 * Reads and writes monitor rows of the COND table through the inherited JDBC template, and asks
 * MonitorBlackoutService about MONITOR-type blackouts. Start and stop calls only write the COMMAND
 * column. getRunningMonitors then turns each row's F flag, command and reported status into a
 * MonitorStatus. The blackout service must be injected before getRunningMonitors or
 * isMonitorInBlackoutPeriod is called.
 */
package com.zaltadex.iwc.database.monitoring.dao;

import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutService;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class  DatabaseMonitorDaoImpl extends AbstractRepositoryDao implements DatabaseMonitorDao{

	private static final String MONITOR_STATUS_SQL = "select "
			+ "ID,NAME,F,COMMAND,STATUS from COND";
	
	private static final String MONITOR_COMMAND_SQL = "update COND set COMMAND=? where ID=?";
	
	/**
	 * Bulk commands touch only rows whose F column is 'Y', the same flag getRunningMonitors treats
	 * as enabled.
	 */
	private static final String ALL_MONITOR_COMMAND_SQL = "update COND set COMMAND=? where F='Y'";
	
	private MonitorBlackoutService monitorBlackoutService;

	
    public void setMonitorBlackoutService(MonitorBlackoutService monitorBlackoutService) {
        this.monitorBlackoutService = monitorBlackoutService;
    }

	private enum Command {
		START, STOP
	}
	
	@Override
	public Map<String, MonitorStatus> getRunningMonitors() {

		final Map<String, MonitorStatus> monitors = new HashMap<String, MonitorStatus>();

		getJdbcTemplate().query(MONITOR_STATUS_SQL, new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rs) throws SQLException {
				// Keys are uppercased, so two rows whose names differ only in case share one key
				// and the later row wins.
				String name = rs.getString("name").toUpperCase();
				MonitorStatus monitorStatus = MonitorStatus.DISABLED;

				// Rows whose F is anything but Y, including null, keep DISABLED.
				String mon = rs.getString("f");
				if ("Y".equals(mon)) {
					String status = rs.getString("status");
					String command = rs.getString("command");
					// Any other command, including null, takes the stop branch below.
					if(Command.START.toString().equals(command)){
						Integer databaseId = rs.getInt("ID");
						// NO_LICENSE outranks a blackout, and a blackout outranks the reported
						// status, so a started monitor in a MONITOR blackout shows BLACKED_OUT.
						if(DatabaseStatus.NO_LICENSE.toString().equals(status)){
							monitorStatus=MonitorStatus.START_NO_LICENSE;
						}
						else if(monitorBlackoutService.isInBlackout(databaseId, BlackoutType.MONITOR)){
							monitorStatus=MonitorStatus.BLACKED_OUT;
						}
						else if (DatabaseStatus.STARTED.toString().equals(status)) {
							monitorStatus = MonitorStatus.RUNNING;
						} else {
							monitorStatus = MonitorStatus.START_PENDING;
						}
					}
					else{
						if(DatabaseStatus.NO_LICENSE.toString().equals(status)){
							monitorStatus=MonitorStatus.STOP_NO_LICENSE;
						}
						else if (DatabaseStatus.STARTED.toString().equals(status)) {
							monitorStatus = MonitorStatus.STOP_PENDING;
						} else {
							monitorStatus = MonitorStatus.STOPPED;
						}
					}
				}
				monitors.put(name, monitorStatus);
			}
		});

		return monitors;
	}

	@Override
	public void startAllMonitors(){
		Object[] args = new Object[] { Command.START.toString()};
		int[] types = new int[] { Types.VARCHAR};
		getJdbcTemplate().update(ALL_MONITOR_COMMAND_SQL, args, types );
	}
	
	@Override
	public void startMonitor(MonitoredDatabase db) {
		// A row with no matching ID is left alone, and the update raises no error.
		Object[] args = new Object[] { Command.START.toString(), db.getId() };
		int[] types = new int[] { Types.VARCHAR, Types.NUMERIC };
		getJdbcTemplate().update(MONITOR_COMMAND_SQL, args, types);
	}

	@Override
	public void stopAllMonitors() {
		Object[] args = new Object[] { Command.STOP.toString()};
		int[] types = new int[] { Types.VARCHAR};
		getJdbcTemplate().update(ALL_MONITOR_COMMAND_SQL, args, types );
		
	}

	@Override
	public void stopMonitor(MonitoredDatabase db) {
		Object[] args = new Object[] { Command.STOP.toString(), db.getId() };
		int[] types = new int[] { Types.VARCHAR, Types.NUMERIC };
		getJdbcTemplate().update(MONITOR_COMMAND_SQL, args, types);
	}

	@Override
	public boolean isMonitorInBlackoutPeriod(MonitoredDatabase db) {
		// Unlike getRunningMonitors, this checks the blackout whatever the monitor's F flag or
		// command is.
		return monitorBlackoutService.isInBlackout(db.getId(), BlackoutType.MONITOR);
	}

}
