/*
 * Serves the database drill-down page of a monitoring web application through one Spring MVC
 * handler. The handler reads request parameters for the database, group, day, time, time-slice
 * interval, dimension, tab, chart type and an action code, fills a model map, and returns the
 * "database" view, the "error" view, or a small plain-text view that answers a time-validity
 * check. Group requests go to dbGroupView and time-slice drill-down actions go to
 * handleTimeSliceAction; other requests resolve the day and time breadcrumbs inline. Both the
 * inline path and handleTimeSliceAction end in getChartData, which picks trend, day or time-slice
 * tab sets per database type and marks the active tab. Encoded values use "!99" between fields and
 * ";99" between items, and the user session holds the chosen interval and a dashboard-used flag
 * between requests.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;
import com.zaltadex.iwc.web.data.BreadCrumbUtility.FORMAT_TIME_TYPE;
import com.zaltadex.iwc.web.data.TabChartData;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.supertab.SuperTabInfo;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.PrintWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Methods called on this but not declared here, such as getRepository, getUserSession, getMessage,
 * getModelMap, getIgniteParameterService and getLicenseStateService, come from
 * AbstractRepoController or above; the two services below are injected through setters rather than
 * constructed.
 */
public class DatabaseController extends AbstractRepoController {
	/**
	 * Time value meaning "whole day, no single slice": handleRequest stores it as lastTime when no
	 * time is chosen, and getChartData treats a time equal to it like an empty time and builds day
	 * charts instead of time-slice charts.
	 */
	private static final String ALL_TIMESLICES = "-1";
	/**
	 * getChartData treats a time equal to this marker exactly like ALL_TIMESLICES, so the request
	 * falls back to the day chart tabs.
	 */
	private static final String NO_TIMESLICE_FOUND = "-999";
	// list of actions
	private static final String PI_ACTION = "0";
	/**
	 * Asks only whether a day/time pair is valid; handleRequest answers it before any tab or
	 * breadcrumb work, through isValidTimeView.
	 */
	private static final String CHECK_TIMESLICE_VALID_ACTION = "1";
	/**
	 * With this action the day parameter is a raw midnight timestamp in milliseconds and time is a
	 * millisecond offset from it, instead of the usual "label!99millis" pairs;
	 * handleTimeSliceAction adds them to get the slice start.
	 */
	private static final String LIMITED_PI_ACTION = "2";
	/**
	 * Codes 2 to 6 all make handleRequest hand the whole request to handleTimeSliceAction, which
	 * reads its parameters again from the request.
	 */
	private static final String TIMESLICE_DRILL_DOWN_ACTION = "3";
	private static final String TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION = "4";
	private static final String TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION = "5";
	/**
	 * Converted by handleTimeSliceAction into TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION
	 * when the request carries neither a breadcrumb order nor a dimension type.
	 */
	private static final String LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION = "6";

	// list of messages from dashboard
	private static final String NO_MESSAGE = "-1";
	/**
	 * Values below are written to the model key isUnpublishedTimeSlice when the viewed window
	 * contains the current time; handleRequest uses only this one, and also reuses it as the
	 * customTimeAction value.
	 */
	private static final String TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE = "0";
	/**
	 * handleTimeSliceAction picks this code when the interval is exactly 600 seconds and the
	 * session's dashboard flag is 1, that is, the view was reached from the dashboard.
	 */
	private static final String TIMESLICE_EQUAL_10_MINUTES_UNPUBLISHED_MESSAGE = "1";
	private static final String TIMESLICE_EQUAL_10_MINUTES_MESSAGE = "2";
	/**
	 * Chosen first by handleTimeSliceAction whenever the current interval is below 600 seconds,
	 * before the dashboard flag is looked at.
	 */
	private static final String TIMESLICE_LESS_THAN_10_MINUTES_MESSAGE = "3";

	/**
	 * Intervals offered in the day-level interval picker, from one hour to one day; the static
	 * block below flattens them into tsIntervalsForDayChart once per class load.
	 */
	private static final TimeSliceInterval[] timeSliceIntervals = { TimeSliceInterval.ONE_HOUR,
			TimeSliceInterval.TWO_HOURS, TimeSliceInterval.THREE_HOURS, TimeSliceInterval.FOUR_HOURS,
			TimeSliceInterval.SIX_HOURS, TimeSliceInterval.EIGHT_HOURS, TimeSliceInterval.TWELVE_HOURS,
			TimeSliceInterval.ONE_DAY };

	/**
	 * Day-level picker list in the "seconds!99displayName" format joined by ";99"; it starts with
	 * a "-1" entry and the static block appends one entry per element of timeSliceIntervals in
	 * array order.
	 */
	private static String tsIntervalsForDayChart = "-1!99<1 hour";
	/**
	 * Holds no state and reads only the map passed to render, so one instance is shared by all
	 * requests.
	 */
	private final IsValidTimeView isValidTimeView = new IsValidTimeView();
	/**
	 * Used only to fetch the metric alarm level passed into SuperTabInfo; it is dereferenced
	 * without a null check, so it must be injected before any single-database page is served.
	 */
	private MetricDataProviderService metricDataProviderService;

	/**
	 * Passed to getModelMap when the page model is created.
	 */
	private RepositoryMonitor repositoryMonitor;

	public void setMetricDataProviderService(final MetricDataProviderService metricDataProviderService) {
		this.metricDataProviderService = metricDataProviderService;
	}

	static {
		// Builds each picker entry; the initial value of tsIntervalsForDayChart is not empty, so
		// every interval is appended after a ";99" separator.
		String tempStr;
		for (int i = 0; i < timeSliceIntervals.length; i++) {
			tempStr = timeSliceIntervals[i].getIntervalInSeconds() + "!99" + timeSliceIntervals[i].getDisplayName();

			// Example: with entries A and B the result is "-1!99<1
			// hour;99<secondsA>!99<nameA>;99<secondsB>!99<nameB>".
			tsIntervalsForDayChart = tsIntervalsForDayChart.isEmpty() ? tempStr : tsIntervalsForDayChart + ";99"
					+ tempStr;
		}
	}

	public void setRepositoryMonitor(final RepositoryMonitor repositoryMonitor) {
		this.repositoryMonitor = repositoryMonitor;
	}

