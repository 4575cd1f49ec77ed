/*
 * Manages the record that links this repository to an Orion server, together with a repository
 * user account and a stored network credential keyed by the record's id. An administrator starts a
 * request, which saves a read-only repository user and a record whose expiration time lies two
 * minutes ahead. The service user signed in as that account then finishes the request by passing a
 * connection test, which clears the expiration time. That service user can later change the
 * hostname or main website, or remove everything. Each change to the repository users calls
 * refreshRepositoryUsers and rebuilds the caller's security context, and finishing or removing
 * publishes an application event.
 */
package com.telletix.dpa.orion.integration;

import com.zaltadex.ignite.common.utils.DateUtil;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.services.UserService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.user.dao.UserDao;
import com.zaltadex.iwc.user.exceptions.InvalidUserException;
import com.telletix.common.auth.tools.LoginNameGenerator;
import com.telletix.common.auth.tools.PasswordGenerator;
import com.telletix.dpa.orion.integration.dao.OrionIntegrationDao;
import com.telletix.dpa.orion.integration.data.OrionIntegrationConfig;
import com.telletix.dpa.orion.integration.data.OrionIntegrationRequestEvent;
import com.telletix.dpa.orion.integration.exception.AuthorizationNotFoundException;
import com.telletix.dpa.orion.integration.exception.InsufficientOrionIntegrationPrivilegesException;
import com.telletix.dpa.orion.integration.exception.NoOrionIntegrationExistsException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationAccessDeniedException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationAlreadyConfiguredException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationConnectionException;
import com.telletix.dpa.orion.integration.exception.OrionIntegrationException;
import com.telletix.dpa.orion.service.events.OrionIntegrationConfiguredEvent;
import com.telletix.dpa.orion.service.events.OrionIntegrationRemovedEvent;
import com.telletix.informationservice.changebroker.ICredentialProvider;
import com.telletix.informationservice.changebroker.pubsub.NetworkCredential;
import com.telletix.informationservice.simpleclient.JsonHttpCallException;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Every collaborator is injected through a setter, so each must be set before any public method
 * runs; none is checked for null here.
 */
