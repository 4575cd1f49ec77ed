package com.zaltadex.iwc.web.controller.alerts;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.exceptions.DuplicateAlertGroupNameException;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.zaltadex.iwc.web.controller.AbstractRepoController;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * Controller for managing alert groups.
 */
public class AlertGroupController extends AbstractRepoController {

	// Action Types
	private static final String VIEW_ACTION = "1";
	/**
	 * Action codes are compared as strings against the "action" request parameter. A missing or
	 * unrecognised value falls through to the alert group list view.
	 */
	private static final String EDIT_ACTION = "2";
	private static final String ADD_ACTION = "3";
	private static final String DELETE_ACTION = "4";
	private static final String SAVE_ACTION = "5";
	private static final String GET_AVAILABLE_ALERTS_AND_DBS_AJAX_ACTION = "6";

	/**
	 * Both views are single instances shared by every request. They keep no fields and read
	 * everything from the model map passed to render.
	 */
	private final AlertsAndDatbasesAvailableView alertsAndDatbasesAvailableView = new AlertsAndDatbasesAvailableView();   
	private final AlertGroupSaveView alertGroupSaveView = new AlertGroupSaveView();
	
	private AlertGroupService alertGroupService;
	private AlertManagementService alertManagementService;
	
	public void setAlertGroupService(AlertGroupService alertGroupService) {
		this.alertGroupService = alertGroupService;
	}
	
	public void setAlertManagementService(AlertManagementService alertManagementService) {
		this.alertManagementService = alertManagementService;
	}

