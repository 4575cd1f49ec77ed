package com.zaltadex.idc.repo;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.repo.RepoDatabaseDriverName;
import com.zaltadex.ignite.common.repo.RepositoryProperty;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

/**
 * This class reads and writes properties to repo.properties.
 */
public class RepositoryPropertiesServiceImpl implements RepositoryPropertiesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryPropertiesServiceImpl.class);

    /**
     * Not final because the one-argument constructor replaces it; that constructor also rebuilds
     * REPO_FILE_PATH below so the classpath lookup uses the custom name.
     */
    private String REPO_FILE_NAME = "repo.properties";
    private String REPO_FILE_PATH = "idc/" + REPO_FILE_NAME;
    private final Properties properties = new Properties();
    /**
     * Stays false until a load succeeds; writeFile and testWrite retry loadFile once and refuse to
     * write while it is still false.
     */
    private boolean fileFound = false;
    private RepositoryPropertiesState state = RepositoryPropertiesState.NOT_LOADED;
    //boolean to if anything changed the contents of the repo.properties
    private boolean isChanged = false;
    //last modified date of the repo.properties file
    private long lastModified = -1;
    private String filePath;
    private Throwable lastError;

    private MessageSourceAccessor messageAccessor;
    private Lock securityUpdateReadLock;
    private CredentialsInitializer credentialsInitializer;

    public void setMessageAccessor(MessageSourceAccessor messageAccessor) {
        this.messageAccessor = messageAccessor;
    }

    public void setSecurityUpdateLock(ReadWriteLock securityUpdateLock) {
        this.securityUpdateReadLock = securityUpdateLock.readLock();
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }


    /*
     * Gets the path to the repo.properties file itself, not the folder it is in.
     */
    @Override
    public String getFilePath() {
        if (filePath == null) {
            // The system class loader is tried first, then this class's loader. If neither finds
            // the resource, the bare file name is used, which resolves against the working
            // directory.
            final URL url = ClassLoader.getSystemResource(REPO_FILE_PATH);
            URL fileUrl = url != null ? url : this.getClass().getClassLoader().getResource(REPO_FILE_PATH);
            filePath = fileUrl != null ? fileUrl.getFile() : REPO_FILE_NAME;
            // decode path
            // handle weird characters like spaces by URL decoding the path
            filePath = URLDecoder.decode(filePath, StandardCharsets.UTF_8);
        }
        return filePath;
    }

    /**
     * Constructor. Sets the repository properties file name.
     *
     * @param repoFileName the repository properties file name
     */
    public RepositoryPropertiesServiceImpl(String repoFileName) {
        this.REPO_FILE_NAME = repoFileName;
        this.REPO_FILE_PATH = "idc/" + repoFileName;
    }

    /**
     * Constructor. Uses default file name "repo.properties".
     */
    public RepositoryPropertiesServiceImpl() {
    }


    /**
     * Perform initialization.
     */
    public void init() {
        loadFile();
    }

    @Override
    public String getProperty(RepositoryProperty key) {
        return properties.getProperty(key.getName());
    }

    /**
     * Sets the property and marks the file as changed.
     *
     * @param key   The key of property to set.
     * @param value The value to set the key.
     */
    private void setProperty(RepositoryProperty key, String value) {
        setProperty(key, value, true);
    }

    /**
     * Gets value of input string, converting null to the empty string, and
     * returns true if they differ.
     *
     * @param s1 a string
     * @param s2 another string
     * @return true if input strings are different
     */
    private static boolean isStringValueChanged(String s1, String s2) {
        return !(s1 != null ? s1 : "").equals(s2 != null ? s2 : "");
    }

    private boolean isPropertyChanged(RepositoryProperty key, String newValue) {
        final String oldValue = properties.getProperty(key.getName());
        return isStringValueChanged(oldValue, newValue);
    }

    private void logDetailPropertyChanged(RepositoryProperty key, final String newValue) {
        switch (key) {
            case USER:
                logDetail("repo.property.file.user.changed", newValue);
                break;
            case PASSWORD:
                logDetail("repo.property.file.password.changed");
                break;
            case CYBERARK_QUERY:
                logDetail("repo.property.file.credentials.request.changed", newValue);
                break;
        }
    }

    /**
     * Set properties with value but with option to set changed to false.
     *
     * @param key        property key
     * @param newValue   value to set the property key
     * @param markChanged boolean to mark that file has changed
     */
    @Override
    public void setProperty(RepositoryProperty key, String newValue, boolean markChanged) {
        if (newValue == null) {
            LOGGER.debug("The repo properties {} can't be set because the value does not contain a value.", key.getName());
            return;
        }
        if (key == RepositoryProperty.DB_TYPE) {
            // Validation applies only once CREATED is "yes"; before that any value, including an
            // empty one, is accepted.
            if (!isValidDatabaseType(newValue)) { //if not empty and if we cannot convert
                throw new IllegalArgumentException(messageAccessor.getMessage("repo.property.invalid.db.type", new String[]{newValue}));
            }
        }
        // Properties tied to a credentials provider are silently dropped, not stored, when the
        // repository uses a different provider.
        CredentialsProviderType repositoryCredentialsType = key.getCredentialsProviderType();
        if (repositoryCredentialsType != null) {
            if (repositoryCredentialsType != credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY)) { // skip if not using this provider
                return;
            }
            // The change is logged before it is applied, because the comparison needs the old
            // value still in place.
            if (isPropertyChanged(key, newValue)) {
                logDetailPropertyChanged(key, newValue);
            }
        }
        // Unlike the write and load paths, this call is not synchronized, so callers that update
        // properties while another thread writes or reloads the file must coordinate themselves.
        properties.setProperty(key.getName(), newValue);
        if (markChanged) {
            isChanged = true;
        }
    }

    @Override
    public void removeProperty(RepositoryProperty repositoryProperty) {
        // Removal never sets isChanged, so it reaches disk only if a later writeFile call happens
        // anyway.
        properties.remove(repositoryProperty.getName());
    }

    @Override
    public Map<RepositoryProperty, String> getPropertiesMap() {
        final EnumMap<RepositoryProperty, String> map = new EnumMap<>(RepositoryProperty.class);
        properties.forEach((key, value) -> {
            // Keys with no matching RepositoryProperty are skipped and logged rather than failing
            // the whole map.
            final RepositoryProperty p = RepositoryProperty.fromName((String) key);
            if (p == null) {
                LOGGER.warn("Ignoring unknown property '{}' in repo.properties file.", key);
            } else {
                map.put(p, (String) value);
            }
        });
        return map;
    }

    @Override
    public void testWrite() throws IOException {
        if (!fileFound) {
            loadFile();
            if (!fileFound) {
                throw new FileNotFoundException(messageAccessor.getMessage("repo.property.write.file.not.found", new String[]{REPO_FILE_NAME}));
            }
        }
        File f = new File(getFilePath());
        if (!f.canWrite()) {
            throw new IOException("Unable to write to Repository Properties file");
        }
    }

    /**
     * Writes out only the already read properties.
     */
    @Override
    public void writeFile() throws IOException {
            // Passing false leaves lastModified at the value from the last load. The next loadFile
            // then sees a newer timestamp, reloads the file the service has just written, and
            // marks it changed.
            writeFile(false);
    }

    @Override
    public void writeFile(Map<RepositoryProperty, String> propertiesMap) throws IOException {
        // Each entry goes through the markChanged setter, so null values are skipped and DB_TYPE
        // is validated; an invalid type throws before anything is written.
        propertiesMap.forEach(this::setProperty);
        writeFile();
    }

    @Override
    public synchronized void writeFile(boolean updateLastModified) throws IOException {
        if (!fileFound) {
            loadFile();
            if (!fileFound) {
                throw new FileNotFoundException(messageAccessor.getMessage("repo.property.write.file.not.found", new String[]{REPO_FILE_NAME}));
            }
        }
        try {
            final String filePath = getFilePath();
            // store() rewrites the whole file from the in-memory Properties, so any hand edits
            // made since the last load are lost.
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath), 2048)) {
                properties.store(out, messageAccessor.getMessage("repo.property.file.header"));
            }
            if (updateLastModified) {
                // Recording the timestamp of this service's own write stops the next loadFile from
                // treating that write as an external change.
                lastModified = new File(filePath).lastModified();
            }
            LOGGER.trace("{} has been updated.", filePath);
        } catch (IOException e) {
            LOGGER.error(messageAccessor.getMessage("repo.property.write.err", new String[]{e.toString()}), e);
            throw e;
        }
    }

    /**
     * Loads in the file only if lastModified has been updated
     */
    @Override
    public synchronized void loadFile() {
        // A read lock lets several loads run together while blocking whoever holds the write side
        // of securityUpdateLock during a security update.
        securityUpdateReadLock.lock();
        try {
            final String f = getFilePath();
            File repoFile = new File(f);
            LOGGER.trace("Checking repo.properties file at [{}]", repoFile);
            final long newLastModified = repoFile.lastModified();
            // The file is reloaded only when its timestamp moves. A missing file reports 0, so the
            // first check always differs from the initial -1 and reaches the open attempt.
            if (lastModified != newLastModified) {
                LOGGER.debug("Loading repo.properties file at [{}]", repoFile);
                final CredentialsProviderType repoProvider = credentialsInitializer.getCredentialsProviderType(CredentialsType.REPOSITORY);
                final Map<RepositoryProperty, String> oldValues = new EnumMap<>(RepositoryProperty.class);
                // Provider-specific values are snapshotted so that external edits to them, such as
                // USER or PASSWORD, are detail-logged after the reload.
                for (RepositoryProperty property : RepositoryProperty.getCredentialsProviderTypeSpecific(repoProvider)) {
                    oldValues.put(property, getProperty(property));
                }
                try (InputStream in = new FileInputStream(f)) {
                    // The file is read into a fresh Properties and then replaces the in-memory
                    // contents, so a key deleted from the file is dropped; the kept keys are never
                    // missing in between.
                    final Properties loaded = new Properties();
                    loaded.load(in);
                    properties.keySet().retainAll(loaded.keySet());
                    properties.putAll(loaded);
                }
                oldValues.forEach((property, oldValue) -> {
                    final String newValue = getProperty(property);
                    if (isStringValueChanged(oldValue, newValue)) {
                        logDetailPropertyChanged(property, newValue);
                    }
                });
                fileFound = true;
                if (lastModified > -1) {
                    isChanged = true;
                }
                lastModified = newLastModified;
                setState();
                LOGGER.debug("Repository Properties State is {}", state);
            } else {
                LOGGER.trace("Repo.properties has not changed since last load.");
            }
        } catch (FileNotFoundException e) {
            // Clearing the cached path makes the next call search the classpath again, in case the
            // file has appeared since.
            filePath = null; //reevaluate file path location, possibly now exists
            state = RepositoryPropertiesState.FILE_NOT_FOUND;
        } catch (Exception e) {
            state = RepositoryPropertiesState.ERROR_LOADING;
            // The message is wrapped in a new Throwable that carries the original exception as its
            // cause, so callers get both through getError().
            lastError = new Throwable(messageAccessor.getMessage("repo.property.load.err", new String[]{e.toString()}), e);
        } finally {
            securityUpdateReadLock.unlock();
        }
    }

    private boolean isRepoCreated() {
        return "yes".equalsIgnoreCase(getProperty(RepositoryProperty.CREATED));
    }

    @Override
    public boolean isChanged() {
        // Reloading first means an external edit since the last check is reported as a change.
        loadFile();
        return isChanged;
    }

    @Override
    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    @Override
    public Throwable getError() {
        return lastError;
    }

    @Override
    public RepositoryPropertiesState getState() {
        // The state is refreshed on every read, so it follows the file on disk.
        loadFile();
        return state;
    }


    /**
     * Method that sets a state to RepositoryPropertiesStates after checking
     * if Properties object contains a database type and if the repo.properties
     * is newly created or not.
     */
    private void setState() {
        // Checks run in order: database type, then driver, then the CREATED flag. The first
        // failing check decides the state.
        if (!isValidDatabaseType(getProperty(RepositoryProperty.DB_TYPE))) {
            state = RepositoryPropertiesState.INVALID_DATABASE_TYPE;
        } else if (!isRepoValidJDBDDriver()) {
            state = RepositoryPropertiesState.ERROR_LOADING;
        } else if (isRepoCreated()) {
            state = RepositoryPropertiesState.VALID_REPO_CREATED;
        } else {
            state = RepositoryPropertiesState.VALID_REPO_NOT_CREATED;
        }
    }

    /**
     * Returns boolean on whether the given String value for Database Type
     * is a valid type based on the definitions in DatabaseType enum.
     * Only checked once the repository has been created.
     *
     * @param databaseTypeValue possibly null database type value to check
     * @return boolean value
     */
    private boolean isValidDatabaseType(final String databaseTypeValue) {
        if (isRepoCreated()) { //Only check valid string once it has been fully created
            DatabaseType databaseType = DatabaseType.UNKNOWN;
            if (StringUtils.hasText(databaseTypeValue)) { //only convert to DatabaseType if technically valid string
                databaseType = DatabaseType.fromString(databaseTypeValue);
            }
            if (databaseType == DatabaseType.UNKNOWN) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true or false depending on if there is an appropriate jdbc driver defined for
     * each of the defined database types
     */
    private boolean isRepoValidJDBDDriver() {
        boolean isValidProperty = true;
        // Without a JDBC_DRIVER_NAME entry there is nothing to check, so the result is valid.
        if (properties.containsKey(RepositoryProperty.JDBC_DRIVER_NAME.getName())) {
            String jdbcDriverName = getJdbcDriverName();
            if (jdbcDriverName.isEmpty()) {
                isValidProperty = false;
            } else {
                // If JDBC_DRIVER_NAME is set but DB_TYPE is absent, repoDatabaseType is null and
                // equalsIgnoreCase throws a NullPointerException. loadFile catches that and
                // reports it as ERROR_LOADING.
                String repoDatabaseType = getDatabaseType();
                // Both the type and the driver name are compared case-insensitively, and each type
                // accepts exactly one driver.
                if (repoDatabaseType.equalsIgnoreCase(DatabaseType.ORACLE.getString())
                        && jdbcDriverName.equalsIgnoreCase(RepoDatabaseDriverName.OracleDriver.name())) {
                    isValidProperty = true;
                } else if (repoDatabaseType.equalsIgnoreCase(DatabaseType.MYSQL.getString())
                        && jdbcDriverName.equalsIgnoreCase(RepoDatabaseDriverName.MySQLDriver.name())) {
                    isValidProperty = true;
                } else if (repoDatabaseType.equalsIgnoreCase(DatabaseType.SQLSERVER.getString())
                        && jdbcDriverName.equalsIgnoreCase(RepoDatabaseDriverName.SQLServerDriver.name())) {
                    isValidProperty = true;
                } else if (repoDatabaseType.equalsIgnoreCase(DatabaseType.AZURESQLDB.getString())
                        && jdbcDriverName.equalsIgnoreCase(RepoDatabaseDriverName.AzureSQLDriver.name())) {
                    isValidProperty = true;
                } else {
                    isValidProperty = false;
                }
            }
        }
        LOGGER.debug("Repo.properties have value {}", isValidProperty);
        return isValidProperty;
    }

    private void logDetail(final String messageKey, @Nullable final String... args) throws NoSuchMessageException {
        // The guard skips building the message when detail logging is off.
        if (LoggingUtils.isDetailEnabled(RepositoryPropertiesServiceImpl.class)) {
            LoggingUtils.logDetail(RepositoryPropertiesServiceImpl.class, messageAccessor.getMessage(messageKey, args));
        }
    }

    @Override
    public void setDbName(String dbName) { // keeps in sync repo.properties file
        setProperty(RepositoryProperty.DB_NAME, dbName);
    }

    @Override
    public String getGuid() {
        return getProperty(RepositoryProperty.GUID);
    }

    @Override
    public String getGuidHash() {
        return getProperty(RepositoryProperty.GUID_HASH);
    }

    @Override
    public void setGuid(String guid) {
        setProperty(RepositoryProperty.GUID, guid);
    }

    @Override
    public void setGuidHash(String guidHash) {
        setProperty(RepositoryProperty.GUID_HASH, guidHash);
    }

    @Override
    public void setName(String name) {
        setProperty(RepositoryProperty.NAME, name);
    }

    @Override
    public String getHost() {
        return getProperty(RepositoryProperty.HOST);
    }

    @Override
    public String getPort() {
        return getProperty(RepositoryProperty.PORT);
    }

    @Override
    public String getServiceName() {
        return getProperty(RepositoryProperty.ORACLE_SERVICE_NAME);
    }

    @Override
    public String getSID() {
        return getProperty(RepositoryProperty.ORACLE_SID);
    }

    @Override
    public String getOracleConnectDescriptor(){
        return getProperty(RepositoryProperty.ORACLE_CONNECT_DESCRIPTOR);
    }

    @Override
    public String getDatabaseName() {
        return getProperty(RepositoryProperty.DB_NAME);
    }

    @Override
    public String getOverrideDriverClassName() {
        return getProperty(RepositoryProperty.OVERRIDE_DRIVER_CLASSNAME);
    }

    @Override
    public String getOverrideUrl() {
        return getProperty(RepositoryProperty.OVERRIDE_URL);
    }

    @Override
    @NotNull
    public Map<String, String> getAdditionalProperties() {
        return JdbcUtils.deserializeProperties(getProperty(RepositoryProperty.ADD_PROPS));
    }

    @Override
    @NotNull
    public Map<String, String> getJdbcDriverProperties() {
        return JdbcUtils.deserializeProperties(getProperty(RepositoryProperty.URL_PROPS));
    }

    @Override
    public String getSocketTimeout() {
        return getProperty(RepositoryProperty.SO_TIMEOUT);
    }

    @Override
    public String getCyberArkQuery() {
        return getProperty(RepositoryProperty.CYBERARK_QUERY);
    }

    @Override
    public String getName() {
        return getProperty(RepositoryProperty.NAME);
    }

    @Override
    public String getDatabaseType() {
        return getProperty(RepositoryProperty.DB_TYPE);
    }

    @Override
    public String getDpas() {
        return getProperty(RepositoryProperty.DPAS);
    }

    @Override
    public String getJdbcDriverName() {
        return getProperty(RepositoryProperty.JDBC_DRIVER_NAME);
    }
}
