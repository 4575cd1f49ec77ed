package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contact group Dto.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContactGroupDto {

    /**
     * Null means a group not yet stored.
     */
    @Nullable
    private Integer id;
    @NotNull
    private String name;
    @Nullable
    private String description;
    /**
     * Set only by deserialisation; no constructor fills it, and NON_NULL leaves it out of JSON
     * while null.
     */
    @Nullable
    private List<Integer> assignedContacts;

    /**
     * Initialize group.
     *
     * @param id          group ID, if null it's new group.
     * @param name        group name.
     * @param description description of group.
     */
    public ContactGroupDto(@Nullable Integer id,
                           @NotNull String name,
                           @Nullable String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Initialize ContactGroupDto.
     */
    public ContactGroupDto() {
        //do nothing
    }

    /**
     * Returns new instance of ContactGroupDto from ContactGroup.
     *
     * @param group group
     * @return new instance of ContactGroupDto from ContactGroup.
     */
    @NotNull
    public static ContactGroupDto of(@NotNull ContactGroup group) {
        // The assigned contact IDs are not copied, so they stay null in groups built from a domain
        // group.
        return new ContactGroupDto(group.getId(), group.getName(), group.getDescription());
    }

    /**
     * Returns group ID, if null it's new group.
     *
     * @return group ID, if null it's new group.
     */
    @Nullable
    public Integer getId() {
        return id;
    }

    /**
     * Returns group name.
     *
     * @return group name.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Return description of group.
     *
     * @return description of group.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Returns list of assigned contact's IDs.
     *
     * @return list of assigned contact's IDs
     */
    @Nullable
    public List<Integer> getAssignedContacts() {
        return assignedContacts;
    }

    /**
     * Transform this DTO to ContactGroup.
     *
     * @return transformed ContactGroup.
     */
    public ContactGroup toContactGroup() {
        // The assigned contact IDs are dropped, so they never reach the domain group through this
        // conversion.
        return new ContactGroup(id, name, description);
    }

    @Override
    public String toString() {
        return "ContactGroupDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", assignedContacts=" + assignedContacts +
                '}';
    }


}
