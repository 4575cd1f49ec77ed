/*
 * Creates and edits contacts of the one ContactType fixed at construction. Each write checks the
 * contact's type and then checks its name against every stored contact and group name. It then
 * writes through the DAO and publishes a ContactUpdateEvent. A failed check throws a DpaException
 * carrying an HTTP status, and nothing is written or published. The DAO and publisher come from
 * setters and must be set before use.
 */
package com.telletix.dpa.contact.management;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.telletix.dpa.contact.management.dao.ContactDao;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contacts.event.ContactChangeEvent;
import com.telletix.dpa.contacts.event.ContactUpdateEvent;
import com.telletix.dpa.core.messaging.MessagePublisher;
import com.telletix.dpa.rest.HttpStatus;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repository backed {@link ContactService} for the contacts of the type given at construction.
 * Names are unique among contacts and groups.
 *
 * @param <T> the contact class of that type
 */
public class ContactServiceImpl<T extends Contact> implements ContactService<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContactServiceImpl.class);

    /**
     * Every contact passed in must report exactly this type. checkType compares by identity.
     */
    private final ContactType contactType;

    private ContactDao contactDao;

    private MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher;

    public ContactServiceImpl(@NotNull ContactType contactType) {
        this.contactType = contactType;
    }

    public void setContactDao(ContactDao contactDao) {
        this.contactDao = contactDao;
    }

    public void setContactChangeEventMessagePublisher(MessagePublisher<ContactChangeEvent> contactChangeEventMessagePublisher) {
        this.contactChangeEventMessagePublisher = contactChangeEventMessagePublisher;
    }

    @NotNull
    @Override
    public Integer createContact(@NotNull T contact) {
        // The type is checked before the name, so a wrong type is answered with BAD_REQUEST even
        // when the name also clashes.
        checkType(contact);
        checkNameUnique(contact);
        LOGGER.info("Creating contact {}", contact);
        // The event is published only after the insert returns, so a failing insert publishes
        // nothing.
        int id = contactDao.createContact(contact);
        contactChangeEventMessagePublisher.publish(new ContactUpdateEvent());
        return id;
    }

    @NotNull
    @Override
    @SuppressWarnings("unchecked")
    public T editContact(@NotNull T contact) {
        checkType(contact);
        Integer id = contact.getId();
        // A null id, or an id stored under another type or as a group, gives NOT_FOUND. This runs
        // before the name check, so the id that check excludes is a stored contact of this type.
        if (id == null || !contactDao.contactExists(id, contactType)) {
            throw new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                    .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Contact with selected ID and type was not found."));
        }
        checkNameUnique(contact);
        LOGGER.info("Editing contact {}", contact);
        contactDao.updateContact(contact);
        contactChangeEventMessagePublisher.publish(new ContactUpdateEvent());
        // The contact is read back so the caller gets the stored state, including only the groups
        // the DAO kept. The result is filtered to the matching id, and when no row matches, the
        // given contact is returned. The cast is unchecked because the DAO returns Contact; the
        // existence check above makes the stored type equal contactType.
        return (T) contactDao.getContacts(id).stream()
                .filter(stored -> id.equals(stored.getId()))
                .findFirst()
                .orElse(contact);
    }

    private void checkType(T contact) {
        if (contact.getType() != contactType) {
            throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST,
                    "Contact of type " + contact.getType() + " given where " + contactType + " is expected.");
        }
    }

    /**
     * With a null id (a new contact) the name is checked against every contact and group. With an
     * id, that row's own name is ignored, so editing contact 7 named "ops" passes unless another
     * row is also named "ops".
     */
    private void checkNameUnique(T contact) {
        if (contactDao.isNameUsed(contact.getName(), contact.getId())) {
            throw new DpaException(ExceptionCode.OBJECT_NAME_ALREADY_EXIST, MessageSeverity.ERROR, HttpStatus.CONFLICT)
                    .addContextInfo(new DpaContextParameter("name", ParameterType.STRING, contact.getName()));
        }
    }
}
