/*
 * Copies a contact group's id, name and description into an immutable response object. The
 * NON_NULL setting makes Jackson leave null fields out of the JSON, such as a group without a
 * description.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read-only view of a contact group.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ViewContactGroupDto {
    /**
     * The position values set the order of the properties in the generated API documentation.
     */
    @ApiModelProperty(value = "ID of contact group", position = 0)
    private final @NotNull Integer id;
    @ApiModelProperty(position = 1)
    private final @NotNull String name;
    @ApiModelProperty(position = 2)
    private final @Nullable String description;

    /**
     * NotNull and Nullable are annotations for tools only; the constructor itself does not check
     * its arguments.
     */
    public ViewContactGroupDto(@NotNull Integer id, @NotNull String name, @Nullable String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    /**
     * Builds the view from the ContactGroup's getters; a null description stays null and is then
     * left out of the output.
     */
    public static @NotNull ViewContactGroupDto of(@NotNull ContactGroup group) {
        return new ViewContactGroupDto(group.getId(), group.getName(), group.getDescription());
    }

    public @NotNull Integer getId() {
        return id;
    }

    public @NotNull String getName() {
        return name;
    }

    public @Nullable String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ViewContactGroupDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
