package com.telletix.dpa.plugin.platformconnect;

import com.telletix.dpa.plugin.platformconnect.domain.CountryResult;
import com.telletix.dpa.plugin.platformconnect.domain.PcFeature;
import com.telletix.dpa.plugin.platformconnect.domain.PlatformConnectOnboardCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreateResponse;
import com.telletix.dpa.plugin.platformconnect.domain.TokenStatus;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Onboarding of this server to a Platform Connect account: the account, the ingestion token and
 * data center, the final onboarding state and the Platform Connect features.
 */
public interface PlatformConnectOnboardService {

    /**
     * Selects the Platform Connect environment whose service addresses are used (system property
     * com.zaltadex.platformconnect.env); null selects the default one.
     */
    void setPlatformConnectEnv(@Nullable String platformConnectEnv);

    /**
     * Whether the onboarding, including the UAMS client installation, has completed.
     */
    boolean isPCOnboard();

    /**
     * Stores the onboarding data; null fields leave the stored values unchanged.
     */
    void updatePCOnboardInfo(@NotNull PlatformConnectOnboardCreate onboardCreate);

    /**
     * Records whether the onboarding has completed.
     */
    void updateFinalOnBoardStatus(boolean onboarded);

    /**
     * Off-boards: clears the onboarding state and data; the feature settings are kept.
     */
    void resetPCOnboardInfo();

    /**
     * Deletes every stored Platform Connect value, the feature settings too.
     */
    void deletePCInfo();

    /**
     * The token sent with requests to the Platform Connect server; null before onboarding and
     * after an off-boarding.
     */
    @Nullable
    String getIngestionToken();

    /**
     * The data center of the account; with the OTel endpoint it is used to build the server
     * address.
     */
    @Nullable
    String getCloudProviderId();

    @Nullable
    String getOtelEndpoint();

    @Nullable
    String getSwoOrgId();

    /**
     * Null when the property of the selected environment is missing or blank.
     */
    @Nullable
    String getSWOGlobalAccessClusterUrl();

    @Nullable
    String getSWOLicenseAgreementUrl();

    /**
     * Throws UAMSAccessException when the account service is not configured or does not answer
     * successfully with a body.
     */
    @NotNull
    CountryResult getAllCountries();

    /**
     * Failures come back as a response with status FAILED and the reason, not as an exception.
     */
    @NotNull
    SWOAccountCreateResponse createSWOAccount(@NotNull SWOAccountCreate accountCreate);

    /**
     * Asks the Platform Connect server at the URL whether it accepts the token.
     */
    @NotNull
    TokenStatus validateToken(@NotNull String ingestionToken, @Nullable String serverUrl);

    /**
     * Every known feature with its stored state; a feature never switched counts as off.
     */
    @NotNull
    List<PcFeature> getPcFeatures();

    /**
     * Switches the feature with the id of the given one on or off.
     *
     * @return the feature as stored
     */
    @NotNull
    PcFeature updatePcFeature(@NotNull PcFeature feature);
}
