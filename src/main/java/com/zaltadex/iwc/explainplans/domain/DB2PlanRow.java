/*
 * Builds DB2 plan rows either from raw text or from operator details, turning positive numeric
 * costs into formatted statistics. Each row is rendered as its text indented by level, followed by
 * its statistics in parentheses.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.text.DecimalFormat;

/**
 * DB2 Plan Row Implementation
 */
public class DB2PlanRow extends AbstractPlanRow {

	
	private static final DecimalFormat REGULAR_DECIMAL_FORMAT;
	private static final DecimalFormat SMALL_DECIMAL_FORMAT;

	static {
		REGULAR_DECIMAL_FORMAT = new DecimalFormat();

		SMALL_DECIMAL_FORMAT = new DecimalFormat();
		// Values below 0.001 get up to nine fraction digits; the default format keeps three, so
		// 0.0005 stays "0.0005" where the default would give "0".
		SMALL_DECIMAL_FORMAT.setMaximumFractionDigits(9);
	}
	
	public DB2PlanRow(int id, int parentId, int level, String rowText) {
		super(id, parentId, level, rowText);
	}

	private static final String DELIMITER = "   ";
	
	public DB2PlanRow(int id, int parentId, String obj_type, String obj_schema, String obj_name, double totalCost, double ioCost, double cpuCost, double firstRowCost, double remoteTotalCost, double buffers, String predicate, double predFactor) {
		
		// The text is the type, then, when a name is present, three spaces, an optional schema
		// plus a space, and the name: "TBSCAN", "S1", "T1" give "TBSCAN   S1 T1". The level stays
		// 0 here until DB2ExplainPlan.addRow sets it.
		StringBuilder rowText = new StringBuilder(obj_type);
		if (StringUtils.hasText(obj_name)) {
			rowText.append(DELIMITER);
			if (StringUtils.hasText(obj_schema)) {
				rowText.append(obj_schema).append(" ");
			}
			rowText.append(obj_name);
		}
		setRowText(rowText.toString());
		setId(id);
		setParentId(parentId);

		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_TOTAL_COST, totalCost);
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_IOCOST, ioCost);
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_CPUCOST, cpuCost);
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_FIRSTROW_COST, firstRowCost);
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_REMOTE_TOTAL_COST, remoteTotalCost);
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_BUFFERS, buffers);
		if (StringUtils.hasText(predicate)) {
			addStatistic(PlanRowStatistic.DB2_PREDICATE, predicate);
		}
		addNumericDB2PlanStatistic(PlanRowStatistic.DB2_PREDICATE_FILTER_FACTOR, predFactor);
	}

	/**
	 * Create a DB2PlanRow with only the total cost statistic and some basic object information
	 * @param id
	 * @param parentId
	 * @param obj_type
	 * @param obj_name
	 * @param totalCost
	 */
	public DB2PlanRow(int id, int parentId, String obj_type, String obj_name, int totalCost) {
		// With a null schema and zero costs, only a positive total cost becomes a statistic.
		this(id, parentId, obj_type, null, obj_name, totalCost, 0, 0, 0, 0, 0, null, 0);
	}

	private void addNumericDB2PlanStatistic(PlanRowStatistic key, double value) {
		// Zero and negative values add no statistic.
		if (value > 0) {
			String formattedValue = value < 0.001 ? SMALL_DECIMAL_FORMAT.format(value) : REGULAR_DECIMAL_FORMAT.format(value);
			addStatistic(key, formattedValue);
		}
	}

	@Override
	String getFormattedRowTextImpl() {
		StringBuilder buf = new StringBuilder();
		// Calculate the level and add spaces
		for (int i = 0; i < getLevel() - 1; i++) {
			buf.append("  ");
		}
		buf.append(getRowText());
		buf.append(getStatisticsDisplayString(" (", ")", " "));
		return buf.toString();
	}

}
