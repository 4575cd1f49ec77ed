/*
 * Non-terminal wizard action for a step still running, typed IN_PROGRESS; its package-private
 * constructor limits creation to code in this package.
 */
package com.zaltadex.idc.wizard.domain.actions;

public class InProcessAction extends WizardAction
{
	private static final long serialVersionUID = -6139542950403644462L;

	InProcessAction(String description)
	{
		super(description);
	}

	@Override
	public int getActionType()
	{
		return IN_PROGRESS;
	}

    @Override
    public final boolean isLastAction()
    {
    	return false;
    }
}
