package com.zaltadex.idc.repo;

import com.zaltadex.idc.cloud.CloudData;
import com.zaltadex.idc.cloud.CloudVendor;
import com.zaltadex.idc.core.bootstrap.ProductDeploymentType;
import com.zaltadex.idc.core.bootstrap.cloud.AmazonImageState;
import com.zaltadex.idc.core.bootstrap.cloud.CloudInitializer;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.idc.repo.datasource.RepositoryDataSourceFactory;
import com.zaltadex.idc.repo.migration.service.RepositoryMigrationService;
import com.zaltadex.idc.repo.utils.RepositoryGUIDLocator;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.idc.vsphere.VsphereMonitorObject;
import com.zaltadex.idc.vsphere.service.VSphereEntityConfigurationInformationService;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.ignite.common.crypto.utils.CryptoDigestUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.license.DpaFreePreUpgradeState;
import com.zaltadex.ignite.license.LicenseManagerDpa;
import com.zaltadex.ignite.license.cloud.CloudDbSubscriptionLicenseManager;
import com.zaltadex.ignite.license.exceptions.LicenseBindException;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.alerts.alertTemplate.AlertDatabaseTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.core.utils.BuildDates;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutService;
import com.zaltadex.iwc.services.alerts.AlertTemplateService;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.GUIDUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.logging.LoggingUtils;
import com.telletix.dpa.logging.appenders.QueueAppender;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.util.StringUtils;

public class RepositoryMonitor implements ApplicationContextAware {

