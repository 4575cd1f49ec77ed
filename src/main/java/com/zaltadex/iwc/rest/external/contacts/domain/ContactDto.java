/*
 * Holds the fields that the typed contact DTOs share in the REST layer: name, type, status,
 * description and group ids. Its static of method switches on the domain contact's reported type,
 * casts the contact to the matching domain subclass and builds the matching DTO subclass. A type
 * without a case is rejected. Type and status are hidden from the generated API documentation, and
 * the subclass constructors fill in type themselves.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContactDto {
    @ApiModelProperty(required = true, position = 1)
    private @NotNull String name;
    /**
     * Subclass constructors set this to a fixed constant and never read it from their caller.
     */
    @ApiModelProperty(hidden = true)
    private @Nullable ContactType type;
    @ApiModelProperty(hidden = true, value = "Whether contact is active or inactive.")
    private @Nullable ContactStatus status;
    @ApiModelProperty(allowEmptyValue = true, position = 2)
    private @Nullable String description;
    @ApiModelProperty(value = "List of group IDs that contact is assigned to.", position = 3)
    private @Nullable List<Integer> groupMembership;

    /**
     * The group list reference is stored as given, not copied, so later changes to the caller's
     * list show through the getter.
     */
    public ContactDto(@NotNull String name, @NotNull ContactType type, @NotNull ContactStatus status, @Nullable String description, @Nullable List<Integer> groupMembership) {
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
    }

    public ContactDto() {}

    /**
     * Because it casts according to getType(), a domain object must be an instance of the class
     * its type names, or the cast throws ClassCastException. Example: a contact reporting SNMP
     * must be an SnmpContact; its host, port, community string and instructions are copied
     * together with its group ids.
     */
    public static @NotNull ContactDto of(@NotNull Contact contact) {
        switch (contact.getType()) {
        case EMAIL:
            return new EmailContactDto(
                    contact.getName(),
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                    ((EmailContact) contact).getEmail()
            );
        // Braces give snmpContact its own scope, so the name does not reach the later cases.
        case SNMP: {
            SnmpContact snmpContact = (SnmpContact) contact;
            return new SnmpContactDto(
                    contact.getName(),
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                    snmpContact.getHost(),
                    snmpContact.getPort(),
                    snmpContact.getCommunityString(),
                    snmpContact.getInstructions()
            );
        }
        // This branch casts twice instead of keeping a local variable, with the same result.
        case WEBHOOK:
            return new WebhookContactDto(
                    contact.getName(),
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                    ((WebhookContact) contact).getServiceName(),
                    ((WebhookContact) contact).getAddress()
            );
        // Any type without a case ends here, SNS included; CNSContactDto.of handles that type
        // directly. A null type makes the switch throw NullPointerException before any case is
        // reached.
        default:
            throw new IllegalArgumentException("Not supported contact type: " + contact.getType());
        }
    }

    public @NotNull String getName() {
        return name;
    }

    public @Nullable ContactType getType() {
        return type;
    }

    public @Nullable ContactStatus getStatus() {
        return status;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public @Nullable List<Integer> getGroupMembership() {
        return groupMembership;
    }

    @Override
    public String toString() {
        // The group list is printed through the list's own toString, wrapped in single quotes.
        return "ContactDto{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", description='" + description + '\'' +
                ", groupMembership='" + groupMembership + '\'' +
                '}';
    }
}