	/**
	 * Main request handler.
	 *
	 * @param request the request
	 * @param response the response
	 * @return a ModelAndView
	 * @throws Exception on processing errors
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String action = request.getParameter("action");
		logger.debug("Action is [{}]", action);

		// This check runs before getRepository() so that an unauthenticated request never touches
		// the repository.
		if (!SecurityUtils.isAuthenticated()) {
			return getNoUserModelAndView();
		}

		Repository repo = getRepository();
		Map map = getModelMap(request, response);
		map.put("repo", repo);

		// An over-allocated licence blocks every action, including save and delete, and not only
		// the page views.
		if (getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), map);
			return new ModelAndView("error", map);
		}

		map.put("canViewAlerts", repo.userCanViewAlerts());
		map.put("canManageAlerts", repo.userCanManageAlerts());

		// Add and edit are handled together in the final else branch. Every other action is
		// dispatched here.
		if (!EDIT_ACTION.equals(action) && !ADD_ACTION.equals(action)) {
			if (DELETE_ACTION.equals(action)) {
				// Delete and save change data, so they are rejected unless the request is a POST.
				if (!isPost(request)) {
					return methodNotAllowed(response, map);
				}

				String id = request.getParameter("alertGroupId");
				try {
					alertGroupService.deleteAlertGroup(repo, id);
					map.put("alertGroups", alertGroupService.getAlertGroups());
					map.put("tab", "2");

					return new ModelAndView("alertMain", "model", map);
				}
				catch (Exception e) {
					logger.error("Unable to delete the alert group with id: '{}'", id, e);
					// A failed delete answers with JSON, while a successful one renders the
					// alertMain page. The caller must handle both response shapes.
					return new ModelAndView(new MappingJackson2JsonView(), Map.of("result", "failure", "reason", "Failed to delete alert group."));
				}
			}
			else if (SAVE_ACTION.equals(action)) {
				if (!isPost(request)) {
					return methodNotAllowed(response, map);
				}

				String id = request.getParameter("id");
				String name = request.getParameter("name");
				String dbType = request.getParameter("dbType");
				String description = request.getParameter("desc");
				String alertIds = request.getParameter("alertIds");
				String databaseIds = request.getParameter("dbIds");

				try {
					DatabaseType dbt = DatabaseType.fromString(dbType);
					AlertGroup alertGroup = new AlertGroup(id, name, dbt, description);
					String[] alertId = null;

					// An empty or blank alertIds value passes null to saveAlertGroup, not an empty
					// array. Values are split on commas without trimming, so "3,7" gives
					// ["3","7"], but "3, 7" gives ["3"," 7"].
					if (StringUtils.hasText(alertIds)) {
						alertId = alertIds.split(",");
					}
					
					List<Integer> dbIds = null;
					if (StringUtils.hasText(databaseIds)) {
						dbIds = ListUtils.asIntegerList(databaseIds);
					}

					alertGroupService.saveAlertGroup(repo, alertGroup, alertId, dbIds);
					map.put("name", name);
				}
				catch (DuplicateAlertGroupNameException e) {
					// The duplicate-name message goes back to the client as the error text and is
					// not logged.
					map.put("err", e.getMessage());
				}
				catch (Exception e) {
					// The client receives err unescaped. Only the log copy is Java-escaped with
					// CR/LF replaced, so each failure stays on one log line.
					String err = "Unable to save the alert group \"" + name + "\": " + e;
					logger.error("{}", StringEscapeUtils.escapeJava(err).replaceAll("[\\r\\n]", " "), e);
					map.put("err", err);
				}

				map.put("action", SAVE_ACTION);

				return new ModelAndView(alertGroupSaveView, map);
			} else if (GET_AVAILABLE_ALERTS_AND_DBS_AJAX_ACTION.equals(action)) {

				String dbType = request.getParameter("dbType");
				String alertIds = request.getParameter("alertIds");
				String databaseIds = request.getParameter("dbIds");

				try {
					DatabaseType type = DatabaseType.fromString(dbType);

					List<Alert> selectedAlerts = new ArrayList<Alert>();
					if (StringUtils.hasText(alertIds)) {
						for (String alertId : alertIds.split(",")) {
							selectedAlerts.add(alertManagementService.getAlert(repo, alertId));
						}
					}
					
					List<MonitoredDatabase> selectedDBs = new ArrayList<MonitoredDatabase>();
					if (StringUtils.hasText(databaseIds)) {
						for (Integer id : ListUtils.asIntegerList(databaseIds)) {
							selectedDBs.add(repo.getDatabaseById(id));
						}
					}

					// Alerts are checked before databases, so when both are incompatible only the
					// alert message is returned.
					if (isAlertsSelectedSupported(type, selectedAlerts)) {
						if (isDatabasesSelectedSupported(type, selectedDBs)) {
							// The available lists are all candidates for the type minus the ones
							// already selected, so no entry appears on both sides.
							List<Alert> availableAlerts = getAvailableAlerts(alertGroupService.getAlertsForAlertGroups(repo, type),
									selectedAlerts);
							List<MonitoredDatabase> availableDBs = getAvailableDBs(alertGroupService.getDatabasesForAlertGroups(repo, type),
									selectedDBs);
							map.put("availableAlerts", availableAlerts);
							map.put("availableDBs", availableDBs);
							// The raw dbType parameter is echoed back, not the parsed
							// DatabaseType, so the client gets the exact string it sent.
							map.put("dbType", dbType);
						}
						else {
							map.put("err",
									"Unable to change the database type to '" + type + "' because some of the selected databases are not this database type.");
						}
					}
					else {
						map.put("err",
								"Unable to change the database type to '" + type + "' because some of the selected alerts are not supported for this database type.");
					}
				}
				catch (Exception e) {
					String errDesc = "Unable to get available alerts and databases: " + e;
					logger.error(errDesc, e);
					map.put("err", errDesc);
				}

				return new ModelAndView(alertsAndDatbasesAvailableView, map);
			}
			else {
				try {
					List<AlertGroup> alertGroups = alertGroupService.getAlertGroups();

					map.put("alertGroups", alertGroups);
					map.put("action", VIEW_ACTION);

					// Flags telling the view whether any alerts and alert groups exist
					map.put("hasAlerts", alertManagementService.getAlerts(repo).length > 0);
					map.put("hasAlertGroups", alertGroups != null && !alertGroups.isEmpty());

					return new ModelAndView("alertGroupView", "model", map);
				}
				catch (Exception e) {
					String errDesc = "Unable to get alert groups: " + e;

					logger.error(errDesc, e);
					map.put("error_title", getMessage("database.error.title"));
					map.put("error_desc", errDesc.trim());
					return new ModelAndView("error", map);
				}
			}
		} else {

			// Defaults to add. The edit branch below overrides it and also fills dbType and the
			// selected alerts and databases.
			String actionType = ADD_ACTION;

			// Database types used by the monitored databases
			List<DatabaseType> dbTypes = getDBtypesUsed(repo);
			map.put("dbTypes", dbTypes);

			// These stay null for an add, so the available lists are fetched with a null type and
			// nothing is excluded from them.
			DatabaseType dbType = null;
			List<Alert> alertsForAlertGroup = null;
			List<MonitoredDatabase> selectedDBs = null;
			if (EDIT_ACTION.equals(action)) {
				actionType = EDIT_ACTION;
				map.put("action", actionType);
				
				String alertGroupId = request.getParameter("alertGroupId");
				AlertGroup alertGroup = alertGroupService.getAlertGroupById(repo, alertGroupId);
				alertsForAlertGroup = alertGroupService.getAlertsByAlertGroupId(repo, alertGroupId);
				selectedDBs = alertGroupService.getDatabasesByAlertGroupId(repo, alertGroupId);
				dbType = alertGroup.getDbType();
				map.put("selectedDBs", selectedDBs);
				map.put("selectedAlerts", alertsForAlertGroup);
				map.put("alertGroup", alertGroup);
			}
			else {
				map.put("action", actionType);
			}

			List<Alert> alerts = alertGroupService.getAlertsForAlertGroups(repo, dbType);
			List<MonitoredDatabase> databases = alertGroupService.getDatabasesForAlertGroups(repo, dbType);
			List<Alert> availableAlerts = getAvailableAlerts(alerts, alertsForAlertGroup);
			List<MonitoredDatabase> availableDatabases = getAvailableDBs(databases, selectedDBs);
			map.put("availableAlerts", availableAlerts);
			map.put("availableDBs", availableDatabases);
			
			// This is an ordered union of the database types shown anywhere on the page, without
			// duplicates. UNKNOWN is skipped only when it comes from alert templates; database
			// types are added as they are.
			List<DatabaseType> dbTypeList = new ArrayList<DatabaseType>();
			// Which DB types are referenced in the available DB section
			for (MonitoredDatabase availableDatabase : availableDatabases) {
				DatabaseType type = availableDatabase.getDatabaseType();
				if (!dbTypeList.contains(type)) {
					dbTypeList.add(type);
				}
			}
			
			// Which DB types are referenced in the available alerts section
			Iterator<Alert> availableAlertsIterator = availableAlerts.iterator();
			while (availableAlertsIterator.hasNext()) {
				Alert availableAlert = availableAlertsIterator.next();
				for (AlertTemplateDatabase alertTemplateDatabase : availableAlert.getTemplate().getAlertTemplateDatabases()) {
					DatabaseType type = alertTemplateDatabase.getType();
					if (type != DatabaseType.UNKNOWN && !dbTypeList.contains(type)) {
						dbTypeList.add(type);
					}
				}
			}
			
			// Which DB types are referenced in the selected table.  This can only happen when editing an existing alert group
			if (EDIT_ACTION.equals(actionType)) {
				
				// Which DB types are referenced in the selected databases section
				if (null != selectedDBs) {
					for (MonitoredDatabase selectedDB : selectedDBs) {
						DatabaseType type = selectedDB.getDatabaseType();
						if (!dbTypeList.contains(type)) {
							dbTypeList.add(type);
						}
					}
				}
				
				// Which DB types are referenced in the selected alerts section
				if (null != alertsForAlertGroup) {
					Iterator<Alert> alertsForAlertGroupIterator = alertsForAlertGroup.iterator();
					while (alertsForAlertGroupIterator.hasNext()) {
						Alert alert = alertsForAlertGroupIterator.next();
						for (AlertTemplateDatabase alertTemplateDatabase : alert.getTemplate().getAlertTemplateDatabases()) {
							DatabaseType type = alertTemplateDatabase.getType();
							if (type != DatabaseType.UNKNOWN && !dbTypeList.contains(type)) {
								dbTypeList.add(type);
							}
						}
					}
				}
			}
			map.put("dbTypeList", dbTypeList);
			// The view gets an empty string rather than null when no type has been chosen, which
			// is always the case for an add.
			map.put("dbType", (null != dbType) ? dbType.getString() : "");

			return new ModelAndView("alertGroup", "model", map);
		}
	}

	/**
	 * Get the database types that are used by at least one database in
	 * the system.
	 *
	 * @param repo the repository
	 * @return the database types used
	 */
	private List<DatabaseType> getDBtypesUsed(Repository repo) {
		// The map is used as a set to drop duplicate types. HashMap gives no defined order, so the
		// returned list order can vary.
		Map<DatabaseType, DatabaseType> dbTypes = new HashMap<DatabaseType, DatabaseType>();

		// Go through all databases and "add" their type to the dbTypes map
		MonitoredDatabase[] dbs = repo.getDatabases();
		for (MonitoredDatabase db : dbs) {
			DatabaseType dbType = db.getDatabaseType();
			dbTypes.put(dbType, dbType);
		}

		return new ArrayList<DatabaseType>(dbTypes.values());
	}

