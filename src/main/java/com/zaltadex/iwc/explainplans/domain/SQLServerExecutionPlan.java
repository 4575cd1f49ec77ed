package com.zaltadex.iwc.explainplans.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * A very simple data structure used to represent a SQL Server SQL Execution Plan
 */
public class SQLServerExecutionPlan extends AbstractExplainPlan
{
    /**
     * Row type whose rows go into the tree and carry statistics.
     */
    public static final String PLAN_ROW_TYPE = "PLAN_ROW";
    
    /**
     * Keyed by row id; nodeIdToIdMap resolves a node id to that row id.
     */
    private Map<Integer, SQLServerPlanRow> rowMap = new HashMap<Integer, SQLServerPlanRow>();
    private Map<Integer, Integer> nodeIdToIdMap = new HashMap<Integer, Integer>();
    private String databaseName;
    /**
     * Minus one until a leading non-plan row is seen.
     */
    private int nonPlanRowNodeId = -1;

    public void setDatabaseName(String databaseName)
    {
      this.databaseName = databaseName;
    }

    public String getDatabaseName()
    {
      return databaseName;
    }

    @Override
    public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText)
    {
        return new SQLServerPlanRow(id, parentId, level, rowText);
    }
    
    
    /*
     *  takes the row and determine the parentId and level, both of which are computed. As a side
     *  effect, populates a map of all rows.
     */
    @Override
    public void addRow(PlanRow row)
    {
        SQLServerPlanRow sqlServerPlanRow = (SQLServerPlanRow)row;
        
        if ((rowMap.isEmpty()) && (!PLAN_ROW_TYPE.equals(sqlServerPlanRow.getRowType())))
        {
            // A non-plan row ahead of the first plan row is skipped; only its node id is remembered.
            nonPlanRowNodeId = sqlServerPlanRow.getNodeId();
        }
        else
        {
            // populate rows and also a map to resolve the parent node to a parent id and level
            rowMap.put(sqlServerPlanRow.getId(), sqlServerPlanRow);
            nodeIdToIdMap.put(sqlServerPlanRow.getNodeId(), sqlServerPlanRow.getId());
            
            int parentNodeId = sqlServerPlanRow.getParentNodeId();
            // rows whose parent is the skipped non-plan row become top level rows
            if (parentNodeId == nonPlanRowNodeId)
            {
                // Only the node id of the non-plan row before the first stored row is remembered,
                // so rows below it become roots.
                sqlServerPlanRow.setParentId(0);
                sqlServerPlanRow.setLevel(1);
            }
            else if (parentNodeId > 0)
            {
                SQLServerPlanRow parentRow = null;
                // does the parentNodeId have a parentId for us to work with?
                Integer parentId = nodeIdToIdMap.get(parentNodeId);
                // A parent must have been added earlier to be found; otherwise the row falls back
                // to a top level row.
                if (parentId != null)
                {
                    parentRow = rowMap.get(parentId);
                }
                
                // compute the level and the parentId
                if (parentRow != null)
                {
                    sqlServerPlanRow.setParentId(parentRow.getId());
                    sqlServerPlanRow.setLevel(parentRow.getLevel() + 1);
                }
                else
                {
                    sqlServerPlanRow.setParentId(0);
                    sqlServerPlanRow.setLevel(1);
                }
                
            }
            else
            {
                sqlServerPlanRow.setParentId(0);
                sqlServerPlanRow.setLevel(1);
            }
            
            super.addRow(sqlServerPlanRow);
        }
    }
    
    @Override
    public String getNoPlanTextComment() {
        return "The database instance did not provide an Execution Plan for this SQL.";
    }


}
