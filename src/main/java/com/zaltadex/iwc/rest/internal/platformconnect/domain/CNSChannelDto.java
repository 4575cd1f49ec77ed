/*
 * Carries one CNS channel's icon data, config id, service type and service name to REST clients,
 * and is built from a CNSChannel through of(). Fields that are null are left out of the JSON
 * output by the NON_NULL inclusion rule.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.plugin.platformconnect.domain.CNSChannel;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * The class which will hold data for CNS channel.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CNSChannelDto {
    /**
     * The JetBrains NotNull markers only state intent; nothing in this class rejects a null value.
     */
    @ApiModelProperty(value = "Icon data", required = true)
    @NotNull
    private String iconData;
    @ApiModelProperty(value = "Config Id", required = true)
    @NotNull
    private Integer configId;
    @ApiModelProperty(value = "Service Type", required = true)
    @NotNull
    private String serviceType;
    @ApiModelProperty(value = "Service Name", required = true)
    @NotNull
    private String serviceName;

    /**
     * Leaves all four fields null, so JSON written from such an instance has no properties.
     */
    public CNSChannelDto() {
    }

    public CNSChannelDto(@NotNull String iconData, @NotNull Integer configId, @NotNull String serviceType, @NotNull String serviceName) {
        this.iconData = iconData;
        this.configId = configId;
        this.serviceType = serviceType;
        this.serviceName = serviceName;
    }

    @NotNull
    public static CNSChannelDto of(@NotNull CNSChannel channel) {
        // Copies the four channel values as they are. A null channel throws NullPointerException,
        // despite the NotNull marker.
        return new CNSChannelDto(channel.getIconData(), channel.getConfigId(), channel.getServiceType(), channel.getServiceName());
    }

    @NotNull
    public String getIconData() {
        return iconData;
    }

    @NotNull
    public Integer getConfigId() {
        return configId;
    }

    @NotNull
    public String getServiceType() {
        return serviceType;
    }

    @NotNull
    public String getServiceName() {
        return serviceName;
    }
}
