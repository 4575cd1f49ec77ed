/*
 * Converts a webhook contact between the domain model and its REST form. The static factory of
 * builds the transfer object from a WebhookContact, mapping each group membership through
 * ContactGroupDto::of. The two toWebhookContact methods rebuild a domain object the other way,
 * mapping each group back through ContactGroupDto::toContactGroup. The contact type handed to the
 * base class is fixed to WEBHOOK, so beyond the shared contact fields a caller supplies only the
 * service name and address. Null fields are left out of the serialized JSON.
 */
package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebhookContactDto extends ContactDto {

    @NotNull
    @JsonProperty(required = true)
    private WebhookServiceName serviceName;

    @NotNull
    @JsonProperty(required = true)
    private String address;

    public WebhookContactDto(@Nullable Integer id, @NotNull String name, @NotNull ContactStatus status,
                             @Nullable String description, @NotNull List<ContactGroupDto> groupMembership,
                             @NotNull WebhookServiceName serviceName, @NotNull String address) {
        super(id, name, ContactType.WEBHOOK, status, description, groupMembership);
        this.serviceName = serviceName;
        this.address = address;
    }

    /**
     * Leaves serviceName and address null, so the getters' NotNull marks hold only once these
     * fields have been populated later.
     */
    public WebhookContactDto() {
    }

    @NotNull
    public static WebhookContactDto of(@NotNull WebhookContact contact) {
        // Group memberships are converted one by one in list order; an empty membership list gives
        // an empty DTO list, not null.
        return new WebhookContactDto(contact.getId(), contact.getName(),
            contact.getStatus(), contact.getDescription(),
            contact.getGroupMembership().stream()
                .map(ContactGroupDto::of)
                .collect(Collectors.toList()),
            contact.getServiceName(), contact.getAddress());
    }

    @NotNull
    public WebhookServiceName getServiceName() {
        return serviceName;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    /**
     * Keeps whatever id this object carries, which the constructor allows to be null. Groups are
     * added after construction because the WebhookContact constructor used here takes no
     * membership.
     */
    @NotNull
    public WebhookContact toWebhookContact() {
        WebhookContact contact = new WebhookContact(getId(), getName(), getStatus(), getDescription(), serviceName, address);
        contact.addToGroups(getGroupMembership().stream()
            .map(ContactGroupDto::toContactGroup)
            .collect(Collectors.toList()));

        return contact;
    }

    /**
     * Same conversion as the form without an argument, except that the supplied id replaces
     * whatever id this object carries.
     */
    @NotNull
    public WebhookContact toWebhookContact(@NotNull Integer id) {
        WebhookContact contact = new WebhookContact(id, getName(), getStatus(), getDescription(), serviceName, address);
        contact.addToGroups(getGroupMembership().stream()
            .map(ContactGroupDto::toContactGroup)
            .collect(Collectors.toList()));

        return contact;
    }

    @Override
    public String toString() {
        return "WebhookContactDto{" +
            "Contact=" + super.toString() +
            ", serviceName=" + serviceName +
            ", address='" + address + '\'' +
            '}';
    }
}
