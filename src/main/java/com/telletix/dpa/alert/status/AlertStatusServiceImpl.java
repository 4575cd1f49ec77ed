/*
 * Answers the alert status views from AlertStatusDao and limits them by the current user's
 * database permissions from UserPermissionService. List views drop the rows the user may not view.
 * Per-database views call checkViewPermission first and throw AlertPermissionException when it
 * fails, and acknowledging needs canManageAlerts. Run and event histories arrive from the DAO
 * oldest first and, unless loadAll is set, are cut to their newest entries. A successful
 * acknowledge is followed by an AlertAcknowledgeEvent carrying the alert's status as read
 * afterwards.
 */
package com.telletix.dpa.alert.status;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.exceptions.AlertPermissionException;
import com.telletix.dpa.alert.messaging.AlertAcknowledgeEvent;
import com.telletix.dpa.alert.status.dao.AlertStatusDao;
import com.telletix.dpa.alert.status.detail.domain.AcknowledgeEvent;
import com.telletix.dpa.alert.status.detail.domain.HistoryEvents;
import com.telletix.dpa.alert.status.detail.domain.StatusEvent;
import com.telletix.dpa.alert.status.detail.domain.StatusEventDetail;
import com.telletix.dpa.alert.status.domain.AlertCurrentStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusDetail;
import com.telletix.dpa.alert.status.result.domain.MultiResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultValue;
import com.telletix.dpa.core.messaging.MessagePublisher;
import com.telletix.dpa.core.user.permission.UserPermissionService;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the alert status views from the repository, limited to the databases whose alerts the
 * current user may view; acknowledging needs the right to manage the database's alerts.
 */
