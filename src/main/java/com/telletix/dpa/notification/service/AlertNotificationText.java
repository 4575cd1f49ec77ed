package com.telletix.dpa.notification.service;

import com.telletix.dpa.alert.notification.model.AlertLinkValueContext;
import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.alert.notification.model.AlertResultContext;
import com.telletix.dpa.alert.notification.model.CustomPropertyContext;
import com.telletix.dpa.alert.notification.model.CustomPropertyValueContext;
import com.telletix.dpa.alert.notification.model.result.AlertValueContext;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The plain text of a notification about an alert run, for the channels that take text (webhooks
 * and CNS).
 */
public final class AlertNotificationText {

    private AlertNotificationText() {
    }

    /**
     * One line naming the alert, the database and the overall status.
     */
    @NotNull
    public static String getTitle(@NotNull AlertNotificationContext context) {
        // The status is that of the overall result value, not of the single values that getText
        // lists.
        return "DPA alert [" + context.getAlert().getDefinition().getName() + "] on ["
                + context.getDatabaseInstance().getName() + "]: " + context.getAlert().getResult().getValue().getStatus();
    }

    /**
     * The database, the values with their status, the time of the run, the custom properties of
     * the database and the links, one per line.
     */
    @NotNull
    public static String getText(@NotNull AlertNotificationContext context) {
        StringBuilder text = new StringBuilder();
        AlertResultContext result = context.getAlert().getResult();
        // The leading space goes in here, so units "ms" and value 42 give ", value 42 ms". With no
        // units nothing is appended.
        String units = result.getUnits() == null ? "" : " " + result.getUnits();
        text.append("Database: ").append(context.getDatabaseInstance().getName())
                .append(" (").append(context.getDatabaseInstance().getTypeAndVersion()).append(")\n");
        // With no list of values, the single overall value is reported. Otherwise only the listed
        // values are shown, not the overall one.
        if (result.getValues().isEmpty()) {
            appendValue(text, result.getValue(), units);
        } else {
            for (AlertValueContext value : result.getValues()) {
                // a single-result alert's one value has no parameter name
                if (value.getParameterName() != null) {
                    text.append(value.getParameterName()).append(": ");
                }
                appendValue(text, value, units);
            }
        }
        text.append("Last run: ").append(context.getAlert().getExecutionDetails().getLastRun()).append('\n');
        for (CustomPropertyContext property : context.getCustomProperties()) {
            text.append(property.getName()).append(": ")
                    .append(property.getValues().stream().map(CustomPropertyValueContext::getValue).sorted().collect(Collectors.joining(", ")))
                    .append('\n');
        }
        // Links follow the iteration order of the map.
        for (AlertLinkValueContext link : context.getLinks().values()) {
            text.append(link.getLabel()).append(": ").append(link.getUrl()).append('\n');
        }
        // trim drops the final newline, along with any whitespace at the start of the first line
        // or the end of the last.
        return text.toString().trim();
    }

    /**
     * One line per value: status, then the value with units when present, then the description.
     * Example: "<status>, value 42 ms - <description>".
     */
    private static void appendValue(StringBuilder text, AlertValueContext value, String units) {
        text.append(value.getStatus());
        if (value.getValue() != null) {
            text.append(", value ").append(value.getValue()).append(units);
        }
        if (value.getDescription() != null) {
            text.append(" - ").append(value.getDescription());
        }
        text.append('\n');
    }
}