public class OrionIntegrationManagerImpl extends AbstractRepositoryService implements OrionIntegrationManager,
    ApplicationContextAware {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrionIntegrationManagerImpl.class);

  /**
   * Passed to LoginNameGenerator with a length argument of 8 to produce the generated service-user
   * name.
   */
  private static final String DPA_SERVICE_USERNAME_PREFIX = "DPAServiceUser_";
  /**
   * Three placeholders filled with user id, user name and user type by getReadableUserInfo; on any
   * failure all three are filled with null.
   */
  private static final String READABLE_USER_INFO_FORMAT = "UserInfo [id=%s, name=%s, type=%s]";
  /**
   * 2 * 60 * 1000 = 120000 ms, so a new or renewed request expires two minutes after it is
   * created.
   */
  private static final int INTEGRATION_REQUEST_TIMEOUT_MILLIS = 2 * 60 * 1000;

  private ApplicationContext applicationContext;
  private RepositoryManagementService repoMgmtService;
  private UserService userService;
  private UserDao userDao;
  private OrionIntegrationDao orionIntegrationDao;
  /**
   * Credentials are stored under the integration record's id, not its hostname, so re-keying a
   * record means moving its credential too.
   */
  private ICredentialProvider credentialProvider;
  private OrionConnectionPortValidator orionConnectionPortValidator;

  @Override
  public OrionIntegrationRequestEvent startOrionIntegration(OrionIntegrationRequestEvent event) {
    LOGGER.info("startOrionIntegration({}) invoked by user {}", event, getReadableUserInfo());

    if (!isCurrentUserAdmin()) {
      throw new InsufficientOrionIntegrationPrivilegesException("Start Orion integration");
    }

    // Three cases follow: no record for this hostname, a record that is not expiring (reused in
    // place), or an expiring record (deleted and replaced).
    OrionIntegrationConfig operOrionIntegration = orionIntegrationDao.getOrionIntegration(event.getOrionHostName());
    if (operOrionIntegration != null && !operOrionIntegration.isExpiring()) {

      LOGGER.warn(
          "New integration request recieved for Orion identified by hostname that is already integrated," +
          " changing status of existing record to temporary");

      // The existing record keeps its id, so the stored credential is looked up and handed back
      // unchanged.
      return handleStartAlreadyConfiguredOrionIntegration(event, operOrionIntegration,
          credentialProvider.getCredential(operOrionIntegration.getId()));
    } else {
      // The old credential, record and repository user are all deleted first, so only one record
      // exists for the hostname. A failure aborts the request before anything new is created.
      if (operOrionIntegration != null && operOrionIntegration.isExpiring()) {
        try {
          deleteExistingIntegration(operOrionIntegration);
          LOGGER.debug("Old Orion Integration request and temporary service user have been removed");
        } catch (Exception e) {
          String message = "Failed to remove old temporary Orion integration request: " + e.getMessage();
          LOGGER.error(message, e);
          throw new RuntimeException(message, e);
        }
      }

      // The generated name and password are saved as the credential of the new record and returned
      // to the caller. They are not the repository user's login.
      String serviceUserName = LoginNameGenerator.generate(DPA_SERVICE_USERNAME_PREFIX, 8);
      String servicePassword = PasswordGenerator.generate();
      LOGGER.debug("Generated Orion service-user account: '{}'", serviceUserName);

      try {
        // The repository user is built from the DPA name and password in the event. Its id is
        // stored in the record, which is how getOrionIntegrationConfigBySignedInUser finds the
        // record once that user signs in.
        RepositoryUser user = new RepositoryUser(event.getDpaUserName(), event.getDpaPassword(), IgniteRole.READ_ONLY);
        userService.saveRepositoryUser(user, repoMgmtService.getRepository());

        Date date = newServiceAcoountExpirationTime();

        String integrationId = UUID.randomUUID().toString();
        // The two nulls fill the subscription-id positions, which updateOrionIntegration fills
        // from getFullSubscriptionId1 and getFullSubscriptionId2. The non-null expiration date
        // marks the record as a pending request.
        OrionIntegrationConfig config = new OrionIntegrationConfig(
            integrationId, event.getOrionHostName(),
            event.getOrionMainWebSite(), null, null, user.getId(), date);

        // Any failure in saving the user, the credential or the record is wrapped in a
        // RuntimeException, and the code below does not run.
        credentialProvider.saveCredential(integrationId, serviceUserName, servicePassword);
        orionIntegrationDao.insertOrionIntegration(config);

      } catch (Exception e) {
        String message = "Failed to create Orion integration request: " + e.getMessage();
        LOGGER.error(message, e);
        throw new RuntimeException(message, e);
      }
      // Runs only after every save succeeded, so the new repository user is visible to the
      // refreshed user list and the rebuilt context.
      onOrionServiceUserChanged();
      LOGGER.info("Temporary Orion integration entry and temporary service user have been created");
      return new OrionIntegrationRequestEvent(event, serviceUserName, servicePassword);
    }
  }

  /**
   * Second step of the handshake, callable only by a temporary service user whose id matches a
   * record's service-user id.
   */
  @Override
  public boolean finishOrionIntegration() throws NoOrionIntegrationExistsException,
      OrionIntegrationAlreadyConfiguredException {
    LOGGER.info("finishOrionIntegration() invoked by user {}", getReadableUserInfo());

    if (!SecurityUtils.isTemporaryOrionServiceUser()) {
      throw new InsufficientOrionIntegrationPrivilegesException("Finish orion integration");
    }

    OrionIntegrationConfig orionIntegrationConfig = getOrionIntegrationConfigBySignedInUser();
    // Checked before isExpiring, so a timed-out request returns false instead of throwing.
    if (orionIntegrationConfig.isExpired()) {
      LOGGER.info("Integration request timed out");
      return false;
    }

    // A record that is not expiring has already been finished once, so finishing again is
    // rejected.
    if (!orionIntegrationConfig.isExpiring()) {
      throw new OrionIntegrationAlreadyConfiguredException();
    }

    NetworkCredential credential = credentialProvider.getCredential(orionIntegrationConfig.getId());
    try {
      // Tests the stored credential against the record's URL. A malformed URL and any other
      // failure become distinct OrionIntegrationConnectionException messages.
      testConnection(orionIntegrationConfig.getOrionUrl(), credential.getUserName(), credential.getPassword());
    } catch (MalformedURLException e) {
      throw new OrionIntegrationConnectionException("URL of the Orion server could not be interpreted", e);
    } catch (Exception e) {
      throw new OrionIntegrationConnectionException("Failed to connect to Orion using the service account", e);
    }

    try {
      // Clearing the expiration time is the only change that turns the pending request into a
      // configured integration.
      orionIntegrationConfig.setExpirationTime(null);
      orionIntegrationDao.updateOrionIntegration(orionIntegrationConfig);
    } catch (NoOrionIntegrationExistsException e) {
      String message = "Failed to mark temporary Orion integration entry as configured: " + e.getMessage();
      LOGGER.error(message, e);
      throw new RuntimeException(message, e);
    }

    // User refresh comes before the configured event, and a listener failure in that event does
    // not stop the method returning true.
    onOrionServiceUserChanged();
    onOrionIntegrationCreated(orionIntegrationConfig);

    return true;
  }

  /**
   * Both arguments are checked before any lookup, so a blank value fails without touching stored
   * data.
   */
  @Override
  public void updateOrionIntegration(String orionUrl, String orionMainWebsite) {
    LOGGER.info("updateOrionIntegration({}, {}) invoked by user {}", orionUrl, orionMainWebsite,
        getReadableUserInfo());

    if (StringUtils.isBlank(orionUrl)) {
      throw new IllegalArgumentException("Orion hostname is required");
    }

    if (StringUtils.isBlank(orionMainWebsite)) {
      throw new IllegalArgumentException("Orion main website is required");
    }

    try {
      OrionIntegrationConfig orionIntegrationConfig = getOrionIntegrationConfigBySignedInUser();
      NetworkCredential credential = credentialProvider.getCredential(orionIntegrationConfig.getId());

      // A hostname change re-keys the whole record. The connection test runs first, so a bad new
      // host throws before anything is deleted.
      if (!StringUtils.equals(orionIntegrationConfig.getOrionUrl(), orionUrl)) {
        LOGGER.info("Orion hostname changed: old='{}', new='{}'", orionIntegrationConfig.getOrionUrl(), orionUrl);
        testConnection(orionUrl, credential.getUserName(), credential.getPassword());

        // The new record copies the subscription ids, service-user id and expiration time, and
        // only the id, URL and website change.
        String newIntegrationId = UUID.randomUUID().toString();
        OrionIntegrationConfig newOrionIntegrationConfig = new OrionIntegrationConfig(
            newIntegrationId, orionUrl, orionMainWebsite, orionIntegrationConfig.getFullSubscriptionId1(),
            orionIntegrationConfig.getFullSubscriptionId2(), orionIntegrationConfig.getServiceUserId(),
            orionIntegrationConfig.getExpirationTime());

        // The old credential and record are deleted, the old record by its old URL, before the
        // same user name and password are saved under the new id.
        credentialProvider.deleteCredential(orionIntegrationConfig.getId());
        orionIntegrationDao.deleteOrionIntegration(orionIntegrationConfig.getOrionUrl());

        credentialProvider.saveCredential(newOrionIntegrationConfig.getId(), credential.getUserName(),
            credential.getPassword());
        orionIntegrationDao.insertOrionIntegration(newOrionIntegrationConfig);
      } else {
        // Same hostname: the record is updated in place only when the website differs; when both
        // values match, nothing is written.
        if (!StringUtils.equals(orionIntegrationConfig.getOrionMainWebUrl(), orionMainWebsite)) {
          orionIntegrationConfig.setOrionMainWebUrl(orionMainWebsite);
          orionIntegrationDao.updateOrionIntegration(orionIntegrationConfig);
        } else {
          LOGGER.info("Both Orion hotsname and main website adress are same as the ones persisted; nothing to update");
        }
      }

    } catch (NoOrionIntegrationExistsException e) {
      // The specific catches must stay ahead of the generic one. Every other exception, including
      // a failed connection test, becomes an IllegalArgumentException about the hostname.
      throw new IllegalStateException("Orion integration config record is missing for signed-in service-user", e);
    } catch (OrionIntegrationAlreadyConfiguredException e) {
      throw new IllegalStateException("Orion integration config record is already configured for hostname " +
          orionUrl, e);
    } catch (Exception e) {
      throw new IllegalArgumentException("Orion hostname '" + orionUrl +
          "' potentially bad or does not accept SWIS connections when using previously agreed credentials", e);
    }
  }

  /**
   * Any service user may remove its own record. The record, its credential and the signed-in
   * user's own repository account are all deleted.
   */
  @Override
  public void removeOrionIntegration() throws NoOrionIntegrationExistsException {
    LOGGER.info("removeOrionIntegration() invoked by user {}", getReadableUserInfo());

    if (!SecurityUtils.isOrionServiceUser()) {
      throw new InsufficientOrionIntegrationPrivilegesException("Remove Orion integration");
    }

    OrionIntegrationConfig orionIntegrationConfig = getOrionIntegrationConfigBySignedInUser();

    try {
      deleteExistingIntegration(orionIntegrationConfig);
    } catch (Exception e) {
      String message = "Failed to delete Orion integration entry: " + e.getMessage();
      LOGGER.error(message, e);
      throw new RuntimeException(message, e);
    }

    // The account just deleted is the caller's own. If getUserDetails then throws
    // UsernameNotFoundException, reauthenticateCurrentUser clears the security context.
    onOrionServiceUserChanged();
    onOrionIntegrationRemoved(orionIntegrationConfig);
  }

  @Override
  public boolean isOrionIntegrationMode() {
    LOGGER.info("isOrionIntegrationMode() invoked by user {}", getReadableUserInfo());

    // Allowed for a persistent service user or an administrator.
    if (!SecurityUtils.isPersistentOrionServiceUser() && !isCurrentUserAdmin()) {
      throw new InsufficientOrionIntegrationPrivilegesException("Check if an Orion integration is configured");
    }

    // An administrator who is not a service user only learns whether any record exists, with no
    // connection test.
    if (!SecurityUtils.isOrionServiceUser()) {
      return orionIntegrationDao.integrationRecordExists();
    }

    String userId = SecurityUtils.getIgniteUserDetails().getId().toString();
    OrionIntegrationConfig orionIntegrationConfig = orionIntegrationDao.getOrionIntegrationByUserId(userId);
    if (orionIntegrationConfig != null) {
      NetworkCredential credential = credentialProvider.getCredential(orionIntegrationConfig.getId());

      try {
        // A service user gets true only if its record exists and its stored credential passes a
        // live connection test.
        testConnection(orionIntegrationConfig.getOrionUrl(), credential.getUserName(), credential.getPassword());
      } catch (Exception e) {
        // For a JsonHttpCallException with a status other than 403, translateConnectionException
        // throws a RuntimeException itself rather than returning.
        throw translateConnectionException(e);
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike isOrionIntegrationMode, performs no privilege check, no logging and no connection test.
   */
  @Override
  public boolean doesIntegrationRecordExist() {
    return orionIntegrationDao.integrationRecordExists();
  }

  @Override
  public OrionIntegrationConfig getConfiguredIntegration(String hostname) {

    OrionIntegrationConfig config = orionIntegrationDao.getOrionIntegration(hostname);
    // Returns null both for an unknown hostname and for a record whose request is still pending.
    if (config != null && !config.isExpiring()) {
      return config;
    }
    return null;
  }

  @Override
  public NetworkCredential getConfiguredIntegrationCredential(OrionIntegrationConfig configuredIntegration) {

    // The argument must be non-null, since its id is read directly.
    return credentialProvider.getCredential(configuredIntegration.getId());
  }

  @Override
  public void testConnection(String orionUrl, String userName, String password) throws Exception {
    LOGGER.info("testConnection('{}', '{}', <password>) invoked by user {}", orionUrl, userName,
        getReadableUserInfo());

    // Allowed for any service user or an administrator. Internal callers such as
    // finishOrionIntegration pass through this same check.
    if (!SecurityUtils.isOrionServiceUser() && !isCurrentUserAdmin()) {
      throw new InsufficientOrionIntegrationPrivilegesException("Test connection to an Orion server");
    }

    // Use this query for data validation.
    orionConnectionPortValidator.createSwisAfterPortValidation(orionUrl, userName, password)
        .queryForString("SELECT TOP 1 Name FROM Metadata.Entity", "Name");
  }

  /**
   * Returns true only when the attempt fails with HTTP status 403. Any other JsonHttpCallException
   * is rethrown, other exceptions propagate, and a successful query returns false.
   */
  @Override
  public boolean testConnectionWithoutAuthentication(String orionUrl) throws Exception {
    LOGGER.info("testConnection('{}') invoked by user {}", orionUrl, getReadableUserInfo());

    try {
      String userName = "";
      String password = "";
      testConnection(orionUrl, userName, password);
    }
    catch (JsonHttpCallException e) {
      if (e.getStatusCode() == 403) {
        return true;
      } else {
        throw e;
      }
    }

    return false;
  }

  /**
   * Keeps the existing record and credential but replaces its repository user and resets its
   * expiration. The caller gets the same credential back that was issued before.
   */
  private OrionIntegrationRequestEvent handleStartAlreadyConfiguredOrionIntegration(
      final OrionIntegrationRequestEvent event, final OrionIntegrationConfig oldConfig,
      NetworkCredential credential) {

    try {
      String oldServiceUserId = oldConfig.getServiceUserId();
      RepositoryUser newServiceUser = new RepositoryUser(event.getDpaUserName(), event.getDpaPassword(),
          IgniteRole.READ_ONLY);

      LOGGER.info("Removing existing service-user account user having ID {} and creating a new one: '{}'",
          oldServiceUserId, event.getDpaUserName());
      // The old user is deleted before the new one is saved. If saving fails, the record still
      // points at the deleted user's id, and the IllegalStateException below is thrown.
      userDao.deleteRepositoryUser(oldServiceUserId);
      userService.saveRepositoryUser(newServiceUser, repoMgmtService.getRepository());

      Date newExpirationDate = newServiceAcoountExpirationTime();
      LOGGER.info("Updating expiration date and service-account user for persisted integration record to: {}, {}",
          newExpirationDate, newServiceUser.getId());
      // Setting a fresh expiration, for example now plus 120000 ms, makes the configured record a
      // pending request again until finishOrionIntegration clears it.
      oldConfig.setExpirationTime(newExpirationDate);
      oldConfig.setServiceUserId(newServiceUser.getId());
      orionIntegrationDao.updateOrionIntegration(oldConfig);

      onOrionServiceUserChanged();

      // The previous credential are still valid, since the service user name and password did not change.
      return new OrionIntegrationRequestEvent(event, credential.getUserName(), credential.getPassword());
    } catch (Exception e) {
      // The message includes the record's string form, and the original exception is kept as the
      // cause.
      String message = "Failed to update existing Orion integration record: " + oldConfig;
      LOGGER.error(message, e);
      throw new IllegalStateException(message, e);
    }
  }

  /**
   * Deletes the credential, then the record by URL, then the repository user. Exceptions propagate
   * unchanged, and each caller wraps them in its own RuntimeException.
   */
  private void deleteExistingIntegration(OrionIntegrationConfig config)
      throws InsufficientRepositoryPrivilegesException, RepositoryNotAccessibleException, RepositoryAccessException,
             InvalidUserException, NoOrionIntegrationExistsException {

    credentialProvider.deleteCredential(config.getId());
    orionIntegrationDao.deleteOrionIntegration(config.getOrionUrl());
    String serviceUserId = config.getServiceUserId();
    userDao.deleteRepositoryUser(serviceUserId);
  }

  private OrionIntegrationConfig getOrionIntegrationConfigBySignedInUser()
      throws NoOrionIntegrationExistsException, InsufficientOrionIntegrationPrivilegesException {

    // Any caller that is not a service user is rejected before the lookup, so a null user id is
    // never used to query records.
    if (!SecurityUtils.isOrionServiceUser()) {
      throw new InsufficientOrionIntegrationPrivilegesException("non service-user account signed-in");
    }

    // The signed-in user's numeric id is converted to a string to match the service-user id stored
    // in records.
    String userId = SecurityUtils.getIgniteUserDetails().getId().toString();
    OrionIntegrationConfig orionIntegrationConfig = orionIntegrationDao.getOrionIntegrationByUserId(userId);
    if (orionIntegrationConfig != null) {
      return orionIntegrationConfig;
    } else {
      throw new NoOrionIntegrationExistsException();
    }
  }

  private Date newServiceAcoountExpirationTime() {
    // For example, a request started at 10:00:00.000 gets an expiration time of 10:02:00.000.
    return DateUtil.addMilliseconds(new Date(), INTEGRATION_REQUEST_TIMEOUT_MILLIS);
  }

  private void onOrionIntegrationCreated(OrionIntegrationConfig orionIntegrationConfig) {
    // Callers pass a record they have just loaded, so null here means a misuse by the caller
    // rather than a missing record.
    if (orionIntegrationConfig == null) {
      throw new IllegalArgumentException("configured integration record required");
    }

    LOGGER.info("Orion integration with server '{}' has been configured", orionIntegrationConfig.getOrionUrl());

    // Listener exceptions are logged and swallowed, so a failing listener cannot undo or fail a
    // finished integration.
    try {
      applicationContext.publishEvent(new OrionIntegrationConfiguredEvent(this, orionIntegrationConfig));
    }
    catch (Exception e) {
      LOGGER.warn("OrionIntegrationConfiguredEvent listener throw exception", e);
    }
  }

  private void onOrionIntegrationRemoved(OrionIntegrationConfig removedOrionIntegrationConfig) {
    if (removedOrionIntegrationConfig == null) {
      throw new IllegalArgumentException("removed integration record required");
    }

    LOGGER.info("Orion integration with server '{}' has been removed", removedOrionIntegrationConfig.getOrionUrl());

    // As with the configured event, listener failures are logged only, after the record has
    // already been deleted.
    try {
      applicationContext.publishEvent(new OrionIntegrationRemovedEvent(this, removedOrionIntegrationConfig));
    }
    catch (Exception e) {
      LOGGER.warn("OrionIntegrationRemovedEvent listener throw exception", e);
    }
  }

  private void onOrionServiceUserChanged() {
    // Runs the inherited refresh first, then rebuilds the context from getUserDetails.
    refreshRepositoryUsers();
    reauthenticateCurrentUser();
  }

  private void reauthenticateCurrentUser() {
    try {
      final Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
      UsernamePasswordAuthenticationToken newAuth = null;

      try {
        final UserDetails userDetails = getRepositoryManager().getUserDetails(existingAuth.getName());
        // Keeps the existing principal and credentials but takes authorities from the freshly
        // loaded user details, so role changes apply within the current session.
        newAuth = new UsernamePasswordAuthenticationToken(existingAuth.getPrincipal(),
            existingAuth.getCredentials(), userDetails.getAuthorities());
      } catch (UsernameNotFoundException e) {
        // The authenticated user was deleted. Clear the security context.
      }

      SecurityContextHolder.getContext().setAuthentication(newAuth);
    } catch (RepositoryNotAccessibleException e) {
      LOGGER.warn("Failed to update security context after the Orion service user account changed.", e);
    }
  }

  /**
   * Both repository exceptions become AuthorizationNotFoundException, so an unreachable repository
   * stops the privilege checks rather than counting as non-admin.
   */
  private boolean isCurrentUserAdmin() {
    try {
      return repoMgmtService.getRepository().getIsRepositoryAdministrator();
    } catch (RepositoryNotAccessibleException e) {
      LOGGER.error("Failed to determine whether current user is an administrator", e);
      throw new AuthorizationNotFoundException("Authorities of current user could not be determined because " +
          "repository is not accessbile");
    } catch (RepositoryAccessException e) {
      LOGGER.error("Failed to determine whether current user is an administrator", e);
      throw new AuthorizationNotFoundException("Authorities of current user could not be determined because " +
          "the user cannot access the repository");
    }
  }

  /**
   * Used only in log messages. The admin check comes first, so an administrator who is also a
   * service user is reported as admin.
   */
  private String getReadableUserInfo() {
    try {
      IgniteUserDetails userDetails = SecurityUtils.getIgniteUserDetails();

      Long userId =  (userDetails != null) ? userDetails.getId() : null;
      String userName =  (userDetails != null) ? userDetails.getUsername() : null;

      String userType;
      if (isCurrentUserAdmin()) {
        userType = "admin";
      } else if (SecurityUtils.isOrionServiceUser()) {
        userType = "service-user";
      } else {
        userType = "user";
      }

      return String.format(READABLE_USER_INFO_FORMAT, userId, userName, userType);
    } catch (Exception e) {
      return String.format(READABLE_USER_INFO_FORMAT, null, null, null);
    }
  }

  private OrionIntegrationException translateConnectionException(Exception e) {
    if (e instanceof JsonHttpCallException) {
      JsonHttpCallException jsonEx = (JsonHttpCallException) e;
      // Only status 403 maps to an access-denied exception naming the signed-in user; other HTTP
      // statuses are thrown at once as RuntimeException.
      if (jsonEx.getStatusCode() == 403) {
        return new OrionIntegrationAccessDeniedException("Access denied for the user " +
            SecurityUtils.getIgniteUserDetails().getUsername(), jsonEx);
      } else {
        throw new RuntimeException(e);
      }
    } else if (e instanceof MalformedURLException) {
      return new OrionIntegrationConnectionException("URL of the Orion server could not be interpreted", e);
    } else {
      return new OrionIntegrationConnectionException("Failed to connect to Orion using the service account", e);
    }
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
    this.repoMgmtService = repoMgmtService;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  public void setOrionIntegrationDao(OrionIntegrationDao orionIntegrationDao) {
    this.orionIntegrationDao = orionIntegrationDao;
  }

  public void setCredentialProvider(ICredentialProvider credentialProvider) {
    this.credentialProvider = credentialProvider;
  }

  public void setOrionConnectionPortValidator(OrionConnectionPortValidator orionConnectionPortValidator) {
    this.orionConnectionPortValidator = orionConnectionPortValidator;
  }
}
