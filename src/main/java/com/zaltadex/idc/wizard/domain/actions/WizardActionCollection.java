/*
 * Records the progress of one wizard activity, identified by an id, as an ordered list of actions
 * plus a separate list of distinct warnings. The convenience adders build the concrete action
 * types and pass them to the synchronized addAction, and the getters return array copies so
 * callers can iterate without holding the lock.
 */
package com.zaltadex.idc.wizard.domain.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of WizardActions
 */
public class WizardActionCollection
{
	public WizardActionCollection(String activityId)
	{
		this.activityId = activityId;
		actionItems = new ArrayList<>();
		warningItems = new ArrayList<>();
	}

	public String getActivityId()
	{
		return this.activityId;
	}

	/**
	 * A description equal to one already stored is ignored, so each warning text is kept once; a
	 * null description never matches, so repeated nulls each add an entry.
	 */
	public void addWarningAction(String description)
	{
		for(WarningAction action : this.warningItems)
		{
			if(action.getDescription() != null && action.getDescription().equals(description))
			{
				return;  // skip duplicate warnings
			}
		}
		warningItems.add(new WarningAction(description));
	}

	public void addInProgressAction(String description)
	{
		addAction(new InProcessAction(description));
	}
	
	public void addCancelledAction(String description)
	{
		addAction(new CancelledAction(description));
	}

	public void addCompletedAction(String description)
	{
		addAction(new CompletedAction(description));
	}
	
	public void addFailedAction(String description, Throwable cause)
	{
		addAction(new FailedAction(description, cause));
	}
	
	public synchronized void addAction(WizardAction action)
	{
		actionItems.add(action);
	}

	public synchronized WizardAction getLastAction()
	{
		int size = actionItems.size();
		// Null when no action has been added yet.
		return size > 0 ? actionItems.get(size - 1) : null;
	}

	public synchronized WizardAction[] getActions()
	{
		return actionItems.toArray(new WizardAction[actionItems.size()]);
	}
	
	public synchronized WarningAction[] getWarnings()
	{
		return warningItems.toArray(new WarningAction[warningItems.size()]);
	}

	private String activityId;
    private List<WizardAction> actionItems;
    private List<WarningAction> warningItems;
}
