package com.telletix.dpa.contact.management.dao;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps contacts of every type and contact groups in the repository. Contacts and groups share
 * one id space and one name space.
 */
public interface ContactDao {

    /**
     * All contacts (not groups), each with its group membership.
     */
    @NotNull
    List<Contact> getContacts();

    /**
     * The contact with the given id, or the members of the group with the given id; empty when the
     * id is unknown.
     */
    @NotNull
    List<Contact> getContacts(int id);

    /**
     * Every group, without members.
     */
    @NotNull
    List<ContactGroup> getContactGroups();

    /**
     * Whether a contact or group other than the one with the given id already has this name.
     */
    boolean isNameUsed(@NotNull String name, @Nullable Integer exceptId);

    /**
     * True only for a stored contact of this exact type. A group id or a contact of another type
     * gives false.
     */
    boolean contactExists(int id, @NotNull ContactType type);

    /**
     * True only when the id belongs to a group, never to a contact.
     */
    boolean contactGroupExists(int id);

    /**
     * Stores a new contact with its group membership and returns its new id.
     */
    int createContact(@NotNull Contact contact);

    /**
     * Rewrites the stored contact with the contact's id, its channel data and its group membership.
     */
    void updateContact(@NotNull Contact contact);

    /**
     * Sets the status of the given contacts and returns the number of contacts changed.
     */
    int setStatus(@NotNull List<Integer> ids, @NotNull ContactStatus status);

    /**
     * Deletes the contacts or groups with the given ids, with their group mappings.
     */
    void deleteContacts(@NotNull List<Integer> ids);

    /**
     * Stores a new group with the given member contacts and returns its new id.
     */
    int createContactGroup(@NotNull ContactGroup group, @NotNull List<Integer> contactIds);

    /**
     * Rewrites the stored group and replaces its members with the given contacts.
     */
    void updateContactGroup(@NotNull ContactGroup group, @NotNull List<Integer> contactIds);
}
