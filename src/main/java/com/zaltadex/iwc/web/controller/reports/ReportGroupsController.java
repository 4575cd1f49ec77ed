/*
 * Handles POST requests that list saved reports, fetch, create or update, and delete report
 * groups, dispatched on the "f" parameter. Each function writes its results, or a message under
 * "err", into one model map, and every authenticated POST renders that map through the injected
 * ReportGroupsView. Permission checks go through ReportService.userCanManageReport, keyed by the
 * id of each report's database.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.web.view.reports.ReportGroupsView;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ReportGroupsController extends AbstractReportController {

	private ReportService reportService;
	/**
	 * The injected view renders every authenticated POST and also the method-not-allowed response.
	 */
	private ReportGroupsView reportGroupView;

	/**
	 * These codes are compared against the "f" request parameter to pick the operation.
	 */
	public static final String GET_REPORTS_FUNCTION = "gr";
	public static final String UPDATE_REPORT_GROUP_FUNCTION = "urg";
	public static final String DELETE_REPORT_GROUP_FUNCTION = "drg";
	public static final String GET_REPORT_GROUP_FUNCTION = "grs";

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		if(SecurityUtils.isAuthenticated()) {
			Repository repository = getRepository();
			String function = request.getParameter("f");
			Map model = getModelMap(request, response);

			// If this was not a POST, return a METHOD NOT ALLOWED response.
			if(!isPost(request)) {
				// Non-POST requests are rejected here, before "repo" and "f" are put in the model.
				return methodNotAllowed( this.reportGroupView, response, model );
			}			
			model.put("repo", repository);
			model.put("f", function);

			ReportService _reportService = getReportService();
			if(function==null || function.isEmpty()) {
				model.put("err", "A Controller function was not specified in the request.");
			} else {
				if(function.equals(UPDATE_REPORT_GROUP_FUNCTION)) {
					String name = request.getParameter("name");
					if(name==null || name.isEmpty() ) {
						model.put("err", "A Report Group name was not provided.");
					} else {
						String id = request.getParameter("id");
						ReportGroup group = null;
						if(id==null || id.isEmpty()) {
							// With no id a new group is created; with an id the existing group is
							// loaded and edited in place.
							group = new ReportGroup(repository);
						} else {
							group = _reportService.getReportGroup(repository, id);
						}
						String description = request.getParameter("description");

						group.setName(name);
						group.setDescription(description);

						// Every current member is removed first, so the submitted "report"
						// parameters fully replace the group's membership.
						SavedReport[] reports = group.getReports();
						if(reports!=null) {
							for(int i=0; i<reports.length; i++) {
								group.removeReport(reports[i]);
							}
						}

						Map paramMap = request.getParameterMap();
						String[] reportParams = (String[]) paramMap.get("report");
						if(reportParams!=null) {
							for(int i=0; i<reportParams.length; i++) {
								// Each entry is "<reportId>!<position>".
								String[] segments = reportParams[i].split("!");
								if(segments.length==2) {
									Integer place = Integer.valueOf(segments[1]);
									SavedReport report = new SavedReport(repository,null,segments[0]);
									group.addReport(place, report);
								}
							}

							// The group is saved only inside this branch, so a request with no
							// "report" parameters sets the error below and never saves.
							try {
								_reportService.saveReportGroup(repository, group);
							} catch (InsufficientDatabasePrivilegesException e) {
								// A privilege failure answers 403 but still renders the view, with
								// the exception message under "err".
								response.setStatus(HttpServletResponse.SC_FORBIDDEN);
								logger.debug("Report Group Update Error: {}", e.toString());
								model.put("err", e.getMessage() );
							}
						}  else {

							model.put("err", "At least one report must be assigned to a Report Group.");
						}
					}
				} else if(function.equals(GET_REPORTS_FUNCTION)) {
					// Lists all saved reports, along with whether the user may manage each
					// report's database.
					SavedReport[] reports = _reportService.getSavedReports(repository);
					model.put("reports",reports);
					model.put("manage", getManagedDatabases( repository , _reportService, reports));
				} else if(function.equals(GET_REPORT_GROUP_FUNCTION)) {
					String id = request.getParameter("id");
					if(id==null || id.isEmpty()) {
						model.put("err", "A Report Group id was not provided.");
					} else {
						model.put("group", _reportService.getReportGroup( repository , id) );

						SavedReport[] reports = _reportService.getSavedReports(repository);
						model.put("reports",reports);
						model.put("manage", getManagedDatabases( repository , _reportService, reports));
					}
				} else if(function.equals(DELETE_REPORT_GROUP_FUNCTION)) {
					String id = request.getParameter("id");
					if(id==null || id.isEmpty()) {
						model.put("err", "A Report Group id was not provided.");
					} else {
						// Determine if the user is able to delete all reports associated with this group.
						ReportGroup reportGroup = _reportService.getReportGroup( repository , id);
						SavedReport[] reports = reportGroup.getReports();
						boolean userCanDeleteAllReports = true;
						// The loop checks every report and does not stop early; any report without
						// a database, or one the user may not delete, blocks the whole deletion.
						for(int i=0; i<reports.length; i++) {
							if(reports[i].getDatabase()==null || !_reportService.userCanManageReport(repository, reports[i].getDatabase().getId(), "Delete Report") )
								userCanDeleteAllReports = false;
						}
						if(userCanDeleteAllReports)
							_reportService.deleteReportGroup(repository, id);
						else
							model.put("err", "You do not have adequate permissions to delete this report group.");
					}
				} 
			}

			// An unrecognised function code also reaches this line and returns the view with no
			// "err" entry.
			return new ModelAndView( getReportGroupView(), model );
		} else {
			return getNoUserModelAndView();
		}		
	}


	/**
	 * Builds a map from database id to a Boolean for the "Save Report" permission, checking each
	 * database only once; reports on databases 5, 5 and 9 give two keys, and reports with no
	 * database add none.
	 */
	private Map getManagedDatabases(Repository repository, ReportService _reportService, SavedReport[] reports) {
		Map manage = new HashMap();
		for(int i=0; i<reports.length; i++) {
			MonitoredDatabase db = reports[i].getDatabase();
			if(db!=null && !manage.containsKey(db.getId())) {
				boolean manageReport = _reportService.userCanManageReport(repository, db.getId(), "Save Report");
				manage.put( db.getId(), Boolean.valueOf( manageReport ));
			}
		}		
		return manage;
	}


	/**
	 * @return the reportService
	 */
	public ReportService getReportService() {
		return reportService;
	}


	/**
	 * @param reportService the reportService to set
	 */
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}


	/**
	 * @return the reportGroupView
	 */
	public ReportGroupsView getReportGroupView() {
		return reportGroupView;
	}


	/**
	 * @param reportGroupView the reportGroupView to set
	 */
	public void setReportGroupView(ReportGroupsView reportGroupView) {
		this.reportGroupView = reportGroupView;
	}



}
