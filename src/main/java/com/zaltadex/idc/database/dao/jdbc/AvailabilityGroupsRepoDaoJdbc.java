/*
 * Reads and writes availability-group monitoring data through Spring JDBC, one monitored database
 * at a time. A per-database CONAG_<id> table maps group id strings to numeric AG ids, and the
 * CON_AG_STATUS_SUMMARY, CON_AG_REPLICA and CON_AG_DATABASE tables hold rows keyed by database id
 * and that AG id. On the write path, insertAgData resolves or creates AG ids for the summaries'
 * group ids, batch-inserts the three kinds of rows with that map, and stamps the AG_PERSIST_DATE
 * parameter. On the read path, getAgDataHolder loads database rows, replica rows and summaries,
 * fills in the summary counts, and attaches the listener, cluster and AG name parameters.
 * getAgPrimaries compares persisted summaries and persist dates across databases to pick a recent
 * primary for each group.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.ag.domain.AgDatabaseDetail;
import com.zaltadex.idc.database.ag.domain.AgPrimaryLink;
import com.zaltadex.idc.database.ag.domain.AgReplicaDetail;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.idc.database.dao.AvailabilityGroupsRepoDao;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Repository DAO for availability-group data. Both setters must be called before use: AG id
 * creation needs the key generator, and reads, inserts and primary lookups all go through the
 * parameter service.
 */
public class AvailabilityGroupsRepoDaoJdbc extends AbstractRepositoryDao implements AvailabilityGroupsRepoDao {

    /**
     * Supplies new numeric ids from the "CONAG" key sequence when a group id has no row yet in
     * CONAG_<databaseId>.
     */
    private KeyGeneratorDao keyGeneratorDao;
    /**
     * Read for the AG listener, cluster name, AG name and poll interval parameters, and written
     * with AG_PERSIST_DATE after every insertAgData call.
     */
    private IgniteParameterService parameterService;

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    /**
     * Required for doing param update logic
     *
     * @param parameterService igniteParameterService
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public List<AgSummaryDetail> getAgSummaryDetail(Integer databaseId) {
        // Summary rows come from the helper without their replica and database counts being
        // recomputed here; only getAgDataHolder fills those counts in.
        return AvailabilityGroupsRepoDaoHelper.getAgSummaryDetail(getJdbcTemplate(), databaseId);
    }

    @Override
    public List<AgReplicaDetail> getAgReplicaDetail(Integer databaseId, String agGroupId) {
        // Passing null for the detail list makes the private overload query the database rows
        // itself, filtered by the same group id.
        return getAgReplicaDetail(databaseId, agGroupId, null);
    }

    /**
     * Builds one AgReplicaDetail per replica row. Every replica gets the same database-detail
     * list, not one filtered to that replica. With a null group id, that list and the replica rows
     * cover all groups of the database.
     */
    private List<AgReplicaDetail> getAgReplicaDetail(Integer databaseId, String agGroupId, List<AgDatabaseDetail> agDatabaseDetailList) {

        List<AgDatabaseDetail> databaseDetails;
        // A caller that already holds the database rows (getAgDataHolder) passes them in to avoid
        // a second query. Otherwise they are loaded here with the same group filter.
        if (agDatabaseDetailList == null) {
            databaseDetails = getAgDatabaseDetail(databaseId, agGroupId);
        } else {
            databaseDetails = agDatabaseDetailList;
        }

        // The database id is concatenated into the table name because each monitored database has
        // its own CONAG_<id> table. It is also bound as the DB_ID parameter.
        String sql = "SELECT AG.GROUP_ID, REPLICA_NAME, HEALTH, ROLE, AVAILABILITY_MODE, FAILOVER_MODE, CONN_STATUS " +
                "FROM CON_AG_REPLICA R " +
                "JOIN CONAG_" + databaseId + " AG " +
                "ON AG.ID = R.AG_ID " +
                "WHERE DB_ID = ?";

        Object[] params;
        // A null group id means all groups. Otherwise a GROUP_ID condition is appended, and its
        // value is added after the database id so the placeholders stay in order.
        if (agGroupId == null) {
            params = new Object[]{databaseId};
        } else {
            sql += " AND GROUP_ID = ?";
            params = new Object[]{databaseId, agGroupId};
        }

        List<AgReplicaDetail> agReplicaDetailList = getJdbcTemplate().query(sql, params,
                (rs, rowNum) -> {
                    String groupId = rs.getString("GROUP_ID");
                    String replicaName = rs.getString("REPLICA_NAME");
                    // HEALTH is read through getIntegerObject so that SQL NULL reaches fromInteger
                    // as null rather than as 0.
                    AgHealthStatus synchronizationHealth = AgHealthStatus.fromInteger(getIntegerObject(rs, "HEALTH"));
                    Integer replicaRole = getIntegerObject(rs, "ROLE");
                    Integer replicaAvailabilityMode = getIntegerObject(rs, "AVAILABILITY_MODE");
                    Integer replicaFailoverMode = getIntegerObject(rs, "FAILOVER_MODE");
                    Integer connectedState = getIntegerObject(rs, "CONN_STATUS");

                    AgReplicaDetail agReplicaDetail = new AgReplicaDetail.AgReplicaDetailBuilder()
                            .databaseId(databaseId)
                            .groupId(groupId)
                            .synchronizationHealth(synchronizationHealth)
                            .replicaRole(replicaRole)
                            .replicaName(replicaName)
                            .replicaAvailabilityMode(replicaAvailabilityMode)
                            .replicaFailoverMode(replicaFailoverMode)
                            .connectedState(connectedState)
                            .agDatabaseDetailList(databaseDetails)
                            .build();

                    return agReplicaDetail;
                });

        return agReplicaDetailList;
    }

