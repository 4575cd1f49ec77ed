/*
 * Collects, for one alert status, the active recipients drawn from a contact list and the alert
 * results recorded per parameter name. The constructor sorts the contacts once into email
 * addresses, SNMP contacts and SNS-type contacts. Results are then added one by one and read back
 * either by name or in the order they were added.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class AlertNotification {
    private AlertStatus alertStatus;

    @NotNull
    private String[] emailAddresses = new String[0];

    @NotNull
    private List<SnmpContact> snmpContacts = new ArrayList<>();

    @NotNull
    private List<CNSContact> cnsContacts = new ArrayList<>();

    /**
     * Insertion-ordered, so getResultMap and getParameterNames list parameters in the order
     * addResult first saw them; a repeated name replaces the value but keeps its first position.
     */
    private final Map<String, AlertResult> resultMap = new LinkedHashMap<>();

    /**
     * Leaves alertStatus null and every contact field at its empty default.
     */
    protected AlertNotification() {
    }

    public AlertNotification(AlertStatus alertStatus, @NotNull List<Contact> contacts) {
        this.alertStatus = alertStatus;

        parseContacts(contacts);
    }

    private void parseContacts(@NotNull List<Contact> contacts) {
        if (!contacts.isEmpty()) {
            emailAddresses = contacts.stream()
                .filter(it -> it.getType() == ContactType.EMAIL)
                .filter(it -> it.getStatus() == ContactStatus.ACTIVE)
                .map(it -> ((EmailContact) it).getEmail().toLowerCase(Locale.ROOT))
                .distinct()
                .toArray(String[]::new);

            snmpContacts = contacts.stream()
                .filter(it -> it.getType() == ContactType.SNMP)
                .filter(it -> it.getStatus() == ContactStatus.ACTIVE)
                .map(SnmpContact.class::cast)
                .collect(Collectors.toUnmodifiableList());

            cnsContacts = contacts.stream()
                    .filter(it -> it.getType() == ContactType.SNS)
                    .filter(it -> it.getStatus() == ContactStatus.ACTIVE)
                    .map(CNSContact.class::cast)
                    .collect(Collectors.toUnmodifiableList());
        }
    }

    public AlertStatus getAlertStatus() {
        return alertStatus;
    }

    /**
     * Returns the field array itself, not a copy.
     */
    public String[] getEmailAddresses() {
        return emailAddresses;
    }

    @NotNull
    public List<SnmpContact> getSNMPContacts() {
        return snmpContacts;
    }

    public List<CNSContact> getCnsContacts() {
        return cnsContacts;
    }

    public void addResult(AlertResult result) {
        resultMap.put(result.getParameterName(), result);
    }

    public AlertResult getResult(String parameterName) {
        return resultMap.get(parameterName);
    }

    public Map<String, AlertResult> getResultMap() {
        return resultMap;
    }

    public Collection<String> getParameterNames() {
        return resultMap.keySet();
    }
}
