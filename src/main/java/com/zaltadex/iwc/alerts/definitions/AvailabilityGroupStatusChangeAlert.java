/*
 * Raises per-availability-group status alerts for a SQL Server or Azure SQL instance that belongs
 * to an AG cluster. runAlert reads each AG's current summary from the repository. A database
 * parameter decides whether only the listener's AG or every AG is used. The run continues only
 * when the rolled-up health is one of the three known states. It then reads recent AG
 * status-change events and keeps the newest one per AG name. createAlertResults joins those events
 * with the summary rows to build one sorted, severity-rated result per AG.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.idc.database.dao.jdbc.AvailabilityGroupsRepoDaoHelper;
import com.zaltadex.idc.database.domain.AlertableEventField;
import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.StatusAlertResultValue;
import com.telletix.dpa.link.DpaLink;
import com.telletix.dpa.link.RawDpaLink;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class AvailabilityGroupStatusChangeAlert extends AbstractAlertTask {

    /**
     * Selects AG status-change events for this database that are newer than both the alert's
     * recorded last run and a separate cutoff. The four placeholders are bound in order as
     * database id, alert id, database id and cutoff. Every row has the same event type, so this
     * ordering does not decide which event wins; runAlert compares event times instead.
     */
    @Language("SQL")
    private static final String MSSQL_STATUS_CHANGE_QUERY =
        "select EVENT_TIME, DETAIL"
            + " from CON_ALERTABLE_EVENT"
            + " where DB_ID = ?"
            + " and EVENT_TIME > (select LASTRUN from CON_ALERT_DB where ALERTID = ? and DBID = ?)"
            + " and EVENT_TIME > ?"
            + " and EVENT_TYPE = '" + AlertableEventType.AG_STATUS_CHANGED.getId() + "'"
            + " order by EVENT_TYPE DESC";

    @Override
    public boolean containsMultipleResults() {
        // Results are added keyed by AG name, so one run can yield one value per AG.
        return true;
    }

    @Override
    public boolean includeAllResultsInNotification() {
        return false;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.STATUS;
    }

    @Override
    protected void runAlert() throws Exception {
        // If not an AG Cluster, then no need to evaluate the alert rule. Just return.
        if (!getDatabase().isAgCluster()) {
            return;
        }

        // The notification link and the DPA link are added only when a summary URL can be built
        // for this database.
        String agSummaryUrl = AgUtils.getAgSummaryUrl(getDatabase().getId(), logger);
        if (agSummaryUrl != null) {
            addNotificationLink("View AG Status", agSummaryUrl);
            addDpaRawLink(new RawDpaLink(DpaLink.AVAILABILITY_GROUP_STATUS, new Object[] { getDatabase().getId() }));
        }

        final String alertId = getDatabaseAlert().getAlertId();
        final int databaseId = getDatabase().getId().intValue();
        final JdbcTemplate jdbcTemplate = getAlertDao(getRepositoryDataSource()).getJdbcTemplate();

        // Get the summary detail for each AG on this instance.
        AgHealthStatus agHealthStatus = null;
        List<AgSummaryDetail> alertableDetails;

        // An empty list leaves the health null, which later becomes UNKNOWN, skips the event query
        // and produces no results.
        final List<AgSummaryDetail> details = AvailabilityGroupsRepoDaoHelper.getAgSummaryDetail(jdbcTemplate, databaseId);
        if (details.isEmpty()) {
            alertableDetails = new ArrayList<>();
        } else {
            // When set, only the AG found through the configured listener name counts, both for
            // the rolled-up health and for the results. If no AG matches, nothing is alertable.
            final boolean useListenerRollup = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_STATUS_ROLLUP_USE_PRIMARY).getBoolean();
            if (useListenerRollup) {
                String listenerName = getParameterService().getDatabaseParameterValue(databaseId, Parameter.AG_NAME).getValue();
                AgSummaryDetail detailForListener = AgUtils.getAgSummaryDetailOnListener(details, listenerName);
                if (detailForListener != null) {
                    agHealthStatus = detailForListener.getAgStatus();
                    alertableDetails = new ArrayList<>(Collections.singletonList(detailForListener));
                } else {
                    alertableDetails = new ArrayList<>();
                }
            } else {
                // Otherwise the worst health among all AGs gates the run, and every AG is a
                // candidate result.
                agHealthStatus = AgUtils.getWorstAgHealthStatus(details);
                alertableDetails = details;
            }
        }

        // A missing health becomes UNKNOWN. isAlertableStatus rejects UNKNOWN, so the run then
        // adds no results.
        if (agHealthStatus == null) {
            agHealthStatus = AgHealthStatus.UNKNOWN;
        }

        if (isAlertableStatus(agHealthStatus)) {
            // Keyed by AG name. Results later look up changes by each summary row's name, so
            // events for AGs outside the alertable list are never reported.
            final Map<String, ChangeHolder> changesByAgName = new HashMap<>();
            // The cutoff is twice the alert frequency back from now: for a frequency of 300000 ms
            // the cutoff is 10 minutes ago. The long literal keeps the multiplication in long
            // arithmetic.
            final Timestamp lastRun = new Timestamp(System.currentTimeMillis() - (getAlertFrequencyInMillis() * 2L));

            final Object[] params = new Object[] { databaseId, alertId, databaseId, lastRun };
            final int[] sqlTypes = new int[] { Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP };

            final SqlRowSet ss = jdbcTemplate.queryForRowSet(MSSQL_STATUS_CHANGE_QUERY, params, sqlTypes);
            while (ss.next()) {
                final Timestamp eventTime = ss.getTimestamp("EVENT_TIME");
                final String detail = ss.getString("DETAIL");
                final List nvpList = JSONUtils.getNameValuePairsFromJSON(detail);
                final String agName = JSONUtils.getValueByName(nvpList, AlertableEventField.AG_NAME);
                final String oldStatus = JSONUtils.getValueByName(nvpList, AlertableEventField.AG_STATUS_OLD);
                final String newStatus = JSONUtils.getValueByName(nvpList, AlertableEventField.AG_STATUS_NEW);

                final ChangeHolder changeHolder = new ChangeHolder(agName, oldStatus, newStatus, eventTime);
                // Rows for the same AG collapse to the one with the latest event time. On an equal
                // time the row read first stays, because after is strict.
                final ChangeHolder existing = changesByAgName.get(agName);
                if (existing == null) {
                    changesByAgName.put(agName, changeHolder);
                } else {
                    // If the event time on this change is greater than the current
                    // change listed for that AG, then replace the current status change with this new one.
                    if (changeHolder.eventTime.after(existing.eventTime)) {
                        changesByAgName.put(agName, changeHolder);
                    }
                }
            }

            // Prepare the alert results
            createAlertResults(alertableDetails, changesByAgName);
        }
    }

    /**
     * Builds one result per summary row whose own health is alertable. Rows without a recorded
     * change report their current health; rows with one report the old and new states and the
     * event time, rated by the new state. A change whose new state AgHealthStatus.fromString
     * cannot map is left out entirely. Results are sorted before being added.
     */
    private void createAlertResults(final List<AgSummaryDetail> details, Map<String, ChangeHolder> changesByAgName) {
        // Dates use the full localized date style with the medium time style, fixed to English so
        // the message text does not vary with the server locale.
        final DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.FULL, FormatStyle.MEDIUM).withLocale(Locale.ENGLISH);
        final List<ResultHolder> eventMsgList = new ArrayList<>();
        if (details != null && !details.isEmpty()) {
            for (AgSummaryDetail detail : details) {
                AgHealthStatus status = detail.getAgStatus();
                if (!isAlertableStatus(status)) {
                    continue;
                }

                final ChangeHolder changeHolder = changesByAgName.get(detail.getAgName());
                if (changeHolder == null) {
                    final String eventMsg = "No status changes detected for " + detail.getAgName() + ": " + detail.getAgStatus().getDisplayValue();
                    eventMsgList.add(new ResultHolder(detail.getAgName(), detail.getAgStatus(), eventMsg, false));
                } else {
                    final StringBuilder eventMsg = new StringBuilder();
                    eventMsg
                        .append("Last status change was ").append(changeHolder.oldStatus)
                        .append(" to ").append(changeHolder.newStatus)
                        .append(" on ").append(formatter.format(DateTimeUtils.zdtFromDate(changeHolder.eventTime)));

                    // Severity follows the new state from the event, not the summary row's current
                    // state.
                    final AgHealthStatus newStatus = AgHealthStatus.fromString(changeHolder.newStatus);
                    if (newStatus != null) {
                        eventMsgList.add(new ResultHolder(changeHolder.agName, newStatus, eventMsg.toString(), true));
                    }
                }
            }

            // Sorting uses ResultHolder.compareTo, so AGs with a recorded change come first.
            Collections.sort(eventMsgList);

            // Add each event message to the result value.
            for (ResultHolder resultHolder : eventMsgList) {
                final AlertStatus alertStatus = getAlertStatus(resultHolder.agHealthStatus);
                final StatusAlertResultValue resultValue = new StatusAlertResultValue(alertStatus, resultHolder.eventMsg.trim());
                addResultValue(resultHolder.agName, resultValue);
            }
        }
    }

    /**
     * UNKNOWN and any other value are not alertable.
     */
    private boolean isAlertableStatus(AgHealthStatus agHealthStatus) {
        return (agHealthStatus == AgHealthStatus.NOT_HEALTHY
            || agHealthStatus == AgHealthStatus.PARTIALLY_HEALTHY
            || agHealthStatus == AgHealthStatus.HEALTHY);
    }

    /**
     * NOT_HEALTHY maps to HIGH, PARTIALLY_HEALTHY to MEDIUM, and HEALTHY or anything else to
     * NORMAL.
     */
    private AlertStatus getAlertStatus(AgHealthStatus agHealthStatus) {
        return agHealthStatus == AgHealthStatus.NOT_HEALTHY ? AlertStatus.HIGH
            : agHealthStatus == AgHealthStatus.PARTIALLY_HEALTHY ? AlertStatus.MEDIUM
            : AlertStatus.NORMAL;
    }

    /**
     * One status-change event: the AG name and old and new state strings from the event's JSON
     * detail, plus the event time used to keep the newest event per AG.
     */
    private class ChangeHolder {
        String agName;
        String oldStatus;
        String newStatus;
        Timestamp eventTime;

        ChangeHolder(String agName, String oldStatus, String newStatus, Timestamp eventTime) {
            this.agName = agName;
            this.oldStatus = oldStatus;
            this.newStatus = newStatus;
            this.eventTime = eventTime;
        }
    }

    /**
     * Inner class to hold the values that will be added to the alerts result.
     * This class is also used for sorting the results.
     */
    private class ResultHolder implements Comparable<ResultHolder> {
        private final String agName;
        private final AgHealthStatus agHealthStatus;
        private final String eventMsg;
        private final boolean changed;

        ResultHolder(String agName, AgHealthStatus agHealthStatus, String eventMsg, boolean changed) {
            this.agName = agName;
            this.agHealthStatus = agHealthStatus;
            this.changed = changed;
            this.eventMsg = eventMsg;
        }

        @Override
        public int compareTo(@NotNull ResultHolder object) {
            if (object == null) {
                return -1;
            }

            // Items that have changed sort before those that did not.
            int rc = (changed == object.changed) ? 0 : (changed ? -1 : 1);
            if (rc == 0) {
                // If they are both in the same changed state, then also sort on status
                rc = AgHealthStatus.compare(agHealthStatus, object.agHealthStatus);
            }

            if (rc == 0) {
                // If they are both on the same changed state and status, then sort on name
                rc = agName.compareTo(object.agName);
            }
            return rc;
        }
    }
}