    @Override
    public AgDataHolder getAgDataHolder(Integer databaseId) {

        // Database rows are loaded first so the same list can be shared by every replica and used
        // again below for the database counts.
        List<AgDatabaseDetail> agDatabaseDetails = getAgDatabaseDetail(databaseId, null);

        List<AgReplicaDetail> agReplicaDetails = getAgReplicaDetail(databaseId, null, agDatabaseDetails);

        List<AgSummaryDetail> agSummaryDetails = getAgSummaryDetail(databaseId);

        // Counts are derived per summary from the loaded rows. For example, a group with 2
        // replicas each hosting the same 3 databases has 2 replica rows and 6 database rows, which
        // gives replicaCount 2 and databaseCount 3 once database names are made distinct.
        for (AgSummaryDetail s : agSummaryDetails) {
            int replicaCount = (int) agReplicaDetails.stream()
                    .filter(x -> x.getGroupId().equals(s.getGroupId()))
                    .count();
            // Database rows repeat once per replica, so counting distinct database names rather
            // than rows avoids multiplying by the replica count.
            int databaseCount = (int) agDatabaseDetails.stream()
                    .filter(x -> x.getGroupId().equals(s.getGroupId()))
                    .map(AgDatabaseDetail::getDatabaseName)
                    .distinct()
                    .count();

            s.setReplicaCount(replicaCount);
            s.setDatabaseCount(databaseCount);
        }

        // A missing AG_LISTENER, AG_CLUSTER_NAME or AG_NAME parameter yields a null value here.
        String agListener = Optional.ofNullable(parameterService.getDatabaseParameterValue(databaseId, Parameter.AG_LISTENER))
                .map(ParameterValue::getValue).orElse(null);

        // Like the listener, a missing cluster name or AG name parameter gives null, and the
        // holder is still built.
        String clusterName = Optional.ofNullable(parameterService.getDatabaseParameterValue(databaseId, Parameter.AG_CLUSTER_NAME))
                .map(ParameterValue::getValue).orElse(null);
        String agName = Optional.ofNullable(parameterService.getDatabaseParameterValue(databaseId, Parameter.AG_NAME))
                .map(ParameterValue::getValue).orElse(null);

        return new AgDataHolder(databaseId, agSummaryDetails, agReplicaDetails, agDatabaseDetails, agListener, clusterName, agName);
    }

