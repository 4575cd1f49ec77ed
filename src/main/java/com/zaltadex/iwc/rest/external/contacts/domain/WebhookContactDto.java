/*
 * Represents a webhook contact at the REST boundary on top of the shared ContactDto fields, with
 * the contact type fixed to WEBHOOK. The static factory of copies a stored WebhookContact into a
 * DTO and reduces its group membership to ids. The two toWebhookContact methods go the other way,
 * with or without an id, and build the domain object from name, description, service and address.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebhookContactDto extends ContactDto {

    @ApiModelProperty(value = "Service which is used to receive webhooks.", required = true,
            position = 4)
    @NotNull
    private WebhookServiceName serviceName;

    @ApiModelProperty(value = "Address to which the webhooks are sent.", required = true,
            position = 5)
    @NotNull
    private String address;

    public WebhookContactDto(@NotNull String name,
                             @NotNull ContactStatus status,
                             @Nullable String description,
                             @NotNull List<Integer> groupIds,
                             @NotNull WebhookServiceName serviceName,
                             @NotNull String address) {
        // The type is always WEBHOOK here, whatever the caller wants; the group id list is handed
        // to the parent as given.
        super(name, ContactType.WEBHOOK, status, description, groupIds);
        this.serviceName = serviceName;
        this.address = address;
    }

    /**
     * Intended for frameworks.
     */
    public WebhookContactDto() {
    }

    /**
     * Group membership becomes a list of group ids in the order the membership collection streams
     * them, e.g. groups with ids 3 and 5 give [3, 5]; an empty membership gives an empty list.
     */
    @NotNull
    public static WebhookContactDto of(@NotNull WebhookContact contact) {
        return new WebhookContactDto(contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership()
                        .stream()
                        .map(ContactGroup::getId)
                        .collect(Collectors.toList()),
                contact.getServiceName(),
                contact.getAddress());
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
     * The id is null, the status is always ACTIVE whatever getStatus() holds, and the group ids of
     * this DTO are not carried into the result.
     */
    @NotNull
    public WebhookContact toWebhookContact() {
        return new WebhookContact(null, getName(), ContactStatus.ACTIVE,
                getDescription(), serviceName, address);
    }

    /**
     * Same as the no-argument form except that the given id is set, e.g. toWebhookContact(7)
     * builds a contact whose id is 7.
     */
    @NotNull
    public WebhookContact toWebhookContact(@NotNull Integer id) {
        return new WebhookContact(id, getName(), ContactStatus.ACTIVE,
                getDescription(), serviceName, address);
    }

    @Override
    public String toString() {
        // The parent's toString output is embedded under the key Contact, so the shared fields
        // appear nested inside this one.
        return "WebhookContactDto{" +
                "Contact=" + super.toString() +
                ", serviceName=" + serviceName +
                ", address='" + address + '\'' +
                '}';
    }
}
