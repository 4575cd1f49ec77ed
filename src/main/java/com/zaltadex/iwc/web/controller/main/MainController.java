/*
 * Builds the model for the main database-list page (view "mainPI" or "mainVI") for a logged-in
 * user. It resolves the repository and picks the view action and sort order from request
 * parameters, or else from a cookie kept per repository and product mode, then writes that cookie
 * back. It then refreshes monitoring data, adds heap-memory warnings and builds the display
 * groups. Finally it applies a name filter and the alarm filters held in the HTTP session before
 * returning the view. The inner filter classes combine with AND logic, and the enums define the
 * sort keys and which columns belong to only one mode.
 */
package com.zaltadex.iwc.web.controller.main;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.RepositoryConnectionException;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.dashboard.service.PerformanceDashboardService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.utils.CookieUtils;
import com.zaltadex.iwc.web.utils.DiagnosticsUtils;
import com.zaltadex.iwc.web.utils.HeapMemoryStatus;
import com.zaltadex.iwc.web.utils.HeapMemoryUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import static org.springframework.util.StringUtils.hasText;

public class MainController extends AbstractRepoController {
	/**
	 * The two view actions, group view "1" and flat view "2"; in performance mode the chosen one
	 * is also the first field of the sort cookie.
	 */
	private static final String MAIN_PI_GROUP_VIEW_ACTION = "1";
	private static final String MAIN_PI_FLAT_VIEW_ACTION = "2";
	/**
	 * Session attribute key under which getAlarmFilters keeps the alarm filter map between
	 * requests.
	 */
	private static final String ALARM_FILTERS = "alarmFilters";

	private RepositoryMonitor repositoryMonitor;
	private PerformanceDashboardService performanceDashboardService;

