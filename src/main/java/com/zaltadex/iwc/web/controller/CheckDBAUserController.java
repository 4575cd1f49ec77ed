/*
 * Checks whether credentials given as epUser and epPass belong to a DBA account on the monitored
 * database named by db_id, answering through one injected view. For an authenticated user the
 * database is looked up in the repository and DatabaseService decides. The view gets "isDBAUser"
 * as "1", "0" or a connection error message. Permission and other failures return error_title and
 * error_desc instead, and an unauthenticated request gets "err".
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.LoginThrottle;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.DatabaseService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class CheckDBAUserController extends AbstractRepoController {

	// IOC
	private DatabaseService dbService;
	View checkDBAUserView;

	public void setDatabaseService(DatabaseService dbService) {
		this.dbService = dbService;
	}

	public void setView(View checkDBAUserView) {
		this.checkDBAUserView = checkDBAUserView;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Integer databaseId = getDatabaseId(request, "db_id");
		String userId = request.getParameter("epUser");
		String password = request.getParameter("epPass");
		logger.debug("DatabaseId {}", databaseId);
		logger.debug("User ID: {}", userId);

		Map<String, Object> map = new HashMap<String, Object>();
		if (SecurityUtils.isAuthenticated()) {
			String dbaUserFlag;
			String identifiedby = "";
			try {
				Repository rp = getRepository();
				MonitoredDatabase dbi = rp.getDatabaseById(databaseId);
				// Credentials go to the service as a two-element array, user first and password
				// second.
				boolean isDBAUser = dbService.isDBAUser(dbi, new String[]{userId, password});
				if (isDBAUser) {
					dbaUserFlag = "1";
				} else {
					dbaUserFlag = "0";
				}
			} catch (MonitoredDatabaseConnectionException dcex) {
				// A connection failure counts as a failed login for this user in LoginThrottle.
				// The driver's message replaces the 1/0 flag, so the view receives text.
				String oracleErr = dcex.getMessage();
				LoginThrottle.onFailure(request, userId);
				dbaUserFlag = oracleErr;
			} catch (IgniteSecurityException is) {
				String logMsg = getMessage("err.permission");
				logger.error(logMsg);
				map.put("error_title", getMessage("explain.plan.error.title"));
				map.put("error_desc", logMsg.trim());
				return new ModelAndView(checkDBAUserView, map);
			} catch (Exception e) {
				String logMsg = getMessage("err.check.dba.user", new String[]{e.toString()});
				String errDescription2 = "";
				// error_desc2 stays an empty string unless the exception has a cause.
				if (e.getCause() != null) {
					errDescription2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
				}
				logger.error("{} {}", logMsg, errDescription2);
				map.put("error_title", getMessage("explain.plan.error.title"));
				map.put("error_desc", logMsg.trim());
				map.put("error_desc2", errDescription2.trim());
				return new ModelAndView(checkDBAUserView, map);
			}
			map.put("isDBAUser", dbaUserFlag);
			return new ModelAndView(checkDBAUserView, map);
		} else {
			System.out.println("no user");
			String logMsg = "User session has expired";
			logger.error(logMsg);
			map.put("err", logMsg.trim());
			return new ModelAndView(checkDBAUserView, map);
		}

	}
}
