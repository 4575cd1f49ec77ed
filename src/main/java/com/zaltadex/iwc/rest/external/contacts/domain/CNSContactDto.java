/*
 * Carries a CNS notification contact through the REST layer. It adds a configuration id, icon
 * data, service type and channel name to the name, status, description and group ids inherited
 * from ContactDto. The static of method copies a domain CNSContact in and reduces each of its
 * ContactGroups to an id. The two toCNSContact methods build a domain CNSContact back out, one
 * with a null id and one with a given id.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CNSContactDto extends ContactDto {

    /**
     * Positions 4 to 7 follow ContactDto's name, description and group list at positions 1 to 3,
     * so these fields are listed after the shared ones in the API model.
     */
    @ApiModelProperty(value = "CNS settings id which is used to send messages", required = true, position = 4)
    private @NotNull Integer configId;

    @ApiModelProperty(value = "Service type icon data", required = true, position = 5)
    private @Nullable String iconData;

    @ApiModelProperty(value = "Service type which is used to receive CNS.", required = true, position = 6)
    private @NotNull String serviceType;

    @ApiModelProperty(value = "channelName to which the CNS are sent.", required = true, position = 7)
    private @NotNull String channelName;

    public CNSContactDto(@NotNull String name, @NotNull ContactStatus status, @Nullable String description, @NotNull List<Integer> groupMembership,
                         @NotNull Integer configId,
                         @Nullable String iconData,
                         @NotNull String serviceType,
                         @NotNull String channelName) {
        // The type is fixed here as ContactType.SNS rather than taken from the caller, so every
        // instance built this way reports that type.
        super(name, ContactType.SNS, status, description, groupMembership);
        this.configId = configId;
        this.iconData = iconData;
        this.serviceType = serviceType;
        this.channelName = channelName;
    }

    /**
     * Empty constructor for a JSON binder such as Jackson, which fills the fields afterwards;
     * until then every field, inherited ones included, is null.
     */
    public CNSContactDto() {}

    /**
     * The domain groups become a list of their ids, in the order the domain list's stream yields
     * them.
     */
    public static @NotNull CNSContactDto of(@NotNull CNSContact contact) {
        return new CNSContactDto(
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                contact.getConfigId(),
                contact.getIconData(),
                contact.getServiceType(),
                contact.getChannelName());
    }

    public @NotNull Integer getConfigId() {
        return configId;
    }

    public @Nullable String getIconData() {
        return iconData;
    }

    public @NotNull String getServiceType() {
        return serviceType;
    }

    public @NotNull String getChannelName() {
        return channelName;
    }

    /**
     * Builds the domain object with a null id and status forced to ACTIVE, whatever status this
     * DTO holds; groupMembership is not passed into the domain object.
     */
    public @NotNull CNSContact toCNSContact() {
        return new CNSContact(null, getName(), ContactStatus.ACTIVE, getDescription(), configId, iconData, serviceType, channelName);
    }

    /**
     * Same mapping as above, but with the caller's id for an existing contact.
     */
    public @NotNull CNSContact toCNSContact(@NotNull Integer id) {
        return new CNSContact(id, getName(), ContactStatus.ACTIVE, getDescription(), configId, iconData, serviceType, channelName);
    }

    @Override
    public String toString() {
        return "CNSContactDto{Contact=" + super.toString() +
                ", configId=" + configId +
                ", serviceType=" + serviceType +
                ", channelName='" + channelName + '\'' +
                '}';
    }
}
