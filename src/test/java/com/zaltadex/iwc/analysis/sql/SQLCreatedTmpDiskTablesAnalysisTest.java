/*
 * Runs the temporary-disk-table analysis on one statement whose total count passes the threshold
 * while its rate per execution stays low. It checks that no problem data is attached to the
 * statement.
 */
package com.zaltadex.iwc.analysis.sql;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.parameters.AnalysisParameterProvider;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class SQLCreatedTmpDiskTablesAnalysisTest {

    @Test
    void fewDiskTablesPerExecutionAreNoProblemThoughTheirTotalReachesTheThreshold() {
        // The anonymous database reports the MySQL type with statistics collected, so the analysis
        // sees a database of the kind it applies to.
        MonitoredDatabase database = new MonitoredDatabase(null, new ManagedDatabase() {
            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.MYSQL;
            }

            @Override
            public boolean isStatisticsCollected() {
                return true;
            }
        });
        Properties defaults = new Properties();
        // A threshold of 10 lies below the total of 40 but far above the 0.04 per execution, so
        // the result shows which figure is compared.
        defaults.setProperty("problem.sql.analysis.sql.created.tmp.disk.tables.Threshold", "10");
        AnalysisParameterProvider parameters = new AnalysisParameterProvider();
        parameters.setDefaultAnalysisProperties(defaults);

        // 40 temporary tables on disk over 1000 executions: 0.04 per execution
        ProblemSQLStatement sql = new ProblemSQLStatement(database, "42", "select 1", null);
        // The third value is the total of 40 divided by the 1000 executions recorded on the next
        // line.
        sql.addStatistic(new SQLStatisticValue(SQLStatisticType.SUM_CREATED_TMP_DISK_TABLES, 40, 0.04));
        sql.addStatistic(new SQLStatisticValue(SQLStatisticType.COUNT_STAR, 1000, 1));

        new SQLCreatedTmpDiskTablesAnalysis().runAnalysis(
                new AnalysisProperties(parameters, database, 0L, 0L, 0L, 0d), sql);

        // A null result means the analysis recorded no problem, so the low per-execution figure
        // decided rather than the total.
        assertNull(sql.getSqlCreatedTmpDiskTablesData());
    }
}
