/*
 * Saves a report from a POST request and renders the injected save view in every outcome, with
 * either the saved report's id or an error text in the model. When debug logging is on, it first
 * logs each known request parameter. The save path looks up the repository and monitored database,
 * lets updateReport build the Report from the request and model, and hands it to the report
 * services. Duplicate or invalid names, any other Throwable, a non-POST request and a missing user
 * each produce an "err" message, which is logged at error level.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.exceptions.DuplicateReportNameException;
import com.zaltadex.iwc.reports.exceptions.InvalidReportNameException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractChartController;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Saves a report and renders the save result view.
 */
public class SaveReportController extends AbstractChartController {

	/**
	 * Set through setView and used for both the success result and the error result.
	 */
	private View saveReportView;

	/**
	 * @param view the view to set
	 */
	public void setView(View view) {
		this.saveReportView = view;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		// The guard avoids reading all these parameters when debug is off. The values are only
		// logged here; the save path reads what it needs separately.
		if (logger.isDebugEnabled()) {
			String id = request.getParameter("db_id");
			String reportType = request.getParameter("type");
			String hash =request.getParameter("sql");
			String waitEvent =request.getParameter("wait");
			String rptName =request.getParameter("rptName");
			String rptTitle =request.getParameter("rptTitle");
			String rptDesc =request.getParameter("rptDesc");
			String topN =request.getParameter("topN");
			String racWaits =request.getParameter("racWaits");
			String ud =request.getParameter("ud");
			String rptId =request.getParameter("rptId");
			
			String ts =request.getParameter("ts");
			String granularity =request.getParameter("granularity");

			String customStartHour = request.getParameter("startHour");
			String customEndHour = request.getParameter("endHour");
			String startDate =request.getParameter("startDate");
			String endDate =request.getParameter("endDate");
			String customLastNHours =request.getParameter("lastN");
			String customEndingAtHours =request.getParameter("daysEnding");
			String customSelectedDate =request.getParameter("specificDate");
			String customSelectedMonth =request.getParameter("specificMonth");
			String customSelectedYear =request.getParameter("specificYear");
			String customSelectedQuarter =request.getParameter("specificQuarter");

			
			logger.debug("Database Id {} reportType {}", id, reportType);
			logger.debug("SQL hash: {}", hash);
			logger.debug("Wait Event: {}", waitEvent);
			logger.debug("Report Name: {}", rptName);
			logger.debug("Report Title: {}", rptTitle);
			logger.debug("Report Desc: {}", rptDesc);
			
			logger.debug("topN: [{}]", topN);
			logger.debug("racWaits: [{}]", racWaits);
			logger.debug("userDefined: [{}]", ud);
			
			logger.debug("TimeSpan: [{}]", ts);
			logger.debug("Granularity: [{}]", granularity);

			logger.debug("Custom StartHour: [{}] EndHour: [{}]", customStartHour, customEndHour);
			logger.debug("Custom StartDate: [{}] EndDate: [{}]", startDate, endDate);
			logger.debug("Last N Days: [{}] Days Ending: [{}]", customLastNHours, customEndingAtHours);
			logger.debug("Specific Date: [{}]", customSelectedDate);
			logger.debug("Specific Month: [{}]", customSelectedMonth);
			logger.debug("Specific Year: [{}]", customSelectedYear);
			logger.debug("Specific Quarter: [{}]", customSelectedQuarter);
			logger.debug("Report ID: [{}]", rptId);
		}

		IgniteUserDetails userDetails = getIgniteUserDetails();
		
		String err = null;
		
		// Starts empty, so the result view receives only the keys put below.
		Map<String, Object> model = new HashMap<>();
		if(userDetails != null) {
			if(isPost(request)) {
				Integer databaseId = getDatabaseId(request, "db_id");
				String reportType = request.getParameter("type");
				
				model.put("user", userDetails.getUsername());
				// repo_id is always the fixed string "1".
				model.put("repo_id", "1");
				model.put("type", reportType);

				try {
					Repository repository = getRepository();
					// The database goes into the model before updateReport is called with that
					// same model.
					model.put("db", getMonitoredDatabase(repository, databaseId));
					
					Report report = updateReport(request, model);
					// The report is built from the request first and then saved. The id logged and
					// returned below is read from the report only after saveReport returns.
					getReportServices().saveReport(repository, report);
					
					logger.debug("Report has been saved id is [{}]", report.getId());
					
					// Return the ID of the saved report
					model.put("rptId", report.getId());
					// Success returns here, so err stays null and the error logging below is
					// skipped.
					return new ModelAndView(saveReportView, model);
				}
				catch(DuplicateReportNameException e) {
					err = "A report already exists with that name.";
				}
				catch(InvalidReportNameException e) {
					err = "The report name is invalid.";
				}
				catch (Throwable th) {
					err = "An unknown error occurred.";
					err += "\n\r[" + th.getMessage() + "]";
					
					logger.debug("Couldn't save report", th);
				}
			} else {
				// Only POST requests save; any other method gets this message.
				err = "Invalid action";
			}
		} else {
			err = "User session has expired";
		}
		
		// Reached only on failure, and err is non-null on every path that gets here.
		logger.error(err);
		model.put("err", err);
		
		return new ModelAndView(saveReportView, model);

	}
}