	public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
		this.repositoryMonitor = repositoryMonitor;
	}
	
	public void setPerformanceDashboardService(PerformanceDashboardService performanceDashboardService) {
		this.performanceDashboardService = performanceDashboardService;
	}
	
	/**
	 * Each error path returns the page with error_title and error_desc and no repository data. A
	 * refresh of "1" and user-manager-only accounts end in redirects instead of the page.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String action = request.getParameter("action");
		String sortBy = request.getParameter("sortBy");
		String sortOrder = request.getParameter("sortOrder");
		String refresh = request.getParameter("refresh");
		String filter = request.getParameter("filter");
		logger.debug("Refresh [{}] SortBy [{}] SortOrder [{}] Action [{}] Filter[{}]", refresh, sortBy, sortOrder, action, filter);
		IgniteUserDetails userDetails = getIgniteUserDetails();

		Map<String, Object> modelMap = getModelMap(request, repositoryMonitor, response);

		modelMap.put("manageLicensesAndAllocation", licenseInformationService.manageLicensesAndAllocation());
		modelMap.put("virtualizationSupported", licenseInformationService.isVirtualizationSupported());

		if (userDetails != null) {
			modelMap.put("user", userDetails.getUsername());
			
			Repository repository = null;
			String repoErrorDesc = "";
			String repoErrorDesc2 = "";
			// Stays "mainVI" unless the repository is obtained and the request is not in
			// virtualization mode, so an error thrown by getRepository renders into "mainVI".
			String page = "mainVI";

			try {
				repository = getRepository();
				
				if (!isVirtualizationMode(request, repository)) {
					page = "mainPI";					
				}
			} catch (RepositoryAccessException e) {
				String errMsg = e.getMessage();
				logger.error(errMsg);
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", errMsg);
				// Wrong credentials replace the plain message with the same text plus a help hint.
				if (e instanceof InvalidRepositoryCredentialsException) {
					modelMap.put("error_desc", errMsg + " " + getMessage("error.xi.wrong.credentials.help"));
				}

				return new ModelAndView(page, "model", modelMap);
			} catch (RepositoryConnectionException | RepositoryNotAccessibleException e) {
				String errMsg = e.getMessage();
				logger.error(errMsg);
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", errMsg);

				return new ModelAndView(page, "model", modelMap);
			} catch (IgniteSecurityException e) {
				String errMsg = getMessage("err.permission");
				logger.error(errMsg);
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", errMsg);

				return new ModelAndView(page, "model", modelMap);

			} catch (Exception e) {
				// The generic case builds its message from the exception's toString, and a cause,
				// when present, becomes a second line in error_desc2.
				String errMsg = getMessage("err.repo", new String[]{e.toString()});
				String errMsg2 = "";

				if (e.getCause() != null) {
					errMsg2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
				}

				logger.error("{} {}", errMsg, errMsg2, e);
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", errMsg);
				modelMap.put("error_desc2", errMsg2);

				return new ModelAndView(page, "model", modelMap);
			}

			if (repository == null) {
				modelMap.put("error_title", getMessage("main.error.title"));

				if (!repoErrorDesc.isEmpty()) {
					modelMap.put("error_desc", repoErrorDesc);
				} else {
					modelMap.put("error_desc", "Unable to get Repository unknown error.");
				}

				if (!repoErrorDesc2.isEmpty()) {
					modelMap.put("error_desc2", repoErrorDesc2);
				}

				return new ModelAndView(page, "model", modelMap);
			}
			
			IgniteProduct productMode = getProductMode(request, repository);
			
			// The product cookie is written only when the "pm" parameter names a known product,
			// with 365 * 25 passed as its age.
			if (IgniteProduct.fromCode(request.getParameter("pm")) != null) {
				response.addCookie(CookieUtils.createCookie("product", productMode.getCode(), 365 * 25));
			}

			MainTableSortBy sortByEnum = MainTableSortBy.DB;
			SortOrder sortOrderEnum = SortOrder.ASC;
			
			// Cookie layout is "action,sortBy,sortOrder" in performance mode, e.g. "2,CPU,DSC",
			// and "sortBy,sortOrder" in other modes, e.g. "CPU,DSC"; it is rewritten further down.
			String sortCookie = CookieUtils.getMainPageSortCookieValue(request.getCookies(), repository.getName(), productMode);

			// With no action parameter in performance mode, the cookie's first field is used only
			// if it is "1" or "2"; anything else, a cookie without exactly three fields, or no
			// cookie gives group view. For example, cookie "3,DB,ASC" yields action "1".
			if (!hasText(action) && (productMode == IgniteProduct.PERFORMANCE)) {
				if (hasText(sortCookie)) {
					String[] temp = sortCookie.split(",");
					if (temp.length == 3) {
						if ((!MAIN_PI_GROUP_VIEW_ACTION.equals(temp[0])) && (!MAIN_PI_FLAT_VIEW_ACTION.equals(temp[0]))) {
							action = MAIN_PI_GROUP_VIEW_ACTION;
						} else {
							action = temp[0];
						}
					} else {
						action = MAIN_PI_GROUP_VIEW_ACTION;
					}
				} else {
					action = MAIN_PI_GROUP_VIEW_ACTION;
				}
			}
			
			// Request parameters take precedence over the cookie, and only when both sortBy and
			// sortOrder are present.
			if (hasText(sortBy) && hasText(sortOrder)) {
				sortByEnum = MainTableSortBy.valueOf(sortBy);
				sortOrderEnum = SortOrder.valueOf(sortOrder);
			} else {
				// A cookie with the wrong field count for the mode keeps the enum defaults DB and
				// ASC. A field that is not an enum name falls back to DB and ASC and also resets
				// the strings.
				if (hasText(sortCookie)) {
					try {
						String[] temp = sortCookie.split(",");
						
						if (productMode == IgniteProduct.PERFORMANCE) {
							if (temp.length == 3) {
								sortBy = temp[1];
								sortOrder = temp[2];

								sortByEnum = MainTableSortBy.valueOf(sortBy);
								sortOrderEnum = SortOrder.valueOf(sortOrder);
							}
						} else {
							if (temp.length == 2) {
								sortBy = temp[0];
								sortOrder = temp[1];
	
								sortByEnum = MainTableSortBy.valueOf(sortBy);
								sortOrderEnum = SortOrder.valueOf(sortOrder);
							}
						}
					} catch (Exception e) {
						sortByEnum = MainTableSortBy.DB;
						sortOrderEnum = SortOrder.ASC;
						sortBy = sortByEnum.toString();
						sortOrder = sortOrderEnum.toString();
						logger.warn("Invalid values in sort cookie [{}] using default values.", sortCookie);
					}
				} else {
					sortByEnum = MainTableSortBy.DB;
					sortOrderEnum = SortOrder.ASC;
					sortBy = sortByEnum.toString();
					sortOrder = sortOrderEnum.toString();
				}
			}

			// Rewritten on every request so the current choice persists for this repository and
			// mode. For example, action "2", sortBy "CPU" and sortOrder "DSC" give "2,CPU,DSC" in
			// performance mode and "CPU,DSC" otherwise.
			String cookieValue = sortBy + "," + sortOrder;
			if (productMode == IgniteProduct.PERFORMANCE) {
				cookieValue = action + "," + cookieValue;
			}
			Cookie cookie = CookieUtils.createViewSortCookie(cookieValue , repository.getName(), productMode);
			response.addCookie(cookie);

			UserSession userSession = getUserSession(request);

			// A refresh of "1" stores the flag in the session and redirects to a URL without the
			// refresh parameter. Any other value stores 0.
			if (hasText(refresh)) {
				if (refresh.equals("1")) {
					userSession.setRefresh(1);
					StringBuilder redirect = new StringBuilder();
					
					redirect.append(sortBy == null ? "" : "&sortBy=" + sortBy);
					redirect.append(sortOrder == null ? "" : "&sortOrder=" + sortOrder);
					redirect.append(action == null ? "" : "&action=" + action);
					redirect.append(filter == null ? "" : "&filter=" + filter);
					// The leading '&' becomes '?'. For example, sortBy DB, sortOrder ASC and
					// action 1 give "main.iwc?sortBy=DB&sortOrder=ASC&action=1".
					redirect.replace(0, 1, "?");
					redirect.insert(0, "main.iwc");
					
					return new ModelAndView(new RedirectView(redirect.toString()));
				} else {
					userSession.setRefresh(0);
				}
			}

			logger.debug("last repo is {}", repository == null ? "none" : repository.getName());
			logger.debug("Go to page {}", page);
			logger.debug("refresh the monitoring status for repo");

			String guid = request.getParameter("guid");
			String dbListRefresh = request.getParameter("dblistrefresh");

			// Without guid or dblistrefresh only the monitoring status is refreshed; with either,
			// the database list itself is reloaded.
			if (!hasText(guid) && !hasText(dbListRefresh)) {
				repository.refreshMonitoringStatusForAllDatabases();
			} else {
				repository.refreshDatabases();
			}

			final HeapMemoryUtils memoryHeapUtils = DiagnosticsUtils.getMemoryHeapUtils(repository);
			HeapMemoryStatus heapMemoryStatus = memoryHeapUtils.getStatus();
			logger.debug("heapMemoryStatus is [{}]", heapMemoryStatus);

			// At most one system_status_message is added; any status not listed adds nothing.
			switch (heapMemoryStatus) {
				case HEAP_MEMORY_IS_EXHAUSTED:
					modelMap.put("system_status_message", getMessage("main.system.heap.memory.is.exhausted",
							new String[]{memoryHeapUtils.getHeapUsedMemoryInMegs() + "M",
									memoryHeapUtils.getHeapMaxSizeInMegs() + "M",
									ServerInfoUtils.getServerMachineName()}));
					break;
				case HEAP_MEMORY_IS_SET_TO_LOW:
					int numberOfMonitoredDatabases = memoryHeapUtils.getNumberOfMonitoredDatabases();
					modelMap.put("system_status_message", getMessage("main.system.heap.memory.is.set.low",
							new String[]{String.valueOf(numberOfMonitoredDatabases)}));
					break;
				case HEAP_MEMORY_IS_SET_LOW_TOO_MANY_DATABASES:
					numberOfMonitoredDatabases = memoryHeapUtils.getNumberOfMonitoredDatabases();
					modelMap.put("system_status_message", getMessage("main.system.max.monitored.databases.exceeded",
							new String[]{String.valueOf(numberOfMonitoredDatabases),
									String.valueOf(memoryHeapUtils.getMaxNumberOfMonitoredDatabases())}));
					break;
				default:
					break;
			}

			modelMap.put("checkDatabaseKeyStatus", "false");
			modelMap.put("canViewAlerts", repository.userCanViewAlerts());
			modelMap.put("repo", repository);
			// Maps each DB2 database id to the result of Db2Utils.isTenOneOrHigher for its
			// version.
			modelMap.put("showInfo", checkForInfo(repository.getDatabaseGroups()));
			modelMap.put("alarmNormal", AlarmLevel.NORMAL);

			// User-manager-only accounts are sent to the options page, and the model built so far
			// is dropped.
			if (repository.isUserManagerOnly()) {
				return new ModelAndView(new RedirectView("ng/options"));
			}

			boolean displayAlarms = true;

			// Alarms are hidden when the repository holds more databases than
			// MAIN_PAGE_MAX_DATABASES_FOR_ALARMS; for example, a limit of 100 with 150 databases
			// hides them. If reading or parsing the parameter fails, alarms stay shown.
			try {
				int iAlarmCount = Integer.parseInt(getIgniteParameterService().getRepositoryParameterValue(Parameter.MAIN_PAGE_MAX_DATABASES_FOR_ALARMS)
						.getValue());

				if (repository.getDatabases().length > iAlarmCount) {
					displayAlarms = false;
				}
			} catch (Exception e) {
				logger.info("Unable to check if alarms should be shown on main page: {}", e, e);
			}

			modelMap.put("displayAlarms", displayAlarms);
			modelMap.put("maxDBsForActionMenu", getIgniteParameterService().getRepositoryParameterValue(Parameter.MAIN_PAGE_MAX_DBS_FOR_ACTION_MENU_IE6).getInteger());
			
			if (repositoryMonitor.containsVSphereServers()) {
				modelMap.put("containsVSphereMonitor", "1");
			} else {
				modelMap.put("containsVSphereMonitor", "0");
			}

			// if we have multiple database groups we want to sort them and add to the map.
			List<DisplayDatabaseGroup> displayDatabaseGroups = new ArrayList<>();

			// Group view outside virtualization mode gets one display group per database group.
			// Every other case gets a single group, built from group id "0", that holds all the
			// repository's databases.
			if (MAIN_PI_GROUP_VIEW_ACTION.equals(action) && !isVirtualizationMode(request, repository)) {
				for (DatabaseGroup databaseGroup : repository.getDatabaseGroups()) {
					DisplayDatabaseGroup displayDatabaseGroup = new DisplayDatabaseGroup(databaseGroup, sortByEnum, sortOrderEnum, productMode);
					displayDatabaseGroups.add(displayDatabaseGroup);
				}
			} else {
				DisplayDatabaseGroup displayDatabaseGroup = new DisplayDatabaseGroup(
						repository.getDatabaseGroupById("0"), repository.getDatabases(), sortByEnum, sortOrderEnum, productMode);
				displayDatabaseGroups.add(displayDatabaseGroup);
			}

			// Groups are ordered by name whatever sort was chosen for the rows inside them.
			displayDatabaseGroups.sort(Comparator.comparing(DisplayDatabaseGroup::getName));

			// 20 is kept as the threshold when the parameter lookup throws.
			int iDbCount = 20;

			try {
				iDbCount = getIgniteParameterService().getRepositoryParameterValue(Parameter.MAIN_PAGE_FILTER_THRESHOLD).getInteger();
			} catch (Exception e) {
				// ignore, the default threshold is kept
			}

			// For example, with a threshold of 20, 20 databases show no filter box and 21 show it.
			boolean showFilter = repository.getDatabases().length > iDbCount;
			modelMap.put("showFilter", showFilter);

			// A name filter only counts while the filter box is shown, and alarm filters only
			// while alarms are displayed.
			boolean hasDbFilter = hasText(filter) && showFilter;			
			Map<AlarmType, AlarmLevel> alarmFilters = getAlarmFilters(request);
			boolean hasAlarmFilter = displayAlarms && !alarmFilters.isEmpty();
			DashboardSummary dashboardSummary = null;

			if (displayAlarms || hasDbFilter || hasAlarmFilter) {
				// The summary is built before filtering because DatabaseAlarmFilter reads each
				// database's alarm state from it.
				dashboardSummary = new DashboardSummary(productMode, displayDatabaseGroups);
			}

			// Every active filter joins one MultiFilter, so a database must pass the name filter
			// and every alarm filter.
			if (hasDbFilter || hasAlarmFilter) {
				MultiFilter multiFilter = new MultiFilter();

				if (hasDbFilter) {
					String filterLowerCase = filter.trim().toLowerCase();
					multiFilter.addFilter(new DatabaseNameFilter(filterLowerCase));
				}

				if (hasAlarmFilter) {
					for (Entry<AlarmType, AlarmLevel> entry : alarmFilters.entrySet()) {
						multiFilter.addFilter(new DatabaseAlarmFilter(dashboardSummary, entry.getKey(), entry.getValue()));
					}
				}

				int filteredDbCount = 0;
				StringBuilder buf = new StringBuilder();

				// The count and the comma-separated id list come from each group's getDatabases
				// after the filter is set; for example, ids 3 and 7 give "3,7".
				for (DisplayDatabaseGroup group : displayDatabaseGroups) {
					group.setDatabaseFilter(multiFilter);
					MonitoredDatabase[] databases = group.getDatabases();
					filteredDbCount += databases.length;

					for (MonitoredDatabase database : databases) {
						if (buf.length() > 0) {
							buf.append(',');
						}

						buf.append(database.getId());
					}
				}

				// The summary is rebuilt from the groups when the shown count differs from its
				// total, so its figures follow the filtered list.
				if (filteredDbCount != dashboardSummary.getTotalDbCount()) {
					dashboardSummary = new DashboardSummary(productMode, displayDatabaseGroups);
				}

				if (hasText(filter)) {
					modelMap.put("dbFilter", filter);
				}
				
				if (!alarmFilters.isEmpty()) {
					modelMap.put("alarmFilters", alarmFilters);
				}

				modelMap.put("filteredDatbaseIds", buf.toString());
				modelMap.put("numberOfFilteredDatabases", filteredDbCount);
			}

			// Only the first display group is checked. showVMGroups is true when it is empty or
			// mixes linked and unlinked databases, and false when all are linked or none are; for
			// example, 2 linked and 1 unlinked give true.
			if (isVirtualizationMode(request, repository)) {
				MonitoredDatabase[] databases = displayDatabaseGroups.get(0).getDatabases();

				boolean hasLinkedDb = false;
				boolean hasNoLinkedDb = false;

				for (MonitoredDatabase database : databases) {
					if (database.isLinkedToVirtualMachine()) {
						hasLinkedDb = true;
					} else {
						hasNoLinkedDb = true;
					}
				}

				boolean showGroupsInVirtualizationMode = (!hasLinkedDb && !hasNoLinkedDb) || (hasLinkedDb && hasNoLinkedDb);
				modelMap.put("showVMGroups", showGroupsInVirtualizationMode);
				modelMap.put("hasLinkedDb", hasLinkedDb);
			}

			// Adds the repeated-database group when requested, and its result decides below
			// whether the dashboard summary is added.
			boolean repeatDb = repeatDb(request, modelMap, repository, productMode, sortByEnum, sortOrderEnum, guid, displayAlarms, displayDatabaseGroups);

			modelMap.put("productTypes", IgniteProduct.values());
			modelMap.put("displayDatabaseGroups", displayDatabaseGroups);
			
			// A sort column belonging to the other mode, such as NET outside virtualization mode,
			// is blanked in the model only; the cookie written above still holds it.
			if (((!isVirtualizationMode(request, repository)) && (sortByEnum.isVirtualizationOnly())) ||
					(((isVirtualizationMode(request, repository)) && (sortByEnum.isPerformanceOnly())))) {
				sortBy = "";
				sortOrder = "";
			}

			modelMap.put("sortBy", sortBy);
			modelMap.put("sortOrder", sortOrder);
			modelMap.put("action", action);
			modelMap.put("agsDetected", dashboardSummary != null && dashboardSummary.getAgCount() > 0 ? Boolean.TRUE : Boolean.FALSE);

			boolean usingAnomalyDetection = AnomalyDataUtils.isUsingAnomalyDetection(parameterService);

			// The chart link spans the 24 hours before one hour past the rounded current time. For
			// example, if rounding gives 14:00, the range runs from 15:00 the day before to 15:00,
			// joined by ";99" and URL-encoded as UTF-8.
			if (usingAnomalyDetection) {
				ZonedDateTime now = ZonedDateTime.now();
				now = DateTimeUtils.roundToHour(now);
				now = now.plusHours(1);
				modelMap.put("customTimeLink", URLEncoder.encode(DateTimeUtils.zdtToCustomTime(now.minusHours(24)) + ";99" + DateTimeUtils.zdtToCustomTime(now),
						StandardCharsets.UTF_8.name()));
				modelMap.put("anomalyDetection", Boolean.TRUE.toString());
			}

			if (repeatDb) {
				modelMap.put("dashboardSummary", new DashboardSummaryWrapper(dashboardSummary, usingAnomalyDetection));
				modelMap.put("isPermittedToViewCharts", performanceDashboardService.isPermittedToViewCharts(repository));	
			}

			return new ModelAndView(page, "model", modelMap);
		} else {
			return getNoUserModelAndView();
		}
	}

	/**
	 * Returns an empty map when no group holds a DB2 database.
	 */
	private HashMap<Integer, Boolean> checkForInfo(DatabaseGroup[] databaseGroups) {
		HashMap<Integer, Boolean> dbInfoMap = new HashMap<>();

		for (DatabaseGroup databaseGroup : databaseGroups) {
			Arrays.stream(databaseGroup.getDatabases()).filter(database -> database.getDatabaseType().equals(DatabaseType.DB2)).forEach(database ->
					dbInfoMap.put(database.getId(), Db2Utils.isTenOneOrHigher(database.getDatabaseVersion())));
		}

		return dbInfoMap;
	}

	/**
	 * Reads the session map and changes it by the alarmFilterAction parameter: "clear" empties it,
	 * "add" puts the type with its level (replacing that type's old level), and "remove" drops the
	 * type. Add and remove need both alarmType and alarmLevel, a type that fromString does not map
	 * to null, and a level other than UNKNOWN; otherwise nothing changes. An empty map is removed
	 * from the session rather than stored.
	 */
	private Map<AlarmType, AlarmLevel> getAlarmFilters(HttpServletRequest request) {
		@SuppressWarnings("unchecked")
		Map<AlarmType, AlarmLevel> alarmFilters = (Map<AlarmType, AlarmLevel>) request.getSession().getAttribute(ALARM_FILTERS);

		if (alarmFilters == null) {
			alarmFilters = new HashMap<>();
		}

		String alarmFilterAction = request.getParameter("alarmFilterAction");

		if (hasText(alarmFilterAction)) {
			if ("clear".equalsIgnoreCase(alarmFilterAction)) {
				alarmFilters.clear();
			} else {
				String alarmTypeRequestParam = request.getParameter("alarmType");
				String alarmLevelRequestParam = request.getParameter("alarmLevel");

				if (hasText(alarmTypeRequestParam) && hasText(alarmLevelRequestParam)) {
					AlarmType alarmTypeFilter = AlarmType.fromString(alarmTypeRequestParam);
					AlarmLevel alarmLevelFilter = AlarmLevel.fromString(alarmLevelRequestParam);

					if (alarmTypeFilter != null && alarmLevelFilter != AlarmLevel.UNKNOWN) {
						if ("add".equalsIgnoreCase(alarmFilterAction)) {
							alarmFilters.put(alarmTypeFilter, alarmLevelFilter);
						} else if ("remove".equalsIgnoreCase(alarmFilterAction)) {
							alarmFilters.remove(alarmTypeFilter);
						}
					}
				}
			}
		}

		if (alarmFilters.isEmpty()) {
			request.getSession().removeAttribute(ALARM_FILTERS);
		} else {
			request.getSession().setAttribute(ALARM_FILTERS, alarmFilters);
		}

		return alarmFilters;
	}

	/**
	 * Parses repeatCount and, for example with 5, adds a group holding the first database of the
	 * first group five times, keyed by the guid parameter. A count above
	 * MAIN_PAGE_MAX_DATABASES_FOR_ALARMS turns alarms off in the model and sets
	 * maxDBsForActionMenu to 1. Parse and lookup failures are caught, and the incoming
	 * displayAlarms is returned unless the count switched it off.
	 */
	private boolean repeatDb(HttpServletRequest request, Map<String, Object> modelMap, Repository repository, IgniteProduct productMode, MainTableSortBy sortByEnum, SortOrder sortOrderEnum, String guid, boolean displayAlarms, List<DisplayDatabaseGroup> displayDatabaseGroups) {
		// adds a group repeating the first database "repeatCount" times; returns whether alarms are displayed
		String repeatDb = request.getParameter("repeatCount");
		if (hasText(repeatDb)) {
			try {
				int repeatNumber = Integer.parseInt(repeatDb);
				DisplayDatabaseGroup dispGroup = displayDatabaseGroups.get(0);
				List<MonitoredDatabase> dbList = new ArrayList<>();

				for (int i = 0; i < repeatNumber; i++) {
					dbList.add(dispGroup.getDatabases()[0]);
				}

				DatabaseGroup dbGroup = new DatabaseGroup(repository, guid, null, null);
				DisplayDatabaseGroup displayDatabaseGroup = new DisplayDatabaseGroup(dbGroup,
						dbList.toArray(new MonitoredDatabase[0]), sortByEnum, sortOrderEnum, productMode);
				displayDatabaseGroups.add(displayDatabaseGroup);
				if (repeatNumber > getIgniteParameterService().getRepositoryParameterValue(Parameter.MAIN_PAGE_MAX_DATABASES_FOR_ALARMS).getInteger()) {
					displayAlarms = false;
					modelMap.put("displayAlarms", displayAlarms);
					modelMap.put("maxDBsForActionMenu", 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return displayAlarms;
	}

	/**
	 * AND-combination of filters; with no filters added every database passes.
	 */
	class MultiFilter implements DatabaseFilter {
		private List<DatabaseFilter> filters;			

		MultiFilter() {
			filters = new ArrayList<>();
		}

		void addFilter(DatabaseFilter filter) {
			filters.add(filter);
		}

		@Override
		public boolean displayDatabase(MonitoredDatabase database) {
			boolean passedAllFilters = true;

			// The loop stops at the first filter that rejects the database.
			for (Iterator<DatabaseFilter> it = filters.iterator(); it.hasNext() && passedAllFilters;) {
				DatabaseFilter filter = it.next();

				if (!filter.displayDatabase(database)) {
					passedAllFilters = false;
				}
			}

			return passedAllFilters;
		}
	}

	/**
	 * Case-insensitive substring match on the database name; the caller passes the text already
	 * trimmed and lowercased, so "prod" matches "PROD_DB1".
	 */
	class DatabaseNameFilter implements DatabaseFilter {
		private String filterLowerCase;

		DatabaseNameFilter(String filterLowerCase) {
			this.filterLowerCase = filterLowerCase;
		}

		@Override
		public boolean displayDatabase(MonitoredDatabase database) {
			return database.getName().toLowerCase().contains(filterLowerCase);
		}
	}

	/**
	 * Passes a database whose alarm of the given type is at the given level according to the
	 * shared DashboardSummary.
	 */
	class DatabaseAlarmFilter implements DatabaseFilter {
		private DashboardSummary dashboardSummary;
		private AlarmType alarmType;
		private AlarmLevel alarmLevel;

		DatabaseAlarmFilter(DashboardSummary dashboardSummary, AlarmType alarmType, AlarmLevel alarmLevel) {
			this.dashboardSummary = dashboardSummary;
			this.alarmType = alarmType;
			this.alarmLevel = alarmLevel;
		}

		@Override
		public boolean displayDatabase(MonitoredDatabase database) {
			boolean displayDatabase = false;
			
			// Only WARNING, CRITICAL and NORMAL are checked; any other level matches no database.
			if (AlarmLevel.WARNING == alarmLevel) {
				displayDatabase = dashboardSummary.isDbWarning(database.getId(), alarmType);
			} else if (AlarmLevel.CRITICAL == alarmLevel) {
				displayDatabase = dashboardSummary.isDbCritical(database.getId(), alarmType);
			} else if (AlarmLevel.NORMAL == alarmLevel) {
				displayDatabase = dashboardSummary.isDbNormal(database.getId(), alarmType);
			}
			
			return displayDatabase;
		}
	}

	/**
	 * The constant names are what the sortOrder parameter and the sort cookie carry, read back
	 * with valueOf.
	 */
	public enum SortOrder {
		ASC, DSC
	}

	/**
	 * The first flag marks performance-only columns (QUERIES, SESS, ALERT), and the second marks
	 * virtualization-only columns (NET, HOST, VM_CPU, VM_MEM). The names travel in the sortBy
	 * parameter and the cookie.
	 */
	public enum MainTableSortBy {
		MONITOR_STATUS(false, false),
		DB(false, false), 
		WAIT_TIME(false, false), 
		QUERIES(true, false), 
		CPU(false, false), 
		MEM(false, false), 
		DISK(false, false), 
		SESS(true, false), 
		ALERT(true, false), 
		TYPE(false, false), 
		NET(false, true), 
		HOST(false, true), 
		VM_CPU(false, true), 
		VM_MEM(false, true),
		AVAILABILITY_GROUPS(false, false);

		private final boolean performanceOnly;
		private final boolean virtualizationOnly;
		
		private MainTableSortBy(boolean performanceOnly, boolean virtualizationOnly) {
			this.performanceOnly = performanceOnly;
			this.virtualizationOnly = virtualizationOnly;
		}
		
		boolean isPerformanceOnly() {
			return performanceOnly;
		}
		
		boolean isVirtualizationOnly() {
			return virtualizationOnly;
		}
	}
}
