/*
 * Terminal wizard action for a failure, keeping the throwable that caused it so its text and stack
 * trace can be shown.
 */
package com.zaltadex.idc.wizard.domain.actions;

import com.zaltadex.idc.util.Utils;

public class FailedAction extends WizardAction
{
	private static final long serialVersionUID = 1589069156309858194L;
	
	private Throwable cause;
	
	public FailedAction(String description, Throwable cause)
	{
		super(description);
		this.cause = cause;
	}

	@Override
	public final int getActionType()
	{
		return FAILED;
	}
	
	public Throwable getFailureException()
	{
		return this.cause;
	}
	
	@Override
    public final boolean isLastAction()
    {
    	return true;
    }    
	
	/**
	 * Appends a space and the cause's toString; with a null cause the result still ends in that
	 * space, e.g. "Load failed ".
	 */
	@Override
	public String getDescription()
    {
        String causeText = "";
        if (cause != null)
            causeText = cause.toString();
        return super.getDescription() + " " + causeText;
    }
	
    /**
     * Gives the description as passed in, without the appended cause text.
     */
    public String getOriginalDescription()
    {
        return super.getDescription();
    }
    
    /**
     * Empty string when no cause was given, otherwise the trace rendered by Utils.
     */
    public String getStackTrace()
    {
        if (cause != null)
        {
            return Utils.getStackTrace(cause);
        }
        else
            return "";
    }
}
