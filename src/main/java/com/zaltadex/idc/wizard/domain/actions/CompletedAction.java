/*
 * Terminal wizard action for a completed activity, typed COMPLETED; unlike the cancelled variant,
 * its public constructor lets any package create one.
 */
package com.zaltadex.idc.wizard.domain.actions;

public class CompletedAction extends WizardAction
{
	private static final long serialVersionUID = 8878527072693919072L;

	public CompletedAction(String description)
	{
		super(description);
	}

	@Override
	public final int getActionType()
	{
		return COMPLETED;
	}
	
    @Override
    public final boolean isLastAction()
    {
    	return true;
    }    
}