    /**
     * Reads one row per database per replica. The join to CON_AG_REPLICA on database id, AG id and
     * replica name adds that replica's role and availability mode to each database row.
     */
    private List<AgDatabaseDetail> getAgDatabaseDetail(Integer databaseId, String agGroupId) {

        // Columns are qualified by table alias because REPLICA_NAME, HEALTH and the key columns
        // exist in more than one joined table.
        String sql = "SELECT AG.GROUP_ID, D.REPLICA_NAME, D.DB_NAME, D.HEALTH, D.SYNC_STATUS, D.EST_RECOVERY_TIME, " +
                "D.EST_DATA_LOSS, D.IS_FAILOVER_READY, D.LAST_HARDENED_LSN, D.LAST_HARDENED_TIME, R.ROLE, R.AVAILABILITY_MODE " +
                "FROM CON_AG_DATABASE D " +
                "JOIN CON_AG_REPLICA R ON R.DB_ID = D.DB_ID AND R.AG_ID = D.AG_ID AND R.REPLICA_NAME = D.REPLICA_NAME " +
                "JOIN CONAG_" + databaseId + " AG " +
                "ON AG.ID = D.AG_ID " +
                "WHERE D.DB_ID = ?";

        Object[] params;
        if (agGroupId == null) {
            params = new Object[]{databaseId};
        } else {
            // The unqualified GROUP_ID here resolves to the CONAG_<id> column, since the other
            // joined tables in this query have no such column. The parameter order matches the
            // placeholders.
            sql += " AND GROUP_ID = ?";
            params = new Object[]{databaseId, agGroupId};
        }

        List<AgDatabaseDetail> agDatabaseDetailList = getJdbcTemplate().query(sql, params,
                (rs, rowNum) -> {
                    String groupId = rs.getString("GROUP_ID");
                    String replicaName = rs.getString("REPLICA_NAME");
                    String databaseName = rs.getString("DB_NAME");
                    AgHealthStatus synchronizationHealth = AgHealthStatus.fromInteger(getIntegerObject(rs, "HEALTH"));

                    Integer synchronizationState = getIntegerObject(rs, "SYNC_STATUS");
                    // EST_RECOVERY_TIME is read as a Long, while the other numeric columns use
                    // Integer. SQL NULL stays null in both cases.
                    Long estimatedRecoveryTime = getLongObject(rs, "EST_RECOVERY_TIME");
                    Integer estimatedDataLoss = getIntegerObject(rs, "EST_DATA_LOSS");
                    // Only the exact string "Y" counts as ready; "N", NULL or any other value
                    // gives false. The batch insert writes the same "Y"/"N" encoding.
                    boolean isFailoverReady = ("Y".equals(rs.getString("IS_FAILOVER_READY")));
                    String lastHardenedLsn = rs.getString("LAST_HARDENED_LSN");
                    Timestamp lastHardenedTime = rs.getTimestamp("LAST_HARDENED_TIME");
                    Integer replicaRole = getIntegerObject(rs, "ROLE");
                    Integer replicaAvailabilityMode = getIntegerObject(rs, "AVAILABILITY_MODE");

                    AgDatabaseDetail agDatabaseDetail = new AgDatabaseDetail.AgDatabaseDetailBuilder()
                            .databaseId(databaseId)
                            .groupId(groupId)
                            .replicaName(replicaName)
                            .databaseName(databaseName)
                            .synchronizationHealth(synchronizationHealth)
                            .synchronizationState(synchronizationState)
                            .estimatedRecoveryTime(estimatedRecoveryTime)
                            .estimatedDataLoss(estimatedDataLoss)
                            .isFailoverReady(isFailoverReady)
                            .lastHardenedLsn(lastHardenedLsn)
                            .lastHardenedTime(lastHardenedTime)
                            .replicaRole(replicaRole)
                            .replicaAvailabilityMode(replicaAvailabilityMode)
                            .build();

                    return agDatabaseDetail;
                });

        return agDatabaseDetailList;
    }

    @Override
    public void deleteAgStatusSummaryForDatabase(Integer databaseId) {
        // These three deletes clear one database's rows from each AG table by DB_ID only, leaving
        // the CONAG_<id> group-id mapping in place.
        getJdbcTemplate().update("delete from CON_AG_STATUS_SUMMARY where DB_ID = ?", new Object[] { databaseId });
    }

    @Override
    public void deleteAgDatabaseForDatabase(Integer databaseId) {
        getJdbcTemplate().update("delete from CON_AG_DATABASE where DB_ID = ?", new Object[] { databaseId });
    }

    @Override
    public void deleteAgReplicaForDatabase(Integer databaseId) {
        getJdbcTemplate().update("delete from CON_AG_REPLICA where DB_ID = ?", new Object[] { databaseId });
    }

