package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps its own id-to-row map beside the inherited one so it can set row depths and merge rows
 * that repeat an operator id. Every row passed in must be a DB2PlanRow.
 */
public class DB2ExplainPlan extends AbstractExplainPlan {

	private Map<Integer, DB2PlanRow> rowMap = new HashMap<Integer, DB2PlanRow>();

	@Override
	public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText) {
		return new DB2PlanRow(id, parentId, level, rowText);
	}
	
	@Override
	public void addRow(PlanRow planRow) {
		DB2PlanRow row = (DB2PlanRow) planRow;
		Integer operatorId = row.getId();

		DB2PlanRow existingOperator = rowMap.get(operatorId);

		// For the first row with an id, the level is the parent's level plus one when that parent
		// was already added, else 1, so parents must come before children. Example: a parent at
		// level 1 gives its child level 2.
		if (existingOperator == null) {
			rowMap.put(row.getId(), row);
			if (row.getParentId() > 0) {
				DB2PlanRow parent = rowMap.get(row.getParentId());
				if (parent != null) {
					row.setLevel(parent.getLevel() + 1);
				} else {
					row.setLevel(1);
				}
			} else {
				row.setLevel(1);
			}
	
			super.addRow(row);
		} else {
			//
			// Multiple predicates for the same operator are merged with commas
			//
			String existingPred = existingOperator.getRowStatistic(PlanRowStatistic.DB2_PREDICATE);
			String rowPred = row.getRowStatistic(PlanRowStatistic.DB2_PREDICATE);
			String mergedPreds = null;
			// For a repeated id the predicates are merged: "A" and "B" give "A,B"; none and "B"
			// give ",B"; "A" and none stay "A"; neither gives null, which removes the statistic.
			if (StringUtils.hasText(existingPred) || StringUtils.hasText(rowPred)) {
				if (StringUtils.hasText(existingPred)) {
					mergedPreds = existingPred;
				} else {
					mergedPreds = "";
				}
				if (StringUtils.hasText(rowPred)) {
					mergedPreds += "," + rowPred;
				}
			}
			existingOperator.addStatistic(PlanRowStatistic.DB2_PREDICATE, mergedPreds);
		}
	}

	@Override
	public String getNoPlanTextComment() {
		return "The database did not provide an Explain Plan for this SQL.";
	}

}
