/*
 * Writes per-database batches of minute-level IO rollups into a detail table named after each
 * database id, then records the newest written collection time with the min/max dates service.
 * insertData walks the map one database at a time, gets the cached insert statement from getSql,
 * and hands the rows to an inner batch setter that the JDBC template calls once per row. The
 * setter tracks the highest collection time while it binds values, so that result is read only
 * after batchUpdate returns. A failure for one database is logged and the loop moves on to the
 * next.
 */
package com.zaltadex.idc.iostats.dao;

import com.zaltadex.idc.core.minmax.MinMaxDatesService;
import com.zaltadex.idc.core.minmax.MinMaxKey;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.iostats.domain.IORollupMinute;
import com.zaltadex.idc.iostats.domain.IORollups;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;

/**
 * Persistence dao implementation for IO Statistics
 * 
 *
 */
public class IOStatsPersistenceDaoImpl extends AbstractRepositoryDao implements IOStatsPersistenceDao {
	
	/**
	 * getSql fills in ${dbId}; setValues binds the eight placeholders in this column order.
	 */
	private static final String SQL_INSERT = "INSERT INTO CON_IO_DETAIL_${dbId} (D,FILEID,READ_LATENCY,WRITE_LATENCY,READ_THROUGHPUT,WRITE_THROUGHPUT,READ_LATENCY_SCORE,WRITE_LATENCY_SCORE) VALUES (?,?,?,?,?,?,?,?)";
	
	private MinMaxDatesService minMaxDatesService;
	
	// SQL Map
	private HashMap<Integer, String> sqlMap = new HashMap<Integer, String>() ;
	
	public IOStatsPersistenceDaoImpl() {
	}
	
	public void setMinMaxDatesService(MinMaxDatesService minMaxDatesService) {
		this.minMaxDatesService = minMaxDatesService;
	}

	@Override
	public void insertData(HashMap<Integer, IORollups> iORollupsMap) {
		int dbId = 0;
		String sql = null;
		
		long startTime = TimingService.getStartTime();
		int totalRows = 0;
		// Each entry is one database id and its rows, giving one batch against one table per
		// entry.
		for (Map.Entry<Integer, IORollups> iORollupsEntry : iORollupsMap.entrySet()) {
			dbId = iORollupsEntry.getKey();
			sql = getSql(dbId);
			try {
				IORollups detailRows = iORollupsEntry.getValue();
				int numRows = detailRows.size();
				IODetailBatchPreparedStatementSetter pss = new IODetailBatchPreparedStatementSetter(detailRows, numRows);
				// batchUpdate calls setValues for each index from 0 to numRows - 1, which also
				// moves the setter's maximum time forward.
				int []updates = getJdbcTemplate().batchUpdate(sql, pss);
				DaoUtils.verifyBatchInsertResults(updates, numRows);
				
				// Read only after the batch, since maxDate is raised while rows are bound.
				Long maxTime = pss.getMaxTime();
				if (maxTime != null) {
					minMaxDatesService.updateMaxTime(dbId, MinMaxKey.CON_IO_DETAIL, maxTime);
				}
				
				if (logger.isTraceEnabled()) {
					String lastTime = "unknown";
					if (numRows > 0) {
						// Reports the last row in list order.
						lastTime = detailRows.get(detailRows.size()-1).getCollectionTime().toString();
					}
					logger.trace("Inserted {} total IO minute rollup rows this batch for dbId {} [last rollup time: {}]", numRows, iORollupsEntry.getKey(), lastTime);
				}
				
				totalRows += numRows;
			}
			catch (DataIntegrityViolationException e) {
				logger.debug("IORollup for database ID [{}] already completed for this period. You can safely ignore this message. {}", dbId, e.getCause());
			}
			catch (Exception e) {
				// Any other failure is logged, and only that database is skipped.
				logger.error("Error inserting IORollups for database {}", iORollupsEntry.getKey(), e);
			}
		}
		// One timing event covers the whole map, with the count of rows from successful batches.
		TimingService.end(TimingEvent.STORAGEIO_PERSIST_JOB, startTime, totalRows);
		logger.trace("Inserted a total of {} rows into {} table(s).", totalRows, iORollupsMap.size());
	}

	private String getSql(Integer dbId) {
		// Example: dbId 7 gives INSERT INTO CON_IO_DETAIL_7 ..., which is built once and then
		// reused.
		String sql = sqlMap.get(dbId);
		if (sql == null) {
			sql = StrSubstitutor.replace(SQL_INSERT, Map.of("dbId",dbId));
			sqlMap.put(dbId, sql);
		}
		return sql;
	}
	
	private class IODetailBatchPreparedStatementSetter implements BatchPreparedStatementSetter {
		private IORollups ioMinuteRollups;
		private int batchSize;
		/**
		 * Starts at epoch zero, and a bound row replaces it only when its time is later.
		 */
		private Timestamp maxDate = new Timestamp(0L);
		
		public IODetailBatchPreparedStatementSetter(IORollups ioMinuteRollups, int batchSize) {
			this.ioMinuteRollups = ioMinuteRollups;
			this.batchSize = batchSize;
		}

		@Override
		public int getBatchSize() {
			return batchSize;
		}
		
		public Long getMaxTime() {
			return maxDate.getTime();
		}

		@Override
		public void setValues(PreparedStatement ps, int index) throws SQLException {
			IORollupMinute ioMinute = ioMinuteRollups.get(index);
			Timestamp collectionTime = ioMinute.getCollectionTime();
			ps.setTimestamp(1, collectionTime);
			ps.setLong(2, ioMinute.getFileId());
			ps.setInt(3, ioMinute.getReadLatencyPercentile());
			ps.setInt(4, ioMinute.getWriteLatencyPercentile());
			ps.setDouble(5, ioMinute.getReadThroughputPercentile());
			ps.setDouble(6, ioMinute.getWriteThroughputPercentile());
			ps.setInt(7, ioMinute.getReadLatencyScoreSum());
			ps.setInt(8, ioMinute.getWriteLatencyScoreSum());
			
			// Strictly later only, so among equal times the first one seen is kept.
			if (collectionTime.getTime() > maxDate.getTime()) {
				maxDate = collectionTime;
			}
		}
		
	}
}
