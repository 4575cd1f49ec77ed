/*
 * Runs numeric PostgreSQL alerts that produce one result per key, usually a table name. The query
 * template in executionQuery holds a ${SCHEMA} placeholder. The schema-aware runAlert picks the
 * schemas to check: pg_catalog alone, or the schemas that hold a given foreign table plus
 * pg_catalog, filtered by an include or exclude list. It copies the template once per schema,
 * joins the copies with union, and passes the SQL to the two-argument runAlert. That method maps
 * either fixed result columns or a key/value map into result values. The query, paramMap and
 * alertDescription must be set through the setters before a run.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.utils.BackupAdvancedOptionUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.intellij.lang.annotations.Language;

public abstract class AbstractPostgreSqlMultipleNumberAlertTask extends AbstractAlertTask {
    /**
     * Names shared with subclasses; TABLE_NAME, OPERATION_TIME and TIME_DIFF are used here both as
     * result-column names and as ${...} keys in the alert description.
     */
    protected static final String MINUTES = "MINUTES";
    protected static final String TABLE_NAME = "TABLE_NAME";
    protected static final String OPERATION_TIME = "OPERATION_TIME";
    protected static final String TIME_DIFF = "TIME_DIFF";
    protected static final String NAMED_PARAM = "NAMED_PARAM";
    protected static final String EXECUTION_OPTION = "EXECUTION_OPTION";
    protected static final String SCHEMA_LIST = "SCHEMA_LIST";
    protected static final String FOREIGN_PG_STAT_USER_TABLES = "pg_stat_user_tables";
    protected static final String FOREIGN_PG_STAT_ACTIVITY = "pg_stat_activity";
    /**
     * Key of the ${SCHEMA} placeholder that each per-schema copy of the template replaces.
     */
    private static final String SCHEMA = "SCHEMA";
    private static final String PG_CATALOG = "pg_catalog";
    private static final String ALL = "all";
    private static final String INCLUDE = "include";
    /**
     * The spaces keep the joined selects apart, and plain union removes duplicate rows across
     * schemas.
     */
    private static final String UNION = " union ";
    private String executionQuery;
    private Map<String, Object> paramMap;
    private String noResultsReturnedMessage;
    private String alertDescription;

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.POSTGRESQL;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        return noResultsReturnedMessage;
    }

    public void setNoResultsReturnedMessage(String message) {
        this.noResultsReturnedMessage = message;
    }

    /**
     * executionOption must not be null, because equals is called on it; the pg_catalog option
     * skips the foreign-schema lookup entirely.
     */
    void runAlert(String executionOption, String schemaList, String foreignTable) throws IllegalArgumentException {
        String query = getExecutionQuery();
        if (executionOption.equals(PG_CATALOG)) {
            query = StrSubstitutor.replace(query, Map.of(SCHEMA, PG_CATALOG));
            runAlert(query, paramMap);
            return;
        }
        List<String> schemas = getSchemas(executionOption, schemaList, foreignTable);
        query = getExecutableQuery(schemas, query);
        // If filtering leaves no schema, the join yields an empty string, which is rejected here;
        // for example, include list "x" with no foreign schema "x" gives "".
        validate(query,"Invalid schema criteria");
        runAlert(query, paramMap);
    }

    /**
     * Makes the same schema choice as runAlert but returns the SQL instead of running it, and
     * always looks up schemas by the pg_stat_user_tables foreign table.
     */
    String getProcessedExecutableQuery(String query, String executionOption, String schemaList) {
        if (executionOption.equals(PG_CATALOG)) {
            return StrSubstitutor.replace(query, Map.of(SCHEMA, PG_CATALOG));
        }
        return getExecutableQuery(getSchemas(executionOption, schemaList, FOREIGN_PG_STAT_USER_TABLES), query);
    }

    private void validate(String executableQuery, String message) {
        if (executableQuery == null || executableQuery.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    private List<String> getSchemas(String executionOption, String schemaList, String type) {
        // Starts from the schemas that hold a foreign table named type in the current database,
        // then appends pg_catalog so the local catalog is always a candidate.
        List<String> schemas = new PgForeignTableDao().getAllForeignSchemas(type);
        schemas.add(PG_CATALOG);
        // "all" keeps every schema; "include" keeps only the listed ones, and any other option
        // acts as an exclude list.
        if (executionOption.equals(ALL)) {
            return schemas;
        }
        if (schemaList == null || schemaList.isEmpty()) {
            abortRun("empty schema list");
        }
        List<String> listOfSchemas = BackupAdvancedOptionUtils.getListOfDbs(schemaList
                .trim());
        boolean isIncludeListOption = executionOption.equals(INCLUDE);
        return filterSchemas(schemas, listOfSchemas, isIncludeListOption);
    }

    /**
     * Keeps the order in which schemas were found and matches names exactly; for example, schemas
     * [s1, s2, pg_catalog] with list [s2] give [s2] for include and [s1, pg_catalog] for exclude.
     */
    private List<String> filterSchemas(List<String> schemas, List<String> listOfSchemas, boolean isIncludeListOption) {
        return schemas.stream()
                .filter(isIncludeListOption ?
                        listOfSchemas::contains :
                        s -> !listOfSchemas.contains(s))
                .collect(Collectors.toList());
    }

    /**
     * A null schema list or query gives null, which the caller's validate rejects; [s1,
     * pg_catalog] gives "<query for s1> union <query for pg_catalog>".
     */
    private String getExecutableQuery(List<String> schemas, String query) {
        if (schemas == null || query == null) {
            return null;
        }
        return schemas.stream()
                .map(schema -> StrSubstitutor.replace(query, Map.of(SCHEMA, schema)))
                .collect(Collectors.joining(UNION));
    }

    void runAlert(String query, Map<String, Object> paramMap) throws IllegalArgumentException{
        validate(query,"Invalid SQL Statement");
        if (paramMap == null) {
            // Without parameters, every row must supply TABLE_NAME, OPERATION_TIME and TIME_DIFF;
            // Map.of rejects nulls, so a null table name or operation time fails the row.
            getAlertDao(getDatabaseDataSource())
                    .getJdbcTemplate()
                    .query(query, rs -> {
                        String tableName = rs.getString(TABLE_NAME);
                        String operationTime = rs.getString(OPERATION_TIME);
                        int timeDiff = rs.getInt(TIME_DIFF);
                        String actualAlertDescription =  StrSubstitutor
                                .replace(alertDescription, Map.of(TABLE_NAME, tableName, OPERATION_TIME, operationTime, TIME_DIFF, timeDiff));
                        addResultValue(tableName, new NumericAlertResultValue(timeDiff, actualAlertDescription, 0));
                    });
            return;
        }
        // With parameters, each map entry becomes one result keyed by its key, and the description
        // is filled by String.format with key then value, e.g. "Table %s has %s rows" with
        // (orders, 42) gives "Table orders has 42 rows".
        Map<String, String> valueMap = getAlertDao(getDatabaseDataSource()).runParameterizedQueryMap(query, paramMap);
        valueMap.entrySet().forEach( e -> {
            var nrv = NumericAlertResultValue
                        .getResultValueFromObject(e.getValue(), alertDescription != null ?
                                String.format(alertDescription, e.getKey(), e.getValue()) : null, 2);
            addResultValue(e.getKey(), nrv);
        });
    }

    public String getExecutionQuery() {
        return executionQuery;
    }

    public void setExecutionQuery(String executionQuery) {
        this.executionQuery = executionQuery;
    }

    public String getAlertDescription() {
        return alertDescription;
    }

    public void setAlertDescription(String alertDescription) {
        this.alertDescription = alertDescription;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    private final class PgForeignTableDao extends AlertTaskDao {

        /**
         * The :FOREIGN_TABLE named parameter is bound from the map key of the same name in
         * getAllForeignSchemas.
         */
        @Language("SQL")
        private static final String foreignSchemaQuery =
                "select foreign_table_schema from information_schema.foreign_tables where foreign_table_catalog = current_database() and foreign_table_name = :FOREIGN_TABLE";

        PgForeignTableDao() {
            super(getDatabaseDataSource());
        }

        /**
         * The foreign table catalog is matched against the current database name.
         */
        List<String> getAllForeignSchemas(String type) {
            return runParametrizedQueryList(
                    foreignSchemaQuery,
                    Map.of("FOREIGN_TABLE", type)
            );
        }

    }

}
