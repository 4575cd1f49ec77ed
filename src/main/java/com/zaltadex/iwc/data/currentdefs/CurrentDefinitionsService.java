package com.zaltadex.iwc.data.currentdefs;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.data.currentdefs.domain.BestPractices;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentationResponse;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

/**
 * Service with current definitions.
 */
public interface CurrentDefinitionsService {

  /**
   * Get columns for particular table.
   *
   * @param monitoredDatabase reference to monitored DB
   * @param sessionId user's session ID
   * @param fqTableName fq table name
   * @return list of columns
   */
  List<TableColumn> getTableColumns(MonitoredDatabase monitoredDatabase, String sessionId, ObjectName fqTableName);

  /**
   * Map of columns where for every column key is PK, FK or NULL value if column is not PK or FK. If certain database
   * type doesn't support indexes just empty map is returned.
   *
   * @param monitoredDatabase reference to monitored DB
   * @param sessionId user's session ID
   * @param fqTableName fq table name
   * @return map of columns with PK/FK type key
   */
  Map<String, TableColumnKeyInfo> getTableColumnKeyInfoMap(final MonitoredDatabase monitoredDatabase,
      final String sessionId, final ObjectName fqTableName);

  /**
   * Get indexes for particular table. If certain database type doesn't support indexes just empty list is returned.
   *
   * @param monitoredDatabase reference to monitored DB
   * @param sessionId user's session ID
   * @param fqTableName fq table name
   * @return list of indexes
   */
  List<TableIndex> getTableIndexes(MonitoredDatabase monitoredDatabase, String sessionId, ObjectName fqTableName);

  /**
   * Get statistics for certain table. If certain database type doesn't support indexes just empty list is returned.
   *
   * @param monitoredDatabase reference to monitored DB
   * @param sessionId user's session ID
   * @param fqTableName fq table name
   * @return table statistics of null if not supported by certain database type
   */
  TableStatistics getTableStatistics(MonitoredDatabase monitoredDatabase, String sessionId, ObjectName fqTableName);

  /**
   * Get table best practices for particular table and user. If certain database type doesn't support indexes or table
   * doesn't exist just null is returned.
   *
   * @param monitoredDatabase reference to monitored DB
   * @param sessionId user's session ID
   * @param fqTableName fq table name
   * @return best practices or null if not supported by certain database type
   */
  BestPractices getBestPractices(MonitoredDatabase monitoredDatabase, String sessionId, ObjectName fqTableName);

  /**
   * Gets fragmentation information for table.
   *
   * @param monitoredDatabase monitored database
   * @param sessionId session Id
   * @param fqTableName fully qualified table name (schema.table)
   * @return fragmentation of the table indexes together with the fragmentation query
   */
  IndexFragmentationResponse getFragmentation(final MonitoredDatabase monitoredDatabase,
      final String sessionId, ObjectName fqTableName);

  /**
   * Check if table exist in datbase.
   *
   * @param monitoredDatabase monitored database
   * @param sessionId session Id
   * @param fqTableName fully qualified table name (schema.table)
   * @return true if table or view exist, false - otherwise
   */
  boolean checkTableExist(final MonitoredDatabase monitoredDatabase, final String sessionId, ObjectName fqTableName);

}
