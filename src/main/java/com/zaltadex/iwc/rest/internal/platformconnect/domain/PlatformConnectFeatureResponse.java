/*
 * Wraps a list of PlatformConnectFeatureDto objects as the API model for platform connect feature
 * status. The setter lets the list be supplied after no-argument construction.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The class which will hold data for list of platform connect feature.
 */

@ApiModel(description = "contains list of platform connect feature enablement status information.")
public class PlatformConnectFeatureResponse {
    @ApiModelProperty(value = "List Features", required = true)
    @NotNull
    private List<PlatformConnectFeatureDto> features;

    /**
     * Leaves features null until setFeatures is called.
     */
    public PlatformConnectFeatureResponse() {
    }

    public PlatformConnectFeatureResponse(@NotNull List<PlatformConnectFeatureDto> features) {
        this.features = features;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are seen by this object.
     */
    public List<PlatformConnectFeatureDto> getFeatures() {
        return features;
    }

    public void setFeatures(List<PlatformConnectFeatureDto> features) {
        this.features = features;
    }
}
