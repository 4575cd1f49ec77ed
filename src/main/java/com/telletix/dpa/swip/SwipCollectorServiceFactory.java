/*
 * Creates and starts a SWIP collector service once the repository becomes accessible, then keeps
 * its configuration in step with repository parameters and license changes. Setters supply the
 * collaborators. init must run first: it moves the lifecycle state from CREATED to INITIALIZED,
 * builds the JDBC helper and registers for IDC state changes. destroy moves the state to DESTROYED
 * and stops the service. onRepositoryReady polls on a one-thread scheduler and builds the service
 * with non-commercial collection settings. onLicenseChangeEvent rebuilds it with commercial
 * settings once the first non-evaluation license shows up. idcStateChanged polls until the service
 * exists and may then publish an opt-in banner, so swipService, state and evaluation are read and
 * written from both listener callbacks and scheduler threads.
 */
package com.telletix.dpa.swip;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.security.ssl.SslService;
import com.zaltadex.ignite.license.LicenseChangeEventListener;
import com.zaltadex.ignite.license.events.LicenseChangeEvent;
import com.zaltadex.ignite.license.events.LicenseChangeEventType;
import com.zaltadex.ignite.license.exceptions.LicenseException;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.notifications.swip.SwipNotificationPublisher;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.IWC;
import com.zaltadex.iwc.utils.sql.SQLTranslationManager;
import com.telletix.dpa.swip.exceptions.SwipConfigurationException;
import com.telletix.dpa.swip.impl.SwipConfigurationUtils;
import com.telletix.dpa.swip.impl.SwipCounterCollector;
import com.telletix.dpa.swip.impl.SwipDataPreprocessorImpl;
import com.telletix.dpa.swip.impl.SwipDatabaseInfoCollector;
import com.telletix.dpa.swip.impl.SwipProductInfoCollector;
import com.telletix.dpa.swip.impl.SwipProperty;
import com.telletix.swip.SwipConfiguration;
import com.telletix.swip.SwipException;
import com.telletix.swip.impl.SwipSourceFactoryImpl;
import com.telletix.swip.service.SwipCollectorService;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.sql.Connection;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Provides SWIP collector service.
 * 
 */
