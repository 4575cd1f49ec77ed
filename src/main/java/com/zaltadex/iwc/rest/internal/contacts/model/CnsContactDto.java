package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DTO for CNS contact.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CnsContactDto extends ContactDto{
    /**
     * Required in JSON; a request without it fails during deserialisation.
     */
    @JsonProperty(required = true)
    @NotNull
    private Integer configId;
    @JsonProperty
    private String iconData;
    @JsonProperty(required = true)
    @NotNull
    private String serviceType;
    @JsonProperty(required = true)
    @NotNull
    private String channelName;

    /**
     * Initialize CnsContactDto.
     *
     * @param id              id of contact. If id == null it's creation of new contact.
     * @param name            name of contact.
     * @param status          status of contact.
     * @param description     description of contact.
     * @param groupMembership list of groups.
     * @param configId        id configuration.
     * @param iconData        data of icon.
     * @param serviceType     type of service.
     * @param channelName     name of channel.
     */
    public CnsContactDto(@Nullable Integer id,
                         @NotNull String name,
                         @NotNull ContactStatus status,
                         @Nullable String description,
                         @NotNull List<ContactGroupDto> groupMembership,
                         @NotNull Integer configId,
                         String iconData,
                         @NotNull String serviceType,
                         @NotNull String channelName) {
        // The type is fixed to SNS rather than taken from the caller, so this DTO always describes
        // that type.
        super(id, name, ContactType.SNS, status, description, groupMembership);
        this.configId = configId;
        this.iconData = iconData;
        this.serviceType = serviceType;
        this.channelName = channelName;
    }

    /**
     * Initialize CnsContactDto.
     */
    public CnsContactDto() {
        //do nothing
    }

    /**
     * Returns new Instance build from CNSContact.
     *
     * @param contact contact
     * @return new Instance build from CNSContact.
     */
    @NotNull
    public static CnsContactDto of(@NotNull CNSContact contact) {
        return new CnsContactDto(contact.getId(),
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                contact.getConfigId(),
                contact.getIconData(),
                contact.getServiceType(),
                contact.getChannelName());
    }
    /**
     * Transform this DTO to CNSContact.
     *
     * @return transformed contact
     */
    @NotNull
    public CNSContact toCnsContact() {
        // The ID is kept from the body, so it is null for a new contact.
        final CNSContact cnsContact = new CNSContact(getId(), getName(), getStatus(), getDescription(), configId, iconData, serviceType, channelName);
        cnsContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return cnsContact;
    }

    /**
     * Transform this DTO to CNSContact, and change ID.
     *
     * @param id ID of CNSContact.
     * @return transformed contact.
     */
    @NotNull
    public CNSContact toCnsContact(@NotNull Integer id) {
        // Same as the no-argument conversion, except the given ID replaces the body's ID.
        final CNSContact cNSContact = new CNSContact(id, getName(), getStatus(), getDescription(), configId, iconData, serviceType, channelName);
        cNSContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return cNSContact;
    }

    @Override
    public String toString() {
        // The icon data is left out of this text, so large icon payloads do not appear in logs.
        return "CNSContactDto{" +
                "Contact=" + super.toString() +
                ", configId=" + configId +
                ", serviceType=" + serviceType +
                ", channelName='" + channelName + '\'' +
                '}';
    }
}
