/*
 * Reads SQL Server Availability Group metadata from the catalog views and dynamic management views
 * reachable through this DAO's data source, and maps the rows into domain objects. getAgData is
 * the main path: it queries database-level, replica-level and group-level state, then copies each
 * replica's availability mode and role into the matching database rows. It attaches the merged
 * database list to every replica and counts replicas and distinct databases per group on the
 * summary rows. Separate methods return a database-name-to-group map, listener rows and the
 * cluster name. lookupDao must be set before getAgGroupInfoMap, and the parameter service and
 * database id before getAgData.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.ag.domain.AgDatabaseDetail;
import com.zaltadex.idc.database.ag.domain.AgReplicaDetail;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.idc.database.dao.AvailabilityGroupsDao;
import com.zaltadex.idc.database.dao.LookupDao;
import com.zaltadex.idc.database.domain.AgGroupInfo;
import com.zaltadex.idc.database.domain.AgGroupInfoMap;
import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Retrieves Availability Group data, including listener information, from the monitored database
 */
public class AvailabilityGroupsDaoJdbc extends AbstractDaoJdbc  implements AvailabilityGroupsDao{

	/**
	 * Resolves each group GUID and name to a numeric id in getAgGroupInfoMap; it is not
	 * null-checked there.
	 */
	private LookupDao lookupDao;
	
	public void setLookupDao(LookupDao lookupDao) {
		this.lookupDao = lookupDao;
	}

	/**
	 * Returns the DataSource inherited from JdbcDaoSupport; getAgReplicaDetail and
	 * getAgDatabaseDetail pass it to the overload below.
	 */
	protected DataSource getMonitoredDatabaseDataSource(){
        return super.getDataSource();
    }
	
	protected JdbcTemplate getMonitoredDatabaseJdbcTemplate() {
        return getMonitoredDatabaseJdbcTemplate(null);
    }
	
	/**
	 * A non-null data source gets a new JdbcTemplate from createJdbcTemplate on every call, so the
	 * replica and database queries each build their own template over the same data source. Null
	 * falls back to the shared template held by JdbcDaoSupport.
	 */
	protected JdbcTemplate getMonitoredDatabaseJdbcTemplate(DataSource monitoredDatasource) {
		return (monitoredDatasource != null) ? createJdbcTemplate(monitoredDatasource) : super.getJdbcTemplate();
    }
	
	@Override
	public AgGroupInfoMap getAgGroupInfoMap() {

		// The query returns one row per database in each group, so a group holding three databases
		// yields three rows and three lookups of the same group.
		String sql = "select ag.group_id, ag.name ag_name, dbc.database_name from sys.availability_groups ag join "
				+ "sys.availability_databases_cluster dbc on ag.group_id=dbc.group_id";
		SqlRowSet rowSet = getMonitoredDatabaseJdbcTemplate().queryForRowSet(sql);

		AgGroupInfoMap map = new AgGroupInfoMap();
		while (rowSet.next()) {
			String agGroupGuid = rowSet.getString("group_id");
			String agGroupName = rowSet.getString("ag_name");
			String databaseName = rowSet.getString("database_name");
			// lookupDao is called for every row, not once per group.
			Long agGroupId = lookupDao.lookupAgGroupId(agGroupGuid, agGroupName);
			AgGroupInfo agGroupInfo = new AgGroupInfo(agGroupId, agGroupGuid, agGroupName);
			// Keyed by database name, so the map answers which group a given database belongs to.
			map.addAgGroupInfo(databaseName, agGroupInfo);
		}

		return map;
	}

