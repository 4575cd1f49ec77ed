/*
 * Read-only view of one alert that templates reach through its getters. Each field carries
 * @FreemarkerVariable metadata: display names, descriptions and reusable FTL snippets for
 * documenting the available variables. Instances are created through Builder, whose setters store
 * boolean flags as the strings "true" or "false" and wrap collections in unmodifiable views. A
 * field whose setter is never called stays null.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Context model for the Alert
 */
public final class AlertFMC {

    @FreemarkerVariable(displayName = "Alert name", description = "Alert name")
    private final String alertName;

    @FreemarkerVariable(displayName = "Type", description = "Alert type")
    private final String type;

    @FreemarkerVariable(displayName = "Description", description = "Alert description")
    private final String description;

    @FreemarkerVariable(displayName = "Value", description = "Value that alert was triggered on")
    private final String value;

    @FreemarkerVariable(displayName = "Execution time", description = "Time when the alert was triggered")
    private final String executionTime;

    @FreemarkerVariable(displayName = "Severity", description = "Alert severity")
    private final AlertStatus severity;

    @FreemarkerVariable(displayName = "Multiple results", description = "Alert may contain multiple returned values")
    private final String multiReturn;

    /**
     * In the snippet, the "??" tests keep parameterName and units from failing when they are
     * absent. Each else branch prints a single space instead.
     */
    @FreemarkerVariable(displayName = "Results", description = "Alert execution results", codeSnippet =
            "[#list alert.results as result]\n" +
            "[=result.category]: [#if result.parameterName??][=result.parameterName][#else] [/#if]\n" +
            "   [=result.label]: [=result.value] [#if result.units??][=result.units][#else] [/#if]\n" +
            "   [=result.description]\n" +
            "[/#list]")
    private final List<AlertResultFMC> results;

    /**
     * In the snippet, either bound of a level can be missing, and the snippet prints "N/A" in that
     * case, since AlertLevelFMC stores its bounds as nullable Double values.
     */
    @FreemarkerVariable(displayName = "Thresholds", description = "Alert threshold levels that were crossed",
            codeSnippet = "[#list alert.threshold as t]\n" +
            "Threshold level: [=t.level]\n" +
            " * min: [#if t.levelMin??][=t.levelMin][#else]N/A[/#if]\n" +
            " * max: [#if t.levelMax??][=t.levelMax][#else]N/A[/#if]\n" +
            "[/#list]")
    private final List<AlertLevelFMC> threshold;

    @FreemarkerVariable(displayName = "Alert Notification text", description =
            "Notification text defined in the alert")
    private final String notificationText;

    /**
     * The two-variable list form iterates over the map's key and value pairs.
     */
    @FreemarkerVariable(displayName = "Alert Parameters", description = "Alert parameters", codeSnippet =
            "[#list alert.alertParameters as parameter, value]\n" +
            "[=parameter]: [=value]\n" +
            "[/#list]")
    private final Map<String, String> alertParameters;

    @FreemarkerVariable(displayName = "Resources parameters", description = "Resources parameters",
            codeSnippet =
            "[#list alert.resourceParameters as parameter, value]\n" +
            "[=parameter]: [=value]\n" +
            "[/#list]")
    private final Map<String, String> resourceParameters;

    /**
     * No attributes are given, so displayName and description take their empty-string defaults.
     */
    @FreemarkerVariable
    private final AlertGroupFMC group;

    @FreemarkerVariable
    private final AlertStatusFMC status;

    /**
     * Text "true" or "false" set through setSingleAlert, or null if never set.
     */
    @FreemarkerVariable(displayName = "Single Alert", description = "If true, all multiple result values have been " +
            "sent in a single message. If false, multiple results were triggered separately.")
    private final String singleAlert;

    /**
     * Copies the builder's field references. Later setter calls on the same builder do not change
     * an instance that has already been built. The collections are views, however, so changes the
     * caller makes to the underlying lists or maps still show through.
     */
    AlertFMC(final Builder builder) {
        this.alertName = builder.alertName;
        this.type = builder.type;
        this.value = builder.value;
        this.notificationText = builder.notificationText;
        this.description = builder.description;
        this.executionTime = builder.executionTime;
        this.multiReturn = builder.multiReturn;
        this.severity = builder.severity;
        this.status = builder.status;
        this.results = builder.results;
        this.group = builder.group;
        this.alertParameters = builder.alertParameters;
        this.resourceParameters = builder.resourceParameters;
        this.threshold = builder.threshold;
        this.singleAlert = builder.singleAlert;
    }

