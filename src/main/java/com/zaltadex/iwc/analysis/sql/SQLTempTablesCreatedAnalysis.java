/*
 * For MySQL databases that collect statistics, computes the temporary tables created per execution
 * for each hour of a statement and counts the hours at or above a configured threshold. Hourly
 * statistics are cached on the statement: they are reused when present, and otherwise loaded from
 * the DAO and stored back on it. When at least one hour qualifies, a SQLTempTablesCreatedData is
 * added to the statement. It holds the threshold, the number of qualifying hours, and up to
 * hoursToKeep of those hours in sorted order.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTempTablesCreatedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLTempTablesCreatedForHour;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SQLTempTablesCreatedAnalysis extends AbstractSQLAnalysis 
{
    @Override
    public AnalysisType getAnalysisType()
    {
        return AnalysisType.SQL_TEMP_TABLES_CREATED;
    }

    @Override
    protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) 
    {
        // Only applies to MySQL
        MonitoredDatabase database = problem.getDatabase();
        if (database.getDatabaseType() != DatabaseType.MYSQL)
        {
            return;
        }
        
        // Only run if statistics were collected
        if (! database.isStatisticsCollected())
        {
            return;
        }

        ProblemSQLStatement sql = (ProblemSQLStatement)problem;
        double threshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.temp.tablesCreatedThreshold");

        // Get the hourly created temp tables stat value for the problem.

        // Problems may have already retrieved the data
        Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> statisticsByHour = sql.getHourlyStatisticsMap();
        // A null map means nothing has loaded the hourly data for this statement yet. Storing it
        // back lets later analyses of the same statement skip the query.
        if (statisticsByHour == null) { 
            long startTime = analysisProperties.getStartTime();
            long endTime = analysisProperties.getEndTime();
            statisticsByHour = getSqlAnalysisDataDao().getStatisticsByHourForSql(database, 
                                                            sql.getHash(), startTime, endTime);
            sql.setHourlyStatisticsMap(statisticsByHour);
        }
        
        // Loop through each hour calculating the temp tables created per execution, check if
        // it meets the threshold
        int hoursExceededThreshold = 0;
        List<SQLTempTablesCreatedForHour> tempTablesCreatedForHourList = new ArrayList<SQLTempTablesCreatedForHour>();
        for (Map.Entry<Integer, Map<SQLStatisticType, SQLStatisticValue>> map: statisticsByHour.entrySet())
        {
            int hour = map.getKey();
            Map<SQLStatisticType, SQLStatisticValue> statisticMap = map.getValue();
            SQLStatisticValue statValue = statisticMap.get(SQLStatisticType.CREATED_TMP_TABLES);
            SQLStatisticValue executionStatValue = statisticMap.get(SQLStatisticType.EXECUTIONS);
            // Hours with no positive execution count or no temp-table statistic are skipped
            // entirely, so they are neither counted nor listed. This also keeps the division below
            // from dividing by zero.
            if (executionStatValue == null || executionStatValue.getValue() <= 0 || statValue == null)
            {
                continue;
            }
            // For example, 120 temp tables over 40 executions gives 3.0 per execution, which
            // counts as exceeding a threshold of 2.
            double createdTempTables = statValue.getValue() / executionStatValue.getValue(); 
            tempTablesCreatedForHourList.add(new SQLTempTablesCreatedForHour(hour, createdTempTables));
            if (createdTempTables >= threshold)
            {
                hoursExceededThreshold++;
            }
        }
        
        if (hoursExceededThreshold > 0)
        {
            SQLTempTablesCreatedData tempTableData = new SQLTempTablesCreatedData(sql, getAnalysisRank(), getProblemScoreAdjustment());
            tempTableData.setNumberOfHoursExceedingThreshold(hoursExceededThreshold);
            tempTableData.setCreatedTempTablesThreshold(threshold);
            // Add the sorted list of hours to the data object
            Collections.sort(tempTablesCreatedForHourList);
            double maxHours = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.executions.hoursToKeep");
            int hoursAdded = 0;
            // The loop stops once maxHours qualifying hours are added, and below-threshold entries
            // do not use up that limit. With maxHours 3 and 5 qualifying hours, only the first 3
            // in sorted order are kept, while the stored count is still 5.
            for (int i = 0; i < tempTablesCreatedForHourList.size() && hoursAdded < maxHours; i++)
            {
                SQLTempTablesCreatedForHour mm = tempTablesCreatedForHourList.get(i);
                if (mm.getTempTablesCreated() >= threshold)
                {
                    hoursAdded++;
                    tempTableData.addTempTablesCreatedForHour(mm);
                }
            }
            sql.addTempTablesCreatedData(tempTableData);
        }
    }
}
