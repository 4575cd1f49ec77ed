/*
 * Turns each row of a per-digest statement statistics query into SQLStatisticValue entries and
 * stores them in a caller-owned map keyed by digest. The seven counter columns are read by name
 * and collected by SQLStatisticType. They are then handed to AnalysisUtils with COUNT_STAR as the
 * second argument, and the returned map's values become the stored list.
 */
package com.zaltadex.iwc.analysis.dao.data.sql;

import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class RealTimeStatisticsRowCallbackHandler implements RowCallbackHandler {

	private Map<String, List<SQLStatisticValue>> resultMap;
	
	
	
	/**
	 * Keeps the caller's map itself rather than a copy, so results appear there as rows are
	 * processed.
	 */
	public RealTimeStatisticsRowCallbackHandler(Map<String, List<SQLStatisticValue>> resultMap) {
		
		this.resultMap = resultMap;
	}



	@Override
	public void processRow(ResultSet rs) throws SQLException {
		
		String digest = rs.getString("DIGEST");
		// getDouble returns 0 for SQL NULL, so missing counters enter the statistic map as zero.
		double countStar = rs.getDouble("COUNT_STAR");
		double sumRowsExamined = rs.getDouble("SUM_ROWS_EXAMINED");
		double sumWarnings = rs.getDouble("SUM_WARNINGS");
		double sumErrors = rs.getDouble("SUM_ERRORS");
		double sumSortMergePasses = rs.getDouble("SUM_SORT_MERGE_PASSES");
		double sumCreatedTmpDiskTables = rs.getDouble("SUM_CREATED_TMP_DISK_TABLES");
		double sumNoIndexUsed = rs.getDouble("SUM_NO_INDEX_USED");
		
		Map<SQLStatisticType, Double> statisticMap = new HashMap<>();
	
		
		statisticMap.put(SQLStatisticType.COUNT_STAR, countStar);
		statisticMap.put(SQLStatisticType.SUM_ROWS_EXAMINED, sumRowsExamined);
		statisticMap.put(SQLStatisticType.SUM_WARNINGS, sumWarnings);
		statisticMap.put(SQLStatisticType.SUM_ERRORS, sumErrors);
		statisticMap.put(SQLStatisticType.SUM_SORT_MERGE_PASSES, sumSortMergePasses);
		statisticMap.put(SQLStatisticType.SUM_CREATED_TMP_DISK_TABLES, sumCreatedTmpDiskTables);
		statisticMap.put(SQLStatisticType.SUM_NO_INDEX_USED, sumNoIndexUsed);

		Map<SQLStatisticType, SQLStatisticValue> sqlStatisticValueMap  = AnalysisUtils.getSQLStatisticValueMap(statisticMap, SQLStatisticType.COUNT_STAR);
		
		ArrayList<SQLStatisticValue> list = new ArrayList<>(sqlStatisticValueMap.values());
		
		// A repeated digest replaces the earlier row's list instead of merging with it.
		resultMap.put(digest, list);
	}

}