	@Override
	public List<AgListener> getAgListenerList(MonitoredDatabaseProperties monProps) {
		// The Is_Distributed column is selected only when monProps reports support. The row mapper
		// checks the same flag, because reading a column that was not selected throws
		// SQLException. The left joins keep groups with no listener, whose dns_name, port and
		// ip_address come back null, and return one row per listener IP address.
		StringBuilder sql = new StringBuilder().append("select ")
				.append("ag.name ag_name, agl.dns_name, agl.port, agip.ip_address ")
				.append(monProps.isDistributedAGsSupportedForVersion() ? ", ag.Is_Distributed " : "")
				.append("from sys.availability_groups ag ").append("left join sys.availability_group_listeners agl ")
				.append("on ag.group_id=agl.group_id ")
				.append("left join sys.availability_group_listener_ip_addresses agip ")
				.append("on agl.listener_id=agip.listener_id");

		JdbcTemplate template = getMonitoredDatabaseJdbcTemplate();
		return template.query(sql.toString(), (RowMapper<AgListener>) (rs, rowNum) -> {
			String dnsName = rs.getString("dns_name");
			String agName = rs.getString("ag_name");
			// Port is kept as text and is null for a group without a listener.
			String portNumStr = rs.getString("port");
			String listenerIP = rs.getString("ip_address");
			boolean isDistributed = false;
			if (monProps.isDistributedAGsSupportedForVersion()) {
				// getInt returns 0 for SQL NULL, so a null flag reads as not distributed.
				isDistributed = (rs.getInt("Is_Distributed") == 1);
			}
			AgListener agListener = new AgListener(dnsName, agName, portNumStr, listenerIP, isDistributed);
			return agListener;
		});
	}

	@Override
	public String getAgClusterName() {
		String sql = "select cluster_name from sys.dm_hadr_cluster";

		String clusterName = null;

		// queryForObject needs exactly one row. No row raises EmptyResultDataAccessException,
		// which is caught here so clusterName stays null. More than one row raises a different
		// exception that is not caught.
		try {
			clusterName = getMonitoredDatabaseJdbcTemplate().queryForObject(sql, String.class);
		}catch(EmptyResultDataAccessException e) {
			// must be a non-clustered environment
		}
		
		// The name, which may still be null here, is passed to replaceNonDisplayableChars with an
		// empty replacement.
		return StringUtils.replaceNonDisplayableChars(clusterName, "");
	}
	
	/**
	 * Selects and combines AG data for storage in the DB and ultimately display on the UI
	 * @return AgDataHolder containing the AG summary, replica and database details
	 */
	@Override
	public AgDataHolder getAgData() {
		// Database details are fetched first because getAgReplicaDetail stores this list on each
		// replica it builds; that list is replaced with the merged one further down.
		List<AgDatabaseDetail> agDatabaseDetailList = getAgDatabaseDetail();
		List<AgReplicaDetail> agReplicaDetailList = getAgReplicaDetail(agDatabaseDetailList);
		List<AgSummaryDetail> agSummaryStatusList = getAgSummaryDetail();

		// Combine AgDatabaseDetail data with AgReplicaDetail data to get the replica information
		//		into each entry in AgDatabaseDetail
		List<AgDatabaseDetail> tempAgDatabaseDetailList = new ArrayList<>();

		// For each database row, the first replica with the same group id and replica name
		// supplies the availability mode and role, and break stops the search. A database row with
		// no matching replica is left out of the merged list. Example: a database in group G on
		// replica R1, with replicas R1 and R2 in G, is rebuilt with R1's mode and role.
		for (AgDatabaseDetail databaseRecord : agDatabaseDetailList) {

			for (AgReplicaDetail replica : agReplicaDetailList) {
				if (databaseRecord.getGroupId().contentEquals(replica.getGroupId())) {
					if (databaseRecord.getReplicaName().contentEquals(replica.getReplicaName())) {
						AgDatabaseDetail rec = databaseRecord.createBuilderForObject()
								.replicaAvailabilityMode(replica.getReplicaAvailabilityMode())
								.replicaRole(replica.getReplicaRole()).build();
						tempAgDatabaseDetailList.add(rec);
						break;
					}
				}
			}
		}

		// From here on only the merged rows are used, both on the replicas and in the counts.
		agDatabaseDetailList = tempAgDatabaseDetailList;

		// Update the list of AgDatabaseDetail info into AgReplicaDetail
		List<AgReplicaDetail> temporaryAgReplicaDetailList = new ArrayList<>();
		// Every replica receives the whole merged list, covering all groups, not just the rows of
		// its own group.
		for (AgReplicaDetail replica : agReplicaDetailList) {
			temporaryAgReplicaDetailList.add(
					replica.createBuilderForObject().agDatabaseDetailList(agDatabaseDetailList).build());
		}

		agReplicaDetailList = temporaryAgReplicaDetailList;

		// Gather Info for Total # of Replicas and Databases participating in each AG
		for (AgSummaryDetail status : agSummaryStatusList) {

			// Database rows repeat once per replica, so databases are counted by distinct name.
			// Example: a group with two replicas and three databases has six merged rows, giving
			// replicaCount 2 and dbCount 3.
			int replicaCount = (int) agReplicaDetailList.stream()
					.filter(r -> r.getGroupId().equals(status.getGroupId()))
					.count();

			int dbCount = (int) agDatabaseDetailList.stream()
					.filter(r -> r.getGroupId().equals(status.getGroupId())).map(AgDatabaseDetail::getDatabaseName)
					.distinct().count();

			// The summary objects are updated in place, and the same list goes into the holder.
			status.setReplicaCount(replicaCount);
			status.setDatabaseCount(dbCount);
		}
		
		
		// Three parameter values are read for getDatabaseId(), and getValue is called directly on
		// each lookup result.
		String agListener = getParameterService().getDatabaseParameterValue(getDatabaseId(), Parameter.AG_LISTENER).getValue();
		String agClusterName = getParameterService().getDatabaseParameterValue(getDatabaseId(), Parameter.AG_CLUSTER_NAME).getValue();
		String agName = getParameterService().getDatabaseParameterValue(getDatabaseId(), Parameter.AG_NAME).getValue();

		return new AgDataHolder(getDatabaseId(), agSummaryStatusList, agReplicaDetailList, agDatabaseDetailList,
				agListener, agClusterName, agName);
	}
	
