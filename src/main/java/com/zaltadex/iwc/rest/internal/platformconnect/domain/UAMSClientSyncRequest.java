/*
 * API model carrying the access token for a UAMS client sync. convert() turns it into a
 * UAMSClientSync domain object.
 */
package com.zaltadex.iwc.rest.internal.platformconnect.domain;

import com.telletix.dpa.plugin.platformconnect.domain.UAMSClientSync;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

/**
 * The class that holds information about uamsclient sync request
 */
@ApiModel(description = "An object that contains uamsclient update attributes")
public class UAMSClientSyncRequest {

    @ApiModelProperty(value = "Access Token", required = true)
    @NotNull
    private String accessToken;

    public UAMSClientSyncRequest(@NotNull String accessToken) {
        this.accessToken = accessToken;
    }

    public UAMSClientSyncRequest() {
    }

    @NotNull
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Passes the token on unchanged. A request built with the no-argument constructor yields a
     * UAMSClientSync with a null token.
     */
    public UAMSClientSync convert() {
        return new UAMSClientSync(accessToken);
    }
}
