/*
 * Runs the shared startup sequence for a monitored database: doStartup times a subclass-specific
 * configureDatabase step, then updateLicense, then attempts a one-time WhatIf backfill gated by
 * database parameters. updateLicense fetches server info through the DAO, resolves and stores the
 * host's IP, writes license JSON and edition to the repository, mirrors them into the in-memory
 * properties and notifies listeners. Setters are injected before startup.
 * setMonitoredDatabaseProperties caches the database id and setMonitoredDatabaseDataSource builds
 * the JdbcTemplate, and doStartup and subclasses rely on both. Subclasses supply configureDatabase
 * and backfillWhatIfData.
 */
package com.zaltadex.idc.database.service.startup;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.DatabaseServerInfoDao;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.database.domain.DatabaseServerInfoChangedListener;
import com.zaltadex.idc.database.domain.DatabaseServerInfoUtils;
import com.zaltadex.idc.database.exceptions.UncollectedDatabaseEditionException;
import com.zaltadex.idc.database.service.DatabaseSettingsService;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.StartupService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.iwc.whatif.WhatIfService;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.whatif.WhatIfJobService;

import java.net.InetAddress;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.StringUtils;

public abstract class AbstractStartupService extends ServiceSupport implements StartupService {

    /**
     * Built lazily from the monitored data source on the first getExceptionTranslator call and
     * then reused.
     */
    private SQLExceptionTranslator exceptionTranslator;

    /**
     * Copy of the monitored database id taken in setMonitoredDatabaseProperties and used for
     * timing events and parameter lookups, so it stays null until that setter runs.
     */
    private Integer databaseId;

    /**
     * Shared by both timed phases of doStartup; each phase overwrites it before timing its own
     * step.
     */
    private long startTime;

    private DatabaseServerInfoDao databaseServerInfoDao;

    private LicenseStateService licenseStateService;

    protected RepositoryDao repositoryDao;

    protected JdbcTemplate jdbcTemplate;

    private PerformanceSchemaService performanceSchemaService;

    private DatabaseSettingsService postgresqlSettingsService;

    protected WhatIfService whatIfService;

    protected WhatIfJobService whatIfJobService;

