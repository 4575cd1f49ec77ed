/*
 * Evaluates the outcome of one alert run, either from a scheduled alert task or from an
 * application event, against the statuses the alert had before the run. It then writes the new
 * results and per-parameter status history to the repository, and only if that write succeeds does
 * it save a history entry, submit notifications and append a CSV history row. processAlertTask and
 * processEventBasedAlert follow the same sequence: resolve the trigger, load the old history,
 * classify the run as broken, empty or with results, update, then record and notify.
 * isAlertStatusChanged is the shared core that compares each result with the previous status of
 * its parameter. All collaborating services are injected through setters.
 */
package com.zaltadex.iwc.alerts.tasks.processing;

import com.zaltadex.idc.monitor.springevents.OraclePdbMoveEvent;
import com.zaltadex.idc.springevents.NonBlockingEventConsumer;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.definitions.metrics.AbstractMetricAlertTask;
import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.alerts.notification.AlertNotification;
import com.zaltadex.iwc.alerts.notification.AlertNotificationCollection;
import com.zaltadex.iwc.alerts.notification.AlertNotificationMessenger;
import com.zaltadex.iwc.alerts.notification.AlertSupport;
import com.zaltadex.iwc.alerts.notification.AlertTaskNotificationCollection;
import com.zaltadex.iwc.alerts.notification.BrokenAlertNotification;
import com.zaltadex.iwc.alerts.services.AlertBlackoutService;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertStatusHistory;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.telletix.dpa.alert.notification.utils.AlertNotificationUtils;
import com.telletix.dpa.contact.management.ContactManagementService;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.logging.CsvLogger;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectOnboardService;
import com.telletix.dpa.plugin.platformconnect.cns.CNSDataExchangeService;
import com.telletix.dpa.plugin.platformconnect.domain.CNSChannel;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

/**
 * Serves both as the callback for non-blocking application events and as the alert processor.
 * Instances keep no per-run state: everything a run builds (history, results, notifications,
 * contact cache) is created inside the processing methods and passed down as arguments.
 */
public class AlertProcessorImpl implements NonBlockingEventConsumer.Callback<ApplicationEvent>, AlertProcessor {

    private final static Logger LOGGER = LoggerFactory.getLogger(AlertProcessorImpl.class);

    /**
     * Receives one row per processed alert whose repository update succeeded, written by
     * logAlertHistory; the column order is fixed by the array built there.
     */
    private final static CsvLogger ALERT_HISTORY_LOGGER = new CsvLogger("com.telletix.dpa.alert.ALERT_HISTORY");

    private ContactManagementService contactManagementService;

    private RepositoryLogService repoLogService;

    private AlertNotificationMessenger notificationMessenger;

    private AlertManagementService alertService;

    private AlertGroupService alertGroupService;

    /**
     * Used only to find the owner repository when an application event arrives.
     */
    private RepositoryManager repoManager;

    private IgniteParameterService parameterService;

    /**
     * Consulted only to skip database alerts that are in a blackout period during event handling.
     */
    private AlertBlackoutService alertScheduleService;

    /**
     * Consulted only for the channels whose config ids decide which CNS contacts are kept in the
     * CSV row and in the history entry's contactees.
     */
    private CNSDataExchangeService cnsDataExchangeService;

    private PlatformConnectOnboardService platformConnectOnboardService;

    /**
     * Used only by hasValidPCLicense, which gates CNS contactees in the history entry but not in
     * the CSV row.
     */
    private LicenseInformationService licenseInfoService;

