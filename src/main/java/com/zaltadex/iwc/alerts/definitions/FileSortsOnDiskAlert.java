/*
 * Reports, for MySQL and MariaDB, how many sort merge passes the server ran between the previous
 * run and this one. getCurrentRunResult reads the server's global counter. getAlertStateName and
 * fromString name the saved reading and parse it back from text. calculateAndAddResult receives
 * the current and previous readings with their run times and records a single numeric result.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertUtils;
import com.zaltadex.iwc.alerts.tasks.AbstractStatefulAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.time.ZonedDateTime;

public class FileSortsOnDiskAlert extends AbstractStatefulAlertTask<Long> {

    /**
     * SHOW GLOBAL STATUS returns a name/value row, and getSingleLongFromNameValueSql takes one
     * long from it.
     */
    private static final String SORTS_ON_DISK_SQL = "show global status like 'sort_merge_passes'";
    private static final String ALERT_STATE_NAME = "file_sorts_on_disk";

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.MYSQL == databaseType || DatabaseType.MARIADB == databaseType);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public Long getCurrentRunResult() {
        return getDatabaseAlertDao().getSingleLongFromNameValueSql(SORTS_ON_DISK_SQL);
    }

    @Override
    protected String getAlertStateName() {
        return ALERT_STATE_NAME;
    }

    @Override
    protected Long fromString(final String value) {
        return Long.valueOf(value);
    }

    @Override
    protected void calculateAndAddResult(final Long currentRunResult, final Long previousRunResult,
            final ZonedDateTime currentRunTime, final ZonedDateTime previousRunTime) {

        // The status variable accumulates from server start, so only the change between the two
        // readings, from AlertUtils.calculateDelta, is reported for the interval.
        long sortsOnDisk = AlertUtils.calculateDelta(currentRunResult, previousRunResult);
        this.addResultValue(new NumericAlertResultValue(sortsOnDisk, 0));
    }
}
