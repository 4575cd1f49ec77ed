package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepData;
import com.zaltadex.idc.database.indexanalysis.domain.PlanStepDataScore;
import com.zaltadex.idc.database.indexanalysis.domain.TableSummary;
import com.zaltadex.idc.database.indexanalysis.domain.TopSqlData;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes index analysis data in the repository, not in the monitored database.
 */
public interface RepoIndexAnalysisDao {

    /**
     * get the top sql hashes based on rollup interval (startTime and endTime)
     * @param totalDatabaseBound
     * @param startTime
     * @param endTime
     * @return 
     */
    List<TopSqlData> getTopSqlHashes(int totalDatabaseBound, final int maxHourRank, final Date startTime, final Date endTime);

    /**
     * get the plan step data (hot sql) for the top sql passed in
     * @param databaseType
     * @param hotSqlHashes
     * @param startTime
     * @param endTime
     * @return 
     */
    Map<Long, List<PlanStepData>> getPlanStepData(DatabaseType databaseType, List<TopSqlData> hotSqlHashes, final Date startTime, final Date endTime);


    /**
    *
    * Get the plan step data (hot sql) for the top sql passed in
    *
    * @param databaseType       database type
    * @param hotSqlHashes       list of sql hashes (top SQL)
    * @param startTime          DB snapshot rollup interval start
    * @param endTime            DB snapshot rollup interval end
    * @return                   Map of plan step information keyed by SQL hash.
    */
    public Map<Long, List<PlanStepData>> getPlanStepDataMi(DatabaseType databaseType, List<TopSqlData> hotSqlHashes, final Date startTime, final Date endTime);

    /**
     * insert index analysis data for the database
     * @param planStepDataList
     * @param executionDate
     */
    void insertIndexAnalysisData(List<PlanStepDataScore> planStepDataList, List<TableSummary> tableSummaryList, Date executionDate);

    /**
     * Reports whether stored index analysis data exists for the given database id.
     */
    boolean haveIndexAnalysisData(Integer databaseId);

	/**
	 * Returns the tables whose churn is polled. Each TableObject carries the schema, table and
	 * fqId that the getTableChurn implementations use.
	 */
	List<TableObject> getChurnPollTables();

	/**
	 * Stores the churn snapshots gathered by getTableChurn.
	 */
	void insertChurnPollData(List<ChurnData> churnPollSnapshots);

    /**
     * Looks up when indexes were last used, matched by each entry's index name and database id,
     * for the given database type.
     */
    List<IndexLastUsed> getDBIndexLastUsed(Collection<IndexLastUsed> indexNamesWithDbId, DatabaseType databaseType);

    /**
     * Adds a list of plan ids whose advice needs to be refreshed.
     * 
     * @param purgePlans
     *      A list of plans whose advice needs to be removed.
     */
    void addPlansToRefresh(List<Long> purgePlans);

    /**
     * Retrieves the list of sql hashes whose analysis is disabled.
     * 
     * @return
     *      The list of sql hashes.
     */
    List<Long> getDisabledAnalysisSqlHashes();

    /**
     * Deletes advice analysis records by plan hash and returns the affected count.
     */
    int deleteAdviceAnalysisRecords(List<Long> planHashList);
}
