/*
 * Flags a SQL statement whose execution plans contain large table scans, for Oracle, the SQL
 * Server family (SQL Server, Azure SQL DB, Azure SQL MI) and PostgreSQL. runAnalysisImpl first
 * drops statements whose average I/O per execution, from getIOPerExecutionValue, is below a
 * per-database threshold. It then gets the plan hashes active in the analysis window and hands
 * them to getTableScanPlans. That method loads each plan, picks the scan steps that match
 * configured clause texts, and keeps the steps whose bytes or estimated-rows statistic reaches a
 * threshold. Plans with at least one such step are attached to the statement as a TableScanPlans
 * result, and nothing is stored when there are none.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.ProblemTableScan;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticsData;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlan;
import com.zaltadex.iwc.analysis.problem.data.sql.TableScanPlans;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.scans.TableScan;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.List;

public class SQLTableScanAnalysis extends AbstractSQLPlanAnalysis 
{
    @Override
    public AnalysisType getAnalysisType()
    {
        return AnalysisType.SQL_TABLE_SCAN;
    }

    @Override
    protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) 
    {
        MonitoredDatabase database = problem.getDatabase();
        DatabaseType databaseType = database.getDatabaseType();
        // Any database type other than these five ends the analysis with no result.
        if (databaseType != DatabaseType.ORACLE  && 
            databaseType != DatabaseType.SQLSERVER &&
            databaseType != DatabaseType.AZURESQLDB &&
            databaseType != DatabaseType.AZURESQLMI &&
            databaseType != DatabaseType.POSTGRESQL) {
            return;
        }
        
        ProblemSQLStatement sql = (ProblemSQLStatement)problem;
        Double ioPerExecution = getIOPerExecutionValue(sql);
        // A null value means I/O per execution could not be computed, and in that case the I/O
        // gate is bypassed and the plans are still examined. For example, Oracle with 50 disk
        // reads plus 950 buffer gets over 10 executions gives 100, which returns here when the
        // threshold is 200.
        if (ioPerExecution != null)
        {
            double threshold = getIOPerExecutionThreshold(analysisProperties);
            if (ioPerExecution < threshold)
            {
                return;
            }
        }

        // Get all of the active plan hashes for the time range
        List<String> planHashList = getActivePlanHashes(database, sql.getHash(), 
                                        sql.getAnalysisStartTime(), sql.getAnalysisEndTime());
        // With no plan active in the analysis window there is nothing to inspect.
        if (planHashList.isEmpty()) {
            return;
        }
        
        // getTableScanPlans takes the database from analysisProperties, not from the problem, and
        // uses the SQL hash only for its warning log.
        List<TableScanPlan> tableScanPlanList = getTableScanPlans(analysisProperties, planHashList, sql.getHash()); 
        if (!tableScanPlanList.isEmpty())
        {
            // Store the results with the sql
            TableScanPlans tableScans = new TableScanPlans(problem, getAnalysisRank(), getProblemScoreAdjustment());
            tableScans.addTableScanPlans(tableScanPlanList);
            sql.setTableScanPlans(tableScans);
        }
    }
    
    /**
     * Returns one TableScanPlan per plan hash that has at least one qualifying scan step, in
     * planHashList order, or an empty list if none qualify.
     */
    private List<TableScanPlan> getTableScanPlans(AnalysisProperties analysisProperties, List<String> planHashList, 
            String sqlHash) 
    {
        MonitoredDatabase database = analysisProperties.getDatabase();
        String[] tableScanClauses = getTableScanClauses(analysisProperties); 

        // Get threshold and other parameters for table scan checks
        double threshold;
        PlanRowStatistic rowsTag;
        String units;
        // Oracle steps are measured in bytes against the oracle.bytesThreshold property. Every
        // other type that reaches here, PostgreSQL included, uses the estimated-rows statistic and
        // the sqlserver.rowsThreshold property.
        if (database.getDatabaseType() == DatabaseType.ORACLE)
        {
            rowsTag = PlanRowStatistic.ORACLE_BYTES;
            units = "bytes";
            threshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.tablescans.oracle.bytesThreshold");
        }
        else
        {
            rowsTag = PlanRowStatistic.MSSQL_ESTIMATE_ROWS;
            units = "rows";
            threshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.tablescans.sqlserver.rowsThreshold");
        }
        
        // For each plan, collect the table scan steps whose statistic value
        // meets the threshold, noting whether the plan was a true plan
        List<TableScanPlan> tableScanPlanList = new ArrayList<TableScanPlan>();
        for (String planHash: planHashList)
        {
            // An exception for one plan is logged and the loop moves on, so the remaining plans
            // are still checked and earlier results are kept.
            try 
            {
                ExplainPlan plan = getPlan(database, planHash);
                if (plan != null && plan.getPlanExists())
                {
                    // Whether the loaded plan is a SQLServerTruePlan is recorded with the result
                    // so the two plan kinds can be told apart.
                    boolean isTruePlan = (plan instanceof SQLServerTruePlan); 
                    List<TableScan> tableScanList = PlanUtils.getPlanTableScans(plan, tableScanClauses);
                    List<ProblemTableScan> problemTableScanList = new ArrayList<ProblemTableScan>();
                    for (TableScan tableScan: tableScanList)
                    {
                        Double value = null;
                        String tag = tableScan.getStatisticValue(rowsTag);
                        // A missing or non-numeric statistic leaves value null, so that step is
                        // dropped without failing the whole plan.
                        if (tag != null)
                        {
                            try 
                            {
                                value = Double.valueOf(tag);
                            }
                            catch (Exception ex)
                            {
                                value = null;
                            }
                        }
                        // The comparison is inclusive. With a threshold of 1000, a tag of "1000"
                        // is kept and "999.5" is dropped.
                        if (value != null && value >= threshold)
                        {
                            problemTableScanList.add(new ProblemTableScan(tableScan.getIndex(), tableScan.getText(), units, value));
                        }
                    }
                    
                    if (! problemTableScanList.isEmpty())
                    {
                        TableScanPlan tableScanPlan = new TableScanPlan(planHash, isTruePlan);
                        tableScanPlan.addTableScans(problemTableScanList);
                        tableScanPlanList.add(tableScanPlan);
                    }
                }
            }
            catch (Exception ex)
            {
                logger.warn("Error analyzing plan [{}] for sql [{}] in database [{}]", 
                        planHash, sqlHash, database.getName(), ex);
            }
        }
        return tableScanPlanList;
    }

    /**
     * Oracle reads the scanclauses.oracle property and the three SQL Server variants read
     * scanclauses.sqlserver. Any other type gets an empty array without reading properties.
     */
    private String[] getTableScanClauses(AnalysisProperties analysisProperties) 
    {
        DatabaseType databaseType = analysisProperties.getDatabase().getDatabaseType();
        String cplName = "problem.sql.analysis.tablescans.scanclauses.";
        String pName = null;
        if (databaseType == DatabaseType.ORACLE)
        {
            pName = cplName+"oracle";
        }
        else if (databaseType == DatabaseType.SQLSERVER || 
                databaseType == DatabaseType.AZURESQLDB ||
                databaseType == DatabaseType.AZURESQLMI)
        {
            pName = cplName+"sqlserver";
        }
        
        String [] tableScanClauses = new String[]{};
        if (pName != null)
        {
            tableScanClauses = analysisProperties.getAnalysisPropertyAsArray(pName);
        }
        return tableScanClauses;
    }

    /**
     * Returns total I/O divided by executions. It returns null when there are no statistics or
     * when the executions statistic is missing or zero, which keeps the division below from
     * dividing by zero.
     */
    private Double getIOPerExecutionValue(ProblemSQLStatement sql) 
    {
        SQLStatisticsData ssd = sql.getStatisticData();
        if (ssd == null || ssd.getNumberOfStatisticValues() == 0) {
            return null;
        }
        
        SQLStatisticValue statValue = ssd.getStatisticValue(SQLStatisticType.EXECUTIONS);
        if (statValue == null || statValue.getValue() == 0) {
            return null;
        }
        
        double executions = statValue.getValue();
        double io = 0;
        DatabaseType databaseType = sql.getDatabase().getDatabaseType();
        // Oracle sums disk reads and buffer gets, the SQL Server variants sum physical and logical
        // reads, and DB2 uses rows read. A missing statistic counts as 0, and any other type
        // leaves io at 0.
        switch (databaseType)
        {
            case ORACLE:
                statValue = ssd.getStatisticValue(SQLStatisticType.DISK_READS);
                io += (statValue != null ? statValue.getValue() : 0);
                statValue = ssd.getStatisticValue(SQLStatisticType.BUFFER_GETS);
                io += (statValue != null ? statValue.getValue() : 0);
                break;
                
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                statValue = ssd.getStatisticValue(SQLStatisticType.PHYSICAL_READS);
                io += (statValue != null ? statValue.getValue() : 0);
                statValue = ssd.getStatisticValue(SQLStatisticType.LOGICAL_READS);
                io += (statValue != null ? statValue.getValue() : 0);
                break;
                
            case DB2:
                statValue = ssd.getStatisticValue(SQLStatisticType.ROWS_READ);
                io += (statValue != null ? statValue.getValue() : 0);
                break;
        }
        
        return io/executions;
    }
    
    /**
     * Types without a property name get a threshold of 0. For PostgreSQL the computed I/O is also
     * 0, so 0 < 0 is false and the statement always goes on to plan checking.
     */
    private double getIOPerExecutionThreshold(AnalysisProperties analysisProperties) 
    {
        DatabaseType databaseType = analysisProperties.getDatabase().getDatabaseType();
        String cplName = "problem.sql.analysis.tablescans.ioPerExecutionThreshold.";
        String pName = null;
        switch (databaseType)
        {
            case ORACLE:
                pName = cplName+"oracle";
                break;
                
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                pName = cplName+"sqlserver";
                break;
                
            case DB2:
                pName = cplName+"db2";
                break;                
        }
        return (pName==null ? 0: analysisProperties.getNumericAnalysisProperty(pName));
    }

}