	/**
	 * When primary_recovery_health is greater than -1, ag_status is the synchronization health and
	 * the role is 'P'. Otherwise, including when it is NULL because the comparison is then not
	 * true, ag_status is -1 and the role is 'S'. The join to availability_replicas on the primary
	 * replica's name and group supplies the primary's failover mode. The inner joins drop any
	 * group state row without such a replica.
	 */
	private List<AgSummaryDetail> getAgSummaryDetail() {
		StringBuilder sql = new StringBuilder();
		sql.append("select ags.group_id, ag.name as ag_name, ").append("CASE ")
				.append("WHEN ags.primary_recovery_health > -1 THEN synchronization_health ").append("ELSE -1 ")
				.append("END as ag_status, ").append("CASE ")
				.append("WHEN ags.primary_recovery_health > -1 THEN 'P' ").append("ELSE 'S' ")
				.append("END as ag_replica_role, ")
				.append("ags.primary_replica, ar.failover_mode as primary_replica_failover_mode, ")
				.append("@@servername as instance_name ")
				.append("from sys.dm_hadr_availability_group_states ags with (nolock) ")
				.append("join sys.availability_replicas ar with (nolock) " + "on ags.primary_replica = ar.replica_server_name ")
				.append("and ags.group_id = ar.group_id ")
				.append("join sys.availability_groups ag with (nolock) on ag.group_id = ags.group_id ");

		// getIntegerObject keeps NULL columns as null instead of 0, so a missing failover mode
		// stays null.
		List<AgSummaryDetail> agSummaryStatusList = getMonitoredDatabaseJdbcTemplate().query(sql.toString(),
				(RowMapper<AgSummaryDetail>) (rs, rowNum) -> {
					String groupId = rs.getString("group_id");
					String agNameValue = rs.getString("ag_name");
					AgHealthStatus agStatus = AgHealthStatus.fromInteger(getIntegerObject(rs, "ag_status"));
					String agReplicaRole = rs.getString("ag_replica_role");
					String primaryReplica = rs.getString("primary_replica");
					Integer failoverMode = getIntegerObject(rs, "primary_replica_failover_mode");
					String instanceName = rs.getString("instance_name");

					return new AgSummaryDetail.AgSummaryStatusBuilder().databaseId(getDatabaseId()).groupId(groupId)
							.agStatus(agStatus).agName(agNameValue).instanceName(instanceName)
							.agReplicaRole(agReplicaRole).primaryReplica(primaryReplica).failoverMode(failoverMode)
							.build();
				});

		return agSummaryStatusList;
	}
	
