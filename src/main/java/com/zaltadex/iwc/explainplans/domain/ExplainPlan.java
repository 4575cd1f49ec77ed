/*
 * Read-only view of a plan: existence, hash, rows and formatted text.
 */
package com.zaltadex.iwc.explainplans.domain;

public interface ExplainPlan {

	public boolean getPlanExists();

	public String getPlanHash();

	public PlanRow[] getPlanRows();

	public String getFormattedPlanText();

}
