/*
 * Serves the reports page for the logged-in user. It builds the view model from the request
 * parameters, the repository, the scheduler service and the report service, then renders the
 * "reports" view. Guard checks run in a fixed order (missing repository, manager-only user,
 * license overallocation), and each one ends the request with an "error" view before any report
 * data is loaded. Failures thrown while loading are mapped by exception type to 401, 403 or 500
 * error pages, and a request with no user gets the no-user view.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.ReportSchedulerService;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Renders the reports page. Manager-only users are forbidden from viewing reports.
 */
public class ReportsController extends AbstractReportController {

	@SuppressWarnings("deprecation")
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		// A null databaseId skips the report-type step below, and a null filterDbId means saved
		// reports are listed for the whole repository.
		Integer databaseId = getDatabaseId(request, "db_id");
		Integer filterDbId = tryParseInt(request.getParameter("filterDbId"));
		String reportType = request.getParameter("type");

		logger.debug("Database Id {}Filter Database Id {} reportType {}", databaseId, filterDbId, reportType);

		IgniteUserDetails userDetails = getIgniteUserDetails();
		Map<String, Object> model = getModelMap(request, response);

		// Without a user no model data is added. Inside this block every path returns either an
		// error view or the reports view.
		if (userDetails != null) {
			model.put("user", userDetails.getUsername());
			model.put("type", reportType);

			ModelAndView mv;
			try {
				Repository repository = getRepository();
				if (repository == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					String errorMessage = getMessage("err.repo.null");

					logger.error(errorMessage);
					model.put("error_title", getMessage("main.error.title"));
					model.put("error_desc", errorMessage);
					mv = new ModelAndView("error");
					return mv;
				}

				model.put("repo", repository);

				// This check comes before the overallocation test, so a manager-only user sees the
				// permission message even when the license is also overallocated.
				if (repository.isUserManagerOnly()) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					model.put("error_title", getMessage("main.error.title"));
					model.put("error_desc", "You do not have permission to view reports.");
					mv = new ModelAndView("error", model);
					return mv;
				}

				if (getLicenseStateService().getLicenseOverallocationExists()) {
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					setOverallocationMessage(getMessage("main.error.title"), model);
					mv = new ModelAndView("error", model);
					return mv;
				}

				// The same administrator flag is read again near the end to set showSchedules, so
				// both entries depend on one repository property.
				model.put("userCanManageSchedules", repository.getIsRepositoryAdministrator());

				model.put("schedules", getReportSchedulerService().getReportSchedules());

				if (databaseId != null) {
					model.put("db_id", databaseId.toString());
					try {
						// setReportTypes fills the model for this database. A security failure
						// here gets a database-specific error title rather than the outer
						// handler's 403 page.
						setReportTypes(databaseId, model);
					}
					catch (IgniteSecurityException e) {
						String errorMessage = getMessage("err.permission");
						logger.error(errorMessage);
						model.put("error_title", getMessage("database.error.title"));
						model.put("error_desc", errorMessage);
						mv = new ModelAndView("error", model);
						return mv;
					}
					catch (Exception ex) {
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

						String errorMessage = getMessage("err.report.types", new String[] { ex.toString() });
						String causeMessage = "";
						if (ex.getCause() != null) {
							causeMessage = getMessage("err.caused.by", new String[] { ex.getCause().toString() });
						}

						// The exception is passed after the two placeholders are filled, so the
						// logger also prints its stack trace.
						logger.error("{} {}", errorMessage, causeMessage, ex);

						model.put("error_title", getMessage("database.error.title"));
						model.put("error_desc", errorMessage.trim());
						// error_desc2 is an empty string when the exception has no cause.
						model.put("error_desc2", causeMessage.trim());
						mv = new ModelAndView("error", model);
						return mv;
					}
				}

				MonitoredDatabase filterDatabase = null;
				SavedReport[] reports = null;
				// The filter database is looked up by id, and only its saved reports are fetched.
				if (filterDbId != null) {
					model.put("filterDbId", filterDbId.toString());
					filterDatabase = repository.getDatabaseById(filterDbId);
					reports = getReportService().getSavedReports(repository, filterDatabase);
				}
				else {
					reports = getReportService().getSavedReports(repository);
				}

				// The reports key is set only when at least one report exists, so with no reports
				// the view sees no entry at all instead of an empty array.
				if (reports.length > 0) {
					model.put("reports", reports);
				}

				ReportGroup[] reportGroups = getReportService().getReportGroups(repository);
				// Groups get a null check as well as a length check, and are likewise added only
				// when there is at least one.
				if (reportGroups != null && reportGroups.length > 0) {
					model.put("reportGroups", reportGroups);
				}

				if (repository.getIsRepositoryAdministrator()) {
					model.put("showSchedules", "true");
				}
			}
			catch (RepositoryAccessException noAccess) {
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				String errorMessage = noAccess.getMessage();
				logger.error(errorMessage);
				model.put("error_title", getMessage("main.error.title"));
				model.put("error_desc", errorMessage);
				// For wrong credentials, a help sentence is appended to the exception message,
				// replacing the plain description set just above.
				if (noAccess instanceof InvalidRepositoryCredentialsException) {
					model.put("error_desc", errorMessage + " " + getMessage("error.xi.wrong.credentials.help"));
				}
				mv = new ModelAndView("error", model);
				return mv;
			}
			catch (IgniteSecurityException e) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				String msg = "You do not have permission to view reports.";
				logger.error(msg);
				model.put("error_title", getMessage("main.error.title"));
				model.put("error_desc", msg.trim());

				mv = new ModelAndView("error", model);
				return mv;
			}
			catch (Exception ex) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

				String errorMessage = "Report error: " + ex;
				String causeMessage = "";
				if (ex.getCause() != null) {
					causeMessage = getMessage("err.caused.by", new String[] { ex.getCause().toString() });
				}

				logger.error("{} {}", errorMessage, causeMessage, ex);

				model.put("error_title", getMessage("main.error.title"));
				model.put("error_desc", errorMessage.trim());
				model.put("error_desc2", causeMessage.trim());

				mv = new ModelAndView("error", model);
				return mv;
			}
			// The whole map is exposed to the view under the single name "model".
			return new ModelAndView("reports", "model", model);
		}
		else {
			return getNoUserModelAndView();
		}
	}

	/**
	 * Injected through the setter; handleRequest reads it through the getter to list the report
	 * schedules.
	 */
	private ReportSchedulerService reportSchedulerService;

	public ReportSchedulerService getReportSchedulerService() {
		return reportSchedulerService;
	}

	public void setReportSchedulerService(ReportSchedulerService reportSchedulerService) {
		this.reportSchedulerService = reportSchedulerService;
	}
}
