/*
 * Builds the Db2 wait event type map from a classpath properties resource and upgrades the explain
 * plan objects. Entries are keyed by event name on version 10.5 and later, and on 9.5 and later
 * when the new quickpoll query parameter is true; otherwise they are keyed by the property key.
 * Two derived CPU event types are always added, using keys that match the chosen layout.
 * upgradeMonitoredDatabase first tries Db2's installer procedure and falls back to dropping the
 * explain tables and recreating them from scripts.
 */
package com.zaltadex.idc.database.service.upgrade;

import com.zaltadex.idc.database.domain.EventType;
import com.zaltadex.idc.database.service.UpgradeService;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 
 * This class just implements some database specific methods
 * 
 */
public class DB2UpgradeService extends AbstractUpgradeService implements UpgradeService {

    /**
     * This path is resolved with Class.getResourceAsStream; the leading slash makes it absolute
     * from the classpath root. Each property maps a key to an event name.
     */
    private static final String DB2_WAITS_PROPS_FILE = "/resources/repository/db2waits.properties";

    @Override
    public Map<String, EventType> getEventTypeMap() {
        HashMap<String, EventType> waitEvents = new HashMap<String, EventType>();
        Properties props = new Properties();
        try {
            InputStream is = getClass().getResourceAsStream(DB2_WAITS_PROPS_FILE);
            // A missing resource raises a RuntimeException directly, which the IOException handler
            // below does not catch or log.
            if (is == null) {
                throw new RuntimeException("failed to load Db2 waits");
            }
            props.load(is);

            // With no properties or no version, this stays false. Example: version 10.1 is below
            // 10.5 but at or above 9.5, so the parameter decides, and a missing or empty parameter
            // keeps property-key layout.
            boolean isV10OrGreater = false;
            // From 10.5 on, and on 9.5+ when the new quickpoll query is
            // enabled, the waits are keyed by name
            if (getMonitoredDatabaseProperties() != null &&
                        getMonitoredDatabaseProperties().getDatabaseVersion() != null) {
                isV10OrGreater = getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] { 10, 5 });

                if (!isV10OrGreater &&
                            getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] { 9, 5 })) {
                    ParameterValue usePlanText = getMonitoredDatabaseProperties().getParameter(Parameter.DB2_USE_NEW_QUICKPOLL_QUERY);
                    isV10OrGreater = (usePlanText != null) && !usePlanText.isEmpty() && usePlanText.getBoolean();
                }
            }

            // Under name keying, properties that share an event name collapse into one entry.
            // Under key keying, each property gets its own entry even when several carry the same
            // name.
            for (String key : (Set<String>) (Set) props.keySet()) {
                String eventName = props.getProperty(key);
                if (isV10OrGreater) {
                    waitEvents.put(eventName, new EventType(eventName));
                } else {
                    waitEvents.put(key, new EventType(eventName));
                }
            }

            // The two CPU entries are keyed by their own names in the name-keyed layout and by
            // fixed numeric keys in the other layout.
            if (isV10OrGreater) {
                waitEvents.put(OLD_CPU_EVENT_NAME, new EventType(OLD_CPU_EVENT_NAME,
                        "DERIVED"));
                waitEvents.put(NEW_CPU_EVENT_NAME, new EventType(NEW_CPU_EVENT_NAME,
                        "DERIVED"));
            } else {
                waitEvents.put("-9999", new EventType(OLD_CPU_EVENT_NAME,
                        "DERIVED"));
                waitEvents.put("-8888", new EventType(NEW_CPU_EVENT_NAME,
                        "DERIVED"));
            }
        } catch (IOException e) {
            logger.error("failed to load Db2 waits", e);
            throw new RuntimeException(e);
        }

        return waitEvents;
    }

    /**
     * During upgrade try to use Db2's built-in utility SYSPROC.SYSINSTALLOBJECTS
     * first. Upon failure the explain tables are dropped and created with
     * internal scripts.
     */
    @Override
    protected void upgradeMonitoredDatabase() {
        boolean installed = false;
        try {
            logger.info("Attempting to upgrade DB2 explain plan objects for database {}", getMonitoredDatabaseProperties().getId());
            // If the installer throws or returns false, the fallback below runs.
            installed = Db2Utils.installExplainObjects(new JdbcTemplate(getMonitoredDatabaseDataSource()), getMonitoredDatabaseProperties().getDatabaseVersion());
        } catch (Exception e) {
            logger.warn("Error occurred attempting to install explain tables using SYSPROC.SYSINSTALLOBJECTS: {}", e.getMessage());
            logger.warn("DPA will attempt to create the explain tables using internal scripts.");
        }

        if (!installed) {
            // drop and recreate explain tables
            try {
                // A drop failure is only logged, so creation is still attempted. A creation
                // failure aborts the upgrade with a RuntimeException.
                ExplainPlanUtils.dropDb2ExplainPlanTables(sqlScriptDao, true);
            } catch (IOException e) {
                logger.warn("failed to drop explain plan tables", e);
            }

            try {
                ExplainPlanUtils.createDb2ExplainPlanTables(sqlScriptDao, getMonitoredDatabaseProperties().getDatabaseVersion());
            } catch (IOException e) {
                logger.error("failed to create explain plan tables", e);
                throw new RuntimeException(e);
            }
        }
    }
}
