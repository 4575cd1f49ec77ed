/*
 * Non-terminal wizard action typed WARNING, which WizardActionCollection keeps in a list apart
 * from the main action history.
 */
package com.zaltadex.idc.wizard.domain.actions;

public class WarningAction extends WizardAction
{
	private static final long serialVersionUID = -7230268039842804305L;

	public WarningAction(String description)
	{
		super(description);
	}

	@Override
	public int getActionType()
	{
		return WARNING;
	}

	@Override
	public boolean isLastAction()
	{
		return false;
	}
}
