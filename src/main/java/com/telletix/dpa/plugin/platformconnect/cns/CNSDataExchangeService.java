/*
 * Checks onboarding and the CNS feature switch, lists the account's notification channels, and
 * sends messages to one of them. Requests go over the shared HTTP client with the stored ingestion
 * token as the Bearer header. Both request methods first get the server address from getServerUrl,
 * which gives null before onboarding and otherwise builds it from the stored data center and
 * endpoint through the UAMS service. Network and parse failures do not escape: listing returns an
 * empty list and sending returns an error result. The three collaborators must be set before use.
 */
package com.telletix.dpa.plugin.platformconnect.cns;

import com.fasterxml.jackson.databind.JsonNode;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectHttpClient;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectOnboardService;
import com.telletix.dpa.plugin.platformconnect.domain.CNSChannel;
import com.telletix.dpa.plugin.platformconnect.domain.PcFeature;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSAccessException;
import com.telletix.dpa.plugin.platformconnect.uams.UAMSService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exchanges data with the notification service (CNS) of the Platform Connect account this server
 * is onboarded to. Nothing is sent before the onboarding or without a server address; the channels
 * are then empty and sending fails.
 */
public class CNSDataExchangeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CNSDataExchangeService.class);

    /**
     * Must equal the name of the feature in the onboarding service's feature list, because
     * matching is by name and not by id.
     */
    private static final String CNS_FEATURE_NAME = "CNS";

    private PlatformConnectOnboardService platformConnectOnboardService;

    private UAMSService uamsService;

    private PlatformConnectHttpClient platformConnectHttpClient;

    public void setPlatformConnectOnboardService(PlatformConnectOnboardService platformConnectOnboardService) {
        this.platformConnectOnboardService = platformConnectOnboardService;
    }

    public void setUamsService(UAMSService uamsService) {
        this.uamsService = uamsService;
    }

    public void setPlatformConnectHttpClient(PlatformConnectHttpClient platformConnectHttpClient) {
        this.platformConnectHttpClient = platformConnectHttpClient;
    }

    public boolean hasPCOnboarded() {
        return platformConnectOnboardService.isPCOnboard();
    }

    /**
     * Whether the administrator switched the CNS feature on.
     */
    public boolean isCNSEnabled() {
        // Only a feature named CNS counts; if no feature has that name the result is false.
        return platformConnectOnboardService.getPcFeatures().stream()
                .filter(feature -> CNS_FEATURE_NAME.equals(feature.getName()))
                .anyMatch(PcFeature::isEnabled);
    }

    /**
     * The notification channels of the account; empty when they cannot be read.
     */
    @NotNull
    public List<CNSChannel> getCNSChannels() {
        String serverUrl = getServerUrl();
        // When not onboarded, or when no address can be built, an empty list is returned without a
        // request.
        if (serverUrl == null) {
            return List.of();
        }
        try {
            PlatformConnectHttpClient.Response response =
                    platformConnectHttpClient.send("GET", serverUrl + "/v1/cns/channels", platformConnectOnboardService.getIngestionToken(), null);
            JsonNode body = response.getBody();
            // A non-2xx status, an empty body or a body that is not a JSON array all give an empty
            // list, e.g. a JSON object sent with status 200.
            if (!response.isSuccessful() || body == null || !body.isArray()) {
                LOGGER.warn("CNS channels not available, HTTP status {}", response.getStatus());
                return List.of();
            }
            List<CNSChannel> channels = new ArrayList<>();
            // Each array element is mapped to a channel. Fields the class does not declare are
            // ignored, but one element that fails mapping ends the loop, and the whole result is
            // an empty list.
            for (JsonNode channel : body) {
                channels.add(platformConnectHttpClient.getObjectMapper().treeToValue(channel, CNSChannel.class));
            }
            return channels;
        } catch (UAMSAccessException | IOException e) {
            LOGGER.warn("CNS channels not available: {}", e.getMessage());
            return List.of();
        }
    }

    /**
     * Sends a message to the channel with the configuration id.
     */
    @NotNull
    public NotificationSendResult sendNotification(int configId, @NotNull String title, @NotNull String text) {
        String serverUrl = getServerUrl();
        if (serverUrl == null) {
            // No request is made without an address.
            return NotificationSendResult.error("Platform Connect is not onboarded or its server address is not configured.");
        }
        // A LinkedHashMap keeps title before text in the JSON that is written.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("title", title);
        message.put("text", text);
        try {
            // The configId becomes a path segment, e.g. 7 gives
            // .../v1/cns/channels/7/notifications.
            PlatformConnectHttpClient.Response response = platformConnectHttpClient.send("POST",
                    serverUrl + "/v1/cns/channels/" + configId + "/notifications", platformConnectOnboardService.getIngestionToken(), message);
            // Any 2xx status counts as success, and the response body is not read.
            return response.isSuccessful()
                    ? NotificationSendResult.ok()
                    : NotificationSendResult.error("The notification service answered with HTTP status " + response.getStatus() + ".");
        } catch (UAMSAccessException e) {
            return NotificationSendResult.error(e.getMessage());
        }
    }

    private String getServerUrl() {
        // Checked on every call, so off-boarding stops requests immediately.
        if (!hasPCOnboarded()) {
            return null;
        }
        // The result may be null, which both callers treat as not configured.
        return uamsService.createServerUrl(platformConnectOnboardService.getCloudProviderId(), platformConnectOnboardService.getOtelEndpoint());
    }
}