	/**
	 * This is a helper method that will return all of the alerts in the system
	 * that are in the alerts list, but not in the excludedAlerts list.  In
	 * otherwords this will return all of the available alerts in the alerts
	 * list for the database type selected by the user.
	 *
	 * @param alerts the alerts to look through
	 * @param excludedAlerts the list of alerts to remove from the alerts list
	 * @return a list of available alerts
	 */
	private List<Alert> getAvailableAlerts(List<Alert> alerts, List<Alert> excludedAlerts) {
		// Alerts are matched by id with a nested loop, O(n*m). A null or empty exclusion list
		// copies every alert. The result is a new list, so the input list is never reordered.
		List<Alert> availableAlerts = new ArrayList<Alert>();

		// Loop through all of the alerts available for this database type
		if (null != excludedAlerts && !excludedAlerts.isEmpty()) {
			for (Alert a : alerts) {
				boolean isAvailable = true;

				// Loop through all of the alerts that belong to this alert
				// group
				for (Alert a2 : excludedAlerts) {
					// Check if the alerts are the same
					if (a2.getId().equals(a.getId())) {
						isAvailable = false;
						break;
					}
				}

				if (isAvailable) {
					availableAlerts.add(a);
				}
			}
		}
		else {
			// All alerts in the alerts list are available
			availableAlerts.addAll(alerts);
		}


		// Sort the alerts alphabetically by name
		availableAlerts.sort(new Comparator<Alert>() {

			@Override
			public int compare(Alert a1, Alert a2) {
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return a1.getName().compareTo(a2.getName());
			}
		});

		return availableAlerts;
	}
	
