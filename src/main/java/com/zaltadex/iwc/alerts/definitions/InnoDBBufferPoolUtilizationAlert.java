/*
 * Computes InnoDB buffer pool utilization as a percentage for MySQL and MariaDB. runAlert reads
 * the free and total page counts from global status through a private DAO built on the monitored
 * database's data source. If either count is missing, it logs a warning and adds no result.
 * Otherwise it records the share of used pages with two as the precision argument.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InnoDBBufferPoolUtilizationAlert extends AbstractAlertTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(InnoDBBufferPoolUtilizationAlert.class);

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.MYSQL == databaseType || DatabaseType.MARIADB == databaseType);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    protected void runAlert() throws Exception {

        // A fresh DAO is built on each run; as an inner class it reaches this alert's
        // getDatabaseDataSource.
        InnoDBBufferPoolUtilizationDao dao = new InnoDBBufferPoolUtilizationDao();

        Long freePages = dao.getLong("show global status like 'innodb_buffer_pool_pages_free'");
        if (freePages == null) {
            LOGGER.warn("Current Free InnoDB Buffer Pool Pages count is null");
            return;
        }

        Long totalPages = dao.getLong("show global status like 'innodb_buffer_pool_pages_total'");
        if (totalPages == null) {
            LOGGER.warn("Current Total InnoDB Buffer Pool Pages count is null");
            return;
        }

        // The used pages are divided by the total and multiplied by 100, so 8192 total and 2048
        // free give 6144 / 8192 * 100 = 75.0.
        double utilization = (((double) (totalPages - freePages)) / totalPages) * 100;
        this.addResultValue(new NumericAlertResultValue(utilization, 2));
    }

    private class InnoDBBufferPoolUtilizationDao extends AlertTaskDao {

        private InnoDBBufferPoolUtilizationDao() {
            super(getDatabaseDataSource());
        }

        /**
         * Returns null when the query yields no entries or several, which makes runAlert stop.
         * NumberUtils.toLong turns text that is not a number into 0 rather than null.
         */
        public Long getLong(final String sql) {
            Map<String, String> result = runNameValueSql(sql);
            if (result.size() != 1) {
                LOGGER.warn("SQL '{}' did not return single result: {}", sql, result);
                return null;
            }
            return NumberUtils.toLong(result.values().iterator().next());
        }
    }
}