    @Override
    public int insertAgData(AgDataHolder holder) {
        int rowCount = 0;
        Integer databaseId = holder.getDatabaseId();
        List<AgSummaryDetail> agSummaryDetails = holder.getAgSummaryDetail();
        List<AgReplicaDetail> replicaDetails = holder.getAgReplicaDetail();
        List<AgDatabaseDetail> dbDetails = holder.getAgDatabaseDetail();

        // The map holds only group ids taken from the summaries. Every replica and database row
        // being inserted must carry one of those group ids, because the batch setters bind the
        // looked-up AG id without a null check.
        Map<String, Long> groupIdMap = getAgIds(databaseId, agSummaryDetails);

        // An empty map happens only when there are no summaries, because getAgIds creates an id
        // for any group id it does not find. In that case the replica and database rows are logged
        // and dropped rather than inserted.
        if (groupIdMap.isEmpty()) {
            if (!agSummaryDetails.isEmpty()) {
                logger.info("Unable to insert agSummaryDetails data because groupIdMap is empty. agSummaryDetails: {}",
                        agSummaryDetails);
            }
            if (!replicaDetails.isEmpty()) {
                logger.info("Unable to insert agReplicaDetails data because groupIdMap is empty. agReplicaDetails: {}",
                        replicaDetails);
            }
            if (!dbDetails.isEmpty()) {
                logger.info("Unable to insert agDatabaseDetails data because groupIdMap is empty found. agDatabaseDetails: {}", dbDetails);
            }
        } else {
            logger.trace("insert AgSummary For Database  dbId {} row size {} ", databaseId, agSummaryDetails.size());
            // Summaries go first, then replicas, then databases. All three use the same group id
            // map resolved above.
            rowCount += insertAgSummaryForDatabase(databaseId, agSummaryDetails, groupIdMap);

            logger.trace("insert AgReplica For Database  dbId {} row size {} ", databaseId, replicaDetails.size());
            rowCount += insertAgReplicaForDatabase(databaseId, replicaDetails, groupIdMap);

            logger.trace("insert AgDatabase For Database  dbId {} row size {} ", databaseId, dbDetails.size());
            rowCount += insertAgDatabaseForDatabase(databaseId, dbDetails, groupIdMap);
        }

        logger.trace("updating  DatabaseParameter For cond  Parameter.AG_PERSIST_DATE dbId {}  ", databaseId);
        // The persist date is stamped even when nothing was inserted. getAgPrimaries compares this
        // value against the poll interval to decide whether this database's primary information is
        // still fresh.
        parameterService.updateDatabaseParameterValue(databaseId, Parameter.AG_PERSIST_DATE, new ParameterValue(new Date()));
        logger.trace("updated  DatabaseParameter For cond  Parameter.AG_PERSIST_DATE dbId {} ", databaseId);
        logger.trace("Total rows updated in Availability Group for dbId {} row count {} ", databaseId, rowCount);
        return rowCount;
    }

    /**
     * Resolves summary group ids to numeric AG ids. Existing ids are fetched in one IN query, and
     * any group id still missing is created through lookupAgGroupId, which inserts a new
     * CONAG_<id> row. Returns an empty map for an empty summary list.
     */
    private Map<String, Long> getAgIds(Integer databaseId, List<AgSummaryDetail> agSummaryDetails) {
        Map<String, Long> groupIdMap = new HashMap<>();

        if (agSummaryDetails.isEmpty()) {
            return groupIdMap;
        }

        List<String> groupIds = agSummaryDetails.stream().map(p -> p.getGroupId()).collect(Collectors.toList());

        if (!groupIds.isEmpty()) {

            String sql = "SELECT ID, GROUP_ID FROM CONAG_" + databaseId + " WHERE GROUP_ID IN (:groupIds)";
            // The named-parameter template expands the list into the IN clause, so one query
            // covers all the group ids. The row callback fills the map keyed by group id.
            getNamedParameterJdbcTemplate().query(sql, Collections.singletonMap("groupIds", groupIds),
                    (RowCallbackHandler) rs -> {
                        Long groupId = rs.getLong(1);
                        groupIdMap.put(rs.getString(2), groupId);
                    });

            // Get the IDs for new group ids.
            for (AgSummaryDetail agSummaryDetail : agSummaryDetails) {
                String groupId = agSummaryDetail.getGroupId();
                if (!groupIdMap.containsKey(groupId)) {
                    // lookupAgGroupId checks the table again before inserting. With the IN query
                    // just run, that check normally finds nothing, and a new key is generated.
                    Long agId = lookupAgGroupId(databaseId, groupId, agSummaryDetail.getAgName());
                    groupIdMap.put(agSummaryDetail.getGroupId(), agId);
                }
            }
        }

        return groupIdMap;
    }

    /**
     * Batch-inserts one CON_AG_STATUS_SUMMARY row per summary. Returns the length of the batch
     * result array, which has one entry per summary.
     */
    private int insertAgSummaryForDatabase(Integer databaseId, List<AgSummaryDetail> agSummaryDetails,
            Map<String, Long> groupIdMap) {

        int rowCount = 0;

        if (!agSummaryDetails.isEmpty() && !groupIdMap.isEmpty()) {

            // The column order here must match the parameter indexes set in
            // AgStatusSummaryBatchPreparedStatementSetter.setValues.
            String sql = "INSERT INTO CON_AG_STATUS_SUMMARY"
                    + " (DB_ID, AG_ID, GROUP_ID, HEALTH_STATUS, REPLICA_ROLE, PRIMARY_REPLICA,"
                    + " PRIMARY_REPLICA_FAILOVER_MODE, REPLICA_COUNT, DATABASE_COUNT, INSTANCE_NAME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            // The batch size given to the setter equals the list size, so setValues is called for
            // indexes 0 through size − 1.
            int dataSize = agSummaryDetails.size();

            int[] results = getJdbcTemplate().batchUpdate(sql, new AgStatusSummaryBatchPreparedStatementSetter(
                    databaseId, agSummaryDetails, dataSize, groupIdMap));

            verifyBatchInsertResults(results, dataSize);

            // The count returned is the number of statements in the batch, not a sum of the
            // per-statement update counts.
            rowCount = results.length;
        }

        return rowCount;
    }

