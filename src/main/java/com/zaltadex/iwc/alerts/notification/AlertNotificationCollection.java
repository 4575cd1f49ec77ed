/*
 * Gathers the per-status notifications of one database alert run, keeping at most one notification
 * per AlertStatus and the most critical status seen so far. The constructor takes the alert and
 * links from an AlertSupport, along with the execution results, and addNotification then fills the
 * map. The recipient getters merge recipients across every stored notification, deduplicating
 * emails by value and SNMP and SNS-type contacts by id.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.link.RawDpaLink;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public class AlertNotificationCollection {
    private DatabaseAlert databaseAlert;

    private Map<String, String> notificationLinks;

    private List<RawDpaLink> rawDpaLinks;

    private DatabaseAlertExecutionResults executionResults;

    /**
     * Only stored and returned by includeAllResultsInNofication; nothing here reads it.
     */
    private boolean includeAllResults;

    /**
     * Null until the first addNotification call.
     */
    private AlertStatus highestStatus;

    /**
     * A HashMap, so every getter that walks the values visits them in no defined order.
     */
    private final Map<AlertStatus, AlertNotification> notificationMap = new HashMap<>();

    /**
     * Leaves every field null; toString needs databaseAlert to be set.
     */
    private AlertNotificationCollection() {}

    public AlertNotificationCollection(AlertSupport alertSupport, DatabaseAlertExecutionResults executionResults, boolean includeAllResults) {
        databaseAlert = alertSupport.getDatabaseAlert();
        this.executionResults = executionResults;
        notificationLinks = alertSupport.getNotificationLinks();
        rawDpaLinks = alertSupport.getDpaRawLinks();
        this.includeAllResults = includeAllResults;
    }

    public DatabaseAlert getDatabaseAlert() {
        return databaseAlert;
    }

    public AlertStatus getHighestStatus() {
        return highestStatus;
    }

    public Map<String, String> getNotificationLinks() {
        return notificationLinks;
    }

    @NotNull
    public List<RawDpaLink> getRawDpaLinks() {
        return rawDpaLinks;
    }

    public DatabaseAlertExecutionResults getExecutionResults() {
        return executionResults;
    }

    public boolean includeAllResultsInNofication() {
        return includeAllResults;
    }

    public int getNotificationCount() {
        return notificationMap.size();
    }

    /**
     * Emails are already lowercased per notification, so the set also folds case variants
     * together; each call builds a new set.
     */
    public Collection<String> getUniqueEmailAddresses() {
        Set<String> emailAddresses = new HashSet<>();
        for (AlertNotification alertNotification : notificationMap.values()) {
            for (String email : alertNotification.getEmailAddresses()) {
                emailAddresses.add(email);
            }
        }

        return emailAddresses;
    }

    /**
     * Keeps the first contact met for each id; because HashMap order is not fixed, which object
     * wins among contacts with equal ids is not fixed either. The returned values view belongs to
     * a fresh local map.
     */
    public Collection<SnmpContact> getUniqueSnmpContacts() {
        Map<Integer, SnmpContact> contactMap = new HashMap<>();
        for (AlertNotification alertNotification : notificationMap.values()) {
            for (SnmpContact snmpContact : alertNotification.getSNMPContacts()) {
                if (!contactMap.containsKey(snmpContact.getId())) {
                    contactMap.put(snmpContact.getId(), snmpContact);
                }
            }
        }

        return contactMap.values();
    }

    /**
     * Same id-based merge as getUniqueSnmpContacts, applied to the SNS-type contacts.
     */
    public Collection<CNSContact> getUniqueCnsContacts() {
        Map<Integer, CNSContact> contactMap = new HashMap<>();
        for (AlertNotification alertNotification : notificationMap.values()) {
            for (CNSContact cnsContact : alertNotification.getCnsContacts()) {
                if (!contactMap.containsKey(cnsContact.getId())) {
                    contactMap.put(cnsContact.getId(), cnsContact);
                }
            }
        }

        return contactMap.values();
    }

    /**
     * A notification whose status is already stored replaces the earlier one. highestStatus only
     * moves when the new status is more critical, so adding A and then a less critical B leaves A,
     * and replacing a status never lowers it.
     */
    public void addNotification(AlertNotification alertNotification) {
        AlertStatus alertStatus = alertNotification.getAlertStatus();
        notificationMap.put(alertStatus, alertNotification);

        if (highestStatus == null || alertStatus.isMoreCritical(highestStatus)) {
            highestStatus = alertStatus;
        }
    }

    public AlertNotification getNotification(AlertStatus alertStatus) {
        return notificationMap.get(alertStatus);
    }

    /**
     * Copies the current values into a new array in map order.
     */
    public AlertNotification[] getAlertNotifications() {
        Collection<AlertNotification> alertNotifications = notificationMap.values();
        return alertNotifications.toArray(new AlertNotification[alertNotifications.size()]);
    }

    /**
     * Needs databaseAlert and its database to be non-null.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("alertName", databaseAlert.getAlertName())
            .append("database", databaseAlert.getDatabase().getName())
            .append("notificationCount", getNotificationCount())
            .toString();
    }
}
