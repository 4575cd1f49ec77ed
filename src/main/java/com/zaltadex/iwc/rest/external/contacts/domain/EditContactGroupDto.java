/*
 * Request body for creating or editing a contact group: a name, an optional description and an
 * optional list of assigned contact ids. toContactGroup turns it into a domain ContactGroup, with
 * a null id or with a given id. The contact id list is not passed into the group and can be read
 * only through getAssignedContacts.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EditContactGroupDto {
    @ApiModelProperty(position = 1, required = true)
    private @NotNull String name;
    @ApiModelProperty(position = 2)
    private @Nullable String description;
    @ApiModelProperty(position = 3, value = "List of contact IDs assigned to this contact group.")
    private @Nullable List<Integer> assignedContacts;

    /**
     * This constructor leaves assignedContacts null, so only a JSON binder filling the fields sets
     * it.
     */
    public EditContactGroupDto(@NotNull String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }

    public EditContactGroupDto() {
    }

    public @NotNull String getName() {
        return name;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public @Nullable List<Integer> getAssignedContacts() {
        return assignedContacts;
    }

    public ContactGroup toContactGroup() {
        return new ContactGroup(null, name, description);
    }

    public ContactGroup toContactGroup(int id) {
        return new ContactGroup(id, name, description);
    }

    @Override
    public String toString() {
        return "ContactGroupDto{" +
                "name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", assignedContacts=" + assignedContacts +
                '}';
    }
}
