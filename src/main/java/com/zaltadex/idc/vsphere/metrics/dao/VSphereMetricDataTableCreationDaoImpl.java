/*
 * Creates and checks the four per-entity metric tables that VSphereMetricDaoImpl reads and writes:
 * a detail table plus ten-minute, hour and day rollup tables, each named by a prefix followed by
 * the entity id. createMetricDataTables checks each table on its own and creates only the missing
 * ones, so a partly created set is completed on a later call. The DDL text is chosen by the
 * repository database type, covering Oracle, MySQL and the SQL Server family, and any other type
 * throws IllegalArgumentException. Existence checks run the SQL translator's table-existence query
 * and read its result as a count of matching tables.
 */
package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import org.jetbrains.annotations.VisibleForTesting;

public class VSphereMetricDataTableCreationDaoImpl extends AbstractRepositoryDao implements VSphereMetricDataTableCreationDao {

    private static final String DETAIL_TABLE_NAME_PREFIX = "CONV_METRIC_DETAIL_";
    private static final String DETAIL_INDEX_NAME_PREFIX = "UX_CONV_METRIC_DETAIL_";
    private static final String TEN_MINUTE_TABLE_NAME_PREFIX = "CONV_METRIC_TEN_MINUTE_";
    private static final String HOUR_TABLE_NAME_PREFIX = "CONV_METRIC_HOUR_";
    private static final String DAY_TABLE_NAME_PREFIX = "CONV_METRIC_DAY_";

    /**
     * Asks about all four table names in one existence query and returns true only when the count
     * equals four; a count above four is treated as an inconsistent result and throws
     * IllegalStateException.
     */
    @Override
    public boolean metricTablesExistForEntity(Long entityId) {
        String[] tableNames = {
                DETAIL_TABLE_NAME_PREFIX + entityId,
                TEN_MINUTE_TABLE_NAME_PREFIX + entityId,
                HOUR_TABLE_NAME_PREFIX + entityId,
                DAY_TABLE_NAME_PREFIX + entityId
        };

        String existQuery = getSqlTranslator().getTableExistenceQuery(tableNames);
        int metricTableCount = SpringJdbcUtils.queryForInt(getJdbcTemplate(), existQuery);
        if (metricTableCount > tableNames.length){
            throw new IllegalStateException("Existence check for " +tableNames.length + " tables returned a count higher than " + tableNames.length);
        }
        return metricTableCount == tableNames.length;
    }

    @Override
    public void createMetricDataTables(Long entityId) {
        // Each table is checked and created independently; the detail DDL also carries its index,
        // so the index is created only together with a new detail table.
        if(!tableExists(DETAIL_TABLE_NAME_PREFIX, entityId)) {
            runDDL(getDetailDataTableDDL(entityId));
        }
        if(!tableExists(TEN_MINUTE_TABLE_NAME_PREFIX, entityId)) {
            runDDL(getTenMinuteDataTableDDL(entityId));
        }
        if(!tableExists(HOUR_TABLE_NAME_PREFIX, entityId)) {
            runDDL(getHourDataTableDDL(entityId));
        }
        if(!tableExists(DAY_TABLE_NAME_PREFIX, entityId)) {
            runDDL(getDayDataTableDDL(entityId));
        }
    }

