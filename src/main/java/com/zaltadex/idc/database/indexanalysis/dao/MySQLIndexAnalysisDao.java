package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface to expose methods to interact with informational tables to get the table & index sizes.
 */
public interface MySQLIndexAnalysisDao {

    // Table related information
    List<ObjectData> getTableSizes(Collection<ObjectName> objectNames);

    // Index related information
    List<ObjectData> getIndexSizes(Collection<ObjectName> objectNames);

    /**
     * Keys are "schema.table.index"; each value lists that index's column names in the order rows
     * were read.
     */
    Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames);

    // Index churn related information (index/table data add/update/delete)
    List<ChurnData> getTableChurn(List<TableObject> tableObjects);

    // Does a table exist in a schema...
    boolean isTableExists(String tableName, String schema);

	/**
	 * The parameter is named columnNames here but indexColumns in the implementation.
	 */
	List<String> getColumns(String predicateSchema, String predicateTableName, List<String> columnNames);

}
