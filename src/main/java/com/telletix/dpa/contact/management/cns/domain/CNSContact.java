package com.telletix.dpa.contact.management.cns.domain;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A channel of the platform-connect notification service (CNS), known by its configuration id.
 */
public class CNSContact extends Contact {

    /**
     * Id of the CNS configuration this channel belongs to. It is required, unlike the icon data.
     */
    @NotNull
    private final Integer configId;
    @Nullable
    private final String iconData;
    @NotNull
    private final String serviceType;
    @NotNull
    private final String channelName;

    /**
     * The id is null for a contact that is not yet stored.
     */
    public CNSContact(@Nullable Integer id, @NotNull String name, @NotNull ContactStatus status, @Nullable String description,
                      @NotNull Integer configId, @Nullable String iconData, @NotNull String serviceType, @NotNull String channelName) {
        // The type is always ContactType.SNS. The DAO stores this class under type code "N" and
        // keeps its channel data in CON_CONTACT_CNS.
        super(id, name, ContactType.SNS, status, description);
        this.configId = configId;
        this.iconData = iconData;
        this.serviceType = serviceType;
        this.channelName = channelName;
    }

    @NotNull
    public Integer getConfigId() {
        return configId;
    }

    /**
     * Base64 encoded icon of the channel's service, shown in the UI.
     */
    @Nullable
    public String getIconData() {
        return iconData;
    }

    @NotNull
    public String getServiceType() {
        return serviceType;
    }

    @NotNull
    public String getChannelName() {
        return channelName;
    }

    @Override
    public String toString() {
        // the icon data is left out so that large icons do not reach the logs
        return "CNSContact{" + super.toString() + ", configId=" + configId + ", serviceType='" + serviceType
                + "', channelName='" + channelName + "'}";
    }
}
