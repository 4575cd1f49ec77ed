/*
 * Keeps a Sybase query plan as a flat list with no tree structure.
 */
package com.zaltadex.iwc.explainplans.domain;

public class SybaseQueryPlan extends AbstractExplainPlan {

  private int id;
  private String databaseName;

  public void setDatabaseName(String databaseName) {

    this.databaseName = databaseName;

  }

  public String getDatabaseName() {

    return databaseName;

  }

  @Override
  public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String formattedRowText) {

    return new SybasePlanRow(id, parentId, level, formattedRowText);

  }

  /*
   * every row gets the next sequential id and is placed at level 1 with no parent.
   */
  @Override
  public void addRow(PlanRow row) {
    SybasePlanRow sybaseRow = (SybasePlanRow) row;

    id++;

    sybaseRow.setLevel(1);
    sybaseRow.setId(id);
    sybaseRow.setParentId(0);

    super.addRow(sybaseRow);

  }

  @Override
  public String getNoPlanTextComment() {
    return "The database instance did not provide a Query Plan for this SQL.";
  }

}
