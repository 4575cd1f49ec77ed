/*
 * Serves the alert blackout pages. The "action" request parameter selects one of several branches:
 * build an edit form, show one schedule's details, save, delete, or return an alert or database
 * filter list. With no matching action, or in demo mode, the request falls through to the schedule
 * list, which can be filtered. Each branch fills one shared model map, and the handle*TypeRequest
 * helpers add the selection lists and split stored minute-of-week times into day, hour and minute.
 * Failures go back either as a plain-text "result|99message" body, when the URI is the AJAX tab,
 * or as the "error" view.
 */
package com.zaltadex.iwc.web.controller.alerts;

import com.zaltadex.idc.util.MowProvider;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutSchedule;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutScheduleData;
import com.zaltadex.iwc.alerts.blackout.AlertScheduleType;
import com.zaltadex.iwc.alerts.services.AlertBlackoutService;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.blackout.BlackoutSchedulePart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.utils.HtmlSanitizationUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Services are injected through the setters below and used on every request. The only per-instance
 * configuration is detailCutoff.
 */
public class AlertBlackoutController extends AbstractRepoController {

	/**
	 * These codes are matched against the "action" parameter. The "new" variants take the target
	 * from request parameters, while the "existing" variants load a stored schedule or use the
	 * edit* parameter names.
	 */
	private static final String EDIT_ACTION_NEW = "1";
	private static final String EDIT_ACTION_EXISTING = "2";
	private static final String SAVE_NEW_ACTION = "3";
	private static final String SAVE_EXISTING_ACTION = "4";
	private static final String DELETE_ACTION = "5";
	private static final String DETAILS_ACTION = "6";
	
	/**
	 * These two actions render the "alertBlackoutFilterList" view with either alerts or manageable
	 * databases.
	 */
	private static final String GET_ALERTS_ACTION = "7";
	private static final String GET_DATABASES_ACTION = "8";
	
	/**
	 * These values are compared with the "alertFilter" parameter only after
	 * AlertScheduleType.fromChar has returned null for it. A value that fromChar recognises is
	 * therefore treated as a type filter and never reaches these comparisons.
	 */
	private static final String FILTER_DEFAULT = "0";
	private static final String FILTER_ALL_IN_BLACKOUT = "1";
	private static final String FILTER_ALL_NOT_IN_BLACAKOUT = "2";
	private static final String FILTER_BY_ALERT = "3";
	private static final String FILTER_BY_DATABASE = "4";
	
	private AlertBlackoutService scheduleService;
	private AlertManagementService alertManagementService;
	private AlertGroupService alertGroupService;
	
	/**
	 * This value is passed unchanged to the list view as "detailCutoff". It is 5 unless the setter
	 * is called.
	 */
	private Integer detailCutoff = 5;
	
	public void setAlertScheduleService(AlertBlackoutService scheduleService) {
		this.scheduleService = scheduleService;
	}	
	
	public void setAlertManagementService(AlertManagementService alertManagementService) {
		this.alertManagementService = alertManagementService;
	}
	
	public void setAlertGroupService(AlertGroupService alertGroupService) {
		this.alertGroupService = alertGroupService;
	}
	
