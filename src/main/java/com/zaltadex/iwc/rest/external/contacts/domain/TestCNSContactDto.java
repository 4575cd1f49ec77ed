/*
 * Minimal request body for a CNS channel, holding a configuration id, icon data, a service type
 * and a channel name. It has no name, description or groups, and it does not extend ContactDto.
 * Here iconData is declared not-null, unlike in CNSContactDto. toCNSContact turns it into an
 * ACTIVE domain CNSContact with a null id.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.ContactStatus;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestCNSContactDto {
    /**
     * Positions start at 4 even though this class has no fields at positions 1 to 3.
     */
    @ApiModelProperty(value = "notification settings id", required = true, position = 4)
    private @NotNull Integer configId;

    @ApiModelProperty(value = "Service type icon data", required = true, position = 5)
    private @NotNull String iconData;

    @ApiModelProperty(value = "Service type is used to send cns notification." , required = true, position = 6)
    private @NotNull String serviceType;

    @ApiModelProperty(value = "channel name to which the notifications are sent.", required = true, position = 7)
    private @NotNull String channelName;

    public TestCNSContactDto(@NotNull Integer configId, @NotNull String iconData, @NotNull String serviceType, @NotNull String channelName) {
        this.configId = configId;
        this.iconData = iconData;
        this.serviceType = serviceType;
        this.channelName = channelName;
    }

    public TestCNSContactDto() {}

    public @NotNull String getServiceType() {
        return serviceType;
    }

    public @NotNull String getIconData() {
        return iconData;
    }

    public @NotNull String getChannelName() {
        return channelName;
    }

    public @NotNull Integer getConfigId() {
        return configId;
    }

    // the channel name also serves as the contact name
    public @NotNull CNSContact toCNSContact() {
        // Argument order matches CNSContactDto.toCNSContact: id, name, status, description, then
        // configId, iconData, serviceType and channelName; the description is null here.
        return new CNSContact(null, channelName, ContactStatus.ACTIVE, null, configId, iconData, serviceType, channelName);
    }

    @Override
    public String toString() {
        // iconData is left out of this text.
        return "TestCNSContactDto{" +
                "configid='" +configId + '\'' +
                ", serviceType=" + serviceType +
                ", channelName='" + channelName + '\'' +
                '}';
    }
}