	/**
	 * Entry point for the page: checks the session, answers the validity check, normalises tab and
	 * chart choices, then builds breadcrumbs, time ranges and tabs for one database or delegates
	 * to dbGroupView or handleTimeSliceAction. Every error is turned into the "error" view with
	 * error_title and error_desc in the model instead of being rethrown, except failures inside
	 * getModelMap or before the outer try.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ModelAndView mav = null;

		// check session.
		UserSession userSession = getUserSession(request);
		// No session means no user: the no-user view is returned before any parameter is read.
		if (userSession == null)
			return this.getNoUserModelAndView();

		// Breadcrumb order: ";99"-separated entries whose fields, "type!99id!99name" and more, are
		// split by "!99"; this method extends it with the current dimension and returns it as
		// bcOrder.
		String breadCrumbOrder = request.getParameter("bc");
		// May be replaced by a lookup on db_name further down, because a non-blank db_name takes
		// precedence over db_id.
		Integer databaseId = getDatabaseId(request, "db_id");
		String databaseName = request.getParameter("db_name");
		String databaseGroupId = request.getParameter("dbGroup_id");
		// Normally "label!99millis"; for LIMITED_PI_ACTION day is raw milliseconds and time is an
		// offset, which the day and time branches below parse differently.
		String day = request.getParameter("day");
		String time = request.getParameter("time");
		String dimensionType = request.getParameter("dType");
		String dimensionId = request.getParameter("dId");
		String dimensionName = request.getParameter("dName");
		String sqlName = request.getParameter("sqlName");
		String tab = request.getParameter("tab");
		String supportDataTab = request.getParameter("sdTab");
		String chartType = request.getParameter("chartType");
		String oldTimeSlice = request.getParameter("oldTimeSlice");
		String timeSliceInterval = request.getParameter("ts");
		String subTimeSlice = request.getParameter("subTs");
		String fullSQLText = request.getParameter("fullSQLText");
		// Only the action parameter is XML-escaped; it is compared against the numeric string
		// codes declared above.
		String action = com.zaltadex.ignite.common.utils.StringUtils.escapeXML(request.getParameter("action"));
		String customTime = request.getParameter("customTime");
		// Fixed repository id used for every breadcrumb and chart URI built by this method.
		String repoId = "1";

		// The guard skips the debug calls entirely when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Database Group Id [{}] databaseId [{}] day is [{}] time is [{}]", databaseGroupId,
					databaseId, day, time);
			logger.debug(" Dimension Type [{}] Dimension ID [{}] Dimension Name [{}]", dimensionType, dimensionId,
					dimensionName);
			logger.debug(" sqlName [{}]", sqlName);
			logger.debug(" fullSQLText [{}]", fullSQLText);
			logger.debug(" last tab [{}]", tab);
			logger.debug(" support data tab [{}]", supportDataTab);
			logger.debug(" chartType [{}]", chartType);
			logger.debug(" breadCrumbOrder [{}]", breadCrumbOrder);
			logger.debug(" timeSliceInterval [{}]", timeSliceInterval);
			logger.debug(" customTime [{}]", customTime);
			logger.debug(" action [{}]", action);
		}

		// to display a message to user about day selected from dashboard
		if (CHECK_TIMESLICE_VALID_ACTION.equals(action)) {
			// Clears the flag that handleTimeSliceAction sets to 1 when the page is entered from
			// the dashboard, before the validity answer is written.
			userSession.setDashBoardUsed(0);
			// Any failure inside isValidTime yields false, so the response body ends in "0".
			boolean isValidTime = isValidTime(userSession, databaseId, day, time);

			Map<String, Object> model = new HashMap<String, Object>();
			if (isValidTime)
				model.put("isValidTime", "1");
			else
				model.put("isValidTime", "0");

			return new ModelAndView(isValidTimeView, model);
		}

		// update dimension name if it is sql dimension
		int dType = -1;
		// dType stays -1 when dType is missing or not numeric; later checks use dType > 0, == 0
		// and < 0 to tell dimension cases apart, so -1 means no dimension.
		try {
			dType = Integer.parseInt(dimensionType);
		} catch (Exception ex) {
		}

		// For the SQL dimension the shown name becomes sqlName, or the dimension id when sqlName
		// is an empty string; a missing sqlName leaves dName as given.
		if (sqlName != null && dType == DataDimension.SQL.toInt()) {
			logger.debug("update dimension name to {}", sqlName);
			dimensionName = (!sqlName.isEmpty()) ? sqlName : dimensionId;
		}

		// check if chartType is set
		int chartTypeId = -1; // invalid
		// A chartTypeId of -1 tells getChartData to keep each tab's default chart.
		try {
			chartTypeId = Integer.parseInt(chartType);
		} catch (Exception ex) {
		}

		// Check if tab is set to valid tab type
		int tabId = -1; // Invalid
		// Any exception here, including a missing or non-numeric tab, silently skips the rest of
		// the block: the db_name lookup, the supported-tab check and the average-chart fallback.
		try {
			tabId = Integer.parseInt(tab);
			// A non-blank db_name overrides db_id before the database is loaded.
			if (StringUtils.hasText(databaseName)) {
				databaseId = this.getDatabaseIdFromName(databaseName, getRepository());
			}

			// get selected Database
			MonitoredDatabase selectedDatabase = this.getRepository().getDatabaseById(databaseId);

			// Finds the first normalized dimension whose trend tab id equals tabId; if the
			// database type does not support it, the SQL trend tab is shown instead, and the loop
			// stops at that first match either way.
			final NormalizedDataDimension[] normalizedDataDimensionValues = NormalizedDataDimension.values();
			for (final NormalizedDataDimension normalizedDataDimension : normalizedDataDimensionValues) {
				if (normalizedDataDimension.getTrendChartTabId() == tabId) {
					// check if the current database type supports this tab. if
					// it doesn't, reset the tab id to SQL tab id.
					if (!normalizedDataDimension.supportsDatabaseType(selectedDatabase.getDatabaseType()))
						tabId = NormalizedDataDimension.SQL.getTrendChartTabId();
					break;
				}
			}

			// Without collected statistics the average SQL chart cannot be drawn, so the total SQL
			// chart id is used instead.
			if (selectedDatabase.isStatisticsCollected() == false
					&& chartTypeId == TrendChart.TOP_SQL_AVERAGE.getId()) {
				logger.info(
						"Can't display Average Wait chart as support statistics are not supported for database [{}], Total Wait chart will be displayed instead.",
						databaseName);
				chartTypeId = TrendChart.TOP_SQL.getId();
			}
		} catch (final Exception e) {
		}
		// Crumb order built below: Repo at index 0, optional DBGroup at 1, DB next, then the day
		// or custom-time crumb, the time crumb and crumbs from the bc order; later code reaches
		// parents by these indices.
		ArrayList<BreadCrumb> breadCrumbList = new ArrayList<BreadCrumb>();
		// Stays empty unless a valid time or a custom range is processed, so trend pages pass an
		// empty order to getChartData.
		String newBreadCrumbOrder = "";

		Map<String, Object> model = this.getModelMap(request, repositoryMonitor, response);
		model.put("user", userSession.getUserDetails().getUsername());
		model.put("showDocType", Boolean.TRUE);

		// instruction to refresh chart
		String refresh = request.getParameter("refresh");
		// Only the exact value "1" puts refresh into the model.
		logger.debug("refresh is {}", refresh);
		if (StringUtils.hasText(refresh) && "1".equals(refresh))
			model.put("refresh", refresh);

		// read write config
		String readOnly = request.getParameter("iorw");
		// Any iorw value other than "r" selects write mode; a missing iorw or "r" selects read
		// mode. Example: "x" gives "w".
		if (readOnly != null && "r".equals(readOnly) == false)
			model.put("ioReadWrite", "w");
		else
			model.put("ioReadWrite", "r");

		// Defaulting happens after the validity check, so a blank action cannot trigger that
		// check; the resulting code is stored in every breadcrumb built below.
		action = StringUtils.hasText(action) ? action : PI_ACTION;
		try {
			final Repository repository = this.getRepository();
			if (repository != null) {
				model.put("repo", repository);
				model.put("fullSQLText", fullSQLText);
				model.put("sdTab", supportDataTab);

				// A user-manager-only repository gets the error page before license or database
				// checks run.
				if (repository.isUserManagerOnly()) {
					model.put("error_title", this.getMessage("main.error.title"));
					model.put("error_desc", "You do not have permission to view monitoring data.");
					mav = new ModelAndView("error", model);
				} else if (getLicenseStateService().getLicenseOverallocationExists()) {
					this.setOverallocationMessage(this.getMessage("main.error.title"), model);
					mav = new ModelAndView("error", model);
				} else {
					// Repeats the name lookup because the earlier one is skipped when tab parsing
					// throws first.
					if (StringUtils.hasText(databaseName))
						databaseId = this.getDatabaseIdFromName(databaseName, repository);

					// The configured maximum custom-range length in hours is handed to the page
					// unchanged.
					String customTimeMaxRange = this.getIgniteParameterService()
							.getRepositoryParameterValue(Parameter.CUSTOM_TIME_MAX_RANGE_IN_HOURS).getValue();
					model.put("customTimeMaxRange", customTimeMaxRange);

					// A group id takes priority over any database id: only Repo and DBGroup crumbs
					// are built and day or time parameters are ignored.
					if (StringUtils.hasText(databaseGroupId)) {
						model.put("dbGroup_id", databaseGroupId);
						breadCrumbList.add(new BreadCrumb("Repo", "repo_id", repoId, null, action));
						breadCrumbList.add(new BreadCrumb("DBGroup", "dbGroup_id", databaseGroupId, null, action));
						model.put("breadCrumbs", breadCrumbList);

						// Group pages are marked as having enough data without checking any
						// database.
						model.put("enoughDataExists", Boolean.TRUE);

						// dbGroupView builds its own view, including its own error view when the
						// group is unknown.
						mav = dbGroupView(repository, databaseGroupId, model, tabId);
					} else {
						// The three catch blocks map an unauthorized database, a security failure
						// and any other failure to distinct error texts and return at once.
						MonitoredDatabase mDatabase = null;

						try {
							mDatabase = repository.getDatabaseById(databaseId);
						} catch (UnauthorizedDatabaseAccessException ex) {
							// The message names the database id carried by the exception.
							String e = this.getMessage("err.database.access", new Integer[] { ex.getDbId() });

							// limit webapp
							model.put("error_title", this.getMessage("database.error.title"));
							model.put("error_desc", e);
							mav = new ModelAndView("error", model);
							return mav;
						} catch (IgniteSecurityException ex) {
							String e = this.getMessage("err.permission");
							logger.error(e);

							// limit webapp
							model.put("error_title", this.getMessage("database.error.title"));
							model.put("error_desc", e.trim());
							mav = new ModelAndView("error", model);
							return mav;
						} catch (Exception e) {
							// The description carries the exception text and, when present, its
							// cause as a second line.
							String e1 = this.getMessage("err.database", new String[] { e.toString() });
							String cause = "";
							if (e.getCause() != null)
								cause = this.getMessage("err.caused.by", new String[] { e.getCause().toString() });
							logger.error("{} {}", e1, cause, e);

							// limit webapp
							model.put("error_title", this.getMessage("database.error.title"));
							model.put("error_desc", e1.trim());
							model.put("error_desc2", cause.trim());
							mav = new ModelAndView("error", model);
							return mav;
						}

						logger.debug("Database name is {}", mDatabase.getName());
						model.put("db", mDatabase);
						// The product mode selects the alarm level and is passed to the super-tab
						// header.
						IgniteProduct productMode = this.getProductMode(request, repository);

						model.put("superTabInfo",
								new SuperTabInfo(mDatabase, metricDataProviderService.getMetricAlarmLevel(mDatabase,
										productMode), productMode, "trends"));

						// These two flags tell the page whether deadlock and blocking views can be
						// offered for this database.
						model.put("deadlocksSupported", mDatabase.isDeadlockSupported());
						model.put("blockingSupported", mDatabase.isLockCollectionEnabled());

						// if request contains TS, change current timeslice
						TimeSliceInterval sessionTimeSlice = userSession.getTimeSliceInterval();
						// Resolved from ts when present, otherwise from the session; drill-down
						// actions leave before it is used.
						TimeSliceInterval timeSlice;
						// With ts present, a non-numeric value throws and is reported through
						// err.set.timeslice instead of falling back to the session.
						if (timeSliceInterval != null && !timeSliceInterval.isEmpty()) {
							try {
								timeSlice = TimeSliceInterval
										.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceInterval));

								// calculate timeslice interval
								if ((TIMESLICE_DRILL_DOWN_ACTION.equals(action))
										|| (TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION.equals(action))
										|| (TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION.equals(action))
										|| (LIMITED_PI_ACTION.equals(action))
										|| (LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action))) {
									// The delegate reads all parameters again from the request and
									// builds the whole model, so nothing after this point runs for
									// actions 2 to 6.
									return handleTimeSliceAction(request, model, userSession, mDatabase);
								} else if (LIMITED_PI_ACTION.equals(action))
									timeSlice = TimeSliceInterval.getIntervalFromDurationInSeconds(10 * 60); // 10 minutes
								else if (timeSlice != null) {

									// Reached only when ts mapped to a known interval; a null
									// lookup result falls back to the session interval. A changed
									// interval is stored in the session and a cookie so that it
									// persists across requests.
									if (timeSlice != sessionTimeSlice) {
										logger.debug("Timeslice interval being set to {}", timeSliceInterval);
										userSession.setTimeSliceInterval(timeSlice);

										logger.debug("Add ts cookie value is {}", timeSliceInterval);
										// The cookie holds the raw ts string, in seconds.
										response.addCookie(CookieUtils.createTimeSliceCookie(timeSliceInterval));
									}
								} else
									timeSlice = sessionTimeSlice;
							} catch (Exception e1) {
								// Parsing or lookup failures of ts end the request with an error
								// page rather than a default interval.
								String e = this.getMessage("err.set.timeslice", new String[] { e1.toString() });
								String cause = "";
								if (e1.getCause() != null)
									cause = this.getMessage("err.caused.by", new String[] { e1.getCause().toString() });
								logger.error("{} {}", e, cause, e1);

								// limit webapp
								model.put("error_title", this.getMessage("database.error.title"));
								model.put("error_desc", e.trim());
								model.put("error_desc2", cause.trim());
								mav = new ModelAndView("error", model);
								return mav;
							}
						} else {
							// Without ts the same drill-down actions are still delegated, so
							// handleTimeSliceAction must cope with a missing interval.
							if ((TIMESLICE_DRILL_DOWN_ACTION.equals(action))
									|| (TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION.equals(action))
									|| (TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION.equals(action))
									|| (LIMITED_PI_ACTION.equals(action))
									|| (LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action))) {
								return handleTimeSliceAction(request, model, userSession, mDatabase);
							}

							// Example: a session interval longer than ONE_DAY without customTime
							// is shown as ONE_HOUR for this request only; the session itself keeps
							// the longer interval.
							timeSlice = sessionTimeSlice;
							// An interval longer than one day is not kept for normal viewing and
							// drops to one hour, unless a custom time range is present. "ts" is
							// then filled from the interval in use, so the time label and
							// getChartData always receive a value.
							if (!StringUtils.hasText(customTime)
									&& timeSlice.getIntervalInSeconds() > TimeSliceInterval.ONE_DAY
											.getIntervalInSeconds())
								timeSlice = TimeSliceInterval.ONE_HOUR;
							timeSliceInterval = String.valueOf(timeSlice.getIntervalInSeconds());
						}

						// Stores the action already defaulted above, so the page sees "0" when
						// none was sent.
						model.put("action", action);
						// A normal page load clears the dashboard flag set by a dashboard
						// drill-down.
						userSession.setDashBoardUsed(0);

						// On the time-slice tab with a time selected, the picker lists the
						// sub-intervals of the current interval; otherwise it lists the fixed
						// day-level intervals.
						if ((String.valueOf(TabChartData.TIME_SLICE_TAB).equals(tab)) && time != null) {
							final TimeSliceInterval[] subIntervals = timeSlice.getSubIntervals();
							String subIntervalsList = "";
							String tempStr;
							for (int i = 0; i < subIntervals.length; i++) {
								tempStr = subIntervals[i].getIntervalInSeconds() + "!99"
										+ subIntervals[i].getDisplayName();
								// Same "seconds!99name" and ";99" format as the static day list.
								subIntervalsList = subIntervalsList.isEmpty() ? tempStr
										: subIntervalsList + ";99" + tempStr;
							}

							// A missing subTs falls back to the interval's default sub-interval,
							// in seconds.
							if (!StringUtils.hasText(subTimeSlice))
								subTimeSlice = String.valueOf(timeSlice.getDefaultSubInterval().getIntervalInSeconds());

							model.put("currentSubTimeSlice", subTimeSlice);
							model.put("timeSliceIntervals", subIntervalsList);
						} else {
							model.put("currentSubTimeSlice", "");
							// No current sub-slice is shown for day and trend pages.
							model.put("timeSliceIntervals", tsIntervalsForDayChart);
						}

						// Root crumb at index 0; its parent is null.
						breadCrumbList.add(new BreadCrumb("Repo", "repo_id", repoId, null, action));
						logger.debug("Adding bread crumb repo_id with value {} url {}", repoId,
								breadCrumbList.get(0).getUrl());

						// A group crumb is added only when the database has a group with a type;
						// the DB crumb then sits at index 2 instead of 1, but its parent is the
						// Repo crumb in both cases.
						DatabaseGroup dbGroup = mDatabase.getDatabaseGroup();
						if ((dbGroup != null) && (dbGroup.getGroupType() != null)) {
							model.put("dbGroup", dbGroup);
							breadCrumbList.add(new BreadCrumb("DBGroup", "dbGroup_id", dbGroup.getId(),
									breadCrumbList.get(0), action));
							logger.debug("Adding bread crumb dbGroup_id with value {} url {}", dbGroup.getId(),
									breadCrumbList.get(1).getUrl());

							// A null database id becomes a null crumb value rather than the text
							// "null".
							String tmpStr = Objects.toString(databaseId, null);
							breadCrumbList.add(new BreadCrumb("DB", "db_id", tmpStr, breadCrumbList.get(0), action));

							logger.debug("Adding bread crumb db_id with value {} url {}", tmpStr,
									breadCrumbList.get(2).getUrl());
						} else {
							String tmpStr = Objects.toString(databaseId, null);
							breadCrumbList.add(new BreadCrumb("DB", "db_id", tmpStr, breadCrumbList.get(0), action));
							logger.debug("Adding bread crumb db_id with value {} url {}", tmpStr,
									breadCrumbList.get(1).getUrl());
						}

						// Both stay empty unless a day is given; an empty dayStart with no custom
						// range makes getChartData build the trend tabs.
						String dayStart = "";
						String timeStart = "";
						String[] dayInfo = null;
						String[] timeInfo = null;
						try {
							// Exceptions from here to the end of the day/time handling are
							// reported as err.get.monitored.day.
							model.put("days", mDatabase.getMonitoredDays());

							// For the time-period dimension the day is rebuilt from the dimension
							// as "name!99id", replacing the day parameter.
							if (DataDimension.TIME_PERIOD.toInt() == dType) {
								day = dimensionName + "!99" + dimensionId;
							}

							if (day != null && !day.isEmpty()) {
								String formattedLastDayText = "";
								// Stays "-1" unless the selected slice contains the current time.
								String isUnpublishedTime = "-1"; // not set

								// check if the current time was get from
								// dashboard
								if (!LIMITED_PI_ACTION.equals(action)) {
									// A day without "!99" has no second field, so indexing it
									// throws and the request ends on the error page.
									dayInfo = day.split("!99");
									String fd = BreadCrumbUtility.getFormattedDay(dayInfo[1]);
									// The label from the request is replaced by the utility's own
									// day format.
									dayInfo[0] = fd;
								} else {
									// Here day is raw milliseconds, formatted with the long day
									// format.
									formattedLastDayText = DateFormatFactory.getLongDayFormat()
											.format(new Date(Long.parseLong(day)));
									dayInfo = new String[] { formattedLastDayText, day };
									model.put("formattedLastDay", dayInfo[0]);
									// keep only the second date of the formatted range
									dayInfo[0] = dayInfo[0].split("-")[1].trim();
								}

								// dayStart is the day's midnight in milliseconds; the resource
								// window defaults to that whole day.
								dayStart = dayInfo[1];
								model.put("resourcesStartTime", dayStart);
								model.put("resourcesEndTime",
										String.valueOf(DateTimeUtils.addDays(Long.parseLong(dayStart), 1)));

								// If no monitored day exists, times, currentTimeSlice and lastDay
								// are left out of the model.
								MonitoredDay monitoredDay = mDatabase.getMonitoredDay(Long.parseLong(dayStart));
								TimeSlice[] times = null;

								if (monitoredDay != null) {
									// Slices of the day cut at the resolved interval, later
									// matched against the requested time label.
									times = monitoredDay.getTimeSlices(timeSlice);

									model.put("currentTimeSlice", String.valueOf(timeSlice.getIntervalInSeconds()));
									model.put("times", times);
									model.put("lastDay", dayStart);
								}

								// Label for the day crumb.
								String dayStr = dayInfo[0];
								// index of the parent bread crumb
								int nextIndex = 1;
								// Index of the DB crumb, which becomes the day crumb's parent; it
								// moves to 2 when a group crumb exists.
								if ((dbGroup != null) && (dbGroup.getGroupType() != null))
									nextIndex = 2;
								// time slice to be saved with day is the old
								// time selected
								String daySaveTimeSlice = String.valueOf(timeSlice.getIntervalInSeconds());
								if (StringUtils.hasText(oldTimeSlice))
									daySaveTimeSlice = oldTimeSlice;

								// The day crumb lands at nextIndex + 1.
								breadCrumbList.add(new BreadCrumb(dayStr, "day", day, breadCrumbList.get(nextIndex),
										action, daySaveTimeSlice));
								logger.debug("Adding bread crumb day with value {} url {}", dayStr,
										breadCrumbList.get(nextIndex + 1).getUrl());

								boolean validTimeSlice = false;

								// A concrete time is present; "-1" is treated like no time.
								if (time != null && !time.isEmpty() && !time.equals(ALL_TIMESLICES)) {
									isUnpublishedTime = "-1"; // not set

									// LIMITED_PI_ACTION carries the time as a millisecond offset
									// from the day's midnight.
									if (LIMITED_PI_ACTION.equals(action)) {
										long currenSystemTime = System.currentTimeMillis();
										long startTime = Long.parseLong(time);
										// The label starts at day plus offset.
										formattedLastDayText = DateFormatFactory.getLongTimeSliceFormat()
												.format(new Date(Long.parseLong(day) + Long.parseLong(time)));

										long endTime = Long.parseLong(day) + Long.parseLong(time) + Long.parseLong(timeSliceInterval) * 60 * 1000;
										// if unpublished time slice is in the request interval, use the current system time
										if (endTime > currenSystemTime && startTime < currenSystemTime) {
											endTime = currenSystemTime;
											isUnpublishedTime = TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE;
										}

										// The label reads "start to end", and timeInfo mirrors the
										// normal "label!99value" pair with the raw offset as
										// value.
										formattedLastDayText += " to "
												+ DateFormatFactory.getLongTimeSliceFormat().format(new Date(endTime));
										timeInfo = new String[] { formattedLastDayText, time };
										model.put("formattedLastTime", timeInfo[0]);
										model.put("isUnpublishedTimeSlice", isUnpublishedTime);
									} else {
										// Normal case: time is "label!99millis".
										timeInfo = time.split("!99");

										// The label is regenerated from the start and the ts
										// interval converted to milliseconds.
										String formatedTime = BreadCrumbUtility.getFormatedTime(timeInfo[1],
												Long.parseLong(timeSliceInterval) * 1000,
												FORMAT_TIME_TYPE.SHORT_HOUR);
										timeInfo[0] = formatedTime;

										// Example: start S and ts 3600 give an end of S + 3600000;
										// a request at S + 1200000 falls inside the window and
										// flags the slice as unpublished.
										long endTime = Long.parseLong(timeInfo[1]) + Long.parseLong(timeSliceInterval) * 1000;
										long currenSystemTime = System.currentTimeMillis();
										long startTime =  Long.parseLong(timeInfo[1]);
										if (endTime > currenSystemTime && startTime < currenSystemTime) {
											isUnpublishedTime = TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE;
											model.put("isUnpublishedTimeSlice", isUnpublishedTime);
										}
									}

									// Default start taken from the request; a matching slice below
									// replaces it.
									timeStart = timeInfo[1];
									// validate if time is a valid time for that
									// day
									if (LIMITED_PI_ACTION.equals(action))
										validTimeSlice = true;
									else
										for (int i = 0; times != null && i < times.length; i++) {
											// Matches the label against the day's slices; on a
											// match the start is rebuilt as dayStart plus the
											// slice's offset from midnight. Example: dayStart D
											// and a slice 7200000 ms after midnight give D +
											// 7200000.
											if (timeInfo[0].equals(String.valueOf(times[i].getShortFormattedString()))) {
												timeStart = String
														.valueOf(Long.parseLong(dayStart) + times[i].getTimeFromMidnight());
												time = timeInfo[0] + "!99" + timeStart;

												validTimeSlice = true;
												break;
											}
										}

									// save resources start and end time
									try {
										// Narrows the resource window to the selected slice; a
										// non-numeric start keeps the whole-day window.
										long start = Long.parseLong(timeStart);

										model.put("resourcesStartTime", String.valueOf(start));
										model.put("resourcesEndTime",
												String.valueOf(start + timeSlice.getIntervalInMillis()));
									} catch (Exception ex) {
									}

									// A time crumb and the dimension crumbs from bc are added only
									// when the time matched a slice or came from the dashboard.
									if (validTimeSlice) {
										// After the increment, nextIndex points at the day crumb,
										// the parent of the new time crumb.
										nextIndex++;
										breadCrumbList.add(new BreadCrumb(timeInfo[0], "time", time,
												breadCrumbList.get(nextIndex), action, String.valueOf(timeSlice.getIntervalInSeconds())));
										logger.debug("Adding bread crumb time with value {} url {}", time,
												breadCrumbList.get(nextIndex + 1).getUrl());

										// With a dimension, the order gets "type!99id!99name"
										// appended after ";99". Example: an empty order with dType
										// 3, id 42 and name X becomes "3!9942!99X".
										newBreadCrumbOrder = breadCrumbOrder;
										if (dType > 0) {
											newBreadCrumbOrder = (newBreadCrumbOrder != null && !newBreadCrumbOrder.isEmpty()) ? breadCrumbOrder
													+ ";99" + dimensionType + "!99" + dimensionId + "!99" + dimensionName
													: dimensionType + "!99" + dimensionId + "!99" + dimensionName;
										}
										logger.debug("newBreadCrumbOrder ==>{}", newBreadCrumbOrder);
										// Turns each entry of the order into a crumb appended
										// after the time crumb.
										BreadCrumbUtility.addBCOrderToBreadCrumbList(breadCrumbList, newBreadCrumbOrder);
									}

									model.put("lastTime", timeStart);
								} else if (DataDimension.TIMESLICE.toInt() == dType) {
									// For the time-slice dimension the dimension id is the slice
									// start in milliseconds and becomes the time crumb's value.
									timeStart = dimensionId;
									String formatedTime = BreadCrumbUtility.getFormatedTime(timeStart,
											timeSlice.getIntervalInSeconds() * 1000L, FORMAT_TIME_TYPE.SHORT_HOUR);
									String tmpStr = formatedTime + "!99" + timeStart;

									// Moves nextIndex onto the day crumb so it becomes the parent.
									nextIndex++;
									breadCrumbList.add(new BreadCrumb(formatedTime, "time", tmpStr,
											breadCrumbList.get(nextIndex), action, String.valueOf(timeSlice.getIntervalInSeconds())));
									logger.debug("Adding bread crumb time with value {} url {}", tmpStr,
											breadCrumbList.get(nextIndex + 1).getUrl());

									model.put("lastTime", timeStart);
									// save resources start and end time
									try {
										long start = Long.parseLong(timeStart);

										model.put("resourcesStartTime", String.valueOf(start));

										// The window runs one interval from the start; it is
										// flagged unpublished when it contains the current time.
										long endTime = start + timeSlice.getIntervalInMillis();
										// flag an unpublished time slice in the request interval
										long currenSystemTime = System.currentTimeMillis();
										if (endTime > currenSystemTime && start < currenSystemTime) {
											isUnpublishedTime = TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE;
											model.put("isUnpublishedTimeSlice", isUnpublishedTime);
										}
										model.put("resourcesEndTime",
												String.valueOf(endTime));
									} catch (Exception ex) {
									}
								} else {
									// No time chosen: the page gets the published data range for
									// its time picker.
									long currentTime = System.currentTimeMillis();
									long lastPublishedTime = currentTime;
									// The first element of the detailed data range is the earliest
									// published time.
									long firstPublishedTime = mDatabase.getDetailedDataDateRange()[0];
									// When enough data exists the range ends at the last published
									// slice, otherwise it ends at the current time.
									if (mDatabase.doesEnoughDataExists()) {
										TimeSlice ts = mDatabase.getLastPublishedTimeSlice();
										long tsEndTime = ts.getEndTime();
										lastPublishedTime = tsEndTime;
									}
									// if less than 1 hour, don't let an offline
									// issue eliminate the live time being
									// accessible
									if (currentTime - lastPublishedTime < 1 * 60 * 60 * 1000L) {
										// Example: a last slice ending 40 minutes ago is replaced
										// by the current time, while one ending two hours ago is
										// kept.
										lastPublishedTime = currentTime;
									}

									model.put("firstPublishedTime", String.valueOf(firstPublishedTime));
									model.put("lastPublishedTime", String.valueOf(lastPublishedTime));
									model.put("firstPublishedTimeFmt",
											DateFormatFactory.getJavascriptMediumDateFormat()
													.format(new Date(firstPublishedTime)));
									model.put("lastPublishedTimeFmt",
											DateFormatFactory.getJavascriptMediumDateFormat()
													.format(new Date(lastPublishedTime)));
									// Marks that no single slice is selected.
									model.put("lastTime", ALL_TIMESLICES);
								}

								long currentTime = System.currentTimeMillis();
								// Time of this page load, shown on the page.
								model.put("piTime",
										DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime)));
							} else {
								// When custom time is set
								if (StringUtils.hasText(customTime)) {
									// Custom range given as "start;99end", both in the javascript
									// short date format.
									model.put("customTime", customTime);
									// customTimeAction "0" here; handleTimeSliceAction uses "1",
									// and "2" when the range falls outside the data.
									model.put("customTimeAction", TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE);

									// index of the parent bread crumb
									int nextIndex = 1;
									// Index of the DB crumb, which is the custom-time crumb's
									// parent.
									if (dbGroup != null && dbGroup.getGroupType() != null)
										nextIndex = 2;

									String[] times = customTime.split(";99");
									String startTimeStr = "";
									String endTimeStr = "";
									// A value without ";99" yields a single element, so only
									// customTime and customTimeAction reach the model.
									if (times.length > 1) {
										startTimeStr = times[0];
										endTimeStr = times[1];
										model.put("customStartDateLabel", startTimeStr);
										model.put("customEndDateLabel", endTimeStr);
										String indexText = startTimeStr + " - " + endTimeStr;
										breadCrumbList.add(new BreadCrumb(indexText, "customTime",
												customTime, breadCrumbList.get(nextIndex), action));
										logger.debug("Adding bread crumb customTime with value {} url {}", indexText,
												breadCrumbList.get(nextIndex + 1).getUrl());

										// Same dimension-append rule as the time branch, dType > 0
										// only.
										newBreadCrumbOrder = breadCrumbOrder;
										if (dType > 0) {
											newBreadCrumbOrder = (newBreadCrumbOrder != null
													&& !newBreadCrumbOrder.isEmpty()) ? breadCrumbOrder
															+ ";99" + dimensionType + "!99" + dimensionId + "!99"
															+ dimensionName
															: dimensionType + "!99" + dimensionId + "!99"
																	+ dimensionName;
										}
										logger.debug("newBreadCrumbOrder ==>{}", newBreadCrumbOrder);
										BreadCrumbUtility.addBCOrderToBreadCrumbList(breadCrumbList, newBreadCrumbOrder);

										// A start or end the format cannot parse throws, and the
										// request ends on the error page.
										long startTimeInLong = DateFormatFactory.getJavascriptShortDateFormat()
												.parse(startTimeStr).getTime();
										long endTimeInLong = DateFormatFactory.getJavascriptShortDateFormat()
												.parse(endTimeStr).getTime();
										model.put("customTimeMillis",
												startTimeInLong + ";99" + endTimeInLong);
										model.put("customTimeFmt",
												DateFormatFactory.getJavascriptMediumDateFormat()
														.format(new Date(startTimeInLong)) + ";99"
														+ DateFormatFactory.getJavascriptMediumDateFormat()
																.format(new Date(endTimeInLong)));

										// The range length in seconds picks the child and parent
										// intervals shown in the picker. Example: a two-hour range
										// gives a diff of 7200.
										long diff = endTimeInLong - startTimeInLong;
										diff /= 1000; // to seconds
										TimeSliceInterval childTimeIntervalSelectedForCustomTime = TimeSliceInterval.getTimeSliceIntervalForDuration(diff);
										TimeSliceInterval parentTimeIntervalSelectedForCustomTime = TimeSliceInterval.getTimeSliceParentIntervalForDuration(diff);

										model.put("currentSubTimeSlice", String.valueOf(
												childTimeIntervalSelectedForCustomTime.getIntervalInSeconds()));
										model.put("currentTimeSlice", String.valueOf(
												parentTimeIntervalSelectedForCustomTime.getIntervalInSeconds()));

										model.put("resourcesStartTime", String.valueOf(startTimeInLong));
										model.put("resourcesEndTime", String.valueOf(endTimeInLong));
									}
								}

								// Runs for custom ranges and for requests with neither day nor
								// custom time, giving the page its published range.
								long currentTime = System.currentTimeMillis();
								long lastPublishedTime = currentTime;
								long firstPublishedTime = 0;
								long[] range = null;

								// The first element is the earliest published time; the second is
								// used below as the last day's start.
								range = mDatabase.getDetailedDataDateRange();
								firstPublishedTime = range[0];

								if (mDatabase.doesEnoughDataExists()) {
									TimeSlice ts = mDatabase.getLastPublishedTimeSlice();
									long tsEndTime = ts.getEndTime();
									lastPublishedTime = tsEndTime;
								}

								// if less than 1 hour, don't let an offline
								// issue eliminate the live time being accessible
								if (currentTime - lastPublishedTime < 1 * 60 * 60 * 1000L)
									lastPublishedTime = currentTime;

								String pi = DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime));
								model.put("firstPublishedTime", String.valueOf(firstPublishedTime));
								model.put("lastPublishedTime", String.valueOf(lastPublishedTime));
								model.put("firstPublishedTimeFmt",
										DateFormatFactory.getJavascriptMediumDateFormat()
												.format(new Date(firstPublishedTime)));
								model.put("lastPublishedTimeFmt",
										DateFormatFactory.getJavascriptMediumDateFormat()
												.format(new Date(lastPublishedTime)));

								model.put("piTime", pi);
								// Empty lastDay and "-1" lastTime mean no day or slice is
								// selected.
								model.put("lastDay", "");
								model.put("lastTime", ALL_TIMESLICES);

								// Without a custom range the resource window spans all detailed
								// data plus one full day after the last day.
								if (!StringUtils.hasText(customTime)) {
									// save resources start and end time
									model.put("resourcesStartTime", String.valueOf(range[0]));
									model.put("resourcesEndTime", String.valueOf(range[1] + 24 * 60 * 60 * 1000L));
								}
							}
						} catch (Exception e) {
							// Any failure while resolving days and times becomes an
							// err.get.monitored.day error page.
							String e1 = this.getMessage("err.get.monitored.day", new String[] { e.toString() });
							String cause = "";
							if (e.getCause() != null)
								cause = this.getMessage("err.caused.by", new String[] { e.getCause().toString() });
							logger.error("{} {}", e1, cause, e);

							// limit webapp
							model.put("error_title", this.getMessage("database.error.title"));
							model.put("error_desc", e1.trim());
							model.put("error_desc2", cause.trim());
							mav = new ModelAndView("error", model);
							return mav;
						}

						// getChartData below gets dayStart and timeStart, still empty for trend
						// pages, the raw subTs, and a true time-slice-tab flag.
						model.put("enoughDataExists", mDatabase.doesEnoughDataExists());

						// get the tab charts
						TabChartData[] tabCharts = this.getChartData(repoId, mDatabase, mDatabase.getDatabaseType(),
								dayStart, timeStart, newBreadCrumbOrder, breadCrumbList, tabId, chartTypeId,
								timeSliceInterval, subTimeSlice, true, customTime);

						// pass data to jsp
						model.put("tabChartCount", String.valueOf(tabCharts.length));
						model.put("tabCharts", tabCharts);
						model.put("breadCrumbs", breadCrumbList);
						// Returned to the page so that the next request can send it back as bc.
						model.put("bcOrder", newBreadCrumbOrder);
						model.put("oldTimeSlice", oldTimeSlice);

						// The database view receives the map under the single attribute "model",
						// while error views receive the map entries directly.
						mav = new ModelAndView("database", "model", model);
					}
				}
			} else {
				// A null repository is reported with err.repo.null.
				String e1 = this.getMessage("err.repo.null");
				logger.error(e1);
				// show error
				model.put("error_title", this.getMessage("database.error.title"));
				model.put("error_desc", e1);
				mav = new ModelAndView("error", model);
			}
		} catch (RepositoryAccessException e) {
			// Repository access failures show their own message; credential failures add a help
			// text.
			String e1 = e.getMessage();
			logger.error(e1);
			// limit webapp
			model.put("error_title", this.getMessage("main.error.title"));
			model.put("error_desc", e1);

			if (e instanceof InvalidRepositoryCredentialsException) {
				model.put("error_desc", e1 + " " + this.getMessage("error.xi.wrong.credentials.help"));
			}

			mav = new ModelAndView("error", model);
		} catch (IgniteSecurityException e) {
			// Security failures from the repository get the generic permission message.
			String e1 = this.getMessage("err.permission");
			logger.error(e1);

			// limit webapp
			model.put("error_title", this.getMessage("database.error.title"));
			model.put("error_desc", e1.trim());
			mav = new ModelAndView("error", model);
		} catch (Exception e) {
			// Any other exception shows err.repo with the exception text and its cause.
			String e1 = this.getMessage("err.repo", new String[] { e.toString() });
			String cause = "";
			if (e.getCause() != null)
				cause = this.getMessage("err.caused.by", new String[] { e.getCause().toString() });
			logger.error("{} {}", e1, cause, e);

			// limit webapp
			model.put("error_title", this.getMessage("database.error.title"));
			model.put("error_desc", e1.trim());
			model.put("error_desc2", cause.trim());
			mav = new ModelAndView("error", model);
		}

		// Null only if no branch assigned a view; each branch seen here assigns one.
		return mav;
	}

	/**
	 * Builds the tab list in one of three modes: trend tabs when there is neither a day nor a
	 * custom range, time-slice detail tabs when a concrete time or a custom range is given, and
	 * day tabs otherwise. Contents depend on the database type and its collection features; tabId
	 * picks the active tab and chartId, when not -1, replaces the chart of every trend tab.
	 */
	private TabChartData[] getChartData(String repoId, MonitoredDatabase database, DatabaseType databaseType,
			String day, String time, String breadCrumbOrder, ArrayList<BreadCrumb> breadCrumbList, int tabId,
			int chartId, String timeSliceInterval, String subTimeSlice, boolean timeSliceTabEnabled, String customTime) {
		// Shared by every tab's data source; day, time and other keys are added before the detail
		// and day tabs are created.
		HashMap<String, String> uriValues = new HashMap<String, String>();
		uriValues.put("repo_id", repoId);
		uriValues.put("db_id", database.getId().toString());

		// Relevant only for MySQL and MariaDB, where the program tab depends on version and a
		// database parameter.
		boolean displayProgramTab = displayProgramTab(database);

		List<TabChartData> tabChartArr = null;

		// dayStart from handleRequest is empty when no day was selected.
		boolean validDay = StringUtils.hasText(day);

		// Trend mode: no day and no custom range.
		if (!validDay && !StringUtils.hasText(customTime)) {
			logger.debug("Database charts, Wait & SQL chart, chart type is {}", chartId);

			// Wait tab
			TabChartData topWaitsTab = new TabChartData(TabChartData.TREND_WAIT_TAB);
			// MySQL and MariaDB use the wait-state label for the wait tab.
			if ((databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB))
				topWaitsTab.setLabel(this.getMessage("tab.title.top.wait.state"));
			else
				topWaitsTab.setLabel(this.getMessage("tab.title.top.wait"));
			topWaitsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_WAITS.getId(), uriValues);

			// SQL tab
			TabChartData topSQLTab = new TabChartData(TabChartData.TREND_SQL_TAB);
			topSQLTab.setLabel(this.getMessage("tab.title.top.sql"));
			// Only the SQL tab gets the extra true argument among the trend tabs built here.
			topSQLTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_SQL.getId(), uriValues, true);

