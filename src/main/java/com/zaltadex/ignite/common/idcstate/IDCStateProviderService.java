/*
 * Runs the startup checks that decide whether this node may start against its repository database,
 * and keeps the resulting IDCState in static fields that other code reads and listens to.
 * startIDCCheck opens or reuses a JDBC connection and hands it to the DAO. It then runs datasource
 * validation, repository, machine-image, heartbeat and version checks in that order, stopping at
 * the first one that sets a blocking state. setState records each change and tells the registered
 * IDCListeners, while a second listener list receives database registration events through the
 * notify methods. Repository properties, the licensing path, versions and guids come in through
 * the static setters and are read by the checks.
 */
package com.zaltadex.ignite.common.idcstate;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.CommonConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.CommonConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.CommonDatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.DatasourceValidationException;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.ignite.common.repo.CommonRepositoryProperties;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.telletix.dpa.credentials.domain.CredentialsSupplier;

import java.io.File;
import java.rmi.dgc.VMID;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class IDCStateProviderService {
    /**
     * Repository versions below this are reported as legacy: a stored version of 99999 stops
     * startIDCCheck at REPO_IS_LEGACY_VERSION, while 100000 goes on to the Ignite version
     * comparison.
     */
    private static final int MIN_REPO_VERSION = 100000;
    private static int igniteVersion;
    /**
     * Stays -1 until startIDCCheck reads it from the repository, and a check that stops earlier
     * leaves the previous value in place.
     */
    private static int repositoryVersion = -1;
    private static String repositoryGuid = null;
    private static String repoPropertiesFileGuid = null;
    private static String repoPropertiesDpas = null;
    private static String encryptedBuildDate = null;
    private static final String IDC_STATUS_CONPRM = "IDC_STATUS";
    private static final String IDC_WIZARD_URL_CONPRM = "IDC_WIZARD_URL";
    private static final String IDC_WIZARD_SECURE_URL_CONPRM = "IDC_WIZARD_SECURE_URL";
    /**
     * Current state, written only through setState and starting at NOT_STARTED until the first
     * check changes it.
     */
    private static IDCState state = IDCState.NOT_STARTED;
    private final static CommonRepositoryProperties commonRepositoryProperties = new CommonRepositoryProperties();
    private final static IDCStateProviderDao dao = new IDCStateProviderDao();
    private static final ArrayList<IDCListener> stateListeners = new ArrayList<IDCListener>();
    private static final ArrayList<DatabaseRegistrationListener> databaseRegistrationListeners = new ArrayList<DatabaseRegistrationListener>();
    /**
     * Assigned only by startIDCCheck, as a copy of the caller's list.
     */
    private static List<String> localPiUrls;
    /**
     * Cleared at the start of each heartbeat check and filled only when another running instance
     * is detected.
     */
    private static List<String> otherIDCUrls = new ArrayList<String>();
    private static String licensingRootPath;
    /**
     * Connection shared between runs. getConnection reuses it while it is non-null, startIDCCheck
     * closes it only after a full pass, and setCommonRepositoryProperties closes it when the
     * properties change.
     */
    private static Connection cn;
    /**
     * Time of the last failed check that was logged. doLog stays quiet for 10 minutes after it,
     * and 0 means the next check logs.
     */
    private static long lastLoggedIdcStartMsg;
    private final static long HEART_BEAT_SLEEP_DEFAULT = 1000 * 30;
    /**
     * Wait used when an old heartbeat is found. It grows by 5 seconds on each repeat and returns
     * to the 30-second default when no other instance is found.
     */
    private static long heartBeatSleep = HEART_BEAT_SLEEP_DEFAULT;
    private static final AtomicBoolean isLoggingAllowed = new AtomicBoolean(true);
    /**
     * Holds users stored by addCurrentUser under a generated id, built with the same 30-second
     * value as the heartbeat default.
     */
    private static final TimeoutHashMap<String, String[]> currentUsers = new TimeoutHashMap<String, String[]>(HEART_BEAT_SLEEP_DEFAULT);
    /**
     * Read once at class load. The system property is used when it has text and is an integer, so
     * "5" gives 5 retries, while an empty or non-numeric value falls back to 30.
     */
    private static final long AMI_STARTUP_CONNECTION_FAILURE_RETRY_ATTEMPTS = StringUtils.hasText(System.getProperty("com.zaltadex.startup.connection.failure.retry.attempts")) && StringUtils.isInteger(System.getProperty("com.zaltadex.startup.connection.failure.retry.attempts")) ?
            Integer.parseInt(System.getProperty("com.zaltadex.startup.connection.failure.retry.attempts")) : 30;
    /**
     * Counts consecutive connection failures during an image first start, and is reset to 0 as
     * soon as a connection is obtained.
     */
    private static int amiStartupConnectionFailureRetryCount = 0;


    /**
     * Runs the startup checks once and leaves the outcome in the shared state. Each check that
     * fails or throws sets its own state and returns, and only a full pass reaches
     * IDC_CHECK_COMPLETE. loggingAllowed controls both the log lines and whether setState prints
     * the change. Repeated calls reuse the connection left open by a failed run, and failed-run
     * logging is throttled so repeated calls do not flood the output.
     */
    public static void startIDCCheck(List<String> piUrls, long heartbeatThreshold, String status, boolean loggingAllowed) {
        isLoggingAllowed.set(loggingAllowed);
        // Copied, so getLocalUrls shows the list as it was given at this call.
        localPiUrls = new ArrayList<String>(piUrls);

        boolean complete = false;
        try {
            logIfNecessary("Starting IDC Checks (" + getFormattedLogTime() + "): " + commonRepositoryProperties);
            cn = getConnection();
            dao.setConnection(cn);// Must be set to the current connection.
            // A successful connection ends any image start retry sequence, so a later failure
            // starts counting from zero again.
            amiStartupConnectionFailureRetryCount = 0;

            // validate datasource
            DatabaseType databaseType = commonRepositoryProperties.getDatabaseType();
            // Validation runs unless the system property is set to true, and a failed validation
            // is reported as an unsupported repository version.
            if (!Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.repositoryMonitor.skip.datasource.validation", "false"))) {
                try {
                    JdbcConnectionUtils.validateDataSource(cn,databaseType);
                } catch (DatasourceValidationException e) {
                    // The exception is attached to the state constant before setState, so it is
                    // already present when listeners are notified.
                    IDCState.REPO_VERSION_NOT_SUPPORTED.setError(e);
                    setState(IDCState.REPO_VERSION_NOT_SUPPORTED, loggingAllowed);
                    return;
                }
            }

            // Check to see if this repository is valid or not.
            try {
                // A repository that answers but is not recognised gives INVALID_REPO, while an
                // exception during the check gives a separate error state.
                if (!dao.isValidRepo(databaseType)){
                    setState(IDCState.INVALID_REPO, loggingAllowed);
                    return;
                }
            } catch (Exception e) {
                IDCState.ERROR_CHECKING_VALID_REPO.setError(e);
                setState(IDCState.ERROR_CHECKING_VALID_REPO, loggingAllowed);
                return;
            }

            // Check to see if this is a machine image startup.
            try {
                // An image first start counts as a successful outcome: complete is set so the
                // finally block resets the log throttle, but IDC_CHECK_COMPLETE is not set and the
                // connection stays open.
                if (isMachineImageStartup()) {
                    setState(IDCState.REPO_MACHINE_IMAGE_SETUP_REQUIRED, loggingAllowed);
                    complete = true;
                    return;
                }
            } catch (Exception e) {
                IDCState.ERROR_CHECKING_IS_MACHINE_IMAGE_STARTUP.setError(e);
                setState(IDCState.ERROR_CHECKING_IS_MACHINE_IMAGE_STARTUP, loggingAllowed);
                return;
            }

            // Get the repository guid.
            try {
                // Stored in the shared field read by getRepositoryGuid, and any failure here stops
                // the run with its own error state.
                repositoryGuid = dao.getRepositoryGuid();
            } catch (Exception e) {
                IDCState.ERROR_CHECKING_REPO_GUID.setError(e);
                setState(IDCState.ERROR_CHECKING_REPO_GUID, loggingAllowed);
                return;
            }

            // Check to see if another Ignite is running or not.
            try {
                // A live instance elsewhere blocks startup, and otherIDCUrls then holds the wizard
                // URLs that instance published.
                if (isAnotherIDCRunning(heartbeatThreshold, status)) {
                    setState(IDCState.ANOTHER_IGNITE_IS_RUNNING, loggingAllowed);
                    return;
                }
            } catch (Exception e) {
                IDCState.ERROR_CHECKING_ANOTHER_IGNITE_IS_RUNNING.setError(e);
                setState(IDCState.ERROR_CHECKING_ANOTHER_IGNITE_IS_RUNNING, loggingAllowed);
                return;
            }

            // Check to see if this version of Ignite is supported or not.
            try {
                repositoryVersion = dao.getRepositoryVersion();
                logIfNecessary("Repository Version [" + repositoryVersion + "]");
                // Versions are compared as integers. Below MIN_REPO_VERSION is legacy, an Ignite
                // version above the repository needs migration, and one below it is too old, so
                // only equal versions pass.
                if (repositoryVersion < MIN_REPO_VERSION) {
                    logIfNecessary("Minimum Repository Version [" + MIN_REPO_VERSION + "]");
                    setState(IDCState.REPO_IS_LEGACY_VERSION, loggingAllowed);
                    return;
                }
                logIfNecessary("Ignite Version [" + getIgniteVersion() + "]");
                if (getIgniteVersion() > repositoryVersion) {
                    // You need to do a migration before you can startup ignite.
                    if (IDCState.REPO_MIGRATION_REQUIRED_NO_LICENSE != getState()) {
                        // A REPO_MIGRATION_REQUIRED_NO_LICENSE state that is already set is kept
                        // rather than replaced by the plain migration state.
                        setState(IDCState.REPO_MIGRATION_REQUIRED, loggingAllowed);
                    }
                    return;
                } else if (getIgniteVersion() < repositoryVersion) {
                    setState(IDCState.IDC_EARLIER_VERSION_THAN_REPO, loggingAllowed);
                    return;
                }
            } catch (Exception e) {
                IDCState.ERROR_CHECKING_VERSION_REPO.setError(e);
                setState(IDCState.ERROR_CHECKING_VERSION_REPO, loggingAllowed);
                return;
            }

            // At this point everything is good and your set to go.
            complete = true;
        } catch (CommonDatabaseConnectionException e) {
            // Connection failures from getConnection arrive here already translated, and an Oracle
            // 8 server maps to the unsupported version state.
            CommonConnectionFailureReason connectionFailureReason = e.getConnectionFailureReason();
            if (CommonConnectionFailureReason.ORACLE_V8_NOTSUPPORTED == connectionFailureReason) {
                setState(IDCState.REPO_VERSION_NOT_SUPPORTED, loggingAllowed);
                return;
            }
            // The Ignite AMI startup should not log an error if PI/SQL Sentry is not immediately available.
            if (isMachineImageStartupLight() && amiStartupConnectionFailureRetryCount < AMI_STARTUP_CONNECTION_FAILURE_RETRY_ATTEMPTS) {
                // During an image first start, failures are reported as a retry state up to the
                // configured count. With the default of 30, failures 1 to 30 retry, and the 31st,
                // with the counter at 30, falls through to ERROR_GETTING_CONNECTION.
                amiStartupConnectionFailureRetryCount++;
                setState(IDCState.REPO_MACHINE_IMAGE_SETUP_CONNECTION_RETRY, loggingAllowed);
                return;
            }
            IDCState.ERROR_GETTING_CONNECTION.setError(e);
            setState(IDCState.ERROR_GETTING_CONNECTION, loggingAllowed);
            return;
        } finally {
            // Runs on every return, including the early ones. A complete run resets the throttle
            // so the next run logs, while a failed run that was logged starts a 10-minute quiet
            // period.
            if (complete) {
                lastLoggedIdcStartMsg = 0;
            } else if (doLog()) {
                lastLoggedIdcStartMsg = System.currentTimeMillis();
            }
        }
        // Reached only when every check passed, and the connection is then closed and cleared so
        // the next run opens a fresh one.
        setState(IDCState.IDC_CHECK_COMPLETE, loggingAllowed);
        try {
            cn.close();
            cn = null;
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * Shorthand that always prints the change.
     */
    public static void setState(IDCState state) {
        setState(state, true);
    }

    /**
     * Does nothing when the state is unchanged, so listeners hear only real transitions. Listeners
     * are called while the class lock is held and receive the previous state along with the new
     * one.
     */
    public static synchronized void setState(IDCState state, boolean printState) {
        if (IDCStateProviderService.state != state) {
            IDCState oldState = IDCStateProviderService.state;
            IDCStateProviderService.state = state;
            if (printState) {
                System.out.println("IDC State set to " + state.toString());
            }
            notifyListenersStateChange(oldState);
        }
    }

    public static void setIgniteVersion(int igniteVersion) {
        IDCStateProviderService.igniteVersion = igniteVersion;
    }

    public static int getIgniteVersion() {
        return igniteVersion;
    }

    public static String getLicensingRootPath() {
        return licensingRootPath;
    }

    /**
     * Path that both machine image checks test for an existing license file, and a null value
     * makes the full check throw.
     */
    public static void setLicensingRootPath(String licensingRootPath) {
        IDCStateProviderService.licensingRootPath = licensingRootPath;
    }

    public static int getRepositoryVersion() {
        return repositoryVersion;
    }

    public static String getRepositoryGuid() {
        return repositoryGuid;
    }

    /**
     * A non-empty value here rules out a machine image start in both checks.
     */
    public static void setRepoPropertiesFileGuid(String repoPropertiesFileGuid) {
        IDCStateProviderService.repoPropertiesFileGuid = repoPropertiesFileGuid;
    }

    public static String getRepoPropertiesFileGuid() {
        return repoPropertiesFileGuid;
    }

    public static String getRepoPropertiesDpas() {
        return repoPropertiesDpas;
    }

    /**
     * Compared with the encrypted build date during the full machine image check, and the two must
     * be equal for a first start.
     */
    public static void setRepoPropertiesDpas(String repoPropertiesDpas) {
        IDCStateProviderService.repoPropertiesDpas = repoPropertiesDpas;
    }

    public static String getEncryptedBuildDate() {
        return encryptedBuildDate;
    }

    public static void setEncryptedBuildDate(String encryptedBuildDate) {
        IDCStateProviderService.encryptedBuildDate = encryptedBuildDate;
    }

    public static IDCState getState() {
        return state;
    }

    public static synchronized void addChangedStateListener(IDCListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Uses contains, which relies on equals, so registering the same listener twice adds it once,
     * unlike addChangedStateListener.
     */
    public static synchronized void addChangedStateListenerIfNotExists(IDCListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static synchronized void removeChangedStateListener(IDCListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Returns a snapshot array, so listeners added or removed during a notification do not change
     * the loop in progress.
     */
    private static synchronized IDCListener[] getIDCListeners() {
        return stateListeners.toArray(new IDCListener[stateListeners.size()]);
    }

    /**
     * A listener already present by equals is not added again.
     */
    public static synchronized void addDatabaseRegistrationListener(DatabaseRegistrationListener listener) {
        if (!databaseRegistrationListeners.contains(listener)) {
            databaseRegistrationListeners.add(listener);
        }
    }

    public static synchronized void removeDatabaseRegistrationListener(DatabaseRegistrationListener listener) {
        databaseRegistrationListeners.remove(listener);
    }

    private static synchronized DatabaseRegistrationListener[] getDatabaseRegistrationListeners() {
        return databaseRegistrationListeners.toArray(new DatabaseRegistrationListener[databaseRegistrationListeners.size()]);
    }

    /**
     * Set all of the common repository properties.
     *
     * @param commonRepositoryProperties map of CommonRepositoryProperty -> value.
     * @param credentialsSupplier credentials supplier.
     */
    public static void setCommonRepositoryProperties(Map<RepositoryProperty,String> commonRepositoryProperties,
                                                     CredentialsSupplier credentialsSupplier) {
        // Properties and credentials go to the shared properties object, which getConnection and
        // getConnectionUrl read.
        IDCStateProviderService.commonRepositoryProperties.setCommonRepositoryProperties(commonRepositoryProperties, credentialsSupplier);
        // Close connection used for validation.
        if (cn != null) {
            // try-with-resources closes the old connection after the field is cleared, so the next
            // getConnection opens a new one with the new properties; close errors are ignored.
            try (Connection cn = IDCStateProviderService.cn;) {
                IDCStateProviderService.cn = null;
            } catch (Exception e) {
                // Nothing to do here
            }
        }
    }

    public static CommonRepositoryProperties getRepositoryProperties() {
        return IDCStateProviderService.commonRepositoryProperties;
    }

    /**
     * Generates an id from a new VMID, which is unique per call, and stores the user under it, and
     * that id is the key for getCurrentUser.
     */
    public static String addCurrentUser(String[] user) {
        String userId = new VMID().toString();
        currentUsers.put(userId, user);
        return userId;
    }

    public static String[] getCurrentUser(String userId) {
        // Removes the entry as it returns it, so each id yields its user only once.
        return currentUsers.remove(userId);
    }

    public static List<String> getOtherIDCUrls() {
        // Returns a read-only view, so it reflects later clearing and filling by the heartbeat
        // check.
        return Collections.unmodifiableList(otherIDCUrls);
    }

    public static List<String> getLocalUrls() {
        return Collections.unmodifiableList(localPiUrls);
    }

    /**
     * Runs the license file, properties guid and system property tests of isMachineImageStartup
     * without touching the database, so it can run when no connection could be made. A missing
     * licensing path gives false here instead of an exception.
     */
    private static boolean isMachineImageStartupLight() {
        // All we need to do is check to see that both the properties file guid and the license file does not exist.
        if (getLicensingRootPath() != null) {
            File licenseFile = new File(getLicensingRootPath());
            if (licenseFile.exists()) {
                return false;
            }
            if (StringUtils.isNotEmpty(getRepoPropertiesFileGuid())) {
                return false;
            }
            return Boolean.getBoolean("com.zaltadex.image.initial.startup");
        }
        return false;
    }

    /**
     * Treats startup as an image first start only if every test passes, in order. The tests are:
     * no license file, no guid from the properties file or the repository, the properties value
     * matching the encrypted build date, no heartbeat, no monitored or unregistered databases, and
     * the image start property set. Each failing test logs its numbered reason and returns false.
     */
    private static boolean isMachineImageStartup() {
        if (getLicensingRootPath() != null) {
            File licenseFile = new File(getLicensingRootPath());
            if (licenseFile.exists()) {
                logIfNecessary("Not a machine image startup reason 1.");
                return false;
            }

            if (StringUtils.isNotEmpty(getRepoPropertiesFileGuid())) {
                logIfNecessary("Not a machine image startup reason 2.");
                return false;
            }

            try {
                // A NoSuchElementException means the repository holds no guid, which counts as a
                // pass, while any other exception ends the check with false.
                if (StringUtils.isNotEmpty(dao.getRepositoryGuid())) {
                    logIfNecessary("Not a machine image startup reason 3a.");
                    return false;
                }
            } catch (NoSuchElementException e) {
                // If there was no guid in at all in the repository that is what this catch block represents.
                // So all is fine.
            } catch (Exception e) {
                // If we get any other error of any kind lets return false.
                logIfNecessary("Not a machine image startup reason 3b.");
                return false;
            }

            if (StringUtils.isEmpty(getRepoPropertiesDpas())) {
                logIfNecessary("Not a machine image startup reason 4a.");
                return false;
            }

            // Emptiness was checked just above, so equals runs on a non-empty value.
            if (!getRepoPropertiesDpas().equals(getEncryptedBuildDate())) {
                logIfNecessary("Not a machine image startup reason 4b.");
                return false;
            }

            try {
                // Errors reading the heartbeat are ignored and the test counts as passed. The
                // database counts below are different: their exceptions reach startIDCCheck and
                // set its error state.
                if (dao.getHeartbeat() > 0) {
                    logIfNecessary("Not a machine image startup reason 5");
                    return false;
                }
            } catch (Exception e) {
                // Swallow the exception
            }

            if (dao.getMonitorDatabaseCount() > 0) {
                logIfNecessary("Not a machine image startup reason 6");
                return false;
            }

            if (dao.getUnRegisteredMonitorDatabaseCount() > 0) {
                logIfNecessary("Not a machine image startup reason 7");
                return false;
            }

            if (!Boolean.getBoolean("com.zaltadex.image.initial.startup")) {
                logIfNecessary("Not a machine image startup reason 8");
                return false;
            }
            // If all of these tests pass then and only then you have a machine image starting up.
            return true;
        } else {
            // No licensing root path is set.
            logIfNecessary("Problem getting the licensing root path");
            // Thrown rather than returning false, and startIDCCheck catches it and sets
            // ERROR_CHECKING_IS_MACHINE_IMAGE_STARTUP.
            throw new RuntimeException("Problem getting the licensing root path");
        }
    }

    // The algorithm
    // If the IDC_STATUS does not match the given status return false
    // If an old heartbeat exists, wait for a little while and read it again.
    //      If another Ignite is running then the old heartbeat will have changed.
    // If a heartbeat exists within the given threshold, return true, otherwise return false
    private static boolean isAnotherIDCRunning(long heartbeatThreshold, String status) {
        // A status other than the given one means no instance claims to be running, so the method
        // skips to the end and returns false.
        String idcStatus = dao.getRepositoryParameter(IDC_STATUS_CONPRM);
        otherIDCUrls.clear();
        if (idcStatus != null && idcStatus.equals(status)) {
            if (isLoggingAllowed.get()) {
                System.out.println("The Ignite Status is Started, need to check the heartbeat to see if another IDC is running. (" + getFormattedLogTime() + ")" );
            }
            // When an old heartbeat exists, it is read twice with a wait in between, and a changed
            // value means some process is still writing it.
            long oldHeartbeat = dao.getOldHeartbeat();
            if (oldHeartbeat > 0) {
                System.out.println("An old heartbeat exists.");
                try {
                    // The wait grows on repeated calls: 30 s the first time, then 35 s, 40 s and
                    // so on, capped at one hour (3,600,000 ms). An interrupted sleep skips the
                    // increase, and the second read still happens.
                    Thread.sleep(heartBeatSleep);
                    // Worst case wait one hour.  Add 5 Seconds to the heart beat each time the heart beat check run repeatedly.
                    heartBeatSleep = heartBeatSleep + 1000 * 5;
                    heartBeatSleep = Math.min(heartBeatSleep, 1000 * 60 * 60);
                } catch (Exception e) {/* Ignore */}
                long newOldHeartbeat = dao.getOldHeartbeat();
                if (newOldHeartbeat != oldHeartbeat) {
                    if (isLoggingAllowed.get()) {
                        System.out.println("Ignite's last IDC heartbeat was " + (newOldHeartbeat - oldHeartbeat) / 1000 + " seconds ago, which indicates that another IDC is running.");
                    }
                    String idcWizardUrl = dao.getRepositoryParameter(IDC_WIZARD_URL_CONPRM);
                    if (idcWizardUrl != null) {
                        otherIDCUrls.add(idcWizardUrl);
                    }
                    String idcSecureWizardUrl = dao.getRepositoryParameter(IDC_WIZARD_SECURE_URL_CONPRM);
                    if (idcSecureWizardUrl != null) {
                        otherIDCUrls.add(idcSecureWizardUrl);
                    }
                    return true;
                }
                // Delete the old heart beat parameter.
                dao.deleteOldHeartBeatParameter();
            }
            // Now normal heartbeat check
            long repositoryTime = dao.getRepositoryTime(commonRepositoryProperties.getDatabaseType());
            // Both times come from the repository, so the local clock takes no part. With a
            // repository time of 100,000 ms, a heartbeat of 70,000 ms and a threshold of 60,000
            // ms, diff is 30,000 and another instance is reported.
            long diff = repositoryTime - dao.getHeartbeat();
            if (diff < heartbeatThreshold) {
                if (isLoggingAllowed.get()) {
                    System.out.println("Ignite's last PI heartbeat was " + diff / 1000 + " seconds ago, which indicates that another IDC is running.");
                }
                // The plain and secure wizard URLs are both collected for getOtherIDCUrls when
                // they are set.
                String idcWizardUrl = dao.getRepositoryParameter(IDC_WIZARD_URL_CONPRM);
                if (idcWizardUrl != null) {
                    otherIDCUrls.add(idcWizardUrl);
                }
                String idcSecureWizardUrl = dao.getRepositoryParameter(IDC_WIZARD_SECURE_URL_CONPRM);
                if (idcSecureWizardUrl != null) {
                    otherIDCUrls.add(idcSecureWizardUrl);
                }
                return true;
            }
        }
        // Only a negative result resets the wait, so repeated runs that keep finding an old
        // heartbeat keep growing it.
        heartBeatSleep = HEART_BEAT_SLEEP_DEFAULT;
        return false;
    }

    /**
     * Called from setState while the class lock is held. Each listener runs with its own class
     * loader as the thread context loader, and the caller's loader is restored afterwards even if
     * a listener fails.
     */
    private static void notifyListenersStateChange(IDCState oldState) {
        // Remember the caller's classloader
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        try {
            IDCListener[] listeners = getIDCListeners();
            for (IDCListener listener : listeners) {
                try {
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.idcStateChanged(oldState, state);
                } catch (Exception e) {
                    // A failing listener is reported and skipped, so the others still hear the
                    // change.
                    System.out.println("State change notify error : " + e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Notifies listeners that the database unregistration is pending.
     */
    public static void notifyPendingDatabaseUnregistration(Integer databaseId) {
        // Remember the caller's classloader
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // Follows the same pattern as the state notification: a snapshot of registration
        // listeners, each called under its own class loader, with per-listener errors printed and
        // the loop continuing.
        try {
            DatabaseRegistrationListener[] listeners = getDatabaseRegistrationListeners();
            for (DatabaseRegistrationListener listener : listeners) {
                try {
                    // invoke listener of this classloader
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.databaseUnregistrationPending(databaseId);
                } catch (Exception e) {
                    System.out.println("Database unregistration pending notify error : " + e);
                }
            }
        } catch (Exception e) {
            // The outer catch covers failures outside a single listener, such as taking the
            // snapshot; it prints the error, and the finally block still restores the loader.
            System.out.println("Error initializing database unregistration pending event broadcast: " + e);
        } finally {
            // return to the caller's classloader
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Notifies listeners that the database has been repointed to a new location
     */
    public static void notifyDatabaseRepointed(Integer databaseId, DatabaseConnectionData oldConnectionData, DatabaseConnectionData newConnectionData) {
        // Remember the caller's classloader
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // The old and new connection data are passed to each listener as received.
        try {
            DatabaseRegistrationListener[] listeners = getDatabaseRegistrationListeners();
            for (DatabaseRegistrationListener listener : listeners) {
                try {
                    // invoke listener of this classloader
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.databaseRepointed(databaseId, oldConnectionData, newConnectionData);
                } catch (Exception e) {
                    System.out.println("Database repointed notify error : " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("Error initializing database repointed event broadcast: " + e);
        } finally {
            // return to the caller's classloader
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Notifies listeners that the database has been registered
     */
    public static void notifyDatabaseRegistered(Integer databaseId) {
        // Remember the caller's classloader
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // These listeners are called outside the class lock, because this method is not
        // synchronized and only the snapshot is taken under the lock.
        try {
            DatabaseRegistrationListener[] listeners = getDatabaseRegistrationListeners();
            for (DatabaseRegistrationListener listener : listeners) {
                try {
                    // invoke listener of this classloader
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.databaseRegistered(databaseId);
                } catch (Exception e) {
                    System.out.println("Database registered notify error : " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("Error initializing database registered event broadcast: " + e);
        } finally {
            // return to the caller's classloader
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Notifies listeners that the database has been unregistered
     */
    public static void notifyDatabaseUnregistered(Integer databaseId) {
        // Remember the caller's classloader
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        // Listeners are called in registration order, from the snapshot taken at the start.
        try {
            DatabaseRegistrationListener[] listeners = getDatabaseRegistrationListeners();
            for (DatabaseRegistrationListener listener : listeners) {
                try {
                    // invoke listener of this classloader
                    Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
                    listener.databaseUnregistered(databaseId);
                } catch (Exception e) {
                    System.out.println("Database unregistered notify error : " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("Error initializing database unregistered event broadcast: " + e);
        } finally {
            // return to the caller's classloader
            Thread.currentThread().setContextClassLoader(callerLoader);
        }
    }

    /**
     * Builds the URL with the second argument true, unlike getConnection, and returns an empty
     * string if building it throws.
     */
    public static String getConnectionUrl() {
        String url = "";
        try {
            url = CommonJdbcConnectionUtils.getUrl(commonRepositoryProperties, true, doLog());
        } catch (Exception e) {/* Swallow exceptions */}
        return url;
    }

    /**
     * Returns the shared connection when one is open, so a connection left by a failed run is
     * reused. Otherwise it opens one through DriverManager with the URL and property map built
     * from the shared properties. Any failure is translated into
     * CommonDatabaseConnectionException, which startIDCCheck handles by failure reason.
     */
    private static Connection getConnection() throws CommonDatabaseConnectionException {
        if (cn != null) {
            return cn;
        }
        try {
            String url = CommonJdbcConnectionUtils.getUrl(commonRepositoryProperties, false, doLog());
            logIfNecessary("Repository URL [" + url + "]");
            return DriverManager.getConnection(url, CommonJdbcConnectionUtils.getConnectionPropertyMap(commonRepositoryProperties));
        } catch (Exception e) {
            throw CommonConnectionExceptionTranslator.translate(commonRepositoryProperties, e);
        }
    }

    private static void logIfNecessary(String msg) {
        if (doLog()) {
            System.out.println(msg);
        }
    }

    /**
     * True when logging is allowed and more than 10 minutes (600,000 ms) have passed since
     * lastLoggedIdcStartMsg. With that field at 0, the difference is the current epoch time, so
     * logging is on.
     */
    private static boolean doLog() {
        return isLoggingAllowed.get() && System.currentTimeMillis() - lastLoggedIdcStartMsg > 1000 * 60 * 10; // 10 minutes.
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat instance, which keeps internal
     * state, is shared between callers.
     */
    private static String getFormattedLogTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
    }
}