    /**
     * Handles one finished alert task. A connection failure short-circuits to a history entry and
     * repository log entry. Otherwise the run is classified as broken, as having no results, or as
     * having results. Each path fills the results and notification collection and reports whether
     * the alert state changed. The change flag, results and new history are then written, and
     * history and notifications follow only if that write succeeded.
     */
    @Override
    public void processAlertTask(AlertTask task) {

        LOGGER.debug("Processing {}", task);

        DatabaseAlert alert = task.getDatabaseAlert();

        // On a connection failure nothing is written to the alert itself, so its status and
        // history stay as they were and no notification is sent.
        if (task.getDatabaseConnectionFailed()) {

            processDatabaseConnectionError(task);

            return;
        }

        // determine the trigger
        AlertNotificationTrigger trigger = alert.getAlertNotificationTrigger();
        // This fallback is used only for evaluating the run; the CSV row resolves a missing
        // trigger separately through the database parameter service.
        if (trigger == null) {

            trigger = alert.getDatabase().getRepository().getDefaultAlertNotificationTrigger();
        }

        // grab the current status history
        AlertStatusHistory oldHistoryPerParam = alertService.getAlertStatusHistory(alert);

        // make a new history for updating - we will use oldHistory for processing logic
        // since it represents the alert before we ran it
        AlertStatusHistory newHistoryPerParam = new AlertStatusHistory(alert.getAlertId(), alert.getDatabaseId());

        // save results on the alert
        DatabaseAlertExecutionResults results = new DatabaseAlertExecutionResults(alert, task.getTimeOfExecution());

        boolean allResults = task.includeAllResultsInNotification();
        AlertNotificationCollection notifies;
        // Metric tasks get the task-specific collection subclass; every other task uses the base
        // collection.
        if (task instanceof AbstractMetricAlertTask) {
            notifies = new AlertTaskNotificationCollection(task, results, allResults);
        } else {
            notifies = new AlertNotificationCollection(task, results, allResults);
        }

        boolean alertStateChanged = false;
        // A broken task is never evaluated for results; its error alone decides the status.
        if (task.isBroken()) {

            alertStateChanged = processBrokenAlert(task, alert, trigger, results, notifies);

        } else {

            List<AlertResult> allResultStates = task.getResults();
            if (allResultStates == null || allResultStates.isEmpty()) {

                alertStateChanged = processAlertNoResults(task, alert, results, notifies, false);

            } else {

                // evaluate all the results to determine if the status changed and if we should send notification
                alertStateChanged = processAlertSomeResults(task, alert, trigger, oldHistoryPerParam, newHistoryPerParam, results, notifies);

            }
        }

        // A last-change value of 0 forces the change flag even when nothing changed in this run,
        // so an alert with no recorded change gets one now.
        if (alertStateChanged || alert.getLastChange() == 0) {

            results.setAlertChanged(true);
        }

        LOGGER.debug("Updating Repository with results of {}", task);

        // The freshly built history is what gets persisted; the old history was only read for the
        // decisions above.
        boolean updateSucceeded = updateDatabaseAlert(results, newHistoryPerParam);

        // When the update fails it has already been logged to SLF4J and the repository log, and
        // the run ends without a history entry, notification or CSV row.
        if (updateSucceeded) {

            AlertHistoryEntry historyEntry = createAlertHistoryEntry(alert, results, notifies);

            saveAlertHistory(alert, historyEntry);

            sendNotifications(alert, notifies, results);
        }

    }

    /**
     * Notifications go out only if the acknowledge evaluation allows the new status, at least one
     * notification was collected, and the database is licensed for performance. The CSV row is
     * written in every case, so it also records runs whose notifications were held back.
     */
    private void sendNotifications(DatabaseAlert alert, AlertNotificationCollection notifies, DatabaseAlertExecutionResults results) {

        final AlertStatus status = results.getStatus();

        if (AlertNotificationUtils.sendNotificationAckEvaluate(alert.getAcknowledgeType(), status.mapToNewStatus())
                && (notifies.getNotificationCount() > 0) && (alert.getDatabase().getLicenseStatus().isLicensedForPerformance())) {

            notificationMessenger.submitNotifications(notifies);
        }

        logAlertHistory(alert, notifies);
    }

