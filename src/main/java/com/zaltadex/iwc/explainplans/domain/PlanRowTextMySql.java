/*
 * Holds one MySQL plan row as plain string fields, each starting as an empty string, plus links to
 * a parent row and a list of child rows. Every field is read and written through simple accessors,
 * and toString gives a short summary built from the plan hash, node id and operation.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.List;

public class PlanRowTextMySql
{
  /**
   * All text fields start as empty strings rather than null, so a getter returns null only after
   * its setter was given null.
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
   * The parent and child links stay null until set; nothing here builds the list or keeps the two
   * sides of a link in step.
   */
  private MySQLPlanRow parentRow;
  private List<MySQLPlanRow> childRows;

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

  public MySQLPlanRow getParentRow()
  {
    return parentRow;
  }

  public void setParentRow(MySQLPlanRow parentRow)
  {
    this.parentRow = parentRow;
  }

  public List<MySQLPlanRow> getChildRows()
  {
    return childRows;
  }

  /**
   * The caller's list is stored as given, so later changes to that list show through getChildRows.
   */
  public void setChildRows(List<MySQLPlanRow> childRows)
  {
    this.childRows = childRows;
  }

  /**
   * Fields are joined with single spaces and empty fields are kept, so an empty plan hash, node id
   * "3" and operation "Sort" give " 3 Sort".
   */
  @Override
  public String toString()
  {
    return (planHashValue + " " + nodeId + " " + operation);
  }
}
