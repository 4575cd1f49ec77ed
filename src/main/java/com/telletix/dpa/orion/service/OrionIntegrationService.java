package com.telletix.dpa.orion.service;

import com.telletix.dpa.orion.integration.OrionIntegrationManager;
import com.telletix.dpa.orion.integration.data.OrionIntegrationRequestEvent;
import com.telletix.dpa.orion.integration.exception.AuthorizationNotFoundException;
import com.telletix.dpa.orion.integration.exception.InsufficientOrionIntegrationPrivilegesException;
import com.telletix.dpa.orion.integration.exception.NoOrionIntegrationExistsException;
import com.telletix.dpa.orion.service.vo.UserAccountResultVO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Provides methods for setting up and managing Orion integration functionality within the web
 * application.
 */
public class OrionIntegrationService {

  private static final Logger LOGGER = LoggerFactory.getLogger(OrionIntegrationService.class);
  private static final String ORION_APPLICATION_NAME = "Orion";

  private OrionIntegrationManager orionIntegrationManager;

  /**
   * Starts the Orion integration and returns the credentials of the service account to be used
   * by Orion.
   *
   * @param dpaUserName local name of the administrator user
   * @param dpaPassword the password of the local administrator user
   * @param applicationName the application name. Only "Orion" is a supported value.
   * @param orionHostName the IP address or host name of the Orion server
   * @param orionMainWebSite the main web-site URL address: http[s]://&lt;orion-host-name&gt;
   * [:port]
   * @return encapsulates the granted credentials of the new service account
   * @throws InsufficientOrionIntegrationPrivilegesException
   */
  public UserAccountResultVO createServiceUserAccount(String dpaUserName,
      String dpaPassword, String applicationName, String orionHostName, String orionMainWebSite)
      throws InsufficientOrionIntegrationPrivilegesException {
    // The password is left out of the log on purpose; keep it out when adding parameters.
    LOGGER.debug(
        "createServiceUserAccount: dpaUserName={}, orionHostName={}, orionMainWebSite={}",
        dpaUserName, orionHostName, orionMainWebSite);

    if (!StringUtils.hasText(dpaUserName)) {
      throw new IllegalArgumentException("dpaUserName is required");
    }
    if (!StringUtils.hasText(dpaPassword)) {
      throw new IllegalArgumentException("dpaPassword is required");
    }
    if (!StringUtils.hasText(orionHostName)) {
      throw new IllegalArgumentException("orionHostName is required");
    }
    if (!StringUtils.hasText(orionMainWebSite)) {
      throw new IllegalArgumentException("orionMainWebSite is required");
    }
    // Checked after the required-text checks, so a blank user name is reported before a wrong
    // application name.
    if (!ORION_APPLICATION_NAME.equals(applicationName)) {
      throw new IllegalArgumentException("Unsupported application name: " + applicationName);
    }

    try {

      OrionIntegrationRequestEvent event = new OrionIntegrationRequestEvent(dpaUserName,
          dpaPassword, orionHostName, orionMainWebSite);
      OrionIntegrationRequestEvent resultEvent = orionIntegrationManager
          .startOrionIntegration(event);

      // The returned value object holds the new account's plain-text password, so it must not be
      // logged.
      UserAccountResultVO vo = new UserAccountResultVO();
      vo.userName = resultEvent.getOrionUserName();
      vo.password = resultEvent.getOrionPassword();
      return vo;

    } catch (InsufficientOrionIntegrationPrivilegesException e) {
      // The original exception is logged inside the translator but not chained, so callers see
      // only the generic operation message.
      throw translateInsufficientOrionIntegrationPrivilegesException("createServiceUserAccount",
          e);
    }
  }

  /**
   * Finishes the Orion integration.
   *
   * @param applicationName the application name. Only "Orion" is a supported value.
   * @throws Exception
   */
  public boolean createOrionIntegration(String applicationName) throws Exception {
    LOGGER.debug("createOrionIntegration({})", applicationName);

    // Exact, case-sensitive match; "orion" or null is rejected.
    if (!ORION_APPLICATION_NAME.equals(applicationName)) {
      throw new IllegalArgumentException("Unsupported application name: " + applicationName);
    }

    try {

      return orionIntegrationManager.finishOrionIntegration();

    } catch (InsufficientOrionIntegrationPrivilegesException e) {
      throw translateInsufficientOrionIntegrationPrivilegesException("createOrionIntegration", e);
    }
  }