    /**
     * Builds a single CSV row describing the run and its contacts. Any exception is caught and
     * logged, so a failure here never reaches the caller or blocks the notification submitted just
     * before.
     */
    private void logAlertHistory(DatabaseAlert alert, AlertNotificationCollection notifies) {
        try {

            final List<AlertGroup> alertGroupsContainingAlert =
                    alertGroupService.getAlertGroupsByAlertIdAndDatabaseId(alert.getAlertId(), alert.getDatabaseId());

            // Each contact set stays empty when there is no collection, which later yields the
            // "NONE" method marker.
            Set<String> snmpContacts = Set.of();
            Set<String> emailContacts = Set.of();
            Set<String> cnsContacts = Set.of();
            if (notifies != null) {
                // SNMP contacts are reduced to "host:port" strings; null entries are dropped
                // first.
                snmpContacts = notifies.getUniqueSnmpContacts().stream()
                        .filter(Objects::nonNull)
                        .map(contact -> contact.getHost() + ":" + contact.getPort())
                        .collect(Collectors.toUnmodifiableSet());
                // A null address list becomes an empty set instead of failing the copy.
                emailContacts = notifies.getUniqueEmailAddresses() == null ? Set.of() : Set.copyOf(notifies.getUniqueEmailAddresses());

                // CNS contacts appear only when Platform Connect is onboarded and CNS is enabled.
                // Contacts whose config id is not among the current channels are dropped, and the
                // rest are written as "serviceType:configId:channelName".
                if (isCNSFeatureEnabled()) {
                    List<Integer> configIds = cnsDataExchangeService.getCNSChannels()
                            .stream()
                            .map(CNSChannel::getConfigId)
                            .collect(Collectors.toList());
                    cnsContacts = notifies.getUniqueCnsContacts()
                            .stream()
                            .filter(contact -> Objects.nonNull(contact) && isConfigIdPresent(contact.getConfigId(), configIds))
                            .map(contact -> contact.getServiceType() + ":" + contact.getConfigId() + ":" + contact.getChannelName())
                            .collect(Collectors.toUnmodifiableSet());
                }
            }

            // Each non-empty contact kind adds its method name; for example two email addresses
            // and no SNMP or CNS contacts give [EMAIL], and no contacts at all give [NONE].
            final Set<String> notificationMethods = new HashSet<>();

            if (!snmpContacts.isEmpty()) {
                notificationMethods.add("SNMP");
            }
            if (!emailContacts.isEmpty()) {
                notificationMethods.add("EMAIL");
            }
            if (!cnsContacts.isEmpty()) {
                notificationMethods.add("TELLETIX NOTIFICATION SERVICE");
            }
            if (notificationMethods.isEmpty()) {
                notificationMethods.add("NONE");
            }

            // The contact strings of all kinds are merged into one set, so an identical string
            // from two kinds appears once.
            final Set<String> contacts = new HashSet<>();
            contacts.addAll(snmpContacts);
            contacts.addAll(emailContacts);
            contacts.addAll(cnsContacts);

            final Set<String> alertGroupNames = alertGroupsContainingAlert.stream().map(AlertGroup::getName).collect(Collectors.toUnmodifiableSet());
            final String statusLevelsString = getStatusLevelsString(alert);
            String alertResult;
            // The result column is prefixed "<M>:" with the first ranked parameter result for
            // multi-value alerts, or "<S>:" with the single result value.
            if (alert.getAlertReturnsMultipleResults()) {
                alertResult = "<M>:" + getWorstMultiValueResult(alert);
            } else {
                alertResult = "<S>:" + alert.getResultValue();
            }
            @NotNull String notificationTrigger = (alert.getAlertNotificationTrigger() == null
                    ? parameterService.getDatabaseParameterValue(alert.getDatabaseId(), Parameter.ALERT_NOTIFICATION_TRIGGER).getValue()
                    : alert.getAlertNotificationTrigger().name());
            // Columns: last run time in ISO date-time, alert id, database id, group names, mapped
            // status, result, level ranges, trigger, acknowledge type or "-", methods, contacts.
            ALERT_HISTORY_LOGGER.log(new String[]{
                    DateTimeUtils.zdtFromMillis(alert.getLastRun()).format(DateTimeFormatter.ISO_DATE_TIME),
                    alert.getAlertId(),
                    String.valueOf(alert.getDatabaseId()),
                    alertGroupNames.toString(),
                    alert.getStatus().mapToNewStatus().name(),
                    alertResult,
                    statusLevelsString,
                    notificationTrigger,
                    alert.getAcknowledgeType() == null ? "-" : alert.getAcknowledgeType().name(),
                    notificationMethods.toString(),
                    contacts.toString()});
        } catch (Exception e) {
            LOGGER.error("Could not log alert history.", e);
        }
    }

    private boolean isCNSFeatureEnabled() {
        // Short-circuits so the CNS service is asked only when Platform Connect is onboarded.
        return isPlatformConnectOnboarded() ? cnsDataExchangeService.isCNSEnabled() : false;
    }

    private boolean hasValidPCLicense() {
        return licenseInfoService.hasAnyTempEvaluationOrExpiringValidLicense();
    }

    private boolean isPlatformConnectOnboarded() {
        return platformConnectOnboardService.isPCOnboard();
    }

    /**
     * A plain list membership test; a miss is only traced, and the caller then drops that contact.
     */
    private boolean isConfigIdPresent(Integer configId, List<Integer> configIds) {
        final boolean foundConfigId = configIds.contains(configId);
        if (!foundConfigId) {
            LOGGER.trace("Alert with config id = {} could not be sent, as channel is not present.", configId);
        }
        return foundConfigId;
    }

    /**
     * Walks the statuses in the order getRankedStatus returns and keeps only levels with at least
     * one bound. A missing bound prints as "?", and entries are joined with "|". For example, a
     * level with min 80 and no max gives "<description>:80..?".
     */
    @NotNull
    private String getStatusLevelsString(DatabaseAlert alert) {
        return Arrays.stream(AlertStatus.getRankedStatus())
                .map(status -> alert.getAlertLevelMap().get(status))
                .filter(Objects::nonNull)
                .filter(level -> level.getLevelMin() != null || level.getLevelMax() != null)
                .map(level -> level.getStatus().getDescription() + ":"
                        + (level.getLevelMin() == null ? "?" : level.getLevelMin())
                        + ".."
                        + (level.getLevelMax() == null ? "?" : level.getLevelMax()))
                .collect(Collectors.joining("|"));
    }

