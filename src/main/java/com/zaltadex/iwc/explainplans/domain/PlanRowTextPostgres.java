/*
 * Carries one Postgres plan row as display strings (node id, indented operation, bytes, cost, rows
 * and related columns), each defaulting to an empty string, plus links to the parent and child
 * rows. PostgresPlanRow.getPlanRowAsText fills an instance, and
 * PostgreSqlExplainPlan.getFormattedPlanText reads the string lengths to size its columns and then
 * pads each value into the table.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.List;

public class PlanRowTextPostgres
{
  /**
   * The empty-string defaults matter because getFormattedPlanText calls length() on node id,
   * operation, width, cost and rows; a value the row never supplied counts as width zero and
   * prints as blanks.
   */
  private String planHashValue = "";
  private String nodeId = "";
  private String operation = "";
  private String planNode = "";
  private String parentNodeId = "";
  private String hasChildNodes = "";
  private String schemaName = "";
  private String tableName = "";
  private String aliasName = "";
  private String filter = "";
  private String cost = "";
  private String noOfRows = "";
  private String width = "";
  private String sqlHash = "";

  /**
   * The parent and child links start as null and are only stored and returned here;
   * getPlanRowAsText does not set them.
   */
  private PostgresPlanRow parentRow;
  private List<PostgresPlanRow> childRows;

  public String getPlanHashValue()
  {
    return planHashValue;
  }
  public void setPlanHashValue(String planHashValue)
  {
    this.planHashValue = planHashValue;
  }
  public String getNodeId()
  {
    return nodeId;
  }
  public void setNodeId(String nodeId)
  {
    this.nodeId = nodeId;
  }
  public String getOperation()
  {
    return operation;
  }
  public void setOperation(String operation)
  {
    this.operation = operation;
  }
  public String getPlanNode()
  {
    return planNode;
  }
  public void setPlanNode(String planNode)
  {
    this.planNode = planNode;
  }
  public String getParentNodeId()
  {
    return parentNodeId;
  }
  public void setParentNodeId(String parentNodeId)
  {
    this.parentNodeId = parentNodeId;
  }
  public String getHasChildNodes()
  {
    return hasChildNodes;
  }
  public void setHasChildNodes(String hasChildNodes)
  {
    this.hasChildNodes = hasChildNodes;
  }
  public String getSchemaName()
  {
    return schemaName;
  }
  public void setSchemaName(String schemaName)
  {
    this.schemaName = schemaName;
  }
  public String getTableName()
  {
    return tableName;
  }
  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }
  public String getAliasName()
  {
    return aliasName;
  }
  public void setAliasName(String aliasName)
  {
    this.aliasName = aliasName;
  }
  public String getFilter()
  {
    return filter;
  }
  public void setFilter(String filter)
  {
    this.filter = filter;
  }
  /**
   * getPlanRowAsText fills cost, rows and width from the row statistics whose display names are
   * "Cost", "NoOfRows" and "Bytes"; a statistic that is missing leaves its field empty.
   */
  public String getCost()
  {
    return cost;
  }
  public void setCost(String cost)
  {
    this.cost = cost;
  }
  public String getNoOfRows()
  {
    return noOfRows;
  }
  public void setNoOfRows(String noOfRows)
  {
    this.noOfRows = noOfRows;
  }
  public String getWidth()
  {
    return width;
  }
  public void setWidth(String width)
  {
    this.width = width;
  }
  public String getSqlHash()
  {
    return sqlHash;
  }
  public void setSqlHash(String sqlHash)
  {
    this.sqlHash = sqlHash;
  }
  public PostgresPlanRow getParentRow()
  {
    return parentRow;
  }
  public void setParentRow(PostgresPlanRow parentRow)
  {
    this.parentRow = parentRow;
  }
  public List<PostgresPlanRow> getChildRows()
  {
    return childRows;
  }
  /**
   * The list is kept by reference, not copied.
   */
  public void setChildRows(List<PostgresPlanRow> childRows)
  {
    this.childRows = childRows;
  }
}