	/**
	 * The right join keeps every configured replica even without a state row; that replica's
	 * health, role and connected state then map to null. Rows with a null group id are excluded.
	 */
	private List<AgReplicaDetail> getAgReplicaDetail(List<AgDatabaseDetail> agDatabaseDetailList) {
		StringBuilder sql = new StringBuilder();
		sql.append("select ar.group_id, ").append("ars.synchronization_health as replica_synchronization_health, ")
				.append("ars.role as replica_role, ").append("ar.replica_server_name as replica_name, ")
				.append("ar.availability_mode as replica_availability_mode, ")
				.append("ar.failover_mode as replica_failover_mode, ars.connected_state ")
				.append("from sys.dm_hadr_availability_replica_states ars with (nolock) ")
				.append("right join sys.availability_replicas ar with (nolock) on ars.replica_id = ar.replica_id ")
				.append("where ar.group_id is not null");

		List<AgReplicaDetail> agReplicaDetailList = getMonitoredDatabaseJdbcTemplate(getMonitoredDatabaseDataSource()).query(sql.toString(),
				(RowMapper<AgReplicaDetail>) (rs, rowNum) -> {
					String groupId = rs.getString("group_id");
					AgHealthStatus synchronizationHealth = AgHealthStatus
							.fromInteger(getIntegerObject(rs, "replica_synchronization_health"));
					Integer replicaRole = getIntegerObject(rs, "replica_role");
					String replicaName = rs.getString("replica_name");
					Integer replicaAvailabilityMode = getIntegerObject(rs, "replica_availability_mode");
					Integer replicaFailoverMode = getIntegerObject(rs, "replica_failover_mode");
					Integer connectedState = getIntegerObject(rs, "connected_state");

					// The database list passed in is attached as is, before any merge.
					return new AgReplicaDetail.AgReplicaDetailBuilder().databaseId(getDatabaseId()).groupId(groupId)
							.synchronizationHealth(synchronizationHealth).replicaRole(replicaRole)
							.replicaName(replicaName).replicaAvailabilityMode(replicaAvailabilityMode)
							.replicaFailoverMode(replicaFailoverMode).connectedState(connectedState)
							.agDatabaseDetailList(agDatabaseDetailList).build();
				});

		return agReplicaDetailList;
	}
	