    private boolean tableExists(String tableNamePrefix, Long entityId) {
        String metadataQuery = getSqlTranslator().getTableExistenceQuery(new String[]{tableNamePrefix+entityId});
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), metadataQuery) > 0;
    }

    /**
     * Statements run in array order, so a table's create statement always runs before its index
     * statement.
     */
    private void runDDL(String[] ddlStatements) {
        for(String ddl : ddlStatements) {
            getJdbcTemplate().execute(ddl);
        }
    }


    /**
     * Returns the create statement and the unique index statement for the detail table. The index
     * orders by METRIC_ID and DEVICE_ID with D descending, matching the columns that
     * getLatestValue and the detail readers filter on, while the primary key starts with D.
     */
    @VisibleForTesting
    String[] getDetailDataTableDDL(Long entityId) {
        String createString;
        String indexString;
        String tableName = DETAIL_TABLE_NAME_PREFIX + entityId;
        String indexName = DETAIL_INDEX_NAME_PREFIX + entityId;
        switch (getRepositoryDatabaseType()) {
            // Oracle uses NUMBER and DATE columns; MySQL and the SQL Server family use Smallint
            // METRIC_ID, Bigint DEVICE_ID and DECIMAL(20,4) values, and MySQL keeps fractional
            // seconds with Datetime(2).
            case ORACLE: {
                createString = "create table " + tableName + " (METRIC_ID NUMBER NOT NULL, " +
                        "DEVICE_ID NUMBER NOT NULL, " +
                        "D DATE NOT NULL, V NUMBER NOT NULL, " +
                        " PRIMARY KEY (D,METRIC_ID,DEVICE_ID))";
                indexString = "create unique index " + indexName + " on " + tableName + "(METRIC_ID asc, DEVICE_ID asc, D desc)";
                break;
            }
            case MYSQL: {
                createString = "create table " + tableName + " (METRIC_ID Smallint NOT NULL, " +
                        "DEVICE_ID Bigint NOT NULL, " +
                        "D Datetime(2) NOT NULL, V DECIMAL(20,4) NOT NULL, " +
                        "PRIMARY KEY (D,METRIC_ID,DEVICE_ID))";
                indexString = "create unique index " + indexName + " on " + tableName + "(METRIC_ID asc, DEVICE_ID asc, D desc)";
                break;
            }
            // SQL Server and both Azure SQL types share one DDL, in which the names are
            // bracket-quoted and the index is declared nonclustered.
            case SQLSERVER:
            case AZURESQLMI:
            case AZURESQLDB: {
                createString = "create table " + tableName + " (METRIC_ID Smallint NOT NULL, " +
                        "DEVICE_ID Bigint NOT NULL, " +
                        "D Datetime NOT NULL, V DECIMAL(20,4) NOT NULL, " +
                        "PRIMARY KEY (D,METRIC_ID,DEVICE_ID))";
                indexString = "create unique nonclustered index [" + indexName + "] on [" + tableName + "] ([METRIC_ID] asc, [DEVICE_ID] asc, [D] desc)";
                break;
            }
            default: {
                throw new IllegalArgumentException("Unsupported Repository type " + getRepositoryDatabaseType());
            }
        }
        return new String[] {
                createString,
                indexString
        };
    }

    @VisibleForTesting
    String[] getTenMinuteDataTableDDL(Long entityId) {
        String tableName = TEN_MINUTE_TABLE_NAME_PREFIX + entityId;
        return getVspehreMetricTableDDL(tableName);
    }

    @VisibleForTesting
    String[] getHourDataTableDDL(Long entityId) {
        String tableName = HOUR_TABLE_NAME_PREFIX + entityId;
        return getVspehreMetricTableDDL(tableName);
    }

    @VisibleForTesting
    String[] getDayDataTableDDL(Long entityId) {
        String tableName = DAY_TABLE_NAME_PREFIX + entityId;
        return getVspehreMetricTableDDL(tableName);
    }

    /**
     * Builds the single create statement shared by the three rollup tables, which differ only in
     * name; the four value columns are the ones summarizeSingleMetric fills and the trend row
     * mapper reads.
     */
    private String[] getVspehreMetricTableDDL(String tableName) {
        switch (getRepositoryDatabaseType()) {
            case ORACLE: {
                return new String[]{"create table " + tableName + " (METRIC_ID NUMBER NOT NULL, " +
                        "DEVICE_ID NUMBER NOT NULL, " +
                        "D DATE NOT NULL, V_SUM NUMBER NOT NULL, " +
                        "V_AVG NUMBER NOT NULL, V_MIN NUMBER NOT NULL, " +
                        "V_MAX NUMBER NOT NULL, " +
                        "PRIMARY KEY (D,METRIC_ID,DEVICE_ID))"};
            }
            case MYSQL: {
                return new String[]{"create table " + tableName + " (METRIC_ID Smallint NOT NULL, " +
                        "DEVICE_ID Bigint NOT NULL, " +
                        "D Datetime(2) NOT NULL, V_SUM DECIMAL(20,4) NOT NULL, V_AVG DECIMAL(20,4) NOT NULL, " +
                        "V_MIN DECIMAL(20,4) NOT NULL, V_MAX DECIMAL(20,4) NOT NULL, " +
                        "PRIMARY KEY (D,METRIC_ID,DEVICE_ID))"};
            }
            case AZURESQLMI:
            case AZURESQLDB:
            case SQLSERVER: {
                return new String[]{"create table " + tableName + " (METRIC_ID Smallint NOT NULL, " +
                        "DEVICE_ID Bigint NOT NULL, " +
                        "D Datetime NOT NULL, V_SUM DECIMAL(20,4) NOT NULL, V_AVG DECIMAL(20,4) NOT NULL, " +
                        "V_MIN DECIMAL(20,4) NOT NULL, V_MAX DECIMAL(20,4) NOT NULL, " +
                        "PRIMARY KEY (D,METRIC_ID,DEVICE_ID))"};
            }
            default: {
                throw new IllegalArgumentException("Unsupported Repository type " + getRepositoryDatabaseType());
            }
        }
    }

}
