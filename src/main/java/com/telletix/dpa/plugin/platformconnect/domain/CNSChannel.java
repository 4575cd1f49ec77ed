/*
 * Immutable description of one notification channel. Jackson builds it from the service's JSON
 * through the annotated constructor and ignores fields the class does not declare.
 */
package com.telletix.dpa.plugin.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A notification channel configured in the Platform Connect account, such as a chat or paging
 * service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CNSChannel {

    /**
     * Boxed, so a configId missing from the JSON stays null.
     */
    private final Integer configId;
    private final String serviceName;
    private final String serviceType;
    private final String iconData;

    /**
     * Property names must match the JSON field names exactly, and any that are missing arrive as
     * null.
     */
    @JsonCreator
    public CNSChannel(@JsonProperty("configId") Integer configId, @JsonProperty("serviceName") String serviceName,
                      @JsonProperty("serviceType") String serviceType, @JsonProperty("iconData") String iconData) {
        this.configId = configId;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.iconData = iconData;
    }

    public Integer getConfigId() {
        return configId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    /**
     * Base64 encoded icon of the service.
     */
    public String getIconData() {
        return iconData;
    }

    @Override
    public String toString() {
        // Leaves out iconData.
        return "CNSChannel{configId=" + configId + ", serviceName='" + serviceName + "', serviceType='" + serviceType + "'}";
    }
}