public class SwipCollectorServiceFactory implements RepositoryReadyListener, IDCListener, ParameterChangeListener, LicenseChangeEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwipCollectorServiceFactory.class);
    private DataSource dataSource;
    private RepositoryManagementService repositoryManagementService;
    private LicenseInformationService licenseInformationService;
    private LicenseStateService licenseStateService;
    private IgniteParameterService igniteParameterService;
    private SwipNotificationPublisher swipNotificationPublisher;
    private SwipMetadataProvider swipMetadataProvider;
    private SQLTranslationManager sqlTranslationManager;
    private SwipProductInfoCollector swipProductInfoCollector;
    private SwipDatabaseInfoCollector swipDatabaseInfoCollector;
    private SwipCounterCollector swipCounterCollector;
    /**
     * Null until a scheduled task creates it successfully, and replaced when a commercial license
     * triggers re-creation, so every use null-checks it.
     */
    private SwipCollectorService swipService;
    /**
     * Moves only forward: CREATED, then INITIALIZED in init, then DESTROYED in destroy. Callbacks
     * and scheduled tasks do nothing outside INITIALIZED.
     */
    private State state = State.CREATED;
    // Holds current status of trial. True while there is no active commercial license present, otherwise false.
    private boolean evaluation = true;
    /**
     * Built in init from the dataSource set at that moment, so setDataSource must be called before
     * init.
     */
    private SwipDaoSupport swipDaoSupport;
    /**
     * Read each time the PKIX supplier in prepareSwipConfiguration is invoked, not when the
     * configuration is built.
     */
    private SslService sslService;

    /**
     * Callable exactly once, and only from CREATED. A second call, or a call after destroy, throws
     * IllegalStateException before anything else happens.
     */
    public void init() {
        if (state != State.CREATED) {
            throw new IllegalStateException("This service has already been initialized/destroyed: " + state);
        } else {
            state = State.INITIALIZED;
        }
        swipDaoSupport = new SwipDaoSupport(dataSource);
        // From here on idcStateChanged can fire, so the DAO helper is created first.
        IDCStateProviderService.addChangedStateListener(this);
    }

    /**
     * Valid once and only after init. The state is set to DESTROYED before stopping, so pending
     * scheduler ticks see it and shut down their executors. A failing stop is only logged, and the
     * state stays DESTROYED.
     */
    public void destroy() {
        if (state != State.INITIALIZED) {
            throw new IllegalStateException("This service has not yet been initialized/was already destroyed: " + state);
        }
        state = State.DESTROYED;
        try {
            // Null when the repository never became accessible or creation threw a configuration
            // error.
            if (swipService != null) {
                swipService.stop();
            }
        } catch (Exception e) {
            LOGGER.warn("SWIP service could not be stopped", e);
        }
    }

    @Override
    public void onRepositoryReady() {
        // License events are subscribed to here rather than in init.
        licenseInformationService.addLicenseEventListener(this);

        // Tries to create the SWIP service after 5 seconds, then every 10 seconds until the repository is accessible
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        // Runs at 5 s, 15 s, 25 s and so on. The executor is referenced only by this lambda, so
        // the shutdown call inside the task is what ends it.
        service.scheduleAtFixedRate(() -> {
            // The outer catch keeps any exception from escaping the run, because a periodic task
            // that throws gets no further executions.
            try {
                boolean repositoryAccessible = repositoryManagementService.isRepositoryAccessible();
                // shutdown lets the current run finish but cancels later runs, so creation is
                // attempted once after the repository is first seen as accessible, and is not
                // retried if it fails.
                if (repositoryAccessible || state == State.DESTROYED) {
                    // Stops the scheduler once the repository is accessible or this service was destroyed
                    service.shutdown();
                }
                // evaluation is refreshed before creation because prepareSwipConfiguration reads
                // the field to choose properties and collection settings.
                if (repositoryAccessible && state == State.INITIALIZED) {
                    evaluation = isEvaluation();
                    try {
                        // false selects non-commercial collection settings for this first
                        // creation. Commercial settings come only from handleLicenseStateChange.
                        swipService = createSwipCollectorService(false);
                    } catch (SwipConfigurationException e) {
                        LOGGER.error("SWIP service creation exception. SWIP will not be available", e);
                    }
                }
            } catch (Exception e) {
                // Covers failures such as isRepositoryAccessible or isEvaluation throwing; the
                // next tick retries unless shutdown was already called.
                LOGGER.warn("SWIP service could not be created after repository ready event was received: {}", e.getMessage(), e);
            }
        }, 5, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onLicenseChangeEvent(LicenseChangeEvent event) {
        // Ignores events before init and after destroy.
        if (state != State.INITIALIZED) {
            return;
        }
        // Acts only on an activation while still flagged as evaluation, and only if the license
        // store now reports a non-evaluation license. A second commercial activation finds
        // evaluation already false and is ignored. The flag is cleared before rebuilding so
        // prepareSwipConfiguration sees false.
        if (event.getLicenseEventType() == LicenseChangeEventType.LICENSE_ACTIVATED && evaluation && !isEvaluation()) {
            // We need to recreate SWIP service after the first commercial license has been added
            evaluation = false;
            handleLicenseStateChange();
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void onRepositoryParameterChange(Parameter parameter, ParameterValue value) {
        // The state check comes first, so null arguments are rejected only while INITIALIZED.
        if (state != State.INITIALIZED) {
            return;
        }
        if (parameter == null)
            throw new IllegalArgumentException("parameter is null");
        if (value == null)
            throw new IllegalArgumentException("newValue is null");
        // UUID and email changes are pushed into the running configuration rather than rebuilding
        // the service. With no service yet nothing is pushed, and creation later reads the stored
        // parameter.
        if (parameter == Parameter.SWIP_USER_UUID) {
            if (swipService != null) {
                swipService.getSwipConfiguration().setUserGuid(value.getString());
            }
        } else if (parameter == Parameter.SWIP_USER_EMAIL) {
            if (swipService != null) {
                swipService.getSwipConfiguration().setUserEmail(value.getString());
            }
        } else if (parameter == Parameter.PRODUCT_BEHAVIOR_OPT_IN) {
            // Notifications are removed on opt-in even before the service exists. Opting out does
            // not publish anything here.
            if (value.getBoolean()) {
                // Recall all former SWIP notifications since the user opted in
                swipNotificationPublisher.removeAllSwipRelatedNotifications();
            }
            if (swipService != null) {
                swipService.getSwipConfiguration().setOptIn(value.getBoolean());
            }
        }
    }

    /**
     * Only repository-level parameters affect SWIP, so database- and vSphere-level changes are
     * ignored.
     */
    @Override
    public void onDatabaseParameterChange(Integer databaseId, Parameter parameter,
            ParameterValue value) {
        // Ignore
    }

    @Override
    public void onVsphereParameterChange(Integer vsphereId, Parameter parameter,
            ParameterValue value) {
        // Ignore
    }

    /**
     * After the repository migration has completed, publishes the SWIP opt-in banner once the SWIP service exists, unless the user has
     * already opted in.
     * 
     * @param oldState
     *            old state
     * @param newState
     *            new state
     */
    @Override
    public void idcStateChanged(IDCState oldState, IDCState newState) {
        if (newState != IDCState.REPO_MIGRATION_COMPLETED) {
            return;
        }

        // Checks after 5 seconds, then every 10 seconds until the SWIP service has been created
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        // Each REPO_MIGRATION_COMPLETED transition starts its own one-thread scheduler on the same
        // 5 s then 10 s timing.
        service.scheduleAtFixedRate(() -> {
            try {
                boolean swipAvailable = this.swipService != null;
                // Listeners are registered in init, so the state here is INITIALIZED or DESTROYED.
                // Shutdown happens before the opt-in check, so the banner is attempted at most
                // once per scheduler.
                if (swipAvailable || this.state == State.DESTROYED) {
                    // Stops the scheduler once the SWIP service exists or this service was destroyed
                    service.shutdown();
                }
                if (swipAvailable && this.state == State.INITIALIZED) {
                    try {
                        // The return ends only this run; shutdown was already requested, so no
                        // later run occurs.
                        if (igniteParameterService.getRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean()) {
                            // Already opted-in, no need to notify anything anymore
                            return;
                        }
                    } catch (Exception e) {
                        // On a read failure the code falls through to
                        // possiblyPublishSwipNotification. That method reads the same parameter
                        // again, and a second failure lands in the outer catch.
                        LOGGER.warn("Failed to read the PRODUCT_BEHAVIOR_OPT_IN repository parameter on upgrade.", e);
                    }
                    possiblyPublishSwipNotification();
                }
            } catch (Exception e) {
                LOGGER.warn("SWIP notification banner could not be published after repository upgrade: {}", e.getMessage(), e);
            }
        }, 5, 10, TimeUnit.SECONDS);
    }

    /**
     * Configuration errors abort creation as SwipConfigurationException. A failing start is only
     * logged, so an instance that was created but not started can still be returned and stored in
     * swipService.
     */
    private SwipCollectorService createSwipCollectorService(boolean commercialLicense) throws SwipConfigurationException {
        LOGGER.info("Creating new SWIP service");
        SwipConfiguration swipConfiguration;
        try {
            swipConfiguration = prepareSwipConfiguration(commercialLicense);
        } catch (SwipException e) {
            throw new SwipConfigurationException(e);
        }
        // With forced download the bundled XML copy is skipped.
        if (!swipConfiguration.isConfigDownloadForced()) {
            prepareXmlConfigurationFile(swipConfiguration);
        }
        SwipCollectorService instance = SwipCollectorService.getInstance(new SwipSourceFactoryImpl(), swipConfiguration);
        LOGGER.info("Starting SWIP service");
        try {
            instance.start();
        } catch (SwipException e) {
            LOGGER.error("SWIP service start exception. SWIP will not be available", e);
        }
        return instance;
    }

    /**
     * Side effects: a missing UUID or email is written to repository parameters, and the
     * properties file is rewritten from the built configuration.
     */
    private SwipConfiguration prepareSwipConfiguration(boolean commercialLicense) throws SwipConfigurationException, SwipException {
        Properties swipProperties = SwipConfigurationUtils.getSwipProperties(evaluation);

        @SuppressWarnings("Convert2Lambda")
        Supplier<Connection> databaseConnectionSupplier = new Supplier<Connection>() {
            public Connection get() {
                try {
                    return dataSource.getConnection();
                } catch (Exception e) {
                    LOGGER.error("Can't create database connection for SWIP", e);
                }

                return null;
            }
        };
        // A missing property defaults to "false". Boolean.parseBoolean is true only for "true" in
        // any letter case, so "yes" gives false.
        boolean forcedDownload = Boolean.parseBoolean(swipProperties.getProperty(SwipProperty.FORCE_CONFIG_DOWNLOAD.name(), "false"));

        @SuppressWarnings("Convert2Lambda")
        Supplier<PKIXParameters> pkixParametersSupplierStreamlined = new Supplier<PKIXParameters>() {
            public PKIXParameters get() {
                try {
                    // build the trust anchors from the Java and DPA certificates
                    Set<TrustAnchor> trustAnchors = sslService.getJavaAndDpaCertificates().values().stream()
                            .map(c -> new TrustAnchor(c, null)).collect(Collectors.toSet());

                    PKIXParameters pkixParameters;
                    pkixParameters = new PKIXParameters(trustAnchors);
                    // revocation checking is disabled
                    pkixParameters.setRevocationEnabled(false);
                    return pkixParameters;
                } catch (InvalidAlgorithmParameterException e) {
                    LOGGER.error("Can't create PKIXParameters for SWIP, the trust anchors are empty.", e);
                }
                return null;
            }
        };

        // The PostgreSQL logging flag is read once here; onRepositoryParameterChange does not
        // forward later changes to it.
        SwipDataPreprocessorImpl.Builder builder = new SwipDataPreprocessorImpl.Builder().setSwipProductInfoCollector(swipProductInfoCollector)
                .setSwipDatabaseInfoCollector(swipDatabaseInfoCollector).setSwipCounterCollector(swipCounterCollector)
                .setPostgreSqlLoggingEnabled(
                        igniteParameterService.getRepositoryParameterValue(Parameter.POSTGRESQL_SQL_MATCHER_LOGGING).getBoolean());
        // obtain the UUID and possibly generate a new one if not present
        String uuid = igniteParameterService.getRepositoryParameterValue(Parameter.SWIP_USER_UUID).getString();
        // On first creation there is no stored UUID, so a random one is generated and saved, and
        // later creations reuse it.
        if (uuid == null) {
            uuid = generateAndSetUserUUID();
        }
        // obtain the User Email and possibly determine it from the contact e-mails if not present
        String swipUserEmail = igniteParameterService.getRepositoryParameterValue(Parameter.SWIP_USER_EMAIL).getString();
        // May stay null when no contact e-mail exists; nothing is saved then, so the lookup is
        // repeated on the next creation.
        if (swipUserEmail == null) {
            swipUserEmail = determineAndSetUserEmail();
        }
        SwipConfiguration.Builder swipConfigurationBuilder = SwipConfiguration.builder()
                .withSwipFolder(swipProperties.getProperty(SwipProperty.SWIP_FOLDER_LOCATION.name()))
                .withUploadServer(swipProperties.getProperty(SwipProperty.SWIP_SERVER.name()))
                .withDownloadServer(swipProperties.getProperty(SwipProperty.SWIP_SERVER_DOWNLOAD.name())).withUserEmail(swipUserEmail)
                .withUserGuid(uuid).withCustomerId(licenseInformationService.getCustomerId().orElse(null))
                .withOptIn(igniteParameterService.getRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean())
                .withEvaluation(evaluation)
                .withProduction(igniteParameterService.getRepositoryParameterValue(Parameter.SWIP_SERVER_PRODUCTION).getBoolean())
                .withConfigDownloadForced(forcedDownload)
                .withRequestUserAgent("DPA/" + IWC.getVersion())
                .withModules(List.of(SwipConfigurationUtils.getDpaModule()))
                .withDatabaseConnectionSupplier(databaseConnectionSupplier)
                .withSwipPreprocessor(builder.build())
                .withPkixParametersSupplier(pkixParametersSupplierStreamlined);
        // Collection settings are applied last, from the properties, the evaluation flag and
        // commercialLicense. On first creation commercialLicense is false even if evaluation is
        // already false.
        SwipConfigurationUtils.setCollectionProperties(swipConfigurationBuilder, swipProperties, evaluation, commercialLicense);

        SwipConfiguration swipConfiguration = swipConfigurationBuilder.build();

        // re-write the properties file from the built configuration
        SwipConfigurationUtils.updatePropertiesFile(swipProperties, swipConfiguration);
        return swipConfiguration;
    }

    /**
     * Copies the bundled {@code DPAJ.xml} resource into {@code {swipFolder}/Config}, named after the product short name of the first module,
     * so that a configuration file is available before the one from the SWIP server is downloaded. Failures are only logged.
     */
    private void prepareXmlConfigurationFile(SwipConfiguration swipConfiguration) {
        try {
            InputStream stream = SwipCollectorServiceFactory.class.getResourceAsStream("/com/telletix/dpa/swip/DPAJ.xml");
            // The name comes from the first module, and the configuration is built with exactly
            // one DPA module. getResourceAsStream returns null for a missing resource, which makes
            // Files.copy throw. A missing Config folder also makes the copy fail; both cases end
            // in the warning below.
            String fileName = swipConfiguration.getModules().get(0).getProductShortName() + ".xml";
            Files.copy(stream, Path.of(swipConfiguration.getSwipFolder(), "Config", fileName), StandardCopyOption.REPLACE_EXISTING);
            LOGGER.debug("Used configuration file {} from DPA installation.", fileName);
        } catch (Exception e) {
            // continue as DPAJ.xml will be downloaded anyway
            LOGGER.warn("Failed to extract DPAJ.xml file. It will be downloaded instead. {}", e.getMessage());
        }
    }

    private String generateAndSetUserUUID() {
        UUID uuid = UUID.randomUUID();
        saveRepositoryParameter(Parameter.SWIP_USER_UUID, uuid.toString());
        return uuid.toString();
    }

    private String determineAndSetUserEmail() {
        // Picks the non-null contact e-mail with the lowest ID.
        String query = "select EMAIL from CON_CONTACT_EMAIL where EMAIL is not null order by ID";
        // The translator wraps the query with a top-N filter of 1, so at most one row is expected;
        // the code reads index 0 either way.
        String translatedQuery = sqlTranslationManager.getTranslator().createTopNFilterQuery(query, 1);
        List<String> resultList = swipDaoSupport.getJdbcTemplate().query(translatedQuery, (resultSet, i) -> resultSet.getString(1));
        String userEmail = null;
        if (resultList.isEmpty()) {
            LOGGER.warn("There is no valid user e-mail in CON_CONTACT_EMAIL table, returning null");
        } else {
            userEmail = resultList.get(0);
            // Saved only when found, so an empty table leaves the parameter unset and returns
            // null.
            saveRepositoryParameter(Parameter.SWIP_USER_EMAIL, userEmail);
        }
        return userEmail;
    }

    private void possiblyPublishSwipNotification() {
        // Publishes only when the user has not opted in and the metadata provider's policy is not
        // UNKNOWN. That check waits up to 100 ms and throws IllegalStateException if
        // initializeOnBackground was never called on the provider.
        if (!igniteParameterService.getRepositoryParameterValue(Parameter.PRODUCT_BEHAVIOR_OPT_IN).getBoolean() &&
                swipMetadataProvider.isSwipServerReachable()) {
            swipNotificationPublisher.publishNotification();
        }
    }

    private void saveRepositoryParameter(Parameter parameter, String value) {
        igniteParameterService.saveRepositoryOptionParameter(parameter, value);
    }

    /**
     * Evaluation means no license entry has non-null info marked non-evaluation. For example,
     * entries [evaluation, null info] give anyMatch false and return true, while [evaluation,
     * commercial] return false.
     */
    private boolean isEvaluation() {
        try {
            Repository repository = getRepository();
            return licenseStateService.getLicenseSummary(repository).getLicensePropertiesList().stream()
                    .anyMatch(props -> props.getLicenseInfo() != null && !props.getLicenseInfo().isEvaluation()) == false;
        } catch (LicenseException e) {
            LOGGER.warn("SWIP service could not determine overall license status because of an exception in license store; " +
                    "defaulting license trial status to {}: {}", true, e.getMessage(), e);
        } catch (Exception e) {
            LOGGER.warn("SWIP service could not determine overall license status; defaulting license trial status to {}: {}", true, e.getMessage(),
                    e);
        }
        // Reached only after an exception, so any failure to read the license summary counts as
        // evaluation.
        return true;
    }

    private Repository getRepository() {
        return repositoryManagementService.getRepositoryForRepoOwner();
    }

    /**
     * The old service is stopped before the new one is built. If creation then fails, swipService
     * still refers to the stopped instance, and with evaluation already false later activations do
     * not retry.
     */
    private void handleLicenseStateChange() {
        try {
            LOGGER.info("Re-creating SWIP service as the new commercial license has been applied");
            if (swipService != null) {
                swipService.stop();
            }
            // true selects commercial collection settings through
            // SwipConfigurationUtils.setCollectionProperties.
            swipService = createSwipCollectorService(true);
        } catch (SwipConfigurationException e) {
            LOGGER.warn("SWIP service could not recreated; collection intervals will remain as if there was only evaluation license present", e);
        }
    }

    /**
     * Inner class used to instantiate Spring JDBC DAO support.
     */
    private class SwipDaoSupport extends JdbcDaoSupport {

        /**
         * Setting the data source makes JdbcDaoSupport provide the JdbcTemplate used by
         * determineAndSetUserEmail.
         */
        public SwipDaoSupport(DataSource ds) {
            setDataSource(ds);
        }
    }

    /**
     * Internal lifecycle state - used for checking if the service is being used correctly.
     */
    private enum State {
        CREATED,
        INITIALIZED,
        DESTROYED
    }

    /**
     * Sets the DataSource.
     */
    public void setDataSource(DataSource dataSource) {
        // Must be set before init, which hands it to the DAO helper; the connection supplier reads
        // this field each time it is called.
        this.dataSource = dataSource;
    }

    /**
     * Sets the repositoryManagementService.
     */
    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    /**
     * Sets the licenseInformationService.
     *
     * @param licenseInformationService
     *            the licenseInformationService to set
     */
    public void setLicenseInformationService(LicenseInformationService licenseInformationService) {
        this.licenseInformationService = licenseInformationService;
    }

    /**
     * Sets the licenseStateService.
     */
    public void setLicenseStateService(LicenseStateService licenseStateService) {
        this.licenseStateService = licenseStateService;
    }

    /**
     * Sets the igniteParameterService.
     */
    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    /**
     * Set the service for publishing the SWIP banner notifications
     * 
     * @param swipNotificationPublisher
     *            notification publisher for SWIP
     */
    public void setSwipNotificationPublisher(SwipNotificationPublisher swipNotificationPublisher) {
        this.swipNotificationPublisher = swipNotificationPublisher;
    }

    /**
     * Set the SWIP metadata provider.
     * 
     * @param swipMetadataProvider
     *            SWIP metadata provider
     */
    public void setSwipMetadataProvider(SwipMetadataProvider swipMetadataProvider) {
        this.swipMetadataProvider = swipMetadataProvider;
    }

    /**
     * Sets the sqlTranslationManager.
     */
    public void setSqlTranslationManager(SQLTranslationManager sqlTranslationManager) {
        this.sqlTranslationManager = sqlTranslationManager;
    }

    /**
     * @param productInfoCollector
     *            the productInfoCollector to set
     */
    public void setSwipProductInfoCollector(SwipProductInfoCollector productInfoCollector) {
        this.swipProductInfoCollector = productInfoCollector;
    }

    /**
     * @param databaseInfoCollector
     *            the databaseInfoCollector to set
     */
    public void setSwipDatabaseInfoCollector(SwipDatabaseInfoCollector databaseInfoCollector) {
        this.swipDatabaseInfoCollector = databaseInfoCollector;
    }

    /**
     * @param swipCounterCollector
     *            the swipCounterCollector to set
     */
    public void setSwipCounterCollector(SwipCounterCollector swipCounterCollector) {
        this.swipCounterCollector = swipCounterCollector;
    }

    /**
     * Sets the sslService.
     */
    public void setSslService(SslService sslService) {
        this.sslService = sslService;
    }

}
