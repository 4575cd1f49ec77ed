package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.utils.BackupAdvancedOptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * A single value metrics query whose SQL must contain a clause of the form
 * <br>AND column IN (#DBLIST#)
 * <br><br>
 * When databases to track are configured, the 'IN (#DBLIST#)' part is replaced with the subquery
 * for those databases and the databases are bound as statement parameters. Otherwise the whole
 * clause is removed from the query.
 * <br><br>
 * Example:
 * <br>SELECT COUNT (DISTINCT db_file_id) num FROM iwc.sysbackupcopiesfiles
 * WHERE (deleted_dttm is null)
 * AND status='SUCCESS'
 * AND db_iwc_id IN (#DBLIST#)
 */
public class SingleValueDbSubsetMetricsQuery extends SingleValueMetricsQuery
{
    /**
     * Group 1 is "AND <column> " and group 2 is "IN (#DBLIST#)". Only group 2 is replaced when
     * databases are configured, and the whole match is removed otherwise. The pattern is case
     * sensitive and needs whitespace between the tokens.
     */
    private static final Pattern QUERY_DB_LIST_PATTERN = Pattern.compile("(AND\\s+\\S+\\s+)(IN\\s+\\(#DBLIST#\\))");
    
    protected IgniteParameterService parameterService;
    
    public void setParameterService(IgniteParameterService parameterService)
    {
        this.parameterService = parameterService;
    }
    
    /**
     * Builds the query to execute from the configured query, substituting or removing the db list clause.
     * 
     * @param context the metrics context
     * @return the query to be executed
     * @throws IllegalArgumentException if the query does not contain the db list clause
     */
    private SqlQuery getPreparedSql(MetricsContext context)
    {
        final String originalQuery = getSql(context);
        
        Matcher matcher = QUERY_DB_LIST_PATTERN.matcher(originalQuery);
        
        // Even when no databases are configured, the placeholder clause is required so that it can
        // be removed.
        if (!matcher.find())
            throw new IllegalArgumentException("The metric query is badly formed.");
        
        // Look up the databases whose backups should be tracked
        final int monDbId = context.getMonitoredDatabaseProperties().getId();
        String dbsToMonitorStr = parameterService.getDatabaseParameterValue(monDbId, Parameter.TRACK_BACKUPS_FOR_DBS)
                .getValue().trim();
        
        // Parse the dbs and subquery for the databases
        final List<?> dbsToMonitorList = BackupAdvancedOptionUtils.parseAdvancedOptionDbList(dbsToMonitorStr);
        final String dbsSubquery = BackupAdvancedOptionUtils.getDbSubsetQueryFromOption(dbsToMonitorStr);
        
        // Both the subquery and a non-empty list are required. Otherwise the filter is dropped and
        // the query counts across all databases.
        if (StringUtils.isNotBlank(dbsSubquery) && !dbsToMonitorList.isEmpty())
            return new SqlQuery(originalQuery.replace(matcher.group(2), dbsSubquery), dbsToMonitorList.toArray());

        // No databases configured: remove the whole "AND column IN (#DBLIST#)" clause.
        return new SqlQuery(originalQuery.replace(matcher.group(0), ""));
    }
    
    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date timeToCollect,
            String dbName) throws Exception
    {
        if (!context.isMetricsEnabled(getMetricsName()))
            return null;
        
        final SqlQuery sqlQuery = getPreparedSql(context);
        
        MetricsResult result = null;
        
        DataSource dbSource = null;
        if (dbName != null && !dbName.isEmpty())
            dbSource = context.getDbNameDataSource(queryTarget, dbName);
        else
            dbSource = context.getDataSource(queryTarget);
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        ResultSet rS = null;
        
        try
        {
            conn = DataSourceUtils.getConnection(dbSource);
            preparedStatement = conn.prepareStatement(sqlQuery.getQuery());
            preparedStatement.setQueryTimeout(getQueryTimeout());
            
            // Substitute the parameters into the prepared statement
            for (int i = 0; i < sqlQuery.getParameters().length; i++)
                preparedStatement.setObject(i+1, sqlQuery.getParameters()[i]);
            
            final long start = System.currentTimeMillis();
            
            // Execute
            if (JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(context.getMonitoredDatabaseProperties().getJdbcDriverClassName()))
                rS = DatabaseUtils.executePreparedStatement(preparedStatement);
            else
                rS = preparedStatement.executeQuery();
            
            final long stop = System.currentTimeMillis();
    
            if (rS.next())
            {
                // getLong returns 0 for SQL NULL, so a null count is reported as 0 if it passes
                // validation.
                Long value = rS.getLong(1);
                if (isValidValue(context, getMetricsName(), value))
                    result = new MetricsResult(getQueryID(), getMetricsName(), getAverageTimestamp(start, stop), value);
            }
            
            if (context.getLogger().isTraceEnabled())
                context.getLogger().trace("Query [{}] for metric [{}] returned: {}",
                        new Object[] { sqlQuery, getMetricsName(), result });
        }
        finally
        {
            context.cleanupDatabaseResources(dbSource, conn, preparedStatement, rS);
        }
        
        // An empty result set or an invalid value gives null rather than an empty array.
        return result == null ? null : new MetricsResult[] { result };
    }
}
