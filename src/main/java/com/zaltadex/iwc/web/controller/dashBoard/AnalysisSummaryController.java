/*
 * Builds the analysis summary page for one monitored database and one day, reading the database
 * id, day start time and display parameters from the request. It fetches the database from the
 * current repository and asks DataAnalysisService for the summaries that fall in that day. The
 * display parameters are echoed into the model for the view. Repository, credential, permission
 * and other failures are each turned into the "error" view with a title and description.
 */
package com.zaltadex.iwc.web.controller.dashBoard;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * This controller is responsible for showing analysis summaries for a particular database for a given
 * day and date.
 * 
 */
public class AnalysisSummaryController extends AbstractRepoController {

	/** AS service **/
	private DataAnalysisService dataAnalysisService;
	
	/**
	 * The setter name gives the injected property the name "analysisService", not
	 * "dataAnalysisService".
	 */
	public void setAnalysisService(DataAnalysisService dataAnalysisService) {
		this.dataAnalysisService = dataAnalysisService;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		Integer id = getDatabaseId(request, "db_id");
		// This parse runs before the try block, so a missing or non-numeric dayTime is not handled
		// by the catch clauses below.
		long dayTime = Long.parseLong(request.getParameter("dayTime"));
		String day = request.getParameter("day");
		String bcDisplayName = request.getParameter("bcDisplayName");
		String tab = request.getParameter("tab");
		String ts = request.getParameter("ts");
		String pm = request.getParameter("pm");
		// Summaries use pmFlag true unless pm is "V" in any case; a missing pm gives true.
		boolean pmFlag = !"V".equalsIgnoreCase(pm);
		if (logger.isDebugEnabled()) {
			Date date = new Date(dayTime);
			logger.debug("Request for Analysis Summaries in Database [id={}] for [{}] day [{}] " +
					"breadCrumbDisplayName [{}] tab [{}] ts [{}]", 
					new Object[]{id, date, day, bcDisplayName, tab, ts});
		}
		
	   IgniteUserDetails user = getIgniteUserDetails();

		// check which user is logged in
		if (null == user) {
			return getNoUserModelAndView();
		}

		Map model = getModelMap(request, response);
		
		model.put("user", user.getUsername());
		
		try {
         Repository repo = getRepository();
         if (repo != null) {
            model.put("repo", repo);
            model.put("db_id", id);

            MonitoredDatabase database = repo.getDatabaseById(id);
            // The summaries below cover one day, from dayTime up to addDays(dayTime, 1).
            model.put("database", database);
            // Throws IgniteSecurityException
            model.put("analysisSummaries", dataAnalysisService.getDatabaseAnalysisSummaries(database, 
                  dayTime, DateTimeUtils.addDays(dayTime, 1), false, pmFlag));
            model.put("formattedDay", DateFormatFactory.getMediumDayFormat().format(new Date(dayTime)));
            model.put("dayTime", String.valueOf(dayTime));
            model.put("day", day);
            model.put("bcDisplayName", bcDisplayName);
            model.put("tab", tab);
            model.put("ts", ts);
            
            return new ModelAndView("analysisSummaries", "model", model);
         }
         // Reached only when no repository is available; the error text comes from message key
         // "err.repo.null".
         String msg = getMessage("err.repo.null");
         logger.error(msg);
         model.put("error_title", getMessage("main.error.title"));
         model.put("error_desc", msg);
         return new ModelAndView("error", model);
      }
      catch (RepositoryAccessException rae) {
         String rootCauseMessage = rae.getMessage();
         logger.error(rootCauseMessage);
         model.put("error_title", getMessage("main.error.title"));
         model.put("error_desc", rootCauseMessage);
         // For a credentials failure, the description is replaced by the same message plus the
         // help text.
         if (rae instanceof InvalidRepositoryCredentialsException) 
            model.put("error_desc", rootCauseMessage + " " + getMessage("error.xi.wrong.credentials.help"));
         return new ModelAndView("error", model);
      }
      catch (IgniteSecurityException e) {
         // The exception's own message is not shown; the user gets this fixed text instead.
         String rootCauseMessage = "You do not have permission to view database analyses.";
         logger.error(rootCauseMessage);
         model.put("error_title", getMessage("main.error.title"));
         model.put("error_desc", rootCauseMessage.trim());
         return new ModelAndView("error", model);
      }
		catch (Exception ute) {
			// Catch-all placed after the specific handlers; it reports the exception's toString
			// and, if present, its cause formatted through message key "err.caused.by".
			String msg = "Performance Detail error: " + ute.toString();
			String msg_cause = "";
			if (ute.getCause() != null) {
				msg_cause = getMessage("err.caused.by", new String[] {ute.getCause().toString()});
			}
			logger.error("{} {}", new Object[]{msg, msg_cause, ute});
			model.put("error_title", getMessage("main.error.title"));
			model.put("error_desc", msg.trim());
			model.put("error_desc2", msg_cause.trim());
			return new ModelAndView("error", model);
		}
	}
}
