/*
 * Holds the cloud provider id, the ingestion token and an optional OTel endpoint for platform
 * connect onboarding. convert() turns them into a PlatformConnectOnboardCreate.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.telletix.dpa.plugin.platformconnect.domain.PlatformConnectOnboardCreate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Platform connect onboarding structure.
 */

@ApiModel(description = "An object that contains platform connect onboarding information.")
public class PlatformConnectOnboardCreateDTO {
    @ApiModelProperty(value = "Cloud provider id", required = true)
    @NotNull
    private String cloudProviderId;
    @ApiModelProperty(value = "Ingestion token value", required = true)
    @NotNull
    private String ingestionToken;
    /**
     * The OTel endpoint is not marked required, so it may stay null after no-argument
     * construction; convert() then passes it on as null.
     */
    @ApiModelProperty(value = "Otel endpoint value")
    private String otelEndpoint;

    public PlatformConnectOnboardCreateDTO(@NotNull String cloudProviderId, @NotNull String ingestionToken, @NotNull String otelEndpoint) {
        this.cloudProviderId = cloudProviderId;
        this.ingestionToken = ingestionToken;
        this.otelEndpoint = otelEndpoint;
    }

    public PlatformConnectOnboardCreateDTO() {
    }

    /**
     * Passes the three values unchanged and in the same order. No field is checked for null or
     * blank here.
     */
    public PlatformConnectOnboardCreate convert() {
        return new PlatformConnectOnboardCreate(cloudProviderId, ingestionToken, otelEndpoint);
    }

    @NotNull
    public String getCloudProviderId() {
        return cloudProviderId;
    }

    @NotNull
    public String getIngestionToken() {
        return ingestionToken;
    }

    @NotNull
    public String getOtelEndpoint() {
        return otelEndpoint;
    }
}
