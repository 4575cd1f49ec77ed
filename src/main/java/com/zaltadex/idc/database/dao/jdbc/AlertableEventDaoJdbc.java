/*
 * Inserts a list of alertable events into CON_ALERTABLE_EVENT as one JDBC batch. An inner setter
 * binds each event's fields and draws a new key from the key generator for every row. The
 * inherited verifyBatchInsertResults then checks the counts the batch returns.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.AlertableEventDao;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.events.AlertableEvent;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class AlertableEventDaoJdbc extends AbstractRepositoryDao implements AlertableEventDao {

	private KeyGeneratorDao keyGeneratorDao;
	
	public KeyGeneratorDao getKeyGeneratorDao() {
	    return keyGeneratorDao;
	}

	public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
	    this.keyGeneratorDao = keyGeneratorDao;
	}
	
	@Override
	public void insertAlertableEventRowsBatch(List<AlertableEvent> alertableEvents) {

		final int batchSize = alertableEvents.size();

		// An empty list returns before any SQL runs or any key is drawn.
		if (batchSize == 0) {
			// Nothing to do.
			return;
		}

		int[] results = getJdbcTemplate().batchUpdate("insert into CON_ALERTABLE_EVENT (ID, DB_ID, EVENT_TIME, EVENT_TYPE, DETAIL) values (?, ?, ?, ?, ?)",
				new AlertableEventBatchPreparedStatementSetter(alertableEvents));

		// batchSize is the list size, so it is the number of rows the batch is expected to have
		// inserted.
		int updatedRows = verifyBatchInsertResults(results, batchSize);
		logger.trace("Inserted total alertable event rows this batch: {}", updatedRows);
	}

	private class AlertableEventBatchPreparedStatementSetter implements BatchPreparedStatementSetter {

		private List<AlertableEvent> events;

		public AlertableEventBatchPreparedStatementSetter(List<AlertableEvent> events) {
			this.events = events;
		}

		@Override
		public int getBatchSize() {
			// Reads the same list the caller sized, so the batch length matches the expected
			// count.
			return events.size();
		}

		@Override
		public void setValues(PreparedStatement pst, int i) throws SQLException {

			AlertableEvent ev = events.get(i);

			// One key is generated per row, in the order JdbcTemplate calls setValues, so a batch
			// of n events draws n keys. The key generator must be set before inserting.
			pst.setLong(1, getKeyGeneratorDao().generateKey("CON_ALERTABLE_EVENT"));
			pst.setInt(2, ev.getDbId());
			// getTime goes to the Timestamp(long) constructor, which reads it as milliseconds
			// since the epoch.
			pst.setTimestamp(3, new Timestamp(ev.getTime()));
			pst.setString(4, ev.getType().getId());
			pst.setString(5, ev.getDetailAsJSONString());
		}
	}
}