    /**
     * Batch-inserts one CON_AG_DATABASE row per database detail, with the same size and counting
     * rules as the summary insert.
     */
    private int insertAgDatabaseForDatabase(Integer databaseId, List<AgDatabaseDetail> dbDetails, Map<String, Long> groupIdMap) {

        int rowCount = 0;

        if (!dbDetails.isEmpty() && !groupIdMap.isEmpty()) {

            // Role and availability mode are not stored here; reads get them by joining to
            // CON_AG_REPLICA on database id, AG id and replica name.
            String sql = "INSERT INTO CON_AG_DATABASE"
                    + " (DB_ID, AG_ID, REPLICA_NAME, DB_NAME, HEALTH, SYNC_STATUS, EST_RECOVERY_TIME, EST_DATA_LOSS,"
                    + " IS_FAILOVER_READY, LAST_HARDENED_LSN, LAST_HARDENED_TIME)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

            int dataSize = dbDetails.size();

            int[] results = getJdbcTemplate().batchUpdate(sql,
                    new AgDatabaseDetailBatchPreparedStatementSetter(databaseId, dbDetails, dataSize, groupIdMap));

            verifyBatchInsertResults(results, dataSize);

            rowCount = results.length;
        }

        return rowCount;
    }

    /**
     * Batch-inserts one CON_AG_REPLICA row per replica detail, with the same size and counting
     * rules as the summary insert.
     */
    private int insertAgReplicaForDatabase(Integer databaseId, List<AgReplicaDetail> replicaDetails,
            Map<String, Long> groupIdMap) {

        int rowCount = 0;

        if (!replicaDetails.isEmpty() && !groupIdMap.isEmpty()) {

            // The column order must match AgReplicaDetailBatchPreparedStatementSetter.setValues,
            // where nullable integer columns are bound with setNull.
            String sql = "INSERT INTO CON_AG_REPLICA"
                    + " (DB_ID, AG_ID, REPLICA_NAME, HEALTH, ROLE, AVAILABILITY_MODE, FAILOVER_MODE, CONN_STATUS)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

            int dataSize = replicaDetails.size();

            int[] results = getJdbcTemplate().batchUpdate(sql,
                    new AgReplicaDetailBatchPreparedStatementSetter(databaseId, replicaDetails, dataSize, groupIdMap));

            verifyBatchInsertResults(results, dataSize);

            rowCount = results.length;
        }

        return rowCount;
    }

    /**
     * Lookup or insert the AG GroupId in the GROUP_ID column of the CONAG_{dbId} row.
     * <p>
     * If found, this method will return the value.  Otherwise, it will first insert the row and
     * then return the ID.
     *
     * @param databaseId the database id
     * @param groupId    the group id
     * @param agName     the name of the AG
     * @return ag id
     */
    @Override
    public Long lookupAgGroupId(Integer databaseId, String groupId, String agName) {

        // A null from getAgIdByGroupId means no row exists yet. In that case a new key is
        // generated and the row is inserted before the key is returned, so callers always receive
        // a non-null id.
        Long agId = getAgIdByGroupId(databaseId, groupId);
        if (agId == null) {
            agId = getNextRepositoryConAgId();
            String sql = "INSERT INTO CONAG_" + databaseId + " (ID, GROUP_ID, AG_NAME) " +
                    "VALUES (?, ?, ?)";
            getJdbcTemplate().update(sql, agId, groupId, agName);
        }

        return agId;
    }

    private Long getNextRepositoryConAgId() {
        // "CONAG" names the key sequence shared by all per-database CONAG_<id> tables.
        return keyGeneratorDao.generateKey("CONAG");
    }

