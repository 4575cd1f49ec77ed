/*
 * Spring Web Flow action methods for the wizard's entry menu, sharing one BaseMenuData form object
 * and the flow-scope entry "returnValue". getRepositoryState runs first: it cleans the requested
 * return address, asks the repository service for its state, records in the form whether a
 * repository exists and which numbered action was chosen, and checks the user through a guid.
 * getTarget then turns that form state into a named event, so it depends on getRepositoryState
 * having filled repositoryCreated and actionId. iwcRedirectSetup builds an absolute URL from the
 * current request's scheme, host and port plus the chosen path, and stores it in flow scope under
 * "url".
 */
package com.zaltadex.idc.wizard.action;

import com.zaltadex.idc.wizard.command.BaseMenuData;
import com.zaltadex.idc.wizard.command.WizardReturn;
import com.zaltadex.idc.wizard.services.RepositoryCreationService;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.core.collection.MutableAttributeMap;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class BaseMenuAction extends WizardFormAction {

	private static final String MAIN_RETURN_ADDRESS = "/iwc/main.iwc";
	private static final String DEFAULT_RETURN_ADDRESS = "/iwc/ng/options";
	/**
	 * This service is injected through the setter, and getRepositoryState calls getIDCState on it,
	 * so it must be set before the flow runs.
	 */
	private RepositoryCreationService repositoryCreationService;

	@Override
	protected String getWizardFamily() {
		return labels.getString("html.help.family.baseMenu");
	}
	
	public Event getRepositoryState(RequestContext context) throws Exception {
		BaseMenuData formObject = (BaseMenuData) getFormObject(context);
		RepositoryCreationService repositoryCreationService = getRepositoryCreationService();

		ParameterMap requestParameters = context.getRequestParameters();
        String guid = requestParameters.get("guid");

        String returnAddress = requestParameters.get("returnAddress");
        if (StringUtils.isEmpty( returnAddress)
        		|| (!"main".equals(returnAddress) && !returnAddress.startsWith("/"))) {
        	returnAddress = DEFAULT_RETURN_ADDRESS;
        }
        formObject.setReturnAddress(returnAddress);
        
		IDCState idcState = repositoryCreationService.getIDCState();
		switch (idcState) {
		// With no repository the action id is set to 1, but getTarget ignores it and returns
		// "create" because repositoryCreated is false.
		case NO_REPOSITORY:
			formObject.setRepositoryCreated(false);
			formObject.setActionId(1);
			return success();
		case STARTED:
			formObject.setRepositoryCreated(true);
			String action = requestParameters.get("action");
			if (!StringUtils.isEmpty(action)) {
				// A non-numeric action parameter such as "abc" makes the Integer constructor throw
				// NumberFormatException, which propagates out of this method.
				Integer actionId = new Integer(action);
				formObject.setActionId(actionId);
			}
			
			// If no action parameter was given and none was stored before, actionId is null and
			// the result is error. validateUserInfo may also place a new WizardReturn in flow
			// scope as a side effect.
			if (formObject.getActionId() == null || !validateUserInfo(context, guid)) {
				return error();
			}
 			return success();
		case REPO_MIGRATION_REQUIRED:
		case REPO_MIGRATION_IN_PROGRESS:
		case REPO_MIGRATION_COMPLETED:
		case REPO_MIGRATION_FAILED:
			formObject.setRepositoryCreated(true);
			// In every migration state the return address is forced to the main page, whatever the
			// request asked for.
			formObject.setReturnAddress(MAIN_RETURN_ADDRESS);
			if (!validateUserInfo(context, guid)) {
				// Breaking out of the switch falls through to the error() after it, so an
				// unvalidated user never reaches "upgrading".
				break;
			}
            return result("upgrading");
		default: // pending or any error
			return error();
		}
		
        return error();
	}
	
	public Event getTarget(RequestContext context) throws Exception {
		BaseMenuData formObject = (BaseMenuData) getFormObject(context);
		
		if ( formObject.isRepositoryCreated()) {
			// Switching on the Integer unboxes it, so a null actionId throws NullPointerException.
			// Ids outside 1 to 4 leave the switch and return error.
			switch (formObject.getActionId()) {
			case 1:
				return result("register");
			case 2:
				return result("unregister");
			case 3:
				return result("repoint");
			case 4:
				return result("upgrading");
			}
		} else { // create repository
			return result("create");
		}
		
		return error();
	}
	
	public Event iwcRedirectSetup(RequestContext context) throws Exception {
		BaseMenuData formObject = (BaseMenuData) getFormObject(context);
		
		// builds the URL for returning to IWC
		MutableAttributeMap flowScope = context.getFlowScope();
		ServletExternalContext externalContext = (ServletExternalContext) context.getExternalContext();
		// When returnValue is absent, the else branch below uses only the stored return address
		// and never appends a guid.
		WizardReturn wr = (WizardReturn) flowScope.get("returnValue");
		HttpServletRequest nativeRequest = (HttpServletRequest) externalContext.getNativeRequest();
		StringBuilder builder = new StringBuilder();
		builder.append(nativeRequest.getScheme());
		builder.append("://");
		builder.append(nativeRequest.getServerName());
		builder.append(':');
		builder.append(nativeRequest.getServerPort());
		
		// without a return value, go back to the stored return address
		if (wr != null) {
			// The guid is added only for the always-main case or a custom return path. The "main"
			// and "options" returns drop it.
			boolean useGuid = true;
			if (wr.isAlwaysReturnToMain()) {
				builder.append(MAIN_RETURN_ADDRESS);
			} else {
				String returnAddress = formObject.getReturnAddress(); // where the user has come from
				if ("main".equals(returnAddress)) {
					builder.append(MAIN_RETURN_ADDRESS);
					useGuid = false;
				} else
				if ((returnAddress != null) && (returnAddress.contains("options"))) {
					builder.append(DEFAULT_RETURN_ADDRESS);
					useGuid = false;
				} else {
					builder.append( returnAddress);
				}
			}

			if (useGuid) {
				String[] user = wr.getUser();
				if (user != null) {
					String guid = IDCStateProviderService.addCurrentUser(user); // registers the user and returns its guid
					// The guid becomes the query string of the built address, and it is appended
					// only when the WizardReturn carries a user.
					builder.append("?guid=");
					builder.append(guid);
				}
			}
		} else {
			String returnAddress = formObject.getReturnAddress();
			// Without a WizardReturn, "main" maps to the main page and any other stored address is
			// appended unchanged.
			builder.append("main".equals(returnAddress) ? MAIN_RETURN_ADDRESS : returnAddress);
		}
		flowScope.put("url",builder.toString());
		return success();
	}

	public Event skipWelcome (RequestContext context) {
		MutableAttributeMap flowScope = context.getFlowScope();
		WizardReturn wr = (WizardReturn) flowScope.get("returnValue");
		// This method needs returnValue to be present in flow scope. If it is missing, calling
		// setUseWelcome on null throws NullPointerException.
		wr.setUseWelcome(false);
		flowScope.put("returnValue", wr);
		return success();
	}
	
	public RepositoryCreationService getRepositoryCreationService() {
		return repositoryCreationService;
	}

	public void setRepositoryCreationService(RepositoryCreationService repositoryCreationService) {
		this.repositoryCreationService = repositoryCreationService;
	}

	/**
	 * If flow scope holds no WizardReturn, this method looks up the user for the guid and, when
	 * one is found, stores a new WizardReturn(user, true) so later steps such as iwcRedirectSetup
	 * can use it. A null or unknown guid returns false. If a WizardReturn already exists, the
	 * result depends only on whether it has a user.
	 */
	private boolean validateUserInfo ( RequestContext context, String guid) {
		MutableAttributeMap flowScope = context.getFlowScope();
		WizardReturn wr = (WizardReturn) flowScope.get("returnValue");
		if ( wr == null) {
			String[] currentUser = null;
			if (guid != null) {
				currentUser = IDCStateProviderService.getCurrentUser(guid);
			}
			if ( currentUser != null) {
				WizardReturn returnValue = new WizardReturn(currentUser, true);
				flowScope.put("returnValue", returnValue);
				return true;
			} else {
				return false;
			}
		}
		
		if ( wr.getUser() == null) { // user not yet set up
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the current event's id, or null when either the context or its current event is
	 * null.
	 */
	private String getCurrentEventId( RequestContext context) {
		if ( context != null) {
			if ( context.getCurrentEvent() != null) {
				return context.getCurrentEvent().getId();
			}
		}
		
		return null;
	}
	
	/**
	 * The override is empty, so no derived form state is reset for this action.
	 */
	@Override
	public void resetDerived(RequestContext paramRequestContext) {
	}
}
