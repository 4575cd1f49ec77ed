/*
 * Reports, for MySQL and MariaDB, whether InnoDB has recorded a deadlock not yet reported for this
 * database. runAlert passes SHOW ENGINE INNODB STATUS through a row handler that captures the
 * LATEST DETECTED DEADLOCK section and its timestamp. It then compares that timestamp with the
 * alert state stored for this alert and database. A first sighting inserts the state, a changed
 * timestamp updates it, and an equal timestamp gives a false result. Test runs report a found
 * deadlock without touching stored state, and surplus stored states are deleted until one remains.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertState;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.jdbc.core.RowCallbackHandler;

public class LatestDeadlockAlert extends AbstractAlertTask {

    // To test, run the following statements simultaneously in 2 separate clients:
    //
    // First client:
    //
    // begin;
    // select * from innodb.deadlock1 where id = 1 for update;
    //
    //
    // Second client:
    //
    // begin;
    // select * from innodb.deadlock2 where id = 2 for update;
    // select * from innodb.deadlock1 where id = 1 for update;
    // select * from innodb.deadlock2 where id = 2 for update;
    //
    // First client:
    //
    // select * from innodb.deadlock2 where id = 2 for update;
    //
    private static final String ALERT_STATE_NAME = "last_recorded_deadlock_date";

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    public boolean containsMultipleResults() {
        return false;
    }

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.MYSQL == databaseType || DatabaseType.MARIADB == databaseType);
    }

    @Override
    protected void runAlert() throws Exception {

        LatestDeadlockDao dao = new LatestDeadlockDao();
        
        DeadlockRowCallbackHandler rch = new DeadlockRowCallbackHandler();
        // The handler collects its date and text across processRow calls, so its getters are read
        // only after the query returns.
        dao.getJdbcTemplate().query("show engine innodb status", rch);

        StringBuilder deadlockBldr = rch.getDeadlockBuilder();
        ZonedDateTime deadlockDate = rch.getDeadlockDate();

        // Without a parsed timestamp, either because there is no section or because the date is
        // malformed, no deadlock is reported, even if the builder holds text.
        if (deadlockDate == null) {
            addNoDeadlockResult();
            return;
        }

        // A test run reports the deadlock and returns before any state is read, inserted or
        // updated.
        if (isTestRun()) {
            addDeadlockResult(deadlockDate);
            return;
        }

        Integer databaseId = getDatabase().getId();
        // NumberUtils.toInt gives 0 for a missing or non-numeric id, so such runs stop here
        // without adding any result.
        int alertId = NumberUtils.toInt(getAlertId());
        if (alertId <= 0) {
            logger.warn("Alert ID not a positive number: {}", alertId);
            return;
        }
        // The truncated section text is what gets stored as the state value.
        String deadlockDescription = getDeadlockDescription(deadlockBldr);

        // Check the alert state.
        List<AlertState> latestDeadlockStates = getAlertStateDao().getAlertStates(alertId, databaseId);
        if (latestDeadlockStates.size() > 1) {
            // That can't be right, you can only have 1 from the same alert, but we'll check anyway.
            logger.warn("Too many previous Latest Deadlock alert states in the Repository: {}", latestDeadlockStates);
            // Iterate and delete.
            Iterator<AlertState> iter = latestDeadlockStates.iterator();
            // Every state except the last one the iterator returns is deleted from the repository
            // and the list. With three states, the first two go and the third is left at index 0.
            while (iter.hasNext()) {
                AlertState state = iter.next();
                if (iter.hasNext()) {
                    // Delete it and remove from array, but leave one.
                    getAlertStateDao().deleteAlertState(state.getAlertId(), state.getDatabaseId(), state.getName(),
                            state.getIndex());
                    iter.remove();
                }
            }
        }

        if (latestDeadlockStates.isEmpty()) {
            // The latest deadlock hasn't been seen.
            addDeadlockResult(deadlockDate);
            // Save the state.
            AlertState newState = new AlertState().setAlertId(alertId).setDatabaseId(databaseId)
                    .setName(ALERT_STATE_NAME).setValue(deadlockDescription).setStateDate(deadlockDate);
            getAlertStateDao().insertAlertState(newState);

        } else {
            // Check the date of the latest deadlock. If it is different from the one in the repository,
            // then we have a new deadlock.
            AlertState latestDeadlockState = latestDeadlockStates.get(0);
            // ZonedDateTime.equals also compares offset and zone, so a stored date counts as
            // unchanged only if it comes back with the same zone as the parsed one.
            if (latestDeadlockState.getStateDate().equals(deadlockDate)) {
                addNoDeadlockResult();
            } else {
                addDeadlockResult(deadlockDate);
                // Update.
                latestDeadlockState.setStateDate(deadlockDate).setValue(deadlockDescription);
                getAlertStateDao().updateAlertState(latestDeadlockState);
            }
        }
    }

    private void addDeadlockResult(ZonedDateTime deadlockDate) {
        // Formats the date with the full date style and medium time style in English, independent
        // of the JVM's default locale.
        DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM)
                .withLocale(Locale.ENGLISH);
        String dtfStr = dtf.format(deadlockDate);
        this.addResultValue(new BooleanAlertResultValue(true, "New deadlock detected on " + dtfStr
                + " monitored instance time."));
    }

    private void addNoDeadlockResult() {
        this.addResultValue(new BooleanAlertResultValue(false, "No new deadlock detected."));
    }

    private String getDeadlockDescription(StringBuilder deadlockBldr) {
        String tempStr = deadlockBldr.toString();
        // Keeps the first 420 characters and appends " ..." only when the text is longer, so a
        // 500-character section becomes 420 characters plus the marker. StringUtils.substring
        // tolerates shorter strings.
        return StringUtils.substring(tempStr, 0, 420) + (tempStr.length() > 420 ? " ..." : "");
    }

    private class LatestDeadlockDao extends AlertTaskDao {

        private LatestDeadlockDao() {
            super(getDatabaseDataSource());
        }
    }

    /**
     * Holds the first deadlock timestamp found and the section text after it; both start empty and
     * are filled by processRow.
     */
    private class DeadlockRowCallbackHandler implements RowCallbackHandler {

        private ZonedDateTime deadlockDate = null;
        private StringBuilder deadlockBuilder = new StringBuilder();

        public ZonedDateTime getDeadlockDate() {
            return deadlockDate;
        }

        public StringBuilder getDeadlockBuilder() {
            return deadlockBuilder;
        }

        @Override
        public void processRow(final ResultSet rs) throws SQLException {
            // Once a date has been parsed, later rows are ignored.
            if (this.deadlockDate != null) {
                logger.debug("WARN: More than one row returned");
                return;
            }
            String status = rs.getString("status");
            if (status == null) {
                return;
            }
            boolean isDeadlockString = false;
            String[] statusLines = status.split("\n");
            for (int i = 0; i < statusLines.length; i++) {
                // Inside the section, lines are copied until one starts with four dashes.
                if (isDeadlockString) {
                    // The section ends with ---
                    if (statusLines[i].startsWith("----")) {
                        // End of deadlock section.
                        return;
                    }
                    // A newline is prepended to each copied line, so the text starts with the
                    // timestamp line and has no trailing break.
                    deadlockBuilder.append("\n" + statusLines[i]);
                } else {
                    // The header is followed by a dash line and then the timestamp line, which is
                    // why the index advances twice.
                    if (statusLines[i].toUpperCase().contains("LATEST DETECTED DEADLOCK")) {
                        isDeadlockString = true;
                        // Skip over the dashes.
                        i++;
                        i++;
                        String deadlockDateString = statusLines[i];
                        deadlockBuilder.append(deadlockDateString);
                        // The first 19 characters must match yyyy-MM-dd HH:mm:ss, which is exactly
                        // 19 long; SimpleDateFormat interprets them in the JVM's default time
                        // zone.
                        if (deadlockDateString.length() > 19) {
                            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date parsedDate = sdf.parse(deadlockDateString.substring(0, 19));
                                deadlockDate = DateTimeUtils.zdtFromDate(parsedDate);
                            } catch (ParseException e) {
                                logger.warn("Bad dead-lock date format: {}", deadlockDateString.substring(0, 19));
                            }
                        } else {
                            logger.debug("First 'LATEST DETECTION DEADLOCK' line is not properly formatted: {}",
                                    deadlockDateString);
                        }
                    }
                }
            }
        }
    }
}