			// Top Partitions tab
			TabChartData topPartitionsTab = new TabChartData(TabChartData.TREND_PARTITION_TAB);
			topPartitionsTab.setLabel(this.getMessage("tab.title.top.partitions"));
			topPartitionsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_PARTITIONS.getId(),
					uriValues);

			// Programs tab
			TabChartData topProgramsTab = new TabChartData(TabChartData.TREND_PROGRAM_TAB);
			topProgramsTab.setLabel(this.getMessage("tab.title.top.programs"));
			topProgramsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_PROGRAMS.getId(),
					uriValues);

			// Databases tab
			TabChartData topDatabasesTab = new TabChartData(TabChartData.TREND_DB_TAB);
			topDatabasesTab.setLabel(this.getMessage("tab.title.top.databases"));
			topDatabasesTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_DATABASES.getId(),
					uriValues);

			// Machines tab
			TabChartData topMachinesTab = new TabChartData(TabChartData.TREND_MACHINE_TAB);
			topMachinesTab.setLabel(this.getMessage("tab.title.top.machines"));
			topMachinesTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_MACHINES.getId(),
					uriValues);

			// Procedures tab
			TabChartData topProceduresTab = new TabChartData(TabChartData.TREND_PROCEDURE_TAB);
			topProceduresTab.setLabel(this.getMessage("tab.title.top.procedures"));
			topProceduresTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_PROCEDURES.getId(),
					uriValues);

			// DB Users tab
			TabChartData topDBUsersTab = new TabChartData(TabChartData.TREND_DB_USER_TAB);
			topDBUsersTab.setLabel(this.getMessage("tab.title.top.db.users"));
			topDBUsersTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_DBUSERS.getId(),
					uriValues);

			// OS Users tab
			TabChartData topOSUsersTab = new TabChartData(TabChartData.TREND_OS_USER_TAB);
			topOSUsersTab.setLabel(this.getMessage("tab.title.top.os.users"));
			topOSUsersTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_OSUSERS.getId(), uriValues);

			// Files tab
			TabChartData topFilesTab = new TabChartData(TabChartData.TREND_FILE_TAB);
			topFilesTab.setLabel(this.getMessage("tab.title.top.files"));
			topFilesTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_FILES.getId(), uriValues);

			// Drives tab
			TabChartData topDrivesTab = new TabChartData(TabChartData.TREND_DRIVE_TAB);
			topDrivesTab.setLabel(this.getMessage("tab.title.top.drives"));
			topDrivesTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_DRIVES.getId(), uriValues);

			// Plans tab
			TabChartData topPlansTab = new TabChartData(TabChartData.TREND_PLAN_TAB);
			topPlansTab.setLabel(this.getMessage("tab.title.top.plans"));
			topPlansTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_PLANS.getId(), uriValues);

			// Objects tab
			TabChartData topObjectsTab = new TabChartData(TabChartData.TREND_OBJECT_TAB);
			topObjectsTab.setLabel(this.getMessage("tab.title.top.objects"));
			topObjectsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_OBJECTS.getId(), uriValues);

			// Modules tab
			TabChartData topModulesTab = new TabChartData(TabChartData.TREND_MODULE_TAB);
			topModulesTab.setLabel(this.getMessage("tab.title.top.modules"));
			topModulesTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_MODULES.getId(), uriValues);

			// Actions tab
			TabChartData topActionsTab = new TabChartData(TabChartData.TREND_ACTION_TAB);
			topActionsTab.setLabel(this.getMessage("tab.title.top.actions"));
			topActionsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_ACTIONS.getId(), uriValues);

			// Operations tab
			TabChartData topOperationsTab = new TabChartData(TabChartData.TREND_OPERATION_TAB);
			topOperationsTab.setLabel(this.getMessage("tab.title.top.operations"));
			topOperationsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_OPERATIONS.getId(),
					uriValues);

			// Wait Instruments tab
			TabChartData topWaitInstrumentsTab = new TabChartData(TabChartData.TREND_WAIT_INSTRUMENT_TAB);
			topWaitInstrumentsTab.setLabel(this.getMessage("tab.title.top.waitInstruments"));
			topWaitInstrumentsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(),
					TrendChart.TOP_WAIT_INSTRUMENTS.getId(), uriValues);

			// add to the tab chart
			if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLDB) || (databaseType == DatabaseType.AZURESQLMI)) {
				// Each branch fixes the tab order for one family of database types, with SQL first
				// and active by default.
				tabChartArr = new ArrayList<TabChartData>();
				tabChartArr.add(topSQLTab);
				tabChartArr.add(topWaitsTab);
				tabChartArr.add(topProgramsTab);
				// Azure SQL Database gets no databases tab; SQL Server and Azure SQL Managed
				// Instance do.
				if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLMI))
					tabChartArr.add(topDatabasesTab);
				tabChartArr.add(topMachinesTab);
				tabChartArr.add(topDBUsersTab);
				if (database.supportsFileCollection())
					tabChartArr.add(topFilesTab);
				if (database.supportsDriveCollection())
					tabChartArr.add(topDrivesTab);
				if (database.supportsPolledPlanCollection())
					tabChartArr.add(topPlansTab);
				topSQLTab.setActive(true);
			} else if (databaseType == DatabaseType.SYBASE) {
				tabChartArr = new ArrayList<TabChartData>();
				tabChartArr.add(topSQLTab);
				tabChartArr.add(topWaitsTab);
				tabChartArr.add(topProgramsTab);
				tabChartArr.add(topDatabasesTab);
				tabChartArr.add(topMachinesTab);
				tabChartArr.add(topDBUsersTab);
				tabChartArr.add(topProceduresTab);
				topSQLTab.setActive(true);
			} else if (databaseType == DatabaseType.DB2) {

				// DB2 monitoring a single database drops the databases tab.
				boolean monitorSingleDatabase = database.isDb2MonitorSingleDatabase();

				tabChartArr = new ArrayList<TabChartData>();
				tabChartArr.add(topSQLTab);
				tabChartArr.add(topWaitsTab);
				tabChartArr.add(topPartitionsTab);
				tabChartArr.add(topProgramsTab);
				if (!monitorSingleDatabase)
					tabChartArr.add(topDatabasesTab);
				tabChartArr.add(topDBUsersTab);
				topSQLTab.setActive(true);

			} else if ((databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB)) {
				tabChartArr = new ArrayList<TabChartData>();
				tabChartArr.add(topSQLTab);
				tabChartArr.add(topWaitsTab);
				tabChartArr.add(topWaitInstrumentsTab);
				tabChartArr.add(topOperationsTab);
				// The program tab appears only when displayProgramTab allows it.
				if (displayProgramTab)
					tabChartArr.add(topProgramsTab);
				tabChartArr.add(topDatabasesTab);
				tabChartArr.add(topMachinesTab);
				tabChartArr.add(topDBUsersTab);
				tabChartArr.add(topObjectsTab);
				tabChartArr.add(topFilesTab);
				if (database.supportsPolledPlanCollection())
					tabChartArr.add(topPlansTab);
				topSQLTab.setActive(true);
			} else if (databaseType == DatabaseType.POSTGRESQL) {
				tabChartArr = new ArrayList<TabChartData>();
				tabChartArr.add(topSQLTab);
				tabChartArr.add(topWaitsTab);
				tabChartArr.add(topProgramsTab);
				tabChartArr.add(topDatabasesTab);
				tabChartArr.add(topMachinesTab);
				tabChartArr.add(topDBUsersTab);
				if (database.supportsPolledPlanCollection())
					tabChartArr.add(topPlansTab);
				topSQLTab.setActive(true);
			}
			// Oracle
			else if (databaseType == DatabaseType.ORACLE) {
				ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
				tabList.add(topSQLTab);
				tabList.add(topWaitsTab);
				tabList.add(topProgramsTab);
				tabList.add(topMachinesTab);
				tabList.add(topDBUsersTab);
				tabList.add(topOSUsersTab);
				tabList.add(topFilesTab);
				tabList.add(topDrivesTab);

				DatabaseVersion databaseVersion = database.getDatabaseVersion();
				if (databaseVersion != null) {
					// Example: major version 9 gets the objects tab but not the plans tab, version
					// 8 gets neither, and a null version skips both.
					if (databaseVersion.getMajorVersionNumber() != 8 && databaseVersion.getMajorVersionNumber() != 9)
						tabList.add(topPlansTab);
					if (databaseVersion.getMajorVersionNumber() != 8)
						tabList.add(topObjectsTab);
				}

				// Modules and actions tabs are added only with the E-Business option enabled.
				if (database.isOracleEBusinessEnabled()) {
					tabList.add(topModulesTab);
					tabList.add(topActionsTab);
				}

				tabChartArr = tabList;
				topSQLTab.setActive(true);
			}

			// check which tab to display
			if (tabId == TabChartData.TREND_SQL_TAB || tabId == TabChartData.DAY_SQL_TAB) {
				// A requested SQL or wait tab id, in trend or day form, only swaps these two
				// flags; any other positive id clears every tab and activates the matching one,
				// defaulting to SQL.
				topWaitsTab.setActive(false);
				topSQLTab.setActive(true);
			} else if (tabId == TabChartData.TREND_WAIT_TAB || tabId == TabChartData.DAY_WAIT_TAB) {
				topWaitsTab.setActive(true);
				topSQLTab.setActive(false);
			} else if (tabId > 0) {
				// Clearing first leaves exactly the switch's choice active among listed tabs.
				for (int i = 0; i < tabChartArr.size(); i++)
					tabChartArr.get(i).setActive(false);

				switch (tabId) {
				case TabChartData.TREND_PARTITION_TAB:
					topPartitionsTab.setActive(true);
					break;
				case TabChartData.TREND_PROGRAM_TAB:
					topProgramsTab.setActive(true);
					break;
				case TabChartData.TREND_DB_TAB:
					topDatabasesTab.setActive(true);
					break;
				case TabChartData.TREND_MACHINE_TAB:
					topMachinesTab.setActive(true);
					break;
				case TabChartData.TREND_PROCEDURE_TAB:
					topProceduresTab.setActive(true);
					break;
				case TabChartData.TREND_DB_USER_TAB:
					topDBUsersTab.setActive(true);
					break;
				case TabChartData.TREND_OS_USER_TAB:
					topOSUsersTab.setActive(true);
					break;
				case TabChartData.TREND_FILE_TAB:
					topFilesTab.setActive(true);
					break;
				case TabChartData.TREND_DRIVE_TAB:
					topDrivesTab.setActive(true);
					break;
				case TabChartData.TREND_PLAN_TAB:
					topPlansTab.setActive(true);
					break;
				case TabChartData.TREND_OBJECT_TAB:
					topObjectsTab.setActive(true);
					break;
				case TabChartData.TREND_MODULE_TAB:
					topModulesTab.setActive(true);
					break;
				case TabChartData.TREND_ACTION_TAB:
					topActionsTab.setActive(true);
					break;
				case TabChartData.TREND_OPERATION_TAB:
					topOperationsTab.setActive(true);
					break;
				case TabChartData.TREND_WAIT_INSTRUMENT_TAB:
					topWaitInstrumentsTab.setActive(true);
					break;
				default:
					topSQLTab.setActive(true);
					break;
				}
			}

			// A chosen chart type is applied to every trend tab; the SQL flag is set for the three
			// SQL chart ids.
			if (chartId > -1) {
				// set each tab chart to display this chart
				for (int i = 0; i < tabChartArr.size(); i++)
					tabChartArr.get(i)
							.setDataSrc(
									DataDimensionChartFamily.TREND.getId(), chartId, uriValues, (chartId == TrendChart.TOP_SQL
											.getId())
											|| (chartId == TrendChart.TOP_SQL_AVERAGE.getId())
											|| (chartId == TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE.getId()));
			}

		} else {
			// The day key is added only when a day exists, so custom-range requests may lack it.
			if (validDay)
				uriValues.put("day", day);

			// check if a valid time was selected
			if (((time != null)
					&& !time.isEmpty()
					&& !time.equals(ALL_TIMESLICES)
					&& !time.equals(NO_TIMESLICE_FOUND))
					// when custom time exist, time chart data will be shown
					|| StringUtils.hasText(customTime)) {

				// Time-slice mode: a concrete time or a custom range.
				logger.debug("Time chart time {}", time);

				// Keys are added only when present, so a custom-range URI may lack time.
				if (StringUtils.hasText(time))
					uriValues.put("time", time);
				if (StringUtils.hasText(customTime))
					uriValues.put("customTime", customTime);
				if (breadCrumbOrder != null)
					uriValues.put("bc", breadCrumbOrder);
				if (StringUtils.hasText(subTimeSlice))
					uriValues.put("subTs", subTimeSlice);

				// Timeslice tabs
				TabChartData tsTab = new TabChartData(TabChartData.TIME_SLICE_TAB); // timeslice ID
				// The time-slice tab heads the list; whether it is shown depends on
				// timeSliceTabEnabled in the selection loop below.
				tsTab.setLabel(this.getMessage("tab.title.timeslice"));
				tsTab.setDimension(DataDimension.TIMESLICE.toInt());
				tsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_SQL.getId(), uriValues);

				// Plan Text tab
				TabChartData planTextTab = new TabChartData(TabChartData.PLAN_TEXT_TAB);
				planTextTab.setLabel(this.getMessage("tab.title.plan.text"));
				// Dimension -99 marks tabs without their own data dimension; plan text and SQL
				// data are handled by dedicated branches of the selection loop.
				planTextTab.setDimension(-99);
				planTextTab.setDataSrc(uriValues);

				// SQL tab
				TabChartData sqlTab = new TabChartData(TabChartData.TOP_SQL_TAB);
				sqlTab.setLabel(this.getMessage("tab.title.top.sql"));
				sqlTab.setDimension(DataDimension.SQL.toInt());
				sqlTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.SQL.getId(), uriValues);

				// SQL Data tab
				TabChartData sqlDataTab = new TabChartData(TabChartData.SQL_DATA_TAB);
				sqlDataTab.setLabel(this.getMessage("tab.title.sql.data"));
				sqlDataTab.setDimension(-99);
				sqlDataTab.setDataSrc(uriValues);

				// Wait tab
				TabChartData waitTab = new TabChartData(TabChartData.TOP_WAIT_TAB);
				if ((databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB))
					waitTab.setLabel(this.getMessage("tab.title.top.wait.state"));
				else
					waitTab.setLabel(this.getMessage("tab.title.top.wait"));
				waitTab.setDimension(DataDimension.WAIT.toInt());
				waitTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.WAIT.getId(), uriValues);

				// OSUsers tab
				TabChartData osUserTab = new TabChartData(TabChartData.TOP_OS_USER_TAB);
				osUserTab.setLabel(this.getMessage("tab.title.top.os.users"));
				osUserTab.setDimension(DataDimension.OSUSER.toInt());
				osUserTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OSUSER.getId(), uriValues);

				// DBUsers tab
				TabChartData dbUserTab = new TabChartData(TabChartData.TOP_DB_USER_TAB);
				dbUserTab.setLabel(this.getMessage("tab.title.top.db.users"));
				dbUserTab.setDimension(DataDimension.DBUSER.toInt());
				dbUserTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.DBUSER.getId(), uriValues);

				// Partitions tab
				TabChartData partitionTab = new TabChartData(TabChartData.TOP_PARTITION_TAB);
				partitionTab.setLabel(this.getMessage("tab.title.top.partitions"));
				partitionTab.setDimension(DataDimension.PARTITION.toInt());
				partitionTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PARTITION.getId(), uriValues);

				// Databases tab
				TabChartData databaseTab = new TabChartData(TabChartData.TOP_DB_TAB);
				databaseTab.setLabel(this.getMessage("tab.title.top.databases"));
				databaseTab.setDimension(DataDimension.DATABASE.toInt());
				databaseTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.DATABASE.getId(), uriValues);

				// sessions tab
				TabChartData sessionTab = new TabChartData(TabChartData.TOP_SESSION_TAB);
				sessionTab.setLabel(this.getMessage("tab.title.top.sessions"));
				sessionTab.setDimension(DataDimension.SESSION.toInt());
				sessionTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.SESSION.getId(), uriValues);

				// Machines tab
				TabChartData machineTab = new TabChartData(TabChartData.TOP_MACHINE_TAB);
				machineTab.setLabel(this.getMessage("tab.title.top.machines"));
				machineTab.setDimension(DataDimension.MACHINE.toInt());
				machineTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.MACHINE.getId(), uriValues);

				// Programs tab
				TabChartData programTab = new TabChartData(TabChartData.TOP_PROGRAM_TAB);
				programTab.setLabel(this.getMessage("tab.title.top.programs"));
				programTab.setDimension(DataDimension.PROGRAM.toInt());
				programTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PROGRAM.getId(), uriValues);

				// blockers tab
				TabChartData blockersTab = new TabChartData(TabChartData.TOP_BLOCKERS_TAB);

				// Stays 0 when ts is missing or not numeric, which keeps the blockers tab enabled
				// unless a custom range or bc decides otherwise.
				int timeSlice = 0;
				try {
					timeSlice = Integer.parseInt(timeSliceInterval);
				} catch (Exception ex) {
				}

				blockersTab.setLabel(this.getMessage("tab.title.top.blockers"));
				blockersTab.setDimension(-99);
				// The blockers tab reaches the selection loop through displayTab with dimension
				// -99.
				blockersTab.setDataSrc(uriValues);

				// Long windows keep the blockers tab but relabel it and mark its URL with
				// disabled=1.
				if (disableBlockingTab(timeSlice, customTime, breadCrumbOrder)) {
					blockersTab.setLabel(this.getMessage("tab.title.top.blockers.disabled"));
					blockersTab.setDataSrc(blockersTab.getDataSrc() + "&disabled=1");
				}

				// Detail tab lists per database type; optional tabs follow the database's
				// collection flags.
				if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLDB) || (databaseType == DatabaseType.AZURESQLMI)) {
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					tabList.add(planTextTab);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLMI))
						tabList.add(databaseTab);
					tabList.add(waitTab);
					tabList.add(programTab);
					tabList.add(dbUserTab);
					tabList.add(machineTab);
					tabList.add(sessionTab);

					if (database.supportsFileCollection()) {
						TabChartData fileTab = new TabChartData(TabChartData.TOP_FILE_TAB);
						fileTab.setLabel(this.getMessage("tab.title.top.files"));
						fileTab.setDimension(DataDimension.FILE.toInt());
						fileTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.FILE.getId(), uriValues);
						tabList.add(fileTab);
					}

					if (database.supportsDriveCollection()) {
						TabChartData driveTab = new TabChartData(TabChartData.TOP_DRIVE_TAB);
						driveTab.setLabel(this.getMessage("tab.title.top.drives"));
						driveTab.setDimension(DataDimension.DRIVE.toInt());
						driveTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.DRIVE.getId(), uriValues);
						tabList.add(driveTab);
					}

					// The blockers tab appears only when lock collection is enabled.
					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);

					if (database.supportsPolledPlanCollection()) {
						TabChartData planTab = new TabChartData(TabChartData.TOP_PLAN_TAB);
						planTab.setLabel(this.getMessage("tab.title.top.plans"));
						planTab.setDimension(DataDimension.PLAN.toInt());
						planTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PLAN.getId(), uriValues);
						tabList.add(planTab);
					}

					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.SYBASE) {

					TabChartData procTab = new TabChartData(TabChartData.TOP_PROCEDURE_TAB);
					procTab.setLabel(this.getMessage("tab.title.top.procedures"));
					procTab.setDimension(DataDimension.PROCEDURE.toInt());
					procTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PROCEDURE.getId(), uriValues);

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(databaseTab);
					tabList.add(waitTab);
					tabList.add(programTab);
					tabList.add(dbUserTab);
					tabList.add(machineTab);
					tabList.add(sessionTab);
					tabList.add(procTab);

					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);

					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.DB2) {

					boolean monitorSingleDatabase = database.isDb2MonitorSingleDatabase();

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(waitTab);
					tabList.add(partitionTab);
					tabList.add(programTab);
					tabList.add(dbUserTab);
					tabList.add(sessionTab);
					// For DB2 watching several databases, the databases tab is inserted at index
					// 6, after the program tab and before the DB users tab.
					if (!monitorSingleDatabase)
						tabList.add(6, databaseTab);

					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.MYSQL) {

					// MySQL adds plan text and always adds plans; the MariaDB branch below adds
					// neither.
					TabChartData objTab = new TabChartData(TabChartData.TOP_OBJECT_TAB);
					objTab.setLabel(this.getMessage("tab.title.top.objects"));
					objTab.setDimension(DataDimension.OBJECT.toInt());
					objTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OBJECT.getId(), uriValues);

					TabChartData fileTab = new TabChartData(TabChartData.TOP_FILE_TAB);
					fileTab.setLabel(this.getMessage("tab.title.top.files"));
					fileTab.setDimension(DataDimension.FILE.toInt());
					fileTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.FILE.getId(), uriValues);

					TabChartData opTab = new TabChartData(TabChartData.TOP_OPERATION_TAB);
					opTab.setLabel(this.getMessage("tab.title.top.operations"));
					opTab.setDimension(DataDimension.OPERATION.toInt());
					opTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OPERATION.getId(), uriValues);

					TabChartData waitInstrumentsTab = new TabChartData(TabChartData.TOP_WAIT_INSTRUMENT_TAB);
					waitInstrumentsTab.setLabel(this.getMessage("tab.title.top.waitInstruments"));
					waitInstrumentsTab.setDimension(DataDimension.WAIT_INSTRUMENT.toInt());
					waitInstrumentsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
							DetailChart.WAIT_INSTRUMENT.getId(), uriValues);

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					// Plan text instances are created per branch, even though an equivalent one
					// exists above.
					TabChartData planTextTab1 = new TabChartData(TabChartData.PLAN_TEXT_TAB);
					planTextTab1.setLabel(this.getMessage("tab.title.plan.text"));
					planTextTab1.setDimension(-99);
					planTextTab1.setDataSrc(uriValues);
					tabList.add(planTextTab1);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(waitTab);
					tabList.add(waitInstrumentsTab);
					tabList.add(opTab);

					if (displayProgramTab) {
						tabList.add(programTab);
					}
					tabList.add(databaseTab);
					tabList.add(machineTab);
					tabList.add(dbUserTab);
					tabList.add(objTab);
					tabList.add(fileTab);
					tabList.add(sessionTab);
					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);
					TabChartData planTab = new TabChartData(TabChartData.TOP_PLAN_TAB);
					planTab.setLabel(this.getMessage("tab.title.top.plans"));
					planTab.setDimension(DataDimension.PLAN.toInt());
					planTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PLAN.getId(), uriValues);
					tabList.add(planTab);

					tabChartArr = tabList;
				} else if ((databaseType == DatabaseType.MARIADB)) {

					TabChartData objTab = new TabChartData(TabChartData.TOP_OBJECT_TAB);
					objTab.setLabel(this.getMessage("tab.title.top.objects"));
					objTab.setDimension(DataDimension.OBJECT.toInt());
					objTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OBJECT.getId(), uriValues);

					TabChartData fileTab = new TabChartData(TabChartData.TOP_FILE_TAB);
					fileTab.setLabel(this.getMessage("tab.title.top.files"));
					fileTab.setDimension(DataDimension.FILE.toInt());
					fileTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.FILE.getId(), uriValues);

					TabChartData opTab = new TabChartData(TabChartData.TOP_OPERATION_TAB);
					opTab.setLabel(this.getMessage("tab.title.top.operations"));
					opTab.setDimension(DataDimension.OPERATION.toInt());
					opTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OPERATION.getId(), uriValues);

					TabChartData waitInstrumentsTab = new TabChartData(TabChartData.TOP_WAIT_INSTRUMENT_TAB);
					waitInstrumentsTab.setLabel(this.getMessage("tab.title.top.waitInstruments"));
					waitInstrumentsTab.setDimension(DataDimension.WAIT_INSTRUMENT.toInt());
					waitInstrumentsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
							DetailChart.WAIT_INSTRUMENT.getId(), uriValues);

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(waitTab);
					tabList.add(waitInstrumentsTab);
					tabList.add(opTab);

					if (displayProgramTab) {
						tabList.add(programTab);
					}
					tabList.add(databaseTab);
					tabList.add(machineTab);
					tabList.add(dbUserTab);
					tabList.add(objTab);
					tabList.add(fileTab);
					tabList.add(sessionTab);
					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);

					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.POSTGRESQL) {
					// PostgreSQL gets plan text, plans and databases, and blockers only with lock
					// collection.
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					TabChartData planTextTab1 = new TabChartData(TabChartData.PLAN_TEXT_TAB);
					planTextTab1.setLabel(this.getMessage("tab.title.plan.text"));
					planTextTab1.setDimension(-99);
					planTextTab1.setDataSrc(uriValues);
					tabList.add(planTextTab1);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(databaseTab);
					tabList.add(waitTab);
					tabList.add(programTab);
					tabList.add(dbUserTab);
					tabList.add(machineTab);
					tabList.add(sessionTab);
					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);

					TabChartData planTab = new TabChartData(TabChartData.TOP_PLAN_TAB);
					planTab.setLabel(this.getMessage("tab.title.top.plans"));
					planTab.setDimension(DataDimension.PLAN.toInt());
					planTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PLAN.getId(), uriValues);
					tabList.add(planTab);

					tabChartArr = tabList;
				}
				else {
					// Every other database type gets the list below, with version and E-Business
					// rules matching the trend Oracle branch.
					TabChartData planTextTab1 = new TabChartData(TabChartData.PLAN_TEXT_TAB);
					planTextTab1.setLabel(this.getMessage("tab.title.plan.text"));
					planTextTab1.setDimension(-99);
					planTextTab1.setDataSrc(uriValues);
					// Files tab
					TabChartData fileTab = new TabChartData(TabChartData.TOP_FILE_TAB);
					fileTab.setLabel(this.getMessage("tab.title.top.files"));
					fileTab.setDimension(DataDimension.FILE.toInt());
					fileTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.FILE.getId(), uriValues);

					// Drives tab
					TabChartData driveTab = new TabChartData(TabChartData.TOP_DRIVE_TAB);
					driveTab.setLabel(this.getMessage("tab.title.top.drives"));
					driveTab.setDimension(DataDimension.DRIVE.toInt());
					driveTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.DRIVE.getId(), uriValues);

					// Plans tab
					TabChartData planTab = new TabChartData(TabChartData.TOP_PLAN_TAB);
					planTab.setLabel(this.getMessage("tab.title.top.plans"));
					planTab.setDimension(DataDimension.PLAN.toInt());
					planTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.PLAN.getId(), uriValues);

					// Object tab
					TabChartData objectTab = new TabChartData(TabChartData.TOP_OBJECT_TAB);
					objectTab.setLabel(this.getMessage("tab.title.top.objects"));
					objectTab.setDimension(DataDimension.OBJECT.toInt());
					objectTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.OBJECT.getId(), uriValues);

					// Module tab
					TabChartData moduleTab = new TabChartData(TabChartData.TOP_MODULE_TAB);
					moduleTab.setLabel(this.getMessage("tab.title.top.modules"));
					moduleTab.setDimension(DataDimension.MODULE.toInt());
					moduleTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.MODULE.getId(), uriValues);

					// Action tab
					TabChartData actionTab = new TabChartData(TabChartData.TOP_ACTION_TAB);
					actionTab.setLabel(this.getMessage("tab.title.top.actions"));
					actionTab.setDimension(DataDimension.ACTION.toInt());
					actionTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.ACTION.getId(), uriValues);

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(tsTab);
					tabList.add(planTextTab1);
					tabList.add(sqlDataTab);
					tabList.add(sqlTab);
					tabList.add(waitTab);
					tabList.add(programTab);
					tabList.add(dbUserTab);
					tabList.add(osUserTab);
					tabList.add(machineTab);
					tabList.add(sessionTab);
					tabList.add(fileTab);
					tabList.add(driveTab);

					DatabaseVersion databaseVersion = database.getDatabaseVersion();
					if (databaseVersion != null) {
						// Same version rule as the trend tabs: 8 gets neither plans nor objects
						// and 9 gets objects only.
						if (databaseVersion.getMajorVersionNumber() != 8 && databaseVersion.getMajorVersionNumber() != 9)
							tabList.add(planTab);
						if (databaseVersion.getMajorVersionNumber() != 8)
							tabList.add(objectTab);
					}
					if (database.isOracleEBusinessEnabled()) {
						tabList.add(moduleTab);
						tabList.add(actionTab);
					}

					if (database.isLockCollectionEnabled())
						tabList.add(blockersTab);

					tabChartArr = tabList;
				}

				// select first available tab
				ArrayList<TabChartData> tabs = new ArrayList<TabChartData>();
				// Becomes true once any tab is made active, which stops the default-first rule for
				// later tabs.
				boolean done = false;
				// Copies into tabs only the tabs worth showing for the current breadcrumb path and
				// marks the requested one active.
				for (int i = 0; i < tabChartArr.size(); i++) {
					if (tabChartArr.get(i).getTabId() == TabChartData.SQL_DATA_TAB) {
						// SQL data is shown only when the SQL dimension is selected with nothing
						// but time slices, plans or SQL after it in the crumbs.
						if (this.displayDimensionDataTab(breadCrumbList, DataDimension.SQL.toInt())) {
							// set default active
							if ((tabId == tabChartArr.get(i).getTabId()) || (tabId == tabChartArr.get(i).getDayParentTabId())
									|| tabId == tabChartArr.get(i).getTrendParentTabId()) {
								// A tab matches tabId by its own id or by its day or trend parent
								// id, so a tab chosen on another level carries over.
								tabChartArr.get(i).setActive(true);
								done = true;
							}

							tabs.add(tabChartArr.get(i));
						}
					} else if (tabChartArr.get(i).getTabId() == TabChartData.PLAN_TEXT_TAB)  {
						// Show the plan text tab if it carries some meaning - (dimensions)
						// Otherwise don't - (no dimensionality)
						if (this.displayDimensionDataTab(breadCrumbList, DataDimension.PLAN.toInt())) {
							// Plan text follows the same crumb rule, applied to the plan
							// dimension.
							tabs.add(tabChartArr.get(i));
							// set default active
							if ((tabId == tabChartArr.get(i).getTabId()) || (tabId == tabChartArr.get(i).getDayParentTabId())
									|| tabId == tabChartArr.get(i).getTrendParentTabId()) {
								tabChartArr.get(i).setActive(true);
								done = true;
							}
						}
					}
					else if (tabChartArr.get(i).getTabId() == TabChartData.STORAGE_TAB)  {
						// Storage tabs are shown without any crumb check.
						tabs.add(tabChartArr.get(i));
						// set default active
						if ((tabId == tabChartArr.get(i).getTabId()) || (tabId == tabChartArr.get(i).getDayParentTabId())
								|| tabId == tabChartArr.get(i).getTrendParentTabId()) {
							tabChartArr.get(i).setActive(true);
							done = true;
						}
					} else if (((tabChartArr.get(i).getTabId() == TabChartData.TIME_SLICE_TAB) && (timeSliceTabEnabled)) || (displayTab(breadCrumbList, tabChartArr.get(i).getDimension()))) {
						// set default active
						if ((done == false && tabId < 0 && tabChartArr.get(i).getTabId() != TabChartData.TIME_SLICE_TAB)
								|| (tabId == tabChartArr.get(i).getTabId()) || (tabId == tabChartArr.get(i).getDayParentTabId())
								|| tabId == tabChartArr.get(i).getTrendParentTabId()) {
							// With no tab requested, the first non-time-slice tab becomes active;
							// any tab matching tabId also becomes active.
							tabChartArr.get(i).setActive(true);
							done = true;
						} else
							tabChartArr.get(i).setActive(false);

						// Tabs that pass the test are kept, active or not.
						tabs.add(tabChartArr.get(i));
					}

				} // loop

				// When nothing was activated, the first tab is used, or the second one when the
				// first is the time-slice tab.
				if (!done) {
					// the active tab was not found, make the first tab in the
					// list be active
					TabChartData firstTab = tabs.get(0);

					if (firstTab.getTabId() == TabChartData.TIME_SLICE_TAB) {
						tabs.get(1).setActive(true); // make the next tab visible
					} else
						firstTab.setActive(true);
				}

				// i indexes the first non-time-slice tab, and direction is the tab count that
				// counts as one real tab.
				int i = 0;
				int direction = 1;
                // A time-slice tab shifts both values by one.
                if (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TIME_SLICE_TAB)) {
                    direction++;
                    i++;
                }
				// set last tab
				if ((tabs.size() == direction) && (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TOP_SQL_TAB) == false) && (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TOP_PLAN_TAB) == false)) {
					// One real tab with no SQL or plan tab: it is flagged as the last tab.
					if (tabs.get(i).getTabId() == TabChartData.TOP_SQL_TAB || tabs.get(i).getTabId() == TabChartData.TOP_PLAN_TAB) {
						// do nothing
					} else {
						tabs.get(i).setIsLastTab(true);
					}
				} else if ((tabs.size() == ++direction) && ((TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TOP_BLOCKERS_TAB) == true) || (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.SQL_DATA_TAB) == true) || (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.PLAN_TEXT_TAB) == true))) {
					// Two real tabs where one is blockers, SQL data or plan text: both are flagged
					// unless they are SQL or plan tabs. Example: time slice, SQL data and wait
					// give direction 3, flagging the tabs at indices 1 and 2.
					if (tabs.get(i).getTabId() == TabChartData.TOP_SQL_TAB || tabs.get(i).getTabId() == TabChartData.TOP_PLAN_TAB) {
						// do nothing
					} else
						tabs.get(i).setIsLastTab(true);

					i++;
					if (tabs.get(i).getTabId() == TabChartData.TOP_SQL_TAB || tabs.get(i).getTabId() == TabChartData.TOP_PLAN_TAB) {
						// do nothing
					} else {
						tabs.get(i).setIsLastTab(true);
					}
				} else if ((tabs.size() == ++direction) && ((TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TOP_BLOCKERS_TAB) == true) && (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.SQL_DATA_TAB) == true)
					|| (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.TOP_BLOCKERS_TAB) == true) && (TabChartData.doesTabArrayHaveTypeOf(tabs, TabChartData.PLAN_TEXT_TAB) == true))) {
					// Three real tabs including blockers together with SQL data or plan text: all
					// three are flagged, the first two only when they are not SQL or plan tabs.
					if (tabs.get(i).getTabId() == TabChartData.TOP_SQL_TAB || tabs.get(i).getTabId() == TabChartData.TOP_PLAN_TAB) {
					} else
						tabs.get(i).setIsLastTab(true);

					i++;
					if (tabs.get(i).getTabId() == TabChartData.TOP_SQL_TAB || tabs.get(i).getTabId() == TabChartData.TOP_PLAN_TAB) {
						// do nothing
					} else
						tabs.get(i).setIsLastTab(true);

					i++;
					tabs.get(i).setIsLastTab(true);
				}

				// Only the filtered tabs are returned.
				tabChartArr = tabs;
			} else {
				// Day mode: a day without a concrete time and without a custom range.
				logger.debug("Day chart");

				// Wait tab
				TabChartData dayWaitTab = new TabChartData(TabChartData.DAY_WAIT_TAB);
				// Same wait-state label rule as in the trend tabs.
				if ((databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB))
					dayWaitTab.setLabel(this.getMessage("tab.title.wait.state"));
				else
					dayWaitTab.setLabel(this.getMessage("tab.title.wait"));
				dayWaitTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_WAIT.getId(), uriValues);

				// SQL tab
				TabChartData daySQLTab = new TabChartData(TabChartData.DAY_SQL_TAB);
				daySQLTab.setLabel(this.getMessage("tab.title.sql"));
				// Like the trend SQL tab, the day SQL tab gets the extra true argument.
				daySQLTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_SQL.getId(),
						uriValues, true);

				// Partitions tab
				TabChartData dayPartitionsTab = new TabChartData(TabChartData.DAY_PARTITION_TAB);
				dayPartitionsTab.setLabel(this.getMessage("tab.title.top.partitions"));
				dayPartitionsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
						DetailChart.TIMESLICE_PARTITION.getId(), uriValues);

				// Programs tab
				TabChartData dayProgramsTab = new TabChartData(TabChartData.DAY_PROGRAM_TAB);
				dayProgramsTab.setLabel(this.getMessage("tab.title.programs"));
				dayProgramsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
						DetailChart.TIMESLICE_PROGRAM.getId(), uriValues);

				// Databases tab
				TabChartData dayDatabasesTab = new TabChartData(TabChartData.DAY_DB_TAB);
				dayDatabasesTab.setLabel(this.getMessage("tab.title.databases"));
				dayDatabasesTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_DATABASE.getId(),
						uriValues);

				// Machines tab
				TabChartData dayMachinesTab = new TabChartData(TabChartData.DAY_MACHINE_TAB);
				dayMachinesTab.setLabel(this.getMessage("tab.title.machines"));
				dayMachinesTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_MACHINE.getId(),
						uriValues);

				// DBUsers tab
				TabChartData dayDbUsersTab = new TabChartData(TabChartData.DAY_DB_USER_TAB);
				dayDbUsersTab.setLabel(this.getMessage("tab.title.top.db.users"));
				dayDbUsersTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_DBUSER.getId(),
						uriValues);

				// OSUsers tab
				TabChartData dayOsUsersTab = new TabChartData(TabChartData.DAY_OS_USER_TAB);
				dayOsUsersTab.setLabel(this.getMessage("tab.title.top.os.users"));
				dayOsUsersTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_OSUSER.getId(),
						uriValues);

				// Procedures tab
				TabChartData dayProceduresTab = new TabChartData(TabChartData.DAY_PROCEDURE_TAB);
				dayProceduresTab.setLabel(this.getMessage("tab.title.top.procedures"));
				dayProceduresTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
						DetailChart.TIMESLICE_PROCEDURE.getId(), uriValues);

				// Files tab
				TabChartData dayFilesTab = new TabChartData(TabChartData.DAY_FILE_TAB);
				dayFilesTab.setLabel(this.getMessage("tab.title.top.files"));
				dayFilesTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_FILE.getId(),
						uriValues);

				// Drives tab
				TabChartData dayDrivesTab = new TabChartData(TabChartData.DAY_DRIVE_TAB);
				dayDrivesTab.setLabel(this.getMessage("tab.title.top.drives"));
				dayDrivesTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_DRIVE.getId(),
						uriValues);

				// Plans tab
				TabChartData dayPlansTab = new TabChartData(TabChartData.DAY_PLAN_TAB);
				dayPlansTab.setLabel(this.getMessage("tab.title.top.plans"));
				dayPlansTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_PLAN.getId(),
						uriValues);

				// Objects tab
				TabChartData dayObjectsTab = new TabChartData(TabChartData.DAY_OBJECT_TAB);
				dayObjectsTab.setLabel(this.getMessage("tab.title.top.objects"));
				dayObjectsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_OBJECT.getId(),
						uriValues);

				// Modules tab
				TabChartData dayModulesTab = new TabChartData(TabChartData.DAY_MODULE_TAB);
				dayModulesTab.setLabel(this.getMessage("tab.title.top.modules"));
				dayModulesTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_MODULE.getId(),
						uriValues);

				// Actions tab
				TabChartData dayActionsTab = new TabChartData(TabChartData.DAY_ACTION_TAB);
				dayActionsTab.setLabel(this.getMessage("tab.title.top.actions"));
				dayActionsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(), DetailChart.TIMESLICE_ACTION.getId(),
						uriValues);

				// Operations tab
				TabChartData dayOperationsTab = new TabChartData(TabChartData.DAY_OPERATION_TAB);
				dayOperationsTab.setLabel(this.getMessage("tab.title.top.operations"));
				dayOperationsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
						DetailChart.TIMESLICE_OPERATION.getId(), uriValues);

				// Wait Instruments tab
				TabChartData dayWaitInstrumentsTab = new TabChartData(TabChartData.DAY_WAIT_INSTRUMENT_TAB);
				dayWaitInstrumentsTab.setLabel(this.getMessage("tab.title.top.waitInstruments"));
				dayWaitInstrumentsTab.setDataSrc(DataDimensionChartFamily.DETAIL.getId(),
						DetailChart.TIMESLICE_WAIT_INSTRUMENT.getId(), uriValues);

				// add to the tab chart
				if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLDB) || (databaseType == DatabaseType.AZURESQLMI)) {
					// Same type families and optional tabs as the trend lists, with day tab ids
					// and slice charts.
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayProgramsTab);
					if ((databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.AZURESQLMI))
						tabList.add(dayDatabasesTab);
					tabList.add(dayMachinesTab);
					tabList.add(dayDbUsersTab);
					if (database.supportsFileCollection())
						tabList.add(dayFilesTab);
					if (database.supportsDriveCollection())
						tabList.add(dayDrivesTab);
					if (database.supportsPolledPlanCollection())
						tabList.add(dayPlansTab);

					daySQLTab.setActive(true);

					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.SYBASE) {
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayProgramsTab);
					tabList.add(dayDatabasesTab);
					tabList.add(dayMachinesTab);
					tabList.add(dayDbUsersTab);
					tabList.add(dayProceduresTab);
					daySQLTab.setActive(true);
					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.DB2) {

					boolean monitorSingleDatabase = database.isDb2MonitorSingleDatabase();

					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayPartitionsTab);
					tabList.add(dayProgramsTab);
					if (!monitorSingleDatabase)
						tabList.add(dayDatabasesTab);
					tabList.add(dayDbUsersTab);
					daySQLTab.setActive(true);

					tabChartArr = tabList;
				} else if ((databaseType == DatabaseType.MYSQL) || (databaseType == DatabaseType.MARIADB)) {
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayWaitInstrumentsTab);
					tabList.add(dayOperationsTab);
					if (displayProgramTab)
						tabList.add(dayProgramsTab);
					tabList.add(dayDatabasesTab);
					tabList.add(dayMachinesTab);
					tabList.add(dayDbUsersTab);
					tabList.add(dayObjectsTab);
					tabList.add(dayFilesTab);
					// The MySQL and MariaDB day list adds plans without checking polled plan
					// collection.
					tabList.add(dayPlansTab);
					daySQLTab.setActive(true);
					tabChartArr = tabList;
				} else if (databaseType == DatabaseType.POSTGRESQL) {
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayProgramsTab);
					tabList.add(dayDatabasesTab);
					tabList.add(dayMachinesTab);
					tabList.add(dayDbUsersTab);
					tabList.add(dayPlansTab);
					daySQLTab.setActive(true);
					tabChartArr = tabList;
				} else {
					// Covers Oracle and any type not matched above.
					ArrayList<TabChartData> tabList = new ArrayList<TabChartData>();
					tabList.add(daySQLTab);
					tabList.add(dayWaitTab);
					tabList.add(dayProgramsTab);
					tabList.add(dayMachinesTab);
					tabList.add(dayDbUsersTab);
					tabList.add(dayOsUsersTab);
					tabList.add(dayFilesTab);
					tabList.add(dayDrivesTab);

					DatabaseVersion databaseVersion = database.getDatabaseVersion();
					if (databaseVersion != null) {
						if (databaseVersion.getMajorVersionNumber() != 8 && databaseVersion.getMajorVersionNumber() != 9)
							tabList.add(dayPlansTab);
						if (databaseVersion.getMajorVersionNumber() != 8)
							tabList.add(dayObjectsTab);
					}

					if (database.isOracleEBusinessEnabled()) {
						tabList.add(dayModulesTab);
						tabList.add(dayActionsTab);
					}

					daySQLTab.setActive(true);
					tabChartArr = tabList;
				}

				// The switch maps trend ids and day ids alike onto the day tabs, so a trend tab
				// choice survives the move to the day view.
				if (tabId == TabChartData.TREND_SQL_TAB || tabId == TabChartData.DAY_SQL_TAB) {
					dayWaitTab.setActive(false);
					daySQLTab.setActive(true);
				} else if (tabId == TabChartData.TREND_WAIT_TAB || tabId == TabChartData.DAY_WAIT_TAB) {
					dayWaitTab.setActive(true);
					daySQLTab.setActive(false);
				} else if (tabId > 0) {
					for (int i = 0; i < tabChartArr.size(); i++)
						tabChartArr.get(i).setActive(false);

					switch (tabId) {
					case TabChartData.TREND_PROGRAM_TAB:
					case TabChartData.DAY_PROGRAM_TAB:
						dayProgramsTab.setActive(true);
						break;
					case TabChartData.TREND_DB_TAB:
					case TabChartData.DAY_DB_TAB:
						dayDatabasesTab.setActive(true);
						break;
					case TabChartData.TREND_MACHINE_TAB:
					case TabChartData.DAY_MACHINE_TAB:
						dayMachinesTab.setActive(true);
						break;
					case TabChartData.TREND_PROCEDURE_TAB:
					case TabChartData.DAY_PROCEDURE_TAB:
						dayProceduresTab.setActive(true);
						break;
					case TabChartData.TREND_PARTITION_TAB:
					case TabChartData.DAY_PARTITION_TAB:
						dayPartitionsTab.setActive(true);
						break;
					case TabChartData.TREND_DB_USER_TAB:
					case TabChartData.DAY_DB_USER_TAB:
						dayDbUsersTab.setActive(true);
						break;
					case TabChartData.TREND_OS_USER_TAB:
					case TabChartData.DAY_OS_USER_TAB:
						dayOsUsersTab.setActive(true);
						break;
					case TabChartData.TREND_FILE_TAB:
					case TabChartData.DAY_FILE_TAB:
						dayFilesTab.setActive(true);
						break;
					case TabChartData.TREND_DRIVE_TAB:
					case TabChartData.DAY_DRIVE_TAB:
						dayDrivesTab.setActive(true);
						break;
					case TabChartData.TREND_PLAN_TAB:
					case TabChartData.DAY_PLAN_TAB:
						dayPlansTab.setActive(true);
						break;
					case TabChartData.TREND_OBJECT_TAB:
					case TabChartData.DAY_OBJECT_TAB:
						dayObjectsTab.setActive(true);
						break;
					case TabChartData.TREND_MODULE_TAB:
					case TabChartData.DAY_MODULE_TAB:
						dayModulesTab.setActive(true);
						break;
					case TabChartData.TREND_ACTION_TAB:
					case TabChartData.DAY_ACTION_TAB:
						dayActionsTab.setActive(true);
						break;
					case TabChartData.TREND_OPERATION_TAB:
					case TabChartData.DAY_OPERATION_TAB:
						dayOperationsTab.setActive(true);
						break;
					case TabChartData.TREND_WAIT_INSTRUMENT_TAB:
					case TabChartData.DAY_WAIT_INSTRUMENT_TAB:
						dayWaitInstrumentsTab.setActive(true);
						break;
					default:
						daySQLTab.setActive(true);
						break;
					}
				}
			}
		}
		// Converts whichever list was built for the chosen mode.
		return tabChartArr.toArray(new TabChartData[tabChartArr.size()]);
	}

	// disable blocking tab for time slices longer than 1 hour
	private boolean disableBlockingTab(int timeSlice, String customTime, String breadCrumbOrder) {
		// Without custom time, the tab is disabled when ts exceeds 3600 seconds and there is no
		// bc, or when the last bc entry's interval field exceeds 3600.
		boolean disableTab = false;

		// check for custom time
		if (StringUtils.hasText(customTime) && !StringUtils.hasText(breadCrumbOrder)) {
			// A custom range without bc decides alone; a value without ";99" throws here, since
			// the second field is read unconditionally.
			String[] times = customTime.split(";99");

			String startTimeStr = times[0];
			String endTimeStr = times[1];

			try {
				// Example: a 10:00 to 11:30 range gives 5400 seconds, which exceeds 3600 and
				// disables the tab.
				long startTimeInLong = DateFormatFactory.getJavascriptShortDateFormat().parse(startTimeStr).getTime();
				long endTimeInLong = DateFormatFactory.getJavascriptShortDateFormat().parse(endTimeStr).getTime();

				// display only if less than or equal to 1 hour
				return (endTimeInLong - startTimeInLong) / 1000 > 3600;
			} catch (ParseException ex) {
				// On a parse failure the interval rules below still run.
				logger.warn("Unable to get the custom time state and end times: {}", ex, ex);
			}
		}

		// Exactly 3600 seconds keeps the tab enabled.
		if (timeSlice > 3600 && !StringUtils.hasText(breadCrumbOrder))
			disableTab = true;
		else if (StringUtils.hasText(breadCrumbOrder)) {
			// The fifth field of the last crumb time entry holds its interval in seconds.
			String[] lastBCTime = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, "", "");
			if (StringUtils.hasText(lastBCTime[4])) {
				try {
					// A non-numeric interval field leaves the tab enabled.
					if (Integer.parseInt(lastBCTime[4]) > 3600)
						disableTab = true;
				} catch (Exception ex) {
					// do nothing
				}
			}
		}

		return disableTab;
	}

	// this will determine if this breadcrumb order would have data for that
	// dimension.
	private boolean displayDimensionDataTab(ArrayList<BreadCrumb> breadCrumbList, int dimensionId) {
		// Decides whether a data tab for the dimension makes sense for the current crumb trail;
		// the list must hold at least one crumb, which both callers guarantee by adding the Repo
		// crumb first.
		boolean displayTab = false;

		// The dimension being the last crumb is enough.
		if (breadCrumbList.get(breadCrumbList.size() - 1).getId().equals(String.valueOf(dimensionId)))
			return true;
		else {
			boolean displayTabNext = false;
			// Otherwise the dimension must appear and every later crumb must be a time slice, plan
			// or SQL crumb. Example: SQL then time slice gives true; SQL then wait gives false.
			for (int i = 0; i < breadCrumbList.size(); i++) {
				BreadCrumb b = breadCrumbList.get(i);

				if (b.getId().equals(String.valueOf(dimensionId))) {
					displayTabNext = true;
					displayTab = true;
				} else if (displayTabNext) {
					// if a following breadcrumb item is not timeslice, plan or
					// sql, then stop checking further
					if (!b.getId().equals(String.valueOf(DataDimension.TIMESLICE.toInt()))
							&& !b.getId().equals(String.valueOf(DataDimension.PLAN.toInt()))
							&& !b.getId().equals(String.valueOf(DataDimension.SQL.toInt())))
						return false;
				}
			}
		}

		return displayTab;
	}

	// a dimension that is already in the breadcrumbs gets no tab
	private boolean displayTab(ArrayList<BreadCrumb> breadCrumbList, int dimensionId) {
		boolean displayTab = true;

		// Example: crumbs containing the wait dimension hide the wait tab, since that dimension is
		// already selected.
		for (int i = 0; i < breadCrumbList.size(); i++) {
			BreadCrumb b = breadCrumbList.get(i);

			if (b.getId().equals(String.valueOf(dimensionId))) {
				logger.debug("Found dimension {} in the breadcrumbs so don't display that tab", dimensionId);
				displayTab = false;
				break;
			}
		}

		return displayTab;
	}

	/**
	 * Builds the group balance page: three tabs for a plain group and five, adding two RAC views,
	 * for a RAC group, with instance usage active unless tabId names another tab; errors become
	 * error views here.
	 */
	private ModelAndView dbGroupView(Repository repo, String dbGroupId, Map<String, Object> model, int tabId) {
		ModelAndView mav = null;

		try {
			HashMap<String, String> args = new HashMap<String, String>();
			// Group chart URIs use the fixed repository id 1, like handleRequest.
			args.put("repo_id", "1");
			args.put("dbGroup_id", dbGroupId);

			DatabaseGroup dbGroup = repo.getDatabaseGroupById(dbGroupId);
			// An unknown group id gets an inline English error text instead of a message key.
			if (dbGroup == null) {
				String e = "The Database Group with id of " + dbGroupId + " doesn't exit.";

				// show error
				model.put("error_title", this.getMessage("database.error.title"));
				model.put("error_desc", e.trim());
				mav = new ModelAndView("error", model);

				return mav;
			}

			boolean isRAC = (dbGroup.getGroupType() == DatabaseGroupType.RAC) ? true : false;

			Integer[] databaseIDsGroup = dbGroup.getDatabaseIds();
			// Member ids joined by commas for the page.
			String groupDbsIdsStr = ArrayUtils.delimit(databaseIDsGroup, ",");

			logger.debug("This is the DB group balance report (RAC={})", isRAC);
			// Trends tabs data
			// Instance Usage
			TabChartData instanceUsageTab = new TabChartData(TabChartData.TOP_INSTANCES_TAB);
			if (isRAC)
				instanceUsageTab.setLabel("Balance - All Events");
			else
				instanceUsageTab.setLabel("Balance");
			instanceUsageTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_INSTANCES.getId(),
					args);
			instanceUsageTab.setActive(true);

			// RAC Balance
			TabChartData racBalanceTab = new TabChartData(TabChartData.TOP_INSTANCES_BY_RAC_WAIT_TAB);
			racBalanceTab.setLabel("Balance - RAC Events");
			racBalanceTab.setDataSrc(DataDimensionChartFamily.TREND.getId(),
					TrendChart.TOP_INSTANCES_BY_RAC_WAIT.getId(), args);
			racBalanceTab.setActive(false);

			// RAC OverHead
			TabChartData racOverheadTab = new TabChartData(TabChartData.RAC_OVERHEAD_FOR_CLUSTER_TAB);
			racOverheadTab.setLabel("RAC Overhead");
			racOverheadTab.setDataSrc(DataDimensionChartFamily.TREND.getId(),
					TrendChart.RAC_OVERHEAD_FOR_CLUSTER.getId(), args);
			racOverheadTab.setActive(false);

			// Top Waits
			TabChartData topWaitsTab = new TabChartData(TabChartData.TOP_WAITS_ACROSS_INSTANCES_TAB);
			topWaitsTab.setLabel("Top Waits");
			topWaitsTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_WAITS_ACROSS_INSTANCES.getId(),
					args);
			topWaitsTab.setActive(false);

			// Top SQL
			TabChartData topSQLTab = new TabChartData(TabChartData.TOP_SQL_ACROSS_INSTANCES_TAB);
			topSQLTab.setLabel("Top SQL");
			topSQLTab.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_SQL_ACROSS_INSTANCES.getId(),
					args);
			topSQLTab.setActive(false);

			// add to the tab chart
			TabChartData[] tabCharts;
			if (isRAC) {
				tabCharts = new TabChartData[5];
				tabCharts[0] = instanceUsageTab;
				tabCharts[1] = racBalanceTab;
				tabCharts[2] = racOverheadTab;
				tabCharts[3] = topWaitsTab;
				tabCharts[4] = topSQLTab;
			} else {
				tabCharts = new TabChartData[3];
				tabCharts[0] = instanceUsageTab;
				tabCharts[1] = topWaitsTab;
				tabCharts[2] = topSQLTab;
			}

			// A positive tabId clears the default and activates the matching tab.
			if (tabId > 0) {
				for (int i = 0; i < tabCharts.length; i++)
					tabCharts[i].setActive(false);

				switch (tabId) {
				case TabChartData.TOP_INSTANCES_TAB:
					instanceUsageTab.setActive(true);
					break;
				case TabChartData.TOP_INSTANCES_BY_RAC_WAIT_TAB:
					racBalanceTab.setActive(true);
					break;
				case TabChartData.RAC_OVERHEAD_FOR_CLUSTER_TAB:
					racOverheadTab.setActive(true);
					break;
				case TabChartData.TOP_WAITS_ACROSS_INSTANCES_TAB:
					topWaitsTab.setActive(true);
					break;
				case TabChartData.TOP_SQL_ACROSS_INSTANCES_TAB:
					topSQLTab.setActive(true);
					break;
				default:
					break;
				}
			}

			// pass data to jsp
			model.put("dbGroup", dbGroup);
			model.put("tabChartCount", String.valueOf(tabCharts.length));
			model.put("tabCharts", tabCharts);
			model.put("groupDbIds", groupDbsIdsStr);

			// A single-member group gets a resource window: start at the time of the last element
			// of the monitored days array, end one day (86400000 ms) after the time of the first
			// element; an empty array throws and yields the error page.
			if (databaseIDsGroup.length == 1) {
				MonitoredDatabase currentDB = this.getRepository().getDatabaseById(databaseIDsGroup[0]);
				MonitoredDay[] days = currentDB.getMonitoredDays();
				long timeAtMidNight = days[days.length - 1].getTime();
				// save resources start and end time
				model.put("resourcesStartTime", timeAtMidNight);
				timeAtMidNight = days[0].getTime() + 86400000L;
				model.put("resourcesEndTime", timeAtMidNight);
			}

			mav = new ModelAndView("database", "model", model);
		} catch (IgniteSecurityException e) {
			String e1 = this.getMessage("err.permission");
			logger.error(e1);

			// limit webapp
			model.put("error_title", this.getMessage("database.error.title"));
			model.put("error_desc", e1.trim());
			mav = new ModelAndView("error", model);
		} catch (Exception e) {
			String e1 = this.getMessage("err.database", new String[] { e.toString() });
			String cause = "";
			if (e.getCause() != null)
				cause = this.getMessage("err.caused.by", new String[] { e.getCause().toString() });
			logger.error("{} {}", e1, cause, e);

			// limit webapp
			model.put("error_title", this.getMessage("database.error.title"));
			model.put("error_desc", e1.trim());
			model.put("error_desc2", cause.trim());
			mav = new ModelAndView("error", model);
		}

		return mav;
	}

	/**
	 * Answers the validity check: true when the day is monitored with published slices and the
	 * time label matches one of that day's slices at the session interval; any exception, such as
	 * a null or malformed day, gives false.
	 */
	private boolean isValidTime(UserSession userSession, Integer databaseId, String day, String time) {
		boolean isValidTime = false;

		try {
			final Repository repository = this.getRepository();

			if (repository != null) {
				MonitoredDatabase mDatabase = repository.getDatabaseById(databaseId);

				if (mDatabase != null) {
					// The day must be "label!99millis"; its second field is the midnight key.
					MonitoredDay md = mDatabase.getMonitoredDay(Long.parseLong(day.split("!99")[1]));

					if (md.getHasPublishedTimeSlices()) {
						TimeSlice[] times = md.getTimeSlices(userSession.getTimeSliceInterval());

						// Only the label part of the time is compared, against each slice's short
						// formatted string.
						String pi = time.split("!99")[0];
						// validate if time is a valid time for that day
						for (int i = 0; times != null && i < times.length; i++) {
							if (pi.equals(String.valueOf(times[i].getShortFormattedString())))
								return true;
						}
					}
				}
			}
		} catch (Exception ex) {
		}

		return isValidTime;
	}

	/**
	 * Handles drill-down actions 2 to 6: reads the parameters again, rewrites dashboard requests
	 * into a dimension path, resolves the interval and sub-interval, computes the slices for the
	 * window, rebuilds the crumbs, and sets the unpublished flag and resource window before
	 * calling getChartData. The returned view carries oldTime and oldTimeSlice so that the next
	 * drill-down can find its parent window.
	 */
	private ModelAndView handleTimeSliceAction(HttpServletRequest request, Map<String, Object> model,
			UserSession userSession, MonitoredDatabase mDatabase) {

		String breadCrumbOrder = request.getParameter("bc");
		Integer databaseId = mDatabase.getId();
		// Unlike handleRequest, the repository id comes from the repo_id parameter and may be
		// null.
		String repoId = request.getParameter("repo_id");
		String day = request.getParameter("day");
		String time = request.getParameter("time");
		String customTime = request.getParameter("customTime");
		String dimensionType = request.getParameter("dType");
		String dimensionId = request.getParameter("dId");
		String dimensionName = request.getParameter("dName");
		String tab = request.getParameter("tab");
		String chartType = request.getParameter("chartType");
		String oldTimeSlice = request.getParameter("oldTimeSlice");
		// The time crumb in force before this drill-down, as "label!99millis"; it defaults to time
		// below.
		String oldTime = request.getParameter("oldTime");
		String timeSliceInterval = request.getParameter("ts");
		String subTimeSlice = request.getParameter("subTs");
		String action = request.getParameter("action");

		String newBreadCrumbOrder = "";
		boolean customTimeUsed = false;

		// Custom ranges here use customTimeAction "1".
		if (StringUtils.hasText(customTime)) {
			customTimeUsed = true;
			model.put("customTime", customTime);
			model.put("customTimeAction", "1");
		}

		// Dashboard entry: a limited action without a dimension type sets the dashboard flag used
		// later for the unpublished message.
		if ((LIMITED_PI_ACTION.equals(action) || LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action)) && !StringUtils.hasText(dimensionType)) {
			userSession.setDashBoardUsed(1);
			// Without bc, a time-slice dimension is synthesised: type "0", id equal to day plus
			// offset, and name equal to the 10-minute window label; the time crumb becomes the
			// session-interval slice containing it and the day crumb gets a label. With bc present
			// the action becomes a time change instead.
			if (!StringUtils.hasText(breadCrumbOrder)) {
				// get the user default time slice interval
				TimeSliceInterval _timeSlice = userSession.getTimeSliceInterval();

				// The dashboard always drills into a 10-minute sub-slice.
				TimeSliceInterval subTimeSliceInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(10 * 60); // 10 minutes
				// Action 2 takes ts from the session and a 10-minute subTs; action 6 keeps the
				// request's ts and subTs and becomes a sub-slice change.
				if (!LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action)) {
					timeSliceInterval = String.valueOf(_timeSlice.getIntervalInSeconds());
					subTimeSlice = String.valueOf(subTimeSliceInterval.getIntervalInSeconds());
				} else
					action = TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION;

				// create dimension
				dimensionType = "0";
				// save dimension ID as the selected time + MS from midnight
				long startTime = Long.parseLong(day) + Long.parseLong(time);
				// Example: day D and offset 37800000 give dimension id D + 37800000.
				dimensionId = String.valueOf(startTime);
				// create dimension name as the formated dimension ID (start
				// time and end time)
				String dimensionValue = DateFormatFactory.getShortTimeSliceMinuteFormat().format(new Date(startTime))
						+ "-" + DateFormatFactory.getShortTimeSliceMinuteFormat()
								.format(new Date(startTime + subTimeSliceInterval.getIntervalInMillis()));
				dimensionName = dimensionValue;
				// create breadcrums order
				// find parent time period
				startTime = _timeSlice.getTimeSliceStart(Long.parseLong(dimensionId));
				// Start of the session-interval slice containing the dashboard time.
				String bcTimeId = String.valueOf(startTime);
				String timeLabel = DateFormatFactory.getShortTimeSliceHourFormat().format(new Date(startTime)) + "-"
						+ DateFormatFactory.getShortTimeSliceHourFormat()
								.format(new Date(startTime + _timeSlice.getIntervalInMillis()));
				// Written in the same "label!99millis" form as a normal time parameter.
				time = timeLabel + "!99" + bcTimeId;

				// find parent day
				timeLabel = DateFormatFactory.getShortDayFormat().format(new Date(Long.parseLong(day)));
				// The raw day becomes "label!99millis", so the day parsing below works for
				// dashboard requests.
				day = timeLabel + "!99" + day;
			} else
				action = TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION;
		}

		int dType = -1;
		try {
			dType = Integer.parseInt(dimensionType);
		} catch (Exception ex) {
		}

		// Action 6 counts as a time change only when it was not converted above, which happens
		// only without a bc.
		boolean isTimeSliceTimeChanged = TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION.equals(action)
				|| LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action);
		boolean isSubTimeSliceChanged = TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION.equals(action)
				? true
				: false;

		// The page gets the possibly rewritten action, while every crumb built below carries
		// PI_ACTION "0".
		model.put("action", action);
		action = PI_ACTION;
		model.put("enoughDataExists", Boolean.TRUE);
		// The days list is stored here and again inside the try block below.
		model.put("days", mDatabase.getMonitoredDays());

		TimeSliceInterval currentTimeSliceInterval = null;
		TimeSliceInterval currentSubTimeSliceInterval = null;
		// Both ts and subTs must be numeric; a missing subTs throws and ends on the error page.
		if (timeSliceInterval != null && !timeSliceInterval.isEmpty()) {
			try {
				// calculate timeslice interval
				TimeSliceInterval ts = TimeSliceInterval
						.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceInterval));

				currentTimeSliceInterval = ts;
				currentSubTimeSliceInterval = TimeSliceInterval
						.getIntervalFromDurationInSeconds(Integer.parseInt(subTimeSlice));

				// Without oldTimeSlice: the current ts when a dimension is set and the sub-slice
				// is not changing, otherwise the session interval.
				if (!StringUtils.hasText(oldTimeSlice))
					oldTimeSlice = (dType >= 0 && !isSubTimeSliceChanged)
							? String.valueOf(currentTimeSliceInterval.getIntervalInSeconds())
							: String.valueOf(userSession.getTimeSliceInterval().getIntervalInSeconds());

				if (!StringUtils.hasText(oldTime))
					oldTime = time;
			} catch (Exception e1) {
				String e = this.getMessage("err.set.timeslice", new String[] { e1.toString() });
				String cause = "";
				if (e1.getCause() != null)
					cause = this.getMessage("err.caused.by", new String[] { e1.getCause().toString() });
				logger.error("{} {}", e, cause, e1);

				// limit webapp
				model.put("error_title", this.getMessage("database.error.title"));
				model.put("error_desc", e.trim());
				model.put("error_desc2", cause.trim());
				ModelAndView mav = new ModelAndView("error", model);
				return mav;
			}
		} else { // no timeslice is set
			logger.debug("No timeslice!");
			// Without ts the sub-interval stays null; branches below that need it throw and end on
			// the error page.
			currentTimeSliceInterval = userSession.getTimeSliceInterval();
		}

		// Passed to getChartData as the time-slice-tab flag; it becomes false when the chosen
		// interval has no finer sub-interval.
		boolean enableSubTimeSlice = true;
		long startTimeInLong = -1;
		long endTimeInLong = -1;
		String customTimeLabel = null;

		// On a parse failure both times stay -1 and only a warning is logged.
		if (customTimeUsed) {
			String[] times = customTime.split(";99");
			String startTimeStr = times[0];
			String endTimeStr = times[1];
			try {
				startTimeInLong = DateFormatFactory.getJavascriptShortDateFormat().parse(startTimeStr).getTime();
				endTimeInLong = DateFormatFactory.getJavascriptShortDateFormat().parse(endTimeStr).getTime();
			} catch (ParseException ex) {
				logger.warn("Unable to get the custom time state and end times: {}", ex, ex);
			}
			customTimeLabel = startTimeStr + " - " + endTimeStr;
			model.put("customTimeDisplay", customTimeLabel);
		}

		// interval whose sub intervals are offered and the selected sub time slice
		TimeSliceInterval selectedTimeSliceInterval;
		String selectedSubTimeSlice;
		// Picks the interval whose sub-intervals fill the picker, and the sub-slice shown as
		// selected: time change, sub-interval after a period change, custom range, or the current
		// interval.
		if (isTimeSliceTimeChanged) { // changing the current time slice
			selectedTimeSliceInterval = currentTimeSliceInterval;

			// Intervals above one second offer their default sub-interval; a one-second interval
			// offers itself and disables the time-slice tab.
			if (selectedTimeSliceInterval.getIntervalInSeconds() > 1) {
				selectedSubTimeSlice = StringUtils.hasText(subTimeSlice) ? subTimeSlice
						: String.valueOf(selectedTimeSliceInterval.getDefaultSubInterval().getIntervalInSeconds());
			} else {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getIntervalInSeconds());
				enableSubTimeSlice = false;
			}
		} else if ((currentSubTimeSliceInterval != null) && (dType <= 0) && !isSubTimeSliceChanged) {
			// changing the current time slice because of change in time period
			selectedTimeSliceInterval = currentSubTimeSliceInterval;

			// A drill-down without dimension moves one level down: the sub-interval becomes the
			// interval.
			if (selectedTimeSliceInterval.getIntervalInSeconds() > 1) {
				selectedSubTimeSlice = String
						.valueOf(selectedTimeSliceInterval.getDefaultSubInterval().getIntervalInSeconds());
			} else {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getIntervalInSeconds());
				enableSubTimeSlice = false;
			}
		} else if (customTimeUsed) {
			// The custom range length in seconds chooses the interval when no dimension is
			// selected.
			long diff = endTimeInLong - startTimeInLong;
			diff /= 1000; // to seconds

			if (dType <= 0)
				selectedTimeSliceInterval = TimeSliceInterval.getTimeSliceIntervalForDuration(diff);
			else
				selectedTimeSliceInterval = currentTimeSliceInterval;

			// A sub-slice change keeps the current interval and the requested sub-slice.
			if (isSubTimeSliceChanged) {
				selectedTimeSliceInterval = currentTimeSliceInterval;
				selectedSubTimeSlice = subTimeSlice;
			} else if (selectedTimeSliceInterval.getIntervalInSeconds() > 1) {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getDefaultSubInterval().getIntervalInSeconds());
			} else {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getIntervalInSeconds());
				enableSubTimeSlice = false;
			}
		} else {
			// Default: keep the current interval, using the requested sub-slice on a sub-slice
			// change.
			selectedTimeSliceInterval = currentTimeSliceInterval;
			if (isSubTimeSliceChanged) {
				selectedSubTimeSlice = subTimeSlice;
			} else if (selectedTimeSliceInterval.getIntervalInSeconds() > 1) {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getDefaultSubInterval().getIntervalInSeconds());
			} else {
				selectedSubTimeSlice = String.valueOf(selectedTimeSliceInterval.getIntervalInSeconds());
				enableSubTimeSlice = false;
			}
		}

		// Same "seconds!99name" and ";99" picker format as handleRequest.
		final TimeSliceInterval[] subIntervals = selectedTimeSliceInterval.getSubIntervals();
		String subIntervalsList = "";
		String tempStr;
		for (int i = 0; i < subIntervals.length; i++) {
			tempStr = subIntervals[i].getIntervalInSeconds() + "!99" + subIntervals[i].getDisplayName();
			subIntervalsList = subIntervalsList.isEmpty() ? tempStr : subIntervalsList + ";99" + tempStr;
		}

		model.put("currentSubTimeSlice", selectedSubTimeSlice);
		model.put("timeSliceIntervals", subIntervalsList);

		// Crumbs are rebuilt from scratch in the same Repo, DBGroup and DB order as handleRequest.
		ArrayList<BreadCrumb> breadCrumbList = new ArrayList<BreadCrumb>();
		breadCrumbList.add(new BreadCrumb("Repo", "repo_id", repoId, null, action));
		logger.debug("Adding bread crumb repo_id with value {} url {}", repoId, breadCrumbList.get(0).getUrl());

		DatabaseGroup dbGroup = mDatabase.getDatabaseGroup();
		if ((dbGroup != null) && (dbGroup.getGroupType() != null)) {
			model.put("dbGroup", dbGroup);
			breadCrumbList.add(
					new BreadCrumb("DBGroup", "dbGroup_id", dbGroup.getId(), breadCrumbList.get(0), action));
			logger.debug("Adding bread crumb dbGroup_id with value {} url {}", dbGroup.getId(),
					breadCrumbList.get(1).getUrl());

			String tmpStr = Objects.toString(databaseId, null);
			breadCrumbList.add(new BreadCrumb("DB", "db_id", tmpStr, breadCrumbList.get(0), action));

			logger.debug("Adding bread crumb db_id with value {} url {}", tmpStr, breadCrumbList.get(2).getUrl());
		} else {
			String tmpStr = Objects.toString(databaseId, null);
			breadCrumbList.add(new BreadCrumb("DB", "db_id", tmpStr, breadCrumbList.get(0), action));
			logger.debug("Adding bread crumb db_id with value {} url {}", tmpStr, breadCrumbList.get(1).getUrl());
		}

		String dayStart = "";
		String timeStart = "";
		try {
			model.put("days", mDatabase.getMonitoredDays());
			String currentTimeSlice = null;

			// Without a day or a custom range only a warning is logged and the model gets no
			// times, crumbs beyond DB, or resource window.
			if ((day != null && !day.isEmpty()) || customTimeUsed) {
				String[] dayInfo = null;

				if (customTimeUsed) {
					// The custom-range day is the midnight of the dimension start for dimension 0,
					// the midnight of the new time on a time change, or otherwise the midnight of
					// the last crumb time at the range start.
					if (dType == 0) {
						dayStart = String.valueOf(
								DateTimeUtils.getTimeAtMidnight(Long.parseLong(dimensionId)));
					} else {
						if (StringUtils.hasText(time) && isTimeSliceTimeChanged)
							dayStart = String.valueOf(DateTimeUtils
									.getTimeAtMidnight(Long.parseLong(time.split("!99")[1])));
						else {
							String[] dayTime = BreadCrumbUtility.getLastBCTime(breadCrumbOrder,
									String.valueOf(startTimeInLong), oldTimeSlice);
							long milis = Long.parseLong(dayTime[1]);
							milis = DateTimeUtils.getTimeAtMidnight(milis);
							dayStart = String.valueOf(milis);
						}
					}
				} else {
					// Non-custom days must be "label!99millis"; dashboard requests were rewritten
					// into this form above.
					dayInfo = day.split("!99");
					dayStart = dayInfo[1];
				}

				// A null monitored day skips all slice computation, leaving times and
				// currentTimeSlice unset.
				MonitoredDay monitoredDay = mDatabase.getMonitoredDay(Long.parseLong(dayStart));
				TimeSlice[] times = null;
				TimeSliceInterval currentChildTimeInterval = null;

				if (monitoredDay != null) {
					// Time change: the last crumb takes the new time, and the window runs from the
					// previous crumb's start for the last crumb's interval (fourth field,
					// seconds).
					if (StringUtils.hasText(time) && isTimeSliceTimeChanged) {
						String[] timeA = time.split("!99");

						breadCrumbOrder = BreadCrumbUtility.updateLastBreadCrumbTimeWithNewTime(breadCrumbOrder, timeA);

						String[] oldTimeA = oldTime.split("!99");
						String[] timeReference = BreadCrumbUtility.getPreviousTimeAndTimeSlice(breadCrumbOrder,
								oldTimeA[1], oldTimeSlice);
						String[] lastBCTime = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, oldTimeA[1], oldTimeSlice);

						long startTime = Long.parseLong(timeReference[1]);
						long endTime = startTime + Long.parseLong(lastBCTime[3]) * 1000;

						// result unused
						monitoredDay.getAllPossibleTimeSlices(selectedTimeSliceInterval, startTime, endTime);

						times = monitoredDay.getAllPossibleTimeSlices(TimeSliceInterval
								.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceInterval)), startTime,
								endTime);
						currentTimeSlice = timeSliceInterval;

						// The child interval is the fifth field when present, otherwise the
						// fourth.
						if (StringUtils.hasText(timeReference[4]))
							currentChildTimeInterval = TimeSliceInterval
									.getIntervalFromDurationInSeconds(Integer.parseInt(timeReference[4]));
						else
							currentChildTimeInterval = TimeSliceInterval
									.getIntervalFromDurationInSeconds(Integer.parseInt(timeReference[3]));
					} else if ((dType < 0) && !isSubTimeSliceChanged) {
						// Custom range without dimension: the window spans one current interval
						// from the previous crumb start; an out-of-range window sets
						// customTimeAction "2" instead of failing.
						if (customTimeUsed) {
							long startTime = Long.parseLong(BreadCrumbUtility.getPreviousTimeAndTimeSlice(breadCrumbOrder,
									String.valueOf(startTimeInLong), oldTimeSlice)[1]);
							long endTime = startTime + currentTimeSliceInterval.getIntervalInMillis();

							try {
								times = monitoredDay.getAllPossibleTimeSlices(currentSubTimeSliceInterval,
										startTime, endTime);
							} catch (Exception ex) {
								// time range must be within the database date
								// range
								model.put("customTimeAction", LIMITED_PI_ACTION);
							}

							currentTimeSlice = String.valueOf(currentSubTimeSliceInterval.getIntervalInSeconds());
						} else {
							// Non-custom drill-down without dimension: oldTime must contain "!99",
							// otherwise times stays null and the day fallback below is used.
							String[] oldTimeA = oldTime.split("!99");
							if (oldTimeA.length > 1) {
								long startTime = Long.parseLong(BreadCrumbUtility.getPreviousTimeAndTimeSlice(
										breadCrumbOrder, oldTimeA[1], oldTimeSlice)[1]);
								long endTime = startTime + currentTimeSliceInterval.getIntervalInMillis();
								try {
									times = monitoredDay.getAllPossibleTimeSlices(currentSubTimeSliceInterval,
											startTime, endTime);

									currentTimeSlice = String
											.valueOf(currentSubTimeSliceInterval.getIntervalInSeconds());
								} catch (IllegalArgumentException ex) {
									// move the old time onto the selected day,
									// keeping its time from midnight
									long timeFromMidnight = Long.parseLong(oldTimeA[1])
											- DateTimeUtils.getTimeAtMidnight(Long.parseLong(oldTimeA[1]))
											+ Long.parseLong(dayStart);
									// update oldTime
									oldTime = oldTimeA[0] + "!99" + timeFromMidnight;

									// Example: an oldTime of P + 36000000 on a previous day with
									// midnight P, and a dayStart of D, becomes "label!99" followed
									// by D + 36000000.
									String[] newOldTimeA = oldTime.split("!99");

									// update the bread crumb with the new day
									breadCrumbOrder = BreadCrumbUtility.updateBreadCrumbTimeWithNewDay(breadCrumbOrder,
											Long.parseLong(dayStart));

									// After moving the crumbs to the new day, their last entry
									// supplies the window length and the interval whose
									// sub-intervals fill the picker.
									String[] lastBCTime = BreadCrumbUtility.getLastBCTime(breadCrumbOrder,
											newOldTimeA[1], oldTimeSlice);

									// Overrides the sub-slice chosen earlier; this value is also
									// what getChartData receives.
									selectedSubTimeSlice = subTimeSlice;

									final TimeSliceInterval[] subIntervals1 = TimeSliceInterval
											.getIntervalFromDurationInSeconds(Integer.parseInt(lastBCTime[4]))
											.getSubIntervals();
									String subIntervalsList1 = "";
									String tempStr1;
									for (int i = 0; i < subIntervals1.length; i++) {
										tempStr1 = subIntervals1[i].getIntervalInSeconds() + "!99"
												+ subIntervals1[i].getDisplayName();
										subIntervalsList1 = subIntervalsList1.isEmpty() ? tempStr1
												: subIntervalsList1 + ";99" + tempStr1;
									}

									// Replaces the picker values stored before the crumbs were
									// built.
									model.put("currentSubTimeSlice", selectedSubTimeSlice);
									model.put("timeSliceIntervals", subIntervalsList1);

									long startTime1 = Long.parseLong(BreadCrumbUtility.getPreviousTimeAndTimeSlice(
											breadCrumbOrder, newOldTimeA[1], oldTimeSlice)[1]);
									long endTime1 = startTime1 + Long.parseLong(lastBCTime[3]) * 1000;

									times = monitoredDay.getAllPossibleTimeSlices(
											TimeSliceInterval
													.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceInterval)),
											startTime1, endTime1);
									currentTimeSlice = timeSliceInterval;
								}
							}
						}
					} else if (isSubTimeSliceChanged && !customTimeUsed) {
						// Sub-slice change without custom range: dimension 0 uses the last crumb
						// as reference, other dimensions the previous crumb, and slices at the
						// current interval cover one child interval.
						String[] oldTimeA = oldTime.split("!99");

						if (oldTimeA.length > 1) {
							String[] timeReference = null;
							if (dType == 0)
								timeReference = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, oldTimeA[1],
										oldTimeSlice);
							else
								timeReference = BreadCrumbUtility.getPreviousTimeAndTimeSlice(breadCrumbOrder,
										oldTimeA[1], oldTimeSlice);

							long startTime = Long.parseLong(timeReference[1]);

							// if timeReference[4] is not empty, this means we
							// are calculating subTimeSlices of subTimeSlice
							int dimensionInterval = -1;
							if (StringUtils.hasText(timeReference[4]))
								dimensionInterval = Integer.parseInt(timeReference[4]);
							else
								dimensionInterval = Integer.parseInt(timeReference[3]);

							currentChildTimeInterval = TimeSliceInterval
									.getIntervalFromDurationInSeconds(dimensionInterval);

							times = monitoredDay.getAllPossibleTimeSlices(currentTimeSliceInterval,
									startTime, startTime + currentChildTimeInterval.getIntervalInMillis());

							currentTimeSlice = String.valueOf(currentTimeSliceInterval.getIntervalInSeconds());
						} else {
							// A malformed oldTime leaves times null, so the full-day fallback
							// below applies.
							logger.error(
									"The oldTime [{}] is not valid, should have format <display time>!99msTime ex. 10PM-11PM!991256529600000.",
									oldTime);
						}
					} else if (dType > 0 && !customTimeUsed) {
						// find start time
						String[] oldTimeA = oldTime.split("!99");
						// Dimension drill-down without custom range: slices at the current
						// interval across one child interval from the previous crumb's start.
						if (oldTimeA.length > 1) {
							String[] timeReference = BreadCrumbUtility.getPreviousTimeAndTimeSlice(breadCrumbOrder,
									oldTimeA[1], oldTimeSlice);
							long startTime = Long.parseLong(timeReference[1]);

							int dimensionInterval = -1;
							if (StringUtils.hasText(timeReference[4]))
								dimensionInterval = Integer.parseInt(timeReference[4]);
							else
								dimensionInterval = Integer.parseInt(timeReference[3]);

							currentChildTimeInterval = TimeSliceInterval
									.getIntervalFromDurationInSeconds(dimensionInterval);

							// get all timeslices for the time slice interval
							times = monitoredDay.getAllPossibleTimeSlices(currentTimeSliceInterval,
									startTime, startTime + currentChildTimeInterval.getIntervalInMillis());

							currentTimeSlice = String.valueOf(currentTimeSliceInterval.getIntervalInSeconds());
						} else {
							logger.error(
									"The oldTime [{}] is not valid, should have format <display time>!99msTime ex. 10PM-11PM!991256529600000.",
									oldTime);
						}
					} else if (StringUtils.hasText(time)) {
						// Reached, for example, with dimension 0, no custom range and no sub-slice
						// change: sub-interval slices across one interval from the time's start.
						String[] timeA = time.split("!99");

						if (timeA.length > 1) {
							long startTime = Long.parseLong(timeA[1]);

							times = monitoredDay.getAllPossibleTimeSlices(currentSubTimeSliceInterval, startTime,
									startTime + currentTimeSliceInterval.getIntervalInMillis());

							currentTimeSlice = String.valueOf(currentSubTimeSliceInterval.getIntervalInSeconds());
						}
					} else if (customTimeUsed) {
						// if custom time is selected
						String[] actualDimension = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, "", "");

						// Custom range whose last crumb has a start, without sub-slice change and
						// with dType below 1: sub-interval slices across that crumb's interval.
						if (StringUtils.hasText(actualDimension[1]) && !isSubTimeSliceChanged && dType < 1) {
							long startTime = Long.parseLong(actualDimension[1]);

							currentChildTimeInterval = TimeSliceInterval
									.getIntervalFromDurationInSeconds(Integer.parseInt(actualDimension[4]));

							times = monitoredDay.getAllPossibleTimeSlices(currentSubTimeSliceInterval, startTime,
									startTime + currentChildTimeInterval.getIntervalInMillis());

							currentTimeSlice = String.valueOf(currentSubTimeSliceInterval.getIntervalInSeconds());
						} else {
							// Otherwise the whole custom range is cut at the sub-interval; a
							// sub-slice change or a dimension then recomputes the slices at the
							// current interval from the reference crumb.
							try {
								times = monitoredDay.getAllPossibleTimeSlices(currentSubTimeSliceInterval,
										startTimeInLong, endTimeInLong);
							} catch (Exception ex) {
								// time range must be within the database date
								// range
								model.put("customTimeAction", LIMITED_PI_ACTION);
							}

							currentTimeSlice = String.valueOf(currentSubTimeSliceInterval.getIntervalInSeconds());

							if (isSubTimeSliceChanged || dType > 0) {
								String[] timeReference = null;
								if (dType == 0)
									timeReference = BreadCrumbUtility.getLastBCTime(breadCrumbOrder,
											String.valueOf(startTimeInLong), oldTimeSlice);
								else
									timeReference = BreadCrumbUtility.getPreviousTimeAndTimeSlice(breadCrumbOrder,
											String.valueOf(startTimeInLong), oldTimeSlice);

								long startTime = Long.parseLong(timeReference[1]);
								// if timeReference[4] is not empty, this means
								// we are calculating subTimeSlices of
								// subTimeSlice
								int dimensionInterval = -1;
								if (StringUtils.hasText(timeReference[4]))
									dimensionInterval = Integer.parseInt(timeReference[4]);
								else
									dimensionInterval = Integer.parseInt(timeReference[3]);

								currentChildTimeInterval = TimeSliceInterval
										.getIntervalFromDurationInSeconds(dimensionInterval);

								long endTime = startTime + currentChildTimeInterval.getIntervalInMillis();

								try {
									times = monitoredDay.getAllPossibleTimeSlices(currentTimeSliceInterval,
											startTime, endTime);
								} catch (Exception ex) {
									// time range must be within the database
									// date range
									model.put("customTimeAction", LIMITED_PI_ACTION);
								}

								currentTimeSlice = String.valueOf(currentTimeSliceInterval.getIntervalInSeconds());
							}
						}
					}

					// With no window-specific slices, the whole day is cut at the interval or
					// sub-interval.
					if (times == null) {
						if (isSubTimeSliceChanged)
							times = monitoredDay.getTimeSlices(currentTimeSliceInterval);
						else
							times = monitoredDay.getTimeSlices(currentSubTimeSliceInterval);
					}

					model.put("currentTimeSlice", currentTimeSlice);
					// Custom ranges send an empty string instead of the slice array.
					if (!customTimeUsed) {
						model.put("times", times);
					} else
						model.put("times", "");

					model.put("lastDay", dayStart);
				}

				// Index of the DB crumb, the parent of the day or custom-time crumb.
				int orderIndex = 1;
				if (!customTimeUsed) {
					// dayInfo is set only on the non-custom path, which this branch matches.
					String dayText = BreadCrumbUtility.getFormattedDay(dayInfo[1]);
					dayInfo[0] = dayText;

					if ((dbGroup != null) && (dbGroup.getGroupType() != null))
						orderIndex = 2;

					BreadCrumb bcDay = new BreadCrumb(dayText, "day", day, breadCrumbList.get(orderIndex), action,
							oldTimeSlice);
					long startTime = -1;
					try {
						startTime = Long.parseLong(dayStart);
					} catch (Exception e) {
						// do nothing
					}
					// The day crumb stays visible but unlinked when no monitored day exists for
					// it.
					if (!hasDayBeenMonitored(mDatabase, startTime)) {
						bcDay.setDisableLink(true);
					}
					breadCrumbList.add(bcDay);
					logger.debug("Adding bread crumb day with value {} url {}", dayText,
							breadCrumbList.get(orderIndex + 1).getUrl());
				} else {
					if ((dbGroup != null) && (dbGroup.getGroupType() != null))
						orderIndex = 2;

					BreadCrumb b = new BreadCrumb(customTimeLabel, "customTime", customTime,
							breadCrumbList.get(orderIndex), action);
					breadCrumbList.add(b);
					logger.debug("Adding bread crumb customTime with value {} url {}", customTime,
							breadCrumbList.get(orderIndex + 1).getUrl());
				}

				// The previous time becomes a crumb labelled with the old interval, carrying
				// action "0", and unlinked when it is not one of its day's slices.
				if (StringUtils.hasText(oldTime) && !customTimeUsed) {
					String[] timeA = oldTime.split("!99");
					String timeText = BreadCrumbUtility.getFormatedTime(timeA[1],
							Long.parseLong(oldTimeSlice) * 1000, FORMAT_TIME_TYPE.SHORT_HOUR);
					timeA[0] = timeText;
					BreadCrumb bcTime = new BreadCrumb(timeText, "time", oldTime, breadCrumbList.get(orderIndex + 1),
							"0", oldTimeSlice);
					if (!hasTimeBeenMonitored(mDatabase, timeA, oldTimeSlice)) {
						bcTime.setDisableLink(true);
					}
					breadCrumbList.add(bcTime);
					logger.debug("Adding bread crumb time with value {} url {}", oldTime,
							breadCrumbList.get(orderIndex + 2).getUrl());
				} else {
					if (!customTimeUsed)
						logger.debug("No time was entered");
				}

				long timeInLong = -1;
				long endTimeLong = -1;
				// Time-slice dimension: its name gains interval fields and the resource window
				// spans one interval from its start.
				if (DataDimension.TIMESLICE.toInt() == dType) {
					timeStart = dimensionId;

					if (customTimeUsed) {
						model.put("timeDisplayForCustomInterval", dimensionName);
					}

					long intervalCount;
					// On a sub-slice change the window is one current interval long and the name
					// gets child and current interval seconds.
					if (isSubTimeSliceChanged) {
						intervalCount = currentTimeSliceInterval.getIntervalInMillis();
						dimensionName = dimensionName + "!99" + currentChildTimeInterval.getIntervalInSeconds()
								+ "!99" + currentTimeSliceInterval.getIntervalInSeconds();
					} else {
						intervalCount = currentSubTimeSliceInterval.getIntervalInMillis();

						FORMAT_TIME_TYPE formatType = FORMAT_TIME_TYPE.SHORT_MINUTE;
						// Windows under a minute use the seconds format. Example: subTs 30 gives
						// 30000 ms, below 60000, so SHORT_SECOND is used.
						if (intervalCount < 60000)
							formatType = FORMAT_TIME_TYPE.SHORT_SECOND;
						dimensionName = BreadCrumbUtility.getFormatedTime(timeStart, intervalCount, formatType)
								+ "!99" + timeSliceInterval + "!99" + subTimeSlice;
					}

					String dimensionValue = dimensionName + "!99" + timeStart;

					logger.debug("Adding bread crumb time with value {}", dimensionValue);

					try {
						timeInLong = Long.parseLong(timeStart);
						endTimeLong = timeInLong + intervalCount;
					} catch (Exception e) {
					}
				} else {
					// Other dimensions get the child interval and the current slice seconds
					// appended to their name.
					if (dType > 0)
						dimensionName = dimensionName + "!99" + currentChildTimeInterval.getIntervalInSeconds() + "!99" + currentTimeSlice;

					String[] actualDimension = null;
					// Custom range: the window is the parsed range and the custom label is the
					// third field of the last crumb entry.
					if (customTimeUsed) {
						timeInLong = startTimeInLong;
						endTimeLong = endTimeInLong;
						// get last bread crumb
						actualDimension = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, null, oldTimeSlice);

						if (actualDimension != null && actualDimension.length > 2) {
							String customLabel = actualDimension[2];
							model.put("timeDisplayForCustomInterval", customLabel);
						}
					} else {
						// Non-custom: oldTime must contain "!99", or the outer catch produces the
						// error page.
						String[] timeA = oldTime.split("!99");
						actualDimension = BreadCrumbUtility.getLastBCTime(breadCrumbOrder, timeA[1], oldTimeSlice);
					}

					try {
						// The window is taken from the last crumb's start (second field) and
						// interval (fifth field); a parse failure keeps the previous values.
						if (actualDimension != null) {
							timeStart = actualDimension[1];

							if (timeStart != null) {
								timeInLong = Long.parseLong(timeStart);
								endTimeLong = timeInLong + Long.parseLong(actualDimension[4]) * 1000;
							}
						}
					} catch (Exception e) {
					}
				}

				// update time slice with formated time
				String formattedBreadCrumbOrder = BreadCrumbUtility.updateBreadCrumbFormatedTimes(breadCrumbOrder);

				// Crumb times are reformatted before the current dimension is appended.
				newBreadCrumbOrder = formattedBreadCrumbOrder;
				// Unlike handleRequest, dimension 0 is appended too, since dashboard requests
				// arrive as dimension "0".
				if (dType >= 0) {
					newBreadCrumbOrder = (newBreadCrumbOrder != null && !newBreadCrumbOrder.isEmpty())
							? formattedBreadCrumbOrder + ";99" + dimensionType + "!99" + dimensionId + "!99" + dimensionName
							: dimensionType + "!99" + dimensionId + "!99" + dimensionName;
				}

				logger.debug("newBreadCrumbOrder ==>{}", newBreadCrumbOrder);
				// The sub-slice variant builds crumbs from the extended order.
				BreadCrumbUtility.addBCOrderToBreadCrumbListForSubTimeSlice(breadCrumbList, newBreadCrumbOrder);

				model.put("lastTime", timeStart);
				// save resources start and end time
				model.put("resourcesStartTime", String.valueOf(timeInLong));
				model.put("resourcesEndTime", String.valueOf(endTimeLong));

				long currentTime = System.currentTimeMillis();
				model.put("piTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime)));

				// Example, with the window containing now: 300 seconds gives "3"; 600 with the
				// dashboard flag gives "1"; 600 without it gives "2"; 3600 without it gives "0". A
				// null currentTimeSlice counts as 0 and gives "3".
				String isUnpublishedTime = NO_MESSAGE;
				// check if unpublished time is in the request interval
				int currentTimeSliceSeconds = Integer.parseInt(currentTimeSlice == null ? "0" : currentTimeSlice);
				if (endTimeLong > currentTime && timeInLong < currentTime) {
					if (currentTimeSliceSeconds < 10 * 60)
						isUnpublishedTime = TIMESLICE_LESS_THAN_10_MINUTES_MESSAGE;
					else if (userSession.getDashBoardUsed() == 1)
						isUnpublishedTime = TIMESLICE_EQUAL_10_MINUTES_UNPUBLISHED_MESSAGE;
					else if (currentTimeSliceSeconds > 10 * 60)
						isUnpublishedTime = TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE;
					else
						isUnpublishedTime = TIMESLICE_EQUAL_10_MINUTES_MESSAGE;
				}
				model.put("isUnpublishedTimeSlice", isUnpublishedTime);
			} else {
				// No day and no custom range: the page is rendered without slice data.
				logger.warn("No monitored day was entered.");
			}
		} catch (Exception e) {
			// Any failure above becomes an err.get.monitored.day error page.
			String e1 = this.getMessage("err.get.monitored.day", new String[] { e.toString() });
			String cause = "";
			if (e.getCause() != null)
				cause = this.getMessage("err.caused.by", new String[] { e.getCause().toString() });
			logger.error("{} {}", e1, cause, e);

			// limit webapp
			model.put("error_title", this.getMessage("database.error.title"));
			model.put("error_desc", e1.trim());
			model.put("error_desc2", cause.trim());
			ModelAndView mav = new ModelAndView("error", model);
			return mav;
		}

		int tabId = -1; // Invalid
		try {
			// Without a tab the SQL data tab is requested, which getChartData activates only when
			// that tab is shown.
			if (!StringUtils.hasText(tab))
				tab = String.valueOf(TabChartData.SQL_DATA_TAB);

			tabId = Integer.parseInt(tab);
		} catch (Exception e) {
		}
		// The chart call below passes the picked sub-slice and the enable flag instead of the raw
		// request values; a non-numeric chart type leaves -1.
		int chartTypeId = -1; // invalid
		try {

			chartTypeId = Integer.parseInt(chartType);
		} catch (Exception e) {
		}

		// get the tab charts
		TabChartData[] tabCharts = this.getChartData(repoId, mDatabase, mDatabase.getDatabaseType(), dayStart, timeStart,
				newBreadCrumbOrder, breadCrumbList, tabId, chartTypeId, timeSliceInterval, selectedSubTimeSlice,
				enableSubTimeSlice, customTime);

		// pass data to jsp
		model.put("tabChartCount", String.valueOf(tabCharts.length));
		model.put("tabCharts", tabCharts);
		model.put("breadCrumbs", breadCrumbList);
		model.put("bcOrder", newBreadCrumbOrder);
		model.put("oldTimeSlice", oldTimeSlice);
		// Returned so the next request can send it back as oldTime.
		model.put("oldTime", oldTime);

		ModelAndView mav = new ModelAndView("database", "model", model);
		return mav;
	}

	/**
	 * True when the database has a monitored-day entry for the given midnight; used to unlink the
	 * day crumb.
	 */
	private boolean hasDayBeenMonitored(MonitoredDatabase database, long day) {
		MonitoredDay md = database.getMonitoredDay(day);
		if (md != null) {
			return true;
		}
		return false;
	}

	/**
	 * True only when the time's label matches a slice of its day cut at the given interval; parse
	 * errors and missing days are logged and give false.
	 */
	private boolean hasTimeBeenMonitored(MonitoredDatabase database, String[] timeInfo, String oldTimeSliceInterval) {
		try {
			// The day is looked up by the midnight of the time's millisecond field.
			MonitoredDay md = database.getMonitoredDay(DateTimeUtils.getTimeAtMidnight(Long.parseLong(timeInfo[1])));
			TimeSliceInterval timeSlice = TimeSliceInterval
					.getIntervalFromDurationInSeconds(Integer.parseInt(oldTimeSliceInterval));
			TimeSlice[] times = null;
			if (md != null) {
				times = md.getTimeSlices(timeSlice);
			}
			if (times != null) {
				for (int i = 0; i < times.length; i++) {
					if (timeInfo[0].equals(String.valueOf(times[i].getShortFormattedString()))) {
						return true;
					}
				}
			} else {
				return false;
			}

		} catch (Exception e) {
			logger.warn("The start time value [{}] or the time slice interval [{}] is not correct or there are no monitored days.",
					StringUtils.arrayToCommaDelimitedString(timeInfo), oldTimeSliceInterval, e);
		}
		return false;
	}

	/**
	 * MySQL and MariaDB show the program tab only for version 5.6.6 or later with the
	 * session-connect-attributes parameter on; all other types always show it.
	 */
	private boolean displayProgramTab(final MonitoredDatabase mDatabase) {
		boolean displayProgramTab;
		if (mDatabase.getDatabaseType() == DatabaseType.MYSQL || mDatabase.getDatabaseType() == DatabaseType.MARIADB) {
			boolean minVersion = mDatabase.getDatabaseVersion().equalsOrGreater(new int[] {5,6,6});
			ParameterValue paramValue = this.getIgniteParameterService().getDatabaseParameterValue(mDatabase.getId(),
					Parameter.MYSQL_OR_MARIADB_USE_SESSION_CONNECT_ATTRS);
			boolean truth = paramValue.getBoolean();
			displayProgramTab = minVersion && truth ? true : false;
		} else {
			displayProgramTab = true;
		}
		return displayProgramTab;
	}

	/**
	 * Answers the validity check with a plain-text body of "html|99" followed by the flag.
	 * Example: a valid time gives "html|991".
	 */
	private static final class IsValidTimeView implements View {
		@Override
		public String getContentType() {
			return "text/plain";
		}

		@Override
		public void render(final Map<String, ?> map, final HttpServletRequest request,
				final HttpServletResponse response) throws Exception {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			// Try-with-resources closes the writer after printing.
			try (final PrintWriter writer = response.getWriter()) {
				writer.print("html|99" + (String) map.get("isValidTime"));
			}
		}
	}

}
