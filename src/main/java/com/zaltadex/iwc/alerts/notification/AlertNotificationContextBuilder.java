/*
 * Builds the notification context for one database alert: the alert definition, execution details
 * and results, the monitored database instance, a map of evaluated links and the database's custom
 * properties. buildAlertContext is the single entry point, and each private getter fills one part.
 * Alert statuses and types are converted to the context model's types via mapToNewStatus and
 * toNewType. Raw string result values are parsed according to the result type, and DpaLinkService
 * turns link definitions into labels and URLs.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateStatus;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.telletix.dpa.alert.domain.AlarmLevel;
import com.telletix.dpa.alert.domain.AlertReturnCardinality;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.notification.model.AlertContext;
import com.telletix.dpa.alert.notification.model.AlertDefinitionContext;
import com.telletix.dpa.alert.notification.model.AlertExecutionDetailsContext;
import com.telletix.dpa.alert.notification.model.AlertGroupContext;
import com.telletix.dpa.alert.notification.model.AlertLinkValueContext;
import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.alert.notification.model.AlertResultContext;
import com.telletix.dpa.alert.notification.model.CustomPropertyContext;
import com.telletix.dpa.alert.notification.model.CustomPropertyValueContext;
import com.telletix.dpa.alert.notification.model.DatabaseInstanceContext;
import com.telletix.dpa.alert.notification.model.result.AlarmLevelAlertValueContext;
import com.telletix.dpa.alert.notification.model.result.AlertValueContext;
import com.telletix.dpa.alert.notification.model.result.BooleanAlertValueContext;
import com.telletix.dpa.alert.notification.model.result.NumericAlertValueContext;
import com.telletix.dpa.alert.notification.model.result.StatusAlertValueContext;
import com.telletix.dpa.alert.notification.model.status.AlertStatusAlarmThresholdContext;
import com.telletix.dpa.alert.notification.model.status.AlertStatusBooleanThresholdContext;
import com.telletix.dpa.alert.notification.model.status.AlertStatusNumericThresholdContext;
import com.telletix.dpa.alert.notification.model.status.AlertStatusThresholdContext;
import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.link.DpaLink;
import com.telletix.dpa.link.DpaLinkService;
import com.telletix.dpa.link.DpaLinkValue;
import com.telletix.dpa.link.RawDpaLink;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertNotificationContextBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(AlertNotificationContextBuilder.class);

    /**
     * Used only for ALARMLEVEL thresholds; statuses missing from it fall back to NORMAL in
     * getThresholds.
     */
    private static final Map<AlertStatus, AlarmLevel> ALERT_STATUS_ALARM_LEVEL_MAP = Map.of(
            AlertStatus.HIGH, AlarmLevel.CRITICAL,
            AlertStatus.MEDIUM, AlarmLevel.WARNING,
            AlertStatus.UNKNOWN, AlarmLevel.UNKNOWN,
            AlertStatus.NORMAL, AlarmLevel.NORMAL);

    /**
     * Each parser maps null to null. Boolean.valueOf yields true only for "true" in any letter
     * case, so "yes" becomes false.
     */
    private final Function<String, Boolean> parseBoolean = s -> s == null ? null : Boolean.valueOf(s);
    /**
     * Input is uppercased with Locale.ROOT, so "medium" matches MEDIUM; a name with no matching
     * constant makes valueOf throw IllegalArgumentException.
     */
    private final Function<String, AlertStatus> parseAlertStatus = s -> s == null ? null : AlertStatus.valueOf(s.toUpperCase(Locale.ROOT));
    private final Function<String, AlarmLevel> parseAlarmLevel = s -> s == null ? null : AlarmLevel.valueOf(s.toUpperCase(Locale.ROOT));

    /**
     * The only dependency; it evaluates both the raw links and the four fixed links added in
     * getAlertLinksContext.
     */
    private final DpaLinkService dpaLinkService;

    public AlertNotificationContextBuilder(DpaLinkService dpaLinkService) {
        this.dpaLinkService = dpaLinkService;
    }

    /**
     * Expects the collection's raw link list and execution results to be non-null, since both are
     * dereferenced without checks.
     */
    public AlertNotificationContext buildAlertContext(DatabaseAlert databaseAlert,
                                                      AlertNotificationCollection notificationCollection,
                                                      List<AlertGroup> groups,
                                                      List<DatabaseCustomProperty> customProperties) {

        return new AlertNotificationContext(
                getAlertContext(databaseAlert, notificationCollection, groups),
                getDatabaseInstanceContext(databaseAlert),
                getAlertLinksContext(databaseAlert, notificationCollection.getRawDpaLinks()),
                getCustomPropertiesContext(customProperties));
    }

    /**
     * Null or empty input gives an empty set, and a property with null values gets an empty value
     * set. Both sets are unmodifiable and drop equal duplicates.
     */
    private Set<CustomPropertyContext> getCustomPropertiesContext(List<DatabaseCustomProperty> customProperties) {
        if (CollectionUtils.isEmpty(customProperties)) {
            return Set.of();
        }
        return customProperties.stream().map(prop -> new CustomPropertyContext(prop.getId(),
                prop.getName(),
                prop.getDescription(),
                (prop.getValues() == null) ?
                        Set.of() : prop.getValues().stream().map(it -> new CustomPropertyValueContext(it.getId(), it.getValue()))
                        .collect(Collectors.toUnmodifiableSet()))).collect(Collectors.toUnmodifiableSet());
    }

    private Map<DpaLink, AlertLinkValueContext> getAlertLinksContext(DatabaseAlert databaseAlert,
                                                                     List<RawDpaLink> rawDpaLinks) {
        // The EnumMap keeps entries in DpaLink declaration order and holds one entry per link
        // kind.
        var result = new EnumMap<DpaLink, AlertLinkValueContext>(DpaLink.class);

        // Raw links go in first, so the four fixed links added below overwrite any raw link of the
        // same kind.
        rawDpaLinks.forEach(link -> result.put(link.getDpaLink(), getLinkContext(dpaLinkService.evaluateLink(link))));

        final Integer dbId = databaseAlert.getDatabaseId();
        // A non-numeric alert id becomes -1; because NumberFormat parses only a leading number,
        // "12" and "12x" both give 12.
        final int alertId = parseNumber(databaseAlert.getAlertId()).map(Number::intValue).orElse(-1);
        // The trends link points at the start of the day of the last run, so a run at 14:30 maps
        // to midnight of that day.
        final long eventTimeInMillis = DateTimeUtils.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(databaseAlert.getLastRun()));

        // Each fixed link gets the arguments its kind needs: the database id alone, the id plus
        // the parsed alert id, or the id plus the day-start time; the server link takes none.
        result.put(DpaLink.ALERT_AT_INSTANCE, getLinkContext(dpaLinkService.evaluateLink(DpaLink.ALERT_AT_INSTANCE, dbId)));
        result.put(DpaLink.ALERT_DETAIL, getLinkContext(dpaLinkService.evaluateLink(DpaLink.ALERT_DETAIL, dbId, alertId)));
        result.put(DpaLink.TRENDS, getLinkContext(dpaLinkService.evaluateLink(DpaLink.TRENDS, dbId, eventTimeInMillis)));
        result.put(DpaLink.DPA_SERVER, getLinkContext(dpaLinkService.evaluateLink(DpaLink.DPA_SERVER)));

        return result;
    }

    /**
     * Copies the evaluated link kind and label, and stores the link in its toString form.
     */
    private AlertLinkValueContext getLinkContext(DpaLinkValue linkValue) {
        return new AlertLinkValueContext(linkValue.getDpaLink(), linkValue.getLabel(), linkValue.getLink().toString());
    }

    /**
     * A null database type becomes UNKNOWN and a null port stays null; the other fields pass
     * through unchanged.
     */
    private DatabaseInstanceContext getDatabaseInstanceContext(DatabaseAlert databaseAlert) {
        var monitoredDatabase = databaseAlert.getDatabase();
        return new DatabaseInstanceContext(
                monitoredDatabase.getId(),
                monitoredDatabase.getName(),
                monitoredDatabase.getDatabaseType() == null ? DatabaseType.UNKNOWN : monitoredDatabase.getDatabaseType().toNewType(),
                monitoredDatabase.getIPAddress(),
                monitoredDatabase.getHostName(),
                monitoredDatabase.getPort() == null ? null : Integer.valueOf(monitoredDatabase.getPort()),
                monitoredDatabase.getDatabaseVersionAsString(),
                monitoredDatabase.getDatabaseTypeAndVersionAsString());
    }

    private AlertContext getAlertContext(DatabaseAlert databaseAlert,
                                         final AlertNotificationCollection notificationCollection,
                                         List<AlertGroup> groups) {
        return new AlertContext(
                getAlertDefinitionContext(databaseAlert, groups),
                getAlertExecutionDetails(databaseAlert),
                getAlertResults(databaseAlert, notificationCollection)
        );
    }

    /**
     * The summary value uses the template's return type and the alert's overall value, status and
     * description, with no parameter name; the per-parameter list uses the alert's result type
     * instead.
     */
    private AlertResultContext getAlertResults(DatabaseAlert databaseAlert, AlertNotificationCollection notificationCollection) {
        var alertTemplate = databaseAlert.getAlertTemplate();
        return new AlertResultContext(
                databaseAlert.getAlertReturnsMultipleResults() ? AlertReturnCardinality.MULTI : AlertReturnCardinality.SINGLE,
                alertTemplate.getReturnType().toNewType(),
                databaseAlert.getReturnUnits(),
                alertTemplate.getMultipleLabel(),
                getAlertValueContext(null, alertTemplate.getReturnType(), databaseAlert.getResultValue(),
                        databaseAlert.getStatus().mapToNewStatus(),
                        databaseAlert.getResultDescription()),
                getAlertResultValues(databaseAlert, notificationCollection));
    }

    /**
     * A broken alert yields no values. A single-result run gives a one-element list, and List.of
     * throws NullPointerException if that result is null; otherwise the sorted results keep their
     * order.
     */
    private List<AlertValueContext> getAlertResultValues(DatabaseAlert databaseAlert, AlertNotificationCollection notificationCollection) {
        if (notificationCollection.getExecutionResults().isAlertBroken()) {
            return List.of();
        }
        var results = notificationCollection.getExecutionResults().isSingleResult() ?
                List.of(notificationCollection.getExecutionResults().getResult()) :
                notificationCollection.getExecutionResults().getSortedResults();

        return results.stream()
                .map(it -> getAlertValueContext(it.getParameterName(),
                        databaseAlert.getResultType(),
                        it.getValue(),
                        it.getStatus().mapToNewStatus(),
                        it.getDescription()))
                .collect(Collectors.toList());
    }

    /**
     * The raw string is parsed per result type, and a null string gives a null typed value. NUMBER
     * uses parseNumber, so "1,234.5" becomes 1234.5 and unparseable text becomes null after being
     * logged; any other result type throws.
     */
    private AlertValueContext getAlertValueContext(@Nullable String parameterName, AlertResultType resultType, String value,
                                                   AlertStatus status, String description) {
        switch (resultType) {
            case BOOLEAN:
                return new BooleanAlertValueContext(parameterName, parseBoolean.apply(value), status, description);
            case NUMBER:
                return new NumericAlertValueContext(parameterName, parseNumber(value).map(Number::doubleValue).orElse(null), status, description);
            case STATUS:
                return new StatusAlertValueContext(parameterName, parseAlertStatus.apply(value), status, description);
            case ALARMLEVEL:
                return new AlarmLevelAlertValueContext(parameterName, parseAlarmLevel.apply(value), status, description);
            default:
                throw new UnsupportedOperationException("Unknown Alert Return type: " + resultType);
        }
    }

    /**
     * Last run and last change are converted from milliseconds with DateTimeUtils.
     */
    private AlertExecutionDetailsContext getAlertExecutionDetails(DatabaseAlert databaseAlert) {
        return new AlertExecutionDetailsContext(
                DateTimeUtils.zdtFromMillis(databaseAlert.getLastRun()),
                DateTimeUtils.zdtFromMillis(databaseAlert.getLastChange()),
                databaseAlert.getAcknowledgeType()
        );
    }

    /**
     * A blank alert description (null, empty or whitespace) falls back to the template's
     * description.
     */
    private AlertDefinitionContext getAlertDefinitionContext(DatabaseAlert databaseAlert, List<AlertGroup> groups) {
        return new AlertDefinitionContext(
                databaseAlert.getAlertId(),
                databaseAlert.getAlertName(),
                databaseAlert.getAlertTemplate().getName(),
                StringUtils.isNotBlank(databaseAlert.getAlertDescription()) ? databaseAlert.getAlertDescription()
                        : databaseAlert.getAlertTemplate().getDescription(),
                databaseAlert.getAlertComment(),
                getAlertGroups(groups),
                getThresholds(databaseAlert)
        );
    }

    /**
     * A missing template, a missing template status list or an empty level map gives an empty map.
     * Descriptions are keyed by template status, and a null description becomes "".
     * Collectors.toMap throws IllegalStateException if the template lists a status twice, or if
     * two level-map keys map to the same new status. The threshold type follows the alert's result
     * type: NUMBER adds min and max, and ALARMLEVEL adds a level from
     * ALERT_STATUS_ALARM_LEVEL_MAP, so a status mapping to MEDIUM gets WARNING.
     */
    private Map<AlertStatus, AlertStatusThresholdContext> getThresholds(DatabaseAlert databaseAlert) {
        if (databaseAlert == null || databaseAlert.getAlertTemplate() == null
                || databaseAlert.getAlertTemplate().getAlertTemplateStatuses() == null
                || databaseAlert.getAlertLevelMap() == null || databaseAlert.getAlertLevelMap().isEmpty()) {
            return Map.of();
        }

        var mapping = databaseAlert.getAlertTemplate().getAlertTemplateStatuses().stream().collect(
                Collectors.toMap(AlertTemplateStatus::getAlertStatus, it -> Objects.requireNonNullElse(it.getDescription(), ""))
        );

        return databaseAlert.getAlertLevelMap().entrySet().stream().collect(Collectors.toMap(it -> it.getKey().mapToNewStatus(),
                it -> {
                    // The description is looked up by the level's own status, not by the map key,
                    // and is "" when the template has none for it.
                    var alertLevel = it.getValue();
                    switch (databaseAlert.getResultType()) {
                        case BOOLEAN:
                            return new AlertStatusBooleanThresholdContext(alertLevel.getStatus().mapToNewStatus(), mapping.getOrDefault(alertLevel.getStatus(), ""));
                        case NUMBER:
                            return new AlertStatusNumericThresholdContext(alertLevel.getStatus().mapToNewStatus(), mapping.getOrDefault(alertLevel.getStatus(), ""),
                                    alertLevel.getLevelMin(), alertLevel.getLevelMax());
                        case STATUS:
                            return new AlertStatusThresholdContext(alertLevel.getStatus().mapToNewStatus(), mapping.getOrDefault(alertLevel.getStatus(), ""));
                        case ALARMLEVEL:
                            return new AlertStatusAlarmThresholdContext(alertLevel.getStatus().mapToNewStatus(),
                                    mapping.getOrDefault(alertLevel.getStatus(), ""),
                                    ALERT_STATUS_ALARM_LEVEL_MAP.getOrDefault(alertLevel.getStatus().mapToNewStatus(), AlarmLevel.NORMAL));
                        default:
                            throw new UnsupportedOperationException("Unsupported Alert result type: " + databaseAlert.getResultType());
                    }
                }));

    }

    /**
     * Group ids are strings parsed with Integer.parseInt, so a non-numeric id throws
     * NumberFormatException; the list is unmodifiable and keeps input order.
     */
    private List<AlertGroupContext> getAlertGroups(List<AlertGroup> groups) {
        return groups.stream()
                .map(it -> new AlertGroupContext(
                        Integer.parseInt(it.getId()),
                        it.getName(),
                        it.getDescription()
                ))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Parses with US conventions, '.' as the decimal point and ',' for grouping, and reads only
     * the leading number. Null input gives empty without logging; a parse failure is logged at
     * error level and also gives empty.
     */
    private Optional<Number> parseNumber(String value) {
        if (value == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(NumberFormat.getNumberInstance(Locale.US).parse(value));
        } catch (ParseException | NumberFormatException e) {
            LOGGER.error("Could not parse number: {}", value, e);
            return Optional.empty();
        }
    }
}
