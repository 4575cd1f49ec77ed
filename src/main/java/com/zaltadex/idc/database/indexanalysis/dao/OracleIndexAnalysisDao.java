package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Database methods for dealing with all things index analysis.
 */
public interface OracleIndexAnalysisDao {

    // Get table names using fully qualified index names.
    List<ObjectName> getTableNamesForIndex(List<PlanStepData> planSteps);

    // Table related information
    List<ObjectData> getTableSizes(Collection<ObjectName> objectNames);

    // Index related information
    List<ObjectData> getIndexSizes(Collection<ObjectName> objectNames);

    /**
     * Keys follow the schema.table.index form, each mapping to that index's column names.
     */
    Map<String, List<String>> getIndexNameMap(Collection<ObjectName> objectNames);

    // Index churn related information (index/table data add/update/delete)
    List<ChurnData> getTableChurn(List<TableObject> tableObjects);

    // Does a table exist in a schema...
    boolean isTableExists(String tableName, String schema);

}
