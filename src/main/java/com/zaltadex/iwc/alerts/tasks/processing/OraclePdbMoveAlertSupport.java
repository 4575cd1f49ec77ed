/*
 * Wraps details of a database's new container in the AlertSupport shape so they can go through
 * alert processing without running any query. The constructor builds the result rows once and
 * stores them with the timestamp, alert and database it is given. Every other method returns one
 * of those stored fields or a constant.
 */
package com.zaltadex.iwc.alerts.tasks.processing;

import com.zaltadex.idc.database.service.startup.OracleCdbInformation;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.notification.AlertSupport;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.link.RawDpaLink;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An internal alert that is generated to indicate that the PDB was moved to a different CDB.  If the PDB is now a non-CDB,
 * then the CDB information will be null.
 *
 */
class OraclePdbMoveAlertSupport implements AlertSupport {
    private static final String CDB_NAME = "CDB instance name";
    private static final String CDB_DBID = "CDB DBID";
    private static final String CDB_CRDATE = "CDB creation date";
    private static final String CDB_NAME_DESC = "The instance name of the container database to which the PDB was moved.";
    private static final String CDB_DBID_DESC = "The database ID of the container database to which the PDB was moved.";
    private static final String CDB_CRDATE_DESC = "The creation date of the container database to which the PDB was moved.";
    private static final String DATABASE_IS_NOT_AN_PDB_ANYMORE = "The database is no longer a PDB.";
    private static final String CDB_NONE = "none";

    private final List<AlertResult> results;
    private final long timestamp;
    private final DatabaseAlert databaseAlert;
    private final MonitoredDatabase monitoredDatabase;

    /**
     * Constructor.
     *
     * @param cdbInformation the new CDB information. If null, then the PDB has become a non-CDB.
     * @param timestamp the timestamp for these results
     * @param databaseAlert the database alert
     * @param monitoredDatabase the monitored database
     */
    public OraclePdbMoveAlertSupport(OracleCdbInformation cdbInformation, long timestamp, DatabaseAlert databaseAlert,
                                     MonitoredDatabase monitoredDatabase) {

        // With container details, three INFO rows are built: the name, the DBID as text, and the
        // creation date passed to DateTimeUtils.zdtFromMillis and printed. The DBID and creation
        // date must not be null, or the unboxing and toString calls throw a NullPointerException.
        if (cdbInformation != null) {
            // List.of makes an immutable list, and getResults returns it as is, so a caller that
            // tries to change it gets an UnsupportedOperationException.
            this.results = List.of(new AlertResult(CDB_NAME, cdbInformation.getName(), CDB_NAME_DESC, AlertStatus.INFO),
                    new AlertResult(CDB_DBID, cdbInformation.getDbId().toString(), CDB_DBID_DESC, AlertStatus.INFO),
                    new AlertResult(CDB_CRDATE, DateTimeUtils.zdtFromMillis(cdbInformation.getCreateDate().longValue()).toString(),
                            CDB_CRDATE_DESC, AlertStatus.INFO));
        } else {
            // Without details, the single row reuses the CDB_NAME key so both cases report under
            // the same result name, with CDB_NONE as its value.
            this.results = List.of(new AlertResult(CDB_NAME, CDB_NONE, DATABASE_IS_NOT_AN_PDB_ANYMORE, AlertStatus.INFO));
        }

        this.timestamp = timestamp;
        this.databaseAlert = databaseAlert;
        this.monitoredDatabase = monitoredDatabase;
    }

    @Override
    public List<AlertResult> getResults() {
        return results;
    }

    @Override
    public Throwable getAlertError() {
        // No query runs for this alert, so there is never an error, connection failure or
        // connection exception to report.
        return null;
    }

    @Override
    public boolean getDatabaseConnectionFailed() {
        return false;
    }

    @Override
    public MonitoredDatabaseConnectionException getDatabaseConnectionError() {
        return null;
    }

    @Override
    public long getTimeOfExecution() {
        return timestamp;
    }

    @Override
    public DatabaseAlert getDatabaseAlert() {
        return databaseAlert;
    }

    @Override
    public MonitoredDatabase getDatabase() {
        return monitoredDatabase;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        // Both constructor branches produce at least one row, so this message and the status below
        // are not reached through an empty result list built here.
        return DATABASE_IS_NOT_AN_PDB_ANYMORE;
    }

    @Override
    public AlertStatus getStatusForNoResultsReturned() {
        return AlertStatus.INFO;
    }

    @Override
    public boolean includeAllResultsInNotification() {
        return true;
    }

    @Override
    public Map<String, String> getNotificationLinks() {
        // A null, not an empty map, is returned here, so callers must check for null before
        // reading links.
        return null;
    }

    @Override
    public @NotNull List<RawDpaLink> getDpaRawLinks() {
        // An empty immutable list, which keeps the @NotNull contract.
        return List.of();
    }
}
