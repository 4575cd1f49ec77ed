/*
 * Inserts SQL examples in a batch and, for a list of SQL hashes, reads back a collection of Long
 * values for each hash.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.service.sqlexample.SQLExample;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface SQLTextExampleDao {

    public Map<Long, Collection<Long>> getExamplesForSqlHashes(List<Long> hashes);

    public void insertSQLExampleBatch(List<SQLExample> sqlExamples);
}
