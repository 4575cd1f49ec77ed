/*
 * Sends the notifications for one alert run by email, SNMP trap, webhook and CNS, on a thread
 * taken from the configured executor. submitNotifications hands the collection to that executor,
 * and the task runs processNotifications. That method loads the alert's groups, the
 * repository-owner custom properties and the license over-allocation flag once. It then sends
 * emails, then traps, and then builds a single notification context that both the webhook and CNS
 * steps use. Every collaborator is set through a setter. init() fills the two link URLs used in
 * emails, which stay null until it succeeds. A failed email or trap recipient is written to the
 * repository log and the loop moves on to the next one.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.ignite.common.utils.ClassUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.properties.DatabaseCustomPropertiesService;
import com.zaltadex.iwc.database.properties.domain.DatabaseCustomProperty;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.message.freemarker.AlertParameters;
import com.zaltadex.iwc.mail.message.freemarker.EmailConstructorService;
import com.zaltadex.iwc.mail.message.freemarker.FreeMarkerMailMessage;
import com.zaltadex.iwc.mail.message.freemarker.model.AlertFreeMarkerContext;
import com.zaltadex.iwc.mail.message.freemarker.model.FreeMarkerContextUtils;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.snmp.traps.AlertTrap;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.alert.notification.model.AlertNotificationContext;
import com.telletix.dpa.alert.notification.service.CNSAlertNotificationService;
import com.telletix.dpa.alert.notification.service.WebhookAlertNotificationService;
import com.telletix.dpa.contact.management.ContactManagementService;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.notification.snmp.SnmpService;
import com.telletix.dpa.notification.snmp.traps.TrapTarget;
import com.telletix.dpa.plugin.platformconnect.cns.CNSDataExchangeService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for processing the notification for either a database alert or a database alert scheduled task. Notifications are determined based
 * on the result map of a single database alert execution, or of a database alert scheduled task execution for a single database alert.
 */
public class AlertNotificationMessenger {

  private static final Logger LOGGER = LoggerFactory.getLogger(AlertNotificationMessenger.class);

  private LicenseStateService licenseStateService;
  private LicenseInformationService licenseInfoService;

  private MailService mailService;
  private SnmpService snmpService;
  private RepositoryLogService repoLogService;
  private AlertGroupService alertGroupService;

  private Executor notificationTaskExecutor;

  private EmailConstructorService emailConstructorService;
  private DatabaseCustomPropertiesService databaseCustomPropertiesService;

  /**
   * Upper bound, in BER-encoded bytes, for one trap PDU; a multi-result trap larger than this is
   * split in sendValidAlertTraps. It must be positive, because it is used as a divisor there.
   */
  private int maxTrapSize = 64000;

  /**
   * Separator placed between values inside a trap variable binding; every AlertTrap built in
   * sendValidAlertTraps receives it.
   */
  private String trapValueDelimiter = "||";
  private String alertStatusURL;
  private String licenseAllocationURL;


  private AlertNotificationContextBuilder alertNotificationContextBuilder;
  private ContactManagementService contactManagementService;
  private WebhookAlertNotificationService webhookAlertNotificationService;
  private CNSAlertNotificationService cnsAlertNotificationService;


  private CNSDataExchangeService cnsDataExchangeService;


  /**
   * No range check is made here, so callers must pass a positive size, because sendValidAlertTraps
   * divides the encoded trap length by it.
   */
  public void setMaximumTrapSize(int size) {
    this.maxTrapSize = size;
  }

  public void setEmailConstructorService(EmailConstructorService service) {
    this.emailConstructorService = service;
  }

  public void setDatabaseCustomPropertiesService(DatabaseCustomPropertiesService service) {
    this.databaseCustomPropertiesService = service;
  }


  /**
   * Defines the delimiter String for all SNMP variable binding values, such as: value1[delim]value2[delim]...[delim]value n
   *
   * @param trapValueDelimiter single delimiter {@code String}
   */
  public void setTrapValueDelimiter(String trapValueDelimiter) {
    // Input rejected by hasText leaves the current delimiter in place, so the default "||"
    // survives a blank configuration value.
    if (StringUtils.hasText(trapValueDelimiter)) {
      this.trapValueDelimiter = trapValueDelimiter;
    }
  }

