/*
 * Collects PostgreSQL execution plans for captured SQL events by running EXPLAIN (VERBOSE, FORMAT
 * JSON) on each eligible statement, flattening the JSON plan tree into row maps, hashing them and
 * wrapping them as SQLPlanRow objects. The event's getOsUsername value is used throughout as the
 * database name: it selects the DataSource, labels rows and keys permission errors.
 * Permission-denied failures gathered during explainQuery are held in errorPermissionMap and
 * reported once when doPP finishes. A probability filter uses the time since a hash was last
 * planned to decide whether to collect again. A per-monitored-database include/exclude filter is
 * built lazily into monDbFilteredDbMap and cleared or rebuilt by the parameter change callbacks.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.service.PlanPollService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.postgresql.util.PSQLException;

public class PostgreSqlPlanPollService extends AbstractPlanPollService implements PlanPollService, ParameterChangeListener {

    /**
     * PostgreSQL answers this prefix with the plan as JSON text in the first column; the raw SQL
     * is appended unchanged.
     */
    private final static String QUERY_PREFIX = "EXPLAIN (VERBOSE, FORMAT JSON) ";
    /**
     * (?is) makes the match case-insensitive and lets '.' span newlines, so multi-line statements
     * match; only the leading keyword is checked.
     */
    private static final String QUERY_START_PATTERN = "(?is)^(select|insert|update|delete|with|merge)\\b.*";
    /**
     * sample compares rand.nextFloat() against this value minus prob, so with 1.0 the chance of
     * sampling equals prob, capped at 1.
     */
    private static double PROB_RATE_PARAMETER = 1.0;
    /**
     * Database name to the set of table names from permission-denied errors; filled by
     * explainQuery and drained at the end of each doPP.
     */
    Map<String, Set<String>> errorPermissionMap = new HashMap<>();
    /**
     * Matched inside PSQLException messages; the message text after this prefix is what gets
     * recorded.
     */
    private static String TABLE_PERMISSION_ERR = "ERROR: permission denied for table ";
    /**
     * Keys left out of the plan hash so that estimates, times, node numbering and naming do not
     * change it; what remains is mainly OPERATION, TABLE_NAME, INDEX_NAME and SQLHASH.
     */
    private static final Set
        exclusionElementsForPlanHash =
        Set.of("NODE_ID", "PLAN_NODE", "PARENT_NODE_ID", "FILTER", "TIMESTAMP", "COST", "NO_OF_ROWS", "WIDTH", "ALIAS_NAME", "DATABASE_NAME", "SCHEMA_NAME");

    @Override
    public synchronized long doPP() throws Exception {
        try {
            return super.doPP();
        } finally {
            // Runs in finally, so permission problems found before a failing poll are still
            // logged, and clearing means each poll reports only its own.
            if (!errorPermissionMap.isEmpty()) {
                logger.warn("Check user permissions to ensure the plan polling has necessary access to the database objects listed as: {} ", this.errorPermissionMap);
                this.errorPermissionMap.clear();
            }
        }
    }

    /**
     * Key true holds the include set and key false the exclude set; an empty map means the filter
     * has not been built yet for the current parameters.
     */
    private Map<Boolean, Set<String>> monDbFilteredDbMap = new ConcurrentHashMap<>(2);

    @Override
    public void init() throws Exception {
        super.init();
        // Registration lets the callbacks at the end of this class reset the cached db filter.
        parameterService.addParameterChangeListener(this);
    }

    @Override
    protected void handleStalePlanHashes() {
    }

    @Override
    protected boolean supportsPlanHandles() {
        // Plans here are produced by EXPLAIN, not tracked through handles, so savePlanHandles is a
        // no-op.
        return false;
    }

    @Override
    protected void savePlanHandles(Collection<PlanSqlWaitEvent> planSqlWaitEvents) {
        //NO OP
    }

    @Override
    public List<SQLPlanRow> getSQLPlanRows(List<PlanSqlWaitEvent> planSqlWaitEventList) {
        List<SQLPlanRow> sqlPlanRowList = new ArrayList<>();

        if (planSqlWaitEventList == null || planSqlWaitEventList.isEmpty()) {
            logger.trace("Input list is empty. ");
            return sqlPlanRowList;
        }

        Map<String, DataSource> listOfDBConnections = getListOfDBConnections(planSqlWaitEventList);
        if (listOfDBConnections == null || listOfDBConnections.isEmpty()) {
            logger.trace("No database connections Identified");
            return sqlPlanRowList;
        }

        Float cost = 0f;
        String osUserName = null;
        // Keyed by SQL hash, so several events with the same hash yield one EXPLAIN, using the
        // last such event.
        Map<Long, PlanSqlWaitEvent> explainableQueries = findExplainableQueries(planSqlWaitEventList);
        try {
            for (Map.Entry<Long, PlanSqlWaitEvent> item : explainableQueries.entrySet()) {

                List<Map<String, Object>> rows = new ArrayList<>();
                osUserName = item.getValue().getOsUsername();
                Long sqlHash = item.getValue().getSqlHash();

                ObjectMapper mapper = new ObjectMapper();
                JsonNode resultRows = null;
                Connection connection;
                try {
                    // A database name with no DataSource gives null here, the call throws, and the
                    // event is skipped.
                    connection = listOfDBConnections.get(osUserName).getConnection();
                } catch (Exception ex) {
                    logger.error("Failed to get connection for database [{}] [{}]", osUserName, ex);
                    continue;
                }
                // explainQuery always closes this connection, so a fresh one is taken per event.
                String explainPlan = explainQuery(item.getValue(), connection);

                // explainQuery returns an empty string when EXPLAIN failed, which skips the event.
                if ((explainPlan != null) && !explainPlan.isEmpty()) {
                    resultRows = mapper.readTree(explainPlan);
                    item.getValue().setSqlPlan(explainPlan);
                    try {
                        int nodeId = 0;
                        // FORMAT JSON output is an array whose first element holds the root under
                        // "Plan"; nodeId 0 is passed as the parent, so the root row has NODE_ID 0
                        // and PARENT_NODE_ID 0.
                        iterateJsonArray(rows, resultRows.get(0).get("Plan"), nodeId, sqlHash, osUserName);

                        if (rows.isEmpty()) {
                            continue;
                        }

                        Long planHash = 0L;
                        // Each row is cut down to its non-excluded keys and printed, and the
                        // non-empty results are joined with commas in node order, e.g.
                        // {OPERATION=Seq Scan, TABLE_NAME=orders, INDEX_NAME=, SQLHASH=42}; two
                        // plans that differ only in cost or row estimates produce the same string
                        // and so the same hash.
                        String rowsValue = rows.stream()
                            .map(map -> map.entrySet().stream()
                                .filter(x -> !exclusionElementsForPlanHash.contains(x.getKey()))
                                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                            .filter(map -> !map.isEmpty()).map(Object::toString)
                            .collect(Collectors.joining(","));
                        planHash = PlanUtils.getPlanHashForExplainPlanString(rowsValue);
                        logger.trace("Query Plan for Postgres database [{}] sqlhash [{}] planhash [{}] is :: [{}] ", osUserName, sqlHash, planHash, explainPlan);

                        for (Map row : rows) {
                            // Added after hashing, so PLAN_HASH_VALUE never feeds into its own
                            // value; every row of one plan carries the same hash.
                            row.put("PLAN_HASH_VALUE", planHash);
                            SQLPlanRow sqlPlanRow = new SQLPlanRow(planHash, row);
                            sqlPlanRowList.add(sqlPlanRow);
                        }

                    } catch (Exception ex) {
                        logger.trace("Error occurred during processing explain plan for sql hash [{}] [{}]", sqlHash, ex);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error occurred during processing planSqlWaitEvent of database [{}] [{}]", osUserName, ex);
        }
        logger.trace("Plan list size : {} ", sqlPlanRowList.size());
        return sqlPlanRowList;
    }

    /**
     * Pre-order depth-first walk; each node's id is the number of rows already added. For a Hash
     * Join with children Seq Scan and Hash, where Hash has a Seq Scan child, ids are 0 (parent 0),
     * 1 (parent 0), 2 (parent 0) and 3 (parent 2).
     */
    private void iterateJsonArray(List<Map<String, Object>> plans, JsonNode plannode, int parentNodeId, Long sqlHash, String dbName) {
        int nodeId = plans.size();
        // Taken per node, so rows of one plan can carry slightly different timestamps.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        // Removing children and output columns from a deep copy keeps the original intact for the
        // recursion below, while PLAN_NODE stores only this node's own attributes.
        ObjectNode planNodeCopy = (ObjectNode)plannode.deepCopy();
        planNodeCopy.remove("Plans");
        planNodeCopy.remove("Output");

        plans.add(createSqlPlanRow(parentNodeId, sqlHash, nodeId, timestamp, planNodeCopy, dbName));
        // Children of this node get its id as their parent.
        parentNodeId = nodeId;

        if (plannode.has("Plans")) {
            Iterator<JsonNode> items = plannode.get("Plans").iterator();
            while (items.hasNext()) {
                plannode = items.next();
                iterateJsonArray(plans, plannode, parentNodeId, sqlHash, dbName);
            }
        }
    }

    /**
     * Optional attributes that are absent become empty strings, so COST, NO_OF_ROWS and WIDTH hold
     * either a number or "". A node without "Node Type" throws, which makes the caller drop the
     * whole plan. Total Cost is parsed from its JSON text, e.g. 12.5 becomes BigDecimal 12.5.
     */
    private static Map<String, Object> createSqlPlanRow(int parentNodeId, Long sqlHash, int nodeId, Timestamp timestamp, ObjectNode planNode, String dbName) {
        Map<String, Object> row = new HashMap<>();

        row.put("NODE_ID", nodeId);
        row.put("OPERATION", planNode.get("Node Type").asText());
        row.put("PLAN_NODE", planNode.toString());
        row.put("PARENT_NODE_ID", parentNodeId);
        row.put("DATABASE_NAME", dbName);
        row.put("SCHEMA_NAME", planNode.has("Schema") ? planNode.get("Schema").asText() : "");
        row.put("TABLE_NAME", planNode.has("Relation Name") ? planNode.get("Relation Name").asText() : "");
        row.put("ALIAS_NAME", planNode.has("Alias") ? planNode.get("Alias").asText() : "");
        row.put("INDEX_NAME", planNode.has("Index Name") ? planNode.get("Index Name").asText() : "");
        row.put("FILTER", planNode.has("Filter") ? planNode.get("Filter").asText() : "");
        row.put("TIMESTAMP", timestamp);
        row.put("COST", planNode.has("Total Cost") ? (new BigDecimal(planNode.get("Total Cost").toString())) : "");
        row.put("NO_OF_ROWS", planNode.has("Plan Rows") ? Integer.parseInt((planNode.get("Plan Rows").toString())) : "");
        row.put("WIDTH", planNode.has("Plan Width") ? Integer.parseInt((planNode.get("Plan Width").toString())) : "");
        row.put("SQLHASH", sqlHash);

        return row;
    }

    @Override
    public boolean isPlanPollSupported() {
        boolean supportedByTimescale = super.isPlanPollSupported();
        if (supportedByTimescale) {
            // Collection needs both the base class check and a supported server version.
            supportedByTimescale = PlanUtils.isPlanPollSupported(getMonitoredDatabaseProperties().getDatabaseVersion());
        }
        return supportedByTimescale;
    }

    /**
     * Only fully captured text qualifies; it must start with a listed keyword after preprocessing,
     * contain no '$' (which rules out placeholders such as $1 and any other dollar sign) and hold
     * a single statement.
     */
    protected Map<Long, PlanSqlWaitEvent> findExplainableQueries(List<PlanSqlWaitEvent> planSqlWaitEventList) {
        Map<Long, PlanSqlWaitEvent> explainableQueries = new HashMap<>();

        for (PlanSqlWaitEvent item : planSqlWaitEventList) {
            Long sqlHash = item.getSqlHash();
            boolean match = false;
            if (!item.isSqlTextTruncated()) {
                String rawSqlProcess = preProcessRawQuery(item.getRawSqlText());
                match = rawSqlProcess.matches(QUERY_START_PATTERN);

                if (match && !rawSqlProcess.contains("$") && isSingleStatement(rawSqlProcess)) {
                    // If id begins with Select or INSERT or UPDATE or DELETE or WITH or MERGE
                    logger.trace("Query Pattern [{}] ", (match ? "matched" : "not matched"));
                    explainableQueries.put(sqlHash, item);
                }
            } else {
                logger.trace("Cannot get explain plan as query is truncated.");
            }
        }

        logger.trace("Size of explain-able queries list : {}", explainableQueries.size());
        return explainableQueries;
    }

    /**
     * Dropping the marker comment and surrounding whitespace lets the ^ anchor in
     * QUERY_START_PATTERN see the first keyword; only the match uses this text, not the EXPLAIN.
     */
    private String preProcessRawQuery(String rawSqlText) {
        // Remove "/*pga4dash*/"
        // Remove unwanted spaces
        return rawSqlText.replace("/*pga4dash*/", "").trim();
    }

    /**
     * Trailing semicolons are stripped first, so "select 1;;" is accepted while "select 1; select
     * 2" is not; a semicolon inside a string literal also counts as a separator.
     */
    private static boolean isSingleStatement(String sqlText) {
        String body = sqlText.trim();
        while (body.endsWith(";")) {
            body = body.substring(0, body.length() - 1).trim();
        }
        return body.indexOf(';') == -1;
    }

    /**
     * Returns null only for a null connection; otherwise the first-column text of all result rows
     * joined together, or "" when EXPLAIN failed. The given connection is closed in every path
     * that reaches the try.
     */
    private String explainQuery(PlanSqlWaitEvent planSqlWaitEvent, Connection connection) {
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        String query = null;
        StringBuilder explainPlan = new StringBuilder();

        if (connection == null) {
            logger.trace("Connection not established to explain the query. ");
            return null;
        }

        try {
            logger.trace("Database name is [{}] for the Explain-able query :[{}] ", planSqlWaitEvent.getOsUsername(), planSqlWaitEvent.getRawSqlText());

            query = QUERY_PREFIX + planSqlWaitEvent.getRawSqlText();
            statement = connection.prepareStatement(query);
            boolean retResult = statement.execute();
            if (retResult) {
                resultSet = statement.getResultSet();
                while (resultSet.next()) {
                    explainPlan = explainPlan.append(resultSet.getString(1));
                }
            }
        } catch (PSQLException ex) {
            logger.trace("Failed to collect query plans due to : {}. ", ex.getMessage());
            // E.g. a message ending in "permission denied for table orders" records "orders" under
            // this event's database name.
            if (ex.getMessage().indexOf(TABLE_PERMISSION_ERR) != -1) {
                this.errorPermissionMap.computeIfAbsent(planSqlWaitEvent.getOsUsername(), k -> new HashSet<>()).add(ex.getMessage().substring(TABLE_PERMISSION_ERR.length()));
            }
        } catch (Exception ex) {
            logger.error("Failed to get Explain plan for database [{}] : {}", planSqlWaitEvent.getOsUsername(), ex);
        } finally {
            cleanupDatabaseResources(statement, resultSet);
            resultSet = null;
            statement = null;
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException ex) {
                System.err.println(ex);
            }
        }

        return explainPlan.toString();
    }

    private Map<String, DataSource> getListOfDBConnections(List<PlanSqlWaitEvent> planSqlWaitEventList) {
        // One entry per distinct database name; the value is whatever
        // getSpecificDatabaseDatasource returns for that name.
        Map<String, DataSource> listOfDBConnections = new HashMap();
        List<String> dbNamesList = getDatabaseNames(planSqlWaitEventList);

        // Get an Iterator for the database names.
        Iterator<String> listIterator = dbNamesList.iterator();
        while (listIterator.hasNext()) {
            String dbName = listIterator.next();
            listOfDBConnections.put(dbName, getSpecificDatabaseDatasource(dbName));
        }
        return listOfDBConnections;
    }

    /**
     * Deduplicates by rebuilding the list through a HashSet after each add, so the result holds
     * each name once in HashSet order, not input order.
     */
    private List<String> getDatabaseNames(List<PlanSqlWaitEvent> planSqlWaitEventList) {

        List<String> dbNames = new ArrayList<>();
        // Get an Iterator for the wait events
        Iterator<PlanSqlWaitEvent> sqlEventIterator = planSqlWaitEventList.iterator();

        while (sqlEventIterator.hasNext()) {
            PlanSqlWaitEvent planSqlWaitEvent =  sqlEventIterator.next();
            dbNames.add(planSqlWaitEvent.getOsUsername());
            HashSet<String> distinctDbNames= new HashSet<>(dbNames);
            dbNames.clear();
            dbNames.addAll(distinctDbNames);
        }

        logger.trace("Collected database names are: {} ", dbNames);
        return dbNames;
    }

    @Override
    public boolean probabilityFilterCheck(Long sqlHash) {

        Timestamp lastPlanTime = getSqlHashFromCache(sqlHash);

        if (lastPlanTime == null) {
            lastPlanTime = getSqlPlanDao().getQuerySamplingTime(sqlHash);
            if (lastPlanTime == null) {
                return false; //NOSONAR
            }
            // add to cache
            logger.trace("Database has SQL hash [{}] for timestamp [{}] ", sqlHash, lastPlanTime);
            putSqlHashInCache(sqlHash, lastPlanTime);
        }

        long elapsedSinceLastPlan = System.currentTimeMillis() - lastPlanTime.getTime();

        if (sample(prob(elapsedSinceLastPlan), sqlHash)) {
            logger.trace(" Plan collection will run as sampled query of SQL hash [{}] passed the probability filter.", sqlHash);
            return  false;
        } else {
            logger.trace(" Plan collection will NOT run as sampled query of SQL hash [{}] NOT passed the probability filter.", sqlHash);
            return true;
        }
    }

    @Override
    public void updateSqlHashCache(List<SQLPlanRow> sqlPlanRows) {
        for (SQLPlanRow sqlPlanRow : sqlPlanRows) {
            putSqlHashInCache((Long) sqlPlanRow.getValueMap().get("SQLHASH"), (Timestamp) sqlPlanRow.getValueMap().get("TIMESTAMP"));
        }
    }

    /**
     * Probability of collecting a sample after given millis
     */
    private float prob(float elapsedMillis) {
        // Float division, so the ratio grows without bound past the interval instead of capping at
        // 1.
        return elapsedMillis / getPlanPollQuerySkipIntervalMillis();
    }

    private boolean sample(float prob, Long sqlHash) {
        Random rand = new Random();
        // nextFloat() lies in [0, 1), so with prob 0 this is true only when the draw is exactly 0.
        return PROB_RATE_PARAMETER - rand.nextFloat() <= prob;
    }

    /*
     * Combines the global PG plan collection db lists with the monitored database's INCLUDE/EXCLUDE
     * db names filter into a single include (true) or exclude (false) db set.
     */
    @Override
    protected boolean  checkDbFilterConfig(Integer monitoringDbId) {
        // Built lazily on first use after creation or after a callback cleared the map.
        if (monDbFilteredDbMap.isEmpty()) {
            constructDbListFilter(monitoringDbId);
        }

        // True when either set is non-empty, meaning some filter applies to this monitored
        // database.
        return !(monDbFilteredDbMap.get(false).isEmpty() && monDbFilteredDbMap.get(true).isEmpty());
    }

    /**
     * A non-empty global include list wins over the global exclude list, and isExcludeList then
     * just means a global list exists. A database filter opposite in kind to the global list
     * removes its names; otherwise INCLUDE adds names and switches to include mode and EXCLUDE
     * adds names. Examples: global include {a,b,c} with EXCLUDE "b" gives include {a,c}; no global
     * list with INCLUDE "a,b" gives include {a,b}; global exclude {x} with INCLUDE "x" leaves both
     * sets empty.
     */
    private void constructDbListFilter(Integer monitoringDbId) {
        Set<String> dbSet = new HashSet<>();
        boolean isIncludeList = false;
        boolean isExcludeList = false;
        try {
            Map<Boolean, Set<String>> globalDblistMap = null;
            globalDblistMap = parameterService.getPgPlanCollectionGlobalDbList();
            Set<String> includeDblist = globalDblistMap.get(true);
            Set<String> excludeDblist = globalDblistMap.get(false);
            if (!includeDblist.isEmpty()) {
                dbSet.addAll(includeDblist);
                isIncludeList = true;
                isExcludeList = true;
            } else if (!excludeDblist.isEmpty()) {
                dbSet.addAll(excludeDblist);
                isExcludeList = true;
            }

            ParameterValue value = parameterService.getDatabaseParameterValue(monitoringDbId, Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER);
            String filter = value.getValue();
            boolean databaseIncludeFlag = "INCLUDE".equals(filter);
            boolean databaseExcludeFlag = "EXCLUDE".equals(filter);

            if (databaseIncludeFlag || databaseExcludeFlag) {
                value = parameterService.getDatabaseParameterValue(monitoringDbId, Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES);
                String value1 = value.getValue();
                Set<String> dbList = StringUtils.splitStringIntoSet(value1, ",");
                if (!dbList.isEmpty()) {
                    if (isExcludeList && ((isIncludeList && databaseExcludeFlag) || (!isIncludeList && databaseIncludeFlag))) {
                        dbSet.removeAll(dbList);
                    } else if (databaseIncludeFlag) {
                        isIncludeList = true;
                        dbSet.addAll(dbList);
                    } else if (databaseExcludeFlag) {
                        dbSet.addAll(dbList);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while preparing the database list for plan collection for monitoring db [{}]", monitoringDbId, ex);
        }
        // Both keys are first set to empty sets so later get calls never return null, then the
        // chosen key receives dbSet; after an exception, whatever was gathered before it is still
        // stored.
        monDbFilteredDbMap.put(true, Collections.emptySet());
        monDbFilteredDbMap.put(false, Collections.emptySet());
        monDbFilteredDbMap.put(isIncludeList, dbSet);
        logger.trace("Filtered DB list for PG Plan collection: isIncludeList [{}], Monitoring DB Id: [{}], DB List [{}] ", isIncludeList, monitoringDbId, dbSet);
    }

    @Override
    protected boolean  checkDbNameSelectedForPlanColln(String databaseName) {
        boolean isDbSelected = true;
        try {
            if (!monDbFilteredDbMap.isEmpty()) {
                Set<String> exDbSet = monDbFilteredDbMap.get(false);
                Set<String> edDbSet = monDbFilteredDbMap.get(true);
                databaseName = databaseName.trim().toLowerCase();
                if (!exDbSet.isEmpty()) {
                    isDbSelected = !exDbSet.contains(databaseName);
                } else if (!edDbSet.isEmpty()) {
                    isDbSelected = edDbSet.contains(databaseName);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while checking database name [{}] against the filtered db list for plan collection:", databaseName, ex);
        }
        return isDbSelected;
    }

    @Override
    public void onRepositoryParameterChange(Parameter parameter, ParameterValue parameterValue) {
        if (Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER == parameter || Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES == parameter) {
            // Only clears the cache; the next checkDbFilterConfig call rebuilds it with the new
            // global lists.
            monDbFilteredDbMap.clear();
        }
    }

    @Override
    public void onDatabaseParameterChange(Integer monitoringDbId, Parameter parameter, ParameterValue parameterValue) {
        // Changes for other monitored databases are ignored; for this one the filter is rebuilt at
        // once.
        if (monitoringDbId.equals(this.getMonitoredDatabaseProperties().getId()) && (Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER == parameter || Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES == parameter)) {
            monDbFilteredDbMap.clear();
            constructDbListFilter(monitoringDbId);
        }
    }

    @Override
    public void onVsphereParameterChange(Integer id, Parameter parameter, ParameterValue parameterValue) {
        //NOOP
    }

}
