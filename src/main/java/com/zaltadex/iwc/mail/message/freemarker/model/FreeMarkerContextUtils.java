/*
 * Builds the FreeMarker model objects used to render alert email notifications, either from real
 * alert data or from request values and placeholders for previews. The two alert transforms share
 * commonDatabaseAlertTransform for name, time, group and parameters. They then add status,
 * severity and result rows from one notification or from a collection of execution results.
 * Database, link, threshold and meter group conversions fill the other parts of the context, while
 * preview and default contexts mix request parameters, an optional alert and fixed sample values
 * so a template can be rendered without a real execution. Null inputs mostly yield empty builders,
 * lists or maps.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.notification.AlertNotification;
import com.zaltadex.iwc.alerts.notification.AlertNotificationCollection;
import com.zaltadex.iwc.alerts.notification.BrokenAlertNotification;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomPropertyValue;
import com.zaltadex.iwc.mail.message.freemarker.AlertParameters;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.waittime.meter.MeterGroup;

import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FreeMarkerContextUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(FreeMarkerContextUtils.class);

	/**
	 * User-defined parameter keys dropped by getUserParameters, so these keys never appear among
	 * the alert parameters exposed to templates.
	 */
	private static final Set<String> forbiddenParameters =
			Set.of("UNITS", "CONNECTION", "SQL", "NOTIFY_ALL_RESULTS", "METRIC", "METRIC_CATEGORY",
					"COMPARISON_STATISTIC", "COMPARISON_PERCENT");

	/**
	 * Shown in place of a user parameter whose value is null or empty.
	 */
	private static final String PARAM_VALUE_MISSING = "<Not Specified>";
	/**
	 * Status message used when an alert is broken, or its results are absent, and no error text is
	 * available.
	 */
	private static final String ERROR_NOT_REPORTED = "Error not reported";

	/**
	 * Renders the last run time as weekday, month name, two-digit day, year and 24-hour clock
	 * time.
	 */
	private static final DateTimeFormatter EXECUTION_TIME_FORMAT = DateTimeFormatter
			.ofPattern("EEEE - MMMM dd, yyyy HH:mm:ss");

	/**
	 * Request parameter names, down to CUSTOM_DESCRIPTION, are read only by getAlertPreviewContext
	 * through getParameter.
	 */
	private static final String ALERT_NAME = "alertName";
	private static final String SEVERITY = "severity";
	private static final String HIGH_MIN = "highMin";
	private static final String HIGH_MAX = "highMax";
	private static final String MEDIUM_MIN = "mediumMin";
	private static final String MEDIUM_MAX = "mediumMax";
	private static final String LOW_MIN = "lowMin";
	private static final String LOW_MAX = "lowMax";
	private static final String INFO_MIN = "infoMin";
	private static final String INFO_MAX = "infoMax";
	private static final String NOTIFICATION_TEXT = "alertDescription";
	private static final String UNITS = "units";
	private static final String CUSTOM_DESCRIPTION = "DESCRIPTION";
	/**
	 * Sample error text placed in the preview status message when the requested severity is
	 * BROKEN.
	 */
	private static final String BROKEN_ALERT_STATUS_MESSAGE =
			"java.sql.SQLSyntaxErrorException: (conn = 7800) You have an error in your SQL syntax;";

	private FreeMarkerContextUtils() {
	}

	/**
	 * Builds the alert model for one notification. Status is set from the notification, falling
	 * back to UNKNOWN, before the early return, so even an over-allocated or incomplete call
	 * reports a status. Results, description and severity are filled only when licenses are not
	 * over-allocated and both alert and notification are present.
	 */
	static AlertFMC databaseSingleResultTransform(AlertNotification alertNotification, DatabaseAlert alert,
			AlertGroup alertGroup, Map<String, String> resourceParameters, boolean alertLicenseOverAllocated) {
		AlertFMC.Builder alertFMCBuilder = commonDatabaseAlertTransform(alert, alertGroup, resourceParameters,
				alertLicenseOverAllocated);
		alertFMCBuilder.setStatus(alertStatusTransform(alertNotification));
		alertFMCBuilder.setSingleAlert(false);

		if (alertLicenseOverAllocated || alert == null || alertNotification == null) {
			return alertFMCBuilder.build();
		}

		AlertTemplateView alertTemplate = alert.getAlertTemplate();
		// Multi-return templates turn each value of the result map into a row, with the template's
		// multiple label as category; a null map gives no rows.
		if (alertTemplate != null && alertTemplate.isMultipleReturn()) {
			String multipleLabel = alertTemplate.getMultipleLabel();
			Collection alertResultList = alertNotification.getResultMap() != null ?
					alertNotification.getResultMap().values() : List.of();
			alertFMCBuilder.setResults(getResults(alert, alertResultList, multipleLabel));
		} else {
			// Otherwise only the result the notification returns for a null key is used,
			// categorised by the alert's result description; when absent the result list is empty
			// rather than null.
			String resultDescription = alert.getResultDescription();
			AlertResult alertResult = alertNotification.getResult(null);
			alertFMCBuilder.setResults(alertResult != null ? getResults(alert, List.of(alertResult), resultDescription)
					: Collections.emptyList());
		}

		alertFMCBuilder.setDescription(alert.getAlertDescription());
		alertFMCBuilder.setSeverity(alertNotification.getAlertStatus());

		return alertFMCBuilder.build();
	}

	/**
	 * Builds the alert model for a collection of notifications of one alert. Unlike the single
	 * variant, status and singleAlert are set only after both inputs are checked, so a null
	 * collection or alert returns just the common fields. The status value comes from the alert's
	 * own status, while the message depends on the collection's execution results.
	 */
	static AlertFMC databaseMultiResultTransform(AlertNotificationCollection alertNotificationCollection,
			DatabaseAlert alert, AlertGroup alertGroup, Map<String, String> resourceParameters,
			boolean alertLicenseOverAllocated) {
		AlertFMC.Builder alertFMCBuilder = commonDatabaseAlertTransform(alert, alertGroup, resourceParameters,
				alertLicenseOverAllocated);

		if (alertNotificationCollection == null || alert == null) {
			return alertFMCBuilder.build();
		}

		alertFMCBuilder.setStatus(alertStatusTransform(alertNotificationCollection.getExecutionResults(),
				alert.getStatus()));
		alertFMCBuilder.setSingleAlert(true);

		if (alertLicenseOverAllocated) {
			return alertFMCBuilder.build();
		}

		alertFMCBuilder.setDescription(alert.getAlertDescription());
		// Rows follow the execution results' sorted order and all share the template's multiple
		// label as category, which is null without a template. Severity is the highest status
		// across the collection.
		String multipleLabel = alert.getAlertTemplate() == null ? null : alert.getAlertTemplate().getMultipleLabel();
		Collection alertResultList = alertNotificationCollection.getExecutionResults() == null ? List.of() :
				alertNotificationCollection.getExecutionResults().getSortedResults();

		alertFMCBuilder.setResults(getResults(alert, alertResultList, multipleLabel));
		alertFMCBuilder.setSeverity(alertNotificationCollection.getHighestStatus());
		return alertFMCBuilder.build();
	}

	/**
	 * Converts a monitored database into the instance model; a null database gives an empty model.
	 * A null type becomes the UNKNOWN type string, and a missing meter group holder becomes an
	 * empty meter group model through getMeterGroup.
	 */
	static DatabaseInstanceFMC databaseInstanceTransform(MonitoredDatabase database) {
		if (database == null) {
			return DatabaseInstanceFMC.builder().build();
		}
		return DatabaseInstanceFMC.builder()
				.setId(database.getId())
				.setDatabaseType(database.getDatabaseType() == null ? DatabaseType.UNKNOWN.getString() : database.getDatabaseType().getString())
				.setIpAddress(database.getIPAddress())
				.setHostname(database.getHostName())
				.setPort(database.getPort())
				.setName(database.getName())
				.setDatabaseVersion(database.getDatabaseVersionAsString())
				.setDatabaseFullType(database.getDatabaseTypeAndVersionAsString())
				.setStatus(getMeterGroup(database.getDatabaseMeterGroup() == null ? null : database.getDatabaseMeterGroup().getMeterGroup()))
				.build();
	}

	/**
	 * Builds the links model. The instance alert list, alert details and trend links need the
	 * alert's database id and stay unset without it. The trend link carries the last run rounded
	 * to the start of its day as epoch milliseconds, so all runs on the same day give the same
	 * trend URL. The alert status link is always the parameters' URL, and notification links fall
	 * back to an empty map when licenses are over-allocated or none exist.
	 */
	static AlertLinksFMC alertLinksTransform(AlertParameters alertParameters) {
		if (alertParameters == null) {
			return AlertLinksFMC.builder().build();
		}
		DatabaseAlert databaseAlert = alertParameters.getDatabaseAlert();
		AlertLinksFMC.Builder alertLinksFMCBuilder = AlertLinksFMC.builder();
		if (databaseAlert != null && databaseAlert.getDatabaseId() != null) {
			int databaseId = databaseAlert.getDatabaseId();
			long alertExecutionTimeInMillis = DateTimeUtils
					.zdtToMillis(DateTimeUtils.roundToBeginningOfDay(databaseAlert.getLastRun()));
			String alertTemplateId = databaseAlert.getAlertId();

			// Example: base URL B, database 5 and alert id A give B/ng/alerts?dbId=5 and
			// B/ng/alerts/details?dbId=5&alertId=A.
			String baseUrl = ServerInfoUtils.getUrl();
			String alertListUrl = baseUrl + "/ng/alerts?dbId=" + databaseId;
			String alertDetailsUrl = String.format("%s/ng/alerts/details?dbId=%s&alertId=%s", baseUrl, databaseId, alertTemplateId);
			String alertTrendsUrl = String.format("%s/database.iwc?db_id=%d&dType=8&dId=%d",
					baseUrl, databaseId, alertExecutionTimeInMillis);

			alertLinksFMCBuilder.setInstanceAlerts(alertListUrl);
			alertLinksFMCBuilder.setAlertHistory(alertDetailsUrl);
			alertLinksFMCBuilder.setAlertTrends(alertTrendsUrl);
		}

		Map<String, String> alertNotificationLinks = Map.of();
		if (!alertParameters.isLicensesOverAllocated()
				&& alertParameters.getAlertNotificationCollection() != null
				&& alertParameters.getAlertNotificationCollection().getNotificationLinks() != null) {
			alertNotificationLinks = alertParameters.getAlertNotificationCollection().getNotificationLinks();
		}
		alertLinksFMCBuilder.setAlertStatus(alertParameters.getUrl())
				.setNotification(alertNotificationLinks);

		return alertLinksFMCBuilder.build();
	}

	/**
	 * Returns the alert's user-defined parameters keyed by display label, or an empty map without
	 * an alert or template. Forbidden keys are dropped, and each remaining key is replaced by the
	 * template's label when one exists. Null or empty values become the not-specified marker.
	 * Example: {SQL=x, T=""} with label T to Limit yields {Limit=<Not Specified>}.
	 * Collectors.toMap throws IllegalStateException if two keys end up with the same label.
	 */
	public static Map<String, String> getUserParameters(DatabaseAlert databaseAlert) {
		if (databaseAlert == null || databaseAlert.getAlertTemplate() == null) {
			return Map.of();
		}
		Map<String, String> userParameterLabels = MapUtils.emptyIfNull(
				databaseAlert.getAlertTemplate().getUserParameterLabels());
		return MapUtils.emptyIfNull(databaseAlert.getUserDefinedParameters()).entrySet().stream()
				.filter(param -> !forbiddenParameters.contains(param.getKey()))
				.map(param -> {
					String key = userParameterLabels.getOrDefault(param.getKey(), param.getKey());
					String value = StringUtils.isEmpty(param.getValue()) ? PARAM_VALUE_MISSING : param.getValue();
					return ImmutablePair.of(key, value);
				}).collect(Collectors.toMap(ImmutablePair::getLeft, ImmutablePair::getRight));
	}

	/**
	 * Maps one notification to a status model whose value is the status description, or UNKNOWN
	 * when the notification or its status is null. Only a BROKEN status, compared by id, gets a
	 * message. That message is the error text of a BrokenAlertNotification, or the not-reported
	 * text when that text is empty or the notification is another type.
	 */
	private static AlertStatusFMC alertStatusTransform(AlertNotification alertNotification) {
		AlertStatus alertStatus = alertNotification != null && alertNotification.getAlertStatus() != null
				? alertNotification.getAlertStatus() : AlertStatus.UNKNOWN;
		AlertStatusFMC.Builder alertStatusFMCBuilder = AlertStatusFMC.builder()
				.setValue(alertStatus.getDescription());

		if (alertStatus.getId() == AlertStatus.BROKEN.getId()) {
			String alertStatusMessage = "";
			if (alertNotification instanceof BrokenAlertNotification) {
				alertStatusMessage = ((BrokenAlertNotification) alertNotification).getAlertErrorAsString();
			}
			alertStatusFMCBuilder.setMessage(StringUtils.isEmpty(alertStatusMessage) ? ERROR_NOT_REPORTED : alertStatusMessage);
		}
		return alertStatusFMCBuilder.build();
	}

	/**
	 * Status model for a collection: the value is the alert's status description, or null. Missing
	 * execution results always produce the not-reported message, even for a healthy alert.
	 * Otherwise a message is added only when the results report the alert as broken, using their
	 * error text or the not-reported fallback.
	 */
	private static AlertStatusFMC alertStatusTransform(DatabaseAlertExecutionResults notificationExecutionResults, AlertStatus alertStatus) {
		AlertStatusFMC.Builder alertStatusFMCBuilder = AlertStatusFMC.builder()
				.setValue(alertStatus == null ? null : alertStatus.getDescription());

		if (notificationExecutionResults == null) {
			alertStatusFMCBuilder.setMessage(ERROR_NOT_REPORTED);
			return alertStatusFMCBuilder.build();
		}
		if (notificationExecutionResults.isAlertBroken()) {
			String alertStatusMessage = notificationExecutionResults.getAlertErrorAsString();
			alertStatusFMCBuilder.setMessage(StringUtils.isEmpty(alertStatusMessage) ? ERROR_NOT_REPORTED : alertStatusMessage);
		}
		return alertStatusFMCBuilder.build();
	}

	/**
	 * Fills the fields both alert transforms share and returns the builder for them to complete; a
	 * null alert leaves it empty, group included. Name, formatted last run, multi-return flag,
	 * comment text and group are always set. When licenses are over-allocated, both parameter maps
	 * are explicitly empty and thresholds, type and value stay unset, so templates see no alert
	 * details.
	 */
	private static AlertFMC.Builder commonDatabaseAlertTransform(DatabaseAlert databaseAlert, AlertGroup alertGroup,
			Map<String, String> resourceParameters, boolean alertLicenseOverAllocated) {
		AlertFMC.Builder alertFMCBuilder = AlertFMC.builder();
		if (databaseAlert == null) {
			return alertFMCBuilder;
		}

		alertFMCBuilder.setGroup(AlertGroupFMC.of(alertGroup));

		String executionTime = DateTimeUtils.zdtFromMillis(databaseAlert.getLastRun()).format(EXECUTION_TIME_FORMAT);
		boolean multiReturn = databaseAlert.getAlertTemplate() != null && databaseAlert.getAlertTemplate().isMultipleReturn();

		alertFMCBuilder.setName(databaseAlert.getAlertName());
		alertFMCBuilder.setExecutionTime(executionTime);
		alertFMCBuilder.setMultiReturn(multiReturn);
		alertFMCBuilder.setNotificationText(databaseAlert.getAlertComment());

		if (alertLicenseOverAllocated) {
			alertFMCBuilder.setAlertParameters(Collections.emptyMap());
			alertFMCBuilder.setResourceParameters(Collections.emptyMap());
		} else {
			alertFMCBuilder.setAlertParameters(getUserParameters(databaseAlert));
			alertFMCBuilder.setResourceParameters(MapUtils.emptyIfNull(resourceParameters));
			alertFMCBuilder.setThresholds(getThresholds(databaseAlert.getAlertLevelMap()));
			alertFMCBuilder.setType(databaseAlert.getAlertTemplate() == null ? null : databaseAlert.getAlertTemplate()
					.getName());
			alertFMCBuilder.setValue(databaseAlert.getResultValue());
		}

		return alertFMCBuilder;
	}

	/**
	 * Maps each result to a row model in the collection's iteration order. Description, parameter
	 * name, status and value come from the result, but label and units come from the alert, so
	 * they are the same on every row. The category is whatever the caller passes, and a null
	 * collection gives an empty list.
	 */
	private static List<AlertResultFMC> getResults(DatabaseAlert databaseAlert, Collection<AlertResult> results,
			String category) {
		if (results == null) {
			return List.of();
		}

		return results.stream()
				.map(result ->
						AlertResultFMC.builder()
								.setDescription(result.getDescription())
								.setParameterName(result.getParameterName())
								.setStatus(result.getStatus() == null ? null : result.getStatus().getDescription())
								.setValue(result.getValue())
								.setLabel(databaseAlert.getResultType() == null ? null : databaseAlert.getResultType().getLabel())
								.setUnits(databaseAlert.getReturnUnits())
								.setCategory(category)
								.build()
				).collect(Collectors.toList());

	}

	/**
	 * Converts a meter group; null gives a model with id 0 and no name or state. The id comes from
	 * getGroup() and the group name from name().
	 */
	private static MeterGroupFMC getMeterGroup(MeterGroup meterGroup) {
		if (meterGroup == null) {
			return MeterGroupFMC.builder().build();
		}
		return MeterGroupFMC.builder()
				.setId(meterGroup.getGroup())
				.setGroupName(meterGroup.name())
				.setState(meterGroup.getState())
				.build();
	}

	/**
	 * Converts the alert's level map into threshold rows, skipping null entries and the BROKEN
	 * level. Rows are sorted by level in reverse of its natural ordering, whatever the map's
	 * order; a null map yields an empty list.
	 */
	private static List<AlertLevelFMC> getThresholds(Map<AlertStatus, AlertLevel> alertLevelMap) {
		if (alertLevelMap == null) {
			return List.of();
		}
		return alertLevelMap.values().stream()
				.filter(Objects::nonNull)
				.filter(level -> level.getStatus() != AlertStatus.BROKEN)
				.map(alertLevel -> AlertLevelFMC.builder()
						.setLevel(alertLevel.getStatus())
						.setLevelMax(alertLevel.getLevelMax())
						.setLevelMin(alertLevel.getLevelMin())
						.build()).sorted(Comparator.comparing(AlertLevelFMC::getLevel).reversed())
				.collect(Collectors.toList());
	}

	/**
	 * Flattens custom properties into name-to-text pairs, joining each property's values with a
	 * comma and space; for example, Env with values prod and eu becomes Env=prod, eu. A null list
	 * gives an empty map. The result is unmodifiable, and toUnmodifiableMap throws on duplicate
	 * names or on null keys or values.
	 */
	public static Map<String, String> transformCustomProperties(List<DatabaseCustomProperty> customProperties) {
		return Optional.ofNullable(customProperties).orElseGet(Collections::emptyList)
				.stream().collect(Collectors.toUnmodifiableMap(DatabaseCustomProperty::getName,
						p -> p.getValues().stream()
								.map(DatabaseCustomPropertyValue::getValue)
								.collect(Collectors.joining(", "))));
	}

	/**
	 * Builds a preview context from request parameters and an optional alert. The alert and
	 * instance parts come from the preview builders, while links and the default subject and body
	 * are fixed placeholders; custom properties are converted from the list passed in.
	 */
	public static AlertFreeMarkerContext getPreviewContextFromParameters(
			Map<String, String[]> parameters,
			DatabaseAlert databaseAlert,
			List<DatabaseCustomProperty> dbCustomProperties) {
		return AlertFreeMarkerContext.of(
				new AlertFMC(getAlertPreviewContext(parameters, databaseAlert)),
				new DatabaseInstanceFMC(getDatabaseInstancePreviewContext(databaseAlert)),
				getAlertLinksFMCDefaultContext().build(),
				getDpaDefaultFMCContext().build(),
				false,
				transformCustomProperties(dbCustomProperties));
	}

	/**
	 * Returns a fully populated sample context with fixed values for every alert, instance and
	 * link field, so a template can be rendered with no alert or database at all; only custom
	 * properties come from the caller.
	 */
	public static AlertFreeMarkerContext getDefaultContext(List<DatabaseCustomProperty> dbCustomProperties) {
		return AlertFreeMarkerContext.of(
				AlertFMC.builder()
						.setName("Alert name")
						.setType("Program")
						.setDescription("User description")
						.setValue("Alert value")
						.setExecutionTime("1st Jan 007")
						.setSeverity(AlertStatus.INACTIVE)
						.setMultiReturn(true)
						.setResults(List.of(AlertResultFMC.builder()
								.setValue("11")
								.setStatus("LOW")
								.setParameterName("Parameter name")
								.setCategory("Table")
								.setLabel("Alert result type label")
								.setUnits("Parasec")
								.setDescription("Description")
								.build()))
						.setThresholds(List.of(AlertLevelFMC.builder()
								.setLevel(AlertStatus.HIGH)
								.setLevelMin(1.1d)
								.setLevelMax(13.8)
								.build()))
						.setNotificationText("User defined text for alert")
						.setAlertParameters(Map.of("Key", "Value"))
						.setResourceParameters(Map.of("Key", "Value"))
						.setGroup(AlertGroupFMC.of(new AlertGroup("1", "Alert Group", DatabaseType.ORACLE, "Description")))
						.setStatus(AlertStatusFMC.builder().setValue("Normal").setMessage("This is normal!").build())
						.setSingleAlert(true)
						.build(),
				DatabaseInstanceFMC.builder()
						.setId(11)
						.setDatabaseType("ORACLE")
						.setIpAddress("203.0.113.111")
						.setHostname("DPA-HOSTNAME")
						.setDatabaseVersion("12.0.2000.8")
						.setDatabaseFullType("Azure SQL DB Elastic Standard")
						.setPort("5432")
						.setName("ORACLE DB NAME")
						.setStatus(MeterGroupFMC.builder()
								.setId(-1)
								.setState("IDLE")
								.setGroupName("Meter Group Name")
								.build())
						.build(),
				getAlertLinksFMCDefaultContext().build(),
				getDpaDefaultFMCContext().build(),
				false,
				transformCustomProperties(dbCustomProperties));
	}

	/**
	 * Placeholder links shared by the preview and default contexts; each call returns a fresh
	 * builder.
	 */
	private static AlertLinksFMC.Builder getAlertLinksFMCDefaultContext() {
		return AlertLinksFMC.builder()
				.setNotification(Map.of("Label", "URL"))
				.setAlertStatus("https://www.vendor.example/")
				.setInstanceAlerts("https://www.vendor.example/")
				.setAlertHistory("https://www.vendor.example/")
				.setAlertTrends("https://www.vendor.example/");
	}

	/**
	 * Placeholder subject and body shared by the preview and default contexts.
	 */
	private static DpaDefaultFMC.Builder getDpaDefaultFMCContext() {
		return DpaDefaultFMC.builder()
				.setSubject("Dpa default subject")
				.setBody("Dpa default body");
	}

	/**
	 * Builds the preview alert model. Units prefer the alert's return units, then the UNITS
	 * request parameter, then an empty string. Template type, multi-return flag, value and one
	 * sample result need the alert's template and return type, while description, execution time
	 * and user parameters need only the alert.
	 */
	private static AlertFMC.Builder getAlertPreviewContext(Map<String, String[]> parameters, DatabaseAlert databaseAlert) {
		AlertFMC.Builder alertFMCBuilder = AlertFMC.builder();
		String resultUnits = databaseAlert != null && databaseAlert.getReturnUnits() != null
				? databaseAlert.getReturnUnits()
				: StringUtils.isEmpty(getParameter(parameters, UNITS)) ? "" : getParameter(parameters, UNITS);

		if (databaseAlert != null) {
			AlertTemplateView alertTemplate = databaseAlert.getAlertTemplate();
			if (alertTemplate != null) {
				boolean multipleReturn = alertTemplate.isMultipleReturn();
				alertFMCBuilder.setType(alertTemplate.getName())
						.setMultiReturn(multipleReturn);
				AlertResultType alertResultType = alertTemplate.getReturnType();
				// Value joins the return type description and units with a space, so description
				// Time and units ms give "Time ms", and no units leaves a trailing space. The
				// sample row's category is the template's multiple label for multi-return
				// templates.
				if (alertResultType != null) {
					alertFMCBuilder
							.setValue(alertResultType.getDescription() + " " + resultUnits)
							.setResults(List.of(AlertResultFMC.builder()
									.setValue(alertResultType.getDescription())
									.setStatus("Alert result status")
									.setParameterName("Alert result parameter name")
									.setCategory(multipleReturn ? alertTemplate.getMultipleLabel() : "Alert result category")
									.setLabel(alertResultType.getLabel())
									.setUnits(resultUnits)
									.setDescription("Alert result description")
									.build()));
				}
			}
			// A non-empty DESCRIPTION request parameter overrides the alert's own description.
			alertFMCBuilder.setDescription(StringUtils.isEmpty(getParameter(parameters, CUSTOM_DESCRIPTION))
							? databaseAlert.getAlertDescription()
							: getParameter(parameters, CUSTOM_DESCRIPTION))
					.setExecutionTime(DateTimeUtils.zdtFromMillis(databaseAlert.getLastRun()).format(EXECUTION_TIME_FORMAT))
					.setAlertParameters(getUserParameters(databaseAlert));
		}

		// Severity and status are set only when fromString returns a status. BROKEN gets the
		// sample SQL error as its message, and any other status gets a generic one.
		AlertStatus severity = AlertStatus.fromString(getParameter(parameters, SEVERITY));
		if (severity != null) {
			alertFMCBuilder.setSeverity(severity)
					.setStatus(AlertStatusFMC.builder().setValue(severity.getDescription())
							.setMessage(AlertStatus.BROKEN == severity ? BROKEN_ALERT_STATUS_MESSAGE : "Alert status message")
							.build());
		}

		// The name always comes from the request, even when an alert is given. All four
		// thresholds, from HIGH to INFO, are always present in that order, and bounds missing from
		// the request or not numeric become null.
		return alertFMCBuilder
				.setName(getParameter(parameters, ALERT_NAME))
				.setThresholds(List.of(
						AlertLevelFMC.builder()
								.setLevel(AlertStatus.HIGH)
								.setLevelMax(parseThreshold(getParameter(parameters, HIGH_MAX)))
								.setLevelMin(parseThreshold(getParameter(parameters, HIGH_MIN)))
								.build(),
						AlertLevelFMC.builder()
								.setLevel(AlertStatus.MEDIUM)
								.setLevelMax(parseThreshold(getParameter(parameters, MEDIUM_MAX)))
								.setLevelMin(parseThreshold(getParameter(parameters, MEDIUM_MIN)))
								.build(),
						AlertLevelFMC.builder()
								.setLevel(AlertStatus.LOW)
								.setLevelMax(parseThreshold(getParameter(parameters, LOW_MAX)))
								.setLevelMin(parseThreshold(getParameter(parameters, LOW_MIN)))
								.build(),
						AlertLevelFMC.builder()
								.setLevel(AlertStatus.INFO)
								.setLevelMax(parseThreshold(getParameter(parameters, INFO_MAX)))
								.setLevelMin(parseThreshold(getParameter(parameters, INFO_MIN)))
								.build()))
				.setNotificationText(StringUtils.isEmpty(getParameter(parameters, NOTIFICATION_TEXT))
						? ""
						: getParameter(parameters, NOTIFICATION_TEXT))
				.setResourceParameters(Map.of("Alert resource parameter key", "Alert resource parameter value"))
				.setGroup(AlertGroupFMC.of(new AlertGroup("1", "Alert Group", DatabaseType.ORACLE, "Group Description")))
				.setSingleAlert(true);
	}

	/**
	 * Copies the alert's database into a preview instance builder, using UNKNOWN for a missing
	 * type; unlike databaseInstanceTransform it sets no meter group status. Without an alert or
	 * database the builder is empty.
	 */
	private static DatabaseInstanceFMC.Builder getDatabaseInstancePreviewContext(DatabaseAlert databaseAlert) {
		if (databaseAlert != null && databaseAlert.getDatabase() != null) {
			MonitoredDatabase database = databaseAlert.getDatabase();
			DatabaseType databaseType = database.getDatabaseType() == null ? DatabaseType.UNKNOWN : database.getDatabaseType();
			return DatabaseInstanceFMC.builder()
					.setId(database.getId())
					.setName(database.getName())
					.setDatabaseType(databaseType.getString())
					.setDatabaseVersion(database.getDatabaseVersionAsString())
					.setDatabaseFullType(database.getDatabaseTypeAndVersionAsString())
					.setIpAddress(database.getIPAddress())
					.setHostname(database.getHostName())
					.setPort(database.getPort());
		}
		return DatabaseInstanceFMC.builder();
	}

	/**
	 * Parses a threshold bound, returning null when the text is null or not a number. A null
	 * argument makes parseDouble throw a NullPointerException, so every absent bound is also
	 * logged as an error with its stack trace.
	 */
	private static Double parseThreshold(String threshold) {
		try {
			return Double.parseDouble(threshold);
		} catch (Exception e) {
			LOGGER.error("Cannot parse threshold value. Parsed value: {}", threshold, e);
			return null;
		}
	}

	/**
	 * Returns the first value of a multi-valued request parameter, or null when the map is null or
	 * the parameter is absent or has no values; extra values are ignored.
	 */
	private static String getParameter(Map<String, String[]> parameters, String parameter) {
		if (parameters == null) {
			return null;
		}

		if (parameters.get(parameter) == null || parameters.get(parameter).length <= 0) {
			return null;
		}
		return parameters.get(parameter)[0];
	}
}
