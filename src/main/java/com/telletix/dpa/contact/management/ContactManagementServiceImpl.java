/*
 * Passes contact and group reads straight to the ContactDao. Status changes and deletions are
 * written through the DAO first, and contact change events are published on the injected publisher
 * afterwards. Both collaborators come from setters and must be set before any method is called,
 * since neither is checked for null. Reads publish nothing.
 */
package com.telletix.dpa.contact.management;

import com.telletix.dpa.contact.management.dao.ContactDao;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contacts.event.ContactChangeEvent;
import com.telletix.dpa.contacts.event.ContactGroupUpdateEvent;
import com.telletix.dpa.contacts.event.ContactUpdateEvent;
import com.telletix.dpa.core.messaging.MessagePublisher;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed {@link ContactManagementService}; every change is announced to the contact
 * change listeners after it is stored.
 */
public class ContactManagementServiceImpl implements ContactManagementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactManagementServiceImpl.class);

    private ContactDao contactDao;

    private MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher;

    public void setContactDao(ContactDao contactDao) {
        this.contactDao = contactDao;
    }

    public void setContactChangeEventMessagePublisher(MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher) {
        this.contactChangeEventMessagePublisher = contactChangeEventMessagePublisher;
    }

    @NotNull
    @Override
    public List<Contact> getContacts() {
        LOGGER.trace("getContacts()");
        return contactDao.getContacts();
    }

    @NotNull
    @Override
    public List<Contact> getContacts(int contactId) {
        LOGGER.trace("getContacts(contactId = [{}])", contactId);
        return contactDao.getContacts(contactId);
    }

    @NotNull
    @Override
    public List<ContactGroup> getContactGroups() {
        LOGGER.trace("getContactGroups()");
        return contactDao.getContactGroups();
    }

    @Override
    public boolean setStatus(@NotNull List<Integer> contactIds, @NotNull ContactStatus status) {
        LOGGER.debug("Setting status {} of contacts {}", status, contactIds);
        // An empty id list returns false without touching the repository or publishing an event.
        if (contactIds.isEmpty()) {
            return false;
        }
        // The event goes out only when the DAO reports at least one changed row. Ids of groups or
        // of unknown contacts change no row, so a list holding only those returns false and
        // publishes nothing.
        boolean changed = contactDao.setStatus(contactIds, status) > 0;
        if (changed) {
            contactChangeEventMessagePublisher.publish(new ContactUpdateEvent());
        }
        return changed;
    }

    @Override
    public void deleteContacts(@NotNull List<Integer> contactIds) {
        LOGGER.info("Deleting contacts {}", contactIds);
        // An empty list returns without a repository call or an event.
        if (contactIds.isEmpty()) {
            return;
        }
        contactDao.deleteContacts(contactIds);
        // Both a contact update and a group update event follow every non-empty delete, whatever
        // the ids named, because the list may hold contacts, groups or both.
        contactChangeEventMessagePublisher.publish(new ContactUpdateEvent());
        contactChangeEventMessagePublisher.publish(new ContactGroupUpdateEvent());
    }
}
