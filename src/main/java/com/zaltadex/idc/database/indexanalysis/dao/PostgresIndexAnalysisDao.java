package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Reads table and index sizes, index columns and table churn from a PostgreSQL database. The
 * queries run against the given data source, which is connected to the database the objects are
 * in.
 */
public interface PostgresIndexAnalysisDao {

    /**
     * The only method here that takes no data source.
     */
    List<ObjectName> getTableNamesForIndex(List<PlanStepData> indexNames);

    // Table related information
    List<ObjectData> getTableSizes(Collection<ObjectName> tableNames, DataSource configDataSource);

    // Index related information
    List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames, DataSource configDataSource);

    /**
     * Keys are "schema.table.index"; each value lists that index's column names.
     */
    Map<String, List<String>> getIndexNameMap(Collection<ObjectName> tableNames, DataSource configDataSource);

    // Index churn related information (table data add/update/delete)
    List<ChurnData> getTableChurn(List<TableObject> tables, DataSource configDataSource);
}
