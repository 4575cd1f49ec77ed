package com.telletix.dpa.contact.management.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A recipient of notifications. The subclasses carry the address of their channel; the type tells
 * which subclass an instance is.
 */
public class Contact {

    /**
     * Null until the contact is stored.
     */
    @Nullable
    private final Integer id;
    @NotNull
    private final String name;
    @NotNull
    private final ContactType type;
    @NotNull
    private final ContactStatus status;
    @Nullable
    private final String description;
    /**
     * Kept free of duplicates by addToGroups, judged by ContactGroup.equals, which compares id,
     * name and description.
     */
    private final List<ContactGroup> groupMembership = new ArrayList<>();

    /**
     * @param id          contact id, null for a contact that is not stored yet.
     * @param name        contact name, unique among contacts and groups.
     * @param type        delivery channel.
     * @param status      whether the contact is notified.
     * @param description description of the contact.
     */
    public Contact(@Nullable Integer id, @NotNull String name, @NotNull ContactType type, @NotNull ContactStatus status,
                   @Nullable String description) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
    }

    @Nullable
    public Integer getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public ContactType getType() {
        return type;
    }

    @NotNull
    public ContactStatus getStatus() {
        return status;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Returns the groups the contact belongs to, unmodifiable.
     */
    @NotNull
    public List<ContactGroup> getGroupMembership() {
        // A read-only view, not a copy: groups added later through addToGroups show through it.
        return Collections.unmodifiableList(groupMembership);
    }

    /**
     * Adds the contact to the given groups; a group already present is not added twice.
     */
    public void addToGroups(@NotNull Collection<ContactGroup> groups) {
        // The stream is sequential, so a group repeated in the argument is added once. A group
        // with the same id as a present one but a different name or description is added again.
        groups.stream().filter(group -> !groupMembership.contains(group)).forEach(groupMembership::add);
    }

    @Override
    public String toString() {
        // Prints every group of the membership, so the string grows with it.
        return "Contact{id=" + id + ", name='" + name + "', type=" + type + ", status=" + status
                + ", description='" + description + "', groupMembership=" + groupMembership + '}';
    }
}
