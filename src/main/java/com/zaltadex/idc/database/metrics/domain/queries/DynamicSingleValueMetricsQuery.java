package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;

import java.util.Map;

/**
 * Performs the same action as SingleValueMetricsQuery, except that the SQL is derived by replacing placeholders in the
 * raw SQL.
 */
public class DynamicSingleValueMetricsQuery extends SingleValueMetricsQuery {

    /** The cached computed SQL string. */
    private String derivedSql = null;


    @Override
    public MetricsQueryType getQueryType() {
        return MetricsQueryType.SINGLE_VALUE_DYNAMIC_SQL;
    }

    /**
     * Replaces the DBID in the SQL statement and caches the result.
     * 
     */
    @Override
    public String getSql(MetricsContext context) {
        // The SQL is built on the first call and cached, so a later context with a different
        // database id still gets the first id.
        if (derivedSql == null) {
            // replaceAll treats its pattern as a regular expression; "#DBID#" contains no special
            // characters, so it matches literally.
            derivedSql = super.getSql(context).replaceAll("#DBID#",
                    context.getMonitoredDatabaseProperties().getId().toString());
        }
        return (derivedSql);
    }

    /**
     * Takes in some replacements for the SQL query.
     * 
     * @param replacements the replacements to perform
     * 
     * @return the derived SQL
     */
    public String getSql(Map<String, String> replacements) {
        String sqlResult = getRawSql();
        for (Map.Entry<String, String> tmpPair : replacements.entrySet()) {
            // Both the keys and the values are read as regex syntax, so "$" or "\" in a value
            // changes how it is replaced. This is not cached.
            sqlResult = sqlResult.replaceAll(tmpPair.getKey(), tmpPair.getValue());
        }
        return sqlResult;
    }



}
