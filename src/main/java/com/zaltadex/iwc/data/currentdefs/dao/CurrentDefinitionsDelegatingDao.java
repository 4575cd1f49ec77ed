/*
 * Routes every CurrentDefinitionsDao call to a per-database-type implementation, chosen on each
 * call from the MonitoredDatabase's type. The routing table is filled through the setter from
 * string keys and read by every delegating method through one lookup, which throws when a type has
 * no target. Each method passes its arguments to the target unchanged and returns the target's
 * result, so this class holds no query logic of its own.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class CurrentDefinitionsDelegatingDao implements CurrentDefinitionsDao {

    /**
     * EnumMap keyed by DatabaseType. Only the setter fills it and nothing clears it, so a second
     * setter call adds to or overwrites earlier entries instead of replacing the map.
     */
    private final Map<DatabaseType, CurrentDefinitionsDao> currentDefinitionsTargetDaoMap =
            new EnumMap<>(DatabaseType.class);

    public void setCurrentDefinitionsTargetDaoMap(Map<String, CurrentDefinitionsDao> currentDefinitionsTargetDaoMap) {
        // Each key is parsed with DatabaseType.fromString. A type whose
        // isCurrentDefinitionsSupported is false aborts with IllegalArgumentException, and entries
        // already copied stay in the map. When two keys parse to the same type, the one later in
        // iteration order wins.
        for (Map.Entry<String, CurrentDefinitionsDao> e : currentDefinitionsTargetDaoMap.entrySet()) {
            DatabaseType dbType = DatabaseType.fromString(e.getKey());
            if (dbType.isCurrentDefinitionsSupported()) {
                this.currentDefinitionsTargetDaoMap.put(dbType, e.getValue());
            } else
                throw new IllegalArgumentException("Current Definitions not supported for the database type: " + dbType);
        }
    }

    /**
     * A missing target raises IllegalArgumentException naming the type rather than returning null,
     * so callers never receive a null delegate. A null type also lands here, because EnumMap.get
     * returns null for it.
     */
    private CurrentDefinitionsDao getCurrentDefinitionsTargetDao(DatabaseType dbType) {
        CurrentDefinitionsDao currentDefinitionsDao = currentDefinitionsTargetDaoMap.get(dbType);
        if (currentDefinitionsDao == null)
            throw new IllegalArgumentException(
                    "No Index Analysis implementation provided for Database Type [" + dbType + "]");
        return currentDefinitionsDao;
    }

    @Override
    public List<TableColumn> getTableColumns(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        // The target is resolved at call time, so mapping changes made through the setter apply to
        // later calls.
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .getTableColumns(dataSource, monitoredDatabase, objectName);
    }

    @Override
    public Map<String, TableColumnKeyInfo> getTableColumnKeyInfoMap(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .getTableColumnKeyInfoMap(dataSource, monitoredDatabase, objectName);
    }

    @Override
    public List<TableIndex> getTableIndexes(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .getTableIndexes(dataSource, monitoredDatabase, objectName);
    }

    @Override
    public TableStatistics getTableStatistics(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .getTableStatistics(dataSource, monitoredDatabase, objectName);
    }

    @Override
    public boolean checkTableExists(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .checkTableExists(dataSource, monitoredDatabase, objectName);
    }

    @Override
    public List<IndexFragmentation> getFragmentation(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName, String scanningMode) {
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .getFragmentation(dataSource, monitoredDatabase, objectName, scanningMode);
    }

    @Override
    public boolean checkPGExtensionEnabled(DataSource dataSource, MonitoredDatabase monitoredDatabase, String pgExtensionName) {
        // Routed by database type like every other method, so the target mapped for that type must
        // answer the extension check.
        return getCurrentDefinitionsTargetDao(monitoredDatabase.getDatabaseType())
                .checkPGExtensionEnabled(dataSource, monitoredDatabase, pgExtensionName);
    }
}
