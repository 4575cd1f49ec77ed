/*
 * Pairs an alert status string with an optional message; both are set through the nested Builder
 * and read back through getters. The value is stored unchecked, so any text, or null, is accepted
 * even though the annotation describes a fixed set of states.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

public final class AlertStatusFMC {

    @FreemarkerVariable(displayName = "Alert Status Value", description = "Status value of alert. Could be one of following: NORMAL, INFO, LOW, MEDIUM, HIGH, BROKEN, INACTIVE, NOTRUN, UNKNOWN")
    private final String value;

    /**
     * Nothing ties this field to the value field; a message may be set for any status or left null
     * for a BROKEN one.
     */
    @FreemarkerVariable(displayName = "Alert Error Message", description = "Error message when alert value is BROKEN")
    private final String message;

    private AlertStatusFMC(Builder builder) {
        value = builder.value;
        message = builder.message;
    }

    public String getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AlertStatusFMC{" +
                "value='" + value + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String value;
        private String message;

        private Builder() {
        }

        public Builder setValue(final String value) {
            this.value = value;
            return this;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        /**
         * Each call returns a new instance holding the Builder's current pair.
         */
        public AlertStatusFMC build() {
            return new AlertStatusFMC(this);
        }
    }
}
