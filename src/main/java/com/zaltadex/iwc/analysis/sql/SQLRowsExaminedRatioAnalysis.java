/*
 * Flags MySQL statements whose rows examined per row sent exceed a threshold in one or more hours
 * of the analysis range. It records how many hours exceeded the threshold and a limited list of
 * those hours. runAnalysisImpl takes the hourly statistics from the problem, loading them through
 * the analysis data DAO when absent, and builds a ratio for each hour. It then sorts the ratios
 * and keeps up to the configured count of exceeding hours.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLRowsExaminedRatioData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLRowsExaminedRatioForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
 * Specific Rules:
 * 	1)  ratio of rows examined/rows sent for an hour exceeds specified value (MySQL only)
 */
public class SQLRowsExaminedRatioAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_ROWS_EXAMINED_RATIO;
	}
	
	@Override
	protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) {
		MonitoredDatabase monitoredDatabase = problem.getDatabase();
		if (monitoredDatabase.getDatabaseType() != DatabaseType.MYSQL) {
			return;
		}
		if( !monitoredDatabase.isStatisticsCollected() ) {
            return;
        }
        
         ProblemSQLStatement problemSql = (ProblemSQLStatement)problem;
		double rowsExaminedToRowsSentThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.rows.examined.ratioThreshold");
		
		// Get the statistics by hour for this sql, loading them and keeping them on the
		// problem if they are not there yet
		Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> statsByHourMap = problemSql.getHourlyStatisticsMap();
		// The loaded map is stored on the problem, so a later call with the same problem finds it
		// non-null and skips the DAO query.
		if (statsByHourMap == null) {
			long startTime = analysisProperties.getStartTime();
			long endTime = analysisProperties.getEndTime();
			statsByHourMap = getSqlAnalysisDataDao().getStatisticsByHourForSql(monitoredDatabase, problemSql.getHash(), startTime, endTime);
			problemSql.setHourlyStatisticsMap(statsByHourMap);
		}	
		
		int numberOfHoursExceedingThreshold = 0; 
		SQLStatisticValue statValue;
		List<SQLRowsExaminedRatioForHour> sqlRowsExaminedRatios = new ArrayList<SQLRowsExaminedRatioForHour>();
		for (Map.Entry<Integer, Map<SQLStatisticType, SQLStatisticValue>> statsForHour : statsByHourMap.entrySet()) {
			int hourOfDay = statsForHour.getKey();
			Map<SQLStatisticType, SQLStatisticValue> stats = statsForHour.getValue();
			statValue = stats.get(SQLStatisticType.ROWS_EXAMINED);
			SQLStatisticValue rowsSentStat = stats.get(SQLStatisticType.ROWS_SENT);
			// Hours lacking either statistic, or holding a zero or negative value, are skipped.
			// This keeps the division below from dividing by zero and leaves those hours out of
			// both the count and the kept list.
			if (statValue == null || statValue.getValue() <= 0 || rowsSentStat == null || rowsSentStat.getValue() <= 0) {
				continue;
			}
			// For example, 12000 rows examined and 300 rows sent give a ratio of 40, which is
			// counted when the threshold is below 40.
			double rowsExaminedRatio = statValue.getValue() / rowsSentStat.getValue();
			sqlRowsExaminedRatios.add(new SQLRowsExaminedRatioForHour(hourOfDay, rowsExaminedRatio));
			if (rowsExaminedRatio > rowsExaminedToRowsSentThreshold) {
				++numberOfHoursExceedingThreshold;
			}
		}
		if (numberOfHoursExceedingThreshold > 0) {
			SQLRowsExaminedRatioData rowsExaminedData = new SQLRowsExaminedRatioData(problemSql, getAnalysisRank(), getProblemScoreAdjustment());
			rowsExaminedData.setNumberOfHoursExceedingThreshold(numberOfHoursExceedingThreshold);
			rowsExaminedData.setRowsExaminedToRowsSentThreshold(rowsExaminedToRowsSentThreshold);
			// we list the top ratios...
			Collections.sort(sqlRowsExaminedRatios);
			double numberToKeep = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.executions.hoursToKeep");
			int numberOfHoursKept = 0;
			// Ratios at or below the threshold are passed over without using up a slot, so at most
			// numberToKeep exceeding hours are added, in the order Collections.sort left the list.
			for (int i = 0; i < sqlRowsExaminedRatios.size() && numberOfHoursKept < numberToKeep; i++) {
				SQLRowsExaminedRatioForHour sqlPerExecutionForHour = sqlRowsExaminedRatios.get(i);
				if (sqlPerExecutionForHour.getRowsExaminedRatio() > rowsExaminedToRowsSentThreshold) {
					++numberOfHoursKept;
					rowsExaminedData.addRowsExaminedRatioForHour(sqlPerExecutionForHour);
				}
			}
			problemSql.addRowsExaminedRatioData(rowsExaminedData);
		}
	}

}
