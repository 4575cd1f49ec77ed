/*
 * Serves admin REST endpoints under /platformconnect that store onboarding data, create accounts,
 * read and change tokens, features and links, and install or remove the UAMS client on this
 * server. Most handlers call validateAdminRights first, then pass the work to
 * PlatformConnectOnboardService or UAMSService and wrap the result with the inherited
 * build*Response helpers. Install and uninstall calls return at once with a random UUID while the
 * work runs on one background thread. Callers then poll GET /uamsclient/{action}/{id} with that
 * UUID. Uninstall progress is kept in an in-memory map keyed by the UUID, and install progress is
 * read back from UAMSService.
 */
package com.zaltadex.iwc.rest.internal.platformconnect;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.license.LicenseCategory;
import com.zaltadex.ignite.license.LicenseDpa;
import com.zaltadex.ignite.license.LicenseProduct;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.data.tokenauthentication.JwtTokenAuthenticationDataProvider;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenDoesNotExistException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.CloudProviderResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.LicenseDataResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.PlatformConnectFeatureDto;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.PlatformConnectFeatureResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.PlatformConnectOnboardCreateDTO;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.SWOAccountCreationRequest;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.SWOAccountCreationResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.SWOLinkResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.SWOTenantResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.SWOTokenResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.UAMSActionStatusResponse;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.UAMSClientAction;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.UAMSClientActionStatus;
import com.zaltadex.iwc.rest.internal.platformconnect.domain.UAMSClientSyncRequest;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.nimbusds.jose.JOSEException;
import com.telletix.dpa.plugin.platformconnect.PlatformConnectOnboardService;
import com.telletix.dpa.plugin.platformconnect.domain.CountryResult;
import com.telletix.dpa.plugin.platformconnect.domain.LicenseInfo;
import com.telletix.dpa.plugin.platformconnect.domain.PcFeature;
import com.telletix.dpa.plugin.platformconnect.domain.PlatformConnectOnboardCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreate;
import com.telletix.dpa.plugin.platformconnect.domain.SWOAccountCreateResponse;
import com.telletix.dpa.plugin.platformconnect.domain.TokenStatus;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClient;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClientPluginStatus;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSClientSync;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSDataCenters;
import com.telletix.dpa.plugin.platformconnect.domain.UAMSPluginInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsAgentStatusInfo;
import com.telletix.dpa.plugin.platformconnect.domain.UamsInstallationInfo;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSInstallationException;
import com.telletix.dpa.plugin.platformconnect.exceptions.UAMSUninstallException;
import com.telletix.dpa.plugin.platformconnect.uams.UAMSService;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring builds controllers as singletons unless a scope says otherwise, so the status maps and
 * the executor below are shared by all requests.
 */