	/**
	 * Runs as one multi-statement batch: four views are copied into table variables, and the final
	 * SELECT joins them through CTEs. estimated_recovery_time is redo_queue_size divided by
	 * redo_rate as a float, or 0 when redo_rate is 0 or the value is NULL; for example, 5000
	 * divided by 2000 gives 2.5. estimated_data_loss is 0 for a failover-ready database. Otherwise
	 * it is the seconds between this replica's last commit and that of the replica whose role is 1
	 * in the same group.
	 */
	private List<AgDatabaseDetail> getAgDatabaseDetail() {

		// Multi-statement SQL that copies the DMV data into table variables to
		// streamline what is returned from the DB
		StringBuilder sql = new StringBuilder();
		sql.append("DECLARE @hadr_database_replica_states TABLE ")
				.append("(\tgroup_id uniqueidentifier, " + "\tdatabase_id int, " + "\treplica_id uniqueidentifier, "
						+ "\tgroup_database_id uniqueidentifier, " + "\tsynchronization_health tinyint, "
						+ "\tsynchronization_state tinyint, " + "\tredo_rate bigint, " + "\tredo_queue_size bigint, "
						+ "\tlast_commit_time datetime, " + "\tlast_hardened_lsn numeric(25,0), "
						+ "\tlast_hardened_time datetime" + ");\n " + "")
				.append("INSERT INTO @hadr_database_replica_states " + "SELECT group_id, database_id, replica_id, "
						+ "group_database_id, synchronization_health, synchronization_state, "
						+ "\t\tredo_rate, redo_queue_size, last_commit_time, last_hardened_lsn, last_hardened_time "
						+ " FROM sys.dm_hadr_database_replica_states with (nolock);\n ")
				.append("DECLARE @hadr_database_replica_cluster_states TABLE "
						+ "(replica_id uniqueidentifier, database_name sysname, group_database_id uniqueidentifier, "
						+ "is_failover_ready bit); ")
				.append("INSERT INTO @hadr_database_replica_cluster_states "
						+ "SELECT replica_id, database_name, group_database_id, is_failover_ready "
						+ "FROM sys.dm_hadr_database_replica_cluster_states with (nolock) ;\n ")
				.append("DECLARE @hadr_availability_replica_states TABLE "
						+ "(group_id uniqueidentifier, replica_id uniqueidentifier, role tinyint); ")
				.append("INSERT INTO @hadr_availability_replica_states "
						+ "SELECT group_id, replica_id, role FROM sys.dm_hadr_availability_replica_states;\n ")
				.append("DECLARE @availability_replicas TABLE (replica_id uniqueidentifier, replica_server_name nvarchar(256)); ")
				.append("INSERT INTO @availability_replicas "
						+ "SELECT replica_id, replica_server_name FROM sys.availability_replicas with (nolock);\n ")

				.append("WITH  db_rep_state AS ("
						+ "\tselect group_id, database_id, replica_id, group_database_id, synchronization_health, synchronization_state, "
						+ "\t\tredo_rate, redo_queue_size, last_commit_time, last_hardened_lsn, last_hardened_time "
						+ "\tfrom @hadr_database_replica_states" + "\t), ")
				.append(" hars AS (select group_id, replica_id, role from @hadr_availability_replica_states), ")
				.append(" db_rep AS (" + "\tselect ars.group_id, drcs.database_name, ar.replica_server_name, drcs.is_failover_ready,"
						+ "\t\tdrcs.group_database_id,\tars.replica_id,"
						+ "\tars.role"
						+ "\tfrom @hadr_database_replica_cluster_states drcs "
						+ "\tjoin @availability_replicas ar on drcs.replica_id = ar.replica_id "
						+ "\tjoin hars ars on drcs.replica_id = ars.replica_id " + "\t) ");

		sql.append(" select distinct" + "\tdb_rep.group_id," + "\tdb_rep_state.synchronization_health,"
				+ "\tdb_rep.database_name," + "\tdb_rep.replica_server_name as replica_name,"
				+ "\tdb_rep_state.synchronization_state,"
				+ "\tISNULL(" + "\t\tCASE db_rep_state.redo_rate "
				+ "\t\tWHEN 0 THEN 0 " + "\t\tELSE CAST(db_rep_state.redo_queue_size AS float) / db_rep_state.redo_rate END, 0 ) AS estimated_recovery_time, "
				+ "\tdb_rep.is_failover_ready, " + "\tCASE db_rep.is_failover_ready "
				+ "\t\tWHEN 1 THEN 0 " + "\t\tELSE DATEDIFF(ss, db_rep_state.last_commit_time, primary_drs.last_commit_time) END AS estimated_data_loss, "
				+ "\tdb_rep_state.last_hardened_lsn, " + "\tdb_rep_state.last_hardened_time  " + "from db_rep  "
				+ "left join db_rep_state with (nolock) " + "\ton db_rep_state.group_database_id = db_rep.group_database_id "
				+ "\tand db_rep_state.group_id = db_rep.group_id " + "\tand db_rep_state.replica_id = db_rep.replica_id  "
				+ "left join db_rep_state primary_drs with (nolock) "
				+ "\ton primary_drs.group_database_id = db_rep_state.group_database_id "
				+ "\tand primary_drs.group_id = db_rep_state.group_id " + "\tand primary_drs.group_id = db_rep.group_id "
				+ "\tand primary_drs.replica_id = (" + "\t\tselect replica_id " + "\t\tfrom hars with (nolock) "
				+ "\t\twhere role = 1 " + "\t\tand primary_drs.group_id = group_id)");

		List<AgDatabaseDetail> agDatabaseDetailList = getMonitoredDatabaseJdbcTemplate(getMonitoredDatabaseDataSource()).query(sql.toString(),
				(RowMapper<AgDatabaseDetail>) (rs, rowNum) -> {

					// Map each row to an AgDatabaseDetail
					String groupIdStr = rs.getString("group_id");
					AgHealthStatus synchronizationHealth = AgHealthStatus
							.fromInteger(getIntegerObject(rs, "synchronization_health"));
					String databaseName = rs.getString("database_name");
					String replicaName = rs.getString("replica_name");
					Integer synchronizationState = getIntegerObject(rs, "synchronization_state");
					Float estRecoveryTime = getFloatObject(rs, "estimated_recovery_time");
					Long estRecoveryTimeL = null;
					if (estRecoveryTime != null) {
						// Rounds up to whole units: 2.5 becomes 3.0 after ceil, and Math.round
						// then gives 3L. A null value stays null.
						estRecoveryTimeL = Math.round(Math.ceil(estRecoveryTime.floatValue()));
					}
					// getBoolean returns false for SQL NULL, so a missing flag reads as not
					// failover ready and the Boolean is never null.
					Boolean isFailoverReady = rs.getBoolean("is_failover_ready");
					Integer estDataLoss = getIntegerObject(rs, "estimated_data_loss");
					// numeric(25,0) can exceed the range of long, so the LSN is carried as a
					// BigDecimal and stored as its string form.
					BigDecimal lastHardenedLsnBigDec = getBigDecimalObject(rs, "last_hardened_lsn");
					Timestamp lastHardenedTime = rs.getTimestamp("last_hardened_time");

					return new AgDatabaseDetail.AgDatabaseDetailBuilder()
							.databaseId(getDatabaseId()).groupId(groupIdStr)
							.synchronizationHealth(synchronizationHealth).databaseName(databaseName)
							.replicaName(replicaName).synchronizationState(synchronizationState)
							.isFailoverReady(isFailoverReady).estimatedRecoveryTime(estRecoveryTimeL)
							.estimatedDataLoss(estDataLoss)
							.lastHardenedLsn(lastHardenedLsnBigDec == null ? null : lastHardenedLsnBigDec.toString())
							.lastHardenedTime(lastHardenedTime)
							.build();
				});

		return agDatabaseDetailList;
	}

