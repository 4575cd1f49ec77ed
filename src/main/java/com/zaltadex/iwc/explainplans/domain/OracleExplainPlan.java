/*
 * Holds an Oracle explain plan as a tree of OraclePlanRow objects and renders it as a fixed-width
 * text table followed by a predicate section. addRow links each incoming row to its parent, or
 * keeps it as a root, before the inherited registration stores it. getFormattedPlanText then walks
 * the inherited planRowMap by id, measures every column, and writes the header, the rows and the
 * wrapped access and filter predicates. An explicit flag and the plan notes together decide
 * whether the plan counts as adaptive, and the DBA flag only changes the text shown when no plan
 * exists.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.WordUtils;

public class OracleExplainPlan extends AbstractExplainPlan {
    /**
     * Set only through the constructor; it selects which hint getNoPlanTextComment appends.
     */
    private boolean runAsDBA = false;
    private boolean isAdaptive = false;
    private String childNumber;
    /**
     * Rows whose parent id resolved to no row when they were added; getRootPlanRows exposes them
     * read-only.
     */
    private List<OraclePlanRow> rootRows = new ArrayList<>();
    private List<PlanNote> planNotes = new ArrayList<>();

    public OracleExplainPlan() {
        // Default constructor
    }

    public OracleExplainPlan(boolean runAsDBA) {
        this.runAsDBA = runAsDBA;
    }

    /**
     * The four values are passed straight through in the order id, parentId, level, rowText.
     */
    @Override
    public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText) {
        return new OraclePlanRow(id, parentId, level, rowText);
    }

    @Override
    public void addRow(PlanRow planRow) {
        OraclePlanRow orPlanRow = (OraclePlanRow) planRow;
        // The parent is looked up before super.addRow registers this row, so a row whose parent id
        // matches nothing at that moment is stored as a root instead of a child.
        OraclePlanRow parent = (OraclePlanRow) getPlanRowById(orPlanRow.getParentId());
        if (parent != null) {
            orPlanRow.setParent(parent);
            parent.addChild(orPlanRow);
        } else {
            rootRows.add(orPlanRow);
        }
        super.addRow(planRow);
    }

    public boolean getPlanRunAsDBA() {
        return runAsDBA;
    }

    /**
     * Without DBA rights, the missing plan is attributed to role-based grants and both remedies
     * are suggested; when already running as DBA, only the schema-owner hint remains.
     */
    @Override
    public String getNoPlanTextComment() {
        StringBuilder sb = new StringBuilder();
        sb.append("The database instance did not provide an Explain Plan for this SQL.");
        if (runAsDBA) {
            sb.append("\nTry setting the explain plan user to the schema owner.");
        } else {
            sb.append(
                    " This is likely due to the use of roles to grant table access.\nTry either running the Explain Plan as a DBA user"
                            + " or setting the explain plan user to the schema owner.");
        }
        return sb.toString();
    }

    public void setAdaptive(boolean adaptive) {
        isAdaptive = adaptive;
    }

    /**
     * True when set explicitly or when any plan note is named exactly adaptive_plan; a note added
     * later can turn this on, and setAdaptive(false) cannot turn it off then.
     */
    public boolean isAdaptive() {
        return isAdaptive || planNotes.stream().map(pn -> pn.getName()).anyMatch(name -> "adaptive_plan".equals(name));
    }

    public void setChildNumber(String childNumber) {
        this.childNumber = childNumber;
    }

    public String getChildNumber() {
        return childNumber;
    }

    /**
     * Returns the backing list itself, so a caller's changes to it affect isAdaptive.
     */
    public List<PlanNote> getPlanNotes() {
        return planNotes;
    }

    public void addPlanNote(PlanNote planNote) {
        planNotes.add(planNote);
    }

    /**
     * The view reflects rows added later but rejects modification; deeper rows are reached through
     * OraclePlanRow.getChildren.
     */
    public Collection<OraclePlanRow> getRootPlanRows() {
        return Collections.unmodifiableList(this.rootRows);
    }

    /**
     * Works in two passes: the first collects each row's cell text and predicates and the widest
     * value per column, and the second pads every cell to those widths so all lines share the
     * separator's length.
     */
    @Override
    public String getFormattedPlanText() {
        if (!getPlanExists()) {
            return getNoPlanTextComment();
        } else {
            StringBuilder sb = new StringBuilder();
            // Find the size of the columns and make a table
            int idColWidth = 0;
            int operColWidth = 0;
            int bytesColWidth = 0;
            int costColWidth = 0;
            int cardColWidth = 0;
            int timeColWidth = 0;
            boolean hasPred = false;
            boolean hasInactivePred = false;
            Map<Integer, PredicateHolder> predMap = new TreeMap<>();
            List<PlanRowTextOracle> rowList = new ArrayList<PlanRowTextOracle>();
            // Looks up keys 0 through size inclusive, so a contiguous id range starting at either
            // 0 or 1 is fully covered; absent keys give null and are skipped.
            for (int i = 0; i <= planRowMap.size(); i++) {
                PlanRow plan = planRowMap.get(i);
                if (plan != null && plan instanceof OraclePlanRow) {
                    OraclePlanRow oraclePlanRow = (OraclePlanRow) plan;
                    PlanRowTextOracle row = oraclePlanRow.getPlanRowAsText();
                    if (row.getHasPredicate()) {
                        // Only rows that report a predicate get an entry, so predMap stays empty
                        // when no row has one.
                        getPredicateText(predMap, oraclePlanRow);
                        if (!hasPred) {
                            hasPred = true;
                        }
                    }
                    if (!hasInactivePred && row.isInactive()) {
                        hasInactivePred = true;
                    }
                    idColWidth = Math.max(idColWidth, row.getId().length());
                    operColWidth = Math.max(operColWidth, row.getOperation().length());
                    bytesColWidth = Math.max(bytesColWidth, row.getBytes().length());
                    costColWidth = Math.max(costColWidth, row.getCost().length());
                    cardColWidth = Math.max(cardColWidth, row.getRows().length());
                    timeColWidth = Math.max(timeColWidth, row.getTime().length());
                    rowList.add(row);
                }
            }
            // Width of the id values, used to pad the ids in the plan rows and the predicate output
            int predIndent = idColWidth;
            // Each marker column in use widens the id column by one, plus one for the extra space
            // lPad adds at predIndent + 1; e.g. widest id "12" with only predicate markers gives 2
            // + 1 + 1 = 4, and row 3 renders as "*  3".
            if (hasPred || hasInactivePred) {
                if (hasPred) {
                    idColWidth = idColWidth + 1;
                }
                if (hasInactivePred) {
                    idColWidth = idColWidth + 1;
                }
                idColWidth = idColWidth + 1;
            } else {
                // With no markers, the id indent is at least 2, which together with the floor of 3
                // below lets a one-digit plan fit the "Id" header.
                predIndent = Math.max(idColWidth, 2);
            }

            // Now, figure out the headers
            String idHeader = "Id";
            String operHeader = "Operation";
            String cardHeader = "Rows";
            String bytesHeader = "Bytes";
            String costHeader = "Cost";
            String timeHeader = "Time";

            // So now, figure out the header text
            idColWidth = Math.max(idColWidth, 3);
            operColWidth = Math.max(operColWidth, operHeader.length());
            bytesColWidth = Math.max(bytesColWidth, bytesHeader.length());
            costColWidth = Math.max(costColWidth, costHeader.length());
            cardColWidth = Math.max(cardColWidth, cardHeader.length());
            timeColWidth = Math.max(timeColWidth, timeHeader.length());

            // 18 is the fixed border text of a data row: the leading "|", five " | " separators
            // and the closing " |", so the dashes match the row length whenever no cell outgrows
            // its width.
            int rowLength = idColWidth + operColWidth + bytesColWidth + costColWidth + cardColWidth + timeColWidth + 18;
            // Make the seperator row
            StringBuilder rowSep = new StringBuilder();
            for (int i = 0; i < rowLength; i++) {
                rowSep.append('-');
            }
            // Make the header row
            sb.append(rowSep.toString()).append("\n");
            sb.append("| ");
            sb.append(rPad(idHeader, idColWidth - 1)).append(" | ");
            sb.append(rPad(operHeader, operColWidth)).append(" | ");
            sb.append(rPad(bytesHeader, bytesColWidth)).append(" | ");
            sb.append(rPad(costHeader, costColWidth)).append(" | ");
            sb.append(rPad(cardHeader, cardColWidth)).append(" | ");
            sb.append(rPad(timeHeader, timeColWidth)).append(" |\n");
            sb.append(rowSep.toString()).append("\n");
            // And the plan rows
            for (PlanRowTextOracle row : rowList) {
                sb.append("|");
                // Cost and Card is right justified and so are Bytes and Time
                String colVal = lPad(row.getId(), predIndent + 1);
                if (hasPred) {
                    if (row.getHasPredicate()) {
                        colVal = "*" + colVal;
                    } else {
                        colVal = " " + colVal;
                    }
                }
                if (hasInactivePred) {
                    if (row.isInactive()) {
                        colVal = "-" + colVal;
                    } else {
                        colVal = " " + colVal;
                    }
                }
                sb.append(rPad(colVal, idColWidth));
                sb.append(" | ").append(rPad(row.getOperation(), operColWidth));
                sb.append(" | ").append(lPad(row.getBytes(), bytesColWidth));
                sb.append(" | ").append(lPad(row.getCost(), costColWidth));
                sb.append(" | ").append(lPad(row.getRows(), cardColWidth));
                sb.append(" | ").append(lPad(row.getTime(), timeColWidth));
                sb.append(" |\n");
            }
            sb.append(rowSep.toString()).append("\n");
            // Predicate text wraps at 100 characters; long words stay unbroken because wrap is
            // called with false.
            final int WRAP_WIDTH = 100;
            // Entries print in ascending id order because predMap is a TreeMap.
            if (!predMap.isEmpty()) {
                sb.append("\n\n");
                sb.append("Predicate Information by operation id:").append("\n");
                sb.append(rowSep.toString()).append("\n");
                // Need to create the indent line for the predicate output in column 0
                String indentLine = "\n" + lPad(" ", predIndent + 11);
                for (Map.Entry<Integer, PredicateHolder> pred : predMap.entrySet()) {
                    String predId = lPad(pred.getKey().toString(), predIndent);
                    PredicateHolder holder = pred.getValue();
                    StringBuilder res = new StringBuilder();
                    if (StringUtils.hasText(holder.accessPredicate)) {
                        String aPred = WordUtils.wrap(holder.accessPredicate, WRAP_WIDTH, indentLine, false);
                        res.append("\n").append(predId).append(" - access: ").append(aPred);
                    }
                    if (StringUtils.hasText(holder.filterPredicate)) {
                        // When both predicates exist, the id is printed once and the filter line
                        // is padded with spaces to the same width instead.
                        if (StringUtils.hasText(holder.accessPredicate)) {
                            res.append("\n").append(lPad(" ", predIndent));
                        } else {
                            res.append("\n").append(predId);
                        }
                        String fPred = WordUtils.wrap(holder.filterPredicate, WRAP_WIDTH, indentLine, false);
                        res.append(" - filter: ").append(fPred);
                    }
                    sb.append(res.toString());
                }
            }
            return sb.toString();
        }
    }

    /**
     * Returns nothing: it stores the row's non-blank access and filter texts in predMap under the
     * row id, replacing any earlier entry for that id; a blank value stays null in the holder.
     */
    private void getPredicateText(Map<Integer, PredicateHolder> predMap, OraclePlanRow row) {
        Integer id = row.getId();
        String access = row.getAccessPredicate();
        String filter = row.getFilterPredicate();
        PredicateHolder pred = new PredicateHolder();

        if (StringUtils.hasText(access)) {
            pred.accessPredicate = access;
        }
        if (StringUtils.hasText(filter)) {
            pred.filterPredicate = filter;
        }
        predMap.put(id, pred);
    }

    /**
     * Pads with spaces on the right up to len; commons-lang returns a longer string unchanged, so
     * an oversized cell pushes the rest of its line right.
     */
    private String rPad(String str, int len) {
        return org.apache.commons.lang.StringUtils.rightPad(str, len);
    }

    private String lPad(String str, int len) {
        return org.apache.commons.lang.StringUtils.leftPad(str, len);
    }

    /**
     * Either field may be null; the formatter checks each one with hasText before printing.
     */
    private static class PredicateHolder {
        String accessPredicate;
        String filterPredicate;
    }

}