    @Override
    public Long getAgIdByGroupId(Integer databaseId, String groupId) {
        // Spring's queryForObject throws EmptyResultDataAccessException when no row matches; that
        // is turned into null here. More than one matching row makes it throw
        // IncorrectResultSizeDataAccessException, which is not caught.
        String sql = "SELECT ID FROM CONAG_" + databaseId + " WHERE GROUP_ID = ?";
        try {
            return getJdbcTemplate().queryForObject(sql, Long.class, groupId);
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Gets the agName when passing in the database id & groupId
     *
     * @param databaseId the database id
     * @param groupId    the groupid
     * @return agName
     */
    @Override
    public String getAgNameForAgGroup(Integer databaseId, String groupId) {

        String sql = "SELECT AG_NAME FROM CONAG_" + databaseId + " WHERE GROUP_ID = ?";

        // Through queryForString, a missing group row gives null, while a row whose AG_NAME is
        // NULL gives an empty string.
        return queryForString(sql, new Object[]{groupId});
    }

    @Override
    public Map<String, AgPrimaryLink> getAgPrimaries(Integer databaseId, Set<String> groupIds, String clusterName) {

        Map<String, AgPrimaryLink> agPrimaryLinks = new HashMap<>();

        // if the clusterName is null we have no idea of what list to get, so just return an empty map
        if (clusterName != null && !groupIds.isEmpty()) {
            // Get the max time difference.
            ParameterValue interval = parameterService.getDatabaseParameterValue(databaseId, Parameter.AG_POLL_INTERVAL_SECONDS);
            // The interval parameter is in seconds and defaults to 120000 ms. With no parameter,
            // the cutoff is now minus 240000 ms (4 minutes); a 30-second parameter gives 30000 ms
            // and a cutoff 60 seconds back.
            int pollIntervalInMillis = (interval == null ? 120000 : interval.getInteger() * 1000);
            long maxAllowableLastPersistDatetime = System.currentTimeMillis() - pollIntervalInMillis * 2;
            final Date staleDate = new Date(maxAllowableLastPersistDatetime);
            final String agPersistName = Parameter.AG_PERSIST_DATE.getName();

            // Each summary row is paired with two rows from the database parameter table: P1
            // supplies the database's AG_PERSIST_DATE value under an alias, and P2 restricts
            // results to databases whose AG_CLUSTER_NAME equals the given cluster. Only rows with
            // replica role 'P' are selected.
            String sql = "SELECT S.DB_ID, S.GROUP_ID, S.HEALTH_STATUS, P1.V AS " + Parameter.AG_PERSIST_DATE + " "
                    + "FROM CON_AG_STATUS_SUMMARY S "
                    + "LEFT OUTER JOIN CONDPRM P1 ON P1.ID = S.DB_ID "
                    + "JOIN CONDPRM P2 ON P2.ID = S.DB_ID "
                    + "WHERE S.GROUP_ID IN (:groupIds) AND REPLICA_ROLE = 'P' AND P1.P = '" + Parameter.AG_PERSIST_DATE + "' "
                    + "AND P2.P = '" + Parameter.AG_CLUSTER_NAME + "' AND P2.V = :clusterName";

            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("groupIds", groupIds);
            paramMap.put("clusterName", clusterName);

            getNamedParameterJdbcTemplate().query(sql, paramMap,
                    (RowCallbackHandler) rs -> {
                        int sId = rs.getInt("DB_ID");
                        String sgroupId = rs.getString("GROUP_ID");
                        AgHealthStatus status = AgHealthStatus.fromInt(rs.getInt("HEALTH_STATUS"));

                        // The persist-date column is read back by the parameter's name, which is
                        // the alias given in the select list.
                        String dt = rs.getString(agPersistName);
                        Date persistDate;
                        // A missing persist date becomes the epoch. That always falls before the
                        // stale cutoff, so such rows are never chosen.
                        if (dt != null) {
                            persistDate = ParameterValue.createDateValue(dt).getDate();
                        } else {
                            // initialize to 1970
                            persistDate = new Date(0);
                        }

                        logger.trace("Primary Found [databaseId={}, groupId={}, agStatus={}: persistDate: {}, stale: {}]",
                                sId, sgroupId, status, persistDate, staleDate);

                        // If too long has passed since the last entry then discard this entry
                        if (persistDate.after(staleDate)) {
                            AgPrimaryLink agPrimaryLink = new AgPrimaryLink(sId, sgroupId, status, persistDate);
                            AgPrimaryLink curAgPrimaryLink = agPrimaryLinks.get(agPrimaryLink.getGroupId());

                            // if it does not yet exist just add it in.
                            if (curAgPrimaryLink == null) {
                                agPrimaryLinks.put(agPrimaryLink.getGroupId(), agPrimaryLink);
                            } else {
                                // replace existing item if new one is after existing one date
                                if (agPrimaryLink.getPersistDate().after(curAgPrimaryLink.getPersistDate())) {
                                    agPrimaryLinks.put(agPrimaryLink.getGroupId(), agPrimaryLink);
                                }
                            }
                        }
                    });

        }

        // The trace log lists the final choice per group, separate from the per-row trace above,
        // which includes rows that were later discarded.
        if (logger.isTraceEnabled()) {
            if (!agPrimaryLinks.isEmpty()) {
                for (AgPrimaryLink agPrimaryLink : agPrimaryLinks.values()) {
                    logger.trace("Primary Used:  [databaseId={}, groupId={}, agStatus={}: persistDate: {}]",
                            agPrimaryLink.getDatabaseId(), agPrimaryLink.getGroupId(), agPrimaryLink.getAgStatus(), agPrimaryLink.getPersistDate());
                }
            }
        }
        return agPrimaryLinks;
    }

    @Override
    public Map<Integer, List<AgHealthStatus>> getAgStatusInfo() {
        Map<Integer, List<AgHealthStatus>> groupIds = new HashMap<>();
        String sql = "select DB_ID, HEALTH_STATUS from CON_AG_STATUS_SUMMARY";


        getJdbcTemplate().query(sql, (RowCallbackHandler) rs -> {
            // getInt returns 0 for a NULL DB_ID, so such rows would be grouped under 0.
            Integer databaseId = rs.getInt(1);
            AgHealthStatus agStatus = AgHealthStatus.fromInt(rs.getInt(2));

            groupIds.computeIfAbsent(databaseId, k -> new ArrayList<>())
                    .add(agStatus);
        });

        return groupIds;
    }

    /**
     * Distinguishes three outcomes: no row gives null, a row with a NULL value gives "", and
     * otherwise the value is returned.
     */
    private String queryForString(String sql, Object... params) {
        try {
            return Optional.ofNullable(this.getJdbcTemplate().queryForObject(sql, String.class, params)).orElse("");
        } catch (EmptyResultDataAccessException e) {
            return null;
        }
    }

    /**
     * Binds one summary per batch index. The AG id comes from the shared group id map, keyed by
     * the summary's group id.
     */
    private class AgStatusSummaryBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private Integer dbId;
        private List<AgSummaryDetail> agSummaryDetails;
        private int batchSize;
        private Map<String, Long> groupIdMap;

        AgStatusSummaryBatchPreparedStatementSetter(Integer dbId, List<AgSummaryDetail> agSummaryDetails,
                                                    int batchSize, Map<String, Long> groupIdMap) {
            this.dbId = dbId;
            this.agSummaryDetails = agSummaryDetails;
            this.batchSize = batchSize;
            this.groupIdMap = groupIdMap;
        }

        @Override
        public int getBatchSize() {
            return batchSize;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            AgSummaryDetail agSummaryDetail = agSummaryDetails.get(i);
            // Every summary's group id is a key here, because getAgIds built the map from these
            // same summaries.
            Long agId = groupIdMap.get(agSummaryDetail.getGroupId());

            ps.setInt(1, dbId);
            ps.setLong(2, agId);
            ps.setString(3, agSummaryDetail.getGroupId());
            // The status is stored as its numeric id; getAgPrimaries and getAgStatusInfo turn it
            // back with AgHealthStatus.fromInt.
            ps.setInt(4, agSummaryDetail.getAgStatus().getId());
            ps.setString(5, agSummaryDetail.getAgRole());
            ps.setString(6, agSummaryDetail.getPrimaryReplica());
            ps.setInt(7, agSummaryDetail.getFailoverMode());
            ps.setInt(8, agSummaryDetail.getReplicaCount());
            ps.setInt(9, agSummaryDetail.getDatabaseCount());
            ps.setString(10, agSummaryDetail.getInstanceName());
        }
    }

    /**
     * Binds one database detail per batch index. Nullable numeric fields are written as SQL NULL
     * of the matching type, so a missing value is never stored as 0.
     */
    private class AgDatabaseDetailBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private Integer dbId;
        private List<AgDatabaseDetail> agDatabaseDetails;
        private int batchSize;
        private Map<String, Long> groupIdMap;

        AgDatabaseDetailBatchPreparedStatementSetter(Integer dbId, List<AgDatabaseDetail> agDbDetails,
                int batchSize, Map<String, Long> groupIdMap) {
            this.dbId = dbId;
            this.agDatabaseDetails = agDbDetails;
            this.batchSize = batchSize;
            this.groupIdMap = groupIdMap;
        }

        @Override
        public int getBatchSize() {
            return batchSize;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            AgDatabaseDetail agDatabaseDetail = agDatabaseDetails.get(i);
            // The last-hardened time is rebuilt as a Timestamp from its instant, and null is kept
            // as null for setTimestamp.
            Timestamp lastHardenTimestamp = (agDatabaseDetail.getLastHardenedTime() == null) ? null
                    : Timestamp.from(agDatabaseDetail.getLastHardenedTime().toInstant());
            String isFailOverReady = (agDatabaseDetail.isFailoverReady()) ? "Y" : "N";

            // The group id must be one of the summaries' group ids. Otherwise the lookup returns
            // null and binding it as a long fails.
            Long agId = groupIdMap.get(agDatabaseDetail.getGroupId());

            ps.setInt(1, dbId);
            ps.setLong(2, agId);
            ps.setString(3, agDatabaseDetail.getReplicaName());
            ps.setString(4, agDatabaseDetail.getDatabaseName());
            if (agDatabaseDetail.getSynchronizationHealth() == null) {
                ps.setNull(5, Types.INTEGER);
            } else {
                ps.setInt(5, agDatabaseDetail.getSynchronizationHealth().getId());
            }
            if (agDatabaseDetail.getSynchronizationState() == null) {
                ps.setNull(6, Types.INTEGER);
            } else {
                ps.setInt(6, agDatabaseDetail.getSynchronizationState());
            }

            if (agDatabaseDetail.getEstimatedRecoveryTime() == null) {
                ps.setNull(7, Types.BIGINT);
            } else {
                ps.setLong(7, agDatabaseDetail.getEstimatedRecoveryTime());
            }

            if (agDatabaseDetail.getEstimatedDataLoss() == null) {
                ps.setNull(8, Types.INTEGER);
            } else {
                ps.setInt(8, agDatabaseDetail.getEstimatedDataLoss());
            }

            ps.setString(9, isFailOverReady);
            ps.setString(10, agDatabaseDetail.getLastHardenedLsn());
            ps.setTimestamp(11, lastHardenTimestamp);
        }
    }

