/*
 * Reports, as one boolean result, whether an Availability Group failover was recorded for a SQL
 * Server or Azure SQL Database since this alert last ran. runAlert does nothing for databases
 * outside an AG cluster. Otherwise it adds AG status links when a summary URL exists and queries
 * the alertable-event table. Each qualifying event's JSON detail becomes a sentence that names the
 * group and the old and new primary replicas.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.domain.AlertableEventField;
import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.telletix.dpa.link.DpaLink;
import com.telletix.dpa.link.RawDpaLink;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;

import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Check for Availability Group failovers in the last two alert cycles, based on the listener failover and role change
 * events recorded in the CON_ALERTABLE_EVENT table for the database.
 */
public class AvailabilityGroupFailoverAlert extends AbstractAlertTask {

    /**
     * An event must be newer than both the alert's last run for this database and a cutoff
     * supplied by the caller. Only listener failover and role change event types are read, newest
     * first.
     */
    @Language("SQL")
    private static final String MSSQL_FAILOVER_QUERY = "select EVENT_TYPE, EVENT_TIME, DETAIL from CON_ALERTABLE_EVENT where DB_ID = ? " +
            "and EVENT_TIME > (select LASTRUN from CON_ALERT_DB where ALERTID = ? and DBID = ?) " +
            "and EVENT_TIME > ? " +
            "and EVENT_TYPE in ('" + AlertableEventType.AG_LISTENER_FAILOVER.getId() + "', '" + AlertableEventType.AG_ROLE_CHANGED.getId() + "') order by EVENT_TIME DESC";

    @Override
    public boolean containsMultipleResults() {
        return false;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB;
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    @Override
    protected void runAlert() throws Exception {
        // A database outside an AG cluster returns before any link or result value is added.
        if (!getDatabase().isAgCluster()) {
            return;
        }

        String url = AgUtils.getAgSummaryUrl(getDatabase().getId(), logger);
        if (url != null) {
            addNotificationLink("View AG Status", url);
            addDpaRawLink(new RawDpaLink(DpaLink.AVAILABILITY_GROUP_STATUS, new Object[]{getDatabase().getId()}));
        }

        DateTimeFormatter dtf = DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH);
        DateTimeFormatter dtf2 = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL);
        boolean hasFailovers = false;
        StringBuilder descriptionSb = new StringBuilder();

        String alertId = getDatabaseAlert().getAlertId();
        Integer dbId = getDatabase().getId();
        // The cutoff is twice the alert frequency before now, so a 5-minute frequency gives 600000
        // ms. Events older than two cycles are therefore ignored, whatever the last-run time is.
        Timestamp lastRunCondition = new Timestamp(System.currentTimeMillis() - (getAlertFrequencyInMillis() * 2L));
        Object[] params = new Object[]{dbId, alertId, dbId, lastRunCondition};
        // The values and SQL types follow the four placeholders in order: DB_ID, ALERTID, DBID and
        // the cutoff.
        int[] argTypes = new int[]{Types.BIGINT, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP};
        SqlRowSet queryRes = getAlertDao(getRepositoryDataSource()).getJdbcTemplate().queryForRowSet(MSSQL_FAILOVER_QUERY, params, argTypes);

        while (queryRes.next()) {
            String eventType = queryRes.getString("EVENT_TYPE");
            Timestamp eventTime = queryRes.getTimestamp("EVENT_TIME");
            List detailsList = JSONUtils.getNameValuePairsFromJSON(queryRes.getString("DETAIL"));
            String agName = JSONUtils.getValueByName(detailsList, AlertableEventField.AG_NAME);
            String oldPrimaryReplica = JSONUtils.getValueByName(detailsList, AlertableEventField.AG_PRIMARY_REPLICA_OLD);
            String newPrimaryReplica = JSONUtils.getValueByName(detailsList, AlertableEventField.AG_PRIMARY_REPLICA);

            // A role change whose old and new primary are the same replica is not a failover and
            // adds nothing. Listener failover events are always reported, and so is a role change
            // with no old replica.
            if (AlertableEventType.AG_ROLE_CHANGED.getId().equals(eventType) && oldPrimaryReplica != null && oldPrimaryReplica.equals(newPrimaryReplica)) {
                continue;
            }

            hasFailovers = true;

            // The time uses an English medium time style, while the date uses the full date style
            // in the default locale.
            String eventTimeText = dtf.format(DateTimeUtils.zdtFromDate(eventTime));
            String eventDateText = dtf2.format(DateTimeUtils.zdtFromDate(eventTime));

            // A missing detail field is printed as null in the sentence. Entries are separated by
            // a blank line, and the final trim removes the trailing one.
            descriptionSb.append("Availability Group ").append(agName).append(" failed over from ").append(oldPrimaryReplica)
                    .append(" to ").append(newPrimaryReplica).append(" at ").append(eventTimeText).append(" on ")
                    .append(eventDateText).append(System.lineSeparator()).append(System.lineSeparator());
        }

        // The alert is true when any failover event is described, and the description lists the
        // events newest first.
        addResultValue(new BooleanAlertResultValue(hasFailovers, descriptionSb.toString().trim()));
    }
}
