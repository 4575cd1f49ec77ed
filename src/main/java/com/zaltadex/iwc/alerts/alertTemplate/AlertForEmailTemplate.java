/*
 * Immutable, serializable value that pairs an alert id and name with the id of an email template;
 * equality compares all three fields, while the hash uses only two of them.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class AlertForEmailTemplate implements Serializable {

    private static final long serialVersionUID = -1683343827499661414L;

    private final int alertId;
    @NotNull
    private final String name;
    private final long templateId;

    public AlertForEmailTemplate(int alertId, @NotNull String name, long templateId) {
        this.alertId = alertId;
        this.name = name;
        this.templateId = templateId;
    }

    public int getAlertId() {
        return alertId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public long getTemplateId() {
        return templateId;
    }

    @Override
    public String toString() {
        return "AlertForEmailTemplateDTO{" +
                "alertId=" + alertId +
                ", name='" + name + '\'' +
                ", templateId=" + templateId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof means a subclass instance never equals a
        // base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlertForEmailTemplate template = (AlertForEmailTemplate) o;
        return Objects.equals(alertId, template.alertId) &&
                Objects.equals(name, template.name) &&
                Objects.equals(templateId, template.templateId);
    }

    @Override
    public int hashCode() {
        // Only alertId and name are hashed. Objects that are equal under equals share both values,
        // so the hash contract holds, and objects that differ only in templateId land in the same
        // bucket.
        return Objects.hash(alertId, name);
    }
}