  /**
   * @param licenseStateService the licenseStateService to set
   */
  public void setLicenseStateService(LicenseStateService licenseStateService) {
    this.licenseStateService = licenseStateService;
  }

  /**
   * @param licenseInfoService {@link LicenseInformationService}
   */
  public void setLicenseInfoService(LicenseInformationService licenseInfoService) {
    this.licenseInfoService = licenseInfoService;
  }

  /**
   * @param mailService the mailService to set
   */
  public void setMailService(MailService mailService) {
    this.mailService = mailService;
  }

  /**
   * @param snmpService the snmpService to set
   */
  public void setSnmpService(SnmpService snmpService) {
    this.snmpService = snmpService;
  }

  /**
   * @param repoLogService the repoLogService to set
   */
  public void setRepositoryLogService(RepositoryLogService repoLogService) {
    this.repoLogService = repoLogService;
  }

  /**
   * @param alertGroupService the alertGroupService to set
   */
  public void setAlertGroupService(AlertGroupService alertGroupService) {
    this.alertGroupService = alertGroupService;
  }

  /**
   * @param executor the taskExecutor to set
   */
  public void setTaskExecutor(Executor executor) {
    this.notificationTaskExecutor = executor;
  }


  /**
   * @param alertNotificationContextBuilder {@link AlertNotificationContextBuilder}
   */
  public void setAlertNotificationContextBuilder(AlertNotificationContextBuilder alertNotificationContextBuilder) {
    this.alertNotificationContextBuilder = alertNotificationContextBuilder;
  }

  /**
   * @param contactManagementService {@link ContactManagementService}
   */
  public void setContactManagementService(ContactManagementService contactManagementService) {
    this.contactManagementService = contactManagementService;
  }

  /**
   * @param webhookAlertNotificationService {@link WebhookAlertNotificationService}
   */
  public void setWebhookAlertNotificationService(WebhookAlertNotificationService webhookAlertNotificationService) {
    this.webhookAlertNotificationService = webhookAlertNotificationService;
  }

  /**
   * @param cnsAlertNotificationService {@link CNSAlertNotificationService}
   */
  public void setCnsAlertNotificationService(CNSAlertNotificationService cnsAlertNotificationService) {
    this.cnsAlertNotificationService = cnsAlertNotificationService;
  }

  public void setCnsDataExchangeService(CNSDataExchangeService cnsDataExchangeService) {
    this.cnsDataExchangeService = cnsDataExchangeService;
  }

  /**
   * Resolves the alert status and license allocation URLs from the server URL.
   */
  public void init() {
    // Any failure is only logged, so startup continues. The URL fields then stay null, and
    // sendEmails passes that null link into AlertParameters.
    try {
      String iWCUrL = ServerInfoUtils.getUrl();
      if (iWCUrL != null) {
        // Link used in emails during normal operation; sendEmails swaps in the license page when
        // over-allocation is active.
        this.alertStatusURL = iWCUrL + "/ng/alerts";
        // Link used in emails instead of the alert page while a license over-allocation exists.
        this.licenseAllocationURL = iWCUrL + "/instanceManager.iwc";
        LOGGER.debug("Alert Status URL: {}", alertStatusURL);
      } else {
        LOGGER.warn("Could not obtain IWC URL");
      }
    } catch (Exception e) {
      LOGGER.warn("Error retrieving IWC URL", e);
    }
  }

  /**
   * Asynchronously processes all Notifications
   */
  public void submitNotifications(AlertNotificationCollection alertNotificationCollection) {
    // The caller returns right away. Processing happens later on the executor thread, so errors
    // there never reach the caller.
    if (alertNotificationCollection != null) {
      LOGGER.debug("Received {}", alertNotificationCollection);
      try {
        // If the executor refuses the task or throws, the error is only logged and this
        // collection's notifications are dropped without retry.
        notificationTaskExecutor.execute(new AlertNotificationTask(alertNotificationCollection));
      } catch (Exception e) {
        LOGGER.warn("Error submitting AlertNotificationTask to notification executor", e);
      }
    } else {
      LOGGER.warn("Null AlertNotificationCollection received");
    }
  }

