package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

// SQL Analysis data DAO operations that rely on an (on demand) connection to
// a monitored database.
public interface SQLAnalysisMonitoredDatabaseDataDao {
    /**
     * Gets the current real time data for SQL digests
     * 
     * @param digests
     *            the digests to look up
     * 
     * @return the real time statistic values, read from the MySQL
     *         performance_schema tables
     */
    public Map<String, List<SQLStatisticValue>> getRealTimeStatistics(MonitoredDatabase database,
                    List<String> digests, DataSource dataSource);
}