@RestController
@RequestMapping("/platformconnect")
@Api(tags = { "Platform Connect Onboard Controller" })
public class PlatformConnectOnboardController extends RepositoryRestController {
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformConnectOnboardController.class);

  // User-facing messages returned inside UAMSActionStatusResponse. The INSTALLATION_* texts go
  // with install statuses from UAMSService, and the UNINSTALLATION_* texts go with entries of
  // unInstallationStatusMap.
  private static final String INSTALLATION_IN_PROGRESS = "PlatformConnect plugin installation is in progress.";
  private static final String INSTALLATION_COMPLETED = "PlatformConnect plugin successfully completed.";
  private static final String INSTALLATION_FAILED = "PlatformConnect plugin installation failed.";
  private static final String UNINSTALLATION_FAILED = "PlatformConnect plugin uninstallation failed.";
  private static final String UNINSTALLATION_IN_PROGRESS = "PlatformConnect plugin uninstallation is in progress.";
  private static final String UNINSTALLATION_COMPLETED = "PlatformConnect plugin successfully uninstalled.";
  // Collaborators injected through the constructor. The onboard service holds onboarding data,
  // tokens and features, and the UAMS service drives the client and plugin on this machine.
  private final PlatformConnectOnboardService platformConnectOnboardService;
  private final UAMSService uamsService;
  private final LicenseInformationService licenseInfoService;
  private final JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider;
  // Per request id: TRUE while running, FALSE when finished, null when failed
  private final Map<UUID, Boolean> installationStatusMap = Collections.synchronizedMap(new HashMap<>());
  // Uses the same TRUE/FALSE/null encoding as installationStatusMap, but for uninstall requests.
  // uninstallStatusConversion reads it, and a UUID that has no entry is reported the same way as a
  // null entry, as UNINSTALL_FAILED.
  private final Map<UUID, Boolean> unInstallationStatusMap = Collections.synchronizedMap(new HashMap<>());
  // A single worker thread, so install and uninstall jobs run one at a time in submission order. A
  // second request waits behind the first instead of working on the UAMS client at the same time.
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  // Passed as the polling-frequency argument of UamsAgentStatusInfo. The post-install check pairs
  // 5 with a final argument of 30, and checks on an existing client pair 1 with 1.
  private static final Integer NEW_UAMS_CLIENT_INSTALLATION_STATUS_POLLING_FREQUENCY = 5;
  private static final Integer EXISTING_UAMS_CLIENT_INSTALLATION_STATUS_POLLING_FREQUENCY = 1;

  @Autowired
  public PlatformConnectOnboardController(final PlatformConnectOnboardService platformConnectOnboardService,
                                          final UAMSService uamsService, final LicenseInformationService licenseInfoService,
                                          final JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider) {
    this.platformConnectOnboardService = platformConnectOnboardService;
    this.uamsService = uamsService;
    this.licenseInfoService = licenseInfoService;
    this.jwtTokenAuthenticationDataProvider = jwtTokenAuthenticationDataProvider;
  }

  // Runs once after injection and before any request is served, so the service receives the value
  // of the com.zaltadex.platformconnect.env system property first. If the property is unset, null
  // is passed on.
  @PostConstruct
  public void postInitialize() {
    String pcEnv = System.getProperty("com.zaltadex.platformconnect.env");
    LOGGER.info("Platform Connect Environment property value is : {} ", pcEnv);
    platformConnectOnboardService.setPlatformConnectEnv(pcEnv);
  }

  @GetMapping(value = "/onboard")
  @ApiOperation(value = "get platform connect onboard status")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<String>> pcOnBoarded() throws RepositoryAccessException,
                                                              RepositoryNotAccessibleException {
    validateAdminRights("Get PlatformConnect onboard status");
    // Reports a finished onboarding as 200 and an unfinished one as 404 with a message, rather
    // than as a false body.
    return platformConnectOnboardService.isPCOnboard() ? buildOkResponse("Platform connect onboard done")
                                                       : buildNotFoundResponse("Platform connect onboard not done.");
  }

  @PostMapping(value = "/onboard")
  @ApiOperation(value = "perform platform connect onboard")
  @ApiResponses({@ApiResponse(code = 201, message = "Created"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 409, message = "Platform connect already onboarded")})
  public ResponseEntity<RestResponse<Boolean>> onboard(@RequestBody final PlatformConnectOnboardCreateDTO dto)
      throws RepositoryAccessException, RepositoryNotAccessibleException {
    validateAdminRights("Perform PlatformConnect onboard.");
    PlatformConnectOnboardCreate create = dto.convert();
    // Stores the converted DTO through the service. If that call does not throw, the endpoint
    // answers 201 with TRUE.
    platformConnectOnboardService.updatePCOnboardInfo(create);
    return buildCreatedResponse(Boolean.TRUE);
  }

  @DeleteMapping(value = "/onboard")
  @ApiOperation(value = "perform platform connect off-boarding")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<Boolean>> offBoard()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException, UAMSUninstallException {

    validateAdminRights("Perform PlatformConnect off-board.");
    // Only the stored onboarding info is reset here; the UAMS client and agent are not touched.
    // uninstallUamsClient is the path that removes the client and then resets and deletes this
    // data.
    platformConnectOnboardService.resetPCOnboardInfo();
    return buildCreatedResponse(Boolean.TRUE);
  }

  @PostMapping(value = "/tenant")
  @ApiOperation(value = "SWO account creation")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<SWOAccountCreationResponse>> registerAccount(
      @RequestBody final SWOAccountCreationRequest request)
      throws RepositoryAccessException, RepositoryNotAccessibleException {
    validateAdminRights("Register new swo account.");
    // License data from getLicenseInfo is added to the account request. It is null when no DPA_DB
    // license qualifies or the license lookup fails, and convert receives that null unchanged.
    SWOAccountCreate create = request.convert(getLicenseInfo());
    return buildOkResponse(convert(platformConnectOnboardService.createSWOAccount(create)));
  }

  @GetMapping(value = "/uamsclient/details")
  @ApiOperation(value = "Fetch UAMS Client data")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSClient>> getClientDetails() {
    // Returns the client details as a 200 body built with ResponseEntity.ok instead of
    // buildOkResponse, and without an admin check.
    UAMSClient clientDetails = uamsService.getClientDetails();
    RestResponse<UAMSClient> responseEntity = new RestResponse<>(clientDetails);
    LOGGER.info("Returning ResponseEntity with body: {}", responseEntity);
    return ResponseEntity.ok(responseEntity);
  }

  @GetMapping(value = "/plugins/details")
  @ApiOperation(value = "Fetch Plugin data")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSPluginInfo>> getPluginDetails() {
    // Same pattern as getClientDetails, for plugin information, also without an admin check.
    UAMSPluginInfo uamsPluginInfo = uamsService.getPluginDetails();
    LOGGER.info("Fetched PLUGIN Client Details: {}", uamsPluginInfo.toString());
    RestResponse<UAMSPluginInfo> responseEntity = new RestResponse<>(uamsPluginInfo);
    LOGGER.info("Returning ResponseEntity with body: {}", responseEntity);
    return ResponseEntity.ok(responseEntity);
  }

  @GetMapping(value="/agentstatus")
  @ApiOperation(value = "get platform connect agent status")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "UAMS client not configured"),
                 @ApiResponse(code = 503, message = "UAMS connection error")})
  public ResponseEntity<RestResponse<UAMSClientPluginStatus>> getAgentStatus() throws RepositoryNotAccessibleException,
                                                                                  RepositoryAccessException {
    validateAdminRights("Get PlatformConnect agent status");
    // This UUID labels a one-off status query and is never put into either status map. The false
    // flag and the 1/1 polling pair match the existing-client check in isUAMSAgentInstalled, not
    // the 5/30 post-install wait.
    UUID uuid = UUID.randomUUID();
    UamsAgentStatusInfo statusInfo = new UamsAgentStatusInfo(uuid,
        false,
        EXISTING_UAMS_CLIENT_INSTALLATION_STATUS_POLLING_FREQUENCY, 1);
    return buildOkResponse(uamsService.getStatus(statusInfo));
  }

  @PostMapping(value = "/uamsclient")
  @ApiOperation(value = "Perform UAMS installation on server")
  @ApiResponses({@ApiResponse(code = 200, message = "Ok"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSActionStatusResponse>> installUAMSClient()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException, UAMSInstallationException {
    validateAdminRights("UAMS Installation on server");
    UUID uuid = UUID.randomUUID();
    // The entry is set to running before the API key is generated. The background job later
    // overwrites it with FALSE or null.
    installationStatusMap.put(uuid, Boolean.TRUE);
    // A new PLATFORM_CONNECT JWT is created for each install request. getDpaApiKey returns null on
    // any failure, and the else branch turns a null key or null token string into
    // UAMSInstallationException.
    JwtToken apiKey = getDpaApiKey();
    if (apiKey != null && apiKey.getToken() != null) {
      // The port has to be read here on the request thread. getApplicationPort goes through
      // RequestContextHolder, which is bound to the servlet request thread, so it would fail
      // inside the executor task.
      int port = getApplicationPort();
      LOGGER.trace("DPA Application port = {}", port);
      // The lambda captures uuid, apiKey and port, so the job does not depend on request state
      // after this method returns.
      executorService.execute(() -> installUAMSClient(uuid, apiKey, port));
      // convert asks UAMSService for the install status straight away. The first response
      // therefore shows whatever it reports at submit time, or INSTALL_IN_PROGRESS if it reports
      // nothing.
      return buildOkResponse(convert(uuid, UAMSClientAction.INSTALL));
    } else {
      throw new UAMSInstallationException("Error occurred while installing UAMS client");
    }
  }

  // Runs on the executor thread in this order: require an ingestion token, clear out any existing
  // agent and client, install, poll the plugin status, then record the final onboard status and
  // the map entry.
  private void installUAMSClient(UUID uuid, JwtToken apiKey, int port) {
    String onboardToken = platformConnectOnboardService.getIngestionToken();
    // Without a token, onboarding is marked unsuccessful and the entry is set to failed before
    // throwing. The exception ends this task on the worker thread, and the HTTP caller, who
    // already has a response, never sees it.
    if (onboardToken == null) {
      installationStatusMap.put(uuid, null);
      platformConnectOnboardService.updateFinalOnBoardStatus(false);
      throw new TokenDoesNotExistException();
    }
    LOGGER.trace("Verifying UAMS client status before the new installation.");
    // The token is read before this cleanup because a successful uninstall of an old client calls
    // resetPCOnboardInfo and deletePCInfo. The false flag keeps the cleanup from writing to
    // unInstallationStatusMap.
    deleteSWOAgentAndUAMSClient(uuid, false);
    boolean uamsClientInstallation = false;
    try {
      // The OS flag, request UUID, ingestion token, JWT string and request port are passed to the
      // installer together.
      UamsInstallationInfo installationInfo = new UamsInstallationInfo(ServerInfoUtils.isWindowsOS(), uuid,
          onboardToken, apiKey.getToken(),
          port);
      uamsClientInstallation = uamsService.installUamsClient(installationInfo);

      // After installing, the status is polled with the new-client settings, 5 and 30, instead of
      // the 1 and 1 used for existing clients.
      UamsAgentStatusInfo uamsAgentStatusInfo =
          new UamsAgentStatusInfo(uuid, true, NEW_UAMS_CLIENT_INSTALLATION_STATUS_POLLING_FREQUENCY, 30);
      UAMSClientPluginStatus status = uamsService.getStatus(uamsAgentStatusInfo);
      LOGGER.info("UAMS Client status [{}]", status);
      // Success needs both a true install result and PLUGIN_RUNNING. For example, an install
      // result of true with status PLUGIN_STOPPED gives false, and updateFinalOnBoardStatus
      // receives that false.
      uamsClientInstallation = uamsClientInstallation && isUAMSAgentRunning(status);
      platformConnectOnboardService.updateFinalOnBoardStatus(uamsClientInstallation);
      // FALSE marks the job as finished, but the check below replaces it with null whenever the
      // result was false. FALSE therefore stays only when the plugin was running.
      installationStatusMap.put(uuid, false);
    } catch (Exception e) {
      LOGGER.error("exception occurred during installation. ", e);
      installationStatusMap.put(uuid, null);
    }
    // Sets null again for any unsuccessful run. After a caught exception the entry is already null
    // from the catch, even if the install step had set uamsClientInstallation to true.
    if (!uamsClientInstallation) {
      installationStatusMap.put(uuid, null);
    }
  }

  // Compares enum identity, so only PLUGIN_RUNNING counts. PLUGIN_STOPPED, PLUGIN_START_FAILED or
  // a null status all give false.
  private boolean isUAMSAgentRunning(UAMSClientPluginStatus status) {
    return status == UAMSClientPluginStatus.PLUGIN_RUNNING;
  }

  @GetMapping(value = "/uamsclient/{action}/{id}")
  @ApiOperation(value = "Perform UAMS installation on server")
  @ApiResponses({@ApiResponse(code = 200, message = "Ok"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSActionStatusResponse>> getInstallUninstallStatus(
      @PathVariable(value = "action") UAMSClientAction action,
      @PathVariable(value = "id") UUID id) {
    // Status poll for a UUID returned by the install or uninstall endpoints, with no admin check.
    // For UNINSTALL, an unknown UUID reads as UNINSTALL_FAILED because its map lookup yields null.
    return buildOkResponse(convert(id, action));
  }

  @DeleteMapping(value = "/uamsclient")
  @ApiOperation(value = "Perform UAMS un-installation on server")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSActionStatusResponse>> initiateUninstallUAMSClient()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException, UAMSUninstallException {
    validateAdminRights("UAMS un-installation on server");
    UUID uuid = UUID.randomUUID();
    // Set to running before the job is queued. A poll that arrives before the worker starts then
    // reads UNINSTALL_IN_PROGRESS instead of the UNINSTALL_FAILED that a missing entry would give.
    unInstallationStatusMap.put(uuid, Boolean.TRUE);
    // The true flag makes the job record its outcome for this uuid in unInstallationStatusMap.
    executorService.execute(() -> deleteSWOAgentAndUAMSClient(uuid, true));

    // convert reads the entry set just above, so this first response says in progress unless the
    // worker has already finished.
    return buildOkResponse(convert(uuid, UAMSClientAction.UNINSTALL));
  }

  // Shared by real uninstall requests (flag true) and the cleanup before an install (flag false).
  // Only with the flag set does it write unInstallationStatusMap.
  private void deleteSWOAgentAndUAMSClient(UUID uuid, boolean uinstallFlag) {
    // When no client is detected there is nothing to remove. A real uninstall request is then
    // recorded as completed (FALSE), not as failed.
    if (!isUAMSAgentInstalled(uuid, uinstallFlag, EXISTING_UAMS_CLIENT_INSTALLATION_STATUS_POLLING_FREQUENCY)) {
      if (uinstallFlag) {
        unInstallationStatusMap.put(uuid, false);
      }
      LOGGER.trace("UAMS client is not configured. hence skipping deletion.");
      return;
    }
    // The agent is deleted before the client is uninstalled. A failed agent delete is only logged
    // and does not stop the client uninstall.
    deleteSwoAgent();
    uninstallUamsClient(uuid, uinstallFlag);
  }

  // Requests one status, passing the uninstall flag and polling frequency through, and treats
  // membership in a fixed status set as "a client is present".
  private boolean isUAMSAgentInstalled(UUID uuid, boolean uninstall, int statusPollingFrequency) {
    UamsAgentStatusInfo preUninstallUAMSClientStatus =
        new UamsAgentStatusInfo(uuid, uninstall, statusPollingFrequency, 1);
    UAMSClientPluginStatus uamsClientPluginStatus = uamsService.getStatus(preUninstallUAMSClientStatus);
    LOGGER.trace("plugin status {}. ", uamsClientPluginStatus);

    // A null status means no client to remove, so both callers skip the delete steps.
    if (uamsClientPluginStatus == null) {
      LOGGER.trace("plugin status retrieved as null. skipping status check.");
      return false;
    }
    LOGGER.trace("check AGENT_INSTALL : plugin status {}. ", uamsClientPluginStatus.getStatus());
    // The comparison uses status strings from getStatus. For example, PLUGIN_NOT_INSTALLED returns
    // true here, while any status outside these four returns false. Set.of throws
    // IllegalArgumentException if two of these strings are equal.
    Set<String> validStatuses = Set.of(UAMSClientPluginStatus.PLUGIN_STOPPED.getStatus(),
        UAMSClientPluginStatus.PLUGIN_RUNNING.getStatus(),
        UAMSClientPluginStatus.PLUGIN_START_FAILED.getStatus(), UAMSClientPluginStatus.PLUGIN_NOT_INSTALLED.getStatus());
    if (validStatuses
        .contains(uamsClientPluginStatus.getStatus())) {
      return true;
    }
    return false;
  }

  // Asks UAMSService to delete the agent. The result only chooses the log level and never stops
  // the caller.
  private void deleteSwoAgent() {
    UAMSClientPluginStatus swoAgentDeleteStatus = uamsService.deleteSWOAgent();
    Set<String> swoWorkAgentDeleteStatuses =
        Set.of(UAMSClientPluginStatus.UAMS_AGENT_DELETE_FAILED.getStatus(),
            UAMSClientPluginStatus.UAMS_AGENT_DELETE_SUCCESS.getStatus());
    // Both DELETE_FAILED and DELETE_SUCCESS count as a completed operation and are logged at info.
    // Only null or another status string is logged as an error.
    if (swoAgentDeleteStatus == null || !swoWorkAgentDeleteStatuses.contains(swoAgentDeleteStatus.getStatus())) {
      LOGGER.error("SWO Agent delete unsuccessful. see the plugin log.");
    } else {
      LOGGER.info("SWO Agent delete operation completed.");
    }
  }

  // Removes the client through UAMSService, then updates onboarding data and, for real uninstall
  // requests, the map entry.
  private void uninstallUamsClient(UUID uuid, boolean uinstallFlag) {
    boolean uninstallStatus = uamsService.uninstallUamsClient(ServerInfoUtils.isWindowsOS(), uuid);
    LOGGER.info("UAMS Client uninstall status [{}]", uninstallStatus);
    // On failure the onboarding data is kept, and for a real uninstall request the entry becomes
    // null, which polls report as failed.
    if (!uninstallStatus) {
      if (uinstallFlag) {
        unInstallationStatusMap.put(uuid, null);
      }
      return;
    }
    // Reset and delete happen before the entry is set to FALSE. A poller therefore sees completion
    // only after the stored onboarding data has been cleared.
    platformConnectOnboardService.resetPCOnboardInfo();
    platformConnectOnboardService.deletePCInfo();
    if (uinstallFlag) {
      unInstallationStatusMap.put(uuid, false);
    }
  }

  @GetMapping(value = "/uams/datacenters")
  @ApiOperation(value = "get uams data centers")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<UAMSDataCenters>> getUAMSDataCenters()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException {
    validateAdminRights("Get UAMS datacenter details");
    return buildOkResponse(uamsService.getDataCenters());
  }

  @GetMapping(value = "/license")
  @ApiOperation(value = "Fetch if DPA has valid license")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<LicenseDataResponse>> license() throws RepositoryAccessException,
                                                                            RepositoryNotAccessibleException {
    validateAdminRights("Fetch if DPA has valid license");
    // Exposes only the boolean from the license service. The activation key and machine id sent
    // with account creation come from getLicenseInfo instead.
    return buildOkResponse(
        new LicenseDataResponse(licenseInfoService.hasAnyTempEvaluationOrExpiringValidLicense()));
  }

  @PutMapping(value="/features")
  @ApiOperation(value = "Updates platform connect features status")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
          @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<PlatformConnectFeatureDto>> updatePcFeatureStatus(
          @RequestBody final PlatformConnectFeatureDto dto)
      throws RepositoryAccessException, RepositoryNotAccessibleException {
    validateAdminRights("Update Platform connect feature status");
    // Returns the feature as the service gives it back after the update, converted to the DTO, not
    // the request body as sent.
    return buildOkResponse(convert(platformConnectOnboardService.updatePcFeature(dto.convert())));
  }

  @GetMapping(value = "/features")
  @ApiOperation(value = "Fetches the status of Platform connect features")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
      @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<PlatformConnectFeatureResponse>> getPcFeatureStatus()
      throws RepositoryAccessException, RepositoryNotAccessibleException {
    validateAdminRights("Get Platform connect features status");
    // Converts the service's feature list in order; an empty list gives an empty feature list in
    // the response.
    return buildOkResponse(convert(platformConnectOnboardService.getPcFeatures()));
  }

  @GetMapping(value = "/provider")
  @ApiOperation(value = "Fetches Cloud Provider Id")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 404, message = "Cloud Provider Id not found")})
  public ResponseEntity<RestResponse<CloudProviderResponse>> getCloudProvider()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException {
    validateAdminRights("Get Cloud Provider Id");
    String cloudProviderId = platformConnectOnboardService.getCloudProviderId();
    // A null id gives 404 with no body. Any non-null string, even an empty one, is returned as
    // 200.
    return cloudProviderId == null ? buildNotFoundResponse() :
            buildOkResponse(new CloudProviderResponse(cloudProviderId));
  }

  @GetMapping(value = "/countries")
  @ApiOperation(value = "get all countries")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<CountryResult>> getAllCountries()
      throws RepositoryAccessException,
             RepositoryNotAccessibleException {
    validateAdminRights("Get all countries");
    return buildOkResponse(platformConnectOnboardService.getAllCountries());
  }

  @GetMapping(value = "/swo/login-url")
  @ApiOperation(value = "get swo global access url")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<SWOLinkResponse>> getSWOUrl() throws RepositoryAccessException,
                                                                          RepositoryNotAccessibleException {
    validateAdminRights("Get SWO global access url");
    String globalAccessClusterUrl = platformConnectOnboardService.getSWOGlobalAccessClusterUrl();
    // Unlike getCloudProvider, the 404 here carries a SWOLinkResponse that explains the missing
    // URL.
    return globalAccessClusterUrl == null ?
        buildNotFoundResponse(new SWOLinkResponse("SWO GLOBAL ACCESS CLUSTER URL is not defined."))
                                          :
        buildOkResponse(new SWOLinkResponse(globalAccessClusterUrl));
  }

  @GetMapping(value = "/swo/license-agreement-url")
  @ApiOperation(value = "get swo license agreement url")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<SWOLinkResponse>> getSWOLicenseAgreementUrl() throws RepositoryAccessException,
                                                                                          RepositoryNotAccessibleException {
    validateAdminRights("Get SWO license agreement url");
    String licenseAgreementUrl = platformConnectOnboardService.getSWOLicenseAgreementUrl();
    // Same pattern as getSWOUrl, for the license agreement URL.
    return licenseAgreementUrl == null ?
        buildNotFoundResponse(new SWOLinkResponse("SWO License agreement URL is not defined."))
                                       :
        buildOkResponse(new SWOLinkResponse(licenseAgreementUrl));
  }

  @GetMapping(value = "/token")
  @ApiOperation(value = "get platform connect onboard token")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "An error occurred"),
      @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
      @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<SWOTokenResponse>> getToken() throws RepositoryAccessException,
      RepositoryNotAccessibleException {
    validateAdminRights("Get PlatformConnect onboard token");
    String token = platformConnectOnboardService.getIngestionToken();
    // On success the token itself is returned in the body with valid TRUE. On 404 the token is
    // null and valid is FALSE.
    return token == null ?
        buildNotFoundResponse(buildSWOToken(null,
            Boolean.FALSE, "Platform connect onboard token not found."))
        :
        buildOkResponse(buildSWOToken(token,
            Boolean.TRUE, "Platform connect onboard token retrieval success."));
  }

  @PostMapping(value = "/token/valid")
  @ApiOperation(value = "validate token")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "Invalid argument was provided."),
      @ApiResponse(code = 403, message = "You are not authorized to perform this action")})
  public ResponseEntity<RestResponse<SWOTokenResponse>> validateToken(@RequestBody final PlatformConnectOnboardCreateDTO dto)
      throws RepositoryAccessException, RepositoryNotAccessibleException {
    validateAdminRights("perform token validation");
    // A missing body gives null here, and validateTokenRequest rejects it with 400 before any
    // field is read.
    PlatformConnectOnboardCreate tokenRequest = dto != null ? dto.convert() : null;
    validateTokenRequest(tokenRequest);
    // The base URL comes from the cloud provider id and OTEL endpoint in the request, not from
    // stored onboarding data. The endpoint is not checked by validateTokenRequest and may be null.
    String baseUrl = uamsService.createServerUrl(tokenRequest.getCloudProviderId(), tokenRequest.getOtelEndpoint());
    TokenStatus tokenStatus = platformConnectOnboardService.validateToken(tokenRequest.getIngestionToken(), baseUrl);
    // The response omits the token and carries only the validity flag and message from the
    // service.
    return buildOkResponse(buildSWOToken(null,
        tokenStatus.isValid(),
        tokenStatus.getMessage()));
  }

  // Rejects a null request, or a null or blank ingestion token or cloud provider id, with
  // INVALID_ARGUMENT and HTTP 400. For example, a token of three spaces fails because hasNoValue
  // uses isBlank.
  private void validateTokenRequest(PlatformConnectOnboardCreate tokenRequest) {
    if(tokenRequest == null || hasNoValue(tokenRequest.getIngestionToken())||hasNoValue(tokenRequest.getCloudProviderId())) {
          throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
       }
  }

  // isBlank treats strings that contain only whitespace as empty, so both null and " " count as
  // having no value.
  private boolean hasNoValue(String value) {
    return value == null || value.isBlank();
  }

  @PutMapping("/token")
  @ApiOperation(value = "synchronize token")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<SWOTokenResponse>> synchronizeToken(
      @RequestBody UAMSClientSyncRequest uamsClientSyncRequest) throws RepositoryAccessException,
                                                                       RepositoryNotAccessibleException {
    validateAdminRights("perform token synchronization");
    UAMSClientSync uamsClientSync = uamsClientSyncRequest.convert();
    // The new token is first pushed to the installed UAMS client and then saved. If the client
    // update throws, updatePCOnboardInfo is never reached and the stored token stays as it was.
    uamsService.updateUamsClienIngestionToken(ServerInfoUtils.isWindowsOS(), uamsClientSync.getAccessToken());
    // Only the token slot is filled; the other two constructor arguments are passed as null.
    PlatformConnectOnboardCreate platformConnectOnboardCreate = new PlatformConnectOnboardCreate(null,
        uamsClientSync.getAccessToken(), null);
    platformConnectOnboardService.updatePCOnboardInfo(platformConnectOnboardCreate);
    // Echoes the synchronized token back with valid TRUE.
    return buildOkResponse(buildSWOToken(uamsClientSync.getAccessToken(),
        Boolean.TRUE, "Platform connect token updated successfully."));
  }

  @GetMapping(value = "/swo/org-id")
  @ApiOperation(value = "get swo org id")
  @ApiResponses({@ApiResponse(code = 200, message = "OK"),
                 @ApiResponse(code = 400, message = "An error occurred"),
                 @ApiResponse(code = 403, message = "You are not authorized to perform this action"),
                 @ApiResponse(code = 404, message = "Not Found")})
  public ResponseEntity<RestResponse<SWOTenantResponse>> getSwoOrgId() throws RepositoryAccessException,
                                                                              RepositoryNotAccessibleException {
    validateAdminRights("Get swo org id");
    String swoOrgId = platformConnectOnboardService.getSwoOrgId();
    // A null org id gives 404 with no body; otherwise the id is wrapped in SWOTenantResponse.
    return swoOrgId == null ?
        buildNotFoundResponse() :
        buildOkResponse(new SWOTenantResponse(swoOrgId));
  }
  // Copies id, name, enabled flag and description one to one. The list overload below does the
  // same for each element.
  private PlatformConnectFeatureDto convert(PcFeature pcFeature) {
    return new PlatformConnectFeatureDto(pcFeature.getId(), pcFeature.getName(),
            pcFeature.isEnabled(), pcFeature.getDescription());
  }
  // Keeps the input order, and an empty list gives an empty feature list.
  private PlatformConnectFeatureResponse convert(List<PcFeature> pcFeatures) {
    return new PlatformConnectFeatureResponse(pcFeatures.stream().map
            (p -> new PlatformConnectFeatureDto(p.getId(), p.getName(),
                    p.isEnabled(), p.getDescription())).collect(Collectors.toList()));
  }
  // Chooses the license sent with account creation from unexpired DPA_DB licenses. An expiring
  // commercial license is returned as soon as one is met; otherwise the first temp license is
  // used, then the first evaluation license. For example, [evaluation E1, temp T1] yields T1.
  // Returns null when none qualify or LicenseException is thrown.
  public LicenseInfo getLicenseInfo() {
    List<LicenseDpa> tempDpaList = new ArrayList<>();
    List<LicenseDpa> evaluationDpaList = new ArrayList<>();
    try {
      Map<LicenseProduct, com.zaltadex.ignite.license.LicenseInfo> allLicenses =
          licenseInfoService.getAllLicenseInfo();
      // "First" follows the iteration order of the map that getAllLicenseInfo returns.
      for (com.zaltadex.ignite.license.LicenseInfo licInfo : allLicenses.values()) {
        // Licenses of any other category are skipped entirely.
        if (licInfo.getLicenseProduct().getCategory() != LicenseCategory.DPA_DB) {
          continue;
        }
        for (LicenseDpa pLic : licInfo.getLicenseDpas()) {
          if (pLic.isLicenseExpired()) {
            continue;
          }
          // This return exits both loops, so products later in the map are not examined.
          if(pLic.isExpiringCommercial()) {
            return new LicenseInfo(pLic.getActivationKey(), licenseInfoService.getExtendedMachineUniqueId(pLic.getLicenseProduct()));
          }
          // Because of the else-if, a license that is both temp and evaluation goes only to the
          // temp list. A license that is neither is ignored.
          if(pLic.isTemp()) {
            tempDpaList.add(pLic);
          } else if (pLic.isEvaluation()) {
            evaluationDpaList.add(pLic);
          }
        }
      }
      // Temp licenses take priority over evaluation licenses; the isEmpty checks also make sure
      // the helper below never gets an empty list.
      if(!tempDpaList.isEmpty()) {
        return getLicenseInfo(tempDpaList);
      }
      if(!evaluationDpaList.isEmpty()) {
        return getLicenseInfo(evaluationDpaList);
      }
    } catch (LicenseException e) {
      // The failure is logged and reported as null, the same result as finding no qualifying
      // license.
      LOGGER.error("Error determining license data.", e);
      return null;
    }
    return null;
  }

  // Uses only the first element, pairing its activation key with the extended machine id for that
  // license's product.
  LicenseInfo getLicenseInfo(List<LicenseDpa> licenseDpas) throws LicenseException {
    return new LicenseInfo(licenseDpas.get(0).getActivationKey(), licenseInfoService.getExtendedMachineUniqueId(licenseDpas.get(0).getLicenseProduct()));
  }

  // Copies the service's status and error into the REST response type.
  private SWOAccountCreationResponse convert(SWOAccountCreateResponse swoAccountCreateResponse) {
    return new SWOAccountCreationResponse(swoAccountCreateResponse.getStatus(), swoAccountCreateResponse.getError());
  }
  // INSTALL reads its status from UAMSService. Any other action takes the uninstall path, which
  // reads unInstallationStatusMap.
  private UAMSActionStatusResponse convert(UUID uuid, UAMSClientAction action) {
    if(action == UAMSClientAction.INSTALL) {
      return installStatusConversion(uuid);
    } else {
      UAMSActionStatusResponse uamsActionStatusResponse = uninstallStatusConversion(uuid);
      // Runs every time an uninstall status is built, including the first response and each poll.
      // A completed uninstall therefore removes PLATFORM_CONNECT keys on every poll that reports
      // it.
      cleanupOnSuccess(uamsActionStatusResponse.getStatus());
      return uamsActionStatusResponse;
    }
  }

  // Only UNINSTALL_COMPLETED triggers key removal; IN_PROGRESS and FAILED leave existing keys in
  // place.
  private void cleanupOnSuccess(UAMSClientActionStatus status) {
    if (status == UAMSClientActionStatus.UNINSTALL_COMPLETED) {
      removeExistingApiKey();
    }
  }

  // Install progress comes from UAMSService, queried by OS flag and uuid, not from
  // installationStatusMap.
  private UAMSActionStatusResponse installStatusConversion(UUID uuid) {
    com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus installUAMSClientActionStatus =
        uamsService.getInstallUAMSClientActionStatus(ServerInfoUtils.isWindowsOS(), uuid);
    // A null status from the service is reported as INSTALL_IN_PROGRESS.
    if(installUAMSClientActionStatus == null) {
      return new UAMSActionStatusResponse(UAMSClientActionStatus.INSTALL_IN_PROGRESS, uuid, INSTALLATION_IN_PROGRESS);
    }

    // A status with no entry in the map gives a null actionStatus. That, and every mapped status
    // other than COMPLETED or FAILED (for example START_DOWNLOAD_MSI_INSTALLER), keeps the
    // in-progress message.
    UAMSClientActionStatus actionStatus = mapEnums().get(installUAMSClientActionStatus);
    String message = INSTALLATION_IN_PROGRESS;
    if(actionStatus == UAMSClientActionStatus.INSTALL_COMPLETED) {
      message = INSTALLATION_COMPLETED;
    }
    if(actionStatus == UAMSClientActionStatus.INSTALL_FAILED) {
      message = INSTALLATION_FAILED;
    }
    return new UAMSActionStatusResponse(actionStatus, uuid, message);
  }

  // Builds a new EnumMap on each call, pairing each listed plugin status with the REST constant of
  // the same name. Changing the returned map does not affect later calls, and constants that are
  // not listed map to null through get.
  public static EnumMap<com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus, UAMSClientActionStatus> mapEnums() {
    EnumMap<com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus, UAMSClientActionStatus> enumMap  = new EnumMap<>(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.class);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.INSTALL_COMPLETED, UAMSClientActionStatus.INSTALL_COMPLETED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.INSTALL_FAILED, UAMSClientActionStatus.INSTALL_FAILED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.INSTALL_IN_PROGRESS, UAMSClientActionStatus.INSTALL_IN_PROGRESS);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.START_DOWNLOAD_MSI_INSTALLER, UAMSClientActionStatus.START_DOWNLOAD_MSI_INSTALLER);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.COMPLETE_DOWNLOAD_MSI_INSTALLER, UAMSClientActionStatus.COMPLETE_DOWNLOAD_MSI_INSTALLER);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.FAIL_DOWNLOAD_MSI_INSTALLER, UAMSClientActionStatus.FAIL_DOWNLOAD_MSI_INSTALLER);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.START_UAMS_PLUGIN_INSTALLER, UAMSClientActionStatus.START_UAMS_PLUGIN_INSTALLER);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UNINSTALL_COMPLETED, UAMSClientActionStatus.UNINSTALL_COMPLETED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UNINSTALL_FAILED, UAMSClientActionStatus.UNINSTALL_FAILED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UNINSTALL_IN_PROGRESS, UAMSClientActionStatus.UNINSTALL_IN_PROGRESS);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UPDATE_COMPLETED, UAMSClientActionStatus.UPDATE_COMPLETED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UPDATE_FAILED, UAMSClientActionStatus.UPDATE_FAILED);
    enumMap.put(com.telletix.dpa.plugin.platformconnect.uams.UAMSClientActionStatus.UPDATE_IN_PROGRESS, UAMSClientActionStatus.UPDATE_IN_PROGRESS);
    return enumMap;
  }

  // Reads the in-memory map: null or missing means failed, TRUE means in progress, and FALSE means
  // completed. For example, an id issued before a restart is missing and so is reported as
  // UNINSTALL_FAILED.
  private UAMSActionStatusResponse uninstallStatusConversion(UUID uuid) {
    Boolean status = unInstallationStatusMap.get(uuid);
    if(status == null) {
      return new UAMSActionStatusResponse(UAMSClientActionStatus.UNINSTALL_FAILED, uuid, UNINSTALLATION_FAILED);
    }
    // Unboxing is safe here because the null case returned above.
    boolean inProgress = status;
    UAMSClientActionStatus actionStatus = inProgress ? UAMSClientActionStatus.UNINSTALL_IN_PROGRESS :
                                                  UAMSClientActionStatus.UNINSTALL_COMPLETED;
    String message = inProgress ? UNINSTALLATION_IN_PROGRESS : UNINSTALLATION_COMPLETED;
    return new UAMSActionStatusResponse(actionStatus, uuid, message);
  }

  private SWOTokenResponse buildSWOToken(String token, Boolean valid, String message) {
    return new SWOTokenResponse(token, valid, message);
  }
  // Creates a PLATFORM_CONNECT JWT whose subject ends with the current local time, so calls at
  // different moments get different subjects.
  private JwtToken getDpaApiKey() {
    JwtToken jwtToken = null;
    try {
      jwtToken = jwtTokenAuthenticationDataProvider.generateToken(
          "PLATFORM_CONNECT_API_KEY_SUBJECT_" + LocalDateTime.now(),
          null, true, JwtTokenType.PLATFORM_CONNECT);
    } catch (ParseException | JOSEException e) {
      LOGGER.error("exception occurred during api key creation for platform connect. ", e);
    } catch(Exception e) {
      LOGGER.error("Generic exception occurred during api key creation for platform connect. ", e);
    }
    return jwtToken;
  }

  // Removes every stored token of type PLATFORM_CONNECT by id, not only the one created for the
  // latest install.
  private void removeExistingApiKey() {
    Set<Long> prevTaaToken =
        jwtTokenAuthenticationDataProvider.getTokens().stream()
            .filter(jwtToken -> jwtToken.getType() == JwtTokenType.PLATFORM_CONNECT)
            .map(JwtToken::getId).collect(Collectors.toSet());
    // An empty id set skips the remove call.
    if (!prevTaaToken.isEmpty()) {
      jwtTokenAuthenticationDataProvider.removeTokens(prevTaaToken);
    }
  }

  // Returns the local server port of the current HTTP request. requireNonNull throws
  // NullPointerException on a thread with no bound request, which is why installUAMSClient reads
  // the port before queuing its job.
  private int getApplicationPort() {
    return ((ServletRequestAttributes) Objects.requireNonNull
        (RequestContextHolder.getRequestAttributes())).getRequest().getServerPort();
  }

}
