/*
 * Holds one historical plan period for a SQL hash on a monitored database: its plan hash, an error
 * flag, start and end times, and optional schema and database dimensions. getDescription combines
 * these into a display label.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.sampling.PlanDimension;

public class HistoricalPlanSample {

	private MonitoredDatabase database;
	
	private String sqlHash;
	
	private String planHash;
	
	private boolean isError;
	
	private PlanDimension planSchema;
	
	private PlanDimension planDatabase;

	private long startTime;
	
	private long endTime;
	
	private String formattedStartTime;
	
	private String formattedEndTime;

	public HistoricalPlanSample(MonitoredDatabase databse, String sqlHash) {
		this.database = databse;
		this.sqlHash = sqlHash;
	}

	public MonitoredDatabase getMonitoredDatabase() {
		return database;
	}
	
	public String getSqlHash() {
		return sqlHash;
	}

	public String getPlanHash() {
		return planHash;
	}
	
	public void setPlanHash(String planHash) {
		this.planHash = planHash;
	}

	public long getStartTime() {
		return startTime;
	}

	public String getFormattedStartDate() {
		return formattedStartTime;
	}

	/**
	 * The raw time and its display string are set together; getDescription uses only the display
	 * strings.
	 */
	public void setStartTime(long startTime, String formattedStartTime) {
		this.startTime = startTime;
		this.formattedStartTime = formattedStartTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public String getFormattedEndDate() {
		return formattedEndTime;
	}

	public void setEndTime(long endTime, String formattedEndTime) {
		this.endTime = endTime;
		this.formattedEndTime = formattedEndTime;
	}

	public boolean isError() {
		return isError;
	}

	public void setError(boolean isError) {
		this.isError = isError;
	}
	
	public void setPlanSchema(PlanDimension planSchema) {
		this.planSchema = planSchema;
	}
	
	public PlanDimension getPlanSchema() {
		return planSchema;
	}

	/**
	 * Each name and id getter returns null when its dimension is unset.
	 */
	public String getPlanSchemaName() {
		return planSchema != null ? planSchema.getName() : null;
	}

	public String getPlanSchemaId() {
		return planSchema != null ? planSchema.getId() : null;
	}
	
	public void setPlanDatabase(PlanDimension planDatabase) {
		this.planDatabase = planDatabase;
	}
	
	public PlanDimension getPlanDatabase() {
		return planDatabase;
	}

	public String getPlanDatabaseName() {
		return planDatabase != null ? planDatabase.getName() : null;
	}

	public String getPlanDatabaseId() {
		return planDatabase != null ? planDatabase.getId() : null;
	}

	
	/**
	 * Example: an error sample with schema s and database d reads "Plan Error from X to Y (run as
	 * s in d)". With only a database it reads "Plan from X to Y (run in d)", and with neither
	 * there is no parenthesis. Unset display times print as null.
	 */
	public String getDescription() {
		StringBuilder b = new StringBuilder(128);
		if (isError) {
			b.append("Plan Error");
		} else {
			b.append("Plan");
		}
		b.append(" from ").append(getFormattedStartDate()).append(" to ").append(getFormattedEndDate());
		
		if (planSchema != null) {
			b.append(" (run as ").append(planSchema.getName());
			if (planDatabase != null) {
				b.append(" in ").append(planDatabase.getName());
			}
			b.append(")");
		} else if (planDatabase != null) {
			b.append(" (run in ").append(planDatabase.getName()).append(")");
		}
		return b.toString();
	}

}