	public void setDetailCutoff(int detailCutoff) {
		this.detailCutoff = detailCutoff;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// A missing action matches no branch, so the request renders the list view.
		String action = request.getParameter("action");
		logger.debug("Action is [{}]", action);
		boolean isAjax = isAjax(request);
				
		// This check runs before the model map exists, so an unauthenticated AJAX call gets the
		// bare "err|99nouser" body.
		if(!SecurityUtils.isAuthenticated()) {
			return getNoUserModelAndView(isAjax);
		}
		
		Map<String, Object> modelMap = getModelMap(request, response);
		
		Repository repository = getRepository();

		modelMap.put("repo", repository);

		
		//* Check if overallocation error is active
		if (getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), modelMap);
			return new ModelAndView("error", modelMap);
		}
		

		// Demo mode skips the admin requirement. The !demo guard below then skips every action
		// branch, so demo users only ever reach the list view.
		boolean demo = repository != null && repository.isDemoMode();
		if (isAdminUser(repository) || demo) {
			try {
				if (!demo){
					if(EDIT_ACTION_NEW.equals(action) || EDIT_ACTION_EXISTING.equals(action)) {
						AlertBlackoutSchedule schedule = null;
						String alertId = null;
						String alertGroupId = null;
						Integer dbId = null;
						AlertScheduleType type;
						if(EDIT_ACTION_EXISTING.equals(action)) {
							Long scheduleId = getLongParameter(request, "editScheduleId");
							schedule = this.scheduleService.getSchedule(scheduleId);
													
							type = schedule.getType();
							
							modelMap.put("editing", Boolean.TRUE);
							modelMap.put("editScheduleId", String.valueOf(schedule.getScheduleId()));
							modelMap.put("editAlertType", type);
							
							// The first data entry is enough to identify the target. getSchedule
							// gives every ALERT entry the same alert id and every DATABASE entry
							// the same database id.
							List<AlertBlackoutScheduleData> data = schedule.getScheduleData();
							if (!data.isEmpty()) {
								if (AlertScheduleType.ALERT == type) {
									alertId = data.get(0).getAlertId().toString();
									modelMap.put("editAlertId", alertId);
									
									addAlertName(modelMap, repository, alertId, "editAlertName");															
								}
								else if (AlertScheduleType.DATABASE == type) {
									dbId = data.get(0).getDatabaseId();
									modelMap.put("editDatabaseId", dbId);
									
									addDatabaseName(modelMap, repository, dbId, "editDatabaseName");															
								}
								else if (AlertScheduleType.ALERT_GROUP == type) {
									alertGroupId = data.get(0).getAlertGroupId().toString();
									modelMap.put("editAlertGroupId", alertGroupId);
									addAlertGroupName(modelMap, repository, alertGroupId);
								}
							}
						} else {
							modelMap.put("editing", Boolean.FALSE);
							
							// For a new schedule the target comes from request parameters. If the
							// type is unknown, no branch below matches and the edit view is
							// rendered with only "editing" set.
							type = getAlertType(request, "alertType");
							if (type != null) {
								modelMap.put("editAlertType", type);
								
								if (AlertScheduleType.ALERT == type) {
									alertId = request.getParameter("alertId");
									modelMap.put("editAlertId", alertId);									
									addAlertName(modelMap, repository, alertId, "editAlertName");
								}
								else if (AlertScheduleType.DATABASE == type) {
									dbId = getDatabaseId(request, "databaseId");
									modelMap.put("editDatabaseId", dbId);
									
									addDatabaseName(modelMap, repository, dbId, "editDatabaseName");															
								}
								else if (AlertScheduleType.ALERT_GROUP == type) {
									alertGroupId = request.getParameter("alertGroupId");
									modelMap.put("editAlertGroupId", alertGroupId);
									addAlertGroupName(modelMap, repository, alertGroupId);
								}
							}
						}
						
						// An empty or negative alertId returns an AJAX error. A non-numeric one
						// makes Integer.parseInt throw, which the outer catch turns into an
						// "Unable to load alert" response.
						if (AlertScheduleType.ALERT == type) {
							
							if (StringUtils.isEmpty(alertId) || Integer.parseInt(alertId) < 0) {
								//No alert was selected, so no sched was created
								return new ModelAndView(new AjaxResponseView("err", "No alert selected"), modelMap);
							}							
							
							// The schedule is null for a new schedule, so the helper fills only
							// the selection lists and leaves the stop and start times unset.
							handleAlertTypeRequest(request, repository, modelMap, schedule, alertId);
						}
						else if (AlertScheduleType.DATABASE == type) {
							
							if (dbId == null || dbId < 0) {
								return new ModelAndView(new AjaxResponseView("err", "No database selected"), modelMap);
							}
							
							handleDatabaseTypeRequest(request, repository, modelMap, schedule, dbId);
						} else if (AlertScheduleType.ALERT_GROUP == type) {
							if (StringUtils.isEmpty(alertGroupId) || Integer.parseInt(alertGroupId) < 0) {
								return new ModelAndView(new AjaxResponseView("err", "No alert group selected"), modelMap);
							}
							
							handleAlertGroupTypeRequest(request, modelMap, schedule, alertGroupId);
						}
						
						return new ModelAndView("alertBlackoutEdit", "model", modelMap);
					}
					else if (DETAILS_ACTION.equals(action)) {
						Long scheduleId = getLongParameter(request, "viewScheduleId");
						// If the schedule is missing, the RuntimeException is caught by the outer
						// catch below and reported as "Unable to load alert: Schedule does not
						// exist."
						if(this.scheduleService.getSchedule(scheduleId) == null) {
							throw new RuntimeException("Schedule does not exist.");
						}
						AlertBlackoutSchedule schedule = this.scheduleService.getSchedule(scheduleId);
						modelMap.put("scheduleStop", schedule.getStopString());
						modelMap.put("scheduleStart", schedule.getStartString());
						AlertScheduleType type = schedule.getType();
						modelMap.put("editAlertType", type);
						
						List<AlertBlackoutScheduleData> data = schedule.getScheduleData();
						if (!data.isEmpty()) {
							if (AlertScheduleType.ALERT == type) {
								String alertId = data.get(0).getAlertId().toString();
								
								addAlertName(modelMap, repository, alertId, "editAlertName");
								handleAlertTypeRequest(request, repository, modelMap, schedule, alertId);
								
								// An all-databases schedule is shown with every available database
								// moved into the selected list and nothing left available.
								if (schedule.isAllDatabases()) {
									modelMap.put("selectedDBs", modelMap.get("availableDBs"));
									modelMap.put("availableDBs", Collections.emptyList());
								}
								
							}
							else if (AlertScheduleType.DATABASE == type) {
								Integer dbId = data.get(0).getDatabaseId();								
								
								addDatabaseName(modelMap, repository, dbId, "editDatabaseName");

								handleDatabaseTypeRequest(request, repository, modelMap, schedule, dbId);
								
								// This applies the same all-selected presentation to a schedule
								// that covers all alerts of a database.
								if (schedule.isAllAlerts()) {
									modelMap.put("selectedAlerts", modelMap.get("availableAlerts"));
									modelMap.put("availableAlerts", Collections.emptyList());
								}
								
							} else if (AlertScheduleType.ALERT_GROUP == type) {
								Long alertGroupId = data.get(0).getAlertGroupId();
								addAlertGroupName(modelMap, repository, alertGroupId.toString());
								// For a group schedule, the selected alerts and databases come
								// from the group's current membership, not from the schedule data.
								// If the group no longer exists, neither key is set.
								AlertGroup alertGroup = alertGroupService.getAlertGroupById(repository, alertGroupId.toString());
								if (alertGroup != null) {
									List<Alert> alerts = alertGroupService.getAlertsByAlertGroupId(repository, alertGroupId.toString());
									List<MonitoredDatabase> dbs = alertGroupService.getDatabasesByAlertGroupId(repository, alertGroupId.toString());
									modelMap.put("selectedAlerts", alerts);
									modelMap.put("selectedDBs", dbs);
								}
							}
						}
						return new ModelAndView("alertBlackoutDetails", "model", modelMap);
					}
					else if(SAVE_NEW_ACTION.equals(action) || SAVE_EXISTING_ACTION.equals(action)) {
						// Save and delete change state, so any request method other than POST is
						// refused before parameters are read.
						if(!isPost(request)) {
							return methodNotAllowed(response, modelMap);
						}
						
						AlertBlackoutSchedule schedule;
						String alertId = null;
						String alertGroupId = null;
						String dbId = null;
						
						AlertScheduleType type;
						
						// Updates read the edit* parameter names. getAndSetParameter also echoes
						// each non-empty id back into the model under that same name.
						if(SAVE_EXISTING_ACTION.equals(action)) {
							type = getAlertType(request, "editAlertType");
							if (AlertScheduleType.ALERT == type) {
								alertId = getAndSetParameter(request, modelMap, "editAlertId");
							}
							else if (AlertScheduleType.DATABASE == type) {
								dbId = getAndSetParameter(request, modelMap, "editDatabaseId");
							}
							else if (AlertScheduleType.ALERT_GROUP == type) {
								alertGroupId = getAndSetParameter(request, modelMap, "editAlertGroupId");
							}
						}
						else {
							type = getAlertType(request, "alertType");
							if (type != null) {
								
								if(AlertScheduleType.ALERT == type) {
									alertId = getAndSetParameter(request, modelMap, "alertId");
								}
								else if (AlertScheduleType.DATABASE == type) {
									dbId = getAndSetParameter(request, modelMap, "databaseId");
								}
								else if (AlertScheduleType.ALERT_GROUP == type) {
									alertGroupId = getAndSetParameter(request, modelMap, "alertGroupId");
								}
							}
						}	
						
						// hasNecessaryId also fails for a null type, so an unknown "alertType"
						// value cannot reach getSchedule.
						if (!hasNecessaryId(alertId, dbId, alertGroupId, type)) {
							String message = "Missing information, cannot save schedule.";
							if (isAjax) {
								return new ModelAndView(new AjaxResponseView("err", message), modelMap);
							} else {
								modelMap.put("error_title", getMessage("database.error.title"));
								modelMap.put("error_desc", message.trim());
								return new ModelAndView("error", modelMap);
							}
						}
						
						// getSchedule runs outside the inner try. A missing or non-numeric time
						// parameter is therefore reported by the outer catch as "Unable to load
						// alert".
						schedule = getSchedule(request, type, alertId, alertGroupId, dbId);						
						try {
							
							if(SAVE_EXISTING_ACTION.equals(action)) {
								// If "editScheduleId" is absent, updateAlertSchedule receives a
								// schedule whose id was never set.
								Long scheduleId = getLongParameter(request, "editScheduleId");
								if(scheduleId != null) {
									schedule.setScheduleId(scheduleId);
								}
								this.scheduleService.updateAlertSchedule(schedule);
							} else {
								this.scheduleService.addAlertSchedule(schedule);
							}
							
							// A non-AJAX save that succeeds returns nothing here and falls through
							// to the list view below.
							if (isAjax) {
								return new ModelAndView(new AjaxResponseView("success", "Schedule saved."), modelMap);
							}
						}
						catch (Exception e) {
							String message = "Unable to save schedule: " + e;
							logger.error(message, e);
							
							if (isAjax) {
								return new ModelAndView(new AjaxResponseView("err", message), modelMap);
							}
							else {
								modelMap.put("error_title", getMessage("database.error.title"));
								modelMap.put("error_desc", message.trim());
								return new ModelAndView("error", modelMap);
							}
						}
					}
					else if(DELETE_ACTION.equals(action)) {
						if(!isPost(request)) {
							return methodNotAllowed(response, modelMap);
						}
						
						// A successful delete returns nothing in this branch, so both AJAX and
						// non-AJAX callers get the list view.
						Long deleteScheduleId = getLongParameter(request, "deleteScheduleId");
						
						try {
							this.scheduleService.deleteAlertSchedule(deleteScheduleId);
						}
						catch (Exception e) {
							String message = "Unable to delete the alert blackout with id: '" + deleteScheduleId + "': " + e;
							logger.error(message, e);
							
							if (isAjax) {
								return new ModelAndView(new AjaxResponseView("err", message), modelMap);
							}
							else {
								modelMap.put("error_title", getMessage("database.error.title"));
								modelMap.put("error_desc", message.trim());
								return new ModelAndView("error", modelMap);
							}
						}
					}
					else if (GET_ALERTS_ACTION.equals(action)) {
						try {
							modelMap.put("filterBy", "alert");
							modelMap.put("alerts", this.scheduleService.getAlerts(repository, true));
							return new ModelAndView("alertBlackoutFilterList", "model", modelMap);
						}
						catch (Exception e) {
							String message = "Unable to get database list: " + e;
							logger.error(message, e);
							return new ModelAndView(new AjaxResponseView("err", message), modelMap);
						}
					}
					else if (GET_DATABASES_ACTION.equals(action)) {
						try {
							modelMap.put("filterBy", "database");
							// The "databases" key is set only when at least one manageable
							// database exists.
							ArrayList<MonitoredDatabase> databases = getAvailableDatabases(repository, modelMap);
							if(!databases.isEmpty()) {
					            modelMap.put("databases", databases.toArray(new MonitoredDatabase[databases.size()]));
							}
							return new ModelAndView("alertBlackoutFilterList", "model", modelMap);
						}
						catch (Exception e) {
							String message = "Unable to get database list: " + e;
							logger.error(message, e);
							return new ModelAndView(new AjaxResponseView("err", message), modelMap);
						}
					}
				}
				
				// This point is reached in demo mode, for an absent or unmatched action, after a
				// successful non-AJAX save, and after any successful delete.
				modelMap.put("detailCutoff", detailCutoff);
				
				AlertScheduleType type = getAlertType(request, "alertType");
				modelMap.put("alertType", type);	
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
				modelMap.put("lastRefresh", df.format(new Date()));
				
				// The current minute of the week is passed to the view and is what the in-blackout
				// and not-in-blackout filters test against.
				long now = System.currentTimeMillis();
				Integer mow = MowProvider.getMinuteOfWeek(now);
				modelMap.put("mow", mow);
				
				String s = request.getParameter("alertFilter");
				// The raw filter value is HTML-escaped before the view echoes it. The unescaped
				// value is still used for matching below.
				modelMap.put("alertFilterSave", HtmlSanitizationUtils.escapeHtmlTags(s));				
				
				AlertScheduleType st = AlertScheduleType.fromChar(s);
				List<AlertBlackoutSchedule> blackouts = null;
				if (st == null) {
					// An empty filter or "0" lists every schedule, and no "alertFilter" key is
					// written in that case.
					if (StringUtils.isNotEmpty(s) && !FILTER_DEFAULT.equals(s)) {
						if (FILTER_ALL_IN_BLACKOUT.equals(s) || FILTER_ALL_NOT_IN_BLACAKOUT.equals(s)) {
							List<AlertBlackoutSchedule> all = this.scheduleService.getAllAlertSchedules(repository);
							List<AlertBlackoutSchedule> inBlackouts = new ArrayList<AlertBlackoutSchedule>();
							List<AlertBlackoutSchedule> notInBlackouts = new ArrayList<AlertBlackoutSchedule>();
							for (AlertBlackoutSchedule b : all) {
								// Each schedule lands in exactly one of the two lists. The filter
								// value then picks which list is shown.
								if (isInBlackoutPeriod(b.getParts(), mow)) {
									inBlackouts.add(b);
								}
								else {
									notInBlackouts.add(b);
								}
							}						
							
							if (FILTER_ALL_IN_BLACKOUT.equals(s)) { 
								blackouts = inBlackouts;
							}
							else {
								blackouts = notInBlackouts;
							}
						}
						else if (FILTER_BY_ALERT.equals(s)) {
							Long alertId = getLongParameter(request, "filterAlertId");
							if (alertId != null) {
								blackouts = this.scheduleService.getSchedulesWithAlert(repository, alertId);
								addAlertName(modelMap, repository, alertId.toString(), "filterAlertName");								
								modelMap.put("filterAlertId", alertId);								
							}
							else {
								// If the alert id is missing, the page shows all schedules and the
								// filter shown in the view is reset to "0".
								blackouts = this.scheduleService.getAllAlertSchedules(repository);
								s = FILTER_DEFAULT;
							}
						}
						else if (FILTER_BY_DATABASE.equals(s)) {
							Integer dbId = getDatabaseId(request, "filterDbId");
							if (dbId != null) {
								blackouts = this.scheduleService.getSchedulesWithDatabase(repository, dbId);
								addDatabaseName(modelMap, repository, dbId, "filterDatabaseName");								
								modelMap.put("filterDbId", dbId);								
							}
							else {
								// If the database id is missing, this falls back to all schedules
								// in the same way as the alert filter.
								blackouts = this.scheduleService.getAllAlertSchedules(repository);
								s = FILTER_DEFAULT;
							}
						}
						
						// This writes the possibly reset filter value, which is either the value
						// sent or "0".
						modelMap.put("alertFilter", s);
					} 
					else {
						blackouts = this.scheduleService.getAllAlertSchedules(repository);
					}					
				}
				else {
					blackouts = this.scheduleService.getSchedulesByType(repository, st);
					// For a type filter, the view receives the type's string form rather than the
					// raw parameter.
					modelMap.put("alertFilter", st.toString());
				}

				modelMap.put("scheduleList", blackouts);
				
				// The list view can also preload the selection lists for a chosen type. The
				// schedule is passed as null, so no times or selections are filled.
				if (type != null) {
					if (AlertScheduleType.ALERT == type) {
						String alertId = getAndSetParameter(request, modelMap, "alertId");
						handleAlertTypeRequest(request, repository, modelMap, null, alertId);
					}
					else if (AlertScheduleType.DATABASE == type) {
						Integer dbId = getDatabaseId(request, "databaseId");
						handleDatabaseTypeRequest(request, repository, modelMap, null, dbId);
					} else if (AlertScheduleType.ALERT_GROUP == type) {
						String alertGroupId = getAndSetParameter(request, modelMap, "alertGroupId");
						handleAlertGroupTypeRequest(request, modelMap, null, alertGroupId);
					}
				}
				
				return new ModelAndView("alertBlackout", "model", modelMap);
			} catch (Exception e) {
				String message = "Unable to load alert: " + e.getMessage();
				logger.error(message, e);
				if (isAjax) {
					return new ModelAndView(new AjaxResponseView("err", message), modelMap);
				}
				else {
					modelMap.put("error_title", getMessage("database.error.title"));
					modelMap.put("error_desc", message.trim());
					return new ModelAndView("error", modelMap);					
				}
			}			
		} else {
			modelMap.put("error_title", getMessage("database.error.title"));
			modelMap.put("error_desc", "Administrator privileges are required to manage alert blackouts.");
			return new ModelAndView("error", modelMap);
		}
	}
	
	/**
	 * The alert name is stored XML-escaped under the caller's key. If the alert is not found, the
	 * key is left absent.
	 */
	private void addAlertName(Map<String, Object> modelMap, Repository repository, String alertId, String nameParameter) {
		Alert alert = this.alertManagementService.getAlert(repository, alertId);
		if (alert != null) {
			modelMap.put(nameParameter, StringUtils.escapeXML(alert.getName()));
		}		
	}
	
	/**
	 * Unlike the other name helpers, this one always writes the fixed key "editGroupName",
	 * whichever caller uses it.
	 */
	private void addAlertGroupName(Map<String, Object> modelMap, Repository repository, String alertGroupId) {
		AlertGroup alertGroup = this.alertGroupService.getAlertGroupById(repository, alertGroupId);
		if (alertGroup != null) {
			modelMap.put("editGroupName", StringUtils.escapeXML(alertGroup.getName()));
		}		
	}	
	
	/**
	 * The database name is stored without escaping. The repository must be non-null here, since it
	 * is dereferenced directly.
	 */
	private void addDatabaseName(Map<String, Object> modelMap, Repository repository, Integer dbId, String nameParameter) {
		MonitoredDatabase db = repository.getDatabaseById(dbId);
		if (db != null) {
			modelMap.put(nameParameter, db.getName());
		}
	}
	
	/**
	 * "-1" is the "nothing selected" value from the form. Only the id that matches the type is
	 * checked, so with type ALERT and alertId "12" the result is true even if the other ids are
	 * null. A null type gives false.
	 */
	private boolean hasNecessaryId (String alertId, String databaseId, String alertGroupId, AlertScheduleType type) {
		if (AlertScheduleType.ALERT == type) {
			return alertId != null && !alertId.isEmpty() && !alertId.equals("-1");
		}
		else if (AlertScheduleType.DATABASE == type) {
			return databaseId != null && !databaseId.isEmpty() && !databaseId.equals("-1");
		}
		else if (AlertScheduleType.ALERT_GROUP == type) {
			return alertGroupId != null && !alertGroupId.isEmpty() && !alertGroupId.equals("-1");
		}
		return false;
	}
	
	/**
	 * Any exception from fromChar is swallowed, so a missing or unrecognised value simply yields
	 * null.
	 */
	private AlertScheduleType getAlertType(HttpServletRequest request, String param) {
		AlertScheduleType type = null;
		try {
			type = AlertScheduleType.fromChar(request.getParameter(param));
		} catch (Exception e) {			
		}
		
		return type;
	}
	
	/**
	 * The list is sorted in place by name, using String.compareTo, which orders names by character
	 * code and is therefore case-sensitive. A null name would throw.
	 */
	private void sortMonitoredDatabases(List<MonitoredDatabase> dbs) {
		Collections.sort(dbs, new Comparator<MonitoredDatabase>() {
			@Override
			public int compare(MonitoredDatabase db1, MonitoredDatabase db2) {
				return db1.getName().compareTo(db2.getName());
			}
		});
	}
	
	/**
	 * AJAX callers get a body that the client can parse. Other callers get the base class's
	 * no-user view.
	 */
	private ModelAndView getNoUserModelAndView(boolean isAjax) {
		if(isAjax) {
			return new ModelAndView(new AjaxResponseView("err", "nouser"), new HashMap<String, Object>());
		} else {
			return getNoUserModelAndView();
		}
	}
	
	/**
	 * The six time fields are parsed with Integer.parseInt, which throws on a missing or
	 * non-numeric value. One data entry is then added per id in "selectedIds". For ALERT, alertId
	 * "12" with selectedIds "4,7" gives the entries (alert 12, db 4) and (alert 12, db 7). An
	 * empty "selectedIds" yields a schedule with no data entries.
	 */
	private AlertBlackoutSchedule getSchedule(HttpServletRequest request, AlertScheduleType type, String alertId, String alertGroupId, String dbId) {
		int stopDay = getIntParameter(request, "stopDay");
		int stopHour = getIntParameter(request, "stopHour");
		int stopMinutes = getIntParameter(request, "stopMinute");
		
		int startDay = getIntParameter(request, "startDay");
		int startHour = getIntParameter(request, "startHour");
		int startMinutes = getIntParameter(request, "startMinute");
		
		AlertBlackoutSchedule schedule = new AlertBlackoutSchedule(stopDay, stopHour, stopMinutes, startDay,
				startHour, startMinutes, type);
		
		if (AlertScheduleType.ALERT == type && StringUtils.isNotEmpty(alertId)) {
			String ids = request.getParameter("selectedIds");
			if (StringUtils.isNotEmpty(ids)) {
				List<Integer> dbIds = ListUtils.asIntegerList(ids);
				for (Integer id : dbIds) {
					AlertBlackoutScheduleData data = new AlertBlackoutScheduleData();
					data.setAlertId(Long.valueOf(alertId));
					data.setDatabaseId(id);
					
					schedule.addBlackoutScheduleData(data);
				}
			}
		}
		else if (AlertScheduleType.DATABASE == type && StringUtils.isNotEmpty(dbId)) {
			String ids = request.getParameter("selectedIds");
			if (StringUtils.isNotEmpty(ids)) {
				// The ids are split on commas without trimming, so "4, 7" makes Long.valueOf(" 7")
				// throw a NumberFormatException.
				String[] alertIds = ids.split(",");
				for (String id : alertIds) {
					AlertBlackoutScheduleData data = new AlertBlackoutScheduleData();
					data.setAlertId(Long.valueOf(id));
					data.setDatabaseId(Integer.valueOf(dbId));
					
					schedule.addBlackoutScheduleData(data);
				}
			}
		} else if (AlertScheduleType.ALERT_GROUP == type && StringUtils.isNotEmpty(alertGroupId)) {
			// A group schedule always gets exactly one entry, holding only the group id.
			// "selectedIds" is not read for this type.
			AlertBlackoutScheduleData data = new AlertBlackoutScheduleData();
			data.setAlertGroupId(Long.valueOf(alertGroupId));
		    schedule.addBlackoutScheduleData(data);
		}
		
		return schedule;
	}
	
	/**
	 * The value is returned even when it is empty or null, but only a non-empty value is copied
	 * into the model.
	 */
	private String getAndSetParameter(HttpServletRequest request, Map<String, Object> modelMap, String parameter) {		
		String result = request.getParameter(parameter);
		if (StringUtils.isNotEmpty(result)) {
			modelMap.put(parameter, result);
		}
		
		return result;
	}
	
	/**
	 * A missing parameter reaches Integer.parseInt as null and throws a NumberFormatException.
	 */
	private int getIntParameter(HttpServletRequest request, String parameterName) {
		return Integer.parseInt(request.getParameter(parameterName));
	}

	/**
	 * Returns null only when the parameter is absent. A present but non-numeric value throws.
	 */
	private Long getLongParameter(final HttpServletRequest request, final String parameterName) {
		final String longStr = request.getParameter(parameterName);
		if (longStr != null) {
			return Long.valueOf(longStr);
		}
		return null;
	}

	/**
	 * The alert list is always supplied. For a real alert id, the alert's databases become
	 * "availableDBs", sorted by name. When a schedule is given, its times are split into day, hour
	 * and minute, and its databases are moved from the available list to "selectedDBs".
	 */
	@SuppressWarnings("unchecked")
	private void handleAlertTypeRequest(final HttpServletRequest request, final Repository repository, Map<String, Object> modelMap, AlertBlackoutSchedule schedule, String alertId) {		
				
		modelMap.put("alerts", this.scheduleService.getAlerts(repository, true));		
		
		if(alertId != null && !alertId.isEmpty() && !alertId.equals("-1")) {
			//Get the monitored database objects related to this alert
			List<MonitoredDatabase> databases = new ArrayList<MonitoredDatabase>();
			DatabaseAlert[] dbAlerts = alertManagementService.getAlert(repository, alertId).getDatabaseAlerts();
			if (dbAlerts != null) {
				for (DatabaseAlert dbAlert : dbAlerts) {						
					databases.add(dbAlert.getDatabase());
				}					
				sortMonitoredDatabases(databases);			
				modelMap.put("availableDBs", databases);
			}
			
			if (schedule != null) {
				// fromMinuteOfWeek returns the day, hour and minute at indexes 0, 1 and 2. Those
				// are the keys the edit form reads.
				Integer[] stopTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStop());
				modelMap.put("stopDay", stopTime[0]);
				modelMap.put("stopHour", stopTime[1]);
				modelMap.put("stopMinutes", stopTime[2]);
				
				Integer[] startTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStart());
				modelMap.put("startDay", startTime[0]);
				modelMap.put("startHour", startTime[1]);
				modelMap.put("startMinutes", startTime[2]);
				
				if (schedule.isAllDatabases()) {
					modelMap.put("allObjects", Boolean.TRUE);
				}
				else {
					List<MonitoredDatabase> selectedDbs = new ArrayList<MonitoredDatabase>();
					
					List<AlertBlackoutScheduleData> scheduleDatas = schedule.getScheduleData();						
					
					// The loop walks backwards so that remove(i) never shifts an index still to be
					// visited, and add(0) keeps the selected list in sorted order. For example,
					// with [A, B, C] and a schedule holding A and C, the loop ends with selected
					// [A, C] and available [B].
					int listLen = databases.size();
					for (int i = listLen - 1; i > -1; i--) {
						MonitoredDatabase db = databases.get(i);

						for (AlertBlackoutScheduleData data : scheduleDatas) {
							if (db.getId().equals(data.getDatabaseId())) {
								selectedDbs.add(0, db);
								if (i < databases.size()) {
									databases.remove(i);
								}
								
								// This writes the database name into the schedule's own data
								// entries, so the view can show names next to the ids.
								data.setDatabaseName(db.getName());
							}
						}
					}					
					
					modelMap.put("selectedDBs", selectedDbs);
				}
			}
		}
	}

	/**
	 * Manageable databases are always listed. For a real database id, every alert starts in a copy
	 * of the list named "availableAlerts", and the schedule's alerts are moved out into
	 * "selectedAlerts" using the same backwards walk as the alert case.
	 */
	private void handleDatabaseTypeRequest(final HttpServletRequest request, final Repository repository, Map<String, Object> modelMap, AlertBlackoutSchedule schedule, Integer databaseId) {
		ArrayList<MonitoredDatabase> dbList = getAvailableDatabases(repository, modelMap);
        if(!dbList.isEmpty()) {
            modelMap.put("databases", dbList.toArray(new MonitoredDatabase[dbList.size()]));
        }
		
		if(databaseId != null && databaseId != -1) {
			List<Alert> alerts = this.scheduleService.getAlerts(repository, true);
			List<Alert> availableAlerts = new ArrayList<Alert>(alerts);
			modelMap.put("availableAlerts", availableAlerts);
			
			// Other schedules that involve this database are shown alongside the form.
			List<AlertBlackoutSchedule> alertSchedules = this.scheduleService.getDatabaseSchedules(databaseId);
			modelMap.put("alertSchedules", alertSchedules);
			
			if (schedule != null) {						
				Integer[] stopTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStop());
				modelMap.put("stopDay", stopTime[0]);
				modelMap.put("stopHour", stopTime[1]);
				modelMap.put("stopMinutes", stopTime[2]);
				
				Integer[] startTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStart());
				modelMap.put("startDay", startTime[0]);
				modelMap.put("startHour", startTime[1]);
				modelMap.put("startMinutes", startTime[2]);	
				
				if (schedule.isAllAlerts()) {
					modelMap.put("allObjects", Boolean.TRUE);
				}
				else {
					List<Alert> selectedAlerts = new ArrayList<Alert>();						
					
					List<AlertBlackoutScheduleData> scheduleDatas = schedule.getScheduleData();						
					
					int listLen = availableAlerts.size();
					for (int i = listLen - 1; i > -1; i--) {
						Alert alert = availableAlerts.get(i);
						for (AlertBlackoutScheduleData data : scheduleDatas) {
							// Ids are compared as strings, since the schedule data holds a Long
							// and the comparison is made against its toString.
							if (alert.getId().equals(data.getAlertId().toString())) {
								selectedAlerts.add(0, alert);
								if (i < availableAlerts.size()) {
									availableAlerts.remove(i);
								}
								
								// The alert name is HTML-escaped before it is stored on the
								// schedule data for display.
								data.setAlertName(HtmlSanitizationUtils.escapeHtmlTags(alert.getName()));
							}
						}
					}					
					
					modelMap.put("selectedAlerts", selectedAlerts);
				}
			}
		}
	}

	/**
	 * Only databases for which the current user can manage monitoring are kept, in the
	 * repository's order.
	 */
	private ArrayList<MonitoredDatabase> getAvailableDatabases(final Repository repository, Map<String, Object> modelMap) {
		final MonitoredDatabase[] sources = repository.getDatabases();					
		ArrayList<MonitoredDatabase> dbList = new ArrayList<MonitoredDatabase>();
		
		for (MonitoredDatabase db : sources) {
			if(db.getUserCanManageMonitoring()) {
				dbList.add(db);
			}
		}
		return dbList;
	}	
	
	/**
	 * Every alert group is listed, without any repository filter. When a schedule is given, its
	 * entries receive group names, but unlike the other two types nothing is moved out of the
	 * available list.
	 */
	@SuppressWarnings("unchecked")
	private void handleAlertGroupTypeRequest(final HttpServletRequest request, Map<String, Object> modelMap, 
			AlertBlackoutSchedule schedule, String alertGroupId) {
		List<AlertGroup> alertGroups = this.alertGroupService.getAlertGroups();
		modelMap.put("alertGroups", alertGroups);
		if (alertGroupId != null && !alertGroupId.isEmpty() && !alertGroupId.equals("-1")) {
			List<AlertGroup> availableGroups = new ArrayList<AlertGroup>(alertGroups);
			modelMap.put("availableAlerts", availableGroups);	// Note that "alerts" actually are alert groups for the alert group blackouts		
			
			List<AlertBlackoutSchedule> groupSchedules = this.scheduleService.getAlertGroupSchedules(Long.valueOf(alertGroupId));
			modelMap.put("alertSchedules", groupSchedules);
			
			if (schedule != null) {	
				Integer[] stopTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStop());
				modelMap.put("stopDay", stopTime[0]);
				modelMap.put("stopHour", stopTime[1]);
				modelMap.put("stopMinutes", stopTime[2]);
				
				Integer[] startTime = AlertBlackoutSchedule.fromMinuteOfWeek(schedule.getStart());
				modelMap.put("startDay", startTime[0]);
				modelMap.put("startHour", startTime[1]);
				modelMap.put("startMinutes", startTime[2]);						
					
				List<AlertBlackoutScheduleData> scheduleDatas = schedule.getScheduleData();						
				
				int listLen = availableGroups.size();
				for (int i = listLen - 1; i > -1; i--) {
					AlertGroup alertGroup = availableGroups.get(i);
					for (AlertBlackoutScheduleData data : scheduleDatas) {
						if (alertGroup.getId().equals(data.getAlertGroupId().toString())) {
							data.setAlertGroupName(alertGroup.getName());
						}
					}
				}
			}
		}
	}	
	
	/**
	 * The AJAX mode is detected only by this substring in the URI, not by any request header.
	 */
	private boolean isAjax(HttpServletRequest request) {
		String uri = request.getRequestURI();
		return uri.contains("ajxAlertBlackoutTab.iwc");
	}
	
	/**
	 * Writes a plain-text body in the form result, then "|", then "99", then the message, for
	 * example "err|99No alert selected". The model is ignored.
	 */
	private final class AjaxResponseView implements View {
		
		private String message;
		private String result;

		AjaxResponseView(String result, String message) {
			this.result = result;
			this.message = message;			
		}

		@Override
		public String getContentType() {
			return "text/plain";
		}

		@Override
		public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
		throws Exception {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().print(result + '|' + 99 + message);				
		}	
	}

	/**
	 * A null repository counts as non-admin. Because demo mode is also false in that case, the
	 * request gets the privileges error.
	 */
	private boolean isAdminUser(final Repository repository) {
		if (repository == null) {
			return false;
		}
		return repository.getIsRepositoryAdministrator();
	}
	
	/**
	 * A part matches when mow lies between its stop and start values, inclusive. For example, stop
	 * 600 and start 720 match a mow of 650. A part whose stop is greater than its start never
	 * matches, and null parts give false.
	 */
	private boolean isInBlackoutPeriod(BlackoutSchedulePart[] parts, int mow) {
		if (parts != null) {
			for (BlackoutSchedulePart part : parts) {
				if (mow >= part.getStop() && mow <= part.getStart()) {
					return true;
				}
			}
		}
		return false;
	}
	
}
