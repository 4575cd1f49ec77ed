/*
 * Queries a live MySQL or MariaDB server through the caller's DataSource, summing each real-time
 * statistic column per DIGEST from performance_schema.events_statements_summary_by_digest. A new
 * JdbcTemplate wraps that DataSource on each call. RealTimeStatisticsRowCallbackHandler fills the
 * returned map from the rows. An empty digest list throws. Any other database type, or having no
 * real-time statistic types, yields an empty map.
 */
package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public class SQLAnalysisMonitoredDatabaseDataDaoImpl implements SQLAnalysisMonitoredDatabaseDataDao {

    public SQLAnalysisMonitoredDatabaseDataDaoImpl() {
        super();
    }

    @Override
    public Map<String, List<SQLStatisticValue>> getRealTimeStatistics(MonitoredDatabase database,
                    List<String> digests, DataSource dataSource) {
        // Checked first, because an empty digest list would leave an empty IN list in the query.
        if (digests.isEmpty()) {
            throw new IllegalArgumentException(
                            "Unable to get real time statistice because the digest list does't contain any digests.");
        }

        Map<String, List<SQLStatisticValue>> digestRealTimeMap = new HashMap<String, List<SQLStatisticValue>>();

        // The real-time types decide both whether to query and which columns to sum; their column
        // names must exist in the performance_schema table.
        SQLStatisticType[] statsTypes = SQLStatisticType.getRealTimeTypes(database);
        // Don't do anything if statistics are not collected for this database
        // type.
        boolean statsCollected = (DatabaseType.MYSQL == database.getDatabaseType() || DatabaseType.MARIADB == database.getDatabaseType())
                        && statsTypes.length > 0;

        if (!statsCollected) {
            return digestRealTimeMap;
        }

        // one bind placeholder per digest
        StringBuilder digestList = new StringBuilder();
        String sep = "";
        for (int i = 0; i < digests.size(); i++) {
            digestList.append(sep).append("?");
            sep = ",";
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select DIGEST ");
        // Each sum is aliased to its source column name, after DIGEST, presumably so the handler
        // can read the values by those names.
        for (int i = 0; i < statsTypes.length; i++) {
            sql.append(", ").append("sum(").append(statsTypes[i].getColumnName()).append(") ").append(statsTypes[i].getColumnName());
        }
        sql.append(" from performance_schema." + "events_statements_summary_by_digest").append(" where DIGEST in (")
                        .append(digestList.toString()).append(")").append(" group by DIGEST");

        RowCallbackHandler rsHandler = new RealTimeStatisticsRowCallbackHandler(digestRealTimeMap);
        // Digests are bound positionally in list order without explicit SQL types, matching the
        // placeholders built above.
        new JdbcTemplate(dataSource).query(sql.toString(), digests.toArray(), rsHandler);
        return digestRealTimeMap;
    }
}
