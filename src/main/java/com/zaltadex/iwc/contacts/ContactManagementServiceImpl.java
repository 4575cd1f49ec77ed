/*
 * Serves contacts and contact groups from a ContactDao and announces every save through a message
 * publisher, both set by setters that must run before use. Reads pass null to the DAO for the full
 * list or an id for one record, and id lookups first check that the id is non-empty and numeric,
 * then return the first match or null. Saves check required fields, take a new id from the DAO
 * when none is set, persist, then publish a change event.
 */
package com.zaltadex.iwc.contacts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.contacts.dao.ContactDao;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.telletix.dpa.contacts.event.ContactChangeEvent;
import com.telletix.dpa.contacts.event.ContactGroupUpdateEvent;
import com.telletix.dpa.contacts.event.ContactUpdateEvent;
import com.telletix.dpa.core.messaging.MessagePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated(since = "2022.1")
public class ContactManagementServiceImpl extends AbstractRepositoryService implements ContactManagementService {
    private ContactDao contactDao;

    private MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher;
    
    public void setContactDao(ContactDao contactDao) {
        this.contactDao = contactDao;
    }

    public void setContactChangeEventMessagePublisher(MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher) {
        this.contactChangeEventMessagePublisher = contactChangeEventMessagePublisher;
    }

    /**
     * Ids may name groups or contacts: members of matching groups are read first, then matching
     * contacts, keeping first-seen order without duplicates. With ids {"5","7"}, group 5 holding
     * a@x and b@x and contact 7 holding a@x, the result is [a@x, b@x].
     */
    @Override
    public String[] getContactEmails(String[] contactIDs, boolean activeOnly) {
        // An empty id array returns at once without calling the DAO.
        if (contactIDs.length == 0) {
            return new String[0];
        }
        
        List<String> emailAddresses = new ArrayList<>();
        List<String> contactIDList = Arrays.asList(contactIDs);
        
        // Fetches all groups, as getContactGroups does, and matches ids in memory.
        ContactGroup[] contactGroups = contactDao.getContactGroups(null);
        for (ContactGroup group : contactGroups) {
            if (contactIDList.contains(group.getId())) {
                Contact[] contacts = group.getContacts();
                for (Contact contact : contacts) {
                    // activeOnly filters the member contacts; the group itself is not checked for
                    // being active.
                    if (activeOnly && !contact.isActive()) {
                        continue;
                    }
                    String email = contact.getEmail();
                    // Null emails are skipped, and the list lookup drops an address already
                    // collected from any earlier group or contact.
                    if (email != null && !emailAddresses.contains(email)) {
                        emailAddresses.add(email);
                    }
                }
            }
        }
        
        // Second pass for ids that name contacts directly rather than groups.
        Contact[] contacts = contactDao.getContacts(null);
        for (Contact contact : contacts) {
            if (activeOnly && !contact.isActive()) {
                continue;
            }
            if (contactIDList.contains(contact.getId())) {
                String email = contact.getEmail();
                if (email != null && !emailAddresses.contains(email)) {
                    emailAddresses.add(email);
                }
            }
        }
        
        return emailAddresses.toArray(new String[0]);
    }
    
    @Override
    public ContactGroup getContactGroupById(String contactGroupID) {
        // An empty or non-numeric id is rejected here and never reaches the DAO.
        if (StringUtils.isEmpty(contactGroupID)) {
            throw new IllegalArgumentException("Contact Group ID is required");
        }
        if (!StringUtils.isLong(contactGroupID)) {
            throw new IllegalArgumentException("Contact Group ID must be numeric");
        }
        logger.debug("Retrieving contact group [id="+contactGroupID+"]");
        ContactGroup[] contactGroups = contactDao.getContactGroups(contactGroupID);
        // Several matches return only the first; a null or empty result gives null rather than an
        // exception.
        if (contactGroups != null && contactGroups.length > 0) {
            return contactGroups[0]; 
        }
        return null;
    }

    @Override
    public ContactGroup[] getContactGroups() {
        logger.trace("Retrieving contact groups");
        ContactGroup[] contactGroups = contactDao.getContactGroups(null);
        return contactGroups;
    }

