/*
 * Terminal wizard action for a cancelled activity; its constructor is package-private, so only
 * code in this package, such as WizardActionCollection, can create it.
 */
package com.zaltadex.idc.wizard.domain.actions;

public class CancelledAction extends WizardAction
{
	private static final long serialVersionUID = -4763424976450258371L;
	
	CancelledAction(String description)
	{
		super(description);
	}

	@Override
	public final int getActionType()
	{
		return CANCELLED;
	}

    @Override
    public final boolean isLastAction()
    {
    	return true;
    }
}
