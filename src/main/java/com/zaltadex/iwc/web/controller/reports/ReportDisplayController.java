/*
 * Renders a report's chart page, or an AJAX fragment, for the logged-in user. When no user is
 * logged in, a no-user page or an AJAX error marker is returned instead. A license over-allocation
 * returns the "error" view before any report work. Otherwise the chart size is stored in the user
 * session. The report is fetched by ID when rptId is given without db_id, and is otherwise rebuilt
 * from the request. The model then gets a fallback title, the save permission and the adjusted ISO
 * start and end times. Finally the chart size and title are set on the report's chart properties
 * and the chart is generated. AJAX requests get the injected view or a ReportGroupDisplayView, and
 * other requests get the named views "reportDisplay", "error" or "reportAdvanced".
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.ChartResult;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportType;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.controller.AbstractChartController;
import com.zaltadex.iwc.web.view.reports.ReportGroupDisplayView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * This controller generates graphs from the report parameters
 *
 */
public class ReportDisplayController  extends AbstractChartController {
	
	/**
	 * View used only for a successful AJAX response.
	 */
	private View displayReportView;
	/**
	 * Used only to put a display string for the mail server into the model.
	 */
	private MailService mailService;

	public void setView(View v) {
		displayReportView = v;
	}

	public void setMailService(MailService s) {
		mailService = s;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Chart size
		String size = request.getParameter("cs");
		
		// A missing or blank size defaults to "0", which later selects the small report chart
		// size.
		if(!StringUtils.hasText(size)) {
			size = "0";
		}
		
		// Get ID of the database
		String dbId = request.getParameter("db_id");
		
		String rptId = request.getParameter("rptId");

		String action = request.getParameter("action");
		
		// These parameters are read only for logging; the handler itself uses only cs, db_id,
		// rptId and action.
		if(logger.isDebugEnabled()) {

			String embedded = request.getParameter("embedded");
			String sql_hash = request.getParameter("sql");
			String event_hash = request.getParameter("wait");
			String plan_hash = request.getParameter("plan");
			String metric_hash = request.getParameter("metricHash");
			String rptName = request.getParameter("rptName");
			String rptTitle = request.getParameter("rptTitle");
			String rptDesc = request.getParameter("rptDesc");
			String type = request.getParameter("type");
			String topN = request.getParameter("topN");
			String racWaits = request.getParameter("racWaits");
			String userDefined = request.getParameter("ud");
			String timeSpan = request.getParameter("ts");

			// Time series parameters
			String granularity = request.getParameter("granularity");
			String resolution = request.getParameter("resolution");
			
			// Custom range parameters
			String startHour = request.getParameter("startHour");
			String endHour = request.getParameter("endHour");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			
			// Last N Days
			String lastN = request.getParameter("lastN");
			String daysEnding = request.getParameter("daysEnding");
			
			// Specific Day
			String specificDate = request.getParameter("specificDate");
			
			// Specific Month
			String specificMonth = request.getParameter("specificMonth");		
			
			// Specific Year
			String specificYear = request.getParameter("specificYear");	
			
			// Specific Quarter	
			String specificQuarter = request.getParameter("specificQuarter");
			
			logger.debug("Show the report for database {} report type {} chart size {}", new Object[] {dbId, type, size});
			
			logger.debug("Action: [{}]", action);
			
			logger.debug("Embedded: {}", embedded);
			
			logger.debug("SQL hash: {}", sql_hash);
			
			logger.debug("Wait Event: {}", event_hash);
			
			logger.debug("Plan hash: {}", plan_hash);
			
			logger.debug("Metric hash: {}", metric_hash);
					
			logger.debug("topN: [{}]", topN);		
			
			logger.debug("racWaits: [{}]", racWaits);
			
			logger.debug("userDefined: [{}]", userDefined);

			logger.debug("TimeSpan: [{}]", timeSpan);

			logger.debug("Granularity: [{}]", granularity);
			
			logger.debug("Resolution: [{}]", resolution);
			
			logger.debug("Custom StartHour: [{}] EndHour: [{}]", startHour, endHour);
			
			logger.debug("Custom StartDate: [{}] EndDate: [{}]", startDate, endDate);
			
			logger.debug("Last N Days: [{}] Days Ending: [{}]", lastN, daysEnding);
			
			logger.debug("Specific Date: [{}]", specificDate);
			
			logger.debug("Specific Month: [{}]", specificMonth);		
			
			logger.debug("Specific Year: [{}]", specificYear);	
			
			logger.debug("Specific Quarter: [{}]", specificQuarter);
			
			logger.debug("Report Name: {}", rptName);
			
			logger.debug("Report Title: {}", rptTitle);
			
			logger.debug("Report Desc: {}", rptDesc);
			
			logger.debug("Report ID: [{}]", rptId);
			
		}
		
		Map model = getModelMap(request, response);
		
		// A null user sends control to the no-user handling at the end of the method.
		IgniteUserDetails user = getIgniteUserDetails();
		
		if (user != null) {

			model.put("user", user.getUsername());

			// License over-allocation is checked before any report is loaded, and always returns
			// the non-AJAX "error" view.
			if (getLicenseStateService().getLicenseOverallocationExists()) {
				setOverallocationMessage(getMessage("main.error.title"), model);
				return new ModelAndView("error", model);
			}

			// The repository ID put in the model is always the constant "1".
			String repoId = "1";
			model.put("repo_id", repoId);

			model.put("smtpInfo", mailService.getMailServerDisplay());
			
			try {
				
				// A non-numeric size leaves the session value unchanged; the raw string is still
				// compared with "1" later, so "abc" ends up with the small chart size.
				getUserSession(request).setChartSize(Integer.parseInt(size));
				
			} catch(Exception ex) {
				// Ignore an invalid chart size
			}
			
			Repository repo = getRepository();
			
			model.put("repo", repo);

			try {

				Report rpt = null;

				try {

					// Lookup by ID happens only when rptId is set and db_id is not; every other
					// combination rebuilds the report from the request.
					if (StringUtils.hasText(rptId) && !StringUtils.hasText(dbId)) {

						try {

							rpt = getReportById(request, model, false);

						} catch(Exception ex) {

							// rpt is still null whenever this catch runs, because the failed call
							// never assigned it, so every lookup failure ends here.
							if (rpt == null) {

								String err = getMessage("err.chart", new String[] {
										"A report with ID ["  + rptId + "] could not be found in the Repository"});

								model.put("prevPageCount", "-2");
								model.put("error_title", getMessage("database.error.title"));
								model.put("error_desc", err.trim());

								// Non-AJAX callers get the full error page; AJAX callers get a
								// group-display view with "err" set to "error".
								if (!"ajax".equals(action)) {

									return new ModelAndView("error", model);

								} else {

									model.put("err", "error");
									return new ModelAndView(new ReportGroupDisplayView(), model);
								}
							}
						}

					} else {

						rpt = updateReport(request, model);

						String title = rpt.getName();

						// Unnamed reports get a title built from the chart type description or the
						// metric display name, plus " - " and the database name when a database
						// exists; for a metric "M" on database "D" this gives "M - D".
						if (title == null) {

							String dbTitle = "";

							if (rpt.getDatabase() != null) {
								dbTitle = " - " + rpt.getDatabase().getName();
							}

							if (rpt.getReportType() == ReportType.WAITTIME) {

								title = ((WaitTimeReport)rpt).getTrendChartProperties().getDataDimensionChartType().getDescription() + dbTitle;

							} else if (rpt.getReportType() == ReportType.METRIC) {

								title = ((MetricReport)rpt).getMetricInstance().getDisplayName() + dbTitle;

							}
						}

						model.put("rptTempName", title);
					}

					// Saving is refused only when the report has a database and the repository
					// says the user cannot manage reporting on it; reports without a database stay
					// savable.
					boolean allowSave = true;

					MonitoredDatabase db = rpt.getDatabase();

					// Only users who can manage reporting on the report's database may save it
					if (db != null && !repo.userCanManageReporting(db))
						allowSave = false;
					
					model.put("allowSave", allowSave ? "1" : "0");

					// Get the adjusted start / end times of the report

					ZonedInterval fullTimeInterval = HybridDataUtils.getAdjustedInterval(
							DateTimeUtils.zdtFromMillis(rpt.getTemporalProperties().getStartTime()),
							DateTimeUtils.zdtFromMillis(rpt.getTemporalProperties().getEndTime()),
							DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(),
							TimeSliceInterval.ONE_HOUR);

					model.put("reportStartTime", DateTimeUtils.zdtToIsoOffsetString(fullTimeInterval.getStartTime()));
					model.put("reportEndTime", DateTimeUtils.zdtToIsoOffsetString(fullTimeInterval.getEndTime()));

				} catch(IllegalArgumentException ex) {

					// An IllegalArgumentException from loading or rebuilding the report sends the
					// user back to the advanced form, so the duration list and the time and
					// weekday lists are put in the model to redraw it.
					model.put("err", ex.getMessage());
					model.put("tsList", TrendDataDuration.getDurations());
					model.put("startTimes", startTimes);
					model.put("endTimes", endTimes);
					model.put("weekDaysList", weekDaysList);

					logger.error(ex.getMessage());

					if ("ajax".equals(action)) {
						model.put("err", ex.getMessage());
						return new ModelAndView(new ReportGroupDisplayView(), model);
					} else {
						return new ModelAndView("reportAdvanced", "model", model);
					}

				}

				// Only the exact string "1" selects the large chart size; every other value,
				// including the default "0", selects the small one.
				if ("1".equals(size)) {
					rpt.getChartProperties().getChartAttributes().setChartSize(ChartSize.REPORT_LARGE);
				} else {
					rpt.getChartProperties().getChartAttributes().setChartSize(ChartSize.REPORT_SMALL);
				}

				// The chart's own title is turned off; the title lines are instead put in the
				// model as chartTitleList.
				rpt.getChartProperties().getChartAttributes().setShowTitle(false);

				ChartResult chartResult = generateChart(request, model, rpt.getChartProperties());

				model.put("chartTitleList", chartResult.getChartTitle().getTitleLines());

				// For AJAX, a chart without data puts the ChartResult itself in the model, while a
				// chart with data adds the SQL hash from getSQLHash.
				if ("ajax".equals(action)) {
					if (!chartResult.getChartHasData()) {	
						model.put("chartResult", chartResult);
					} else {				
						getSQLHash(model, chartResult);
					}
					// The plot width reported to the client is the width of the chart size chosen
					// above.
					model.put("plotAreaWidth", String.valueOf(rpt.getChartProperties().getChartAttributes().getChartSize().getWidth()));
					model.put("setImageWidth", "1");
					model.put("id", rptId);

					return new ModelAndView(displayReportView, model);
				}

			} catch(IgniteSecurityException ex) {

				// Double quotes are backslash-escaped, so say "x" becomes say \"x\", keeping the
				// message intact inside a quoted string.
				String err = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");

				logger.error(err);

				model.put("prevPageCount", "-2");
				model.put("error_title", getMessage("database.error.title"));
				model.put("error_desc", err.trim());

				if (!"ajax".equals(action)) {
					return new ModelAndView("error", model);
				} else {
					model.put("err", "error");
					return new ModelAndView(new ReportGroupDisplayView(), model);
				}

			} catch(Exception ex) {

				// Both the error text and its cause get the same quote escaping before being
				// stored as error_desc and error_desc2.
				String err = getMessage("err.chart", new String[] { ex.toString() }).replaceAll("\"", "\\\\\"");

				String cause = "";
				if (ex.getCause() != null)
					cause = getMessage("err.caused.by", new String[] {
						ex.getCause().toString() }).replaceAll("\"", "\\\\\"");

				logger.error("{} {}", new Object[] { err, cause, ex});

				model.put("prevPageCount", "-2");
				model.put("error_title", getMessage("database.error.title"));
				model.put("error_desc", err.trim());
				model.put("error_desc2", cause.trim());

				if (!"ajax".equals(action)) {
					return new ModelAndView("error", model);
				} else {
					model.put("err", "error");
					return new ModelAndView(new ReportGroupDisplayView(), model);
				}

			}

			// A successful non-AJAX request renders the "reportDisplay" view, with the model
			// wrapped under the key "model".
			return new ModelAndView ("reportDisplay", "model", model);
		}

        // Without a user, non-AJAX requests get the shared no-user view, while AJAX requests get
        // "err" set to "nouser".
        if (!"ajax".equals(action)) {
            return getNoUserModelAndView();
        }

        model.put("err", "nouser");

        return new ModelAndView(new ReportGroupDisplayView(), model);

	}

}
