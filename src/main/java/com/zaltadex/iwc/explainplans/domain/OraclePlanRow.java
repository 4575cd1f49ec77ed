/*
 * Represents one Oracle plan operation. It keeps the plan-table columns, a display label built
 * from them, cost, cardinality, bytes and time as inherited statistics, and parent and child links
 * that OracleExplainPlan.addRow sets. The full constructor builds the label and derives inactivity
 * from the parsed remarks. getPlanRowAsText later turns the row into the cell strings that the
 * plan table formatter measures and pads.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.iwc.explainplans.utils.PlanUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.util.StringUtils;

public class OraclePlanRow extends AbstractPlanRow {
    private String operation;
    private String otherTag;
    private String options;
    private String objectOwner;
    private String objectName;
    private String objectType;
    private String optimizer;
    private String accessPredicate;
    private String filterPredicate;
    private String remarks;
    /**
     * Parsed from the remarks constructor argument by PlanUtils; isInactive is derived from it
     * once, in the constructor.
     */
    private Optional<List<PlanRemark>> planRemarks;
    private boolean isInactive;
    /**
     * Set only through the protected setters; childRows stays null until the first child is added.
     */
    private OraclePlanRow parentRow;
    private List<OraclePlanRow> childRows;

    /**
     * Leaves the Oracle-specific fields null and the child list unallocated.
     */
    public OraclePlanRow(int level, int id, int parentId, String rowText) {
        super(level, id, parentId, rowText);
    }

    /**
     * Builds the label in a fixed order: operation, then "*" when otherTag is non-null, options in
     * parentheses, " OF " owner.name, object type, and the optimizer only for id 0; e.g. TABLE
     * ACCESS with options FULL, owner HR and name EMP gives "TABLE ACCESS (FULL) OF HR.EMP".
     */
    public OraclePlanRow(int level, int id, int parentId, String operation, String otherTag, String options, String objectOwner,
            String objectName, String objectType, String optimizer, String cost, String cardinality, String bytes, String time,
            String accessPredicate, String filterPredicate, String remarks) {
        StringBuilder sb = new StringBuilder();
        sb.append(operation);
        if (otherTag != null) {
            sb.append("*");
        }
        if (options != null) {
            sb.append(" (").append(options).append(")");
        }
        if (objectName != null) {
            sb.append(" OF ");
            if (objectOwner != null) {
                sb.append(objectOwner).append(".");
            }
            sb.append(objectName);
        }
        if (objectType != null) {
            sb.append(" (").append(objectType).append(")");
        }
        if ((id == 0) && (optimizer != null)) {
            sb.append(" Optimizer=").append(optimizer);
        }
        setRowText(sb.toString());
        setLevel(level);
        setId(id);
        setParentId(parentId);
        this.operation = operation;
        this.otherTag = otherTag;
        this.options = options;
        this.objectOwner = objectOwner;
        this.objectName = objectName;
        this.objectType = objectType;
        this.optimizer = optimizer;
        this.accessPredicate = accessPredicate;
        this.filterPredicate = filterPredicate;
        this.planRemarks = PlanUtils.getRemarksList(remarks);
        this.isInactive = PlanUtils.isSkippedPlanStep(this.planRemarks);
        // Stored under the Oracle keys, whose display names getPlanRowAsText later matches.
        addStatistic(PlanRowStatistic.ORACLE_COST, cost);
        addStatistic(PlanRowStatistic.ORACLE_CARDINALITY, cardinality);
        addStatistic(PlanRowStatistic.ORACLE_BYTES, bytes);
        addStatistic(PlanRowStatistic.ORACLE_TIME, time);
    }

    /**
     * @return the parentRow
     */
    public OraclePlanRow getParent() {
        return this.parentRow;
    }

    /**
     * @param parentRow
     *            the parentRow to set
     */
    protected void setParent(OraclePlanRow parentRow) {
        this.parentRow = parentRow;
    }

    /**
     * @return the childRows
     */
    public Collection<OraclePlanRow> getChildren() {
        // Returns an empty list rather than null before any child exists; the returned view cannot
        // be modified.
        if (childRows != null) {
            return Collections.unmodifiableList(this.childRows);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Allocates the list lazily; children keep insertion order, and adding the same row twice
     * lists it twice.
     */
    protected void addChild(OraclePlanRow childRow) {
        if (this.childRows == null) {
            this.childRows = new ArrayList<OraclePlanRow>();
        }
        this.childRows.add(childRow);
    }

    @Override
    public String getFormattedRowTextImpl() {
        StringBuilder sb = new StringBuilder();
        // Indents by level - 1 spaces, so levels 1 and below get no indent and level 3 gets two
        // spaces.
        for (int i = 0; i < getLevel() - 1; i++) {
            sb.append(" ");
        }
        sb.append(this.getRowText());
        sb.append(this.getStatisticsDisplayString(" (", ")", " "));
        return sb.toString();
    }

    public String getOperation() {
        return operation;
    }

    public String getOtherTag() {
        return otherTag;
    }

    public String getOptions() {
        return options;
    }

    public String getObjectOwner() {
        return objectOwner;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getOptimizer() {
        return optimizer;
    }

    public String getAccessPredicate() {
        return accessPredicate;
    }

    public String getFilterPredicate() {
        return filterPredicate;
    }

    /**
     * Counts a predicate only when it has non-whitespace text, so blank strings do not mark the
     * row.
     */
    public boolean getRowHasPredicates() {
        return (StringUtils.hasText(accessPredicate) || StringUtils.hasText(filterPredicate));
    }

    public boolean isInactive() {
        return isInactive;
    }

    public String getCost() {
        return getRowStatistic(PlanRowStatistic.ORACLE_COST);
    }

    public String getCardinality() {
        return getRowStatistic(PlanRowStatistic.ORACLE_CARDINALITY);
    }

    public String getBytes() {
        return getRowStatistic(PlanRowStatistic.ORACLE_BYTES);
    }

    public String getTime() {
        return getRowStatistic(PlanRowStatistic.ORACLE_TIME);
    }

    public String getRemarks() {
        return this.remarks;
    }

    public Optional<List<PlanRemark>> getPlanRemarks() {
        return this.planRemarks;
    }

    /**
     * Uses the same indentation as getFormattedRowTextImpl but without the statistics suffix; the
     * statistics are routed to separate cells instead.
     */
    public PlanRowTextOracle getPlanRowAsText() {
        PlanRowTextOracle row = new PlanRowTextOracle();
        row.setId(String.valueOf(getId()));
        row.setHasPredicate(getRowHasPredicates());
        row.setInactive(isInactive());

        StringBuilder planText = new StringBuilder();
        for (int i = 0; i < getLevel() - 1; i++) {
            planText.append(" ");
        }
        planText.append(this.getRowText());
        row.setOperation(planText.toString());

        Map<PlanRowStatistic, String> stats = getRowStatisticsMap();
        if (stats != null && !stats.isEmpty()) {
            for (Map.Entry<PlanRowStatistic, String> stat : stats.entrySet()) {
                PlanRowStatistic statistic = stat.getKey();
                String value = stat.getValue();
                // Matching is by display name, so Cardinality fills the Rows cell and any other
                // name is ignored; renaming a display name in PlanRowStatistic drops its column
                // here.
                switch (statistic.getDisplayName()) {
                case "Cost":
                    row.setCost(value);
                    break;
                case "Cardinality":
                    row.setRows(value);
                    break;
                case "Bytes":
                    row.setBytes(value);
                    break;
                case "Time":
                    row.setTime(value);
                    break;
                default:
                    break;
                }
            }
        }
        return row;
    }
}
