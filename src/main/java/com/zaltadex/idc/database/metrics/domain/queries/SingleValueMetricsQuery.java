/*
 * Runs one SQL statement against the data source for a named database, or against the query
 * target's default data source, and turns the first column of the first row into a single sample.
 * The sample time is built from clock readings taken just before and after execution, and the
 * value must pass isValidValue. Returns null when the metric is disabled, the query returns no
 * rows or the value is rejected.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class SingleValueMetricsQuery extends DatabaseMetricsQuery
{
    @Override
    public MetricsQueryType getQueryType() 
    {
        return MetricsQueryType.SINGLE_VALUE;
    }
    
    @Override
    public MetricsResult[] doExecute(MetricsContext context,
            Date timeToCollect, String dbName) throws Exception
    {
        if (!context.isMetricsEnabled(getMetricsName()))
            return null;
        
        MetricsResult result = null;
        final String sql = getSql(context);
        DataSource dbSource = null;
        // A null or empty dbName falls back to the query target's default data source.
        if (dbName != null && !dbName.isEmpty())
            dbSource = context.getDbNameDataSource(queryTarget, dbName);
        else
            dbSource = context.getDataSource(queryTarget);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rS = null;
        try
        {
            conn = DataSourceUtils.getConnection(dbSource);
            stmt = conn.createStatement();
            stmt.setQueryTimeout(getQueryTimeout());
            long start = System.currentTimeMillis();
            // With the Microsoft driver, the statement runs through DatabaseUtils instead of
            // calling executeQuery directly.
            if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(context.getMonitoredDatabaseProperties().getJdbcDriverClassName()))
                rS = stmt.executeQuery(sql);
            else
                rS = DatabaseUtils.executStatement(sql, stmt);
            long stop = System.currentTimeMillis();
            
            if (rS.next())
            {
                // getLong returns 0 for an SQL NULL, so a null column becomes a sample of 0 if
                // isValidValue accepts it.
                Long value = rS.getLong(1);
                if (isValidValue(context, getMetricsName(), value))
                    result = new MetricsResult(getQueryID(), getMetricsName(), getAverageTimestamp(start, stop), value);
            }
            
            if (context.getLogger().isTraceEnabled())
                context.getLogger().trace("Query [{}] for metric [{}] returned: {}",
                        new Object[] { sql, getMetricsName(), result });
        }
        finally
        {
            // This runs even when execution fails, so the connection, statement and result set are
            // handed back on every path.
            context.cleanupDatabaseResources(dbSource, conn, stmt, rS);
        }
        
        return result == null ? null : new MetricsResult[] { result };
    }
}