  /**
   * Updates the host name and main web-site address of the Orion integration.
   *
   * @param orionHostName Orion server host name.
   * @param orionWebSiteAddress the protocol, host and port number to the main Orion web-site in
   * format of http[s]://&lt;orion-web-site-address &gt;[:port]; not ending with a slash.
   * @return a {@code true} return value assures that the integration is configured properly.<br>
   * Any unexpected error scenario will result in an exception thrown.
   * @throws Exception
   */
  public boolean updateOrionIntegration(String orionHostName, String orionWebSiteAddress)
      throws Exception {
    LOGGER.debug("updateOrionIntegration({}, {})", orionHostName, orionWebSiteAddress);

    if (!StringUtils.hasText(orionHostName)) {
      throw new IllegalArgumentException("orionHostName is required");
    }

    if (!StringUtils.hasText(orionWebSiteAddress)) {
      // The message names orionMainWebSite to match the parameter name used in
      // createServiceUserAccount.
      throw new IllegalArgumentException("orionMainWebSite is required");
    }

    try {

      orionIntegrationManager.updateOrionIntegration(orionHostName, orionWebSiteAddress);
      LOGGER.info(
          "Orion integration updated for host-name: '{}'; main web-site address is now set to: '{}'",
          orionHostName, orionWebSiteAddress);

      return true;

    } catch (Exception e) {
      LOGGER.warn(
          "Orion integration could not be updated for orionHostName='{}' and orionMainWebSite='{}'",
          orionHostName, orionWebSiteAddress);
      LOGGER.warn(e.getMessage(), e);
      throw e;
    }
  }

  /**
   * Removes the Orion integration.
   *
   * @param applicationName the application name. Only "Orion" is a supported value.
   * @return {@code true} for success, {@code false} if no integration exists.
   * @throws InsufficientOrionIntegrationPrivilegesException
   */
  public boolean removeOrionIntegration(String applicationName)
      throws InsufficientOrionIntegrationPrivilegesException {
    LOGGER.debug("removeOrionIntegration({})", applicationName);

    if (!ORION_APPLICATION_NAME.equals(applicationName)) {
      throw new IllegalArgumentException("Unsupported application name: " + applicationName);
    }

    try {
      orionIntegrationManager.removeOrionIntegration();
      return true;

    } catch (InsufficientOrionIntegrationPrivilegesException e) {
      throw translateInsufficientOrionIntegrationPrivilegesException("removeOrionIntegration", e);

    } catch (NoOrionIntegrationExistsException e) {
      // ignore: no harm to return 'false' value.
    }

    return false;
  }

  /**
   * Tells whether the running system data center is under Orion integration mode.
   *
   * @return true if integration mode is set
   * @throws InsufficientOrionIntegrationPrivilegesException
   */
  public boolean isOrionIntegrationMode()
      throws InsufficientOrionIntegrationPrivilegesException {
    LOGGER.debug("isOrionIntegrationMode()");

    try {
      return orionIntegrationManager.isOrionIntegrationMode();

    } catch (InsufficientOrionIntegrationPrivilegesException e) {
      throw translateInsufficientOrionIntegrationPrivilegesException(
          "isOrionIntegrationMode", e);

    } catch (AuthorizationNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Tests Orion REST API connectivity without authentication.
   *
   * @param orionHostName Orion server host or IP address
   * @param applicationName the application name; only "Orion" is a supported value
   * @return true if Orion REST API is available from the given host
   * @throws Exception
   */
  public boolean testConnection(String orionHostName, String applicationName) throws Exception {
    LOGGER.debug("testConnection: orionHostName='{}'", orionHostName);

    if (!ORION_APPLICATION_NAME.equals(applicationName)) {
      throw new IllegalArgumentException("Unsupported application name: " + applicationName);
    }

    try {
      return orionIntegrationManager.testConnectionWithoutAuthentication(orionHostName);

    } catch (InsufficientOrionIntegrationPrivilegesException e) {
      throw translateInsufficientOrionIntegrationPrivilegesException("testConnection", e);
    }
  }

  /**
   * Builds a new exception without the cause, so the caller's message reads "Invoke jSWIS verb
   * '<method>'" and the original detail stays in the warning log.
   */
  private InsufficientOrionIntegrationPrivilegesException translateInsufficientOrionIntegrationPrivilegesException(
      String methodName, InsufficientOrionIntegrationPrivilegesException e) {
    String message = "User has insufficient privileges to invoke jSWIS verb '" + methodName + "'";
    LOGGER.warn(message + ": " + e.getMessage());
    return new InsufficientOrionIntegrationPrivilegesException(
        "Invoke jSWIS verb '" + methodName + "'");
  }

  /**
   * @param orionIntegrationManager orionIntegrationManager to set
   */
  public void setOrionIntegrationManager(OrionIntegrationManager orionIntegrationManager) {
    this.orionIntegrationManager = orionIntegrationManager;
  }

}
