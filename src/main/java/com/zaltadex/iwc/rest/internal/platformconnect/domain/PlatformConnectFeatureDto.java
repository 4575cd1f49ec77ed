/*
 * Describes one platform connect feature for the API model: its id, name, enabled flag and
 * optional description. convert() turns it back into the PcFeature domain type.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.telletix.dpa.plugin.platformconnect.domain.PcFeature;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * The class which will hold data for platform connect feature.
 */
@ApiModel(description = "contains platform connect feature enablement status information.")
public class PlatformConnectFeatureDto {

    @ApiModelProperty(value = "Feature ID", required = true)
    @NotNull
    private Integer id;
    @ApiModelProperty(value = "Feature name", required = true)
    @NotNull
    private String name;
    /**
     * This is a primitive boolean, so a feature built with the no-argument constructor reads as
     * disabled.
     */
    @ApiModelProperty(value = "Feature enablement status", required = true)
    private boolean enabled;
    /**
     * The description is not marked required, so it may stay null when the no-argument constructor
     * is used.
     */
    @ApiModelProperty(value = "Feature description")
    private String description;

    public PlatformConnectFeatureDto() {
    }

    public PlatformConnectFeatureDto(@NotNull Integer id, @NotNull String name, boolean enabled, @NotNull String description) {
        this.id = id;
        this.name = name;
        this.enabled = enabled;
        this.description = description;
    }

    @NotNull
    public Integer getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NotNull
    public String getDescription() {
        return description;
    }
    /**
     * PcFeature takes the description before the enabled flag, so the argument order differs from
     * this class's constructor. Keep the two orders matched when changing either class.
     */
    public PcFeature convert() {
        return new PcFeature(id, name, description, enabled);
    }
}
