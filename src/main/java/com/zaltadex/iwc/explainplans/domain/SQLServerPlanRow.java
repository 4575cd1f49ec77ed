package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

/*
 * Represents a SQL Server Showplan row. This is a "logical tree" text-based query execution plan format
 * for showing SQL Server SHOWPLAN_ALL output. It uses text graphics to indicate the branching level within
 * the query execution plan.
 */
public class SQLServerPlanRow extends AbstractPlanRow
{

  private static final String             FORMAT_PREFIX  = "|--";
  private static final String             INDENT_SPACES  = "     ";
  private static final String             ROW_TEXT_PREFIX = "  " + FORMAT_PREFIX;
  private static final String             LF             = "\n";

  private String rawRowText;
  private String rowType;
  private int    nodeId;
  private int    parentNodeId;

  public SQLServerPlanRow(int id, int parentId, int level, String rowText)
  {
    super(id, parentId, level, rowText);
  }

  /**
   * Only zero or negative statistics are left out, so a zero estimate is shown as absent.
   */
  public SQLServerPlanRow(String rawRowText, int id, int nodeId, int parentNodeId, String rowType,
      float estimateRows, float estimateIO, float estimateCPU, int avgRowSize, float totalSubtreeCost,
      Boolean parallel, float estimateExecutions, String dbName)
  {
    this.rawRowText = rawRowText;

    String dboRowTextPrefix = "[" + dbName + "].";
    // Strips the "[dbName]." and "[dbo]." qualifiers. The replaceAll pattern ends in an unescaped
    // dot, which matches any character after "[dbo]".
    String rowText = StringUtils.replaceAll(rawRowText, dboRowTextPrefix, "").replaceAll("\\[dbo\\].", "");
    int idx = rowText.indexOf(FORMAT_PREFIX);
    if (idx > -1)
    {
      // Keeps only the text after the first "|--", dropping the original tree drawing so
      // indentation can be rebuilt from the level.
      rowText = rowText.substring(idx + FORMAT_PREFIX.length());
    }

    setRowText(rowText);

    this.nodeId = nodeId;
    this.parentNodeId = parentNodeId;

    setId(id);

    // many SQL Execution plans include metadata in the rows, like "Table Scan". The only rowType that
    // we want to record the statistics is a "PLAN_ROW" rowType.
    this.rowType = rowType;
    if (SQLServerExecutionPlan.PLAN_ROW_TYPE.equals(rowType))
    {
      // only statistics with a positive value are recorded
      if (estimateRows > 0)
      {
        addStatistic(PlanRowStatistic.MSSQL_ESTIMATE_ROWS, String.valueOf(estimateRows));
      }
      if (estimateIO > 0)
      {
        addStatistic(PlanRowStatistic.MSSQL_ESTIMATE_IO, String.valueOf(estimateIO));
      }
      if (estimateCPU > 0)
      {
        addStatistic(PlanRowStatistic.MSSQL_ESTIMATE_CPU, String.valueOf(estimateCPU));
      }
      if (avgRowSize > 0)
      {
        addStatistic(PlanRowStatistic.MSSQL_AVERAGE_ROW_SIZE, String.valueOf(avgRowSize));
      }
      if (totalSubtreeCost > 0)
      {
        addStatistic(PlanRowStatistic.MSSQL_TOTAL_SUBTREE_COST, String.valueOf(totalSubtreeCost));
      }
      if (parallel != null)
      {
        addStatistic(PlanRowStatistic.MSSQL_PARALLEL, parallel.toString());
      }
      if (estimateExecutions > 0)
      {
          addStatistic(PlanRowStatistic.MSSQL_ESTIMATE_EXECUTIONS, String.valueOf(estimateExecutions));
      }
    }
  }

  public SQLServerPlanRow(String rawRowText, int id, int nodeId, int parentNodeId, String rowType,
      String dbName)
  {
    // Zero and null statistics mean the row carries no statistics at all.
    this(rawRowText, id, nodeId, parentNodeId, rowType, 0, 0, 0, 0, 0, null, 0, dbName);
  }

  public String getRowType()
  {
    return (rowType);
  }

  public String toString()
  {
    return (super.toString());
  }

  public String getRawRowText()
  {
    return rawRowText;
  }

  public int getNodeId()
  {
    return (nodeId);
  }

  public int getParentNodeId()
  {
    return parentNodeId;
  }

  @Override
  public String getFormattedRowTextImpl()
  {
    // level 1 is the topmost row and is formatted without the "|--" prefix; deeper levels are
    // indented one step less than their level.
    int level = getLevel();

    StringBuilder indents = new StringBuilder();
    // Level 2 gets no indent, level 3 gets one step. Example: level 4 gives 10 spaces before "
    // |--".
    for (int i = 2; i < level; i++) // 2 is not a typo
    {
      indents.append(INDENT_SPACES);
    }
    String indentsStr = indents.toString();

    StringBuilder formattedSQL = new StringBuilder();

    // leave Level 1 with no "|--" prefix
    if (level > 1)
    {
      formattedSQL.append(indentsStr).append(ROW_TEXT_PREFIX);
    }
    formattedSQL.append(getRowText());

    String statistics = getStatisticsDisplayString("  ", "", ", ");
    if (!statistics.isEmpty())
    {
      // The statistics line sits one indent step under the row text so it lines up beneath the
      // operator.
      formattedSQL.append(LF).append(indentsStr);
      if (level > 1)
      {
        formattedSQL.append(INDENT_SPACES);
      }
      formattedSQL.append(statistics);
    }

    formattedSQL.append(LF);

    return formattedSQL.toString();
  }

}