    /**
     * Every entry is notified once per updateLicense run that finds server info.
     */
    private List<DatabaseServerInfoChangedListener> databaseServerInfoChangedListeners;

    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    public void setDatabaseServerInfoChangedListeners(List<DatabaseServerInfoChangedListener> databaseServerInfoChangedListeners) {
        this.databaseServerInfoChangedListeners = databaseServerInfoChangedListeners;
    }

    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    public void setLicenseStateService(LicenseStateService licenseStateService) {
        this.licenseStateService = licenseStateService;
    }

    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService) {
        this.performanceSchemaService = performanceSchemaService;
    }

    public PerformanceSchemaService getPerformanceSchemaService() {
        return this.performanceSchemaService;
    }

    public void setPostgresqlSettingsService(DatabaseSettingsService postgresqlSettingsService) {
        this.postgresqlSettingsService = postgresqlSettingsService;
    }

    public DatabaseSettingsService getPostgresqlSettingsService() {
        return this.postgresqlSettingsService;
    }

    /**
     * Supplies the DAO that getDatabaseServerInfo queries for server info.
     */
    public void setLicenseInfoDao(DatabaseServerInfoDao databaseServerInfoDao) {
        this.databaseServerInfoDao = databaseServerInfoDao;
    }
    
    public void setWhatIfService(WhatIfService whatIfService){
        this.whatIfService=whatIfService;
    }
    
    public void setWhatIfJobService(WhatIfJobService whatIfJobService){
        this.whatIfJobService=whatIfJobService;
    }

    public SQLExceptionTranslator getExceptionTranslator() {
        // The translator is created once; a data source set later does not rebuild it.
        if (exceptionTranslator == null) {
            exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator((getMonitoredDatabaseDataSource()));
        }
        return exceptionTranslator;
    }

    public DatabaseServerInfo getDatabaseServerInfo() {
        MonitoredDatabaseProperties monitoredDatabaseProperties = getMonitoredDatabaseProperties();
        // Server info is looked up by the stored database type, version and connection host.
        return databaseServerInfoDao.getDatabaseServerInfo(monitoredDatabaseProperties.getDatabaseType(), monitoredDatabaseProperties.getDatabaseVersion(), monitoredDatabaseProperties.getHost());
    }

    public abstract void configureDatabase();

    @Override
    public void doStartup() {
        // Each phase is timed separately against databaseId; backfillWhatIf is not timed and runs
        // only if updateLicense returns without throwing.
        startTime = TimingService.getStartTime();
        configureDatabase();
        TimingService.end(TimingEvent.STARTUP_CONFIGURE_DATABASE, startTime, databaseId);

        startTime = TimingService.getStartTime();
        updateLicense();
        TimingService.end(TimingEvent.STARTUP_UPDATE_LICENSE, startTime, databaseId);
        backfillWhatIf();
    }
    
    /**
     * Any exception here, including from the parameter lookups, is logged and caught, so a failed
     * backfill does not propagate out of doStartup.
     */
    private void backfillWhatIf() {
        try {
            // Backfill the WhatIf data if it is empty ...
            if(!parameterService.getDatabaseParameterValue(databaseId, Parameter.INDEX_ADVISORS_BACKFILLED).getBoolean()
                && parameterService.getDatabaseParameterValue(databaseId, Parameter.INDEX_ADVISORS_ENABLED).getBoolean()
                && parameterService.getDatabaseParameterValue(databaseId, Parameter.INDEX_ANALYSIS_ENABLED).getBoolean()) {
                // The backfilled flag is set only when the subclass returns true; a false return
                // leaves it unset, so the same three-parameter check runs again on the next
                // startup.
                if(backfillWhatIfData()) {
                    parameterService.updateDatabaseParameterValue(databaseId, Parameter.INDEX_ADVISORS_BACKFILLED,
                            ParameterValue.TRUE_VALUE);
                }
            }
        } catch (Exception ex) {
            logger.error("Failed to backfill WhatIf analysis data", ex);
        }

    }
    
    /**
     * Backfills data for the current database.  
     * 
     * @return true if the database should be marked as backfilled, false otherwise
     */
    protected abstract boolean backfillWhatIfData();

    /**
     * Missing server info makes this a no-op. A failed IP update is only logged, while a missing
     * edition on an unlicensed database throws after all repository writes and listener calls are
     * done.
     */
    public void updateLicense() {
        DatabaseServerInfo databaseServerInfo = getDatabaseServerInfo();
        if (databaseServerInfo != null) {
            Integer id = getMonitoredDatabaseProperties().getId();
            String name = getMonitoredDatabaseProperties().getName();
            String hostName = databaseServerInfo.getHostName();
            if (StringUtils.hasText(hostName)) {
                // Returns null when every resolution attempt fails, and the hasText check below
                // then skips the write.
                String ip = getDatabaseIPAddress(hostName, id, name, getMonitoredDatabaseProperties());
                try {
                    // The IP is written only when it is non-blank and differs from the stored one,
                    // first to the repository and then to the in-memory copy; failures are logged
                    // as a warning and do not stop the license update.
                    if (StringUtils.hasText(ip) && !ip.equals(getMonitoredDatabaseProperties().getIP())) {
                        logger.trace("IP for monitored database [id={},name={}] with host name [{}] being set to [{}]", id, name, hostName, ip);
                        repositoryDao.setMonitoredDatabaseIP(id, ip);
                        getMonitoredDatabaseProperties().setIP(ip);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to set IP [{}] for monitored database [{}], so Ignite cannot link this database to a VM. This warning can be ignored if the database is not running on a VM.", ip, name, e);
                }
            }
            final DatabaseEdition databaseEdition = databaseServerInfo.getDatabaseEdition();
            String edition = databaseServerInfo.getEditionString();
            // License JSON and edition string are persisted, then the in-memory properties are
            // updated to match; hostName may be null or blank here because only the IP step
            // depends on it.
            repositoryDao.setMonitoredDatabaseLicense(id, DatabaseServerInfoUtils.toJson(databaseServerInfo));
            repositoryDao.setMonitoredDatabaseEdition(id, edition);
            this.getMonitoredDatabaseProperties().updateCurrentHostName(hostName);
            this.getMonitoredDatabaseProperties().updateCurrentDatabaseEdition(databaseEdition);
            this.getMonitoredDatabaseProperties().setEditionString(edition);

            // The listener list must have been injected before this runs; each listener gets the
            // same info with reason START.
            for (DatabaseServerInfoChangedListener databaseServerInfoChangedListener : databaseServerInfoChangedListeners) {
                databaseServerInfoChangedListener.databaseServerInfoCollected(id, databaseServerInfo, DatabaseServerInfoChangedListener.CollectionReason.START);
            }
            // The exception is raised only when the edition is null and the database is also not
            // licensed for performance; it escapes doStartup and so skips the WhatIf backfill.
            if (null == databaseEdition && !isLicensed(monitoredDatabaseProperties)) {
                throw new UncollectedDatabaseEditionException("Unable to retrieve database edition.");
            }
        }

    }

    /**
     * Delegates to the license state service and reports only the performance license flag.
     */
    private boolean isLicensed(MonitoredDatabasePropertyProvider monitoredDatabasePropertyProvider) {
        return licenseStateService.getDatabaseLicenseStatus(monitoredDatabasePropertyProvider).getLicenseState().isLicensedForPerformance();
    }

    /**
     * Tries up to three lookups in order and stops at the first success: the reported host name,
     * that name qualified with the domain taken from the connection host, and then the connection
     * host itself. Returns null when all of them fail.
     */
    private String getDatabaseIPAddress(String hostName, Integer id, String name, MonitoredDatabaseProperties monitoredDatabaseProperties) {
        String ip = null;
        String host = getMonitoredDatabaseProperties().getHost();
        Exception e = null;
        // Only MySQL databases whose deployment parameter resolves to GOOGLE get the localhost
        // substitution; all other cases use the reported name as is.
        if (monitoredDatabaseProperties.getDatabaseType() == DatabaseType.MYSQL && DeploymentLocationType.fromString(monitoredDatabaseProperties.getParameter(Parameter.DATABASE_DEPLOYMENT).getValue()) == DeploymentLocationType.GOOGLE) {
            // For Google deployments a "localhost" host name is replaced by the connection host
            if ("localhost".equalsIgnoreCase(hostName)) {
                hostName = monitoredDatabaseProperties.getHost();
            }
        }
        logger.trace("Attempting to resolve IP address for monitored database [id={},name={}] using host name [{}]", id, name, hostName);
        try {
            // Only this first failure is kept in e and attached to the final warning; later
            // failures are only logged at debug level.
            ip = InetAddress.getByName(hostName).getHostAddress();
        } catch (Exception ex) {
            e = ex;
            logger.debug("Error resolving IP address for monitored database [id={},name={}] using host name [{}] - {}", id, name, hostName, ex.toString());
        }
        // Qualification is tried only when the reported name has no dot and the connection host is
        // non-blank.
        if (ip == null && StringUtils.hasText(host) && !hostName.contains(".")) {
            String domainName = null;
            try {
                // Drops anything after a backslash, so a connection host
                // db01.corp.local\SQLEXPRESS becomes db01.corp.local and splits into three parts.
                String shortHostName = host.split("\\\\")[0];
                String[] hostNameParts = shortHostName.split("\\.");
                if (hostNameParts.length > 1) {
                    // a host consisting only of numeric parts is an IP address and has no domain name
                    boolean domainNameNeeded = false;
                    for (String item : hostNameParts) {
                        try {
                            Integer.parseInt(item);
                        } catch (NumberFormatException ex) {
                            domainNameNeeded = true;
                            break;
                        }
                    }
                    if (domainNameNeeded) {
                        // Everything after the first dot is the domain: db01.corp.local gives
                        // corp.local, so a reported name db01 is retried as db01.corp.local.
                        int index = shortHostName.indexOf('.');
                        if (index > -1) {
                            domainName = shortHostName.substring(index + 1);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Error resolving domain name from connection host [{}]", host, ex);
            }
            if (domainName != null) {
                String fullyQualifiedHostName = hostName + "." + domainName;
                logger.trace("Attempting to resolve IP address for monitored database [id={},name={}] using host name [{}]", id, name, fullyQualifiedHostName);
                try {
                    ip = InetAddress.getByName(fullyQualifiedHostName).getHostAddress();
                } catch (Exception ex) {
                    logger.debug("Error resolving IP address for monitored database [id={},name={}] using host name [{}]", id, name, fullyQualifiedHostName, ex);
                }
            }
        }
        // As a last resort, resolves the connection host itself with any backslash suffix removed.
        if (ip == null && StringUtils.hasText(host)) {
            String shortHostName = null;
            try {
                shortHostName = host.split("\\\\")[0];
                logger.trace("Attempting to resolve IP address for monitored database [id={},name={}] using host name [{}]", id, name, shortHostName);
                ip = InetAddress.getByName(shortHostName).getHostAddress();
            } catch (Exception ex) {
                logger.debug("Error resolving IP address for monitored database [id={},name={}] using host name [{}]", id, name, shortHostName, ex);
            }
        }

        // A single warning reports that every lookup failed; the exception from the first lookup
        // is attached when there was one.
        if (ip == null) {
            String warningMessage =
                    "Unable to resolve IP address for monitored database [{}]. " +
                            "Ignite cannot link this database to a VM. " +
                            "This warning can be ignored if the database is not running on a VM.";
            if (e != null) {
                logger.warn(warningMessage, name, e);
            } else {
                logger.warn(warningMessage, name);
            }
        }

        return ip;
    }

    @Override
    public void setMonitoredDatabaseDataSource(DataSource monitoredDatabaseDataSource) {
        super.setMonitoredDatabaseDataSource(monitoredDatabaseDataSource);
        // A new JdbcTemplate is built each time a data source is set, replacing any template
        // injected earlier through setJdbcTemplate.
        this.jdbcTemplate = new JdbcTemplate(monitoredDatabaseDataSource);
    }

    @Override
    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        super.setMonitoredDatabaseProperties(monitoredDatabaseProperties);
        // Caches the id that doStartup, backfillWhatIf and the timing calls use.
        this.databaseId = monitoredDatabaseProperties.getId();
    }


}
