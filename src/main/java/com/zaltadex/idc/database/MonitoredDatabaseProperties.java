/*
 * Holds the configuration and live state of one monitored database, and turns it into connection
 * settings and per-database parameter lookups. Plain setters fill fields from stored data. The
 * update methods write to the repository DAO or the parameter service and log failures instead of
 * throwing. Parameter, poll and feature lookups go to the injected IgniteParameterService and are
 * keyed by id. The database type must be set before the version string, because versions are
 * parsed against the type.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.service.Service;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.parameters.FeatureState;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutService;
import com.telletix.dpa.database.utils.JdbcUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Serializable and Cloneable. The blackout service is transient and is not serialized, and clone
 * copies only field references, so a copy shares its maps, services and service registry with the
 * original.
 */
public class MonitoredDatabaseProperties implements MonitoredDatabasePropertyProvider, Serializable, Cloneable {

    private static final long serialVersionUID = -7031446704951550406L;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseProperties.class);

    /**
     * Key passed to every repository DAO write and every parameter-service lookup, so it must be
     * set before any update or parameter method is called.
     */
    private Integer id;
    private String machineName;
    private String instanceName;
    private String name;
    /**
     * Poll intervals are stored in seconds. Their setters keep them at 1 or more, and the Millis
     * getters multiply by 1000.
     */
    private int quickPollInterval;
    private int textPollInterval;
    private String cleanStartHour;
    private String cleanEndHour;
    private String cleanIntervalDays;
    private String f;
    private String securityModel;
    private String erpFlag;
    private String alertFlag;

    /**
     * Live values observed from the running database. They change only through the updateCurrent
     * methods, which keep them in memory without any repository write, unlike version, command and
     * status.
     */
    private DatabaseVersion currentVersion;
    private String currentHostName;
    private DatabaseEdition currentDatabaseEdition;
    
    // Oracle Only
    private String oracleDBName;

    /**
     * Drives getNamedInstance, version parsing in setVersionString and the availability-group
     * checks. A null type makes getNamedInstance return null and the AG checks return false.
     */
    private DatabaseType databaseType;
    private DatabaseVersion version;
    private DatabaseCommand command;
    private DatabaseStatus status;
    private String authenticationScheme;
    private String ip;
    private String host;
    private String port;
    private String databaseName;
    private String serviceName;
    private String oracleSID;
    private String oracleConnectionString;
    /**
     * Non-null only when setEncryptedAdditionalProperties got a string that decoded to no entries.
     * It is then kept as given. Otherwise the decoded map in additionalProperties is used.
     */
    @Nullable
    private String encryptedAdditionalProperties;
    /**
     * Defaults to an empty immutable Map.of, so it is never null unless a caller passes null
     * despite the annotation.
     */
    @NotNull
    private Map<String, String> additionalProperties = Map.of();

    @NotNull
    private Map<String, String> jdbcDriverProperties = Map.of();

    private String serverProperties;
    private String characterEncoding;

    private String jdbcDriverClassName;
    private String vmID;
    private String vmName;
    private String editionString;
    private String sslMode;

    private RepositoryDao repositoryDao;
    private IgniteParameterService parameterService;
    /**
     * Transient, so a deserialized copy holds null here until the setter is called again.
     * isMonitorSetToRun depends on it.
     */
    private transient MonitorBlackoutService monitorBlackoutService;
    /**
     * Registry of attached services keyed by caller-chosen strings. Adding under an existing key
     * replaces the earlier service.
     */
    private final Map<String, Service> serviceMap = new HashMap<>();
    private boolean gmsaAuth;

    
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    public void setMonitorBlackoutService(MonitorBlackoutService monitorBlackoutService) {
        this.monitorBlackoutService = monitorBlackoutService;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getIP() {
        return ip;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getAuthenticationScheme() {
        return authenticationScheme;
    }

    public void setAuthenticationScheme(String authenticationScheme) {
        this.authenticationScheme = authenticationScheme;
    }

    public String getMachineName() {
        return machineName;
    }

    public void setMachineName(String machineName) {
        this.machineName = machineName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * Builds a SQL Server service name from instanceName, split first on a backslash and then on a
     * slash if no backslash was found. For example, "host\inst1" or "host/inst1" gives
     * "MSSQL$INST1", and a second part " x " is trimmed to "MSSQL$X". Parts after the second are
     * ignored, so "a\b\c" gives "MSSQL$B". A name with no separator, or a null name, gives the
     * default "SQLServer". Non-SQL Server types get null.
     */
    public String getNamedInstance() {
        if (databaseType != DatabaseType.SQLSERVER) {
            return null;
        }     

        if (instanceName != null) {
            String upperName = instanceName.toUpperCase();
            String[] parts = upperName.split("\\\\"); 
            if (parts.length == 1) {            
                parts = upperName.split("/"); 
            }

            if (parts.length > 1) {
                return "MSSQL$" + parts[1].trim();
            }
        }

        return "SQLServer";
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getOracleSID() {
        return oracleSID;
    }

    public void setOracleSID(String oracleSID) {
        this.oracleSID = oracleSID;
    }

    public String getOracleConnectionString() {
        return oracleConnectionString;
    }

    public void setOracleConnectionString(String oracleConnectionString) {
        this.oracleConnectionString = oracleConnectionString;
    }

    @NotNull
    public Map<String, String> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Clears the retained raw string so that getEncryptedAdditionalProperties reserializes from
     * this map rather than returning stale text.
     */
    public void setAdditionalProperties(@NotNull Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
        this.encryptedAdditionalProperties = null;
    }

    /**
     * Returns the raw string kept by the setter when decoding produced nothing. Otherwise it
     * serializes the current map with JdbcUtils, so the result always reflects the latest
     * additionalProperties.
     */
    public String getEncryptedAdditionalProperties() {
        return this.encryptedAdditionalProperties == null ? JdbcUtils.serializeProperties(additionalProperties)
                : encryptedAdditionalProperties;
    }

    /**
     * When the string decodes to at least one entry, the decoded map replaces additionalProperties
     * and the raw string is dropped. When it decodes to an empty map, the raw string is kept
     * unchanged and the previous map is left alone, so the getter hands back exactly what was
     * stored.
     */
    public void setEncryptedAdditionalProperties(String encryptedAdditionalProperties) {
        Map<String, String> decrypted = JdbcUtils.deserializeProperties(encryptedAdditionalProperties);
        if (decrypted.isEmpty()) {
            this.encryptedAdditionalProperties = encryptedAdditionalProperties;
        } else {
            this.encryptedAdditionalProperties = null;
            additionalProperties = decrypted;
        }
    }

    @NotNull
    public Map<String, String> getJdbcDriverProperties() {
        return jdbcDriverProperties;
    }

    public void setJdbcDriverProperties(@NotNull Map<String, String> jdbcDriverProperties) {
        this.jdbcDriverProperties = jdbcDriverProperties;
    }

    public String getCleanStartHour() {
        return cleanStartHour;
    }

    public void setCleanStartHour(String cleanStartHour) {
        this.cleanStartHour = cleanStartHour;
    }

    public String getCleanEndHour() {
        return cleanEndHour;
    }

    public void setCleanEndHour(String cleanEndHour) {
        this.cleanEndHour = cleanEndHour;
    }

    public String getCleanIntervalDays() {
        return cleanIntervalDays;
    }

    public void setCleanIntervalDays(String cleanIntervalDays) {
        this.cleanIntervalDays = cleanIntervalDays;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getSecurityModel() {
        return securityModel;
    }

    public void setSecurityModel(String securityModel) {
        this.securityModel = securityModel;
    }

    public String getErpFlag() {
        return erpFlag;
    }

    public void setErpFlag(String erpFlag) {
        this.erpFlag = erpFlag;
    }

    public String getAlertFlag() {
        return alertFlag;
    }

    public void setAlertFlag(String alertFlag) {
        this.alertFlag = alertFlag;
    }

    public String getSslMode() {
        return sslMode;
    }

    public void setSslMode(String sslMode) {
        this.sslMode = sslMode;
    }

    @Override
    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    /**
     * Assert.state throws IllegalStateException on null. This must run before setVersionString,
     * which asserts that the type is already known.
     */
    public void setDatabaseTypeString(String databaseTypeString) {
        Assert.state(databaseTypeString != null, "Database type string must not be null!");
        this.databaseType = DatabaseType.fromString(databaseTypeString);
    }

    public String getDatabaseTypeString() {
        if (databaseType != null) {
            return databaseType.toString();
        }
        return null;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public void setCommandString(String commandString) {
        Assert.state(commandString != null, "Command string must not be null!");
        this.command = DatabaseCommand.fromString(commandString);
    }

    public String getCommandString() {
        if (command != null) {
            return command.toString();
        }
        return null;
    }

    public DatabaseCommand getCommand() {
        return command;
    }

    /**
     * Writes to the repository first and changes the in-memory command only if that write
     * succeeds. A failure is logged with the database name and swallowed, so callers learn the
     * outcome only by reading getCommand afterwards.
     */
    public void updateCommand(DatabaseCommand command) {
        try {
            this.repositoryDao.setMonitoredDatabaseCommand(id, command);
            this.command = command;
            LOGGER.info("Command on monitored database id [{}] updated to [{}]",
                    id,
                    command);
        } catch (Exception e) {
            LOGGER.warn("Unable to set the command [{}] for monitored database [{}]",
                    command, name,
                    e);
        }
    }

    public String getCharacterEncoding() {
        return this.characterEncoding;
    }

    /**
     * Persists the encoding as a database-level parameter before caching it. The field is only
     * ever assigned here, so getCharacterEncoding returns null until the first successful save.
     */
    public void updateCharacterEncoding(String characterEncoding) {

        try {
            parameterService.updateDatabaseParameterValue(id, Parameter.CHARACTER_ENCODING,
                    new ParameterValue(characterEncoding));
            this.characterEncoding = characterEncoding;
        } catch (Exception e) {
            LOGGER.warn("Unable to save the character encoding [{}] for monitored database [{}]",
                    characterEncoding, name,
                    e);
        }
    }

    /**
     * The version is parsed against the current databaseType, which is why the type must be set
     * first. A null string clears the version rather than failing.
     */
    public void setVersionString(String versionString) {
        Assert.state(databaseType != null, "Database type must first be set before setting database version!");

        if (versionString != null) {
            this.version = new DatabaseVersion(databaseType, versionString);
        } else {
            this.version = null;
        }
    }

    public String getDatabaseVersionString() {
        if (version != null) {
            return version.getVersionString();
        }
        return null;
    }

    @Override
    public DatabaseVersion getDatabaseVersion() {
        return version;
    }

    /**
     * Reads the previous version string before the write so the log can show old and new values.
     * If there was no previous text, it logs a first-seen message instead. As with updateCommand,
     * the field changes only after the DAO write succeeds, and failures are logged and swallowed.
     */
    public void updateDatabaseVersion(DatabaseVersion version) {
        try {
            String databaseVersionString = getDatabaseVersionString();
            this.repositoryDao.setMonitoredDatabaseVersion(id, version);
            this.version = version;
            if (LOGGER.isInfoEnabled()) {
                if (!StringUtils.hasText(databaseVersionString)) {
                    LOGGER.info("Version of monitored database [{}] is [{}]",
                            name,
                            version);
                } else {
                    LOGGER.info("Version of monitored database [{}] updated from [{}] to [{}]",
                            name, databaseVersionString,
                            version);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Unable to set the version [{}] for monitored database [{}]",
                    version, name,
                    e);
        }
    }

    public String getCurrentVersionString() {
        if (currentVersion != null) {
            return currentVersion.getVersionString();
        }
        return null;
    }

    public DatabaseVersion getCurrentVersion() {
        return currentVersion;
    }

    /**
     * In-memory only, with no repository write and no logging, unlike updateDatabaseVersion.
     */
    public void updateCurrentVersion(DatabaseVersion currentVersion) {
        this.currentVersion = currentVersion;

    }

    public String getCurrentHostName() {
        return this.currentHostName;
    }

    public void updateCurrentHostName(String currentHostName) {
        this.currentHostName = currentHostName;
    }

    public DatabaseEdition getCurrentDatabaseEdition() {
        return this.currentDatabaseEdition;
    }

    public void updateCurrentDatabaseEdition(DatabaseEdition currentDatabaseEdition) {
        this.currentDatabaseEdition = currentDatabaseEdition;
    }

    /**
     * True when a live edition has been recorded, or when the stored edition string has text other
     * than NOT_COLLECTED's string form. With both null, the result is false.
     */
    public boolean hasEditionInfo() {
        return currentDatabaseEdition != null || 
                (StringUtils.hasText(editionString) && 
                        !DatabaseEdition.NOT_COLLECTED.toString().equals(editionString)); 
    }

    public String getOracleDBName() {
        return oracleDBName;
    }

    public void setOracleDBName(String oracleDBName) {
        this.oracleDBName = oracleDBName;
    }

    /**
     * Assert.state throws IllegalStateException on null, and the string is mapped through
     * DatabaseStatus.fromString.
     */
    public void setStatusString(String statusString) {
        Assert.state(statusString != null, "Status string must not be null!");
        this.status = DatabaseStatus.fromString(statusString);
    }

    public String getStatusString() {
        if (status != null) {
            return status.toString();
        }
        return null;
    }

    public DatabaseStatus getStatus() {
        return status;
    }

    /**
     * Same write-then-assign pattern as updateCommand, but success is logged at debug level rather
     * than info.
     */
    public void updateStatus(DatabaseStatus status) {
        try {
            this.repositoryDao.setMonitoredDatabaseStatus(id, status);
            this.status = status;
            LOGGER.debug("Status on monitored database id [{}] updated to [{}]",
                    id,
                    status);
        } catch (Exception e) {
            LOGGER.warn("Unable to set the status [{}] for monitored database [{}]",
                    status, name,
                    e);
        }
    }

    public int getQuickPollInterval() {
        return quickPollInterval;
    }

    /**
     * Seconds converted to milliseconds, for example 15 gives 15000.
     */
    public int getQuickPollIntervalMillis() {
        return quickPollInterval * 1000;
    }

    /**
     * Zero or negative values are replaced with 1, so -5 becomes 1. The warning carries a new
     * Throwable so the log shows the caller's stack trace.
     */
    public void setQuickPollInterval(int quickPollInterval) {
        if (quickPollInterval <= 0) {
            this.quickPollInterval = 1;
            LOGGER.warn("Invalid quick poll interval [{}], using [{}] instead.",
                    quickPollInterval,
                    this.quickPollInterval,
                    new Throwable());
        } else {
            this.quickPollInterval = quickPollInterval;
        }
    }

    /**
     * Calls the setter first so the clamped value is the one persisted, for example 0 is saved as
     * 1. The in-memory value is already changed even if the DAO write then throws.
     */
    public void updateQuickPollInterval(int newInterval) {
        try {
            setQuickPollInterval(newInterval);
            this.repositoryDao.setMonitoredDatabaseQuickPollInterval(id, quickPollInterval);
            LOGGER.info("Quick poll interval on monitored database [{}] updated to [{}]",
                    name,
                    quickPollInterval);
        } catch (Exception e) {
            LOGGER.warn("Unable to set the quick poll interval [{}] for monitored database [{}]",
                    quickPollInterval, name,
                    e);
        }
    }

    public int getTextPollInterval() {
        return textPollInterval;
    }

    /**
     * Seconds converted to milliseconds, for example 30 gives 30000.
     */
    public int getTextPollIntervalMillis() {
        return textPollInterval * 1000;
    }

    /**
     * Same clamping as setQuickPollInterval: non-positive input becomes 1, logged with the
     * caller's stack.
     */
    public void setTextPollInterval(int textPollInterval) {
        if (textPollInterval <= 0) {
            this.textPollInterval = 1;
            LOGGER.warn("Invalid text poll interval [{}], using [{}] instead.",
                    textPollInterval,
                    this.textPollInterval,
                    new Throwable());
        } else {
            this.textPollInterval = textPollInterval;
        }
    }

    /**
     * Setter runs before the DAO write, so the clamped value is persisted and stays in memory even
     * when the write fails.
     */
    public void updateTextPollInterval(int newInterval) {
        try {
            setTextPollInterval(newInterval);
            this.repositoryDao.setMonitoredDatabaseTextPollInterval(id, textPollInterval);
            LOGGER.info("Text poll interval on monitored database [{}] updated to [{}]",
                    name,
                    textPollInterval);
        } catch (Exception e) {
            LOGGER.warn("Unable to set the text poll interval [{}] for monitored database [{}]",
                    textPollInterval, name,
                    e);
        }
    }

    /**
     * Looked up from the parameter service on every call rather than cached. Unlike the
     * poll-interval fields, the value is already in milliseconds.
     */
    public int getPlanPollIntervalMillis() {
        return parameterService.getDatabaseParameterValue(id, Parameter.PLANPOLL_INTERVAL_MILLIS)
                .getInteger();

    }

    /**
     * Resolves the database-level feature state, passing the repository-wide state as the default
     * to valueOfWithDefault. Only AUTO_ON and MANUAL_ON count as enabled, and any other state
     * gives false.
     */
    public boolean getIoStatsEnabled() {
        FeatureState monitoredDatabaseState = FeatureState
                .valueOfWithDefault(parameterService.getDatabaseParameterValue(id,
                        Parameter.IO_STATS_POLL_ENABLED)
                        .getValue(),
                        FeatureState.valueOf(parameterService
                                .getRepositoryParameterValue(Parameter.IO_STATS_POLL_ENABLED)
                                .getValue()));

        return monitoredDatabaseState == FeatureState.AUTO_ON
                || monitoredDatabaseState == FeatureState.MANUAL_ON;
    }

    public int getIoPollIntervalSeconds() {
        return parameterService
                .getDatabaseParameterValue(id, Parameter.IO_STATS_POLL_INTERVAL)
                .getInteger();
    }

    // String of server flags and their values,
    // null if not yet known or no longer than two characters
    public String getServerProperties() {
        return serverProperties;
    }

    /**
     * For example, "{}" or "ab" is stored as null, while "a=1" is kept as given.
     */
    public void setServerProperties(String value) {
        String result = null;
        if (value != null && value.length() > 2) {
            result = value;
        }
        serverProperties = result;
    }

    public String getVmID() {
        return vmID;
    }

    public void setVmID(String vmID) {
        this.vmID = vmID;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    @Override
    public String getEditionString() {
        return editionString;
    }

    public void setEditionString(String editionString) {
        this.editionString = editionString;
    }

    /**
     * Requires both a START command and no active MONITOR blackout for this id. The blackout
     * service is asked on each call, so the answer can change without any field changing.
     */
    public boolean isMonitorSetToRun() {
        return command.equals(DatabaseCommand.START)
                && !monitorBlackoutService.isInBlackout(id, BlackoutType.MONITOR);
    }

    /**
     * Returns the service previously registered under the key, or null if there was none.
     */
    public Object addService(String serviceKey, Service service) {
        return serviceMap.put(serviceKey, service);
    }

    /**
     * Returns a new list on each call, so callers can modify it without touching the registry. The
     * order follows the HashMap and is not defined.
     */
    public List<Service> getServices() {
        return new ArrayList<>(serviceMap.values());
    }

    /**
     * Builds a new ConnectionProperties on each call from the current fields, converting the
     * authentication scheme string through AuthenticationSchema.fromString.
     */
    public ConnectionProperties getConnectionProperties() {
        ConnectionProperties properties = new ConnectionProperties(databaseType, 
                ConnectionTarget.MONITORED_DATABASE);
        properties.setHost(host);
        properties.setPort(port);
        properties.setDatabaseName(databaseName);
        properties.setServiceName(serviceName);
        properties.setOracleSID(oracleSID);
        properties.setOracleConnectionString(oracleConnectionString);
        properties.setAdditionalProperties(additionalProperties);
        properties.setJdbcDriverProperties(jdbcDriverProperties);
        properties.setJdbcDriverClassName(jdbcDriverClassName);
        properties.setAuthenticationScheme(AuthenticationSchema.fromString(authenticationScheme));
        properties.setSslMode(sslMode);
        properties.setGmsaAuth(gmsaAuth);
        

        // Socket timeout in seconds used when no parameter service is injected. Otherwise the
        // per-database JDBC_SOCKET_TIMEOUT_SECS parameter replaces it.
        int socketTimeoutSecs = 180;

        if (parameterService != null) {
            socketTimeoutSecs = parameterService
                    .getDatabaseParameterValue(id, Parameter.JDBC_SOCKET_TIMEOUT_SECS)
                    .getInteger();
        }

        properties.setSocketTimeout(socketTimeoutSecs);

        return properties;
    }
    
    /**
     * Fails fast with IllegalStateException when the parameter service was never injected, rather
     * than returning null.
     */
    @Override
    public ParameterValue getParameter(Parameter parameter) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService not set");
        }
        return parameterService.getDatabaseParameterValue(id, parameter);
    }

    /**
     * Reads a repository-wide value, so the database id is not involved, but it carries the same
     * injection check as getParameter.
     */
    @Override
    public ParameterValue getRepositoryParameterValue(Parameter parameter) {
        if (parameterService == null) {
            throw new IllegalStateException("ParameterService not set");
        }
        return parameterService.getRepositoryParameterValue(parameter);
    }

    /**
     * Availability groups need SQL Server with a major version of 11 or higher. Any other database
     * type returns false before the version is read.
     */
    public boolean isAGSupportedForVersion() {
        if (databaseType != DatabaseType.SQLSERVER) {
            return false;
        }
        
        return version.getMajorVersionNumber() >= 11;
    }

    /**
     * Also needs a major version of 13 or higher. For example, major 12 gives true from
     * isAGSupportedForVersion but false here.
     */
    public boolean isDistributedAGsSupportedForVersion() {
        return isAGSupportedForVersion() && version.getMajorVersionNumber() >= 13;
    }
    
    public boolean isGmsaAuth() {
        return gmsaAuth;
    }

    public void setGmsaAuth(boolean gmsaAuth) {
        this.gmsaAuth = gmsaAuth;
    }

    /**
     * Support is decided entirely by IndexAnalysisUtils from the configured version, not from
     * currentVersion.
     */
    public boolean isIndexAnalysisSupported() {
        return IndexAnalysisUtils.isSupportedVersion(version);
    }

    @Override
    public String toString() {
        // Includes only id, name and type, so the log output shows no host, port or property
        // values.
        return "DatabaseMonitor [id=" + id + ",name=" + name
                + ",type=" + databaseType + "]";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
