/*
 * Writes one monitored entity's metric data points to the database as a single Spring JDBC batch
 * insert, into a table whose name ends with the entity's id. The inner setter binds each list
 * element to one row. The per-row counts returned by the batch are then passed to DaoUtils
 * together with the expected row count.
 */
package com.zaltadex.idc.metrics.dao;

import com.zaltadex.idc.domain.MonitoredEntity;
import com.zaltadex.idc.metrics.domain.MetricDataPoint;
import com.zaltadex.ignite.common.dao.DaoUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MetricDataPersistenceDaoImpl extends JdbcDaoSupport implements MetricDataPersistenceDao {

	private static final String SQL_PREFIX = "insert into CONV_METRIC_DETAIL_";
	private static final String SQL_SUFFIX = " (METRIC_ID,DEVICE_ID,D,V) values (?,?,?,?)";
	
	/* (non-Javadoc)
	 * @see com.zaltadex.idc.metrics.dao.MetricDataPersistenceDao#insertMetricData(com.zaltadex.idc.domain.MonitoredEntity, java.util.List)
	 */
	public void insertMetricData(final MonitoredEntity entity, final List metricData) {
		// The table name is built from the entity id, so an entity with id 42 writes to
		// CONV_METRIC_DETAIL_42, and that table has to exist already.
		String sql = SQL_PREFIX + entity.getId() + SQL_SUFFIX;		
		// The batch size is the list size, so setValues runs once for each index from 0 to size-1,
		// and an empty list gives a batch of no rows.
		int batchSize = metricData.size();
		int[] results = getJdbcTemplate().batchUpdate(
				sql, new MetricDataBatchPreparedStatementSetter(metricData, batchSize));
		
		DaoUtils.verifyBatchInsertResults(results,batchSize);
	}
	
	private class MetricDataBatchPreparedStatementSetter implements BatchPreparedStatementSetter {

		private List metricDataPoints;
		private int batchSize;
		
		public MetricDataBatchPreparedStatementSetter(List metricDataPoints, int batchSize){
			this.metricDataPoints = metricDataPoints;
			this.batchSize = batchSize;
		}


		public int getBatchSize() {
			return batchSize;
		}
		
		/**
		 * Expects fields of the following values:
		 * 
		 * 1.  METRIC_ID as long
		 * 2.  DEVICE_ID as long
		 * 3.  D as timestamp
		 * 4.  V as double
		 * @param ps
		 * @param i
		 * @throws SQLException
		 */
		public void setValues(PreparedStatement ps, int i) throws SQLException {
			// Each element is cast to MetricDataPoint, so any other element type fails the batch
			// with a ClassCastException.
			MetricDataPoint mdp = (MetricDataPoint)metricDataPoints.get(i);
			ps.setLong(1, mdp.getMetricId().longValue());
			// A point with no object id writes SQL NULL of type BIGINT to DEVICE_ID instead of
			// dereferencing null.
			if(mdp.getObjectId() != null){
				ps.setLong(2, mdp.getObjectId().longValue());
			}
			else {
				ps.setNull(2, Types.BIGINT);
			}
			// The point's millisecond time value becomes the D timestamp column.
			ps.setTimestamp(3,new Timestamp(mdp.getTimeStamp()));
			ps.setDouble(4, mdp.getValue());
		}
		
	}
}
