/*
 * Contract for reading a monitored table's current definitions: its columns, per-column key flags,
 * indexes, statistics, existence and index fragmentation, plus an extension check by name. Every
 * method takes the DataSource to query and the MonitoredDatabase, whose database type
 * implementations can use to choose their dialect.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public interface CurrentDefinitionsDao {

    List<TableColumn> getTableColumns(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName);

    /**
     * Keyed by column name, and each value carries two key flags for that column.
     */
    Map<String, TableColumnKeyInfo> getTableColumnKeyInfoMap(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName);

    List<TableIndex> getTableIndexes(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName);

    TableStatistics getTableStatistics(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName);

    boolean checkTableExists(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName);

    /**
     * scanningMode is a free-form string passed to the implementation, which defines the values it
     * accepts.
     */
    List<IndexFragmentation> getFragmentation(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName, String scanningMode);

    /**
     * Takes no table name, unlike the other methods; the check is only made through the data
     * source and extension name.
     */
    boolean checkPGExtensionEnabled(DataSource dataSource, MonitoredDatabase monitoredDatabase, String pgExtensionName);
}
