/*
 * Holds a fixed set of link strings plus a label-to-URL map, which are assembled through the
 * nested Builder and then exposed read-only through getters. Callers get a Builder from builder(),
 * call any subset of the setters in any order, and finish with build(); fields left unset stay
 * null. Each field carries a FreemarkerVariable annotation giving a display name and description.
 * The notification entry also adds a template snippet that walks the map as label/url pairs.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

import java.util.Collections;
import java.util.Map;

public final class AlertLinksFMC {
    @FreemarkerVariable(displayName = "Alert Status", description = "View alert status URL")
    private final String alertStatus;

    @FreemarkerVariable(displayName = "Alert Trends", description = "Link to DB trends in the 1 day time frame of the alert")
    private final String alertTrends;

    @FreemarkerVariable(displayName = "Alert History", description = "Link to alert history for that instance")
    private final String alertHistory;

    @FreemarkerVariable(displayName = "Instance Alerts", description = "Link to the alerts for that instance")
    private final String instanceAlerts;

    /**
     * The codeSnippet iterates this map's entries, so keys act as labels and values as URLs; entry
     * order follows the map supplied to setNotification.
     */
    @FreemarkerVariable(displayName = "Notification", description = "Notification links", codeSnippet = "[#list links.notification as label, url]\n[=label]: [=url]\n[/#list]")
    private final Map<String, String> notification;

    /**
     * Copies the builder's current values, so later setter calls on the same Builder do not affect
     * an instance already built.
     */
    private AlertLinksFMC(Builder builder) {
        alertStatus = builder.alertStatus;
        notification = builder.notification;
        alertTrends = builder.alertTrends;
        instanceAlerts = builder.instanceAlerts;
        alertHistory = builder.alertHistory;
    }

    public String getAlertStatus() {
        return alertStatus;
    }

    public String getAlertTrends() {
        return alertTrends;
    }

    public String getAlertHistory() {
        return alertHistory;
    }

    public String getInstanceAlerts() {
        return instanceAlerts;
    }

    public Map<String, String> getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "AlertLinksFMC{" +
                "alertStatus='" + alertStatus + '\'' +
                ", alertTrends='" + alertTrends + '\'' +
                ", alertHistory='" + alertHistory + '\'' +
                ", instanceAlerts='" + instanceAlerts + '\'' +
                ", notification=" + notification +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String alertStatus;
        private Map<String, String> notification;
        private String alertTrends;
        private String instanceAlerts;
        private String alertHistory;

        private Builder() {
        }

        public Builder setAlertStatus(final String alertStatus) {
            this.alertStatus = alertStatus;
            return this;
        }

        public Builder setAlertTrends(final String alertTrends) {
            this.alertTrends = alertTrends;
            return this;
        }

        public Builder setInstanceAlerts(final String instanceAlerts) {
            this.instanceAlerts = instanceAlerts;
            return this;
        }

        public Builder setAlertHistory(final String alertHistory) {
            this.alertHistory = alertHistory;
            return this;
        }

        /**
         * Stores a read-only view rather than a copy: template code cannot modify it, but changes
         * the caller later makes to the original map stay visible. A null map makes
         * Collections.unmodifiableMap throw NullPointerException, so skip this setter to leave
         * notification null.
         */
        public Builder setNotification(final Map<String, String> map) {
            this.notification = Collections.unmodifiableMap(map);
            return this;
        }

        public AlertLinksFMC build() {
            return new AlertLinksFMC(this);
        }
    }
}