  /**
   * Process each alert notification included in the given collection
   */
  private void processNotifications(AlertNotificationCollection alertNotificationCollection) {
    LOGGER.debug("Processing {}", alertNotificationCollection);
    // An empty collection sends nothing on any channel, including webhook and CNS, and the service
    // lookups below are skipped.
    if (alertNotificationCollection.getNotificationCount() == 0) {
      LOGGER.debug("No notifications to process");
      return;
    }


    DatabaseAlert databaseAlert = alertNotificationCollection.getDatabaseAlert();
    AlertGroup alertGroup = null;
    // Starts as an empty list so the context builder still gets a list when the group lookup
    // throws.
    List<AlertGroup> alertGroups = List.of();

    // We currently only support notifications for alerts that are
    // assigned to exactly one Group
    try {
      // An alert can be assigned to multiple groups while sending notifications
      // we rely on the exactly one alert group assumption none of the features break
      alertGroups = alertGroupService.getAlertGroupsByAlertIdAndDatabaseId(databaseAlert.getAlertId(), databaseAlert.getDatabaseId());

      // Emails and traps use a group only when exactly one is found. Zero, several or a null
      // result leave alertGroup null, while the webhook and CNS context still receives the full
      // list.
      if (alertGroups != null && alertGroups.size() == 1) {
        alertGroup = alertGroups.get(0);
      }
    } catch (Exception e) {
      LOGGER
          .error("Error retrieving alert groups for alert [{}] and database [{}]", databaseAlert.getAlertName(), databaseAlert.getDatabaseName(), e);
    }

    // Loaded once and shared by the email templates and the notification context; an exception
    // here is not caught locally and ends the task in AlertNotificationTask.run before anything is
    // sent.
    List<DatabaseCustomProperty> repositoryRoleCustomProps =
        databaseCustomPropertiesService.getPropertiesValuesAsRepoOwner(databaseAlert.getDatabaseId());
    // This flag changes two things: the link placed in emails, and the trap path, where only the
    // short over-allocation trap is sent.
    boolean overallocationIsActive = licenseStateService.getLicenseOverallocationExists();

    sendEmails(databaseAlert,
        alertNotificationCollection,
        alertGroup,
        repositoryRoleCustomProps,
        overallocationIsActive);
    sendTraps(databaseAlert, alertNotificationCollection, alertGroup, overallocationIsActive);

    // The context is built after emails and traps have gone out, and from the whole group list
    // rather than the single chosen group.
    AlertNotificationContext alertNotificationContext = alertNotificationContextBuilder.buildAlertContext(databaseAlert,
        alertNotificationCollection,
        alertGroups,
        repositoryRoleCustomProps);
    sendWebhook(databaseAlert, alertNotificationContext);

    insertCNSRecord(databaseAlert, alertNotificationContext);
  }

  private void insertCNSRecord(DatabaseAlert databaseAlert, AlertNotificationContext alertNotificationContext) {
    // CNS records are sent only when platform connect is onboarded, CNS is enabled and the license
    // check passes. Exceptions from the send are not caught here, so they go up to
    // AlertNotificationTask.run, which logs them and writes a repository log entry.
    if (isCNSFeatureEnabled() && hasValidPCLicense()) {
      // Contacts of type SNS are fetched and cast to CNSContact, so every active SNS contact must
      // be a CNSContact or the cast throws.
      List<CNSContact> contacts = getAlertContacts(databaseAlert, ContactType.SNS, CNSContact.class);
      cnsAlertNotificationService.sendNotifications(alertNotificationContext, contacts);
    } else {
      LOGGER.info("CNS feature has been disabled.");
    }
  }

  private boolean hasValidPCLicense() {
    // The result of this license query alone decides eligibility; a false result is logged at info
    // level before returning.
    boolean hasPrimeDpaLicense = licenseInfoService.hasAnyTempEvaluationOrExpiringValidLicense();
    if (!hasPrimeDpaLicense) {
      LOGGER.info("License has been expired for platform connect features.");
    }
    return hasPrimeDpaLicense;
  }

