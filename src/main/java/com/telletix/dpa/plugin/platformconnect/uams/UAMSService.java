package com.telletix.dpa.plugin.platformconnect.uams;

import com.telletix.dpa.plugin.platformconnect.domain.UAMSClient;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClientPluginStatus;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSDataCenters;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSPluginInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsAgentStatusInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsInstallationInfo;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Works with the local UAMS client, the agent manager of the Platform Connect account, and its
 * plugin for this server.
 */
public interface UAMSService {

    /**
     * The address of the Platform Connect server of the data center, or null when it cannot be
     * told.
     */
    @Nullable
    String createServerUrl(@Nullable String cloudProviderId, @Nullable String otelEndpoint);

    /**
     * Never null. UAMSServiceImpl throws UAMSServerException instead when the client is not
     * configured or answers with an error or an empty body.
     */
    @NotNull
    UAMSClient getClientDetails();

    /**
     * Same contract as getClientDetails, for the plugins of the client.
     */
    @NotNull
    UAMSPluginInfo getPluginDetails();

    /**
     * Same contract as getClientDetails, for the data centers the client can connect to.
     */
    @NotNull
    UAMSDataCenters getDataCenters();

    /**
     * The state of the plugin, asked as the info says; null when the UAMS client cannot be asked.
     */
    @Nullable
    UAMSClientPluginStatus getStatus(@NotNull UamsAgentStatusInfo statusInfo);

    /**
     * Installs the plugin for this server.
     *
     * @return whether the installation succeeded
     */
    boolean installUamsClient(@NotNull UamsInstallationInfo installationInfo);

    /**
     * The state of the installation with the id; null while it runs.
     */
    @Nullable
    UAMSClientActionStatus getInstallUAMSClientActionStatus(boolean windows, @NotNull UUID id);

    /**
     * Uninstalls the plugin.
     *
     * @return whether the uninstallation succeeded
     */
    boolean uninstallUamsClient(boolean windows, @NotNull UUID id);

    /**
     * Deletes the agent of this server from the account; null when the UAMS client cannot be asked.
     */
    @Nullable
    UAMSClientPluginStatus deleteSWOAgent();

    /**
     * Gives the UAMS client a new ingestion token.
     */
    void updateUamsClienIngestionToken(boolean windows, @NotNull String ingestionToken);
}