	/**
	 * This is a helper method that will return all of the databases in the system
	 * that are in the databases list, but not in the excludedDBs list. In
	 * other words this will return all of the available databases in the databases
	 * list for the database type selected by the user.
	 *
	 * @param databases the databases to look through
	 * @param excludedDBs the list of databases to remove from the databases list
	 * @return a list of available databases
	 */
	private List<MonitoredDatabase> getAvailableDBs(List<MonitoredDatabase> databases, List<MonitoredDatabase> excludedDBs) {
		// Databases are matched by id, the same way as alerts. A null or empty exclusion list
		// copies every database into a new list.
		List<MonitoredDatabase> availableDatabases = new ArrayList<MonitoredDatabase>();

		// Loop through all of the databases available for this database type
		if (null != excludedDBs && !excludedDBs.isEmpty()) {

			for (MonitoredDatabase mdb1 : databases) {
				boolean isAvailable = true;

				// Loop through all of the databases that belong to this alert
				// group
				for (MonitoredDatabase mdb2 : excludedDBs) {
					// Check if the databases are the same
					if (mdb2.getId().equals(mdb1.getId())) {
						isAvailable = false;
						break;
					}
				}

				if (isAvailable) {
					availableDatabases.add(mdb1);
				}
			}
		}
		else {
			// All databases in the databases list are available
			availableDatabases.addAll(databases);
		}


		// Sort the databases alphabetically by name
		availableDatabases.sort(new Comparator<MonitoredDatabase>() {
			@Override
			public int compare(MonitoredDatabase mdb1, MonitoredDatabase mdb2) {
				return mdb1.getName().compareTo(mdb2.getName());
			}
		});

		return availableDatabases;
	}