  private boolean isCNSFeatureEnabled() {
    // isCNSEnabled is asked only after onboarding is confirmed; without onboarding the answer is
    // false and only a trace message is written.
    boolean pcOnBoarded = cnsDataExchangeService.hasPCOnboarded();
    if (pcOnBoarded) {
      return cnsDataExchangeService.isCNSEnabled();
    }
    LOGGER.trace("Platform connect is not onboarded");
    return false;
  }

  private void sendWebhook(DatabaseAlert databaseAlert, AlertNotificationContext alertNotificationContext) {
    try {
      // The contact lookup sits inside the try, so a failure while resolving contacts or sending
      // is written to the application log only, never to the repository log.
      List<WebhookContact> contacts = getAlertContacts(databaseAlert, ContactType.WEBHOOK, WebhookContact.class);
      webhookAlertNotificationService.sendNotifications(alertNotificationContext, contacts);
    } catch (Exception e) {
      LOGGER.error("Could not send a webhook notification.", e);
    }
  }

  /**
   * Resolves the contact id for the alert's current level and fetches every contact stored under
   * it. It keeps those of the requested type whose status is ACTIVE and casts each to clazz. The
   * result is an unmodifiable list, and it is empty when the alert has no contact id.
   */
  private <T extends Contact> List<T> getAlertContacts(DatabaseAlert databaseAlert, ContactType type, Class<T> clazz) {
    Optional<Integer> optionalContactId = getContactId(databaseAlert);
    if (optionalContactId.isEmpty()) {
      return List.of();
    }
    return contactManagementService.getContacts(optionalContactId.get())
        .stream()
        .filter(e -> e.getType() == type)
        .filter(e -> e.getStatus() == ContactStatus.ACTIVE)
        .map(clazz::cast)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Takes the AlertLevel stored in the alert's level map under the alert's current status. A
   * missing level or a null contact id gives an empty Optional; otherwise the id is converted with
   * Integer.valueOf.
   */
  private Optional<Integer> getContactId(DatabaseAlert databaseAlert) {
    return Optional.ofNullable(databaseAlert.getAlertLevelMap().get(databaseAlert.getStatus()))
        .map(AlertLevel::getContactId)
        .filter(Objects::nonNull)
        .map(Integer::valueOf);
  }

  /**
   * Send all emails associated with the given {@link DatabaseAlert} execution
   *
   * @param alert
   * @param alertNotificationCollection
   */
  private void sendEmails(DatabaseAlert alert,
      AlertNotificationCollection alertNotificationCollection,
      AlertGroup group,
      List<DatabaseCustomProperty> repositoryRoleCustomProps,
      boolean overallocationIsActive) {
    LOGGER.debug("Sending alert mail notification for {}", alert);

    // During license over-allocation the email points readers to the license allocation page
    // instead of the alert status page.
    String url = overallocationIsActive ? licenseAllocationURL : alertStatusURL;

    AlertParameters alertParameters = new AlertParameters(alert,
        alertNotificationCollection,
        group,
        overallocationIsActive,
        url);

    // Multi-result mode sends one message, built from all results, to the collection's
    // de-duplicated address list. Single-result mode sends one message per notification to that
    // notification's own addresses.
    if (alertNotificationCollection.includeAllResultsInNofication()) {
      //  instruments the "multi-result" scenario

      Collection<String> destinations = alertNotificationCollection.getUniqueEmailAddresses();
      // With no recipients, nothing is built or sent.
      if (destinations.isEmpty()) {
        return;
      }

      try {
        AlertFreeMarkerContext freeMarkerContext =
            AlertFreeMarkerContext.ofMultiResult(alertParameters, FreeMarkerContextUtils.transformCustomProperties(repositoryRoleCustomProps));
        FreeMarkerMailMessage freeMarkerMailMessage = this.emailConstructorService
            .constructFreemarkerMailMessage(alertParameters, freeMarkerContext);
        freeMarkerMailMessage.setTo(
            alertParameters.getAlertNotificationCollection().getUniqueEmailAddresses()
                .toArray(new String[0]));
        this.mailService.sendMail(freeMarkerMailMessage);
      } catch (Exception e) {
        // A failure here means no recipient got the message; it is logged and recorded against the
        // alert's database, with no retry.
        LOGGER.error("Error sending alert mail notification for {}", alert, e);
        String message = "Error sending email notification for alert ["
            + alert.getAlertName() + "] run against database instance [" + alert.getDatabase()
            .getName() + "]";
        addErrorToRepositoryLog(alert.getDatabase(), e, message);
      }
    } else {
      //  instruments the "single-result" scenario
      AlertNotification[] alertNotifications = alertNotificationCollection.getAlertNotifications();
      // Execution parameters exist only for scheduled-task collections. For any other collection
      // the cast yields nothing, so the templates receive an empty map.
      Map<String, String> executionParameters = ClassUtils
          .castToOptional(alertNotificationCollection, AlertTaskNotificationCollection.class)
          .map(AlertTaskNotificationCollection::getExecutionParameters)
          .orElse(Collections.emptyMap());

      for (AlertNotification notification : alertNotifications) {
        // Notifications with no addresses are skipped. A failure on one notification is recorded
        // and the loop continues with the next status.
        if (notification.getEmailAddresses().length != 0) {
          try {
            AlertFreeMarkerContext freeMarkerContext =
                AlertFreeMarkerContext
                    .ofSingleResult(alertParameters, notification, executionParameters, FreeMarkerContextUtils.transformCustomProperties(repositoryRoleCustomProps));
            FreeMarkerMailMessage freeMarkerMailMessage = this.emailConstructorService
                .constructFreemarkerMailMessage(alertParameters, freeMarkerContext);
            freeMarkerMailMessage.setTo(notification.getEmailAddresses());
            this.mailService.sendMail(freeMarkerMailMessage);
          } catch (Exception e) {
            LOGGER.error("Error sending alert mail notification for {} for alert status [{}]", alert, notification.getAlertStatus(), e);
            String message = "Error sending email notification for status ["
                + notification.getAlertStatus() + "] for alert [" + alert.getAlertName()
                + "] run against database instance [" + alert.getDatabase().getName() + "]";
            addErrorToRepositoryLog(alert.getDatabase(), e, message);
          }
        }
      }
    }
  }

  /**
   * Send all SNMP traps associated with the given {@link DatabaseAlert} execution
   *
   * @param alert
   * @param alertNotificationCollection
   */
  private void sendTraps(DatabaseAlert alert, AlertNotificationCollection alertNotificationCollection, AlertGroup group, boolean overallocationIsActive) {

    // While over-allocated, every unique SNMP contact gets the short trap built from alert, group
    // and instructions only. No results or error text are sent, and the normal paths below are
    // skipped.
    if (overallocationIsActive) {
      Collection<SnmpContact> destinations = alertNotificationCollection.getUniqueSnmpContacts();
      if (destinations.isEmpty()) {
        return;
      }
      sendOverallocatedAlertTraps(destinations, alert, group);
      return;
    }

    if (alertNotificationCollection.includeAllResultsInNofication()) {
      //  instruments the "multi-result" scenario

      Collection<SnmpContact> destinations = alertNotificationCollection.getUniqueSnmpContacts();
      if (destinations.isEmpty()) {
        return;
      }

      DatabaseAlertExecutionResults executionResult = alertNotificationCollection.getExecutionResults();
      // A broken run sends the error text instead of results. A valid run sends one set of traps
      // for the collection's highest status, carrying the complete result map.
      if (executionResult.isAlertBroken()) {
        sendBrokenAlertTraps(destinations, alert, group, executionResult.getAlertErrorAsString());
      } else {
        sendValidAlertTraps(destinations, alert, alertNotificationCollection.getHighestStatus(), executionResult.getResultMap(), group);
      }
    } else {
      //  instruments the "single-result" scenario
      for (AlertNotification notification : alertNotificationCollection.getAlertNotifications()) {
        // A BROKEN notification must be a BrokenAlertNotification. Otherwise the cast throws
        // outside any try, which skips the remaining notifications and ends in
        // AlertNotificationTask.run.
        if (notification.getAlertStatus() == AlertStatus.BROKEN) {
          sendBrokenAlertTraps(notification.getSNMPContacts(),
              alert,
              group,
              ((BrokenAlertNotification) notification).getAlertErrorAsString());
        } else {
          sendValidAlertTraps(notification.getSNMPContacts(),
              alert,
              notification.getAlertStatus(),
              notification.getResultMap(),
              group);
        }
      }
    }
  }

  /**
   *
   * @param contacts Contacts to which we can send traps
   * @param alert {@link DatabaseAlert}
   * @param group {@link AlertGroup}
   */
  private void sendOverallocatedAlertTraps(Collection<SnmpContact> contacts, DatabaseAlert alert, AlertGroup group) {
    if (contacts.isEmpty()) {
      return;
    }

    // Each contact is handled in its own try, so a failure for one contact is recorded and the
    // rest still receive their trap.
    for (SnmpContact contact : contacts) {
      try {
        LOGGER.debug("Sending alert trap(s) to {} for {}", contact, alert);

        AlertTrap trap = new AlertTrap(alert, group, contact.getInstructions());

        TrapTarget trapTarget = new TrapTarget(contact);
        this.snmpService.sendTrap(trap, trapTarget);

      } catch (Exception e) {
        LOGGER.error("Error sending alert trap to {} for {}", contact, alert, e);
        String message = "Error sending SNMP trap to [" + contact.getName() + "] for alert ["
            + alert.getAlertName() + "] run for database [" + alert.getDatabaseName() + "]";
        addErrorToRepositoryLog(alert.getDatabase(), e, message);
      }
    }
  }

  /**
   *
   * @param contacts Contacts to which we can send traps
   * @param alert {@link DatabaseAlert}
   * @param group {@link AlertGroup}
   * @param alertError {@code String} alert error
   */
  private void sendBrokenAlertTraps(Collection<SnmpContact> contacts, DatabaseAlert alert, AlertGroup group, String alertError) {
    if (contacts.isEmpty()) {
      return;
    }

    for (SnmpContact contact : contacts) {
      try {
        LOGGER.debug("Sending alert trap(s) to {} for {}", contact, alert);

        // Unlike the over-allocation trap, this form carries the alert error text, which may be
        // null for a BrokenAlertNotification built without an error.
        AlertTrap trap = new AlertTrap(alert, group, contact.getInstructions(), alertError);

        TrapTarget trapTarget = new TrapTarget(contact);
        this.snmpService.sendTrap(trap, trapTarget);

      } catch (Exception e) {
        LOGGER.error("Error sending alert trap to {} for {}", contact, alert, e);
        String message = "Error sending SNMP trap to [" + contact.getName() + "] for alert ["
            + alert.getAlertName() + "] run for database [" + alert.getDatabaseName() + "]";
        addErrorToRepositoryLog(alert.getDatabase(), e, message);
      }
    }
  }


  /**
   * @param contacts Contacts to which we can send traps
   * @param alert {@link DatabaseAlert}
   * @param status {@link AlertStatus}
   * @param results {@code Map<String,AlertResult>} alert results
   * @param group {@link AlertGroup}
   */
  private void sendValidAlertTraps(Collection<SnmpContact> contacts, DatabaseAlert alert, AlertStatus status, Map<String, AlertResult> results,
      AlertGroup group) {
    if (contacts.isEmpty()) {
      return;
    }

    for (SnmpContact contact : contacts) {

      try {
        LOGGER.debug("Sending alert trap(s) to {} for {}", contact, alert);

        List<AlertTrap> traps = new ArrayList<>();

        // Only alerts that return multiple results are measured and may be split; single-result
        // alerts always send exactly one trap.
        if (alert.getAlertReturnsMultipleResults()) {
          AlertTrap trap = new AlertTrap(alert,
              status,
              results,
              group,
              contact.getInstructions(),
              trapValueDelimiter);

          // Encoded size of the complete trap; at or below maxTrapSize the trap is sent as built.
          int berLength = trap.getPDU().getBERLength();
          if (berLength > maxTrapSize) {
            // Too large for a single trap: split the result keys into several traps

            int chunkCount = ((berLength / maxTrapSize) + 1);
            Collection<String> keys = results.keySet();
            // The floor of 1 matters when there are fewer keys than chunks. For example, 2 keys
            // and 3 chunks gives 2/3 = 0, and a split size of 0 would start a new list before
            // every key, leaving an empty first chunk.
            int splitSize = Math.max(1, keys.size() / chunkCount);
            List<List<String>> chunks = new ArrayList<>();

            // The first list is registered before the loop, so later keys only open a new list
            // once the current one is full.
            List<String> chunk = new ArrayList<>();
            chunks.add(chunk);

            for (String key : keys) {
              if (chunk.size() >= splitSize) {
                chunk = new ArrayList<>();
                chunks.add(chunk);
              }
              chunk.add(key);
            }

            // Each part carries its 1-based position and the total count, taken from the actual
            // number of chunks, so a receiver can tell it is part i of n.
            int index = 1;
            int numResults = chunks.size();

            for (List<String> keyList : chunks) {
              traps.add(new AlertTrap(alert,
                  status,
                  results,
                  keyList,
                  group,
                  contact.getInstructions(),
                  trapValueDelimiter,
                  index,
                  numResults));
              index++;
            }
          } else {
            traps.add(trap);
          }
        } else {
          traps.add(new AlertTrap(alert,
              status,
              results,
              group,
              contact.getInstructions(),
              trapValueDelimiter));
        }

        // One target per contact is reused for all of its traps; if one send throws, the remaining
        // parts for that contact are skipped but the next contact is still tried.
        TrapTarget trapTarget = new TrapTarget(contact);

        for (AlertTrap trap : traps) {
          this.snmpService.sendTrap(trap, trapTarget);
        }
      } catch (Exception e) {
        LOGGER.error("Error sending alert trap to {} for {}", contact, alert, e);
        String message = "Error sending SNMP trap to [" + contact.getName() + "] for alert ["
            + alert.getAlertName() + "] run for database [" + alert.getDatabaseName() + "]";
        addErrorToRepositoryLog(alert.getDatabase(), e, message);
      }
    }
  }

  /**
   * When an error occurs processing notifications we will add the error to the repository log for the database instance against which the alert was
   * run
   *
   * @param database {@link MonitoredDatabase}
   * @param t {@link Throwable}
   * @param message {@code String} custom message to include
   */
  private void addErrorToRepositoryLog(MonitoredDatabase database, Throwable t, String message) {
    // Writes an ERROR entry whose context is the database name and whose module is
    // "AlertNotification". The message is "<message>: <error>", or just the error text when
    // message is null. Failures while writing are only logged, so this method never throws back
    // into the send loops.
    try {
      RepositoryLogEntry entry = new RepositoryLogEntry();
      entry.setContext(database.getName());
      entry.setLevel(RepositoryLogLevel.ERROR);
      String localMessage = "";
      if (message != null) {
        localMessage = message + ": ";
      }
      entry.setMessage(localMessage + t.toString());
      entry.setModule("AlertNotification");
      entry.setStackTrace(t);
      this.repoLogService.addRepositoryLogEntry(entry);
    } catch (Exception e) {
      LOGGER.error("Error writing Repository log entry from AlertNotificationMessenger", e);
    }
  }

  /**
   * Runnable handed to the executor. Its catch is the final handler for anything
   * processNotifications does not catch itself, such as the custom property lookup, CNS sending or
   * a failed cast in the trap path.
   */
  private class AlertNotificationTask implements Runnable {

    private final AlertNotificationCollection alertNotificationCollection;

    AlertNotificationTask(AlertNotificationCollection alertNotificationCollection) {
      this.alertNotificationCollection = alertNotificationCollection;
    }

    @Override
    public void run() {
      try {
        processNotifications(this.alertNotificationCollection);
      } catch (Exception e) {
        DatabaseAlert alert = alertNotificationCollection.getDatabaseAlert();
        LOGGER.error("Error processing {}", alertNotificationCollection, e);
        // This repository log entry is written against the collection's alert database, using the
        // collection's string form as context.
        addErrorToRepositoryLog(alert.getDatabase(), e, "Unexpected error processing " + this.alertNotificationCollection);
      }
    }
  }

}
