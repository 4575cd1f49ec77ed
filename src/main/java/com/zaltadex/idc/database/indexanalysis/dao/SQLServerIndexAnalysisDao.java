package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.util.Collection;
import java.util.List;

/**
 * SQL Server lookups run against a target database chosen through setDatabaseId on the
 * implementation, not passed as a parameter. That id has to be set before any call.
 */
public interface SQLServerIndexAnalysisDao {

    /**
     * use .setDatabaseId(databaseId) methods on subclasses to set the databaseId
     * @param tableNames
     * @return 
     */
    List<ObjectData> getTableSizes(Collection<ObjectName> tableNames);


    /**
     * use .setDatabaseId(databaseId) methods on subclasses to set the databaseId
     * @param indexNames 
     * @return
     */
    List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames);

    /**
     * use .setDatabaseId(databaseId) methods on subclasses to set the databaseId 
     * @param indexNames
     * @return 
     */
    List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexNames);

    
    /**
     * use .setDatabaseId(databaseId) methods on subclasses to set the databaseId 
     * @param tables
     * @return 
     */
    List<ChurnData> getTableChurn(List<TableObject> tables);    
}
