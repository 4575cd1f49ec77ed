package com.telletix.dpa.contact.management.group;

import com.telletix.dpa.contact.management.domain.ContactGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Creates, edits and lists contact groups.
 */
public interface ContactGroupService {

    /**
     * Stores a new group whose members are the given contacts.
     *
     * @return the id of the new group
     */
    @NotNull
    Integer createContactGroup(@NotNull ContactGroup contactGroup, @NotNull List<Integer> assignedContactIds);

    /**
     * Stores the changes of an existing group, found by the group's id, and replaces its members
     * with the given contacts.
     *
     * @return the group as stored
     */
    @NotNull
    ContactGroup editContactGroup(@NotNull ContactGroup contactGroup, @NotNull List<Integer> assignedContactIds);

    /**
     * Returns every stored group; an empty list when none are stored, never null.
     */
    @NotNull
    List<ContactGroup> getContactGroups();
}
