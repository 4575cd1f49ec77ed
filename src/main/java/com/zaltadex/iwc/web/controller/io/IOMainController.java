/*
 * Builds the I/O configuration main page. Users who are not authenticated get the no-user view.
 * Repositories that allow user management only, and any licence overallocation, both end in the
 * "error" view. Otherwise the page lists each database whose monitoring the user can manage and
 * whose version the I/O stats feature supports.
 */
package com.zaltadex.iwc.web.controller.io;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class IOMainController extends AbstractRepoController {

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!SecurityUtils.isAuthenticated()) {
			return getNoUserModelAndView();
		}

		Repository repo = getRepository();
		Map modelMap = getModelMap(request, response);
		modelMap.put("repo", repo);
		if (repo.isUserManagerOnly()) {
			modelMap.put("error_title", getMessage("main.error.title"));
			modelMap.put("error_desc", "You do not have permission to view I/O Configuration.");
			return new ModelAndView("error", modelMap);
		}
		
		// Check valid allocations
		if (getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), modelMap);
			return new ModelAndView("error", modelMap);
		}
		modelMap.put("jspUrl", BlackoutType.IO.getJspUrl());

		MonitoredDatabase[] alldbs = repo.getDatabases();
		ArrayList<MonitoredDatabase> validDBs = new ArrayList<MonitoredDatabase>();
		for (int i = 0; i < alldbs.length; i++) {
			if (alldbs[i].getUserCanManageMonitoring()) {
				// filter out any database that is not supported by the I/O Stats feature
				if(isSupportedDatabase(alldbs[i])) {
					validDBs.add(alldbs[i]);
				}
			}
		}

		// When no database qualifies, the "databases" key is left out rather than set to an empty
		// list, so the view must handle its absence.
		if (!validDBs.isEmpty()) {
			modelMap.put("databases", validDBs);
		}

		return new ModelAndView("ioMain", "model", modelMap);
	}	
	
	/**
	 * Support is decided only by the database's version.
	 */
	private boolean isSupportedDatabase(MonitoredDatabase db) {
		DatabaseVersion dbVersion = db.getDatabaseVersion();
		return IOStatsUtils.supportedVersion(dbVersion);
	}

}
