package com.telletix.dpa.contact.management.domain;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named group of contacts; notifying a group notifies each of its members. Groups share the id
 * space of contacts.
 */
public class ContactGroup {

    @Nullable
    private final Integer id;
    @NotNull
    private final String name;
    @Nullable
    private final String description;

    /**
     * @param id          group id, null for a group that is not stored yet.
     * @param name        group name.
     * @param description group description.
     */
    public ContactGroup(@Nullable Integer id, @NotNull String name, @Nullable String description) {
        this.id = id;
        this.name = name;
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

    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares classes exactly, so an instance of a subclass never equals a ContactGroup.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ContactGroup that = (ContactGroup) o;
        // All three fields count: two unstored groups (null id) with the same name and description
        // are equal, and a renamed copy of a stored group is not.
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, as hash-based collections need.
        return Objects.hash(id, name, description);
    }

    @Override
    public String toString() {
        return "ContactGroup{id=" + id + ", name='" + name + "', description='" + description + "'}";
    }
}
