/*
 * Holds one MySQL explain result as a tree of MySQLPlanRow objects and renders it as a fixed-width
 * text table. addRow links each incoming row to a parent already in the plan, found by parent id,
 * or records it as a root, then hands it to the base class. A parent must therefore be added
 * before its children for them to be linked. getFormattedPlanText reads the rows from the base map
 * in id order, sizes each column to its widest cell or title, and prints a header, one line per
 * row and hyphen borders. Warnings are collected separately and exposed only as read-only views.
 */
package com.zaltadex.iwc.explainplans.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class MySQLExplainPlan extends AbstractExplainPlan {

    /**
     * Set only by the two-flag constructor; MySQLPlanRow.getFormattedRowTextImpl reads them to
     * decide whether to print the optional partitions and filtered fields.
     */
    private boolean hasFilteredColumn;
    private boolean hasPartitionsColumn;

    /**
     * Rows whose parent id matched no row already in the plan when addRow ran; the rest of the
     * tree is reached through these rows' children.
     */
    private List<MySQLPlanRow> rootRows = new ArrayList<MySQLPlanRow>();

    private ArrayList<MySQLExplainPlanWarning> warnings = new ArrayList<MySQLExplainPlanWarning>();

    //Fields specific for MySql plan table.
    private String childNumber;

    public String getChildNumber() {
        return childNumber;
    }

    public MySQLExplainPlan() {
    }

    /**
     * Constructor for MySQL EXPLAIN PLAN command result wrapper.
     *
     * @param hasFilteredColumn  - indicate presence of "filtered" column in EXPLAIN PLAN result.
     * @param hasPartitionsColumn -  indicate presence of "partitions" column in EXPLAIN PLAN result.
     */
    public MySQLExplainPlan(boolean hasFilteredColumn, boolean hasPartitionsColumn) {
        this.hasFilteredColumn = hasFilteredColumn;
        this.hasPartitionsColumn = hasPartitionsColumn;
    }

    public void addWarning(MySQLExplainPlanWarning warning) {
        this.warnings.add(warning);
    }


    /**
     * Read-only view over the live list, so rows added later by addRow show through it.
     */
    public Collection<MySQLPlanRow> getRootPlanRows() {
        return Collections.unmodifiableList(rootRows);
    }

    public List<MySQLExplainPlanWarning> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * Supplies MySQLPlanRow as the concrete row type when a row is built from id, parent id, level
     * and text.
     */
    @Override
    protected AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText) {
        return new MySQLPlanRow(id, parentId, level , rowText);
    }

    @Override
    public void addRow(PlanRow row) {

        // Any other PlanRow type fails here with a ClassCastException.
        final MySQLPlanRow mySQLPlanRow = (MySQLPlanRow) row;

        // The parent must already be in the plan; a child added before its parent becomes a root
        // and is not relinked later.
        final MySQLPlanRow parentRow = ( MySQLPlanRow) getPlanRowById(mySQLPlanRow.getParentId());
        if (parentRow != null) {
            mySQLPlanRow.setParent(parentRow);
            parentRow.addChild(mySQLPlanRow);
        } else {
            //this is root element of plan.
            rootRows.add(mySQLPlanRow);
        }
        // The base class is only told about the row after the tree links are in place.
        super.addRow(row);
    }

    @Override
    public String getNoPlanTextComment() {
        //TODO: clarify, which string will return MySQL in this case.
        return null;
    }

    public boolean hasFilteredColumn() {
        return hasFilteredColumn;
    }

    public boolean hasPartitionsColumn() {
        return hasPartitionsColumn;
    }

    @Override
    public String getFormattedPlanText() {
        if (getPlanExists()) {
            int nodeIdWidth = 0;
            int operationWidth = 0;
            int  accessTypeWidth = 0;
            int costWidth = 0;
            int rowsWidth = 0;
            int filterWidth = 0;



            // First pass: collect each row's text cells and track the widest value in each column.
            List<PlanRowTextMySql> tempRowObjects = new ArrayList<PlanRowTextMySql>();
            // Walks every row of the base map in id order, so gaps in the numbering are tolerated.
            for (PlanRow row : new TreeMap<Integer, PlanRow>(super.planRowMap).values()) {

                // Null rows and rows of another type are skipped and get no line in the table.
                if (row != null && row instanceof MySQLPlanRow) {

                    MySQLPlanRow rowElement = ( MySQLPlanRow)row;

                    final PlanRowTextMySql exract = rowElement.getPlanRowAsText();

                    nodeIdWidth = Math.max(nodeIdWidth, exract.getNodeId().length());
                    operationWidth = Math.max(operationWidth, exract.getOperation().length());
                    // The access type cell travels in the width slot of PlanRowTextMySql.
                    accessTypeWidth = Math.max(accessTypeWidth, exract.getWidth().length());
                    costWidth = Math.max(costWidth, exract.getCost().length());
                    rowsWidth = Math.max(rowsWidth, exract.getNoOfRows().length());

                    tempRowObjects.add(exract);

                }
            }


            final int nodeNumWidth1 = nodeIdWidth;  // widest node id of the rows
            // Data ids are right-aligned in at least two characters plus one leading space; for
            // example, a widest id of '7' is left-padded to 3 as '  7'.
            final int nodeIdPadWidth = Math.max(nodeIdWidth, 2);  // used to left-pad the node ids

            final String nodeIdColTitle = "Id";
            final String operationTitle = "Operation";
            final String accessTypeTitle = "AccessType";
            final String costColTitle = "Cost";
            final String rowsColTitle = "Rows";


            // The Id column is one wider than its title to leave room for the leading space; for
            // example, ids up to '12' give max(2, 3) = 3.
            nodeIdWidth = Math.max(nodeNumWidth1, nodeIdColTitle.length() + 1);
            operationWidth = Math.max(operationWidth, operationTitle.length());
            accessTypeWidth = Math.max(accessTypeWidth, accessTypeTitle.length());
            costWidth = Math.max(costWidth, costColTitle.length());
            rowsWidth = Math.max(rowsWidth, rowsColTitle.length());


            // Sum of the leading '|', each column width, the 3-character separators and the
            // closing characters; for example, widths 3, 9, 10, 4, 4 give
            // 1+3+3+9+3+10+3+4+3+4+0+3+2 = 48.
            int rowWidth = 1 + nodeIdWidth + 3 + operationWidth + 3 + accessTypeWidth + 3 + costWidth + 3 + rowsWidth + filterWidth + 3 + 2;
            StringBuilder hyphens = new StringBuilder();


            for(int i = 0; i <rowWidth; i++)
                hyphens.append('-');

            StringBuilder res = new StringBuilder();

            res.append(hyphens.toString()).append('\n');
            // The Id title is padded to one less than the column width because '| ' already gives
            // it the leading space that data ids get from lPad.
            res.append("| ").append(rPad(nodeIdColTitle, nodeIdWidth -1)).append(" | ").append(rPad(operationTitle, operationWidth)).append(" | ");
            res.append(rPad(accessTypeTitle, accessTypeWidth)).append(" | ").append(rPad(costColTitle, costWidth)).append(" | ").append(rPad(rowsColTitle, rowsWidth)).append(" |\n");

            res.append(hyphens.toString()).append('\n');

            for (PlanRowTextMySql rowObject : tempRowObjects) {



                res.append('|');

                // The id is right-aligned in nodeIdPadWidth + 1 characters, then padded on the
                // right to the full column width.
                res.append(rPad(lPad(rowObject.getNodeId(), nodeIdPadWidth +1), nodeIdWidth));
                res.append(" | ").append(rPad(rowObject.getOperation(), operationWidth));
                res.append(" | ").append(rPad(rowObject.getWidth(), accessTypeWidth));
                // Cost and row counts are right-aligned, while text columns are left-aligned.
                res.append(" | ").append(lPad(rowObject.getCost(), costWidth));
                res.append(" | ").append(lPad(rowObject.getNoOfRows(), rowsWidth)).append(" |");
                res.append('\n');

            }

            res.append(hyphens.toString()).append('\n');


            int x = 100;


            return res.toString();

        } else {
            // With no plan, the result is whatever getNoPlanTextComment returns, which here is
            // null.
            return getNoPlanTextComment();
        }
    }

    private String rPad(String source, int size) {
        return StringUtils.rightPad(source, size);
    }


    private String lPad(String source, int size) {
        return StringUtils.leftPad(source, size);
    }

}
