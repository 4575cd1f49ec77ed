/*
 * Stores the onboarding state, token, data center, telemetry endpoint, organization id and feature
 * switches as named values through the DAO. It also calls the account service and the token check
 * over the shared HTTP client. Each getter reads the whole value map again, so it sees the latest
 * stored value. Service addresses are looked up in system properties at call time, using the
 * environment chosen through setPlatformConnectEnv, so a new environment or property takes effect
 * on the next call. Both collaborators must be set through their setters before any other method
 * is used.
 */
package com.telletix.dpa.plugin.platformconnect;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.telletix.dpa.plugin.platformconnect.dao.PlatformConnectDao;
import com.telletix.dpa.plugin.platformconnect.domain.CountryResult;
import com.telletix.dpa.plugin.platformconnect.domain.PcFeature;
import com.telletix.dpa.plugin.platformconnect.domain.PlatformConnectOnboardCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreateResponse;
import com.telletix.dpa.plugin.platformconnect.domain.TokenStatus;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSAccessException;
import com.telletix.dpa.rest.HttpStatus;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the onboarding in the repository and talks to the account service of the selected
 * Platform Connect environment. The addresses of that environment come from system properties
 * {@code com.zaltadex.platformconnect.[env.]accountServiceUrl}, {@code ...globalAccessClusterUrl}
 * and {@code ...licenseAgreementUrl}; without them nothing is sent and the service counts as not
 * reachable.
 */
