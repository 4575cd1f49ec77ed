/*
 * Is the root object of a notification: it joins the alert context, the database instance context,
 * the resolved links and the custom properties into four final fields read through getters. Links
 * are looked up by DpaLink, and each entry's value carries that link again. The map and set are
 * kept as passed, not copied, so a caller that changes them after construction changes this
 * context too.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.link.DpaLink;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Everything a webhook or CNS notification about one alert run on one database can show: the
 * alert, the database, the links into the product and the database's custom properties.
 */
public class AlertNotificationContext {

    @NotNull
    private final AlertContext alert;
    @NotNull
    private final DatabaseInstanceContext databaseInstance;
    @NotNull
    private final Map<DpaLink, AlertLinkValueContext> links;
    /**
     * A set, so equality of CustomPropertyContext decides duplicates; that class shows no equals
     * override, so separate objects with the same id both stay.
     */
    @NotNull
    private final Set<CustomPropertyContext> customProperties;

    public AlertNotificationContext(@NotNull AlertContext alert, @NotNull DatabaseInstanceContext databaseInstance,
                                    @NotNull Map<DpaLink, AlertLinkValueContext> links, @NotNull Set<CustomPropertyContext> customProperties) {
        this.alert = alert;
        this.databaseInstance = databaseInstance;
        this.links = links;
        this.customProperties = customProperties;
    }

    @NotNull
    public AlertContext getAlert() {
        return alert;
    }

    @NotNull
    public DatabaseInstanceContext getDatabaseInstance() {
        return databaseInstance;
    }

    @NotNull
    public Map<DpaLink, AlertLinkValueContext> getLinks() {
        return links;
    }

    @NotNull
    public Set<CustomPropertyContext> getCustomProperties() {
        return customProperties;
    }

    @Override
    public String toString() {
        return "AlertNotificationContext{" +
                "alert=" + alert +
                ", databaseInstance=" + databaseInstance +
                ", links=" + links +
                ", customProperties=" + customProperties +
                '}';
    }
}