	private AlertTemplateService templateService;
	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryMonitor.class);
	private MessageSourceAccessor messageAccessor;
	private RepositoryDataSourceFactory repositoryDataSourceFactory;
	private RepositoryDataSource repositoryDataSource;
	private DatabaseManager databaseManager;
	private VsphereManager vsphereManager;
	private VsphereLinkAdjuster vSphereLinkAdjuster;
	private RepositoryDao repositoryDao;
	private ConvDao convDao;
	private RepositoryProperties repoProperties;
	private RepositoryPropertiesService repositoryPropertiesService;
	private IgniteParameterService parameterService;
	private MonitorBlackoutService monitorBlackoutService;
	private RepositoryMigrationService migrationService;
	private LicenseInformationService licenseInfoService;
	private AuditService auditService;
	private CloudInitializer cloudInitializer;
	@Autowired
	private RepoCredentialsSupplier repoCredentialsSupplier;
	@Autowired
	private CredentialsInitializer credentialsInitializer;
	private Lock securityUpdateReadLock;

	public void setTemplateService(AlertTemplateService templateService) {
		this.templateService = templateService;
	}

	/**
	 * This is how long (in millis) to wait before deciding that the IDC crashed.
	 * If another IDC is reporting ONLINE for a time differential less than this,
	 * then the current instance should not start up.
	 */
	private long heartbeatTolerance = 60 * 1000;

	/**
	 * Counter of failed runs of the query repo task.
	 */
	private int unableToUpdateCount;

	/**
	 * The monitor is shut down when a failure counter reaches this number.
	 */
	private int shutdownThresholdCount = 3;

	private ApplicationContext applicationContext;
	private ConfigurableApplicationContext coreServiceContext;
	private QueueAppender queueAppender;
	/**
	 * Number of ms to wait before allowing the same error to be logged.
	 */
	private long lastExceptionLogThreshold = (1000 * 60 * 60);
	private Throwable lastException;
	private long lastExceptionLogTime;
	/**
	 * If a login failure occurs, store the hash code of the credentials that failed
	 */
	private Integer loginFailedCredentialsHash;

	private boolean upgradeApproved = true;
	private AtomicLong lastStopTime = new AtomicLong(0L);
	/**
	 * How many times the IDC has been started since the last reset.
	 */
	private AtomicInteger startupAttempts = new AtomicInteger(0);
	private long lastVSphereUpdate;
	private boolean hasVSphereServers;
	private static final long LICENSE_STORE_CHECK_FREQUENCY;

	static {
		final String licenseStoreCheckFrequencyPropertyName = "com.zaltadex.idc.repositoryMonitor.licenseStoreCheckFrequencyInSeconds";
		LICENSE_STORE_CHECK_FREQUENCY = StringUtils.hasText(System.getProperty(licenseStoreCheckFrequencyPropertyName))
				&& com.zaltadex.ignite.common.utils.StringUtils.isLong(System.getProperty(licenseStoreCheckFrequencyPropertyName)) ?
				Long.parseLong(System.getProperty(licenseStoreCheckFrequencyPropertyName)) : TimeUnit.HOURS.toSeconds(TimeUnit.DAYS.toHours(1));
	}

	private AtomicLong lastLicStoreCheck = new AtomicLong(0L);
	private AtomicInteger licenseStoreFailureCount = new AtomicInteger(0);

	/**
	 * Create the repository monitor and initialize a QueueAppender object for logging.
	 */
	public RepositoryMonitor() {
		queueAppender = (QueueAppender) LoggingUtils.getQueueAppender();
		if (queueAppender == null) {
			LOGGER.warn("The QUEUE_APPENDER was not found, not logging to CONLOG!", new Throwable());
		}
	}

	/**
	 * Set the message accessor.
	 */
	public void setMessageAccessor(MessageSourceAccessor messageAccessor) {
		this.messageAccessor = messageAccessor;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setRepositoryDataSourceFactory(RepositoryDataSourceFactory repositoryDataSourceFactory) {
		this.repositoryDataSourceFactory = repositoryDataSourceFactory;
	}

	public void setRepositoryDataSource(RepositoryDataSource repositoryDataSource) {
		this.repositoryDataSource = repositoryDataSource;
	}

	public ApplicationContext getCoreServiceContext() {
		return coreServiceContext;
	}

	/**
	 * Set the repository properties.
	 */
	public void setRepositoryProperties(RepositoryProperties repoProperties) {
		this.repoProperties = repoProperties;
	}

	/**
	 * Return the repository properties.
	 * @return repository properties
	 */
	public RepositoryProperties getRepositoryProperties() {
		return repoProperties;
	}

	public void setRepositoryPropertiesService(RepositoryPropertiesService repositoryPropertiesService) {
		this.repositoryPropertiesService = repositoryPropertiesService;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setMonitorBlackoutService(MonitorBlackoutService monitorBlackoutService) {
		this.monitorBlackoutService = monitorBlackoutService;
	}

	public void setMigrationService(RepositoryMigrationService migrationService) {
		this.migrationService = migrationService;
	}

	public void setLicenseInfoService(LicenseInformationService licenseInfoService) {
		this.licenseInfoService = licenseInfoService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	public void setCloudInitializer(CloudInitializer cloudInitializer) {
		this.cloudInitializer = cloudInitializer;
	}

	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public void setVsphereManager(VsphereManager vsphereManager) {
		this.vsphereManager = vsphereManager;
	}

	public void setVsphereLinkAdjuster(VsphereLinkAdjuster vSphereLinkAdjuster) {
		this.vSphereLinkAdjuster = vSphereLinkAdjuster;
	}

	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	public void setConvDao(ConvDao convDao) {
		this.convDao = convDao;
	}

	public void setSecurityUpdateLock(ReadWriteLock lock) {
		this.securityUpdateReadLock = lock.readLock();
	}

	public void setHeartbeatTolerance(long heartbeatTolerance) {
		this.heartbeatTolerance = heartbeatTolerance;
	}

	public void setUpgradeApproved(boolean upgradeApproved) {
		this.upgradeApproved = upgradeApproved;
	}

	/**
	 * Return the state of the monitor.
	 *
	 * @return the state
	 */
	public IDCState getState() {
		return IDCStateProviderService.getState();
	}

	/**
	 * Return the last Exception set by a call to the logException method.  This may not have actually been logged.
	 * @return the last Throwable/Exception caught
	 */
	public Throwable getLastError() {
		return lastException;
	}

	public boolean containsVSphereServers() {
		return hasVSphereServers;
	}

	public void setContainsVSphereServers(boolean hasVSphereServers) {
		this.hasVSphereServers = hasVSphereServers;
	}

	/**
	 * Query the repository for the start and stop monitors.
	 */
	public synchronized void queryRepo() {
		long startTime = TimingService.getStartTime();
		LOGGER.trace("Start Query Repo");

		try {
			// Blocks every cycle until the credentials latch is released, so the repository is
			// never queried without credentials. An interrupt ends the wait early and the cycle
			// proceeds anyway.
			repoCredentialsSupplier.getCredentialsSetLatch().await();
		} catch (InterruptedException ignored) {
			//ignored
		}

		// The query-repo lock is taken before the security read lock, and they are released in
		// reverse order. Keep that order wherever both are taken, or two threads can deadlock.
		ReentrantLock queryRepoLock = repoCredentialsSupplier.getQueryRepoLock();
		queryRepoLock.lock();
		try {
			// tryLock, not lock: when a security update holds the write lock, this cycle is
			// skipped rather than blocked, and the next scheduled call tries again. The timing
			// event is recorded only for cycles that actually ran.
			if (securityUpdateReadLock.tryLock()) {
				try {
					queryRepoInternal();
				} finally {
					securityUpdateReadLock.unlock();
				}

				LOGGER.trace("End Query Repo");
				TimingService.end(TimingEvent.QUERY_REPO, startTime);
			} else {
				LOGGER.trace("Skipping execution of Query Repo: Unable to obtain security update read lock.");
			}
		} finally {
			queryRepoLock.unlock();
		}
	}

		private void queryRepoInternal() {
			try {
				writeRepoLog();
				LOGGER.trace("Write to log is complete");
				// In the machine-image setup error state nothing else runs, including startup
				// retries, until the state is changed elsewhere.
				if (getState() == IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR) {
					LOGGER.trace("Repo is in the state REPO_MACHINE_IMAGE_SETUP_ERROR");
					return;
				}
				// The state is read fresh on each call, because migrations and other services
				// change it outside this method.
				if (getState().isUpgrading() || getState() == IDCState.REPO_MIGRATION_FAILED) {
					LOGGER.trace("Repo is upgrading");
					//migration not complete; don't do anything else
					return;
				}
				// A non-null hash means an earlier connection was rejected as INVALID_USER (see
				// logException). The properties file is reloaded on every cycle so that edited
				// credentials are picked up.
				if (loginFailedCredentialsHash != null) {
					IDCStateProviderService.setState(IDCState.INVALID_REPOSITORY_LOGIN_CREDENTIALS, isLoggingAllowed());
					//reload the given properties from the repository properties file to be sure nothing changed
					repositoryPropertiesService.loadFile();
					//If the credentials haven't changed, do nothing else; wait for the user to fix the problem
					if (loginFailedCredentialsHash == Credentials.getUsernamePasswordHashOf(repoCredentialsSupplier.getCredentials())) {
						logException(new Throwable(messageAccessor.getMessage("repo.monitor.failed.login.change.credentials")), false);
						return;
					}
					setCommonRepositoryProperties();
					// The hash is cleared before startUp so that a new failure during startup can
					// set it again with the new credentials.
					loginFailedCredentialsHash = null;
					startUp();
				}

				RepositoryPropertiesState repoPropToPerform = repoProperties.getState();
				LOGGER.trace("Repo State is {}", repoPropToPerform);

				// The database type error is re-logged every cycle, but the state and common
				// properties are set only on entering the state. logException's repeat suppression
				// keeps the log from flooding.
				if (repoPropToPerform == RepositoryPropertiesState.INVALID_DATABASE_TYPE) {
					if (IDCStateProviderService.getState() != IDCState.INVALID_DATABASE_TYPE) {
						setCommonRepositoryProperties();
						IDCStateProviderService.setState(IDCState.INVALID_DATABASE_TYPE);
					}
					logException(
							new Throwable(messageAccessor.getMessage("repo.monitor.properties.file.invalid.database.type", new String[]{repoProperties.getRawDatabaseType()})),
							false, false);
					// Clearing the queue appender means log entries gathered while the repository
					// is unusable are never written to the repository event log.
					queueAppender.clear();
					return;
				}
				if (repoPropToPerform == RepositoryPropertiesState.FILE_NOT_FOUND) {
					IDCStateProviderService.setState(IDCState.MISSING_REPOSITORY_PROPERTIES_FILE);
					String path = repoProperties.getFilePath();
					String reason = messageAccessor.getMessage("repo.monitor.missing.properties.file", new String[]{path});
					logException(new Throwable(reason), false, false);
					queueAppender.clear();
					return;
				}
				if (repoPropToPerform == RepositoryPropertiesState.ERROR_LOADING) {
					Throwable error = repoProperties.getError();
					// The error is attached to the shared enum constant before the state switch,
					// so readers of the state see the matching error.
					IDCState.ERROR_LOADING_REPOSITORY_PROPERTIES_FILE.setError(error);
					IDCStateProviderService.setState(IDCState.ERROR_LOADING_REPOSITORY_PROPERTIES_FILE, isLoggingAllowed());
					logException(error, true);
					queueAppender.clear();
					return;
				}

				//check if something changed in the repository properties file
				if (repoProperties.isChanged()) {
					LOGGER.info(messageAccessor.getMessage("repo.monitor.property.file.change.restart"));
					// The flag is cleared first so that the same change does not trigger another
					// restart on the next cycle.
					repoProperties.setChanged(false);
					//if you hit this code, either a property was added to or removed from the file--or one of the pre-existing properties is different
					setCommonRepositoryProperties();
					shutdown(true);
					IDCStateProviderService.setState(IDCState.STOPPED); // This will trigger a subsequent call to startup() which will happen on a subsequent cycle of the state machine.
					lastExceptionLogTime = 0L;
					startupAttempts.set(0);
					return; //previous state no longer valid; have the state machine start back up with the new properties
				}

				//skip the rest if using CyberArk and credentials have not been retrieved.
				//also allow repository creation to proceed.
				if (credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY)
						&& repoCredentialsSupplier.getCredentials() == null) {
					if (repoPropToPerform == RepositoryPropertiesState.VALID_REPO_NOT_CREATED) {
						LOGGER.trace("Credentials not initialized because repository has not been created.");
						setNoRepositoryState();
						return;
					}

					// The error is logged only when entering this state, so repeated cycles stay
					// quiet.
					if (IDCStateProviderService.getState() != IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR) {
						Throwable error = IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR.setError(IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR.getDescription());
						IDCStateProviderService.setState(IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR);
						logException(error, true);
					}

					return;
				}

				/**
				 * IDC shutdown / previously stopped
				 */
				if (coreServiceContext == null) {
					if (repoPropToPerform == RepositoryPropertiesState.VALID_REPO_CREATED) {
						setCommonRepositoryProperties(); //update the state to reflect the new properties
						startUp();
						//there was a migration, so start-up again
						if (IDCStateProviderService.getState() == IDCState.REPO_MIGRATION_COMPLETED) {
							startUp();
						}
					}
					else {
						setNoRepositoryState();
					}
				}

				/**
				 * IDC start-up or running
				 */
				if (coreServiceContext != null) {
					LOGGER.trace("Update CONLOG");
					//check parameters for changes
					LOGGER.trace("Check the parameters");
					try {
						// check the license state periodically
						long now = System.currentTimeMillis();
						long secSinceLastCheck = (now - lastLicStoreCheck.get()) / 1000;
						// The second test caps the interval at one day. A system property above
						// 86400 seconds therefore still leads to a check at least daily, and a
						// smaller value shortens the interval. The timestamp starts at 0, so the
						// first cycle always checks.
						if (secSinceLastCheck > LICENSE_STORE_CHECK_FREQUENCY || secSinceLastCheck > TimeUnit.DAYS.toSeconds(1)) {
							// The check time is recorded before validating, so a failing check is
							// retried only after the next full interval, not on every cycle.
							lastLicStoreCheck.set(now);
							try {
								String repoGuid = IDCStateProviderService.getRepositoryGuid();
								if (repoGuid == null) {
									//only check the license state if there is no other error
									if (IDCStateProviderService.getState().getError() == null) {
										licenseInfoService.validateLicenseState(repoGuid);
									}
								} else {
									licenseInfoService.validateLicenseState(repoGuid);
								}
							} catch (LicenseException e) {
								try {
									String msg = messageAccessor.getMessage("repo.monitor.repo.license.check.error", new String[]{repoProperties.getName()});
									logException(new Throwable(msg, e), true);
									licenseStoreFailureCount.incrementAndGet();
									LOGGER.trace("Unable to execute the queryRepo method {}x.", unableToUpdateCount);
									// The license failure counter is separate from
									// unableToUpdateCount and is reset only in shutdown. With the
									// threshold of 3, the monitor stops on the third failed check,
									// which with the default interval is about two days after the
									// first.
									if (licenseStoreFailureCount.get() >= shutdownThresholdCount) {
										// Read before shutdown(false), because shutdown updates
										// lastStopTime and would make this always false.
										boolean allowed = isStopLoggingMonitorAllowed();
										shutdown(false);
										IDCState.STOPPED_DUE_TO_ERROR.setError(e);
										IDCStateProviderService.setState(IDCState.STOPPED_DUE_TO_ERROR, allowed);
										return;
									}
								} catch (Exception ex) {
									LOGGER.debug("Unable to handle the queryRepo method LicenseException error: {}", ex.toString());
								}
							} catch (LicenseBindException e) {
								try {
									String licenseDir = new File(FileUtils.getLicensingRootPath(FileUtils.class)).getPath();
									String msg = messageAccessor.getMessage("repo.monitor.repo.license.bind.error", new String[]{licenseDir});
									logException(new Throwable(msg, e), true);
									licenseStoreFailureCount.incrementAndGet();
									LOGGER.trace("Unable to execute the queryRepo method {}x.", unableToUpdateCount);
									if (licenseStoreFailureCount.get() >= shutdownThresholdCount) {
										boolean allowed = isStopLoggingMonitorAllowed();
										shutdown(false);
										IDCState.STOPPED_DUE_TO_ERROR.setError(e);
										IDCStateProviderService.setState(IDCState.STOPPED_DUE_TO_ERROR, allowed);
										return;
									}
								} catch (Exception ex) {
									LOGGER.debug("Unable to handle the queryRepo method LicenseBindException error: {}", ex.toString());
								}
							}
						}

						List<MonitoredDatabaseProperties> configuredMonitoredDatabases = repositoryDao.getMonitoredDatabases(true);
						for (int i = 0; i < configuredMonitoredDatabases.size(); i++) {
							MonitoredDatabaseProperties monitoredDbProps = configuredMonitoredDatabases.get(i);

							monitoredDbProps.setRepositoryDao(repositoryDao);
							monitoredDbProps.setParameterService(parameterService);
							monitoredDbProps.setMonitorBlackoutService(monitorBlackoutService);
							// Each DAO object is wired with services here because it comes back
							// from the DAO without them. This must happen before
							// updateDatabaseMonitors receives the list.
							monitoredDbProps.setGmsaAuth(parameterService.getDatabaseParameterValue(monitoredDbProps.getId(), Parameter.GMSA_AUTHENTICATION).getBoolean());

							if (LOGGER.isTraceEnabled()) {
								try {
									// The MDC is cleared before and after, so the "name" key tags
									// only this database's trace lines and does not leak into
									// later logging on this thread.
									MDC.clear();
									MDC.put("name", monitoredDbProps.getName());
									try {
										Map<String, String> propertyMap = BeanUtils.describe(monitoredDbProps);
										// The password entry is masked before the trace loop, so
										// bean properties can be dumped without exposing it.
										propertyMap.computeIfPresent("password", (k, v) -> "***");
										for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
											LOGGER.trace("Field [{}] value [{}]", entry.getKey(), entry.getValue());
										}
									} catch (Exception e) {
										//ignored;
									}
								} finally {
									MDC.clear();
								}
							}
						}

						databaseManager.updateDatabaseMonitors(configuredMonitoredDatabases);

						int frequency = 0;
						ParameterValue freqParam = parameterService.getRepositoryParameterValue(Parameter.VM_AUTO_LINK_FREQUENCY);
						// A blank frequency parameter leaves frequency at 0. The vSphere refresh
						// below then runs on every cycle where more than one second has passed.
						if (freqParam.getString() != null) {
							frequency = freqParam.getInteger();
						}

						/**
						 * Refresh the vSphere monitors once the auto link frequency (in seconds) has elapsed
						 */
						if ((System.currentTimeMillis() - lastVSphereUpdate) / 1000 > frequency) {
							VSphereInventoryService vsis = (VSphereInventoryService) coreServiceContext.getBean("vSphereInventoryService");
							VSphereEntityConfigurationInformationService vSphereEntityConfigurationInformationService = (VSphereEntityConfigurationInformationService) coreServiceContext.getBean("vSphereConfigInfoService");
							/**
							 * Auto-linking needs to occur prior to updating vSphere monitors
							 */
							boolean autoLink = parameterService.getRepositoryParameterValue(Parameter.VM_AUTO_LINK).getBoolean();
							long lastInventoryUpdate = parameterService.getRepositoryParameterValue(Parameter.VSPHERE_INVENTORY_CHANGED_DATE).getLong();
							if (autoLink) {
								try {
									// Links are adjusted before updateMonitors so that the
									// monitors are built from the adjusted links. A failure here
									// is logged but does not stop the monitor refresh.
									vSphereLinkAdjuster.adjustLinks(configuredMonitoredDatabases, lastInventoryUpdate, vsis, vSphereEntityConfigurationInformationService);
								} catch (Exception e) {
									try {
										logException(new Throwable("Unable to adjust links for vSphere.", e), false);
									} catch (Exception ex) {
										LOGGER.debug("Unable to handle the adjust links for vSphere error: {}", ex.toString());
									}
								}
							}
							List<VsphereMonitorObject> configuredVsphereMonitors = getVsphereMonitorObjects();
							hasVSphereServers = !configuredVsphereMonitors.isEmpty();

							for (int i = 0; i < configuredVsphereMonitors.size(); i++) {
								VsphereMonitorObject vsphereMonitorObject = configuredVsphereMonitors.get(i);
								vsphereMonitorObject.setRepositoryDao(repositoryDao);
								vsphereMonitorObject.setParameterService(parameterService);
								vsphereMonitorObject.setConvDao(convDao);
							}

							vsphereManager.setInventoryService(vsis);
							vsphereManager.updateMonitors(configuredVsphereMonitors, configuredMonitoredDatabases);
							// The stamp is set one second in the past, so the next refresh is due
							// slightly before a full frequency period has passed. For example,
							// with a frequency of 60 the next refresh can happen 60 s after this
							// point rather than 61.
							lastVSphereUpdate = System.currentTimeMillis() - 1000;
						}

						// Only a cycle that reaches this point resets the failure counter. Any
						// exception above skips it.
						unableToUpdateCount = 0; //everything must have executed without error
					} catch (Exception e) {
						try {
							boolean logged = logException(e, true);
							// Only failures whose logging was suppressed are counted, meaning a
							// repeat of the same message within the log threshold. A new or
							// differently worded error is logged and does not advance the counter
							// toward shutdown.
							if (!logged) {
								unableToUpdateCount++;
								LOGGER.trace("Unable to update the parameters {}x.", unableToUpdateCount);
								// With the threshold of 3, three suppressed repeats in a row stop
								// the monitor in STOPPED_DUE_TO_ERROR. A later state-machine pass
								// decides whether to start again.
								if (unableToUpdateCount >= shutdownThresholdCount) {
									boolean allowed = isStopLoggingMonitorAllowed();
									shutdown(false);
									IDCState.STOPPED_DUE_TO_ERROR.setError(e);
									IDCStateProviderService.setState(IDCState.STOPPED_DUE_TO_ERROR, allowed);
								}
							}
						} catch (Exception ex) {
							LOGGER.debug("Unable to handle the query parameter error: {}", ex.toString());
							// If handling the error itself fails, the counter and shutdown step
							// are abandoned for this cycle.
							return;
						}

					}
				}
			} catch (Exception e) {
				// This outer handler repeats the same suppressed-failure counting for errors
				// outside the monitor-update block, and shares the same unableToUpdateCount.
				try {
					boolean logged = logException(e, true);
					if (!logged) {
						unableToUpdateCount++;
						LOGGER.trace("Unable to execute the queryRepo method {}x.", unableToUpdateCount);
						if (unableToUpdateCount >= shutdownThresholdCount) {
							boolean allowed = isStopLoggingMonitorAllowed();
							shutdown(false);
							IDCState.STOPPED_DUE_TO_ERROR.setError(e);
							IDCStateProviderService.setState(IDCState.STOPPED_DUE_TO_ERROR, allowed);
						}
					}
				} catch (Exception ex) {
					LOGGER.debug("Unable to handle the queryRepo method error: {}", ex.toString());
					return;
				}
			}
		}

	/**
	 * The license manager is initialized even without a repository, because license state is
	 * needed before one exists.
	 */
	private void setNoRepositoryState() {
		if (! licenseInfoService.getLicenseManager().isInitialized()) {
			licenseInfoService.getLicenseManager().init();
		}
		IDCStateProviderService.setState(IDCState.NO_REPOSITORY);
	}

	/**
	 * Only servers matching the DAO flags (false, true) are turned into monitors. Each monitor
	 * gets command, status and version as properties.
	 */
	private List<VsphereMonitorObject> getVsphereMonitorObjects() {
		List<VSphereServer> vsphereServerList = convDao.getServers(false, true);

		List<VsphereMonitorObject> vsphereMonitorObjectList = new ArrayList<>();

		for (VSphereServer vsphereServer : vsphereServerList) {
			Properties properties = new Properties();
			properties.put("command", vsphereServer.getCommand());
			properties.put("status", vsphereServer.getStatus());
			properties.put("version", vsphereServer.getVersion());

			vsphereMonitorObjectList.add(new VsphereMonitorObject(vsphereServer, properties));
		}
		return vsphereMonitorObjectList;
	}


	/**
	 * Shutdown the monitor.  Stops the database and vSphere managers, closes the repository data source
	 * and the core service context.
	 *
	 * @param changeState - Whether or not to change the state of the monitor to STOPPED.
	 */
	public void shutdown(boolean changeState) {
		if (databaseManager != null) {
			LOGGER.trace("Stop the database manager.");
			databaseManager.shutdown();
		}

		if (vsphereManager != null) {
			LOGGER.trace("Stop the vsphere manager.");
			vsphereManager.shutdown();
		}

		// Stop messages are logged at info level only once per threshold period (one hour by
		// default) after the last stop. Otherwise they go to trace together with the attempt
		// count.
		if (isStopLoggingMonitorAllowed()) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(messageAccessor.getMessage("repo.monitor.stop"));
			}
		} else {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("{}, startup attempt number: {}", messageAccessor.getMessage("repo.monitor.stop"), Integer.valueOf(startupAttempts.get()));
			}
		}

		try {
			if (repositoryDataSource.isDataSourceSet()) {
				// STOPPED is written to the repository only from STARTED, and the pending event
				// log is flushed while the data source is still open, before it is closed below.
				if (IDCStateProviderService.getState() == IDCState.STARTED) {
					//record the stopped status in the repository
					parameterService.updateRepositoryParameterValue(Parameter.IDC_STATUS, new ParameterValue("STOPPED"), !isStopLoggingMonitorAllowed());
					writeRepoLog();
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Unable to update the parameters on shutdown.{}", e, e);
		} finally {
			//stop the current repo connection datasource
			//If datasource shutdown throws an exception, the spring context will never shutdown, and ignite will not stop properly.
			try {
				// Closed in finally so that a failure while updating parameters cannot leave the
				// pool open, and the Spring context is still closed after it.
				repositoryDataSource.closeDataSource();
			} catch (Exception e) {
				LOGGER.trace("Unable to shutdown the datasource {}", e.toString());
			}
			//stop the spring context
			if (coreServiceContext != null) {
				coreServiceContext.close();
				// Nulling the context is what queryRepoInternal uses to recognise the stopped
				// state.
				coreServiceContext = null;
			}
			// The stop time feeds isStopLoggingMonitorAllowed, and the license failure counter
			// starts again from zero for the next run.
			lastStopTime.set(System.currentTimeMillis());
			licenseStoreFailureCount.set(0);

			if (changeState) {
				IDCStateProviderService.setState(IDCState.STOPPED);
			}

		}
	}

	/**
	 * Starts the repository monitor: creates the data source, checks the IDC state and the licenses, and loads the
	 * core service context.  If an error occurs in any step, then log an appropriate error.
	 */
	private void startUp() {
		boolean loggingAllowed = isLoggingAllowed();
		// The count is taken after loggingAllowed is computed, so the first attempt (count 1) may
		// still log at info level.
		startupAttempts.set(startupAttempts.get() + 1);

		/*
		 * Check the system property to see if the user has to agree to the product eula before IDC can run
		 */
		if (Boolean.getBoolean("com.zaltadex.in.product.eula.confirmation.required")) {
			IDCStateProviderService.setState(IDCState.IN_PRODUCT_EULA_CONFIRMATION_REQUIRED);
			//reset tracker so that there isn't a big delay in displaying a message to the user
			startupAttempts.set(0);
			return;
		}

		/*
		 * When the com.zaltadex.initial.setup.required system property is set, IDC drops into Wizard mode
		 */
		if (Integer.getInteger("com.zaltadex.initial.setup.required", 0) > 0) {
			IDCStateProviderService.setState(IDCState.INITIAL_SETUP_REQUIRED);
			//reset tracker so that there isn't a big delay in displaying a message to the user
			startupAttempts.set(0);
			return;
		}

		if (loggingAllowed) {
			LOGGER.info("Start up the repository monitor.");
		}
		else {
			LOGGER.trace("Start up the repository monitor, attempt number: {}", startupAttempts.get());
		}

		try {
			createDataSource();
		}
		catch (CredentialsException ce) {
			IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR.setError(ce);
			IDCStateProviderService.setState(IDCState.REPO_CREDENTIALS_RETRIEVAL_ERROR);
			logException(ce, true);
			return;
		}
		catch (DataSourceCreationException e) {
			IDCState.ERROR_STARTING.setError(e);
			IDCStateProviderService.setState(IDCState.ERROR_STARTING);
			logException(e, true);
			return;
		}

		// A factory that returns null leaves the data source unset without throwing. That case is
		// caught here.
		if (!repositoryDataSource.isDataSourceSet()) {
			//the data source could not be created
			Throwable e = new Throwable(messageAccessor.getMessage("repo.monitor.data.source.create.err"));
			IDCState.ERROR_STARTING.setError(e);
			IDCStateProviderService.setState(IDCState.ERROR_STARTING);
			logException(e, true);
			return;
		}

		List<String> addressList = ServerInfoUtils.getIdcUrls(false);
		try {
			IDCStateProviderService.setIgniteVersion(migrationService.getLatestPatchLevel());
		}
		catch (Exception e) {
			IDCState.ERROR_STARTING.setError(e);
			IDCStateProviderService.setState(IDCState.ERROR_STARTING);
			logException(e, true);
			return;
		}
		IDCStateProviderService.setLicensingRootPath(FileUtils.getLicensingRootPath(FileUtils.class));
		IDCStateProviderService.setRepoPropertiesFileGuid(repoProperties.getGuid(false));
		IDCStateProviderService.setRepoPropertiesDpas(repoProperties.getDpas());
		// Only a SHA hex digest of the build date is published, not the date itself.
		IDCStateProviderService.setEncryptedBuildDate(CryptoDigestUtils.generateSHADigestWithHexadecimalOutput(BuildDates.getBuildDate()));
		String startupErrorPrefix = messageAccessor.getMessage("repo.monitor.startup.err.prefix");
		if (cloudInitializer.getProductDeploymentType() == ProductDeploymentType.INVALID_AMAZON_SUBSCRIPTION) {
			if (cloudInitializer.getAmazonImageState() == AmazonImageState.INVALID_PRODUCT_CODE) {
				IDCStateProviderService.setState(IDCState.ERROR_INVALID_AMAZON_SUBSCRIPTION_PRODUCT_CODE);
			} else {
				IDCStateProviderService.setState(IDCState.ERROR_INVALID_AMAZON_SUBSCRIPTION);
			}
		} else {
			// Fills in the state that the switch below examines. The "STARTED" value and
			// heartbeatTolerance decide whether another instance counts as running.
			IDCStateProviderService.startIDCCheck(addressList, heartbeatTolerance, "STARTED", loggingAllowed);

			// On this retry state, startup stops without touching the parameters, and a later
			// cycle tries again.
			if (IDCState.REPO_MACHINE_IMAGE_SETUP_CONNECTION_RETRY == IDCStateProviderService.getState()) {
				return;
			}

			//set the time zone id for IDC
			String timeZoneId = TimeZone.getDefault().getID();
			parameterService.updateRepositoryParameterValue(Parameter.TIMEZONE_ID, new ParameterValue(timeZoneId));

			// After machine-image setup the data source is closed and startup ends. The next cycle
			// reconnects, and credentials changed by the setup are used then.
			if (IDCState.REPO_MACHINE_IMAGE_SETUP_REQUIRED == IDCStateProviderService.getState()) {
				setupRepoMachineImage();

				//stop the current repo connection datasource
				try {
					repositoryDataSource.closeDataSource();
				} catch (Exception e) {
					LOGGER.trace("Unable to shutdown the datasource {}", e.toString());
				}

				return;
			}


			if (!licenseInfoService.getLicenseManager().isInitialized()) {
				licenseInfoService.getLicenseManager().init();
			}

			try {
				String repoGuid = IDCStateProviderService.getRepositoryGuid();
				// A null repository GUID is validated only when no other error is pending on the
				// current state. A non-null GUID is always validated.
				if (repoGuid == null) {
					//only check the license state if there is no other error
					if (IDCStateProviderService.getState().getError() == null) {
						licenseInfoService.validateLicenseState(repoGuid);
					}
				} else {
					licenseInfoService.validateLicenseState(repoGuid);
				}
				// Counts as the periodic license check, so the first queryRepo cycle after startup
				// does not repeat it at once.
				lastLicStoreCheck.set(System.currentTimeMillis());
			} catch (LicenseException e) {
				String msg = startupErrorPrefix
						+ " " + messageAccessor.getMessage("repo.monitor.repo.license.check.error", new String[]{repoProperties.getName()});
				IDCState.ERROR_READING_LICENSES.setErrorMessage(msg);
				IDCStateProviderService.setState(IDCState.ERROR_READING_LICENSES, loggingAllowed);
				logException(new Throwable(msg, e), true);
				return;
			} catch (LicenseBindException e) {
				String licenseDir = new File(FileUtils.getLicensingRootPath(FileUtils.class)).getPath();
				String msg = startupErrorPrefix
						+ " " + messageAccessor.getMessage("repo.monitor.repo.license.bind.error", new String[]{licenseDir});
				IDCState.ERROR_LICENSE_BIND_ERROR.setErrorMessage(msg);
				IDCStateProviderService.setState(IDCState.ERROR_LICENSE_BIND_ERROR, loggingAllowed);
				logException(new Throwable(msg, e), true);
				return;
			}

		}

		Throwable error = IDCStateProviderService.getState().getError();
		String errorDescription = "";
		if (error != null) {
			errorDescription = error.toString();
		}

		// Only IDC_CHECK_COMPLETE continues to load the context. Every other state logs and
		// returns, and several also clear the queued event log because it cannot be written.
		switch (IDCStateProviderService.getState()) {
			case INVALID_REPO:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.repo.invalid", new String[]{repoProperties.getName()})), false);
				queueAppender.clear();
				return;
			case ERROR_CHECKING_VALID_REPO:
				logException(
						new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.repo.valid.check.err", new String[]{repoProperties.getName(), errorDescription}), error),
						true);
				return;
			case REPO_IS_LEGACY_VERSION:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.repo.legacy.version", new String[]{String.valueOf(repoProperties.getName())})), false);
				queueAppender.clear();
				return;
			case REPO_MIGRATION_REQUIRED:
			case REPO_MIGRATION_REQUIRED_NO_LICENSE:
				/*
				 * IDC is attempting to migrate: check the licenses and try to automatically set them up
				 */
				if (IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE != IDCStateProviderService.getState()) {

					//a valid license has not been applied to the upgraded repository
					if (!hasValidLicenses()) {
						checkForNewLicenses();
					}

					//check if upgrading from DPA Free and auto activate product behavior opt in and install evaluation licenses
					if (licenseInfoService
										.getDpaFreePreUpgradeState() == DpaFreePreUpgradeState.UPGRADING_FROM_RECENT_FREE__GRANT_AUTOEVAL) {
						activateProductBehaviorOptIn();
						try {
							activateEvaluationLicenses();
						} catch (LicenseException e) {
							logException(e, false, true, true);
						}
					}

				}
				// Migration runs only with a valid license and upgrade approval. The log timer and
				// attempt count are reset first so that the state changes are logged at once.
				if (hasValidLicenses() && upgradeApproved) {
					lastExceptionLogTime = 0L; //reset any timing to trigger logging on the next cycle, since we're about to change state
					startupAttempts.set(0); //reset to allow successful upgrade.
					// Must run before doMigrations, because the migrations depend on the
					// double-byte setting.
					setIsUsingDoubleByte(loggingAllowed); //check and set the double byte system parameter prior to migration.
					IDCStateProviderService.setState(IDCState.REPO_MIGRATION_REQUIRED, loggingAllowed);
					migrationService.doMigrations(); //run the migrations
					if (IDCState.REPO_MIGRATION_COMPLETED == IDCStateProviderService.getState()) {
						// Restarts from the top once migrations succeed, so the context is loaded
						// in this same call.
						startUp();
					}
				}
				else {
					IDCStateProviderService.setState(IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE, loggingAllowed);
					String reason = messageAccessor.getMessage("repo.monitor.repo.migration.no.lic", new String[]{String.valueOf(repoProperties.getName())});
					logException(new Throwable(startupErrorPrefix + reason), false, true, false);
				}
				return;
			case IDC_EARLIER_VERSION_THAN_REPO:
				logException(new Throwable(
						startupErrorPrefix + messageAccessor.getMessage("repo.monitor.version.ignite.earlier", new String[]{
								String.valueOf(IDCStateProviderService.getIgniteVersion()),
								repoProperties.getName(),
								String.valueOf(IDCStateProviderService.getRepositoryVersion())})),
						false);
				queueAppender.clear();
				return;
			case ERROR_CHECKING_VERSION_REPO:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.version.check.err", new String[]{repoProperties.getName(), errorDescription}), error),
						true);
				return;
			case MISSING_TIMEZONE:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.missing.timezone", new String[]{repoProperties.getName()})), false);
				queueAppender.clear();
				return;
			case ERROR_GETTING_TIMEZONE:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.timezone.err", new String[]{errorDescription}), error), true);
				return;
			case ANOTHER_IGNITE_IS_RUNNING:
				String joined = StringUtils.collectionToDelimitedString(IDCStateProviderService.getOtherIDCUrls(), ", ");
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.running.already", new String[]{repoProperties.getName(), joined})), false);
				queueAppender.clear();
				return;
			case ERROR_CHECKING_ANOTHER_IGNITE_IS_RUNNING:
				logException(
						new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.running.already.check.err", new String[]{repoProperties.getName(), errorDescription}),
								error),
						true);
				return;
			case ERROR_GETTING_CONNECTION:
				logException(new Throwable(startupErrorPrefix + messageAccessor.getMessage("repo.monitor.repo.check.err", new String[]{repoProperties.getName(), errorDescription}), error),
						true);
				// The pool is closed so that the next attempt creates a fresh one rather than
				// reusing connections that failed.
				try {
					repositoryDataSource.closeDataSource();
				} catch (Exception e) {
					LOGGER.trace("Unable to shutdown the datasource {}", e.toString());
				}
				return;
			case REPO_VERSION_NOT_SUPPORTED:
				final String errMessage = messageAccessor.getMessage("repo.monitor.repo.unsupported.version");
				// The message is stored on the shared state constant, while the log line uses the
				// state's own text.
				IDCState.REPO_VERSION_NOT_SUPPORTED.setErrorMessage(errMessage);
				logException(new Throwable(startupErrorPrefix + IDCStateProviderService.getState().toString()), false);
				queueAppender.clear();
				return;
			case ERROR_INVALID_AMAZON_SUBSCRIPTION:
			case ERROR_INVALID_AMAZON_SUBSCRIPTION_PRODUCT_CODE:
				logException(new Throwable(startupErrorPrefix + IDCStateProviderService.getState().toString()), false);
				queueAppender.clear();
				LicenseManagerDpa licenseManagerDpa = licenseInfoService.getLicenseManager();
				// Only the cloud subscription license manager is disabled here. Other managers are
				// left untouched.
				if (licenseManagerDpa instanceof CloudDbSubscriptionLicenseManager) {
					((CloudDbSubscriptionLicenseManager) licenseManagerDpa).setDisabledState();
				}
				return;
			case IDC_CHECK_COMPLETE:
				break;
			default:
				//something we missed
				logException(new Throwable(startupErrorPrefix + IDCStateProviderService.getState().toString()), false);
				queueAppender.clear();
				return;
		}

		monitorBlackoutService.updateBlackoutFlags();
		//set the guid locator
		if (repositoryPropertiesService.getGuidHash() == null) {
			repositoryPropertiesService.setGuidHash(RepositoryGUIDLocator.guidHash(repoProperties.getGuid(false)));
			try {
				repositoryPropertiesService.writeFile(true);
			} catch (Exception e) {
				//failure to write the file is ignored
			}
		}

		try {
			String configLocation[] = new String[1];
			configLocation[0] = "/spring/idc-core-service-context.xml";
			/**
			 * This context will be destroyed on shutdown
			 */
			coreServiceContext = new ClassPathXmlApplicationContext(configLocation, applicationContext);
		} catch (BeansException e) {
			IDCState.ERROR_STARTING.setError(e);
			IDCStateProviderService.setState(IDCState.ERROR_STARTING);
			logException(new Throwable(messageAccessor.getMessage("repo.monitor.context.load.err", new String[]{e.toString()}), e), true);
			return;
		}

		//check the MySQL InnoDB settings of the repository
		try {
			// The check runs after the context is loaded, so a failure leaves the context set. The
			// next cycle then treats the monitor as running.
			doRepositoryHealthCheck();
		} catch (Exception e) {
			IDCState.ERROR_STARTING.setError(e);
			IDCStateProviderService.setState(IDCState.ERROR_STARTING);
			String msg = messageAccessor.getMessage("repo.monitor.repo.mysql.innodb.unavailable");
			logException(new Throwable(msg), true);
			return;
		}

		startupAttempts.set(0); //reset so we have more immediate logging the next time the component reports something

		boolean allowed = isLoggingAllowed();
		// The parameter writes that take !allowed get a quieter flag when logging is not allowed.
		parameterService.updateRepositoryParameterValue(Parameter.IDC_STATUS, new ParameterValue("STARTED"), !allowed);
		ServerInfoUtils.setIsBeta(parameterService.getRepositoryParameterValue(Parameter.BETA_VERSION).getBoolean());

		setIsUsingDoubleByte(allowed);

		/**
		 * Reset any previous login failure
		 */
		loginFailedCredentialsHash = null;
		/**
		 * Reset any configuration flags
		 */
		repoProperties.setChanged(false);

		/**
		 * Get the last URL with "http" and the last URL with "https"
		 */
		List<String> list = ServerInfoUtils.getIDCUrls();
		String httpWizardURL = null;
		String httpsWizardURL = null;
		// Whichever URL comes last for each scheme wins. If no URL of a scheme exists, null is
		// stored for it.
		for (String currentURL : list) {
			if (currentURL.toLowerCase().startsWith("https")) {
				httpsWizardURL = currentURL;
			} else {
				httpWizardURL = currentURL;
			}
		}

		parameterService.updateRepositoryParameterValue(Parameter.IDC_WIZARD_URL, new ParameterValue(httpWizardURL), !allowed);
		parameterService.updateRepositoryParameterValue(Parameter.IDC_WIZARD_SECURE_URL, new ParameterValue(httpsWizardURL), !allowed);
		String encoding = "";

		try {
			encoding = repositoryDao.getDatabaseCharacterEncoding(repoProperties.getDatabaseType());
			parameterService.updateRepositoryParameterValue(Parameter.CHARACTER_ENCODING, new ParameterValue(encoding), !allowed);
		} catch (Exception e) {
			LOGGER.debug("Unable to get character encoding for the repository : {}", e.toString());
		}
		parameterService.updateRepositoryParameterValue(Parameter.CLOUD_VENDOR, new ParameterValue(cloudInitializer.getCloudVendor().toString()));
		parameterService.updateRepositoryParameterValue(Parameter.PRODUCT_DEPLOYMENT_TYPE, new ParameterValue(cloudInitializer.getProductDeploymentType().toString()));
		parameterService.updateRepositoryParameterValue(Parameter.CLOUD_SUBSCRIPTION_LICENSE, new ParameterValue(Boolean.getBoolean("com.zaltadex.cloud.subscription.license")));
		//set the state to reflect that the core spring context is running
		IDCStateProviderService.setState(IDCState.STARTED, allowed);
		if (allowed) {
			LOGGER.info(messageAccessor.getMessage("repo.monitor.start", new String[]{encoding}));
			LOGGER.info("Repository {}, name={}, port={}", repoProperties.getDatabaseVersion(), repoProperties.getName(), repoProperties.getPort());
		}

		//save the alert templates that are missing in the database
		initAlerts();

	}

		/**
		 * Templates are inserted only when the counts differ, and then only IDs missing from the
		 * database are saved. Equal counts with different IDs leave the table unchanged.
		 */
		private void initAlerts() {
			List<AlertTemplate> alertTemplates = templateService.getAllTemplates();
			List<AlertDatabaseTemplate> alertDatabaseTemplates = templateService.getAllTemplatesFromDb();
			LOGGER.info("alert template count from db = {} and file = {} ", alertTemplates.size(), alertDatabaseTemplates.size());
			Set<String> templateIds = alertDatabaseTemplates.stream().map(AlertDatabaseTemplate::getTemplateId).collect(Collectors.toSet());
			if (alertTemplates.size() != alertDatabaseTemplates.size()) {
				for(AlertTemplate alertTemplate : alertTemplates) {
					if(!templateIds.contains(alertTemplate.getTemplateId())) {
						LOGGER.trace("populating alert template with id= {}", alertTemplate.getTemplateId());
						templateService.saveAlertToDb(alertTemplate);
					}
				}
			}
			else {
				LOGGER.trace("alert templates are up to date");
			}
		}

	/**
	 * Create the connection pool datasource for the repository if it has not been set.  Logs the creation at debug
	 * level if logging is allowed and at trace level otherwise.
	 *
	 * @throws DataSourceCreationException if failed to create data source
	 */
	private void createDataSource() throws DataSourceCreationException {
		boolean allowed = isLoggingAllowed();
		//create the connection pool datasource for the repository
		if (!repositoryDataSource.isDataSourceSet()) {
			ComboPooledDataSource targetDataSource = repositoryDataSourceFactory.createDataSource(repoProperties);
			if (targetDataSource != null) {
				if (allowed) {
					LOGGER.debug("Data source has been created.");
				}
				else {
					LOGGER.trace("Data source has been created, start attempt number: {}", startupAttempts.get());
				}
				repositoryDataSource.setTargetDataSource(targetDataSource, repoProperties.getDatabaseType());
			}
		}
	}

	/**
	 * Set up the repository machine image for deployment in the cloud.  The method changes the initial password
	 * if required, installs the default licenses, sets the guid and the repository name, and updates the
	 * REPO_CREATION_STATUS, CLOUD_VENDOR and INSTALL_TYPE parameters.
	 */
	private void setupRepoMachineImage() {
		IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_IN_PROGRESS);

		String newPassword;

		try {
			// An empty or missing cloud password is fatal only when a password change is required.
			if (CloudData.initialDPAPasswordChangeRequired()) {
				/*
				 * Get the initial DPA password from the cloud.
				 */
				newPassword = CloudData.getInitialDPAPassword();

				if (StringUtils.hasText(newPassword)) {
					try {
						/*
						 * Change the DPA password to account for cloud
						 */
						changeRepositoryPassword(newPassword);
					} catch (Exception e) {
						StringBuilder sb = new StringBuilder(128);
						sb.append(messageAccessor.getMessage("repo.machine.image.setup.password.file.save.error", new String[]{newPassword}));
						IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
						IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
						sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
						logException(new Throwable(sb.toString(), e), true);
						return;
					}
				} else {
					/**
					 * Failure to retrieve the password at this point is a fatal error.
					 */
					StringBuilder sb = new StringBuilder(128);
					sb.append(messageAccessor.getMessage("repo.machine.image.setup.instance.id.error"));
					IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
					IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
					sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
					logException(new Throwable(sb.toString()), true);
					return;
				}
			}
			/*
			 * bootstrap the repository licenses
			 */
			try {
				if (! licenseInfoService.getLicenseManager().isInitialized()) {
					licenseInfoService.getLicenseManager().init();
				}

				licenseInfoService.getLicenseManager().installDefaultLicensesIfNeeded();
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder(256);
				sb.append(messageAccessor.getMessage("repo.machine.image.setup.lic.error", new String[]{e.toString()}));
				IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
				IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
				sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
				logException(new Throwable(sb.toString(), e), true);
				return;
			}


			//configure the repository
			//generate and set the guid
			try {
				final String guid = GUIDUtils.generateGUID();

				parameterService.updateRepositoryParameterValue(Parameter.REPO_GUID, new ParameterValue(guid));
				// The GUID goes to the repository parameter first and then to the properties
				// service, so both carry the same value.
				repositoryPropertiesService.setGuid(guid);
				repositoryPropertiesService.setGuidHash(RepositoryGUIDLocator.guidHash(guid));
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(messageAccessor.getMessage("repo.machine.image.setup.config.setup.error.one"));
				IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
				IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
				sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
				logException(new Throwable(sb.toString(), e), true);
				return;
			}

			//gather repo data
			try {
				DatabaseType dbType = repoProperties.getDatabaseType();
				String repoName = repositoryDao.getRepoName(dbType);
				RepositoryCreationProperties repoCreation = new RepositoryCreationProperties();
				repoCreation.setDatabaseType(dbType);
				repoCreation.setDatabaseIdentifierName(repoName);
				repoCreation.setRepositoryUser(repoProperties.getUser());
				repoCreation.setServiceName(repoProperties.getServiceName());
				repoCreation.setOracleSID(repoProperties.getSID());

				// Failing to read the repository name only produces a warning, and setup
				// continues.
				repositoryPropertiesService.setName(repoCreation.getRepositoryName());
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(messageAccessor.getMessage("repo.machine.image.setup.repo.name.warning"));
				LOGGER.warn(sb.toString(), e);
			}

			try {
				repositoryPropertiesService.removeProperty(RepositoryProperty.DPAS);
				repositoryPropertiesService.writeFile();

				// The change flag is cleared after writing, so that queryRepoInternal does not
				// treat this write as an outside edit and restart.
				if (repositoryPropertiesService.isChanged()) {
					repositoryPropertiesService.setChanged(false);
				}

			} catch (Exception e) {
				StringBuilder sb = new StringBuilder(128);
				sb.append(messageAccessor.getMessage("repo.machine.image.setup.config.setup.error.two"));
				IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
				IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
				sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
				logException(new Throwable(sb.toString(), e), true);
				return;
			}
			startupAttempts.set(0); //reset so we have more immediate logging the next time the component reports something
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(e);
			IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR.setErrorMessage(sb.toString());
			IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_ERROR, true);
			sb.insert(0, messageAccessor.getMessage("repo.machine.image.setup.error"));
			logException(new Throwable(sb.toString(), e), true);
			return;
		}

		// Set the system property to false to reflect completion of the machine image set up.
		try {
			String property = FileUtils.getIDCConfigDirectoryPath(this.getClass()) + File.separator + "system.properties";
			File systemPropertiesFile = new File(property);
			HashMap<String, String> changeMap = new HashMap<>();
			// Persisted to the file and set in the running JVM, so the setting holds both now and
			// after a restart.
			changeMap.put("com.zaltadex.image.initial.startup", "false");
			PropertiesUtils.saveProperties(changeMap, systemPropertiesFile);
			System.setProperty("com.zaltadex.image.initial.startup", "false");
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder(128);
			sb.append(messageAccessor.getMessage("repo.machine.image.setup.warning"));
			sb.append(messageAccessor.getMessage("repo.machine.image.setup.system.property.warning",
					new String[]{"com.zaltadex.image.initial.startup"}));
			LOGGER.warn(sb.toString(), e);
		}

		//set the completion state
		try {
			parameterService.updateRepositoryParameterValue(Parameter.REPO_CREATION_STATUS, new ParameterValue("COMPLETED"));
		} catch (Exception e) {
			StringBuilder builder = new StringBuilder(256);
			builder.append(messageAccessor.getMessage("repo.machine.image.setup.warning"))
					.append(messageAccessor.getMessage("repo.machine.image.setup.repo.creation.status.save.warning", new String[]{e.toString()}));
			LOGGER.warn(builder.toString(), e);
		}

		// Azure and AWS specific information
		try {
			CloudVendor cv = CloudData.getCloudVendor();
			if (CloudVendor.AMAZON == cv) {
				parameterService.updateRepositoryParameterValue(Parameter.CLOUD_VENDOR, new ParameterValue(CloudVendor.AMAZON.toString()));
				String installType = parameterService.getRepositoryParameterValue(Parameter.INSTALL_TYPE).getString();
				if (!InstallType.AMI.toString().equals(installType)) {
					parameterService.updateRepositoryParameterValue(Parameter.INSTALL_TYPE, new ParameterValue(InstallType.AMI.toString()));
				}
			} else if (CloudVendor.AZURE == cv) {
				parameterService.updateRepositoryParameterValue(Parameter.CLOUD_VENDOR, new ParameterValue(CloudVendor.AZURE.toString()));
				String installType = parameterService.getRepositoryParameterValue(Parameter.INSTALL_TYPE).getString();
				if (!InstallType.AZURE.toString().equals(installType)) {
					parameterService.updateRepositoryParameterValue(Parameter.INSTALL_TYPE, new ParameterValue(InstallType.AZURE.toString()));
				}
			} else {
				StringBuilder sb = new StringBuilder(128);
				sb.append(messageAccessor.getMessage("repo.machine.image.setup.warning"))
						.append(messageAccessor.getMessage("repo.machine.image.setup.get.cloud.vendor.warning"));
				LOGGER.warn(sb.toString());
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder(256);
			sb.append(messageAccessor.getMessage("repo.machine.image.setup.warning"))
					.append(messageAccessor.getMessage("repo.machine.image.setup.get.cloud.vendor.save.warning", new String[]{e.toString()}));
			LOGGER.warn(sb.toString(), e);
		}

		//mark the machine image setup as completed
		IDCStateProviderService.setState(IDCState.REPO_MACHINE_IMAGE_SETUP_REQUIRED_COMPLETED);
	}

	/**
	 * Update the password of the repository user and then the repository properties.
	 * @param newPassword - The new password to set for the repository
	 * @throws DataSourceCreationException if a datasource could not be created
	 * @throws IOException on error in updating the password in the repository properties
	 */
	public void changeRepositoryPassword(String newPassword) throws DataSourceCreationException, IOException {
		//changing the password is not supported if repository is using Cyberark
		if (credentialsInitializer.isCyberArkEnabled(CredentialsType.REPOSITORY)) {
			LOGGER.error("change repository password is not supported if repository is in cyberark mode. Ignoring!");
			return;
		}

		// Makes sure a pool exists before the DAO runs the password change.
		createDataSource();
		String userName = repoProperties.getUser();
		String oldPassword = repoCredentialsSupplier.getStringPassword();
		repositoryDao.setRepositoryPassword(repoProperties.getDatabaseType(), userName, newPassword, oldPassword);
		repoProperties.changePassword(newPassword);
	}

	/**
	 * Install the default evaluation licenses for the repository.
	 * @throws LicenseException if an error occurs in installing the evaluation licenses
	 */
	private void activateEvaluationLicenses() throws LicenseException {
		try {
			// A non-empty map lists the licenses that failed to install. Their keys are joined
			// with ", " into one LicenseException.
			Map<?, ?> existingLicensesThatHadErrors = licenseInfoService.installDefaultLicenses();
			if (!existingLicensesThatHadErrors.isEmpty()){
				String licensesNotInstalledMsg = "";
				for (Map.Entry<?, ?> mapEntry : existingLicensesThatHadErrors.entrySet()) {
					if (!licensesNotInstalledMsg.isEmpty()) {
						licensesNotInstalledMsg += ", ";
					}

					licensesNotInstalledMsg += mapEntry.getKey();
					LOGGER.debug("There was an error auto-installing evaluation license for {}.", mapEntry.getKey(), mapEntry.getValue());
				}
				String errMsg = "There was an error auto-installing evaluation license for " + licensesNotInstalledMsg + ". Please contact Examplesoft support for help.";
				throw new LicenseException(errMsg);
			}

		} catch (LicenseException e) {
			// Rethrown as-is so that the IOException branch does not wrap it.
			throw e;
		} catch (IOException e) {
			throw new LicenseException("There was an error auto-installing evaluation licenses due to an IOException. Please contact Examplesoft support for help.", e);
		}
	}

	/**
	 * Check if there is a newer available license(s) and if so, if they are
	 * valid(not expired). If new license(s) are valid, upgrading is indicated.
	 */
	private void checkForNewLicenses() {
		LOGGER.info("Expired license(s) found during upgrade, checking for updates...");
		try {
			licenseInfoService.syncLicenses();
		} catch (Exception e) {
			LOGGER.warn("Error occurred while synchronizing licenses.{}", e.getMessage());
		}

		// Only ever sets approval to true. It never withdraws an approval already given.
		if (hasValidLicenses()) {
			setUpgradeApproved(true);
			LOGGER.info("New license(s) found, proceeding with upgrade.");
		} else {
			LOGGER.info("No new license(s) found.");
		}
	}

	/**
	 * Check if a valid license exists for the repository and has not expired.
	 * Without a non-VM commercial license, an applied license key is enough.
	 *
	 * @return true if a valid license is found
	 */
	private boolean hasValidLicenses() {
		// Any applied key counts. Only with a non-VM commercial license does the maintenance
		// expiry (judged against the build date) also apply.
		if (licenseInfoService.isLicenseKeyApplied()) {
			if (licenseInfoService.hasNonVmCommercialLicense()) {
				return !licenseInfoService.isLicenseMaintenanceExpiredForBuildDate();
			} else {
				return true;
			}
		}
		return false;
	}


	/**
	 * Checks the double byte system parameter value to set the use of double byte characters. A MySQL repository is
	 * always double byte; otherwise the repository is checked for NVARCHAR columns.
	 */
	private void setIsUsingDoubleByte(boolean allowed) {
		String parameterValue = repositoryDao.getDoubleByteParameterValue();
		boolean doubleByteChar;
		//parameter is unset or value is null
		if (parameterValue == null) {
			// if mysql always set it to double byte on system param and in memory, otherwise check for NVARCHAR columns
			doubleByteChar = getRepositoryProperties().getDatabaseType() == DatabaseType.MYSQL || repositoryDao.isUsingNVarChar(getRepositoryProperties().getDatabaseType());
			parameterService.updateRepositoryParameterValue(Parameter.DOUBLE_BYTE_SYSTEM, new ParameterValue(doubleByteChar), !allowed);
			ServerInfoUtils.setUsingDoubleByteCharacters(doubleByteChar);
		}
		else { //value is set
			if ("true".equalsIgnoreCase(parameterValue)) {//value is true
				ServerInfoUtils.setUsingDoubleByteCharacters(true);
			}
			else if ("false".equalsIgnoreCase(parameterValue)) {//value is false
				ServerInfoUtils.setUsingDoubleByteCharacters(false);
			}
		}
	}

	/**
	 * Sets the common properties from the repository properties file. These properties should be set even if repository is not yet created.
	 */
	private void setCommonRepositoryProperties() {
		IDCStateProviderService.setCommonRepositoryProperties(repositoryPropertiesService.getPropertiesMap(), repoCredentialsSupplier);
	}

	/**
	 * Write the latest IDC event logging entries to the repository event log.
	 */
	private void writeRepoLog() {
		// The first event is written alone as a probe. The rest are sent only if it succeeds, so
		// an unreachable repository costs one failed write per cycle.
		if (repositoryDataSource.isDataSourceSet() && queueAppender != null && !queueAppender.isEmpty()) {
			LogEvent event = queueAppender.peek();

			if (event != null && repositoryDao.updateEventLog(List.of(event))) {
				queueAppender.remove(event);
				repositoryDao.updateEventLog(queueAppender.getLoggingEventList());
			}
		}
	}

	/**
	 * Log the throwable to the logger at warning level or error level if error is set to true.  true is returned if the throwable was logged
	 *
	 * @param e     - The throwbale to log
	 * @param error - True if to log at error level, false for warning level
	 * @return true if throwable was logged, false otherwise
	 */
	private boolean logException(Throwable e, boolean error) {
		return logException(e, error, true, true);
	}

	/**
	 * Log the throwable to the logger at warning level or error level if error is set to true.  true is returned if the throwable was logged
	 *
	 * @param e              - The Throwable to log
	 * @param error          - True if to log at error level, false for warning level
	 * @param logSuppressed- True if log at trace level the message if the exception was not logged
	 * @return true if throwable was logged, false otherwise
	 */
	private boolean logException(Throwable e, boolean error, boolean logSuppressed) {
		return logException(e, error, logSuppressed, true);
	}

	/**
	 * Log the throwable to the logger at warning level or error level if error is set to true.  true is returned if the throwable was logged
	 *
	 * @param throwable      - The throwable to log
	 * @param error          - True if to log at error level, false for warning level
	 * @param showStackTrace - True if to show the stack trace of the throwable
	 * @param logSuppressed- True if log at trace level the message if the exception was not logged
	 * @return true if throwable was logged, false otherwise
	 */
	private boolean logException(Throwable throwable, boolean error, boolean logSuppressed, boolean showStackTrace) {
		//get the root cause for translation
		Throwable rootCause = Utils.getRootCause(throwable);
		//translate the root cause exception
		DatabaseConnectionException databaseConnectionException = ConnectionExceptionTranslator.translate(getRepositoryProperties().getConnectionProperties(), rootCause);
		//If there was a login failure--shut down to prevent locking the account out of the database.
		if (ConnectionFailureReason.INVALID_USER == databaseConnectionException.getConnectionFailureReason()) {
			//stop the current repo connection datasource
			try {
				repositoryDataSource.closeDataSource();
			} catch (Exception e) {
				LOGGER.debug("Unable to shutdown the datasource {}", e.toString());
			}
			loginFailedCredentialsHash = Credentials.getUsernamePasswordHashOf(repoCredentialsSupplier.getCredentials());
		}

		//to save on logging, don't log again if the timespan is within the threshold and this error has been reported before
		boolean toLog = true;
		String message = throwable.getMessage();
		long currentTime = System.currentTimeMillis();

		if (lastException == null) {
			toLog = true;
		} else {
			String msg = lastException.getMessage();
			// A new message, or a previous one with null text, is always logged. An identical
			// message is logged again only after lastExceptionLogThreshold (one hour).
			if (msg == null || !msg.equals(message)) {
				toLog = true;
			} else {
				toLog = (currentTime - lastExceptionLogTime) > lastExceptionLogThreshold;
			}
		}

		if (toLog) {
			lastExceptionLogTime = currentTime;
			if (error) {
				if (showStackTrace) {LOGGER.error(message, throwable);}
				else {
					LOGGER.error(message);
				}
			} else {
				if (showStackTrace) {LOGGER.warn(message, throwable);}
				else {
					LOGGER.warn(message);
				}
			}
		} else if (logSuppressed) {
			if (showStackTrace) {LOGGER.trace(message, throwable);}
			else {
				LOGGER.trace(message);
			}
		}

		// Stored even when suppressed, so getLastError returns the newest throwable, which was not
		// necessarily logged.
		lastException = throwable;
		return toLog;
	}

	/**
	 * Verify logging is allowed if beyond the threshold and startup attempts is at most one
	 * @return true if logging is allowed
	 */
	private boolean isLoggingAllowed() {
		// Both conditions are needed: no error logged within the threshold, and no more than the
		// first startup attempt. For example, the second attempt ten seconds after a failure logs
		// at trace level.
		return System.currentTimeMillis() - lastExceptionLogTime > lastExceptionLogThreshold && startupAttempts.get() <= 1;
	}

	private boolean isStopLoggingMonitorAllowed() {
		return System.currentTimeMillis() - lastStopTime.get() > lastExceptionLogThreshold;
	}

	/**
	 * If repository is on MySQL, check that InnoDB is available and warn about its recommended settings.
	 */
	private void doRepositoryHealthCheck() throws Exception {
		DatabaseType databaseType = repoProperties.getDatabaseType();
		if (databaseType == DatabaseType.MYSQL) {
			Map<String, Object> databaseSettings = repositoryDao.getDatabaseSettings(databaseType);


			/**
			 * INNODB_SUPPORT can be "disabled", "YES", or "DEFAULT"
			 */
			Object innodbVal = databaseSettings.get("INNODB_SUPPORT");
			/**
			 * 0 indicates that the table is spread among the tablespace
			 * 1 indicates that the tablespaces are stored at one-table-per-tablespace
			 */
			Object isPerTableTableSpace = databaseSettings.get("FILE_PER_TABLE");
			Object logFileSize = databaseSettings.get("INNODB_LOG_FILE_SIZE");
			Object flushLogAtTrxCommit = databaseSettings.get("INNODB_FLUSH_LOG_AT_TRX_COMMIT");

			boolean innoEnabled = false;
			// Only "DEFAULT" or "YES" (ignoring case) passes. A missing value is treated as no
			// InnoDB and stops startup.
			if (innodbVal != null && (innodbVal.toString().equalsIgnoreCase("DEFAULT") || innodbVal.toString().equalsIgnoreCase("YES"))) {
				innoEnabled = true;
			}
			if (!innoEnabled) {
				final String msg = messageAccessor.getMessage("repo.monitor.repo.mysql.innodb.unavailable", "The Repository requires that the InnoDB storage engine is available.");
				throw new Exception(msg);
			}

			//now check for the warnings

			boolean filePerTableEnabled = (isPerTableTableSpace != null && isPerTableTableSpace.toString().equalsIgnoreCase("1"));
			boolean logFileSizeIsBigEnoughForDbSize = false;
			if (logFileSize != null) {
				// The setting may arrive as any numeric type, so it is parsed through its text. 64
				// × 1024 × 1024 = 67108864 bytes is the warning threshold.
				BigInteger logFileSizeInt = new BigInteger(logFileSize.toString());
				logFileSizeIsBigEnoughForDbSize = (logFileSizeInt.longValue() >= (64 * 1024 * 1024)); //log file size is at least 64 MB
			}
			boolean flushLogAtTrxCommitIsMostSecure = (flushLogAtTrxCommit != null && flushLogAtTrxCommit.toString().equalsIgnoreCase("1"));

			if (!filePerTableEnabled) {
				LOGGER.warn("The 'innodb_file_per_table' tablespace is not enabled in the repository database.");
			}
			if (!logFileSizeIsBigEnoughForDbSize) {
				LOGGER.warn("The 'innodb_log_file_size' setting should be at least 64 MB in the repository database.");
			}
			if (!flushLogAtTrxCommitIsMostSecure) {
				LOGGER.warn("The 'innodb_flush_log_at_trx_commit' setting should be enabled in the repository database.");
			}
		}
	}


	public void activateProductBehaviorOptIn() {
		try {
			// Set only when currently false, and each actual change is audited as an automatic
			// false→true event. Failures are logged and never stop the upgrade.
			boolean productBehaviorOptIn = parameterService.getRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean();
			if (!productBehaviorOptIn) {
				parameterService.updateRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN, new ParameterValue(true));
				String productBehaviorOptInKey = Parameter.PRODUCT_BEHAVIOR_OPT_IN.getName();
				auditService.auditEvent(
						AuditEvent.automationEventBuilder(AuditActivityType.PARAMETER_CHANGED)
								.setDescription(productBehaviorOptInKey)
								.setPreviousValue("false")
								.setNewValue("true")
								.build());
			}
		} catch (Exception e) {
			LOGGER.warn("Activating Product Behavior OptIn option failed: ", e);
		}
	}
}
