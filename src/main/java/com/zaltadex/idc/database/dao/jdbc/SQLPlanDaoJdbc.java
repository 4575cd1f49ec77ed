/*
 * Stores and reads execution plans captured from a monitored database in per-database repository
 * tables, whose names are a type-specific prefix followed by getDatabaseId(). initDao runs after
 * setMonitoredDatabaseType. It picks the prefix and builds the count, insert and timestamp SQL
 * strings that the has*, insert*Batch and getQuerySamplingTime methods later execute. Each batch
 * insert feeds SQLPlanRow value maps through SQLPlanRowBatchPreparedStatementSetter in the order
 * of a static column list, the same list that shaped the INSERT text. Most of these inserts react
 * to a duplicate-key error by deleting the batch's plan hashes and inserting again. Plan attribute
 * names map to numeric ids through a static cache shared by all instances and backed by a name-map
 * table.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.SQLPlanDao;
import com.zaltadex.idc.database.domain.SQLPlanAttributeRow;
import com.zaltadex.idc.database.domain.SQLPlanHandleRow;
import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.domain.SQLServerAdviceRow;
import com.zaltadex.idc.database.service.planpoll.PlanNotesTranslator;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanAdvice;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * JDBC based implementation of {@link SQLPlanDao}.
 */
public class SQLPlanDaoJdbc extends AbstractDaoJdbc implements SQLPlanDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLPlanDaoJdbc.class);

    /*
     * Cache of attribute names for last day
     */
    private static final TimeoutHashMap<String, Integer> attributeMapCache = new TimeoutHashMap<String, Integer>(
            86400000L, 43200000L);

    /**
     * SQL strings built once by initDao. The advice and handle statements stay null unless the
     * monitored type is SQL Server, Azure SQL DB or Azure SQL MI. insertSqlPlanRow stays null for
     * types outside setOfDatabasesForPlanInserts.
     */
    private String selectSqlPlan;
    private String insertSqlPlanRow;
    private String selectSqlPlanAdvice;
    private String insertSqlPlanAdvice;
    private String selectSqlPlanHandle;
    private String insertSqlPlanHandle;
    /**
     * Holds the latest-timestamp query used by getQuerySamplingTime. initDao appends to it only
     * for PostgreSQL and MySQL, so for other types it stays empty.
     */
    private StringBuilder selectTimestampForSqlHash = new StringBuilder();
    /**
     * Chooses table prefixes, column lists and value handling throughout the class. It must be set
     * before initDao runs, because the SQL strings are derived from it only once.
     */
    private DatabaseType monitoredDatabaseType;
    /**
     * Decides which plan attribute names insertSQLPlanAttributesRowsBatch drops. It has to be set
     * before that method is called, because ignoreAttributeName dereferences it.
     */
    private PlanNotesTranslator planNotesTranslator;

    /**
     * List of column names for V$SQL_PLAN table from the monitored DB.
     */
    private static final List<String> _oracleV$SqlPlanColumnList = new ArrayList<>();

    /**
     * Monitored types for which initDao builds insertSqlPlanRow. These are the same six types that
     * the duplicate-key branch of insertSQLPlanRowsBatch maps to a table prefix.
     */
    private static final Set<DatabaseType> setOfDatabasesForPlanInserts = Set.of(
            DatabaseType.SQLSERVER,
            DatabaseType.AZURESQLDB,
            DatabaseType.AZURESQLMI,
            DatabaseType.ORACLE,
            DatabaseType.POSTGRESQL,
            DatabaseType.MYSQL
    );

    static {
        // idx++ appends in order, so list position matches the order written here: PLAN_HASH_VALUE
        // at 0, ID at 1, and so on up to SKIP at 33, 34 names in all.
        int idx = 0;
        _oracleV$SqlPlanColumnList.add(idx++, "PLAN_HASH_VALUE");
        _oracleV$SqlPlanColumnList.add(idx++, "ID");
        _oracleV$SqlPlanColumnList.add(idx++, "OPERATION");
        _oracleV$SqlPlanColumnList.add(idx++, "OPTIONS");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT_NODE");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT#");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT_OWNER");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT_NAME");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT_ALIAS");
        _oracleV$SqlPlanColumnList.add(idx++, "OBJECT_TYPE");
        _oracleV$SqlPlanColumnList.add(idx++, "OPTIMIZER");
        _oracleV$SqlPlanColumnList.add(idx++, "PARENT_ID");
        _oracleV$SqlPlanColumnList.add(idx++, "DEPTH");
        _oracleV$SqlPlanColumnList.add(idx++, "POSITION");
        _oracleV$SqlPlanColumnList.add(idx++, "SEARCH_COLUMNS");
        _oracleV$SqlPlanColumnList.add(idx++, "COST");
        _oracleV$SqlPlanColumnList.add(idx++, "CARDINALITY");
        _oracleV$SqlPlanColumnList.add(idx++, "BYTES");
        _oracleV$SqlPlanColumnList.add(idx++, "OTHER_TAG");
        _oracleV$SqlPlanColumnList.add(idx++, "PARTITION_START");
        _oracleV$SqlPlanColumnList.add(idx++, "PARTITION_STOP");
        _oracleV$SqlPlanColumnList.add(idx++, "PARTITION_ID");
        _oracleV$SqlPlanColumnList.add(idx++, "OTHER");
        _oracleV$SqlPlanColumnList.add(idx++, "DISTRIBUTION");
        _oracleV$SqlPlanColumnList.add(idx++, "CPU_COST");
        _oracleV$SqlPlanColumnList.add(idx++, "IO_COST");
        _oracleV$SqlPlanColumnList.add(idx++, "TEMP_SPACE");
        _oracleV$SqlPlanColumnList.add(idx++, "ACCESS_PREDICATES");
        _oracleV$SqlPlanColumnList.add(idx++, "FILTER_PREDICATES");
        _oracleV$SqlPlanColumnList.add(idx++, "PROJECTION");
        _oracleV$SqlPlanColumnList.add(idx++, "TIME");
        _oracleV$SqlPlanColumnList.add(idx++, "QBLOCK_NAME");
        _oracleV$SqlPlanColumnList.add(idx++, "REMARKS");
        // SKIP is dropped from the repository column list below. setValuesIfAvailable instead
        // reads it from the row's value map to decide what REMARKS receives.
        _oracleV$SqlPlanColumnList.add(idx++, "SKIP");
    }

    /**
     * List of column names for the CONPT_ tables in the repository database.
     * <p/>
     * The order of these columns is important!
     */
    private static final List<String> _oraclePlanTableColumnList;

    static {
        // Derived from the V$SQL_PLAN list by dropping SKIP and inserting TIMESTAMP right after
        // ID. That gives PLAN_HASH_VALUE, ID, TIMESTAMP, OPERATION, and so on, still 34 names.
        _oraclePlanTableColumnList = new ArrayList<String>();
        for (String col : _oracleV$SqlPlanColumnList) {
            switch (col) {
                case "SKIP": // ignore
                    break;
                case "ID":
                    _oraclePlanTableColumnList.add(col);
                    _oraclePlanTableColumnList.add("TIMESTAMP"); // requires additional column with this name
                    break;
                default:
                    _oraclePlanTableColumnList.add(col);
            }
        }
    }

    /**
     * Columns to truncate on insert.
     * This has to be sorted alphabetically since it is searched with a binary search.
     */
    private static final String[] _oraclePlanTableTruncateCols = {"ACCESS_PREDICATES", "FILTER_PREDICATES", "OTHER",
            "PROJECTION", "REMARKS"};

    /**
     * List of column names for the plan attribute tables in the repository database.
     * <p/>
     * The order of these columns is important!
     */
    private static final List<String> _oracleAttributeTableColumnList;

    static {
        // Returned, wrapped read-only, by getPlanAttributeTableColumnList when the monitored type
        // is Oracle.
        _oracleAttributeTableColumnList = new ArrayList<>();
        _oracleAttributeTableColumnList.add("CHILD_NUMBER");
        _oracleAttributeTableColumnList.add("OTHER_XML_INFO");
        _oracleAttributeTableColumnList.add("OTHER_XML_SPD");
    }

    private static final List<String> _sqlServerPlanTableColumnList;

    static {
        // Each add(0, ...) pushes to the front, so the final order is the reverse of the lines:
        // TIMESTAMP, QUERY_PLAN_XML, PIECE, PLAN_HASH_VALUE. The INSERT built from this list and
        // the setter both follow that order.
        _sqlServerPlanTableColumnList = new ArrayList<String>();
        _sqlServerPlanTableColumnList.add(0, "PLAN_HASH_VALUE");
        _sqlServerPlanTableColumnList.add(0, "PIECE");
        _sqlServerPlanTableColumnList.add(0, "QUERY_PLAN_XML");
        _sqlServerPlanTableColumnList.add(0, "TIMESTAMP");
    }

    /**
     * List of column names for the CONSPA_ tables in the repository database.
     * <p/>
     * The order of these columns is important!
     */
    private static final List<String> _sqlServerPlanAdviceTableColumnList;

    static {
        // add(0, ...) again reverses the written order, giving ADVICE, ADVICE_TYPE, ID,
        // PLAN_HASH_VALUE. The capacity of 33 only sizes the backing array.
        _sqlServerPlanAdviceTableColumnList = new ArrayList<String>(33);
        _sqlServerPlanAdviceTableColumnList.add(0, "PLAN_HASH_VALUE");
        _sqlServerPlanAdviceTableColumnList.add(0, "ID");
        _sqlServerPlanAdviceTableColumnList.add(0, "ADVICE_TYPE");
        _sqlServerPlanAdviceTableColumnList.add(0, "ADVICE");
    }

    /**
     * List of column names for the CONSPH_ tables in the repository database.
     * <p/>
     * The order of these columns is important!
     */
    private static final List<String> _sqlServerPlanHandleTableColumnList;

    static {
        // Unlike the two lists above, these names are appended, so the order is as written, with
        // PLAN_HASH_VALUE first and QUERY_PLAN_HASH last.
        _sqlServerPlanHandleTableColumnList = new ArrayList<String>(33);
        _sqlServerPlanHandleTableColumnList.add("PLAN_HASH_VALUE");
        _sqlServerPlanHandleTableColumnList.add("PLAN_HANDLE");
        _sqlServerPlanHandleTableColumnList.add("START_OFFSET");
        _sqlServerPlanHandleTableColumnList.add("END_OFFSET");
        _sqlServerPlanHandleTableColumnList.add("QUERY_PLAN_HASH");
    }

    private static final List<String> _postgresSqlPlanTableColumnList;

    static {
        // Appended in written order. TIMESTAMP and SQLHASH are the columns that the PostgreSQL
        // timestamp query in initDao sorts and filters on, together with NODE_ID.
        _postgresSqlPlanTableColumnList = new ArrayList<String>();
        _postgresSqlPlanTableColumnList.add("PLAN_HASH_VALUE");
        _postgresSqlPlanTableColumnList.add("NODE_ID");
        _postgresSqlPlanTableColumnList.add("OPERATION");
        _postgresSqlPlanTableColumnList.add("PLAN_NODE");
        _postgresSqlPlanTableColumnList.add("PARENT_NODE_ID");
        _postgresSqlPlanTableColumnList.add("DATABASE_NAME");
        _postgresSqlPlanTableColumnList.add("SCHEMA_NAME");
        _postgresSqlPlanTableColumnList.add("TABLE_NAME");
        _postgresSqlPlanTableColumnList.add("ALIAS_NAME");
        _postgresSqlPlanTableColumnList.add("INDEX_NAME");
        _postgresSqlPlanTableColumnList.add("FILTER");
        _postgresSqlPlanTableColumnList.add("TIMESTAMP");
        _postgresSqlPlanTableColumnList.add("COST");
        _postgresSqlPlanTableColumnList.add("NO_OF_ROWS");
        _postgresSqlPlanTableColumnList.add("WIDTH");
        _postgresSqlPlanTableColumnList.add("SQLHASH");
    }

    /**
     * List of PLAN_TABLE column names for MySQL. Stored in repository database with a CONMPT_ prefix.
     * <p>
     * The order of these columns is important!
     * </p>
     */
    private static final List<String> _mySqlPlanTableColumnList = Arrays
            .asList("PLAN_HASH_VALUE", "NODE_ID", "PLAN_NODE", "NODE_TYPE", "PARENT_NODE_ID", "ACCESS_TYPE",
                    "OPERATION", "POSSIBLE_KEYS", "NODE_KEY", "USING_INDEX", "USED_KEY_PARTS", "NODE_REF",
                    "FILTER", "SCHEMA_NAME", "TABLE_NAME", "ALIAS_NAME", "INDEX_NAME", "TIMESTAMP", "COST",
                    "NO_OF_ROWS", "DATABASE_NAME", "SQLHASH", "FORMAT_TYPE"
            );

    // configuration setters

    public void setMonitoredDatabaseType(DatabaseType monitoredDatabaseType) {
        this.monitoredDatabaseType = monitoredDatabaseType;
    }

    public void setPlanNotesTranslator(PlanNotesTranslator planNotesTranslator) {
        this.planNotesTranslator = planNotesTranslator;
    }

    /**
     * Derives every SQL string from monitoredDatabaseType and getDatabaseId() in one pass, so both
     * must be available when the DAO is initialized.
     */
    @Override
    protected void initDao() throws Exception {
        // The prefix picked below names the plan table used by both selectSqlPlan and
        // insertSqlPlanRow.
        String quickSqlPlanTblNamePfx = null;
        if (monitoredDatabaseType == DatabaseType.ORACLE)
            quickSqlPlanTblNamePfx = "CONPT_";
        else if (monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {
            quickSqlPlanTblNamePfx = "CONSPT_";
            String quickSqlPlanAdviceTblName =
                    "CONSPA_" + getDatabaseId();
            // Count queries let hasSqlPlanAdvice and hasSqlPlanHandle answer by checking whether
            // any row carries the plan hash.
            selectSqlPlanAdvice =
                    "SELECT COUNT(1) FROM " + quickSqlPlanAdviceTblName + " WHERE PLAN_HASH_VALUE = ?";
            insertSqlPlanAdvice =
                    createInsertStatement("CONSPA_",
                            getPlanAdviceTableColumnList()
                    );

            String quickSqlPlanHandleTblName =
                    "CONSPH_" + getDatabaseId();
            selectSqlPlanHandle =
                    "SELECT COUNT(1) FROM " + quickSqlPlanHandleTblName + " WHERE PLAN_HASH_VALUE = ?";
            insertSqlPlanHandle =
                    createInsertStatement("CONSPH_",
                            getPlanHandleTableColumnList()
                    );
        } else if (monitoredDatabaseType == DatabaseType.POSTGRESQL) {
            quickSqlPlanTblNamePfx = "CONPPT_";

            // Numbers the root-node rows (NODE_ID 0) of the given SQLHASH by descending TIMESTAMP
            // and keeps row 1, so at most one row comes back: the newest. For example, root rows
            // stamped T1 < T2 give ROW_NUM 1 to T2.
            selectTimestampForSqlHash.append("SELECT TIMESTAMP FROM ( SELECT  ROW_NUMBER() ")
                    .append("OVER(ORDER BY TIMESTAMP desc) AS ROW_NUM ,cps.TIMESTAMP , cps.SQLHASH , cps.NODE_ID ")
                    .append("FROM ").append("CONPPT_").append(getDatabaseId())
                    .append(" cps WHERE SQLHASH = ? and NODE_ID = 0 ) a  ").append("WHERE a.ROW_NUM = 1 ");
        } else if (monitoredDatabaseType == DatabaseType.MYSQL) {
            quickSqlPlanTblNamePfx = "CONMPT_";

            // Same query as the PostgreSQL branch, run against the CONMPT_ table instead.
            selectTimestampForSqlHash.append("SELECT TIMESTAMP FROM ( SELECT  ROW_NUMBER() ")
                    .append("OVER(ORDER BY TIMESTAMP desc) AS ROW_NUM ,cps.TIMESTAMP , cps.SQLHASH , cps.NODE_ID ")
                    .append("FROM ").append("CONMPT_").append(getDatabaseId())
                    .append(" cps WHERE SQLHASH = ? and NODE_ID = 0 ) a  ").append("WHERE a.ROW_NUM = 1 ");
        }
        StringBuffer aSb = new StringBuffer();
        // Example: prefix CONPT_ and database id 7 give SELECT COUNT(1) FROM CONPT_7 WHERE
        // PLAN_HASH_VALUE = ?.
        aSb.append("SELECT COUNT(1) FROM ").append(quickSqlPlanTblNamePfx).append(getDatabaseId())
                .append(" WHERE PLAN_HASH_VALUE = ?");
        selectSqlPlan = aSb.toString();

        // The INSERT uses getPlanTableColumnList(), the same list that insertSQLPlanRowsBatch
        // hands to the setter, which keeps placeholder positions and bound values aligned.
        if (setOfDatabasesForPlanInserts.contains(monitoredDatabaseType)) {
            insertSqlPlanRow = createInsertStatement(quickSqlPlanTblNamePfx, getPlanTableColumnList());
        }
    }

    /**
     * Returns the newest root-node TIMESTAMP for the hash, or null when no row matches, because
     * queryForObject signals an empty result with EmptyResultDataAccessException. The query text
     * exists only after initDao ran for PostgreSQL or MySQL.
     */
    @Override
    public Timestamp getQuerySamplingTime(Long sqlHash) {
        assert (getJdbcTemplate() != null);
        try {
            return getJdbcTemplate()
                    .queryForObject(selectTimestampForSqlHash.toString(), new Object[]{sqlHash}, Timestamp.class);
        } catch (EmptyResultDataAccessException e) {
            // empty result
            return null;
        }
    }

    /**
     * Generates the insert statement from a list of columns.
     * 
     * @return the insert string associated with the supplied list of columns.
     */
    private String createInsertStatement(String tblNamePfx, List<String> columnList) {
        // Builds the column list and a matching run of ? placeholders in one pass, adding a comma
        // only while more columns follow. Example: prefix CONSPH_, id 7 and the handle list give
        // INSERT INTO CONSPH_7 (PLAN_HASH_VALUE, PLAN_HANDLE, START_OFFSET, END_OFFSET,
        // QUERY_PLAN_HASH) VALUES (?, ?, ?, ?, ?).
        StringBuilder aStringBuilder = new StringBuilder();
        aStringBuilder.append("INSERT INTO ").append(tblNamePfx).append(getDatabaseId()).append(" (");
        StringBuilder aSbValues = new StringBuilder(" VALUES (");
        for (final Iterator<String> iterator = columnList.iterator(); iterator.hasNext();) {
            String aValue = iterator.next();
            // escape the specific column names.
            if (getRepositoryDatabaseType() == DatabaseType.MYSQL && "OBJECT#".equals(aValue)) {
                // Only the SQL text is quoted, because # starts a comment in MySQL. The setter
                // still looks the value up under the plain OBJECT# name.
                aValue = "`OBJECT#`";
            }
            aStringBuilder.append(aValue);
            aSbValues.append("?");

            if (iterator.hasNext()) {
                aStringBuilder.append(", ");
                aSbValues.append(", ");
            }
        }
        aStringBuilder.append(')');
        aSbValues.append(')');

        aStringBuilder.append(aSbValues.toString());
        return aStringBuilder.toString();
    }

    /**
     * True when at least one stored row carries this plan hash, checked against the plan table
     * chosen in initDao.
     */
    @Override
    public boolean hasSqlPlan(final Long planHash) {
        int rowcount = SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                selectSqlPlan,
                new Object[]{planHash});
        return 0 < rowcount;
    }

    /**
     * Uses selectSqlPlanHandle, which initDao builds only for SQL Server, Azure SQL DB and Azure
     * SQL MI.
     */
    @Override
    public boolean hasSqlPlanHandle(final Long planHash) {
        int rowcount = SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                selectSqlPlanHandle,
                new Object[]{planHash});
        return 0 < rowcount;
    }

    /**
     * Uses selectSqlPlanAdvice, which, like the handle query, exists only for the SQL Server
     * family.
     */
    public boolean hasSqlPlanAdvice(final Long planHash) {
        int rowcount = SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                selectSqlPlanAdvice,
                new Object[]{planHash});
        return 0 < rowcount;
    }

    /**
     * Insert a batch of rows into the tables for SQL plans.
     * 
     * @param rows
     */
    @Override
    public void insertSQLPlanRowsBatch(final List<SQLPlanRow> rows) {
        // One timestamp covers the whole batch, so every Oracle row lacking its own TIMESTAMP gets
        // the same value, on the retry as well.
        final Timestamp batchDate = new Timestamp(System.currentTimeMillis());
        int totalCount = 0;
        int rowCount = rows.size();
        final List<String> planTableColumnList = getPlanTableColumnList();
        Savepoint savepoint = null;

        // Within an active Spring transaction, DataSourceUtils returns the connection bound to it,
        // the same one the JdbcTemplate uses. The savepoint taken next therefore marks the state
        // before this batch. The finally block hands the connection back with releaseConnection.
        Connection c = DataSourceUtils.getConnection(getDataSource());
        try {
            // If setSavepoint fails, savepoint stays null, and the duplicate-key path then skips
            // the rollback and goes straight to the delete.
            savepoint = c.setSavepoint();
        } catch (SQLException e) {
            // Not needed
        }
        try {
            LOGGER.trace("Start inserting total plan rows blocks ");
            // The setter consumes rows.iterator() once, so the retry below needs a fresh setter
            // with a new iterator.
            int[] updateCounts = getJdbcTemplate()
                    .batchUpdate(insertSqlPlanRow,
                            new SQLPlanRowBatchPreparedStatementSetter(rows.iterator(),
                                    planTableColumnList, batchDate));
            totalCount += verifyBatchInsertResults(updateCounts, rowCount);
            LOGGER.trace("Inserted total plan rows blocks to this batch: {}",
                    totalCount);
        } catch (DataIntegrityViolationException e) {
            LOGGER.trace("Batch inserting plan rows: {}", rows);

            // Only a duplicate-key violation is recovered. Any other integrity violation is
            // rethrown, and because it is thrown from this catch clause, the catch (Exception)
            // below does not swallow it.
            if (isDupKeyError(e, getRepositoryDatabaseType())) {
                // We will delete all plans whose plan hashes are the same as the plan hashes in rows.

                // Roll back to the savepoint
                if (savepoint != null) {
                    try {
                        // Undoes whatever part of the batch was already inserted before the
                        // delete-and-reinsert.
                        c.rollback(savepoint);
                    } catch (SQLException e1) {
                        // ignored
                    }
                }

                // Pre-delete all rows having the plan hashes that we want to insert since a dup key error
                // has occurred.
                String planTablePrefix = null;
                // Mirrors the prefixes that initDao chooses for the same types.
                switch (monitoredDatabaseType) {
                    case SQLSERVER:
                    case AZURESQLDB:
                    case AZURESQLMI:
                        planTablePrefix = "CONSPT_";
                        break;
                    case ORACLE:
                        planTablePrefix = "CONPT_";
                        break;
                    case POSTGRESQL:
                        planTablePrefix = "CONPPT_";
                        break;
                    case MYSQL:
                        planTablePrefix = "CONMPT_";
                        break;
                    default:
                        throw new IllegalArgumentException("Database type is not supported for plan poll");
                }
                String preDeleteSql =
                        "delete from " + planTablePrefix + getDatabaseId() + " where PLAN_HASH_VALUE in (:PLANHASHES)";
                // distinct() keeps each hash once. For example, 40 rows spanning 3 plans give a
                // 3-element list, and NamedParameterJdbcTemplate expands :PLANHASHES to three
                // placeholders.
                List<Long> allPlanHashesInUpdate =
                        rows.stream().map(SQLPlanRow::getPlanHash).distinct().collect(Collectors.toList());
                Map<String, Object> sqlParams = new HashMap<>();
                sqlParams.put("PLANHASHES", allPlanHashesInUpdate);
                NamedParameterJdbcTemplate jdbc = getNamedParameterJdbcTemplate();
                // Removes the stored plans with these hashes, so the reinsert below replaces them
                // as a whole instead of colliding again.
                jdbc.update(preDeleteSql, sqlParams);

                // A failure in this second attempt is thrown inside a catch clause, so the catch
                // (Exception) below does not handle it. It propagates once the finally block has
                // released the connection.
                int[] updateCounts = getJdbcTemplate()
                        .batchUpdate(insertSqlPlanRow,
                                new SQLPlanRowBatchPreparedStatementSetter(rows.iterator(),
                                        planTableColumnList, batchDate));
                totalCount += verifyBatchInsertResults(updateCounts, rowCount);
                LOGGER.trace("PK Violation occurred. Successfully inserted {} plan rows out of {} in batch. Savepoint={}",
                        totalCount, rows.size(), (savepoint != null));

            } else {
                throw e;
            }
        } catch (Exception e) {
            // Any other failure of the first attempt is only logged: the method returns normally
            // and this batch's rows are not retried.
            LOGGER.error("Error at insertSQLPlanRowsBatch  {}", e.getMessage());
        } finally {
            DataSourceUtils.releaseConnection(c, getDataSource());
        }
    }

    /**
     * Insert a batch of rows into the tables for SQL plan attributes.
     * 
     * @param rows
     */
    @Override
    public void insertSQLPlanAttributesRowsBatch(final List<SQLPlanAttributeRow> rows) {

        // Use HashSet to eliminate duplicates
        HashSet<String> seen = new HashSet<>();

        // Each entry is one parameter array for the three-placeholder insert below: plan hash,
        // attribute id, value.
        List<Object[]> objectList = new ArrayList<>();

        // Every key of every row's value map becomes one attribute row unless planNotesTranslator
        // excludes it for the monitored type.
        for (final SQLPlanRow row : rows) {

            Map<String, Object> valueMap = row.getValueMap();
            Iterator<String> iterator = valueMap.keySet().iterator();

            while (iterator.hasNext()) {

                String key = iterator.next();

                if (!ignoreAttributeName(key)) {
                    // Can insert a new name mapping into CONPT_ATTRIBUTE_NAME_MAP as a side
                    // effect, before and independently of the batch below.
                    Integer attributeId = getAttributeMapId(key);
                    Long planHash = row.getPlanHash();
                    // Deduplicates on plan hash plus attribute id, so the first row's value wins.
                    // Example: two rows of plan 42 that both hold an attribute mapped to id 3
                    // produce the key 42|3 twice, and only the first value is inserted.
                    String dupKey = planHash + "|" + attributeId;
                    if (!seen.contains(dupKey)) {
                        Object value = valueMap.get(key);
                        objectList.add(new Object[]{planHash, attributeId, value});
                        seen.add(dupKey);
                    }
                } else {
                    LOGGER.trace("Ignoring attribute: {}", key);
                }
            }

        }

        if (!objectList.isEmpty()) {
            // Has no column list, so values bind in the table's own column order. This one
            // CONPT_ATTRIBUTES_ table serves every monitored type.
            String sql = "insert into CONPT_ATTRIBUTES_" + getDatabaseId() + " values (?, ?, ?)";
            try {
                int[] updateCounts = getJdbcTemplate().batchUpdate(sql, objectList);
                int totalCount = verifyBatchInsertResults(updateCounts, objectList.size());
                LOGGER.trace("Inserted total sql plan attribute rows this batch: {}", totalCount);
            } catch (DataIntegrityViolationException e) {
                // Same recovery as for plan rows, but without a savepoint: delete the attributes
                // of these plan hashes, then run the same parameter list again. Any other
                // violation is rethrown.
                if (isDupKeyError(e, getRepositoryDatabaseType())) {
                    // We will delete all plans whose plan hashes are the same as the plan hashes in rows.

                    String preDeleteSql =
                            "delete from CONPT_ATTRIBUTES_" + getDatabaseId()
                            + " where PLAN_HASH_VALUE in (:PLANHASHES)";
                    List<Long> allPlanHashesInUpdate =
                            rows.stream().map(SQLPlanRow::getPlanHash).distinct().collect(Collectors.toList());
                    Map<String, Object> sqlParams = new HashMap<>();
                    sqlParams.put("PLANHASHES", allPlanHashesInUpdate);
                    NamedParameterJdbcTemplate jdbc = getNamedParameterJdbcTemplate();
                    jdbc.update(preDeleteSql, sqlParams);

                    // A failure in this retry propagates to the caller.
                    int[] updateCounts = getJdbcTemplate().batchUpdate(sql, objectList);
                    int totalCount = verifyBatchInsertResults(updateCounts, objectList.size());
                    LOGGER.trace("PK Violation occurred. Successfully inserted {} sql plan attribute rows out of {} in "
                            + "batch.", totalCount, rows.size());
                } else {
                    throw e;
                }
            }
        }

    }

    /**
     * Insert a batch of rows into the tables for SQL plan handles.
     * 
     * @param rows
     */
    @Override
    public void insertSQLPlanHandleRowsBatch(final List<SQLPlanHandleRow> rows) {
        int totalCount = 0;
        int rowCount = rows.size();
        // Null unless the monitored type is in the SQL Server family, matching
        // insertSqlPlanHandle.
        final List<String> planHandleTableColumnList = getPlanHandleTableColumnList();

        // There is no duplicate-key handling here, so any exception from the batch reaches the
        // caller. The two-argument setter passes a null batchDate, which only Oracle rows would
        // read.
        int[] updateCounts = getJdbcTemplate()
                .batchUpdate(insertSqlPlanHandle,
                        new SQLPlanRowBatchPreparedStatementSetter(rows.iterator(),
                                planHandleTableColumnList));
        totalCount += verifyBatchInsertResults(updateCounts, rowCount);
        LOGGER.trace("Inserted total plan handle rows blocks this batch: {}", totalCount);
    }

    /**
     * Insert a batch of rows into the tables for SQL plan advices.
     * 
     * @param rows
     */
    @Override
    public void insertSQLPlanAdviceRowsBatch(final List<SQLServerAdviceRow> rows) {
        int totalCount = 0;
        int rowCount = rows.size();
        final List<String> planAdviceTableColumnList = getPlanAdviceTableColumnList();
        try {
            // The advice rows bind in the reversed list order ADVICE, ADVICE_TYPE, ID,
            // PLAN_HASH_VALUE, matching the INSERT built from the same list.
            int[] updateCounts = getJdbcTemplate()
                    .batchUpdate(insertSqlPlanAdvice,
                            new SQLPlanRowBatchPreparedStatementSetter(rows.iterator(),
                                    planAdviceTableColumnList));
            totalCount += verifyBatchInsertResults(updateCounts, rowCount);
            LOGGER.trace("Inserted total plan advice rows this batch: {}", totalCount);
        } catch (DataIntegrityViolationException e) {

            // Recovers by deleting from CONSPA_ and replaying a fresh iterator over the same rows,
            // with no savepoint rollback.
            if (isDupKeyError(e, getRepositoryDatabaseType())) {
                // We will delete all plans whose plan hashes are the same as the plan hashes in rows.

                String preDeleteSql =
                        "delete from CONSPA_" + getDatabaseId()
                        + " where PLAN_HASH_VALUE in (:PLANHASHES)";
                List<Long> allPlanHashesInUpdate =
                        rows.stream().map(SQLPlanRow::getPlanHash).distinct().collect(Collectors.toList());
                Map<String, Object> sqlParams = new HashMap<>();
                sqlParams.put("PLANHASHES", allPlanHashesInUpdate);
                NamedParameterJdbcTemplate jdbc = getNamedParameterJdbcTemplate();
                jdbc.update(preDeleteSql, sqlParams);

                int[] updateCounts = getJdbcTemplate()
                        .batchUpdate(insertSqlPlanAdvice,
                                new SQLPlanRowBatchPreparedStatementSetter(rows.iterator(),
                                        planAdviceTableColumnList));
                totalCount += verifyBatchInsertResults(updateCounts, rowCount);
                LOGGER.trace("PK Violation occurred. Successfully inserted {} plan advice rows out of {} in batch.",
                        totalCount, rows.size());
            } else {
                throw e;
            }
        }
    }

    @Override
    public List<String> getMonDbPlanTableColumnList() {
        // The full V$SQL_PLAN list including SKIP, read-only; null for every non-Oracle type.
        if (monitoredDatabaseType == DatabaseType.ORACLE) {
            return Collections.unmodifiableList(_oracleV$SqlPlanColumnList);
        }
        return null;
    }

    @Override
    public List<String> getPlanTableColumnList() {
        // Builds a fresh read-only copy without SKIP on each call, so callers get the 34
        // repository columns with TIMESTAMP after ID.
        if (monitoredDatabaseType == DatabaseType.ORACLE) {
            List<String> planTableColumnList = new ArrayList<String>();
            // removed 'skip' column
            for (String col : _oraclePlanTableColumnList) {
                if (!"SKIP".equals(col))
                    planTableColumnList.add(col);
            }
            return Collections.unmodifiableList(planTableColumnList);
        } else if (monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {
            return Collections.unmodifiableList(_sqlServerPlanTableColumnList);
        } else if (monitoredDatabaseType == DatabaseType.POSTGRESQL) {
            return Collections.unmodifiableList(_postgresSqlPlanTableColumnList);
        } else if (monitoredDatabaseType == DatabaseType.MYSQL) {
            // Returned without an unmodifiable wrapper: Arrays.asList already blocks add and
            // remove but still allows set.
            return _mySqlPlanTableColumnList;
        }
        // Null for any other type. initDao asks for this list only for types in
        // setOfDatabasesForPlanInserts.
        return null;
    }

    @Override
    public List<String> getPlanAttributeTableColumnList() {
        // Read-only attribute column list for Oracle; null otherwise.
        if (monitoredDatabaseType == DatabaseType.ORACLE) {
            return Collections.unmodifiableList(_oracleAttributeTableColumnList);
        }
        return null;
    }

    @Override
    public List<String> getPlanHandleTableColumnList() {
        // Read-only handle column list for the SQL Server family; null otherwise, which is also
        // when insertSqlPlanHandle stays unbuilt.
        if (monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {
            return Collections.unmodifiableList(_sqlServerPlanHandleTableColumnList);
        }
        return null;
    }

    @Override
    public List<String> getPlanAdviceTableColumnList() {
        // Read-only advice column list for the SQL Server family; null otherwise.
        if (monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {
            return Collections.unmodifiableList(_sqlServerPlanAdviceTableColumnList);
        }
        return null;
    }

    @Override
    public List<Long> getPlansToRefresh(List<Long> sqlIds) {
        // Returns the input hashes that have a type P entry in CON_HASH_REFRESH for this database.
        // A null or empty input gives an empty list without any query.
        List<Long> plansToBeRefreshed = new ArrayList<Long>();
        if (sqlIds != null && !sqlIds.isEmpty()) {
            Integer databaseId = getDatabaseId();

            StringBuffer sb = new StringBuffer();
            sb.append("select HASH from CON_HASH_REFRESH")
                    .append(" where " + "DBID = :DBID and HASH_TYPE = :HASH_TYPE and HASH in (:IDS)");

            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("DBID", databaseId);
            sqlParams.put("HASH_TYPE", "P");

            // Queries in slices of at most 950 ids. Example with 2000 ids: slices [0,950),
            // [950,1900) and [1900,2000). After the third slice, indexStart reaches 2000 and the
            // do-while stops.
            int nIDs = 950; // number of ids per IN clause
            int indexStart = 0;
            int indexEnd = Math.min(sqlIds.size(), nIDs);

            do {
                // subList is a view of sqlIds, so the caller's list must not change structurally
                // while this loop runs.
                sqlParams.put("IDS", sqlIds.subList(indexStart, Math.min(sqlIds.size(), indexEnd)));
                List<Long> delta = getNamedParameterJdbcTemplate().queryForList(sb.toString(), sqlParams, Long.class);
                plansToBeRefreshed.addAll(delta);

                // set the new indexEnd and indexStart to calculate in next loop
                indexStart = Math.min(sqlIds.size(), indexEnd);
                indexEnd = Math.min(sqlIds.size(), indexEnd + nIDs);
            } while (indexStart < sqlIds.size());

        }
        return plansToBeRefreshed;
    }

    /**
     * Removes the type P refresh markers for these hashes in the same 950-id slices as
     * getPlansToRefresh and returns the total rows deleted. Only Oracle and the SQL Server family
     * delete; other types return 0.
     */
    @Override
    public int deleteRefreshRows(List<Long> planHashes) {
        // If empty, then that means no rows to delete
        if (planHashes == null || planHashes.isEmpty()) {
            return 0;
        }

        if (monitoredDatabaseType == DatabaseType.ORACLE ||
                monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {
            Integer databaseId = getDatabaseId();
            StringBuffer sb = new StringBuffer();
            sb.append("delete from CON_HASH_REFRESH")
                    .append(" where " + "DBID = :DBID and HASH_TYPE = :HASH_TYPE and HASH in (:IDS)");

            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("DBID", databaseId);
            sqlParams.put("HASH_TYPE", "P");

            int nIDs = 950; // number of ids per IN clause
            int rowsDeleted = 0;
            int indexStart = 0;
            int indexEnd = Math.min(planHashes.size(), nIDs);
            List<Long> hashValues = new ArrayList<Long>();

            do {
                // Copies the slice into a reused list, which is cleared after each update so the
                // next slice starts empty.
                hashValues.addAll(planHashes.subList(indexStart, Math.min(planHashes.size(), indexEnd)));
                sqlParams.put("IDS", hashValues);
                rowsDeleted += getNamedParameterJdbcTemplate().update(sb.toString(), sqlParams);
                hashValues.clear();
                // set the new indexEnd and indexStart to calculate in next loop
                indexStart = Math.min(planHashes.size(), indexEnd);
                indexEnd = Math.min(planHashes.size(), indexEnd + nIDs);
            } while (indexStart < planHashes.size());

            return rowsDeleted;
        }

        return 0;
    }

    /**
     * planHashes must not be null, and an empty list returns 0 before any SQL runs. Each table
     * gets one delete with the whole list in its IN clause, and the result sums the rows removed
     * from all tables touched.
     */
    @Override
    public int deleteSQLPlanRows(List<Long> planHashes) {
        if (planHashes.isEmpty()) {
            return 0;
        }

        Integer databaseId = getDatabaseId();
        // For Oracle, clears both the plan rows and their attribute rows.
        if (monitoredDatabaseType == DatabaseType.ORACLE) {
            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("IDS", planHashes);
            // Clears CONPT tables
            String aSqlQuery = "delete from CONPT_" + databaseId
                    + " where " +
                    "PLAN_HASH_VALUE in (:IDS)";
            int numRowsDeleted = getNamedParameterJdbcTemplate().update(aSqlQuery, sqlParams);

            aSqlQuery = "delete from CONPT_ATTRIBUTES_" + databaseId + " "
                    + "where PLAN_HASH_VALUE in (:IDS)";
            numRowsDeleted += getNamedParameterJdbcTemplate().update(aSqlQuery, sqlParams);
            return numRowsDeleted;
        } else if (monitoredDatabaseType == DatabaseType.SQLSERVER ||
                monitoredDatabaseType == DatabaseType.AZURESQLDB ||
                monitoredDatabaseType == DatabaseType.AZURESQLMI) {

            // For the SQL Server family, clears the plan XML pieces, the advice rows and the
            // attribute rows.
            Map<String, Object> sqlParams = new HashMap<String, Object>();
            sqlParams.put("IDS", planHashes);

            String aSqlQuery = "delete from CONSPT_" + databaseId
                    + " where " +
                    "PLAN_HASH_VALUE in (:IDS)";
            int numRowsDeleted = getNamedParameterJdbcTemplate().update(aSqlQuery, sqlParams);

            aSqlQuery = "delete from CONSPA_" + databaseId + " "
                    + "where PLAN_HASH_VALUE in (:IDS)";
            numRowsDeleted += getNamedParameterJdbcTemplate().update(aSqlQuery, sqlParams);

            aSqlQuery = "delete from CONPT_ATTRIBUTES_" + databaseId + " "
                    + "where PLAN_HASH_VALUE in (:IDS)";
            numRowsDeleted += getNamedParameterJdbcTemplate().update(aSqlQuery, sqlParams);
            return numRowsDeleted;

        }
        // other database types are not supported
        return 0;
    }

    @Override
    public List<SQLServerPlanAdvice> getSqlServerAdvice(Integer databaseId, List<Long> planHashes) {
        // Skips the query for an empty list. The empty result is immutable, while a non-empty
        // result is a mutable ArrayList.
        if (planHashes.isEmpty()) {
            return Collections.emptyList();
        }

        // Uses the databaseId argument rather than getDatabaseId(), so the caller picks which
        // CONSPA_ table is read.
        final String aSqlQuery =
                "select PLAN_HASH_VALUE, ID, ADVICE_TYPE, ADVICE from "
                + "CONSPA_" + databaseId + " where "
                + "PLAN_HASH_VALUE" + " in (:" + "PLANHASHES" + ")";
        final List<SQLServerPlanAdvice> advices = new ArrayList<>();
        // Turns each result row into one SQLServerPlanAdvice. ADVICE_TYPE holds an abbreviation
        // that PlanAdvice.AdviceType.fromAbbreviation maps back to the enum.
        RowCallbackHandler rch = new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                // getLong and getInt return 0 for SQL NULL, so a missing hash or id reads as 0.
                final long planHash = rs.getLong("PLAN_HASH_VALUE");
                final int id = rs.getInt("ID");
                final PlanAdvice.AdviceType adviceType =
                        PlanAdvice.AdviceType.fromAbbreviation(rs.getString("ADVICE_TYPE"));
                final String advice = rs.getString("ADVICE");
                advices.add(new SQLServerPlanAdvice(planHash, id, advice, adviceType));
            }
        };
        Map<String, Object> sqlParams = new HashMap<String, Object>();
        sqlParams.put("PLANHASHES", planHashes);

        getNamedParameterJdbcTemplate().query(aSqlQuery, sqlParams, rch);

        return advices;
    }

    /**
     * Resolves a name to its numeric id: first the static cache, then CONPT_ATTRIBUTE_NAME_MAP,
     * and failing both a new key from the CONPT_ATTRIBUTE generator, which is inserted into the
     * map. Neither cache nor table is per database, so all databases share one id per name. The
     * lock is on this instance, so two calls on the same DAO cannot both miss and create two ids
     * for one name.
     */
    private synchronized Integer getAttributeMapId(String name) {
        Integer attrId = attributeMapCache.get(name);
        if (attrId == null) {
            // If not in cache, get it from the database or create a new entry
            String aSqlQuery =
                    "select ATTRIBUTE_ID from CONPT_ATTRIBUTE_NAME_MAP where ATTRIBUTE_NAME = ?";

            try {
                // queryForObject throws EmptyResultDataAccessException when no row matches, and
                // that exception is the signal to create the mapping.
                attrId = getJdbcTemplate().queryForObject(aSqlQuery, new Object[]{name}, Integer.class);
            } catch (EmptyResultDataAccessException e) {
                // no attribute name mapping for this name, create one
                attrId = getKeyGeneratorDao().generateKey("CONPT_ATTRIBUTE").intValue();
                getJdbcTemplate().update("insert into CONPT_ATTRIBUTE_NAME_MAP values (?, ?)", attrId, name);
            }
            // Finally, put this in cache
            attributeMapCache.put(name, attrId);
        }

        return attrId;
    }

    private boolean ignoreAttributeName(String name) {
        // True for names the translator marks as excluded for the monitored type. Such attributes
        // are logged at trace level and not stored.
        return planNotesTranslator.isExcludedType(monitoredDatabaseType, name);
    }

    /**
     * Batch setter for SQL Plan rows to be inserted into the database.
     */
    private class SQLPlanRowBatchPreparedStatementSetter
            extends AbstractInterruptibleBatchPreparedStatementSetter {

        /**
         * A single-use iterator: each batch run advances it, so a setter instance cannot serve a
         * second batch.
         */
        private final Iterator<? extends SQLPlanRow> monDbPlanRowsIterator;
        private final List<String> repoDbPlanRowColumnList;
        /**
         * Read only for Oracle rows whose TIMESTAMP is null, and null when the two-argument
         * constructor is used.
         */
        private final Timestamp batchDate;

        /**
         * Creates a iterator based setter for inserting multiple SQL plan rows.
         * 
         * @param monDbPlanRowsIterator
         *            - PlanRows iterator for the current set of plan rows to insert.
         * @param repoDbPlanRowColumnList
         *            - list of column names that will be inserted into the repository database.
         */
        public SQLPlanRowBatchPreparedStatementSetter(Iterator<? extends SQLPlanRow> monDbPlanRowsIterator,
                List<String> repoDbPlanRowColumnList) {
            this(monDbPlanRowsIterator, repoDbPlanRowColumnList, null);
        }

        /**
         * Creates a iterator based setter for inserting multiple SQL plan rows, with specified batchDate.
         * 
         * @param monDbPlanRowsIterator
         *            - PlanRows iterator for the current set of plan rows to insert.
         * @param repoDbPlanRowColumnList
         *            - list of column names that will be inserted into the repository database.
         * @param batchDate
         *            - Timestamp to put in a rows TIMESTAMP column
         */
        public SQLPlanRowBatchPreparedStatementSetter(Iterator<? extends SQLPlanRow> monDbPlanRowsIterator,
                List<String> repoDbPlanRowColumnList, Timestamp batchDate) {
            this.monDbPlanRowsIterator = monDbPlanRowsIterator;
            this.repoDbPlanRowColumnList = repoDbPlanRowColumnList;
            this.batchDate = batchDate;
        }

        /**
         * Spring calls this for each batch index. Binding the next row and returning true adds
         * that row; returning false once the iterator is empty ends the batch, so the batch size
         * equals the number of rows.
         */
        @Override
        protected boolean setValuesIfAvailable(PreparedStatement ps, int i)
                throws SQLException {

            boolean hasNext = monDbPlanRowsIterator.hasNext();
            if (hasNext) {
                SQLPlanRow mondbPlanRow = monDbPlanRowsIterator.next();
                Map<String, Object> valueMap = mondbPlanRow.getValueMap();
                boolean isOracle = monitoredDatabaseType == DatabaseType.ORACLE;
                // Binds by position ix + 1, the 1-based JDBC index of column ix, so the list must
                // be the one the INSERT statement was built from.
                int size = repoDbPlanRowColumnList.size();
                int ix = 0;
                while (ix < size) {
                    String colName = repoDbPlanRowColumnList.get(ix);
                    Object value = valueMap.get(colName);
                    // Checks the column name only, so it applies to every monitored type. The cast
                    // requires those columns to hold a String.
                    if (Arrays.binarySearch(_oraclePlanTableTruncateCols, colName) >= 0)
                        value = StringUtils.safeSubString((String) value, 2000);
                    // For Oracle, the map's own REMARKS value is never bound. The column gets the
                    // built skp remark when SKIP is "1", and NULL otherwise.
                    if (colName.equals("REMARKS") && isOracle) {
                        boolean skip = false;
                        String skipV = (String) valueMap.get("SKIP");
                        if (skipV != null && skipV.equals("1")) {
                            skip = true;
                            if (LOGGER.isTraceEnabled()) {
                                try {
                                    // The trace values are read as BigDecimal, and a failed cast
                                    // is caught, so it only changes the log message.
                                    BigDecimal planHash = (BigDecimal) valueMap.get("PLAN_HASH_VALUE");
                                    BigDecimal id = (BigDecimal) valueMap.get("ID");
                                    LOGGER.trace("This plan row ({}) is skipped, plan hash: {}", id, planHash);
                                } catch (Exception e) {
                                    LOGGER.trace("PLAN_HASH_VALUE error: {}", e.toString());
                                }
                            }
                        }
                        if (skip) {
                            LOGGER.trace("Set the remarks field to 'skp'");
                            ps.setString(ix + 1, PlanUtils.buildRemarks("skp", "1"));
                        } else
                            ps.setNull(ix + 1, Types.VARCHAR);
                    } else if ((value == null) && colName.equals("TIMESTAMP")) {
                        // Oracle rows without a TIMESTAMP get the time this batch is inserted;
                        // for other databases the TIMESTAMP column is left null.
                        if (isOracle)
                            ps.setTimestamp(ix + 1, batchDate);
                        else
                            ps.setNull(ix + 1, Types.TIMESTAMP);
                    } else
                        ps.setObject(ix + 1, value);
                    ix++;
                }
            }
            // hasNext was read before advancing, so a row has been bound exactly when true is
            // returned.
            return hasNext;
        }

    }

    /**
     * Builds a new NamedParameterJdbcTemplate around the shared JdbcTemplate on each call, so
     * named-parameter statements run through the same underlying template and DataSource.
     */
    public NamedParameterJdbcTemplate getNamedParameterJdbcTemplate() {
        return new NamedParameterJdbcTemplate(getJdbcTemplate());
    }
}