	/**
	 * A null or UNKNOWN type accepts any selection. Otherwise an alert passes if at least one of
	 * its template types equals dbt or is UNKNOWN. An alert whose template lists no types fails,
	 * and an empty selection passes.
	 */
	private boolean isAlertsSelectedSupported(DatabaseType dbt, List<Alert> selectedAlerts) {
		if (null == dbt || DatabaseType.UNKNOWN == dbt) {
			return true;
		} else {
			
			for (Alert selectedAlert : selectedAlerts) {
				boolean isAlertSupported = false;

				for (AlertTemplateDatabase alertTemplateDatabase : selectedAlert.getTemplate().getAlertTemplateDatabases()) {
					DatabaseType type = alertTemplateDatabase.getType();
					
					if (dbt == type || DatabaseType.UNKNOWN == type) {
						isAlertSupported = true;
						break;
					}
				}
				
				if (!isAlertSupported) {
					return false;
				}
			}
		} 
		
		return true;
	}

	/**
	 * Unlike alerts, each database must have exactly the requested type; a database of type
	 * UNKNOWN fails for any concrete dbt. An empty selection passes.
	 */
	private boolean isDatabasesSelectedSupported(DatabaseType dbt, List<MonitoredDatabase> selectedDBs) {
		if (null == dbt || DatabaseType.UNKNOWN == dbt) {
			return true;
		} else {
			for (MonitoredDatabase selectedDB : selectedDBs) {
				if (dbt != selectedDB.getDatabaseType()) {
					return false;
				}
			}
		} 
		
		return true;
	}

	/**
	 * This view is meant to return the available alerts and databases for an
	 * alert group as plain text using the following format:
	 * html|99dbType|99alerts|99databases. The "alerts" part will be a list of alert
	 * ids and names in the format: id!99name[;99id!99name]* and the "databases" part will be a list of
	 * database ids and names in the format: id!99name[;99id!99name]*.
	 *
	 */
	private final class AlertsAndDatbasesAvailableView implements View{
		@SuppressWarnings("unchecked")
		public void render(@SuppressWarnings("rawtypes") Map map, HttpServletRequest request, HttpServletResponse response) throws Exception {

			response.setContentType(getContentType());
			response.setCharacterEncoding("UTF-8");

			PrintWriter writer = response.getWriter();

			String err = (String) map.get("err");
			if (StringUtils.hasText(err)) {

				// The sentinel "nouser" yields a bare "err" with no message part.
				if (err.equals("nouser")) {
					writer.print("err");
				} else {
					writer.print("err|99" + err);
				}
			} else {
				List<Alert> availableAlerts = (List<Alert>) map.get("availableAlerts");
				List<MonitoredDatabase> availableDBs = (List<MonitoredDatabase>) map.get("availableDBs");

				writer.print("html|99" + (String) map.get("dbType") + "|99");
				String separator = "";
				for (Alert a : availableAlerts) {
					writer.print(separator + a.getId() + "!99" + a.getName());
					if (!"all DB Instance Types".equals(a.getDatabaseTypes())) {
						writer.print(" (" + a.getDatabaseTypes() + ")");
					}
					
					if (!a.isEnabled()) {
						writer.print(" - Inactive");
					}
					separator = ";99";
				}

				writer.print("|99");
				
				separator = "";
				for (MonitoredDatabase mdb : availableDBs) {
					writer.print(separator + mdb.getId() + "!99" + mdb.getName());
					separator = ";99";
				}
			}
		}

		public String getContentType() {
			return "text/plain";
		}
	}

	/**
	 * This view is used to send a simple string to the source of the request
	 * using plain text.  It is meant to minimize the processing needed
	 * client-side.
	 *
	 */
	private final class AlertGroupSaveView implements View{
		/**
		 * The response is "html|99<name>" on success or "err|99<message>" on failure, using the
		 * same "|99" separator as the availability view.
		 */
		public void render(@SuppressWarnings("rawtypes") Map map, HttpServletRequest req, HttpServletResponse res) throws Exception {

			res.setContentType(getContentType());
			res.setCharacterEncoding("UTF-8");

			PrintWriter writer = res.getWriter();

			String err = (String) map.get("err");
			if (StringUtils.hasText(err)) {

				if (err.equals("nouser")) {
					writer.print("err");
				} else {
					writer.print("err|99" + err);
				}
			} else {
				writer.print("html|99" + (String) map.get("name"));
			}
		}

		public String getContentType() {
			return "text/plain";
		}
	}
}
