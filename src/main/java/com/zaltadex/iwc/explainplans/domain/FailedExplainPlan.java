/*
 * Stands for a failed explain: its text is "Plan error: " plus the appended message pieces, and it
 * reports as existing while having no rows. Adding rows throws. The hash comes from the message
 * and is cached by getPlanHash on its first call, so pieces appended after that do not change it.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

public class FailedExplainPlan extends AbstractExplainPlan {

	private StringBuffer errorMessageBuffer = new StringBuffer();

	public void addErrorMessagePiece(String errorMessagePiece) {
		errorMessageBuffer.append(errorMessagePiece);
	}
	
	@Override
	public void addRow(PlanRow row) {
		throw new UnsupportedOperationException("PlanRows cannot be added to FailedExplainPlan");
	}

	@Override
	public AbstractPlanRow getPlanRowObject(int id, int parentId, int level, String rowText) {
		throw new UnsupportedOperationException("PlanRows not suppported by FailedExplainPlan");
	}

	@Override
	public String getFormattedPlanText() {
		return "Plan error: " + errorMessageBuffer.toString();
	}

	@Override
	public boolean getPlanExists() {
		return true;
	}

	@Override
	protected String buildPlanHash() {
		// Build the planString
		StringBuilder buf = new StringBuilder();
		buf.append(errorMessageBuffer.toString());

		return String.valueOf(StringUtils.hashCode64(buf.toString()));
	}
	
	@Override
	public PlanRow[] getPlanRows() {
		return new PlanRow[0];
	}

	@Override
	public String getNoPlanTextComment() {
		//N/a
		return null;
	}
	
}
