/*
 * Writes lists of MetricsResult into a per-database detail table in one JDBC batch. initDao builds
 * the INSERT once, insertMetricsResultBatch runs it through JdbcTemplate.batchUpdate, and the
 * inner setter binds each list element to one row.
 */
package com.zaltadex.idc.database.metrics.dao.jdbc;

import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.zaltadex.idc.database.metrics.dao.MetricsDao;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;

public class MetricsDaoJdbc extends AbstractDaoJdbc implements MetricsDao {

    private String insertMetricsResultSQL;

    @Override
    protected void initDao() throws Exception {
        
        // The table name ends with the database id, so an id of 7 targets CON_METRICS_DETAIL_7.
        // The three placeholders follow METRICS_ID, D, V.
        StringBuffer qry = new StringBuffer();
        qry.append("INSERT INTO CON_METRICS_DETAIL_")
        .append(getDatabaseId())
        .append(" (METRICS_ID, D, V) ")
        .append(" VALUES ")
        .append(" (?, ?, ?)");
        
        insertMetricsResultSQL = qry.toString();
    }

    /**
     * Uses the SQL built in initDao, so initDao must have run first.
     */
    @Override
    public void insertMetricsResultBatch(List<MetricsResult> metricsResultList) {
        // The whole list is sent as one batch: 500 results give one batchUpdate of 500 rows, and
        // an empty list gives a batch size of 0.
        int metricsResultBatchSize = metricsResultList.size();
        logger.trace(
                "Inserting metrics results this batch: {}", metricsResultList);
        // The per-row update counts and the expected size are passed to verifyBatchInsertResults,
        // and its result is logged as the inserted total.
        int insertedMetricsResult = verifyBatchInsertResults(
                getJdbcTemplate().batchUpdate(
                        insertMetricsResultSQL,
                        new MetricsResultBatchPreparedStatementSetter(
                                metricsResultList, metricsResultBatchSize)),
                        metricsResultBatchSize);
        logger.trace("Inserted total metrics results this batch: {}",
                insertedMetricsResult);
    }

    private class MetricsResultBatchPreparedStatementSetter
            implements BatchPreparedStatementSetter {
        
        private List<MetricsResult> metricsResultList;
        
        private int batchSize;


        /**
         * Create a metrics result batch PreparedStatementSetter
         * 
         * @param metricsResultList
         * @param batchSize
         */
        public MetricsResultBatchPreparedStatementSetter(
                List<MetricsResult> metricsResultList, int batchSize) {
            this.metricsResultList = metricsResultList;
            this.batchSize = batchSize;
        }

        @Override
        public int getBatchSize() {
            return batchSize;
        }

        @Override
        public void setValues(PreparedStatement p, int i) throws SQLException {
            // JdbcTemplate calls this with i from 0 to getBatchSize() minus 1, so the list must
            // hold at least batchSize elements.
            MetricsResult metricsResult = metricsResultList.get(i);
            setLong(p, 1, metricsResult.getMetricID());
            p.setTimestamp(2, metricsResult.getTimeStamp());
            setLong(p, 3, metricsResult.getValue());
        }
    }
}