public class AlertStatusServiceImpl implements AlertStatusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlertStatusServiceImpl.class);

    /**
     * Runs returned by a history request that does not ask for all of them.
     */
    private static final int DEFAULT_HISTORY_RESULTS = 1000;

    /**
     * Events returned by an event history request that does not ask for all of them.
     */
    private static final int DEFAULT_HISTORY_EVENTS = 100;

    /**
     * Source of all alert data. Its current-status list may be cached and shared, so this class
     * filters into new lists and never changes what it gets.
     */
    @NotNull
    private final AlertStatusDao alertStatusDao;
    @NotNull
    private final UserPermissionService userPermissionService;
    @NotNull
    private final IgniteParameterService igniteParameterService;
    /**
     * Receives one event per acknowledge that the DAO accepted.
     */
    @NotNull
    private final MessagePublisher<AlertAcknowledgeEvent> alertAcknowledgeEventMessagePublisher;

    public AlertStatusServiceImpl(@NotNull AlertStatusDao alertStatusDao, @NotNull UserPermissionService userPermissionService,
                                  @NotNull IgniteParameterService igniteParameterService,
                                  @NotNull MessagePublisher<AlertAcknowledgeEvent> alertAcknowledgeEventMessagePublisher) {
        this.alertStatusDao = alertStatusDao;
        this.userPermissionService = userPermissionService;
        this.igniteParameterService = igniteParameterService;
        this.alertAcknowledgeEventMessagePublisher = alertAcknowledgeEventMessagePublisher;
    }

    @NotNull
    @Override
    public List<AlertCurrentStatus> getCurrentAlertStatuses() {
        // Empty sets mean no database or status filter, so the only limits left are view
        // permission and the stale-results parameter.
        return getCurrentAlertStatuses(Set.of(), Set.of());
    }

    @NotNull
    @Override
    public List<AlertCurrentStatus> getCurrentAlertStatuses(@NotNull Set<Integer> databaseIds, @NotNull Set<AlertStatus> statuses) {
        // Read once per call, so every row is checked against the same permission snapshot.
        Set<Integer> viewable = userPermissionService.getViewPermissionsDatabases();
        // Stale results are those of rule-based alerts whose rule no longer matches the database.
        boolean displayStale = igniteParameterService.getRepositoryParameterValue(Parameter.ALERT_DISPLAY_STALE_RESULTS).getBoolean();
        // The stream collects into a new list, leaving the DAO's list untouched. For example, with
        // databaseIds {3} and statuses empty, a row on database 3 is kept only if database 3 is
        // viewable and the row is not STALE, unless stale results are on.
        return alertStatusDao.getCurrentAlertStatuses().stream()
                .filter(s -> viewable.contains(s.getDatabaseInstance().getDbId()))
                .filter(s -> displayStale || s.getStatus() != AlertStatus.STALE)
                .filter(s -> databaseIds.isEmpty() || databaseIds.contains(s.getDatabaseInstance().getDbId()))
                .filter(s -> statuses.isEmpty() || statuses.contains(s.getStatus()))
                .collect(Collectors.toList());
    }

    @Nullable
    @Override
    public AlertStatusDetail getAlertStatusDetail(int alertId, int databaseId) {
        // Refuses before the DAO is asked, so a user without view rights cannot even learn whether
        // the alert is assigned to the database.
        checkViewPermission(databaseId);
        return alertStatusDao.getAlertStatusDetail(alertId, databaseId);
    }

    @NotNull
    @Override
    public SingleResultHistory getAlertSingleResultHistory(@NotNull ZonedDateTime startTime, @NotNull ZonedDateTime endTime, int alertId,
                                                           int databaseId, boolean loadAll) {
        checkViewPermission(databaseId);
        // A null history means the DAO found no such alert or no template for it; the permission
        // check has already passed, so this is reported as an unknown alert.
        SingleResultHistory history = alertStatusDao.getAlertSingleResultHistory(alertId, databaseId, startTime, endTime);
        if (history == null) {
            throw new IllegalArgumentException("Unknown alert [" + alertId + "].");
        }
        // The unlimited path returns the DAO's object as it is. Otherwise a new history keeps the
        // return type and only the last 1000 runs, for example runs 500 to 1499 out of 1500.
        return loadAll ? history : new SingleResultHistory(history.getReturnType(), newest(history.getResults(), DEFAULT_HISTORY_RESULTS));
    }

    @NotNull
    @Override
    public MultiResultHistory getAlertMultiResultHistory(@NotNull ZonedDateTime startTime, @NotNull ZonedDateTime endTime, int alertId,
                                                         int databaseId, boolean loadAll) {
        checkViewPermission(databaseId);
        // Same permission, null and trimming rules as the single-result history, applied to runs
        // that carry one value per parameter.
        MultiResultHistory history = alertStatusDao.getAlertMultiResultHistory(alertId, databaseId, startTime, endTime);
        if (history == null) {
            throw new IllegalArgumentException("Unknown alert [" + alertId + "].");
        }
        return loadAll ? history : new MultiResultHistory(history.getReturnType(), newest(history.getResults(), DEFAULT_HISTORY_RESULTS));
    }

    @Nullable
    @Override
    public AlertDefinition getAlertDefinition(int alertId) {
        // No permission check is made on the alert itself. An alert the user may see on no
        // database still comes back, but with an empty assignment list.
        AlertDefinition definition = alertStatusDao.getAlertDefinition(alertId);
        if (definition == null) {
            return null;
        }
        Set<Integer> viewable = userPermissionService.getViewPermissionsDatabases();
        // Rebuilt field by field so that only the database assignments are filtered; the
        // assignment list is unmodifiable.
        return new AlertDefinition(definition.getId(), definition.getTemplateId(), definition.getName(), definition.getType(),
                definition.getCategory(), definition.getExecutable(), definition.getComment(), definition.getDescription(),
                definition.getFrequency(), definition.getNotificationPolicy(),
                definition.getDatabaseAssignments().stream()
                        .filter(d -> viewable.contains(d.getDbId()))
                        .collect(Collectors.toUnmodifiableList()));
    }

    @NotNull
    @Override
    public HistoryEvents getAlertEventHistory(int alertId, int databaseId, boolean loadAll) {
        checkViewPermission(databaseId);
        // Null bounds ask the DAO for every run of the alert on the database, since status periods
        // can only be merged from the full series before they are cut.
        SingleResultHistory history = alertStatusDao.getAlertSingleResultHistory(alertId, databaseId, null, null);
        if (history == null) {
            throw new IllegalArgumentException("Unknown alert [" + alertId + "].");
        }
        List<AcknowledgeDetail> acknowledges = alertStatusDao.getAcknowledgeHistory(alertId, databaseId);
        // With loadAll, Integer.MAX_VALUE stands for no limit, and s + a in toHistoryEvents can
        // never reach it before the lists run out.
        return toHistoryEvents(history.getResults(), acknowledges, loadAll ? Integer.MAX_VALUE : DEFAULT_HISTORY_EVENTS);
    }

    @NotNull
    @Override
    public AcknowledgeDetail acknowledge(int alertId, int databaseId, @NotNull AcknowledgeType acknowledgeType, @Nullable String note,
                                         @Nullable String user) throws AlertAlreadyAcknowledgedException {
        // Checked before any DAO call, so a refused user leaves no acknowledge record and causes
        // no event. AlertPermissionException is not declared, so it must be unchecked.
        if (!userPermissionService.canManageAlerts(databaseId)) {
            throw new AlertPermissionException("User [" + user + "] may not manage the alerts of database [" + databaseId + "].");
        }
        // AlertAlreadyAcknowledgedException from the DAO propagates from here, so no event is
        // published for a rejected or concurrent acknowledge.
        AcknowledgeDetail detail = alertStatusDao.acknowledge(alertId, databaseId, acknowledgeType, note, user);
        LOGGER.debug("Alert [{}] on database [{}] set to {} by [{}]", alertId, databaseId, acknowledgeType, user);

        // The status is read after the acknowledge is stored. UNKNOWN stands in when the DAO
        // returns no detail.
        AlertStatusDetail statusDetail = alertStatusDao.getAlertStatusDetail(alertId, databaseId);
        alertAcknowledgeEventMessagePublisher.publish(new AlertAcknowledgeEvent(alertId, databaseId,
                statusDetail == null ? AlertStatus.UNKNOWN : statusDetail.getStatus(), detail));
        return detail;
    }

    private void checkViewPermission(int databaseId) {
        if (!userPermissionService.canViewAlerts(databaseId)) {
            // Names the user through the permission service, because the view methods take no user
            // argument.
            throw new AlertPermissionException("User [" + userPermissionService.getCurrentUserName() + "] may not view the alerts of database ["
                    + databaseId + "].");
        }
    }

    /**
     * The last count elements of a list that is ordered oldest first.
     */
    private static <T> List<T> newest(List<T> list, int count) {
        // Returns a subList view of the given list, not a copy. A list no longer than count is
        // returned as it is, so 800 runs with count 1000 come back unchanged.
        return list.size() <= count ? list : list.subList(list.size() - count, list.size());
    }

    /**
     * Builds the event history from the runs and acknowledges of an alert on a database, both oldest
     * first: consecutive runs with the same status make one status event. The events come newest
     * first, at most maxEvents of both kinds together.
     */
    @NotNull
    static HistoryEvents toHistoryEvents(@NotNull List<SingleResultValue> runs, @NotNull List<AcknowledgeDetail> acknowledges, int maxEvents) {
        // First pass: cut the oldest-first runs into periods of equal consecutive status. For
        // example, statuses N, N, W, N give three periods, of 2, 1 and 1 runs.
        List<List<SingleResultValue>> periods = new ArrayList<>();
        for (SingleResultValue run : runs) {
            List<SingleResultValue> last = periods.isEmpty() ? null : periods.get(periods.size() - 1);
            // Compared with the first run of the open period, which has the same status as every
            // other run in it.
            if (last != null && last.get(0).getValue().getStatus() == run.getValue().getStatus()) {
                last.add(run);
            } else {
                List<SingleResultValue> period = new ArrayList<>();
                period.add(run);
                periods.add(period);
            }
        }

        // Second pass: one StatusEvent per period, dated by its first run and spanning to its last
        // run, with the run count and recipients merged over the period.
        List<StatusEvent> statusEvents = new ArrayList<>();
        for (int i = 0; i < periods.size(); i++) {
            List<SingleResultValue> period = periods.get(i);
            ZonedDateTime from = period.get(0).getActionDate();
            ZonedDateTime to = period.get(period.size() - 1).getActionDate();
            // An acknowledge belongs to the period it was made in, up to the first run of the next.
            ZonedDateTime next = i + 1 < periods.size() ? periods.get(i + 1).get(0).getActionDate() : null;
            statusEvents.add(new StatusEvent(from, new StatusEventDetail(period.get(0).getValue().getStatus(), from, to, period.size(),
                    mergeRecipients(period), lastAcknowledge(acknowledges, from, next))));
        }
        // Every acknowledge also becomes an event of its own, separate from the one attached to a
        // period.
        List<AcknowledgeEvent> acknowledgeEvents = acknowledges.stream().map(AcknowledgeEvent::new).collect(Collectors.toList());

        // The total counts all events before cutting, so callers can tell how many were left out.
        int total = statusEvents.size() + acknowledgeEvents.size();
        // Both lists were built oldest first; reversing them lets the merge below walk from the
        // newest.
        Collections.reverse(statusEvents);
        Collections.reverse(acknowledgeEvents);
        // Takes the newest events of both lists together until maxEvents are taken.
        int s = 0;
        int a = 0;
        // The loop ends once maxEvents are taken or both lists are used up; maxEvents of zero or
        // less takes nothing.
        while (s + a < maxEvents && (s < statusEvents.size() || a < acknowledgeEvents.size())) {
            // On equal dates the status event goes first. For example, with maxEvents 2, statuses
            // at 10:00 and 8:00 and an acknowledge at 9:00, the events taken are the status at
            // 10:00 and the acknowledge at 9:00.
            if (a >= acknowledgeEvents.size()
                    || (s < statusEvents.size() && !statusEvents.get(s).getEventDate().isBefore(acknowledgeEvents.get(a).getEventDate()))) {
                s++;
            } else {
                a++;
            }
        }
        // The kept prefixes are copied, so the result does not depend on the reversed working
        // lists.
        return new HistoryEvents(total, List.copyOf(statusEvents.subList(0, s)), List.copyOf(acknowledgeEvents.subList(0, a)));
    }

    private static Map<AlertStatus, Set<String>> mergeRecipients(List<SingleResultValue> runs) {
        // EnumMap keeps the statuses in enum order. LinkedHashSet drops a name already listed
        // under a status and keeps the order in which names first appear.
        Map<AlertStatus, Set<String>> recipients = new EnumMap<>(AlertStatus.class);
        runs.forEach(run -> run.getRecipients().forEach((status, names) -> recipients.computeIfAbsent(status, k -> new LinkedHashSet<>()).addAll(names)));
        return recipients;
    }

    @Nullable
    private static AcknowledgeDetail lastAcknowledge(List<AcknowledgeDetail> acknowledges, ZonedDateTime from, @Nullable ZonedDateTime until) {
        // The acknowledges come oldest first and each match overwrites the last, so the newest one
        // in [from, until) wins. From is inclusive and until exclusive.
        AcknowledgeDetail result = null;
        for (AcknowledgeDetail acknowledge : acknowledges) {
            if (!acknowledge.getDateTime().isBefore(from) && (until == null || acknowledge.getDateTime().isBefore(until))) {
                result = acknowledge;
            }
        }
        return result;
    }
}
