/*
 * Declares plan storage operations. It has existence checks by plan hash or handle hash, and batch
 * inserts of plan, handle, advice and attribute rows. It also returns column-name lists for
 * several plan tables, reads SQL Server advice for a database and a list of handle hashes, and
 * handles refreshes over lists of plan ids.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.SQLPlanAttributeRow;
import com.zaltadex.idc.database.domain.SQLPlanHandleRow;
import com.zaltadex.idc.database.domain.SQLPlanRow;
import com.zaltadex.idc.database.domain.SQLServerAdviceRow;
import com.zaltadex.iwc.explainplans.domain.SQLServerPlanAdvice;

import java.sql.Timestamp;
import java.util.List;

public interface SQLPlanDao {
    boolean hasSqlPlan(Long planHashValue);

    boolean hasSqlPlanHandle(Long sqlHandleHash);

    void insertSQLPlanRowsBatch(List<SQLPlanRow> planRows);

    void insertSQLPlanHandleRowsBatch(List<SQLPlanHandleRow> convertedPlanHandleRows);

    void insertSQLPlanAdviceRowsBatch(List<SQLServerAdviceRow> convertedPlanAdviceRows);

    void insertSQLPlanAttributesRowsBatch(List<SQLPlanAttributeRow> convertedPlanAttributeRows);

    List<SQLServerPlanAdvice> getSqlServerAdvice(Integer databaseId, List<Long> planHandleHash);

    List<String> getMonDbPlanTableColumnList();

    List<String> getPlanTableColumnList();

    List<String> getPlanAttributeTableColumnList();

    List<String> getPlanHandleTableColumnList();

    List<String> getPlanAdviceTableColumnList();

    /**
     * All three refresh operations take the same list of Long ids; the two deletes each return an
     * int.
     */
    List<Long> getPlansToRefresh(List<Long> refreshPlanList);

    int deleteRefreshRows(List<Long> refreshPlanList);

    int deleteSQLPlanRows(List<Long> refreshPlanList);

    Timestamp getQuerySamplingTime(Long sqlHash);
}
