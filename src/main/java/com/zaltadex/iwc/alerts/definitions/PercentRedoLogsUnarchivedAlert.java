/*
 * Reports, for an Oracle database, the percentage of online redo log groups in v$log that are not
 * yet archived, as a single numeric result.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

public class PercentRedoLogsUnarchivedAlert extends AbstractAlertTask {

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.ORACLE;
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    protected void runAlert() throws Exception {
        // In ARCHIVELOG mode the value is unarchived*100/total, so 1 of 4 groups gives 25. In any
        // other log mode it is 100/total, so 4 groups also give 25 whatever their archived flag.
        addResultValue(NumericAlertResultValue.getResultValueFromObject(
            getAlertDao(getDatabaseDataSource()).runValueSql(
                    "SELECT DECODE(d.log_mode, 'ARCHIVELOG', " +
                        "(vl.unarchived*100)/vl.total,100/vl.total) PCT_NOT_ARCHIVED " +
                            "FROM (SELECT SUM(DECODE(archived,'NO',1,0)) unarchived, " +
                                "COUNT(*) total, " +
                                "SUM(bytes)/(COUNT(*)*1024*1024) mb " +
                            "FROM v$log) vl,(SELECT log_mode FROM v$database) d"
                ),
            null,
            1)
        );
    }

}
