/*
 * Holds a Postgres explain plan: the raw plan string, notes, and the plan rows, which addRow links
 * into a tree of root rows and children while also passing each one to the superclass.
 * getFormattedPlanText renders the registered rows as a fixed-width text table with Id, Operation,
 * Bytes, Cost and Rows columns. It first measures every row's text fields to size each column,
 * then writes a dashed line, the header, one line per row and a closing dashed line. If no plan
 * exists it returns a fixed message instead.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Contains data applicable to a Postgres plan.
 */
public class PostgreSqlExplainPlan extends AbstractExplainPlan
{

  private String plan;
  private String childNumber;
  /**
   * Rows whose parent could not be found when they were added; each one is the top of its own
   * subtree.
   */
  private List<PostgresPlanRow> rootRows = new ArrayList<PostgresPlanRow>();
  private List<PlanNote> planNotes = new ArrayList<PlanNote>();
  private StringBuilder planXML;

  /**
   * Returns the raw plan string, the same value as getPlan.
   */
  public String getPlanXML()
  {
    return plan;
  }

  public String getPlan()
  {
    return plan;
  }

  public void setPlan(String plan)
  {
    this.plan = plan;
  }

  /**
   * Builds a PostgresPlanRow, so later casts to PostgresPlanRow in addRow hold for rows made
   * through this factory.
   */
  @Override
  public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String text)
  {
    AbstractPlanRow row = new PostgresPlanRow(id, parentId, level, text);
    return row;
  }

  /**
   * The parent is looked up before this row is passed to the superclass, so a parent must already
   * be registered; a child added before its parent becomes a root row and is never linked later.
   */
  @Override
  public void addRow(PlanRow row)
  {
    PostgresPlanRow pgRow = (PostgresPlanRow) row;
    PostgresPlanRow parentRow = (PostgresPlanRow) getPlanRowById(pgRow.getParentId());
    if (parentRow != null)
    {
      pgRow.setParent(parentRow);
      parentRow.addChild(pgRow);
    }
    else
    {
      rootRows.add(pgRow);
    }

    super.addRow(row);
  }

  @Override
  public String getNoPlanTextComment()
  {
    return "The database instance did not provide an Explain Plan for this SQL.";
  }

  public void setChildNumber(String childNumber)
  {
    this.childNumber = childNumber;
  }

  public String getChildNumber()
  {
    return childNumber;
  }

  /**
   * Return the notes that are relevant in understanding the plan.
   */
  public List<PlanNote> getPlanNotes()
  {
    return planNotes;
  }

  /**
   * Add a note.
   */
  public void addPlanNote(PlanNote note)
  {
    planNotes.add(note);
  }

  /**
   * Return the list of root plan rows.
   */
  public Collection<PostgresPlanRow> getRootPlanRows()
  {
    return Collections.unmodifiableList(rootRows);
  }

  public String getFormattedPlanTextFormat()
  {
    return plan;
  }

  @Override
  public String getFormattedPlanText()
  {
    // With no plan there is no table at all, only the fixed message.
    if (!getPlanExists())
    {
      return getNoPlanTextComment();
    }

    // short names for column header
    String nodeIdHeader = "Id";
    String operationHeader = "Operation";
    String widthHeader = "Bytes";
    String costHeader = "Cost";
    String noOfRowsHeader = "Rows";

    // initialize the maximum lengths for display
    int nodeIdMax = 0;
    int operationMax = 0;
    int widthMax = 0;
    int costMax = 0;
    int noOfRowsMax = 0;

    int idMax = 0;

    // iterate through and find the various widths
    List<PlanRowTextPostgres> planRowsAsText = new ArrayList<PlanRowTextPostgres>();
    // Ids are looked up from 0 through the size inclusive, so ids that start at 0 or 1 are
    // covered; missing ids and rows of other types are skipped, and the output order is ascending
    // id.
    for (int idx = 0; idx <= planRowMap.size(); idx++)
    {
      PlanRow planRow = planRowMap.get(idx);
      if (planRow == null)
        continue;
      if (!(planRow instanceof PostgresPlanRow))
        continue;
      PostgresPlanRow pgPlanRow = (PostgresPlanRow) planRow;
      PlanRowTextPostgres text = pgPlanRow.getPlanRowAsText();
      nodeIdMax = Math.max(nodeIdMax, text.getNodeId().length());
      operationMax = Math.max(operationMax, text.getOperation().length());
      idMax = nodeIdMax;
      widthMax = Math.max(widthMax, text.getWidth().length());
      costMax = Math.max(costMax, text.getCost().length());
      noOfRowsMax = Math.max(noOfRowsMax, text.getNoOfRows().length());
      planRowsAsText.add(text);
    }

    // set the id width
    idMax = Math.max(idMax, 2);

    // set the widths
    int nodeIdJustify = Math.max(3, nodeIdMax);
    // Each remaining column is as wide as its longest value, but never narrower than its header
    // text.
    int operationJustify = Math.max(operationMax, operationHeader.length());
    int widthJustify = Math.max(widthMax, widthHeader.length());
    int costJustify = Math.max(costMax, costHeader.length());
    int noOfRowsJustify = Math.max(noOfRowsMax, noOfRowsHeader.length());

    int extraSpacing = 0; // basic spacing

    // The dashed rule is the sum of the column widths plus 18 characters.
    int bufSize = nodeIdJustify + operationJustify + widthJustify + costJustify + noOfRowsJustify + extraSpacing + 18;
    StringBuilder lineString = new StringBuilder();
    for (int i = 0; i < bufSize; i++)
    {
      lineString.append('-');
    }

    StringBuilder str = new StringBuilder();
    str.append(lineString.toString()).append('\n');
    str.append("| ");
    // The header starts with "| " and its id cell is one narrower, while data rows start with a
    // single "|" and a full-width id cell, so both reach the first separator at the same position.
    str.append(rPad(nodeIdHeader, nodeIdJustify - 1)).append(" | ");
    str.append(rPad(operationHeader, operationJustify)).append(" | ");
    str.append(rPad(widthHeader, widthJustify)).append(" | ");
    str.append(rPad(costHeader, costJustify)).append(" | ");
    str.append(rPad(noOfRowsHeader, noOfRowsJustify)).append(" |\n");
    str.append(lineString.toString()).append('\n');

    for (PlanRowTextPostgres text : planRowsAsText)
    {
      str.append('|');
      // The id is first right-aligned to idMax + 1, then padded on the right to the column width.
      str.append(rPad(lPad(text.getNodeId(), idMax + 1), nodeIdJustify));
      str.append(" | ").append(rPad(text.getOperation(), operationJustify));
      // Numeric columns are right-aligned so digits line up, while the operation text stays
      // left-aligned so its leading indent shows depth.
      str.append(" | ").append(lPad(text.getWidth(), widthJustify));
      str.append(" | ").append(lPad(text.getCost(), costJustify));
      str.append(" | ").append(lPad(text.getNoOfRows(), noOfRowsJustify)).append(" |\n");
    }

    str.append(lineString.toString()).append('\n');
    int initCapacity = 100;
    return str.toString();

  }

  private String rPad(String val, int size)
  {
    return StringUtils.rightPad(val, size);
  }

  private String lPad(String val, int size)
  {
    return StringUtils.leftPad(val, size);
  }
}
