/*
 * Serves the alerts landing page. Unauthenticated users get the no-user view; user-manager-only
 * users and licence overallocation both lead to the "error" view. Otherwise the model carries the
 * repository, the alert view and manage flags, and the tab and db_id parameters for the
 * "alertMain" view.
 */
package com.zaltadex.iwc.web.controller.alerts;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class AlertMainController extends AbstractRepoController {

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if (!SecurityUtils.isAuthenticated()) {
			return getNoUserModelAndView();
		}

		Repository repo = getRepository();
		Map map = getModelMap(request, response);
		map.put("repo", repo);

		// Checked before overallocation, so such a user sees the permission message even when
		// overallocation also exists.
		if (repo.isUserManagerOnly()) {
			map.put("error_title", getMessage("main.error.title"));
			map.put("error_desc", "You do not have permission to view alerts.");

			return new ModelAndView("error", map);
		}
		else if (getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), map);

			return new ModelAndView("error", map);
		}

		map.put("canViewAlerts", repo.userCanViewAlerts());
		map.put("canManageAlerts", repo.userCanManageAlerts());

		// Copied unvalidated; null when the parameter is absent.
		String tab = request.getParameter("tab");
		map.put("tab", tab);

		String db_id = request.getParameter("db_id");
		map.put("db_id", db_id);

		return new ModelAndView("alertMain", "model", map);
	}
}
