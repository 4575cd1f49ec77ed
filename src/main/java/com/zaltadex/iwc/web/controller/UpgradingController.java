/*
 * Serves the upgrade page and answers its status polls, but only while the system is upgrading or
 * its state is IDC_CHECK_COMPLETE; in any other state it redirects to main.iwc. A plain request
 * renders the upgrading view with an empty model. A request whose action parameter is 99 gets a
 * short plain-text reply written straight to the response. The reply is waiting plus the last
 * migration action's description while the state calls for waiting, and complete once wait reports
 * false.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.repo.migration.service.RepositoryMigrationService;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.web.servlet.view.RedirectView;

public class UpgradingController implements Controller {

	private static final String ACTION_UPGRADE_APPROVED = "99";

	/**
	 * Injected through the setter below and read only when a waiting reply is built.
	 */
	private RepositoryMigrationService repositoryMigrationService;
	
	public void setRepositoryMigrationService(
            final RepositoryMigrationService repositoryMigrationService) {
        this.repositoryMigrationService = repositoryMigrationService;
    }

    public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response)
			throws Exception {
		final Map model = new HashMap();

		final IDCState idcState = IDCStateProviderService.getState();

		// If the system is neither upgrading nor past the IDC check, redirect to main.iwc
    	if (!idcState.isUpgrading() && IDCState.IDC_CHECK_COMPLETE != idcState) {
    		return new ModelAndView(new RedirectView("main.iwc"));
    	}

		final String action = request.getParameter("action");
		if (StringUtils.isNotEmpty(action) && ACTION_UPGRADE_APPROVED.equals(action)) {
			// A failed migration also gets the complete reply, because wait returns false for
			// REPO_MIGRATION_FAILED as well as for STARTED.
			if (wait(idcState)) {
				return upgradeWaiting(response);
			} else {
				return upgradeComplete(response);
			}
		}

		// Any other action value, or none, falls through to the page itself.
		return new ModelAndView("upgrading", model);
	}

	/**
	 * Returns false only for STARTED and REPO_MIGRATION_FAILED; every other state, including
	 * IDC_CHECK_COMPLETE, means keep waiting.
	 */
	private boolean wait(final IDCState idcState) {
		boolean result = true;
		if (idcState == IDCState.STARTED || idcState == IDCState.REPO_MIGRATION_FAILED) {
			result = false;
		}
		return result;
	}

    private ModelAndView upgradeWaiting(final HttpServletResponse response)
            throws IOException {
        final StringBuilder jsonBuilder = new StringBuilder();
        // The reply is pipe-separated text rather than JSON: with a last action described as
        // Copying data... the body becomes waiting|99 (Copying data)|99, and with no description
        // it is waiting|99|99.
        jsonBuilder.append("waiting").append("|99");

        final String upgradeStatus = getUpgradeStatus();
        jsonBuilder.append(upgradeStatus).append("|99");

        response.setCharacterEncoding("UTF-8");
        final PrintWriter out = response.getWriter();
        out.write(jsonBuilder.toString());
        out.flush();
        // Returning null tells Spring MVC that the response has already been written here, so no
        // view is rendered.
        return null;
    }

    private ModelAndView upgradeComplete(final HttpServletResponse response)
            throws IOException {
        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("complete").append("|99");

        response.setCharacterEncoding("UTF-8");
        final PrintWriter out = response.getWriter();
        out.write(jsonBuilder.toString());
        out.flush();
        return null;
    }
    
    /**
     * Builds " (description)" from the last wizard action, or returns an empty string when there
     * is no action, the description is empty, or the lookup throws.
     */
    private String getUpgradeStatus() {

        final StringBuilder status = new StringBuilder();

        try {

            final WizardAction action = repositoryMigrationService.getLastAction(null);
            if (action != null) {
                String description = action.getDescription();
                if (StringUtils.isNotEmpty(description)) {
                    status.append(" (");
                    
                    //Truncate trailing '.' characters of the message
                    while (description != null && description.endsWith(".")) {
                        // The last dot is the final character on each pass, so each pass drops one
                        // dot: Done... becomes Done, and a description made only of dots becomes
                        // empty, which gives " ()".
                        description = description.substring(0, description.lastIndexOf("."));
                    }
                    
                    status.append(description);
                    status.append(")");
                }
            }

        } catch (Exception e) {
            //Ignore failures; return whatever status was built so far
        }
        
        return status.toString();
    }
}