public class PlatformConnectOnboardServiceImpl implements PlatformConnectOnboardService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformConnectOnboardServiceImpl.class);

    /**
     * Every property key starts with this prefix, followed by the environment and a dot when one
     * is set, then the address name, e.g. prefix + "test.accountServiceUrl".
     */
    private static final String PROPERTY_PREFIX = "com.zaltadex.platformconnect.";

    /**
     * Names of the stored values.
     */
    private static final String ONBOARDED = "ONBOARDED";
    private static final String INGESTION_TOKEN = "INGESTION_TOKEN";
    private static final String CLOUD_PROVIDER_ID = "CLOUD_PROVIDER_ID";
    private static final String OTEL_ENDPOINT = "OTEL_ENDPOINT";
    private static final String SWO_ORG_ID = "SWO_ORG_ID";
    /**
     * A feature's switch is stored under this prefix plus the feature id, so the CNS feature with
     * id 1 uses FEATURE_1.
     */
    private static final String FEATURE_PREFIX = "FEATURE_";

    /**
     * The features, all off until the administrator switches them on.
     */
    static final PcFeature CNS_FEATURE = new PcFeature(1, "CNS",
            "Send alert notifications to the notification channels of the Platform Connect account.", false);
    /**
     * Only features in this list can be read or switched, and getPcFeatures returns them in this
     * order.
     */
    private static final List<PcFeature> FEATURES = List.of(CNS_FEATURE);

    private PlatformConnectDao platformConnectDao;

    private PlatformConnectHttpClient platformConnectHttpClient;

    /**
     * Volatile, so a change made by setPlatformConnectEnv is seen by requests on other threads;
     * null means the unqualified property keys.
     */
    private volatile String platformConnectEnv;

    public void setPlatformConnectDao(PlatformConnectDao platformConnectDao) {
        this.platformConnectDao = platformConnectDao;
    }

    public void setPlatformConnectHttpClient(PlatformConnectHttpClient platformConnectHttpClient) {
        this.platformConnectHttpClient = platformConnectHttpClient;
    }

    @Override
    public void setPlatformConnectEnv(@Nullable String platformConnectEnv) {
        // Null or blank input clears the environment and other input is trimmed: " test " becomes
        // "test" and "  " becomes null.
        this.platformConnectEnv = platformConnectEnv == null || platformConnectEnv.isBlank() ? null : platformConnectEnv.trim();
    }

    @Override
    public boolean isPCOnboard() {
        // Parses the stored text case-insensitively; a missing value, as after off-boarding or
        // deletion, parses to false.
        return Boolean.parseBoolean(platformConnectDao.getValues().get(ONBOARDED));
    }

    @Override
    public void updatePCOnboardInfo(@NotNull PlatformConnectOnboardCreate onboardCreate) {
        LOGGER.info("Updating Platform Connect onboarding: {}", onboardCreate);
        // Each field is written only when it is non-null, so an update with only a new token keeps
        // the stored data center and endpoint.
        if (onboardCreate.getCloudProviderId() != null) {
            platformConnectDao.setValue(CLOUD_PROVIDER_ID, onboardCreate.getCloudProviderId());
        }
        if (onboardCreate.getIngestionToken() != null) {
            platformConnectDao.setValue(INGESTION_TOKEN, onboardCreate.getIngestionToken());
        }
        if (onboardCreate.getOtelEndpoint() != null) {
            platformConnectDao.setValue(OTEL_ENDPOINT, onboardCreate.getOtelEndpoint());
        }
    }

    @Override
    public void updateFinalOnBoardStatus(boolean onboarded) {
        LOGGER.info("Platform Connect onboarding completed: {}", onboarded);
        // Stored as "true" or "false", which isPCOnboard parses back.
        platformConnectDao.setValue(ONBOARDED, String.valueOf(onboarded));
    }

    @Override
    public void resetPCOnboardInfo() {
        LOGGER.info("Off-boarding from Platform Connect");
        // Setting null makes the DAO remove the value; the FEATURE_ values are not in this list
        // and survive, unlike in deletePCInfo.
        for (String name : List.of(ONBOARDED, INGESTION_TOKEN, CLOUD_PROVIDER_ID, OTEL_ENDPOINT, SWO_ORG_ID)) {
            platformConnectDao.setValue(name, null);
        }
    }

    @Override
    public void deletePCInfo() {
        LOGGER.info("Deleting all Platform Connect data");
        // This also removes the feature switches, so afterwards every feature reads as off.
        platformConnectDao.deleteAll();
    }

    @Nullable
    @Override
    public String getIngestionToken() {
        return platformConnectDao.getValues().get(INGESTION_TOKEN);
    }

    @Nullable
    @Override
    public String getCloudProviderId() {
        return platformConnectDao.getValues().get(CLOUD_PROVIDER_ID);
    }

    @Nullable
    @Override
    public String getOtelEndpoint() {
        return platformConnectDao.getValues().get(OTEL_ENDPOINT);
    }

    @Nullable
    @Override
    public String getSwoOrgId() {
        return platformConnectDao.getValues().get(SWO_ORG_ID);
    }

    @Nullable
    @Override
    public String getSWOGlobalAccessClusterUrl() {
        // Null when the property for the current environment is missing or blank.
        return getEnvironmentProperty("globalAccessClusterUrl");
    }

    @Nullable
    @Override
    public String getSWOLicenseAgreementUrl() {
        return getEnvironmentProperty("licenseAgreementUrl");
    }

    @NotNull
    @Override
    public CountryResult getAllCountries() {
        String accountServiceUrl = getAccountServiceUrl();
        // No token is sent; a missing address makes getAccountServiceUrl throw UAMSAccessException
        // before any request is made.
        PlatformConnectHttpClient.Response response = platformConnectHttpClient.send("GET", accountServiceUrl + "/countries", null, null);
        // A non-2xx status or an empty body becomes UAMSAccessException, e.g. a 503 answer gives
        // "answered with HTTP status 503.".
        if (!response.isSuccessful() || response.getBody() == null) {
            throw new UAMSAccessException("The account service answered with HTTP status " + response.getStatus() + ".", null);
        }
        // The JSON is kept as the service sent it and is not mapped to types.
        return new CountryResult(response.getBody());
    }

    @NotNull
    @Override
    public SWOAccountCreateResponse createSWOAccount(@NotNull SWOAccountCreate accountCreate) {
        final String accountServiceUrl;
        try {
            // Unlike getAllCountries, this method returns a missing address as a failed response
            // instead of throwing.
            accountServiceUrl = getAccountServiceUrl();
        } catch (UAMSAccessException e) {
            return SWOAccountCreateResponse.failed(e.getMessage());
        }
        try {
            PlatformConnectHttpClient.Response response =
                    platformConnectHttpClient.send("POST", accountServiceUrl + "/accounts", null, accountCreate);
            // A blank body cannot be parsed, so only the status is reported, e.g. "answered with
            // HTTP status 500.".
            if (response.getBody() == null) {
                return SWOAccountCreateResponse.failed("The account service answered with HTTP status " + response.getStatus() + ".");
            }
            // The body is mapped whatever the status, so on a non-2xx answer the caller gets the
            // status and error fields the service sent.
            SWOAccountCreateResponse created = platformConnectHttpClient.getObjectMapper()
                    .treeToValue(response.getBody(), SWOAccountCreateResponse.class);
            // The organization id is stored only for a 2xx answer that carries one; otherwise the
            // stored id is left as it was.
            if (response.isSuccessful() && created.getOrgId() != null) {
                platformConnectDao.setValue(SWO_ORG_ID, created.getOrgId());
            }
            return created;
        } catch (UAMSAccessException | JsonProcessingException e) {
            LOGGER.warn("Could not create the Platform Connect account", e);
            // Network failures and a body that does not fit the response type both end here and
            // become a failed response carrying the exception message.
            return SWOAccountCreateResponse.failed(e.getMessage());
        }
    }

    @NotNull
    @Override
    public TokenStatus validateToken(@NotNull String ingestionToken, @Nullable String serverUrl) {
        // Without an address no request is made and the token counts as invalid.
        if (serverUrl == null) {
            return new TokenStatus(false, "The Platform Connect server address is not configured.");
        }
        try {
            // The token is sent as the Bearer Authorization header; only the status is used and
            // the body is ignored.
            PlatformConnectHttpClient.Response response = platformConnectHttpClient.send("GET", serverUrl + "/v1/tokens/validate", ingestionToken, null);
            // Any 2xx status means the token is valid. Any other status, e.g. 401, means invalid
            // with that status in the message; a network failure gives its own message.
            return response.isSuccessful()
                    ? new TokenStatus(true, "The token is valid.")
                    : new TokenStatus(false, "The token was refused with HTTP status " + response.getStatus() + ".");
        } catch (UAMSAccessException e) {
            return new TokenStatus(false, e.getMessage());
        }
    }

    @NotNull
    @Override
    public List<PcFeature> getPcFeatures() {
        // A single read serves all features, so all switches come from the same snapshot.
        var values = platformConnectDao.getValues();
        // Each listed feature is copied with its stored switch; a missing value, or any value
        // other than "true", reads as off.
        return FEATURES.stream()
                .map(feature -> new PcFeature(feature.getId(), feature.getName(), feature.getDescription(),
                        Boolean.parseBoolean(values.get(FEATURE_PREFIX + feature.getId()))))
                .collect(Collectors.toList());
    }

    @NotNull
    @Override
    public PcFeature updatePcFeature(@NotNull PcFeature feature) {
        // Features are matched by id with equals. An unknown id, or a null id in the argument,
        // throws DpaException with a not-found status and stores nothing.
        PcFeature known = FEATURES.stream()
                .filter(candidate -> candidate.getId().equals(feature.getId()))
                .findFirst()
                .orElseThrow(() -> new DpaException(ExceptionCode.OBJECT_DOES_NOT_EXIST, MessageSeverity.ERROR, HttpStatus.NOT_FOUND)
                        .addContextInfo(new DpaContextParameter("id", ParameterType.STRING, "Selected feature does not exist.")));
        LOGGER.info("Platform Connect feature {} enabled: {}", known.getName(), feature.isEnabled());
        // Saves "true" or "false" under FEATURE_ plus the id of the known feature.
        platformConnectDao.setValue(FEATURE_PREFIX + known.getId(), String.valueOf(feature.isEnabled()));
        // The name and description come from the list and only the switch comes from the argument,
        // so a caller cannot rename a feature.
        return new PcFeature(known.getId(), known.getName(), known.getDescription(), feature.isEnabled());
    }

    @NotNull
    private String getAccountServiceUrl() {
        // With no environment set, the key is the prefix plus "accountServiceUrl".
        String url = getEnvironmentProperty("accountServiceUrl");
        if (url == null) {
            throw new UAMSAccessException("The Platform Connect account service is not configured.", null);
        }
        return url;
    }

    @Nullable
    private String getEnvironmentProperty(String name) {
        // Read once, so the key is built from a single value even if the environment changes
        // during the call.
        String env = platformConnectEnv;
        String value = System.getProperty(PROPERTY_PREFIX + (env == null ? "" : env + ".") + name);
        // A blank value counts as missing, and surrounding spaces are dropped from a value that is
        // found.
        return value == null || value.isBlank() ? null : value.trim();
    }
}
