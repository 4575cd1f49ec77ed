/*
 * Manages contact groups through a ContactDao and announces every change. Create and edit both
 * reject a name already in use, drop requested member ids that match no stored contact, write the
 * group and then publish a ContactGroupUpdateEvent. Edit also requires the group to exist and
 * reads it back afterwards. The DAO and the publisher come in through setters and must be set
 * before any method is called.
 */
package com.telletix.dpa.contact.management.group;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.telletix.dpa.contact.management.dao.ContactDao;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contacts.event.ContactChangeEvent;
import com.telletix.dpa.contacts.event.ContactGroupUpdateEvent;
import com.telletix.dpa.core.messaging.MessagePublisher;
import com.telletix.dpa.rest.HttpStatus;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed {@link ContactGroupService}. Ids of contacts that do not exist are left out of
 * a group's members.
 */
public class ContactGroupServiceImpl implements ContactGroupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactGroupServiceImpl.class);

    /**
     * Set through setContactDao; every method reads through it, so a call before injection fails
     * with a NullPointerException.
     */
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
    public Integer createContactGroup(@NotNull ContactGroup contactGroup, @NotNull List<Integer> assignedContactIds) {
        // Checked before anything is written, so a duplicate name leaves the store unchanged and
        // publishes no event.
        checkNameUnique(contactGroup);
        LOGGER.info("Creating contact group {} with contacts {}", contactGroup, assignedContactIds);
        int id = contactDao.createContactGroup(contactGroup, existingContactIds(assignedContactIds));
        // Published only after the DAO call returns, so a failed write sends no event.
        contactChangeEventMessagePublisher.publish(new ContactGroupUpdateEvent());
        return id;
    }

    @NotNull
    @Override
    public ContactGroup editContactGroup(@NotNull ContactGroup contactGroup, @NotNull List<Integer> assignedContactIds) {
        Integer id = contactGroup.getId();
        // A group without an id has never been stored, so it gets the same 404 as an unknown id.
        if (id == null || !contactDao.contactGroupExists(id)) {
            throw new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                    .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Selected contact group does not exist."));
        }
        checkNameUnique(contactGroup);
        LOGGER.info("Editing contact group {} with contacts {}", contactGroup, assignedContactIds);
        contactDao.updateContactGroup(contactGroup, existingContactIds(assignedContactIds));
        contactChangeEventMessagePublisher.publish(new ContactGroupUpdateEvent());
        // Reads the group back so the caller gets the stored values; if its id is missing from the
        // list, the given group is returned unchanged.
        return contactDao.getContactGroups().stream()
                .filter(group -> id.equals(group.getId()))
                .findFirst()
                .orElse(contactGroup);
    }

    @NotNull
    @Override
    public List<ContactGroup> getContactGroups() {
        return contactDao.getContactGroups();
    }

    private List<Integer> existingContactIds(List<Integer> contactIds) {
        // Loads every contact to learn the valid ids. For example, stored ids {1, 2, 5} and
        // requested [5, 3, 5, 1] give [5, 1]: request order is kept, the unknown 3 is dropped and
        // the repeated 5 appears once.
        Set<Integer> existing = contactDao.getContacts().stream().map(Contact::getId).collect(Collectors.toSet());
        return contactIds.stream().filter(existing::contains).distinct().collect(Collectors.toList());
    }

    private void checkNameUnique(ContactGroup contactGroup) {
        // The group's id is passed along with its name and is null on create; a name in use is
        // answered with 409, and the name goes into the error context.
        if (contactDao.isNameUsed(contactGroup.getName(), contactGroup.getId())) {
            throw new DpaException(ExceptionCode.OBJECT_NAME_ALREADY_EXIST, MessageSeverity.ERROR, HttpStatus.CONFLICT)
                    .addContextInfo(new DpaContextParameter("name", ParameterType.STRING, contactGroup.getName()));
        }
    }
}