	/**
	 * Reads the column through getObject and parses its text, so any column whose value prints as
	 * a plain integer works. SQL NULL gives null rather than the 0 that getInt returns. Text that
	 * is not a plain integer makes Integer.valueOf throw NumberFormatException.
	 */
	private Integer getIntegerObject(ResultSet resultSet, String columnName) throws SQLException {
		Integer value;
		Object obj = resultSet.getObject(columnName);
		if (obj != null) {
			value = Integer.valueOf(obj.toString());
		} else {
			value = null;
		}

		return value;
	}

	/**
	 * Uses the same null-preserving pattern; parsing the text keeps every digit of a wide numeric
	 * value.
	 */
	private BigDecimal getBigDecimalObject(ResultSet resultSet, String string) throws SQLException {
		BigDecimal value;
		Object obj = resultSet.getObject(string);
		if (obj != null) {
			value = new BigDecimal(obj.toString());
		} else {
			value = null;
		}

		return value;
	}

	/**
	 * Uses the same pattern; the database float is parsed into a Java Float, which can lose
	 * precision compared with a double.
	 */
	private Float getFloatObject(ResultSet resultSet, String columnName) throws SQLException {
		Float value;
		Object obj = resultSet.getObject(columnName);
		if (obj != null) {
			value = Float.valueOf(obj.toString());
		} else {
			value = null;
		}

		return value;
	}
}