    /**
     * Binds one replica detail per batch index. The AG id comes from the shared map, and each
     * nullable integer column is written with setNull when its value is absent.
     */
    private class AgReplicaDetailBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
        private Integer dbId;
        private List<AgReplicaDetail> agReplicaDetails;
        private int batchSize;
        private Map<String, Long> groupIdMap;

        AgReplicaDetailBatchPreparedStatementSetter(Integer dbId, List<AgReplicaDetail> agReplicaDetails,
                                                    int batchSize, Map<String, Long> groupIdMap) {
            this.dbId = dbId;
            this.agReplicaDetails = agReplicaDetails;
            this.batchSize = batchSize;
            this.groupIdMap = groupIdMap;
        }

        @Override
        public int getBatchSize() {
            return batchSize;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            AgReplicaDetail agReplicaDetail = agReplicaDetails.get(i);

            // As with database rows, the replica's group id must appear among the summaries for
            // this lookup to return an id.
            Long agId = groupIdMap.get(agReplicaDetail.getGroupId());

            ps.setInt(1, dbId);
            ps.setLong(2, agId.intValue());
            ps.setString(3, agReplicaDetail.getReplicaName());
            if (agReplicaDetail.getSynchronizationHealth() == null) {
                ps.setNull(4, Types.INTEGER);
            } else {
                ps.setInt(4, agReplicaDetail.getSynchronizationHealth().getId());
            }
            if (agReplicaDetail.getReplicaRole() == null) {
                ps.setNull(5, Types.INTEGER);
            } else {
                ps.setInt(5, agReplicaDetail.getReplicaRole());
            }
            if (agReplicaDetail.getReplicaAvailabilityMode() == null) {
                ps.setNull(6, Types.INTEGER);
            } else {
                ps.setInt(6, agReplicaDetail.getReplicaAvailabilityMode());
            }
            if (agReplicaDetail.getReplicaFailoverMode() == null) {
                ps.setNull(7, Types.INTEGER);
            } else {
                ps.setInt(7, agReplicaDetail.getReplicaFailoverMode());
            }
            if (agReplicaDetail.getConnectedState() == null) {
                ps.setNull(8, Types.INTEGER);
            } else {
                ps.setInt(8, agReplicaDetail.getConnectedState());
            }
        }
    }

    /**
     * Reads a column as an object and parses its string form, so any numeric driver type whose
     * text is a plain integer works. SQL NULL gives null instead of the 0 that getInt would
     * return. Text such as "3.5" makes Integer.valueOf throw NumberFormatException.
     */
    private Integer getIntegerObject(ResultSet rs, String columnName) throws SQLException {
        Object o = rs.getObject(columnName);
        if (o != null) {
            return Integer.valueOf(o.toString());
        }
        return null;
    }

    /**
     * The same null-preserving approach as getIntegerObject, parsed as a Long for wider values
     * such as the estimated recovery time.
     */
    private Long getLongObject(ResultSet rs, String columnName) throws SQLException {
        Object o = rs.getObject(columnName);
        if (o != null) {
            return Long.valueOf(o.toString());
        }
        return null;
    }

}
