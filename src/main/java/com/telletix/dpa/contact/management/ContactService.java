package com.telletix.dpa.contact.management;

import com.telletix.dpa.contact.management.domain.Contact;

import org.jetbrains.annotations.NotNull;

/**
 * Creates and edits the contacts of one type.
 *
 * @param <T> the contact type
 */
public interface ContactService<T extends Contact> {

    /**
     * Stores a new contact with its group membership.
     *
     * @return the id of the new contact
     */
    @NotNull
    Integer createContact(@NotNull T contact);

    /**
     * Stores the changes of an existing contact, found by the contact's id.
     *
     * @return the contact as stored
     */
    @NotNull
    T editContact(@NotNull T contact);
}
