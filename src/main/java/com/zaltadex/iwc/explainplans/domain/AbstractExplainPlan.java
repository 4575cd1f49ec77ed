package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public abstract class AbstractExplainPlan implements ExplainPlan {

	private String planHash;
	/**
	 * Insertion order is kept, and a row added with an existing id replaces the earlier one.
	 */
	protected Map<Integer, PlanRow> planRowMap = new LinkedHashMap<Integer, PlanRow>();

	/**
	 * Factory method returning the ExplainPlan instance for a given database type
	 */
	public static AbstractExplainPlan getExplainPlanInstance(DatabaseType dbType) {
		if (dbType == null) {
			throw new IllegalArgumentException("Null database type");
		}
		switch (dbType) {
			case ORACLE:
				return new OracleExplainPlan();
			case SYBASE:
				return new SybaseQueryPlan();
			case SQLSERVER:
				return new SQLServerExecutionPlan();
			case DB2:
				return new DB2ExplainPlan();
			case MYSQL:
				// MySQL and MariaDB have no historical plan type and are rejected here.
				throw new IllegalArgumentException("Historical plans are not supported for MySQL");
			case MARIADB:
				throw new IllegalArgumentException("Historical plans are not supported for MARIADB");
			case POSTGRESQL:
				return new PostgreSqlExplainPlan();
			default:
				throw new IllegalArgumentException("Unknown database type [" + dbType + "]");
		}
	}

	/**
	 * Add a plan line based on the minimal generic parameters
	 * 
	 * @param id - Plan row id
	 * @param parentId - Parent Plan row id
	 * @param level - Plan row depth or level
	 * @param rowText - Plan text of the row
	 * @param statisticMap - Map of key/value statistics for the plan row
	 */
	public final void addRow(int id, int parentId, int level, String rowText, Map<PlanRowStatistic, String> statisticMap) {
		AbstractPlanRow row = getPlanRowObject(id, parentId, level, rowText);
		// A null or empty statistic map adds the row with no statistics.
		if (statisticMap != null && !statisticMap.isEmpty()) {
			for (Map.Entry<PlanRowStatistic, String> entry : statisticMap.entrySet()) {
				row.addStatistic(entry.getKey(), entry.getValue());
			}
		}
		addRow(row);
	}

	/**
	 * Returns the database specific subclass of AbstractPlanRow
	 */
	protected abstract AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText);

	/**
	 * Add a plan row that was parsed separately
	 * @param row
	 */
	public void addRow(PlanRow row) {
		planRowMap.put(row.getId(), row);
	}

	@Override
	public boolean getPlanExists() {
		return !planRowMap.isEmpty();
	}

	/**
	 * Internal getter for PlanRow by id
	 * 
	 * @param planRowId
	 * @return
	 */
	protected PlanRow getPlanRowById(Integer planRowId) {
		return planRowMap.get(planRowId);
	}

	/**
	 * Sets an explicit planHash instead of building one from the rows
	 * @param planHash
	 */
	public void setPlanHash(String planHash) {
		this.planHash = planHash;
	}

	@Override
	public String getPlanHash() {
		if (planHash == null) {
			// The hash is computed once and cached, so rows added afterwards do not change it
			// unless setPlanHash is called.
			planHash = buildPlanHash();
		}

		return planHash;
	}

	protected String buildPlanHash() {
		// Build the planString
		StringBuilder buf = new StringBuilder();
		for (PlanRow row : planRowMap.values()) {
			// Level followed by text for each row, e.g. "1SELECT2SCAN", is hashed to a 64-bit
			// value.
			buf.append(row.getLevel()).append(row.getRowText());
		}

		return String.valueOf(StringUtils.hashCode64(buf.toString()));
	}

	@Override
	public PlanRow[] getPlanRows() {
		return planRowMap.values().toArray(new PlanRow[planRowMap.size()]);
	}

	@Override
	public String getFormattedPlanText() {
		if (getPlanExists()) {
			StringJoiner planLines = new StringJoiner("\n");
			
			// All rows are printed in id order rather than insertion order.
			for (PlanRow row : new TreeMap<Integer, PlanRow>(planRowMap).values()) {
				if (row != null) {
					planLines.add(row.getFormattedRowText());
				}
			}
			return planLines.toString();
		} else {
			return getNoPlanTextComment();
		}
	}

	abstract public String getNoPlanTextComment();

}