    public String getAlertName() {
        return alertName;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getDescription() {
        return description;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public String getMultiReturn() {
        return multiReturn;
    }

    /**
     * Returns the AlertStatus enum itself rather than a text form like the other scalar fields.
     */
    public AlertStatus getSeverity() {
        return severity;
    }

    public AlertStatusFMC getStatus() {
        return status;
    }

    public List<AlertResultFMC> getResults() {
        return results;
    }

    public AlertGroupFMC getGroup() {
        return group;
    }

    public Map<String, String> getAlertParameters() {
        return alertParameters;
    }

    public Map<String, String> getResourceParameters() {
        return resourceParameters;
    }

    public List<AlertLevelFMC> getThreshold() {
        return threshold;
    }

    public String getSingleAlert() {
        return singleAlert;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String alertName;
        private String type;
        private String value;
        private String notificationText;
        private String description;
        private String executionTime;
        private String multiReturn;
        private AlertStatus severity;
        private AlertStatusFMC status;
        private List<AlertResultFMC> results;
        private String singleAlert;
        private AlertGroupFMC group;
        private Map<String, String> alertParameters;
        private Map<String, String> resourceParameters;
        private List<AlertLevelFMC> threshold;

        private Builder() {
        }

        /**
         * Fills the alertName field, which templates read as alert.alertName.
         */
        public Builder setName(final String name) {
            this.alertName = name;
            return this;
        }

        public Builder setType(final String type) {
            this.type = type;
            return this;

        }

        public Builder setValue(final String value) {
            this.value = value;
            return this;
        }

        public Builder setNotificationText(final String notificationText) {
            this.notificationText = notificationText;
            return this;
        }

        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder setExecutionTime(final String executionTime) {
            this.executionTime = executionTime;
            return this;
        }

        /**
         * Turns the flag into "true" or "false" so templates receive text.
         */
        public Builder setMultiReturn(final boolean multiReturn) {
            this.multiReturn = Boolean.toString(multiReturn);
            return this;
        }

        public Builder setSingleAlert(final boolean singleAlert) {
            this.singleAlert = Boolean.toString(singleAlert);
            return this;
        }

        public Builder setSeverity(final AlertStatus severity) {
            this.severity = severity;
            return this;
        }

        public Builder setStatus(final AlertStatusFMC status) {
            this.status = status;
            return this;
        }

        /**
         * Collections.unmodifiableList throws NullPointerException for a null list. The read-only
         * view still reflects later changes the caller makes to the list it passed in.
         */
        public Builder setResults(final List<AlertResultFMC> results) {
            this.results = Collections.unmodifiableList(results);
            return this;
        }

        public Builder setGroup(final AlertGroupFMC group) {
            this.group = group;
            return this;
        }

        /**
         * Same rules as setResults: a null map throws, and the caller's map backs the view.
         */
        public Builder setAlertParameters(final Map<String, String> alertParameters) {
            this.alertParameters = Collections.unmodifiableMap(alertParameters);
            return this;
        }

        public Builder setResourceParameters(final Map<String, String> resourceParameters) {
            this.resourceParameters  = Collections.unmodifiableMap(resourceParameters);
            return this;
        }

        public Builder setThresholds(final List<AlertLevelFMC> thresholds) {
            this.threshold  = Collections.unmodifiableList(thresholds);
            return this;
        }

        /**
         * Performs no validation, so fields that were never set come through as null.
         */
        public AlertFMC build() {
            return new AlertFMC(this);
        }
    }

    @Override
    public String toString() {
        return "AlertFMC{" +
                "alertName='" + alertName + '\'' +
                ", type='" + type + '\'' +
                ", description='" + description + '\'' +
                ", value='" + value + '\'' +
                ", executionTime='" + executionTime + '\'' +
                ", severity=" + severity +
                ", multiReturn=" + multiReturn +
                ", results=" + results +
                ", threshold=" + threshold +
                ", notificationText='" + notificationText + '\'' +
                ", alertParameters=" + alertParameters +
                ", resourceParameters=" + resourceParameters +
                ", group=" + group +
                ", status=" + status +
                ", singleAlert=" + singleAlert +
                '}';
    }

}
