/*
 * Measures how long the configured SQL takes to execute and reports that duration in milliseconds
 * as the sample value; no result rows are read. If execution fails, the exception propagates after
 * the statement and connection are released.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

public class TimedMetricsQuery extends DatabaseMetricsQuery
{
    @Override
    public MetricsQueryType getQueryType()
    {
        return MetricsQueryType.TIMED;
    }
    
    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date timeToCollect, String dbName)
            throws Exception
    {
        if (!context.isMetricsEnabled(getMetricsName()))
            return null;
        
        String sql = getSql(context);
        
        DataSource dbSource = null;
        // A null or empty dbName uses the query target's default data source.
        if (dbName != null && !dbName.isEmpty())
            dbSource = context.getDbNameDataSource(queryTarget, dbName);
        else
            dbSource = context.getDataSource(queryTarget);
        Connection conn = null;
        Statement stmt = null;
        MetricsResult result = null;
        
        try
        {
            conn = dbSource.getConnection();
            stmt = conn.createStatement();
            // The timing covers only execute, not getting the connection or creating the
            // statement.
            long start = System.currentTimeMillis();
            stmt.execute(sql);
            long end = System.currentTimeMillis();
            // Math.max keeps the value at 0 or above if the system clock moves back between the
            // two readings; for example, start 1000 and end 990 give 0.
            result = new MetricsResult(getQueryID(), getMetricsName(), getAverageTimestamp(start, end), Math.max(0, end - start));
        }
        finally
        {
            JdbcUtils.closeStatement(stmt);
            DataSourceUtils.releaseConnection(conn, dbSource);
        }
        
        return new MetricsResult[] { result };
    }
}
