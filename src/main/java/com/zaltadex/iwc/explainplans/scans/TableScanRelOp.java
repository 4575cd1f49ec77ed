package com.zaltadex.iwc.explainplans.scans;

import com.zaltadex.iwc.explainplans.domain.PlanRowStatistic;

import java.util.Map;

/**
 * This class encapsulates a table scan item in a Microsoft SQL Server True Plan.
 *
 */
public class TableScanRelOp extends TableScan {

    /**
     * Instantiates a new table scan rel op.
     *
     * @param nodeId the node id
     * @param predicate the predicate
     * @param statsMap the map of additional statistics
     */
    public TableScanRelOp(int nodeId, String predicate, Map<PlanRowStatistic,String> statsMap) {
        // The RelOp NodeId becomes the base index and the built scan text becomes the base text;
        // no separate fields are kept.
        super(nodeId, predicate, statsMap);
    }

    /**
     * Gets the node id.
     *
     * @return the node id
     */
    public int getNodeId() {
        return getIndex();
    }

    /**
     * Gets the predicate.
     *
     * @return the predicate
     */
    public String getPredicate() {
        return getText();
    }
}