    @Override
    public Contact[] getContacts() {
        logger.trace("Retrieving contacts");
        Contact[] contacts = contactDao.getContacts(null);
        return contacts;
    }

    @Override
    public Contact[] getContactsWithoutSNMP() {
        Contact[] contacts = getContacts();
        List<Contact> allContacts = new ArrayList<>();
        for (Contact contact : contacts) {
            // Webhook contacts are dropped here as well, so they appear neither in this result nor
            // in getContactsWithSNMP, which keeps only SNMP contacts.
            if (!contact.isSnmpContact() && !contact.isWebhookContact()) {
                allContacts.add(contact);
            }
        }
        return allContacts.toArray(new Contact[0]);
    }

    @Override
    public Contact[] getContactsWithSNMP() {
        Contact[] contacts = getContacts();
        List<Contact> allContacts = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.isSnmpContact()) {
                allContacts.add(contact);
            }
        }
        return allContacts.toArray(new Contact[0]);
    }

    @Override
    public Contact getContactById(String contactID) {
        if (StringUtils.isEmpty(contactID)) {
            throw new IllegalArgumentException("Contact ID is required");
        }
        if (!StringUtils.isLong(contactID)) {
            throw new IllegalArgumentException("Contact ID must be numeric");
        }
        logger.debug("Retrieving contact [id="+contactID+"]");
        Contact[] contacts = contactDao.getContacts(contactID);
        if (contacts != null && contacts.length > 0) {
            return contacts[0]; 
        }
        return null;
    }

    @Override
    public Contact getContactByName(String contactName) {
        if (StringUtils.isEmpty(contactName)) {
            throw new IllegalArgumentException("Contact Name is required");
        }
        logger.debug("Retrieving contact [name="+contactName+"]");
        return contactDao.getContactByName(contactName);
    }
    
    @Override
    public String saveContact(Contact contact) {
        if (contact == null) {
            throw new IllegalArgumentException("Contact object is null");
        }
        // SNMPContact returns null from getEmail, so it is checked for host, port and community
        // string instead of an email.
        if (contact instanceof SNMPContact) { // validate SNMP properties
            SNMPContact snmpContact = (SNMPContact) contact;
            if (StringUtils.isEmpty(snmpContact.getHost())) {
                throw new IllegalArgumentException("SNMP Host is required");
            }
            if (StringUtils.isEmpty(snmpContact.getPort())) {
                throw new IllegalArgumentException("SNMP Port is required");
            }
            if (StringUtils.isEmpty(snmpContact.getCommunityString())) {
                throw new IllegalArgumentException("SNMP Community String is required");
            }
        } else {
            if (StringUtils.isEmpty(contact.getEmail())) {
                throw new IllegalArgumentException("Contact Email Address is required");
            }
        }
        logger.info("Saving contact: " + contact);
        // The id is assigned before saving, so the returned value is the id the record was stored
        // under.
        if (contact.getId() == null) {
            contact.setId(contactDao.getNextContactId());
            logger.info("New Contact ID: " + contact.getId());
        }
        contactDao.saveContact(contact);
        // The event follows the save, so a save that throws publishes nothing.
        contactChangeEventMessagePublisher.publish(new ContactUpdateEvent());
        return contact.getId();
    }
    
    @Override
    public String saveContactGroup(ContactGroup contactGroup) {
        if (contactGroup == null) {
            throw new IllegalArgumentException("ContactGroup object is null");
        }
        if (StringUtils.isEmpty(contactGroup.getName())) {
            throw new IllegalArgumentException("Contact Group Name is required");
        }
        logger.info("Saving contact group: " + contactGroup);
        if (contactGroup.getId() == null) {
            // Group ids come from the same getNextContactId source as contact ids.
            contactGroup.setId(contactDao.getNextContactId());
            logger.info("New ContactGroup ID: " + contactGroup.getId());
        }
        contactDao.saveContactGroup(contactGroup);
        contactChangeEventMessagePublisher.publish(new ContactGroupUpdateEvent());
        return contactGroup.getId();
    }
    
    @Override
    public boolean isExistingContactObject(String contactObjectName, String contactObjectId) {
        return contactDao.isExistingContactObject(contactObjectName, contactObjectId);
    }
}
