package com.telletix.dpa.contact.management;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Lists, activates and deletes contacts of every type and lists contact groups.
 */
public interface ContactManagementService {

    /**
     * All contacts, each with its group membership.
     */
    @NotNull
    List<Contact> getContacts();

    /**
     * The contact with the given id, or every member of the group with the given id.
     */
    @NotNull
    List<Contact> getContacts(int contactId);

    /**
     * Every contact group, without its members. The name is unique among groups and contacts
     * alike, so a group's name never matches a contact's name. Membership is read from
     * getContacts(int) with the group's id.
     */
    @NotNull
    List<ContactGroup> getContactGroups();

    /**
     * Sets the status of the given contacts; unknown ids and group ids are skipped.
     *
     * @return whether any contact was changed
     */
    boolean setStatus(@NotNull List<Integer> contactIds, @NotNull ContactStatus status);

    /**
     * Deletes the given contacts or contact groups.
     */
    void deleteContacts(@NotNull List<Integer> contactIds);
}
