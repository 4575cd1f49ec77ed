/*
 * Runs the wait-time and trend-day queries against per-repository tables whose names end in the
 * repository id, binding window limits as timestamps through the inherited JdbcTemplate. Day
 * grouping uses the SQL translator's dialect-specific truncation phrase, repeated in the group by
 * clause. The wait-time windows include the start and exclude the end.
 */
package com.zaltadex.iwc.analysis.dao.data;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.utils.sql.DateTruncationType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowCallbackHandler;

public class AnalysisDataDaoImpl extends AbstractRepositoryDao implements AnalysisDataDao {
	
	
	@Override
	public double getTotalDatabaseWaitTime(Integer eventRepositoryId, long startTime, long endTime) {

		String sql = "select sum(TIMESECS) from CON_EVENT_SUM_" + eventRepositoryId + " where DATEHOUR >= ? and DATEHOUR < ?";
	
		Calendar[] timestampBinds = getTimestampBinds(startTime, endTime);
		
		int[] sqlTypes = { Types.TIMESTAMP, Types.TIMESTAMP };
        
		Double waitTime = getJdbcTemplate().queryForObject(sql, timestampBinds, sqlTypes, Double.class);
		
		// SUM over no rows yields SQL NULL, which is mapped here to 0.0 so an empty window reports
		// zero wait.
		return waitTime != null? waitTime : 0.0;
	}

	@Override
	public Map<Long, Double> getTotalDatabaseWaitTimeByDay(Integer eventRepositoryId, long startTime, long endTime) {
		
		final Map<Long, Double> dataMap = new HashMap<>();

		String dateTruncationPhrase = getSqlTranslator().getDateTruncationPhrase("DATEHOUR", DateTruncationType.DAY);


		String sql = "select " + dateTruncationPhrase + ", sum(TIMESECS) from CON_EVENT_SUM_" + eventRepositoryId + " where DATEHOUR>=? and DATEHOUR < ? group by " + dateTruncationPhrase;

		
		Calendar[] timestampBinds = getTimestampBinds(startTime, endTime);
		
		int[] sqlTypes = { Types.TIMESTAMP, Types.TIMESTAMP };

		// Each row is one truncated day: its timestamp in milliseconds becomes the key and its
		// summed seconds the value. Days without rows are absent from the map rather than zero.
		getJdbcTemplate().query(sql, timestampBinds, sqlTypes, new RowCallbackHandler() {
			
			public void processRow(ResultSet resultSet) throws SQLException {
				
				long time = resultSet.getTimestamp(1).getTime();
				double waitTime = resultSet.getDouble(2);
				
				dataMap.put(time, waitTime);
		    }
		});

		return dataMap;
	}
	
	/**
	 * GregorianCalendar uses the default time zone, and the pair is returned as start then end to
	 * match the order of the two placeholders.
	 */
	private Calendar[] getTimestampBinds(long startTime, long endTime) {

		Calendar tsFrom = new GregorianCalendar();
		tsFrom.setTimeInMillis(startTime);

		Calendar tsTo = new GregorianCalendar();
		tsTo.setTimeInMillis(endTime);
		
		return new Calendar[] { tsFrom, tsTo };
	}

	@Override
	public List<Long> getDaysWithTrendData(Integer eventRepositoryId, long date) {
		
		// Selects distinct truncated days from the sample summary table up to and including date,
		// newest first; an empty table yields an empty list.
		String dateTruncationPhrase = getSqlTranslator().getDateTruncationPhrase("DATEHOUR", DateTruncationType.DAY);

		
		StringBuffer sql = new StringBuffer();
		sql.append("select distinct ").append(dateTruncationPhrase).append(" DAYS from CON_SAMPLE_SUM_").append(eventRepositoryId);
		sql.append(" where DATEHOUR<=? order by ").append(dateTruncationPhrase).append(" desc");

		Calendar tsTo = new GregorianCalendar();
		tsTo.setTimeInMillis(date);
		
		Object[] binds = new Object[] {  tsTo };
        
        int types[] = {Types.TIMESTAMP };
        
        
        final List<Long> days = new ArrayList<>();
        
        getJdbcTemplate().query(sql.toString(), binds, types, new RowCallbackHandler() {
			
			public void processRow(ResultSet rs) throws SQLException {
				
                days.add(rs.getTimestamp(1).getTime());
            }
        });
		
		return days;
	}

}
