package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.idc.wizard.domain.RepositoryPropertiesFileValidationResult;
import com.zaltadex.idc.wizard.domain.WizardPropertyBean;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.ignite.common.idcstate.IDCState;

/**
 * Services common to all types of wizards.
 */
public interface WizardService {
	
	/**
	 * Gets the property bean for the given activity. If there is no current bean for the
	 * activity, a new one will be saved and bound to the session before returning. If a
	 * transaction is in process, the bean will not be created and <code>null</code> will be
	 * returned. 
	 */
	public WizardPropertyBean getPropertyBean(String activityId);
	
	/**
	 * Last action recorded for the activity.
	 */
	public WizardAction getLastAction(String activityId);
	
	/**
	 * All actions recorded for the activity. getWarnings is the warning-only counterpart.
	 */
	public WizardAction[] getActions(String activityId);
	
	public WarningAction[] getWarnings(String activityId);
	
	/**
	 * Marks the activity done and removes the matching property bean.
	 */
	public void markActivityAsComplete(String activityId);
	
	/**
	 * Cancels an object creation activity, includes removing the property bean
	 * and all actions associated with the given <code>activityId</code>
	 */
	public void cancelActivity(String activityId);
	
	/**
	 * Has the given activity already been completed by the user?
	 */
	public boolean hasCompleted(String activityId);
	
	/**
	 * Repository properties and creation state shared by all wizards.
	 */
	public RepositoryProperties getRepositoryProperties();

	public boolean isRepositoryCreated();
	
	/**
	 * Current IDC state.
	 */
	public IDCState getIDCState();
	
	/**
	 * Tests the SERVER_TYPE in the current properties file against the configured server type.
	 */
	public RepositoryPropertiesFileValidationResult validateRepositoryPropertiesFile();
}
