/*
 * Purges repository log records up to and including a posted day. A POST from an authenticated
 * session gets the repository, parses the date parameter and asks the injected log service to
 * purge. Any other method gets status 405, and an expired session gets an error. Every outcome
 * renders the injected purge view, with an "err" entry whenever something failed.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.web.utils.WebTimeUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 *
 * The PurgeLogController manages log table purge actions.
 *
 */
public class PurgeLogController extends AbstractRepoController {

    // The action purge view.

    View purgeView;

    // The repository log service.

    private RepositoryLogService logService;

    /**
     *
     * The setter.
     *
     */
    public void setRepositoryLogService(RepositoryLogService service) {
        // The service that performs the purge; it must be set before a valid POST arrives.
        logService = service;
    }

    /**
     *
     * The setter.
     *
     */
    public void setView(View view) {
        // The single view rendered for every outcome of handleRequest.
        purgeView = view;
    }

    /**
     * The controller handler
     *
     * @param request  The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @return The ModelAndView object.
     * @throws Exception When a bad thing happens.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Repository repo;

        String message;

        // extract the parameters

        String date = request.getParameter("date");

        logger.debug("Date: {}", date);

        // A plain map rather than the shared model map; it carries only the err entry.
        Map<String, Object> model = new HashMap<>();

        // Verify login.

        if (SecurityUtils.isAuthenticated()) {
        	// Only POST may purge. Any other method gets 405 and an error without the repository
        	// being touched.
        	if (isPost(request)) {
	            try {
	                repo = getRepository();
	                long dateConverted = WebTimeUtils.parseDate(date);
	                // A non-positive result marks a date that cannot be used. The limit adds one
	                // day less one second to the parsed value. For a day starting at D ms, the
	                // purge runs up to D + 86,400,000 − 1,000 ms, the last whole second of that
	                // day.
	                if (dateConverted > 0) {
	                	// Delete all records in the date period - add the day.
	                    logService.purgeRepositoryLog(repo, dateConverted + 86400000L - 1000L);
	                } else {
	                    message = getMessage("err.purge.log.invalid.date", new String[]{date});
	                    logger.error(message);
	                    model.put("err", message);
	                }
	            } catch (InsufficientRepositoryPrivilegesException e) {
                    // The privilege exception's own message is shown unchanged.
                    logger.error(e.getMessage());

                    model.put("err", e.getMessage());
	            } catch (Exception e) {
	                message = getMessage("err.purge.log", new String[]{e.toString()});
	                logger.error(message);

	                model.put("err", message);
	            }
        	} else {
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				model.put("err", "Invalid action");
        	}
        } else {
            message = "User session has expired";

            logger.error(message);

            model.put("err", message);
        }

        return new ModelAndView(purgeView, model);
    }
}
