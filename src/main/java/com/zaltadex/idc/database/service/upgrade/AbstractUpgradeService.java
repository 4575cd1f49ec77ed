/*
 * Checks whether a monitored database reports a new version and, when it does or when the
 * DATABASE_VERSION_UPDATED parameter reads false, runs the database-specific upgrade hook,
 * rebuilds the wait event type mapping, removes that parameter and audits the change. doUpgrade
 * drives everything: updateDatabaseVersion queries the version through the version DAO and writes
 * it into the shared monitored database properties, and mapEventTypes replaces the stored event
 * type map with the one subclasses return from getEventTypeMap. Subclasses supply that map and may
 * override upgradeMonitoredDatabase. setMonitoredDatabaseProperties must be called before
 * doUpgrade, because the database id used for every parameter, timing and audit call is captured
 * there.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.DatabaseVersionDao;
import com.zaltadex.idc.database.dao.SQLScriptDao;
import com.zaltadex.idc.database.dao.SQLWaitEventDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.util.Assert;

/**
 * 
 * This abstract class provides the common infrastructure needed for upgrade
 * operations. As much as possible should live in this class.
 * 
 */
public abstract class AbstractUpgradeService extends ServiceSupport
        implements UpgradeService {
    /**
     * Names of the two derived CPU event types that subclasses add to their event maps.
     */
    protected static final String OLD_CPU_EVENT_NAME = "CPU";
    protected static final String NEW_CPU_EVENT_NAME = "Memory/CPU";

    protected SQLWaitEventDao sqlWaitEventDao;
    protected SQLScriptDao sqlScriptDao;
    protected DatabaseVersionDao databaseVersionDao;

    /**
     * Created on the first call to getExceptionTranslator, using the monitored database's data
     * source, and reused after that.
     */
    private SQLExceptionTranslator exceptionTranslator;

    /**
     * Copied from the properties in setMonitoredDatabaseProperties and used as the key for
     * parameter lookups and timing records, so it stays null until that setter runs.
     */
    private Integer databaseId;

    private AuditService auditService;

    /**
     * @return the sqlWaitEventDao
     */
    public SQLWaitEventDao getSqlWaitEventDao() {
        return this.sqlWaitEventDao;
    }

    /**
     * @param sqlWaitEventDao
     *            the sqlWaitEventDao to set
     */
    public void setSqlWaitEventDao(SQLWaitEventDao sqlWaitEventDao) {
        this.sqlWaitEventDao = sqlWaitEventDao;
    }

    /**
     * @return the sqlScriptDao
     */
    public SQLScriptDao getSqlScriptDao() {
        return this.sqlScriptDao;
    }

    /**
     * @param sqlScriptDao
     *            the sqlScriptDao to set
     */
    public void setSqlScriptDao(SQLScriptDao sqlScriptDao) {
        this.sqlScriptDao = sqlScriptDao;
    }

    /**
     * @return the databaseVersionDao
     */
    public DatabaseVersionDao getDatabaseVersionDao() {
        return this.databaseVersionDao;
    }

    /**
     * @param databaseVersionDao
     *            the databaseVersionDao to set
     */
    public void setDatabaseVersionDao(DatabaseVersionDao databaseVersionDao) {
        this.databaseVersionDao = databaseVersionDao;
    }
    
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Calls the parent setter first, then caches the id; a null argument is stored by the parent
     * and then fails with a NullPointerException at getId.
     */
    @Override
    public void setMonitoredDatabaseProperties(
            MonitoredDatabaseProperties monitoredDatabaseProperties) {
        super.setMonitoredDatabaseProperties(monitoredDatabaseProperties);
        this.databaseId = monitoredDatabaseProperties.getId();
    }

    /**
     * Builds an error-code based translator the first time it is asked for, so the monitored data
     * source must already be available by then.
     */
    public SQLExceptionTranslator getExceptionTranslator() {
        if (exceptionTranslator == null) {
            exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(
                getMonitoredDatabaseDataSource());
        }
        return exceptionTranslator;
    }

    @Override
    public void doUpgrade() {

        boolean versionChanged = false;
        // The version is read before updateDatabaseVersion can overwrite it, so both the rollback
        // below and the audit record see the value held before this call.
        DatabaseVersion oldVersion = getMonitoredDatabaseProperties().getDatabaseVersion();

        try {
            versionChanged = updateDatabaseVersion();
            // The upgrade body runs either when the version string changed or when the parameter
            // reads false; otherwise only the display version is checked.
            if (versionChanged
                    || !parameterService.getDatabaseParameterValue(databaseId, Parameter.DATABASE_VERSION_UPDATED).getBoolean()) {
                upgradeMonitoredDatabase();
                mapEventTypes();

                //clear the fact that we upgraded ok
                parameterService.removeDatabaseParameterValue(databaseId, Parameter.DATABASE_VERSION_UPDATED);

                // Runs only after the hook, the event mapping and the parameter removal have all
                // completed without throwing.
                auditChange(oldVersion);
            }

            // Runs whether or not the upgrade body ran, so a missing display version is filled in
            // even when the version is unchanged.
            updateVersionDisplay(versionChanged);

        } catch (DataAccessException e) {
            // Only a version written by this call is reverted, and both the stored and the current
            // version go back to the value read at the start. Other exception types, such as the
            // IllegalArgumentException from the asserts, propagate without this revert.
            if (versionChanged) {
                getMonitoredDatabaseProperties().updateDatabaseVersion(oldVersion);
                getMonitoredDatabaseProperties().updateCurrentVersion(oldVersion);
            }
            throw e;
        }

    }

    /**
     * Applies only to SQL Server, Oracle and Azure SQL MI. After a version change the display
     * string is always fetched again; otherwise it is fetched only when the stored display
     * parameter is empty.
     */
    private void updateVersionDisplay(boolean versionChanged) {
        DatabaseType dbType = getMonitoredDatabaseProperties().getDatabaseType();
        if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.ORACLE || dbType == DatabaseType.AZURESQLMI) {
            if (versionChanged) {
                updateDatabaseVersionDisplay(monitoredDatabaseProperties);
            } else {
                // no display version stored yet, so fetch it
                if (StringUtils.isEmpty(getDatabaseVersionDisplayString(getMonitoredDatabaseProperties().getId()))) {
                    updateDatabaseVersionDisplay(monitoredDatabaseProperties);
                }
            }
        }
    }

    /**
     * Each database is responsible for handling it's own specific needs when
     * upgrading
     */
    protected void upgradeMonitoredDatabase() {
        // by default this is a nop
    }

    /**
     * Compares the queried version string with the stored one as plain strings. For example,
     * stored "11.2" and queried "11.3" stores the new version and returns true, while equal
     * strings return false and leave the stored version alone. The current version is updated in
     * both cases. If an assert fails, no timing record is written.
     */
    private boolean updateDatabaseVersion() {
        long startTime = TimingService.getStartTime();
        DatabaseType databaseType = getMonitoredDatabaseProperties().getDatabaseType();
        String versionStr = getMonitoredDatabaseProperties().getDatabaseVersionString();

        // Query the database for its version
        DatabaseVersion dbVersion = getDatabaseVersionDao().getDatabaseVersion(databaseType);
        getMonitoredDatabaseProperties().updateCurrentVersion(dbVersion);
        Assert.notNull(dbVersion,
                       "Could not get database version for database type [" + databaseType + "]");

        String newVersionStr = dbVersion.getVersionString();
        Assert.notNull(newVersionStr,
                       "Got null version string from database version [" + dbVersion + "]");

        // A stored string of null never equals the queried one, so a first run counts as a version
        // change.
        boolean updated = !newVersionStr.equals(versionStr);
        if (updated) {
            logger.trace("Old version is [{}]", versionStr);
            getMonitoredDatabaseProperties().updateDatabaseVersion(dbVersion);
        }
        
        TimingService.end(TimingEvent.UPGRADE_GET_VERSION, startTime, databaseId);
        return updated;
    }

    /**
     * Queries the display version from the monitored database and saves it to the
     * DATABASE_VERSION_DISPLAY parameter only when it differs from the stored value. A failure
     * while saving is logged rather than thrown, so it never aborts doUpgrade.
     */
    private boolean updateDatabaseVersionDisplay(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        Integer monitoredDatabaseId = monitoredDatabaseProperties.getId();
        String displayVersionStr = getDatabaseVersionDisplayString(monitoredDatabaseId);

        long startTime = TimingService.getStartTime();
        String currentDisplayVersionStr = databaseVersionDao.getDatabaseVersionDisplay(monitoredDatabaseProperties.getDatabaseType());
        TimingService.end(TimingEvent.UPGRADE_GET_VERSION_DISPLAY, startTime, monitoredDatabaseId);

        // A null result from the DAO never overwrites the stored value and counts as no update.
        boolean updated = (currentDisplayVersionStr != null) && (!currentDisplayVersionStr.equals(displayVersionStr));
        if (updated) {
            try {
                setDatabaseVersionDisplayString(monitoredDatabaseId, currentDisplayVersionStr);
                if (logger.isInfoEnabled()) {
                    // The log message leaves out the previous value when nothing was stored
                    // before.
                    if (StringUtils.hasText(displayVersionStr)) {
                        logger.info("Display Version of monitored database [{}] updated from [{}] to [{}]",
                                    new Object[] { monitoredDatabaseProperties.getName(),
                                            displayVersionStr, currentDisplayVersionStr });
                    } else {
                        logger.info("Display Version of monitored database [{}] is [{}]",
                                    monitoredDatabaseProperties.getName(),
                                    currentDisplayVersionStr);
                    }
                }
            } catch (Exception e) {
                logger.warn("Unable to set the display version [{}] for monitored database [{}]: {}",
                            new Object[] { currentDisplayVersionStr,
                                    monitoredDatabaseProperties.getName(), e, e });
            }
        }
        return updated;
    }

    /**
     * updateVersionDisplay treats an empty result from this lookup as no stored display version.
     */
    private String getDatabaseVersionDisplayString(Integer monitoredDatabaseId) {
        ParameterValue pv = parameterService.getDatabaseParameterValue(monitoredDatabaseId, Parameter.DATABASE_VERSION_DISPLAY);
        return pv.getString();
    }

    /**
     * Set the display version number in the DB for the given monitored database
     * id
     * 
     * @param monitoredDatabaseId
     * @param displayVersionStr
     */
    private void setDatabaseVersionDisplayString(Integer monitoredDatabaseId,
                                                 String displayVersionStr) {
        parameterService.updateDatabaseParameterValue(monitoredDatabaseId,
                                                      Parameter.DATABASE_VERSION_DISPLAY,
                                                      new ParameterValue(displayVersionStr));
    }

    /**
     * Rebuilds the event type map from getEventTypeMap. A null or empty map skips the delete
     * entirely, so the existing mapping stays. For each entry the event type is looked up by name:
     * an unknown name is inserted with its exclusion flag, and a known name is updated. The map
     * key is then paired with the resulting id and all pairs are inserted in one batch. For
     * example, keys "-9999" and "CPU" that both carry the event name "CPU" end up mapped to the
     * same id.
     */
    private void mapEventTypes() {
        long startTime = TimingService.getStartTime();
        long events = 0;
        
        Map<String, EventType> eventsMap = getEventTypeMap();

        if (eventsMap != null && !eventsMap.isEmpty()) {
            Map<String, Long> eventsNameIdMap = new HashMap<String, Long>();

            // We delete the event_type_map and then reinsert the map.
            getSqlWaitEventDao().deleteEventTypeMap();

            Set<Map.Entry<String, EventType>> entrySet = eventsMap.entrySet();

            // Now iterate through the event types and resolve or insert the
            // event_type_ids
            for (Map.Entry<String, EventType> entry : entrySet) {
                String newEventKey = entry.getKey();
                EventType et = entry.getValue();
                String newEventName = et.getName();
                Long newEventTypeId = getSqlWaitEventDao().lookupEventType(newEventName);
                if(newEventTypeId == null){
                    newEventTypeId = getSqlWaitEventDao().insertEventType(et, isEventTypeExcluded(et));
                }
                else{
                    getSqlWaitEventDao().updateEventType(newEventTypeId, et);
                }
                eventsNameIdMap.put(newEventKey, newEventTypeId);
                events++;
            }

            // Now insert those mappings in resp: event_type_map table
            getSqlWaitEventDao().insertEventTypeMapBatch(eventsNameIdMap);
        }
        
        // Records the number of mapped entries, which is zero when the map was null or empty.
        TimingService.end(TimingEvent.UPGRADE_MAP_WAIT_EVENTS, startTime, databaseId, events);
    }

    /**
     * The DAO decides exclusion from the event name and the database type string. mapEventTypes
     * asks only for event types it inserts.
     */
    public boolean isEventTypeExcluded(EventType type) {
        return getSqlWaitEventDao().isEventTypeExcludedByDefault(type.getName(), getMonitoredDatabaseProperties().getDatabaseTypeString());
    }

    /**
     * Returns map key to event type; null or empty means the stored mapping is left untouched.
     */
    public abstract Map<String, EventType> getEventTypeMap();

    /**
     * Queries the version again instead of reading the properties. A null new version or a null
     * old version is recorded as a null value in the audit event.
     */
    private void auditChange(DatabaseVersion oldVersion) {
        String newVersion = Optional
                .ofNullable(databaseVersionDao.getDatabaseVersion(getMonitoredDatabaseProperties().getDatabaseType()))
                .map(DatabaseVersion::getVersionString)
                .orElse(null);
        auditService.auditEvent(AuditEvent.builder(AuditActivityType.DATABASE_VERSION_CHANGED)
                .setEntityId(getMonitoredDatabaseProperties().getId())
                .setNewValue(newVersion)
                .setPreviousValue(Optional
                        .ofNullable(oldVersion)
                        .map(DatabaseVersion::getVersionString)
                        .orElse(null))
                .build());
    }
}
