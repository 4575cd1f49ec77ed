/*
 * Email contact for the REST layer, which adds a required email address to the ContactDto fields.
 * of copies a domain EmailContact in and turns its groups into ids. The two toEmailContact methods
 * build a domain EmailContact back out, with or without an id.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailContactDto extends ContactDto {

    @ApiModelProperty(position = 4, required = true)
    private @NotNull String email;

    /**
     * Type is fixed to EMAIL; groupMembership is kept on the DTO, but neither toEmailContact
     * method passes it on.
     */
    public EmailContactDto(@NotNull String name, @NotNull ContactStatus status, @Nullable String description, @NotNull List<Integer> groupMembership, @NotNull String email) {
        super(name, ContactType.EMAIL, status, description, groupMembership);
        this.email = email;
    }

    /**
     * Empty constructor for JSON binding; email and all inherited fields stay null until they are
     * filled.
     */
    public EmailContactDto() {}

    /**
     * Same mapping as the EMAIL branch of ContactDto.of, but it returns EmailContactDto, so
     * callers need no cast.
     */
    public static @NotNull EmailContactDto of(@NotNull EmailContact contact) {
        return new EmailContactDto(
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                contact.getEmail()
        );
    }

    public @NotNull String getEmail() {
        return email;
    }

    /**
     * Status is forced to ACTIVE; the null id marks a new contact.
     */
    public EmailContact toEmailContact() {
        return new EmailContact(null, getName(), ContactStatus.ACTIVE, getDescription(), email);
    }

    /**
     * Same mapping as the no-id form but keeps the id for an update.
     */
    public @NotNull EmailContact toEmailContact(@NotNull Integer id) {
        return new EmailContact(id, getName(), ContactStatus.ACTIVE, getDescription(), email);
    }

    @Override
    public String toString() {
        return "EmailContactDto{Contact=" + super.toString() +
                ", email=" + email +
                '}';
    }
}
