/*
 * Represents one node of a Postgres execution plan. The full constructor copies the plan columns,
 * derives id, parent id and level from the node ids, uses the operation as the row text and
 * records cost, rows and bytes as row statistics. PostgreSqlExplainPlan.addRow links rows into a
 * tree through setParent and addChild, and getChildren returns that tree's children read-only.
 * getPlanRowAsText turns a row back into an indented operation string plus its cost, rows and
 * bytes strings for the tabular plan output.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PostgresPlanRow extends AbstractPlanRow
{
  private String planHashValue;
  private int nodeId;
  private String operation;
  private String planNode;
  private int parentNodeId;
  private String hasChildNodes;
  private String schemaName;
  private String tableName;
  private String aliasName;
  private String indexName;
  private String filter;
  private String timestamp;
  private String cost;
  private String noOfRows;
  private String width;
  private String sqlHash;

  /**
   * Only stored and returned through isInactive and setInactive.
   */
  private boolean isInactive;

  /**
   * setParentRow and setParent write the same field, and getParentRow and getParent read it;
   * childRows is shared the same way by setChildRows and addChild.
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
  public int getNodeId()
  {
    return nodeId;
  }
  public void setNodeId(int nodeId)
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
  public int getParentNodeId()
  {
    return parentNodeId;
  }
  public void setParentNodeId(int parentNodeId)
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
  public String getTimestamp()
  {
    return timestamp;
  }
  public void setTimestamp(String timestamp)
  {
    this.timestamp = timestamp;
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
  public boolean isInactive()
  {
    return isInactive;
  }
  public void setInactive(boolean isInactive)
  {
    this.isInactive = isInactive;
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
  public void setChildRows(List<PostgresPlanRow> childRows)
  {
    this.childRows = childRows;
  }

  /**
   * Used by PostgreSqlExplainPlan.getPlanRowObject; the plan-column fields stay null on this path.
   */
  public PostgresPlanRow(int id, int parentId, int level, String text)
  {
    super(id, parentId, level, text);
  }

  /**
   * Every column is stored as given; cost, rows and width are also recorded as statistics, and
   * getPlanRowAsText reads those statistics rather than the fields.
   */
  public PostgresPlanRow(String planHashValue, int nodeId, String operation,
      String planNode, int parentNodeId, String hasChildNodes,
      String schemaName, String tableName, String aliasName, String indexName, String filter,
      String timestamp, String cost, String noOfRows, String width, String sqlHash)
  {
    this.planHashValue = planHashValue;
    this.nodeId = nodeId;
    this.operation = operation;
    this.planNode = planNode;
    this.parentNodeId = parentNodeId;
    this.hasChildNodes = hasChildNodes;
    this.schemaName = schemaName;
    this.tableName = tableName;
    this.aliasName = aliasName;
    this.indexName = indexName;
    this.filter = filter;
    this.timestamp = timestamp;
    this.cost = cost;
    this.noOfRows = noOfRows;
    this.width = width;
    this.sqlHash = sqlHash;

    StringBuilder sb = new StringBuilder();

    sb.append(operation);

    // The level is set to the node id itself, so node 3 later gets 2 leading spaces of indent in
    // getFormattedRowTextImpl and getPlanRowAsText, whatever its real depth.
    setLevel(nodeId);
    setId(nodeId);
    setParentId(parentNodeId);

    // The row text is just the operation; a null operation is appended as the text "null".
    setRowText(sb.toString());

    // These statistics are what getPlanRowAsText later reads through getRowStatisticsMap.
    addStatistic(PlanRowStatistic.POSTGRES_COST, cost);
    addStatistic(PlanRowStatistic.POSTGRES_NO_OF_ROWS, noOfRows);
    addStatistic(PlanRowStatistic.POSTGRES_BYTES, width);
  }

  /**
   * Return the parent row.
   *
   * @return the parent PlanRow if it exists, otherwise null.
   */
  public PostgresPlanRow getParent()
  {
    return parentRow;
  }

  protected void setParent(PostgresPlanRow parentRow)
  {
    this.parentRow = parentRow;
  }

  /**
   * Return the children rows.
   *
   * @return a read-only collection of the children rows.
   */
  public Collection<PostgresPlanRow> getChildren()
  {
    // Returns an empty list when no child has been added or set, so callers need no null check.
    if (childRows != null)
    {
      return Collections.unmodifiableList(childRows);
    }
    return Collections.emptyList();
  }

  protected void addChild(PostgresPlanRow child)
  {
    // The list is created on the first child, which is why childRows can be null before that.
    if (childRows == null)
    {
      childRows = new ArrayList<PostgresPlanRow>();
    }
    childRows.add(child);
  }

  @Override
  public String getFormattedRowTextImpl()
  {
    StringBuilder sb = new StringBuilder();
    // Indent is level - 1 spaces, so levels 0 and 1 get none and level 4 gets three.
    for (int i = 0; i < getLevel() - 1; i++)
    {
      sb.append(" ");
    }

    sb.append(getRowText());
    return sb.toString();
  }

  /**
   * Get a plan row as a collection of textual fields.
   */
  public PlanRowTextPostgres getPlanRowAsText()
  {
    // Fields not filled below keep their empty-string defaults.
    PlanRowTextPostgres planRow = new PlanRowTextPostgres();

    planRow.setNodeId(String.valueOf(getId()));
    StringBuilder sb = new StringBuilder();
    // Same indent rule as getFormattedRowTextImpl, repeated here so the operation column of the
    // table shows the indent.
    for (int i = 0; i < getLevel() - 1; i++)
    {
      sb.append(" ");
    }
    sb.append(getRowText());
    planRow.setOperation(sb.toString());

    Map<PlanRowStatistic, String> map = getRowStatisticsMap();
    // With no statistics, cost, rows and width stay empty and print as blanks in the table.
    if (map != null && !map.isEmpty())
    {
      for (Map.Entry<PlanRowStatistic, String> entry : map.entrySet())
      {
        PlanRowStatistic key = entry.getKey();
        String value = entry.getValue();

        // Matches on display name, not on the enum constant, so a statistic with any other display
        // name is ignored.
        switch (key.getDisplayName())
        {
          case "Cost":
            planRow.setCost(value);
            break;
          case "NoOfRows":
            planRow.setNoOfRows(value);
            break;
          case "Bytes":
            planRow.setWidth(value);
            break;
          default:
            break;
        }
      }
    }

    return planRow;
  }

}
