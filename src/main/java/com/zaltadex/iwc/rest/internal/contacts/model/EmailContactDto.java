package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DTO for Email contact.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EmailContactDto extends ContactDto {
    /**
     * Required in JSON; a request without it fails during deserialisation.
     */
    @JsonProperty(required = true)
    @NotNull
    private String email;

    /**
     * Initialize EmailContactDto.
     *
     * @param id              id of contact. If id == null it's creation of new contact.
     * @param name            name of contact.
     * @param status          status of contact.
     * @param description     description of contact.
     * @param groupMembership list of groups.
     * @param email           email of contact.
     */
    public EmailContactDto(@Nullable Integer id,
                           @NotNull String name,
                           @NotNull ContactStatus status,
                           @Nullable String description,
                           @NotNull List<ContactGroupDto> groupMembership,
                           @NotNull String email) {
        // The type is forced to EMAIL regardless of input, keeping the DTO and its domain contact
        // type consistent.
        super(id, name, ContactType.EMAIL, status, description, groupMembership);
        this.email = email;
    }

    /**
     * Initialize EmailContactDto.
     */
    public EmailContactDto() {
        //do nothing
    }

    /**
     * Returns new Instance build from EmailContact.
     *
     * @param contact contact
     * @return new Instance build from EmailContact.
     */
    @NotNull
    public static EmailContactDto of(@NotNull EmailContact contact) {
        return new EmailContactDto(contact.getId(),
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                contact.getEmail());
    }

    /**
     * Returns email of contact.
     *
     * @return email of contact.
     */
    @NotNull
    public String getEmail() {
        return email;
    }

    /**
     * Transform this DTO to EmailContact.
     *
     * @return transformed contact
     */
    public EmailContact toEmailContact() {
        // Keeps the body's ID, which is null when a contact is being created.
        final EmailContact emailContact = new EmailContact(getId(), getName(), getStatus(), getDescription(), email);
        emailContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return emailContact;
    }

    /**
     * Transform this DTO to EmailContact, and change ID.
     *
     * @param id ID of EmailContact.
     * @return transformed contact.
     */
    @NotNull
    public EmailContact toEmailContact(@NotNull Integer id) {
        // The given ID replaces the body's, which is how edits take their ID from the path.
        final EmailContact emailContact = new EmailContact(id, getName(), getStatus(), getDescription(), email);
        emailContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return emailContact;
    }

    @Override
    public String toString() {
        return "EmailContactDto{" +
                "Contact=" + super.toString() +
                ", email=" + email + '}';
    }
}
