package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Basic data transfer object of contact.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContactDto {

    /**
     * Null means a contact not yet stored; edits take their ID from the request path instead.
     */
    @Nullable
    private Integer id;

    @JsonProperty(required = true)
    @NotNull
    private String name;

    @JsonProperty(required = true)
    @NotNull
    private ContactType type;

    /**
     * The default shows in the JSON metadata only; Jackson does not fill it in, so a missing
     * status stays null.
     */
    @JsonProperty(defaultValue = "ACTIVE")
    @NotNull
    private ContactStatus status;

    @Nullable
    private String description;

    /**
     * The no-argument constructor leaves this null until Jackson sets it, so every conversion
     * depends on the request supplying it.
     */
    @NotNull
    private List<ContactGroupDto> groupMembership;

    /**
     * Initialize contact.
     *
     * @param id              contact ID. If it's null, it's a new contact.
     * @param name            name of contact.
     * @param type            type of contact.
     * @param status          status of contact.
     * @param description     text description of contact.
     * @param groupMembership membership, list of assigned groups.
     */
    public ContactDto(@Nullable Integer id,
                      @NotNull String name,
                      @NotNull ContactType type,
                      @NotNull ContactStatus status,
                      @Nullable String description,
                      @NotNull List<ContactGroupDto> groupMembership) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
    }

    /**
     * Initialize ContactDto.
     */
    public ContactDto() {
        //Do nothing
    }

    /**
     * Returns new instance of ContactDto, from Contact.
     *
     * @param contact contact.
     * @return new instance of ContactDto, from Contact.
     */
    @NotNull
    public static ContactDto of(@NotNull Contact contact) {
        ContactDto contactDto;
        // Each case casts to the subtype matching the type, so a contact whose type and class
        // disagree fails with a ClassCastException.
        switch (contact.getType()) {
            case EMAIL:
                contactDto = new EmailContactDto(contact.getId(),
                        contact.getName(),
                        contact.getStatus(),
                        contact.getDescription(),
                        contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                        ((EmailContact) contact).getEmail());
                break;
            case SNMP:
                final SnmpContact snmpContact = (SnmpContact) contact;
                contactDto = new SnmpContactDto(contact.getId(),
                        contact.getName(),
                        contact.getStatus(),
                        contact.getDescription(),
                        contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                        snmpContact.getHost(),
                        snmpContact.getPort(),
                        snmpContact.getCommunityString(),
                        snmpContact.getInstructions());
                break;
            case WEBHOOK:
                contactDto = new WebhookContactDto(contact.getId(),
                        contact.getName(),
                        contact.getStatus(),
                        contact.getDescription(),
                        contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                        ((WebhookContact) contact).getServiceName(),
                        ((WebhookContact) contact).getAddress());
                break;
            case SNS:
                final CNSContact cNSContact = (CNSContact) contact;
                contactDto = new CnsContactDto(contact.getId(),
                        contact.getName(),
                        contact.getStatus(),
                        contact.getDescription(),
                        contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                        cNSContact.getConfigId(),
                        cNSContact.getIconData(),
                        cNSContact.getServiceType(),
                        cNSContact.getChannelName());
                break;
            default:
                // Any type without a case, including one added later to ContactType, fails here
                // instead of yielding a plain ContactDto.
                throw new IllegalArgumentException("Not supported contact type: " + contact.getType());
        }
        return contactDto;
    }

    /**
     * Returns contact ID. If it's null, it's a new contact.
     *
     * @return contact ID. If it's null, it's a new contact.
     */
    @Nullable
    public Integer getId() {
        return id;
    }

    /**
     * Returns name of contact.
     *
     * @return name of contact.
     */
    @NotNull
    public String getName() {
        return name;
    }

    /**
     * Returns type of contact.
     *
     * @return type of contact.
     */
    @NotNull
    public ContactType getType() {
        return type;
    }

    /**
     * Returns status of contact.
     *
     * @return status of contact.
     */
    @NotNull
    public ContactStatus getStatus() {
        return status;
    }

    /**
     * Returns text description of contact.
     *
     * @return text description of contact.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Returns membership, list of assigned groups.
     *
     * @return membership, list of assigned groups.
     */
    @NotNull
    public List<ContactGroupDto> getGroupMembership() {
        return groupMembership;
    }

    /**
     * Transform this DTO to Contact.
     *
     * @return transformed contact
     */
    public Contact toContact() {
        // Builds a plain Contact, so the extra fields of a subtype DTO are lost here; subtypes use
        // their own conversion methods.
        final Contact contact = new Contact(id, name, type, status, description);
        // The group list must be non-null; a request that omits it makes this stream call fail.
        contact.addToGroups(groupMembership.stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return contact;
    }

    @Override
    public String toString() {
        return "ContactDto{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", description='" + description + '\'' +
                ", groupMembership='" + groupMembership + '\'' +
                '}';
    }
}