    /**
     * A null result array gives "-". Otherwise results are keyed by status, so a later result with
     * the same status replaces an earlier one. The first status in ranked order that has a result
     * is printed as "parameter:value". For example, results A=5 WARNING and B=9 CRITICAL give
     * "B:9" if the ranking lists CRITICAL ahead of WARNING. An empty array also ends in "-".
     */
    private String getWorstMultiValueResult(DatabaseAlert alert) {
        final AlertResult[] alertResults = alert.getParameterResults();
        if (alertResults == null) {
            return "-";
        }
        final Map<AlertStatus, AlertResult> resultsMap = new HashMap<>();
        for (AlertResult alertResult : alertResults) {
            resultsMap.put(alertResult.getStatus(), alertResult);
        }
        return Arrays.stream(AlertStatus.getRankedStatus())
                .filter(resultsMap::containsKey)
                .map(resultsMap::get)
                .map(matchingResult -> matchingResult.getParameterName() + ":" + matchingResult.getValue())
                .findFirst()
                .orElse("-");
    }

    /**
     * Copies the run's time, value, description, status and result set into a new history entry.
     * Contactees are added only when the acknowledge evaluation passes and notifications exist;
     * unlike sendNotifications, the performance licence is not checked here.
     */
    private AlertHistoryEntry createAlertHistoryEntry(DatabaseAlert alert,
                                                      DatabaseAlertExecutionResults results,
                                                      AlertNotificationCollection notifies) {
        AlertHistoryEntry historyEntry = new AlertHistoryEntry(alert);

        historyEntry.setTimeStamp(results.getTimeOfExecution());

        historyEntry.setValue(results.getResultValue());

        historyEntry.setDescription(results.getResultDescription());

        historyEntry.setStatus(results.getStatus());

        // add the results
        historyEntry.setResults(results.getResultSet());

        AlertStatus status = results.getStatus();

        if (AlertNotificationUtils.sendNotificationAckEvaluate(alert.getAcknowledgeType(), status.mapToNewStatus()) && (notifies.getNotificationCount() > 0)) {
            AlertStatus[] statuses = AlertStatus.getRankedStatus();
            // Contactees get one line per ranked status that has a notification with recipients.
            // For example, emails a and b plus a CNS contact of type X with config id 3 give
            // "<status>: a,b,X|3" followed by a newline.
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < statuses.length; i++) {

                AlertNotification notification = notifies.getNotification(statuses[i]);
                if (notification != null) {

                    String[] contactEmails = notification.getEmailAddresses();
                    List<CNSContact> cnsContacts = List.of();
                    // CNS recipients require CNS to be enabled and a valid Platform Connect
                    // licence, and are filtered by current channel config ids like the CSV row.
                    if (isCNSFeatureEnabled() && hasValidPCLicense()) {
                        List<Integer> configIds = cnsDataExchangeService.getCNSChannels()
                                .stream()
                                .map(CNSChannel::getConfigId)
                                .collect(Collectors.toList());
                        cnsContacts = notification.getCnsContacts()
                                .stream()
                                .filter(contact -> Objects.nonNull(contact) && isConfigIdPresent(contact.getConfigId(), configIds))
                                .collect(Collectors.toUnmodifiableList());
                    }

                    // The status label and the closing newline are written only when there is at
                    // least one recipient, so a notification without recipients leaves no line.
                    if (!ArrayUtils.isEmpty(contactEmails) || !cnsContacts.isEmpty()) {
                        buf.append(statuses[i].toString());
                        buf.append(": ");
                    }
                    if (!ArrayUtils.isEmpty(contactEmails)) {
                        String emailRecipients = ArrayUtils.delimit(contactEmails, ",");
                        buf.append(emailRecipients);
                    }

                    // The comma is needed only when both email and CNS recipients follow each
                    // other on the same line.
                    if (!ArrayUtils.isEmpty(contactEmails) && !cnsContacts.isEmpty()) {
                        buf.append(',');
                    }

                    if (!cnsContacts.isEmpty()) {
                        String cnsRecipients = cnsContacts
                                .stream()
                                .map(contact -> contact.getServiceType() + "|" + contact.getConfigId())
                                .collect(Collectors.joining(","));
                        buf.append(cnsRecipients);
                    }

                    if (!ArrayUtils.isEmpty(contactEmails) || !cnsContacts.isEmpty()) {
                        buf.append('\n');
                    }
                }
            }
            // With no recipient lines at all, contactees stay unset rather than becoming an empty
            // string.
            if (buf.length() > 0)
                historyEntry.setContactees(buf.toString());
        }
        return historyEntry;
    }

    /**
     * Compares the task's results with the alert's previous per-parameter statuses. A new contact
     * cache is made per run, so contacts for a status are fetched at most once within it.
     */
    private boolean processAlertSomeResults(AlertSupport taskOrEvent, DatabaseAlert alert, AlertNotificationTrigger notificationTrigger,
                                         AlertStatusHistory oldHistory, AlertStatusHistory newHistory, DatabaseAlertExecutionResults results,
                                         AlertNotificationCollection notifies) {

        Map<String, AlertStatus> expectedParameterResults = getParameterStatusMap(alert);

        Map<AlertStatus, List<Contact>> contactsByStatus = new HashMap<>();

        boolean alertStateChanged = isAlertStatusChanged(alert, notificationTrigger, oldHistory, newHistory, results,
                notifies, contactsByStatus, expectedParameterResults, taskOrEvent.getResults());

        return alertStateChanged;
    }

    /**
     * Records a single synthetic result with no parameter and no value, carrying the support's
     * no-results message and status.
     */
    private boolean processAlertNoResults(AlertSupport support, DatabaseAlert alert, DatabaseAlertExecutionResults results,
                                          AlertNotificationCollection notifies, boolean isEventBased) {

        AlertStatus status = support.getStatusForNoResultsReturned();

        results.addResult(new AlertResult(null, null, support.getNoResultsReturnedMessage(), status));

        // an UNKNOWN status never counts as a change; event-based alerts always count as changed otherwise
        boolean alertStatusChanged = (status != AlertStatus.UNKNOWN && (alert.getStatus() != status || isEventBased));

        // This reads the trigger stored on the alert, not the resolved one, so an alert relying on
        // the repository default trigger gets no notification here. A status with no contacts also
        // produces none.
        if (alertStatusChanged && alert.getAlertNotificationTrigger() == AlertNotificationTrigger.STATUS_CHANGED) {
            List<Contact> contacts = getContactsForAlertStatus(alert, status);
            if (!contacts.isEmpty()) {
                notifies.addNotification(new AlertNotification(status, contacts));
            }
        }

        return alertStatusChanged;
    }

    /**
     * A run becomes BROKEN. It counts as a change only when the previous status was something
     * else. A repeated BROKEN run still notifies under the STATUS_NOT_NORMAL trigger, while other
     * triggers stay silent. The results are marked broken with the error in every case.
     */
    private boolean processBrokenAlert(AlertSupport support, DatabaseAlert alert, AlertNotificationTrigger notificationTrigger,
                                    DatabaseAlertExecutionResults results, AlertNotificationCollection notifies) {

        boolean sendNotification = false;
        boolean isAlertStatusChanged = false;

        AlertStatus newStatus = AlertStatus.BROKEN;
        AlertStatus oldStatus = alert.getStatus();

        if (oldStatus != newStatus) {

            sendNotification = true;
            isAlertStatusChanged = true;

        } else if (notificationTrigger == AlertNotificationTrigger.STATUS_NOT_NORMAL) {

            sendNotification = true;
        }

        if (sendNotification) {

            List<Contact> contacts = getContactsForAlertStatus(alert, newStatus);
            // The broken notification carries the alert error and is added only when the BROKEN
            // level has contacts.
            if (!contacts.isEmpty()) {
                BrokenAlertNotification notification = new BrokenAlertNotification(
                    support.getAlertError(),
                    contacts
                );
                notifies.addNotification(notification);
            }
        }

        results.setAsBroken(support.getAlertError());

        return isAlertStatusChanged;
    }

    /**
     * Same sequence as processAlertTask, without the connection-failure check or the broken path,
     * and always with the base notification collection. An empty result set is treated as
     * event-based, so any non-UNKNOWN status counts as a change even if it equals the previous
     * status.
     */
    @Override
    public void processEventBasedAlert(AlertSupport support) {

        LOGGER.debug("Processing {}", support);

        DatabaseAlert alert = support.getDatabaseAlert();

        // determine the trigger
        AlertNotificationTrigger trigger = alert.getAlertNotificationTrigger();
        if (trigger == null) {

            trigger = alert.getDatabase().getRepository().getDefaultAlertNotificationTrigger();
        }

        // grab the current status history
        AlertStatusHistory oldHistory = alertService.getAlertStatusHistory(alert);

        // make a new history for updating - we will use oldHistory for processing logic
        // since it represents the alert before we ran it
        AlertStatusHistory newHistory = new AlertStatusHistory(alert.getAlertId(), alert.getDatabaseId());

        // save results on the alert
        DatabaseAlertExecutionResults results = new DatabaseAlertExecutionResults(alert, support.getTimeOfExecution());

        boolean allResults = support.includeAllResultsInNotification();
        AlertNotificationCollection notifies = new AlertNotificationCollection(support, results, allResults);

        boolean alertStateChanged = false;

        List<AlertResult> allResultStates = support.getResults();
        if (allResultStates == null || allResultStates.isEmpty()) {

            alertStateChanged = processAlertNoResults(support, alert, results, notifies, true);

        } else {

            // evaluate all the results to determine if the status changed and if we should send notification
            alertStateChanged = prepareEventAlertResults(support, trigger, oldHistory, newHistory, results, notifies);
        }
        if (alertStateChanged || alert.getLastChange() == 0) {

            results.setAlertChanged(true);
        }

        LOGGER.debug("Updating Repository with results of {}", support);

        boolean updateSucceeded = updateDatabaseAlert(results, newHistory);

        if (updateSucceeded) {

            AlertHistoryEntry historyEntry = createAlertHistoryEntry(alert, results, notifies);

            saveAlertHistory(alert, historyEntry);

            sendNotifications(alert, notifies, results);
        }
    }

    /**
     * Event counterpart of processAlertSomeResults, taking the alert from the support object
     * instead of a separate argument.
     */
    private boolean prepareEventAlertResults(
        AlertSupport support,
        AlertNotificationTrigger notificationTrigger,
        AlertStatusHistory oldHistory,
        AlertStatusHistory newHistory,
        DatabaseAlertExecutionResults results,
        AlertNotificationCollection notifies
    ) {

        Map<AlertStatus, List<Contact>> contactsByStatus = new HashMap<>();
        DatabaseAlert alert = support.getDatabaseAlert();
        Map<String, AlertStatus> expectedParameterResults = getParameterStatusMap(alert);

        return isAlertStatusChanged(alert, notificationTrigger, oldHistory, newHistory, results,
            notifies, contactsByStatus, expectedParameterResults, support.getResults());
    }

    /**
     * Writes only a timestamp and description to the history entry; the repository log entry
     * carries no throwable, so it has no stack trace.
     */
    private void processDatabaseConnectionError(AlertSupport support) {

        DatabaseAlert alert = support.getDatabaseAlert();
        MonitoredDatabase db = alert.getDatabase();

        AlertHistoryEntry historyEntry = new AlertHistoryEntry(alert);

        historyEntry.setTimeStamp(support.getTimeOfExecution());

        String descr = "No execution due to connection error: " + support.getDatabaseConnectionError();

        historyEntry.setDescription(descr);

        saveAlertHistory(alert, historyEntry);

        // add a repository log entry
        String message = "The alert [" + alert.getAlertName() + "] failed to run against "
            + "database [" + db.getName()
            + "] due to the connection error: " + support.getDatabaseConnectionError();
        addErrorToRepositoryLog(db, null, message);
    }

    /**
     * Builds the "expected" status per parameter from the alert's state before this run.
     * Multi-value alerts map each parameter name to its last status; a null or empty parameter
     * array gives an empty map, so every result is later compared with NORMAL. Single-value alerts
     * use a null key, which HashMap allows and which matches results with no parameter name.
     */
    private Map<String, AlertStatus> getParameterStatusMap(DatabaseAlert alert) {

        Map<String, AlertStatus> map = new HashMap<>();
        if (alert.getAlertReturnsMultipleResults()) {

            AlertResult[] results = alert.getParameterResults();
            if (results != null && results.length > 0) {

                for (int r = 0; r < results.length; ++r) {

                    map.put(results[r].getParameterName(), results[r].getStatus());
                }
            }

        } else {

            map.put(null, alert.getStatus());
        }

        return map;
    }

    /**
     * Looks up the level configured for the status and loads that level's contacts. A missing
     * level map, missing level or empty contact id gives an immutable empty list. A non-numeric
     * contact id makes Integer.valueOf throw NumberFormatException.
     */
    @NotNull
    private List<Contact> getContactsForAlertStatus(DatabaseAlert alert, AlertStatus status) {

        String contactId = null;
        Map<AlertStatus, AlertLevel> alertLevels = alert.getAlertLevelMap();
        if (alertLevels != null) {

            AlertLevel level = alertLevels.get(status);
            if (level != null) {

                contactId = level.getContactId();
            }
        }

        if (!StringUtils.isEmpty(contactId)) {

            return contactManagementService.getContacts(Integer.valueOf(contactId));

        } else {

            return List.of();
        }
    }

    /**
     * Turns any exception from the repository write into false, after logging it to SLF4J and to
     * the repository log. Callers use this result to skip history and notifications.
     */
    private boolean updateDatabaseAlert(DatabaseAlertExecutionResults results, AlertStatusHistory oldHistory) {

        DatabaseAlert alert = results.getDatabasAlert();

        try {
            alertService.updateDatabaseAlert(results, oldHistory);
            return true;

        } catch (Exception e) {

            String message = "Error writing alert results to Repository for " + alert;

            LOGGER.error(message, e);

            addErrorToRepositoryLog(alert.getDatabase(), e, message);
        }

        return false;
    }

    /**
     * Failures are logged but not rethrown, so a history write error does not stop the
     * notifications that follow.
     */
    private void saveAlertHistory(DatabaseAlert alert, AlertHistoryEntry historyEntry) {

        try {
            // save the entry to the repository
            Repository repository = alert.getDatabase().getRepository();
            alertService.saveAlertHistory(repository, historyEntry);

        } catch (Exception e) {

            String message = "Error writing alert history to Repository for " + alert;
            LOGGER.error(message, e);
            addErrorToRepositoryLog(alert.getDatabase(), e, message);
        }
    }

    /**
     * Builds an ERROR entry whose message is the reason, followed by ": " and the throwable when
     * one is given, with the stack trace attached. Its own failures, including a null database,
     * are caught and only logged, so error reporting never throws.
     */
    private void addErrorToRepositoryLog(MonitoredDatabase db, Throwable t, String reason) {

        try {
            // create the log entry
            RepositoryLogEntry logEntry = new RepositoryLogEntry();

            logEntry.setContext(db.getName());

            logEntry.setLevel(RepositoryLogLevel.ERROR);

            String message = "";
            if (reason != null) {

                message = reason;
            }

            if (t != null) {

                message += ": " + t;
            }

            logEntry.setMessage(message);

            logEntry.setModule("AlertPostProcessor");

            if (t != null) {

                logEntry.setStackTrace(t);
            }

            // add the entry
            repoLogService.addRepositoryLogEntry(logEntry);

        } catch (Exception e) {

            LOGGER.error("Error writing Repository log entry from AlertPostProcessor", e);
        }
    }

    /**
     * Adds every result to the run's results and compares its status with the previous status of
     * its parameter, defaulting to NORMAL for parameters not seen before. For example, previous
     * {A: WARNING} and results A=WARNING, B=CRITICAL leave A unchanged, but B differs from NORMAL,
     * so the method returns true. Notifications are grouped per status through addNotification.
     */
    private boolean isAlertStatusChanged(DatabaseAlert alert,
                                         AlertNotificationTrigger notificationTrigger,
                                         AlertStatusHistory oldHistory,
                                         AlertStatusHistory newHistory,
                                         DatabaseAlertExecutionResults results,
                                         AlertNotificationCollection notifies,
                                         Map<AlertStatus, List<Contact>> contactsByStatus,
                                         Map<String, AlertStatus> expectedParameterResults,
                                         List<AlertResult> allResultStates) {

        boolean isAlertStatusChanged = false;
        // now walk through all result states so we can build notification collection.
        // along the way, we build the notifications and determine the overall alert status
        // and whether the overall status changed.
        for (AlertResult mrs : allResultStates) {

            String param = mrs.getParameterName();
            AlertStatus newStatus = mrs.getStatus();

            results.addResult(mrs);  // add to the results collection

            AlertStatus expectedStatus = Objects.requireNonNullElse(expectedParameterResults.get(param), AlertStatus.NORMAL);
            boolean isResultStatusChanged = newStatus != expectedStatus;

            isAlertStatusChanged = isAlertStatusChanged || isResultStatusChanged;

            // NORMAL results are considered only under STATUS_CHANGED. Under the other triggers a
            // return to NORMAL neither notifies nor enters the new history.
            if (newStatus != AlertStatus.NORMAL || notificationTrigger == AlertNotificationTrigger.STATUS_CHANGED) {

                // we have to send a notification if...
                boolean sendNotification = false;

                // Trigger values without a case leave sendNotification false, though the status
                // history below is still updated.
                switch (notificationTrigger) {

                    // 1) this is an additional status we have not visited yet OR
                    case STATUS_NOT_VISITED:

                        // Notifies only the first time this parameter reaches this status,
                        // according to the history from before the run.
                        if (!oldHistory.getHasBeenAtStatus(param, newStatus)) {

                            sendNotification = true;
                        }

                        break;

                    // 2) the status has changed OR
                    case STATUS_CHANGED:

                        sendNotification = isResultStatusChanged;

                        break;

                    // 3) the status is not normal
                    case STATUS_NOT_NORMAL:

                        sendNotification = true;

                        break;
                }

                // add this to the status history for this param
                List<AlertStatus> newStatusList = oldHistory.getStatusList(param);
                if (!newStatusList.contains(newStatus)) {

                    newStatusList.add(newStatus);
                }

                newHistory.updateStatusList(param, newStatusList);

                // add a notification for this result so we can group them later
                if (sendNotification) {

                    addNotification(alert, mrs, notifies, contactsByStatus);
                }
            }
        }

        // if this is a multi-value alert and at previous execution, it was not in "normal" state but now
        // it does not return that parameter, we treat that as a normal status.
        if (alert.getAlertReturnsMultipleResults() && notificationTrigger == AlertNotificationTrigger.STATUS_CHANGED) {
            for (Map.Entry<String, AlertStatus> entry : expectedParameterResults.entrySet()) {
                AlertStatus expectedStatus = entry.getValue();
                if (expectedStatus != AlertStatus.NORMAL) {
                    if (allResultStates.stream().noneMatch(r -> r.getParameterName().equals(entry.getKey()))) {
                        isAlertStatusChanged = true;
                        AlertResult alertResult = new AlertResult(entry.getKey(), null, null, AlertStatus.NORMAL);
                        addNotification(alert, alertResult, notifies, contactsByStatus);
                    }
                }
            }
        }
        return isAlertStatusChanged;
    }

    /**
     * Keeps one notification per status: the first result with a status creates it, using contacts
     * from the per-run cache, and later results are appended. Unlike the no-results and broken
     * paths, a notification is created even when the contact list is empty.
     */
    private void addNotification(DatabaseAlert alert, AlertResult result, AlertNotificationCollection notifies,
                                 Map<AlertStatus, List<Contact>> contactsByStatus) {
        AlertStatus status = result.getStatus();

        AlertNotification notify = notifies.getNotification(status);
        if (notify == null) {

            // get the contacts for the status
            List<Contact> recipients = contactsByStatus.get(status);
            if (recipients == null) {

                recipients = getContactsForAlertStatus(alert, status);
                contactsByStatus.put(status, recipients);
            }

            notify = new AlertNotification(status, recipients);
            notifies.addNotification(notify);
        }
        notify.addResult(result);
    }

    /**
     * Reports an unexpected failure both to SLF4J and to the repository log of the support's
     * database.
     */
    @Override
    public void logProcessingError(AlertSupport support, Exception e) {

        LOGGER.error("Error processing {}", support, e);

        addErrorToRepositoryLog(support.getDatabase(), e, "Unexpected error processing " + support);
    }

    /**
     * Every service field starts null and must be set through these setters before any processing
     * or event method runs; none is checked for null.
     */
    public void setAlertService(AlertManagementService alertService) {

        this.alertService = alertService;
    }

    public void setContactManagementService(ContactManagementService contactManagementService) {

        this.contactManagementService = contactManagementService;
    }

    public void setRepositoryLogService(RepositoryLogService repoLogService) {

        this.repoLogService = repoLogService;
    }

    public void setAlertNotificationMessenger(AlertNotificationMessenger notificationMessenger) {

        this.notificationMessenger = notificationMessenger;
    }

    public void setRepoManager(RepositoryManager repoManager) {

        this.repoManager = repoManager;
    }

    public void setAlertScheduleService(AlertBlackoutService alertScheduleService) {
        this.alertScheduleService = alertScheduleService;
    }

    public void setAlertGroupService(AlertGroupService alertGroupService) {
        this.alertGroupService = alertGroupService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setCnsDataExchangeService(CNSDataExchangeService cnsDataExchangeService) {
        this.cnsDataExchangeService = cnsDataExchangeService;
    }

    public void setPlatformConnectOnboardService(PlatformConnectOnboardService platformConnectOnboardService) {
        this.platformConnectOnboardService = platformConnectOnboardService;
    }

    public void setLicenseInfoService(LicenseInformationService licenseInfoService) {
        this.licenseInfoService = licenseInfoService;
    }

    /**
     * Only OraclePdbMoveEvent is handled; any other event is ignored. An alert matches when its
     * template lists the event's canonical class name and it is enabled.
     */
    @Override public void processApplicationEvent(final ApplicationEvent applicationEvent) {
        // runs the enabled event-based alerts of the owner repository that match the event type,
        // unless they are in a blackout period

        if (applicationEvent instanceof OraclePdbMoveEvent) {
            OraclePdbMoveEvent pdbMoveEvent = (OraclePdbMoveEvent) applicationEvent;
            Repository repositoryToProcess = repoManager.getRepositoryForRepoOwner();
            if (repositoryToProcess == null) {
                LOGGER.warn("Repository not accessible while processing event-based alert: {}", applicationEvent);
                return;
            }
            Alert[] alerts = alertService.getNonSchedulableAlerts(repositoryToProcess);
            for (Alert alert : alerts) {
                AlertTemplateView template = alert.getTemplate();
                String className = applicationEvent.getClass().getCanonicalName();
                if (template.getEventClasses().contains(className) && alert.isEnabled()) {
                    DatabaseAlert[] databaseAlerts = alert.getDatabaseAlerts();
                    for (DatabaseAlert da : databaseAlerts) {
                        MonitoredDatabase db = da.getDatabase();
                        // Only database alerts on the moved database, with alerting enabled and a
                        // performance licence, are run.
                        if (db.getId().intValue() == pdbMoveEvent.getDatabaseId() && db.isAlertingEnabled() && db.getLicenseStatus().isLicensedForPerformance()) {
                            // The database passed to the support object is looked up again from
                            // the owner repository by the event's id, alongside the database alert
                            // that matched.
                            MonitoredDatabase monitoredDatabase = repositoryToProcess.getDatabaseById(pdbMoveEvent.getDatabaseId());
                            if (alertIsNotInBlackoutPeriod(da)) {
                                processEventBasedAlert(new OraclePdbMoveAlertSupport(
                                    pdbMoveEvent.getNewCdb(), applicationEvent.getTimestamp(), da, monitoredDatabase));
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Inverts the blackout check so the caller reads as a positive condition.
     */
    private boolean alertIsNotInBlackoutPeriod(DatabaseAlert da) {
        return !alertScheduleService.isAlertInBlackoutPeriod(da);
    }
}
