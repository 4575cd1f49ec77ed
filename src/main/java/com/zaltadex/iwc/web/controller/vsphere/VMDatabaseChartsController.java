/*
 * Serves a database's virtual machine analysis page and the fragments that page loads, and chooses
 * the response from the action request parameter. handleRequest checks licensing, the signed-in
 * user and the repository, then loads the MonitoredDatabase. It then hands the model to one of
 * three inner View classes that write HTML fragments straight to the response, or to the injected
 * information dialog view, or it builds the full model for the vsphere/vmDatabaseCharts view. The
 * time parameter is a day, hour and ten-minute path: segments are split on ";99" and each
 * segment's value and label on "!99". getChartProperties, getMetricChartResults and getBreadCrumbs
 * each decode that path by its segment count. VMDatabaseChartTab maps the tab parameter to chart
 * types, and VMMetricCategory maps res_cat to the category passed to the metric layer charts.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricChartResult;
import com.zaltadex.iwc.charts.metrics.MetricLayerChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataLastDaysEnding;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.metrics.domain.MetricLayer;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;
import com.zaltadex.iwc.web.supertab.SuperTabInfo;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

/**
 * The controller holds no per-request fields of its own. Everything a request produces travels in
 * the model map handed to the view it returns.
 */
public class VMDatabaseChartsController extends AbstractRepoController {

	/**
	 * Values of the action parameter. handleRequest compares each with equals, so an absent or
	 * unknown action falls through to the full page render.
	 */
	private static final String RENDER_WAIT_TAB_ACTION = "2";
	private static final String RENDER_WAIT_TAB_FREE_ACTION = "21";
	private static final String RENDER_RESOURCE_CHARTS_ACTION = "3";
	private static final String INFORMATION_DIALOG_RENDER_ACTION = "4";
	/**
	 * Action 5 marks a time path reached from the current-activity flow. Action 6 is rewritten to
	 * 5 when a time path is present, and both make the database bread crumb link to currentDB.iwc.
	 */
	private static final String FROM_CURRENT_PAGE_ACTION = "5";
	private static final String TIME_CHANGE_ROOT_FROM_CURRENT_PAGE_ACTION = "6";

	/**
	 * 90 × 24 × 60 × 60 = 7,776,000 fits an int, and the final 1000L makes the product a long of
	 * 7,776,000,000 ms. getChartProperties uses it to cap the trend range.
	 */
	private static final long NINETY_DAYS_IN_MILLIS = 90 * 24 * 60 * 60 * 1000L;

	/**
	 * None of the three fragment views has fields of its own. Each reads everything from the model
	 * map and the request at render time, so one instance of each is reused for every request.
	 */
	private final TabFreewareTeaserMessageView tabFreewareTeaserMessageView = new TabFreewareTeaserMessageView();
	private final WaitTabView waitTabView = new WaitTabView();
	private final ResourceCategoryChartView resourceCategoryChartView = new ResourceCategoryChartView();

	/**
	 * Filled in by the setters below. handleRequest and its helpers call these services without
	 * null checks, so they must be set before the first request.
	 */
	private ChartServices chartServices;
	private ReportService reportServices;
	private MetricDataProviderService metricDataProviderService;
	private VSphereInventoryService vSphereInventoryService;
	private RepositoryMonitor repositoryMonitor;
	/**
	 * Rendered for action 4. Unlike the three inner views, it is supplied from outside through
	 * setInfoDialogView.
	 */
	private View infoDialogView;

	public void setInfoDialogView(View infoDialogView) {
		this.infoDialogView = infoDialogView;
	}

	public void setChartServices(ChartServices chartServices) {
		this.chartServices = chartServices;
	}

	public void setReportServices(ReportService reportServices) {
		this.reportServices = reportServices;
	}

	public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
		this.metricDataProviderService = metricDataProviderService;
	}

	public void setVsphereInventoryService(VSphereInventoryService vSphereInventoryService){
		this.vSphereInventoryService = vSphereInventoryService;
	}

	public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
		this.repositoryMonitor = repositoryMonitor;
	}

	/**
	 * Each wait tab pairs a display name, the id sent back as the tab parameter, an icon file, an
	 * HTML tooltip, the trend chart used when no time is chosen, the detail chart used for a
	 * chosen time, and an optional wait category. WAITS_STATES and WAITS have the same chart
	 * types, and DISK_WAITS and MEM_CPU_WAITS share the TIMESLICE_WAIT detail chart with them,
	 * differing only by their wait category.
	 */
	public enum VMDatabaseChartTab {
	SQL("SQL", "0", "sql.png", "SQL causing the most user wait time. Look for causes&nbsp;<p align=left>&nbsp;of high wait time by looking at layers below.", TrendChart.TOP_SQL, DetailChart.TIMESLICE_SQL, null),
	WAITS_STATES("Waits (States)", "1", "waits.png", "Wait state events accounting for the most user wait time.Look for&nbsp;<p align=left>&nbsp;causes of high wait time by looking at layers below.", TrendChart.TOP_WAITS, DetailChart.TIMESLICE_WAIT, null),
	WAITS_INSTRUMENTS("Wait Instruments", "2", "waits_instr.png", "Wait instrument events accounting for the most user wait time.Look for&nbsp;<p align=left>&nbsp;causes of high wait time by looking at layers below.", TrendChart.TOP_WAIT_INSTRUMENTS, DetailChart.TIMESLICE_WAIT_INSTRUMENT, null),
	WAITS("Waits", "3", "waits.png", "Wait events accounting for the most user wait time.Look for&nbsp;<p align=left>&nbsp;causes of high wait time by looking at layers below.", TrendChart.TOP_WAITS, DetailChart.TIMESLICE_WAIT, null),
	DISK_WAITS("Disk Waits", "4", "disk.png", "Disk wait events accounting for the most user wait time.Look for&nbsp;<p align=left>&nbsp;causes of high wait time by looking at layers below.", TrendChart.TOP_WAITS_IN_CATEGORY, DetailChart.TIMESLICE_WAIT, DatabaseWaitCategory.DISK),
	MEM_CPU_WAITS("Mem/CPU Waits", "5", "memcpu.png", "Memory and/or CPU wait events accounting for the most user wait time.&nbsp;<p align=left>&nbsp;Look for causes of high wait time by looking at layers below.", TrendChart.TOP_WAITS_IN_CATEGORY, DetailChart.TIMESLICE_WAIT, DatabaseWaitCategory.MEM_CPU),
	PROGRAMS("Programs", "6", "program.png", "Programs that were waiting the most. Look for causes&nbsp;<p align=left>&nbsp;of high wait time by looking at layers below.", TrendChart.TOP_PROGRAMS, DetailChart.TIMESLICE_PROGRAM, null),
	DATABASES("Databases", "7", "database.png", "How long users waited for each database.Look for&nbsp;<p align=left>&nbsp;causes of high wait time by looking at layers below.", TrendChart.TOP_DATABASES, DetailChart.TIMESLICE_DATABASE, null);

		private final String desc;
		private final String id;
		private final String titleImageFileName;
		/**
		 * WaitTabView places this text inside a single-quoted showDBToolTip argument. None of the
		 * tooltips below contains a single quote.
		 */
		private final String titleTooltip;
		private final TrendChart trendChartType;
		private final DetailChart detailChartType;
		/**
		 * Null for tabs that cover all waits. When set, getChartProperties applies it as the trend
		 * chart's wait category or as a WAIT_TYPE dimension filter on the detail chart.
		 */
		private final DatabaseWaitCategory waitCategory;

		VMDatabaseChartTab(String desc, String id, String titleImageFileName, String titleTooltip, TrendChart trendChartType, DetailChart detailChartType, DatabaseWaitCategory waitCategory) {
			this.desc = desc;
			this.id = id;
			this.titleImageFileName = titleImageFileName;
			this.titleTooltip = titleTooltip;
			this.trendChartType = trendChartType;
			this.detailChartType = detailChartType;
			this.waitCategory = waitCategory;
		}

		public String getDescription() {
			return desc;
		}

		public String getId() {
			return id;
		}

		public TrendChart getTrendChartType() {
			return trendChartType;
		}

		public DetailChart getDetailChartType() {
			return detailChartType;
		}

		public DatabaseWaitCategory getWaitCategory() {
			return waitCategory;
		}

		/**
		 * Only the chart size value "1" picks the large icon; any other value, including null,
		 * gives the small one. For example, SQL with "1" yields layer_big_wait_sql.png and with
		 * "0" yields layer_small_wait_sql.png.
		 */
		public String getTitleImageFileName(String chartSize) {
			if ("1".equals(chartSize)) {
				return largeImageFileNamePrefix + titleImageFileName;
			}
			return smallImageFileNamePrefix + titleImageFileName;
		}

		public String getTitleTooltip() {
			return titleTooltip;
		}

		/**
		 * These constant prefixes are read only from getTitleImageFileName, an instance method, so
		 * declaring them after it causes no ordering problem.
		 */
		private static final String smallImageFileNamePrefix = "layer_small_wait_";
		private static final String largeImageFileNamePrefix = "layer_big_wait_";

		/**
		 * Searches the constants in declaration order, comparing id strings. Returns null when
		 * nothing matches, including for a null id, because equals(null) is false.
		 */
		public static VMDatabaseChartTab getTabById(String id) {
			for (VMDatabaseChartTab t : VMDatabaseChartTab.values()) {
				if (t.getId().equals(id)) {
					return t;
				}
			}
			return null;
		}

		/**
		 * Builds the page's tab list as entries of description!99id!99action joined by "|99", in
		 * enum order, keeping each tab only for the database types its condition allows. MYSQL
		 * gets SQL, Waits (States), Wait Instruments and Databases. ORACLE gets SQL, Waits, Disk
		 * Waits, Mem/CPU Waits and Programs, and SQLSERVER adds Databases to that list. SYBASE
		 * gets SQL, Waits, Disk Waits, Programs and Databases. DB2 gets SQL, Waits and Programs,
		 * plus Databases when isDB2SingleDb holds.
		 */
		public static String getTabsForDB(MonitoredDatabase db) {
			final DatabaseType databaseType = db.getDatabaseType();
			// True only for DB2 when isDb2MonitorSingleDatabase() returns false. That is the only
			// DB2 case that gets the Databases tab.
			final boolean isDB2SingleDb = databaseType == DatabaseType.DB2 && db.isDb2MonitorSingleDatabase() == false;
			final boolean isPaidAgentVersionOne = false;
			// With isPaidAgentVersionOne false, actionId is RENDER_WAIT_TAB_ACTION, so every entry
			// in the list asks for action 2.
			final String actionId = (isPaidAgentVersionOne) ? RENDER_WAIT_TAB_FREE_ACTION : RENDER_WAIT_TAB_ACTION;
			final StringBuilder sb = new StringBuilder(512);
			// SQL is always the first entry and always uses action 2 directly. Its entry reads
			// SQL!990!992.
			sb.append(SQL.getDescription()).append("!99").append(SQL.getId()).append("!99").append(RENDER_WAIT_TAB_ACTION);

			if (DatabaseType.MYSQL == databaseType) {
				sb.append("|99").append(WAITS_STATES.getDescription()).append("!99").append(WAITS_STATES.getId()).append("!99").append(actionId);
			} else {
				sb.append("|99").append(WAITS.getDescription()).append("!99").append(WAITS.getId()).append("!99").append(actionId);
			}

			if (DatabaseType.MYSQL == databaseType) {
				sb.append("|99").append(WAITS_INSTRUMENTS.getDescription()).append("!99").append(WAITS_INSTRUMENTS.getId()).append("!99").append(actionId);
			}

			// Disk Waits is left out for both DB2 and MYSQL.
			if (DatabaseType.DB2 != databaseType && DatabaseType.MYSQL != databaseType) {
				sb.append("|99").append(DISK_WAITS.getDescription()).append("!99").append(DISK_WAITS.getId()).append("!99").append(actionId);
			}

			// Oracle or SQL Server
			if (DatabaseType.ORACLE == databaseType || DatabaseType.SQLSERVER == databaseType) {
				sb.append("|99").append(MEM_CPU_WAITS.getDescription()).append("!99").append(MEM_CPU_WAITS.getId()).append("!99").append(actionId);
			}

			if (DatabaseType.MYSQL != databaseType) {
				sb.append("|99").append(PROGRAMS.getDescription()).append("!99").append(PROGRAMS.getId()).append("!99").append(actionId);
			}

			// The Databases tab is the last entry whenever it appears.
			if (DatabaseType.MYSQL == databaseType || DatabaseType.SQLSERVER == databaseType || DatabaseType.SYBASE == databaseType || isDB2SingleDb) {
				sb.append("|99").append(DATABASES.getDescription()).append("!99").append(DATABASES.getId()).append("!99").append(actionId);
			}

			return sb.toString();
		}
	}

	/**
	 * Resource categories addressed by res_cat ids "0" to "4". getMetricChartResults passes each
	 * constant's name as the metric category, except for SUMMARY, which passes null.
	 */
	public enum VMMetricCategory {
		SUMMARY("0"), CPU("1"), Memory("2"), Disk("3"), Network("4");

		private final String id;

		VMMetricCategory(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * Returns null for an unknown or missing res_cat id.
		 */
		public static VMMetricCategory getCategoryById(String id) {
			for (VMMetricCategory _this : VMMetricCategory.values()) {
				if (_this.getId().equals(id)) {
					return _this;
				}
			}
			return null;
		}
	}

	/**
	 * Checks licensing, the user and the repository, resolves the database, then dispatches on
	 * action. Actions 21, 2, 3 and 4 return fragments; anything else builds the full page.
	 * Failures before the dispatch return the error view with error_title and error_desc set.
	 * Inside actions 2 and 3, failures are stored in the model and rendered by the fragment view
	 * instead.
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{

		// Without virtualization support the request is redirected to main.iwc before any
		// parameter is read.
		if (!licenseInformationService.isVirtualizationSupported()) {
			return new ModelAndView(new RedirectView("main.iwc"));
		}

		// When db_name has text, this id is replaced later, once the repository is available.
		Integer dbId = getDatabaseId(request, "db_id");
		String dbName = request.getParameter("db_name");
		String action = request.getParameter("action");
		String tab = request.getParameter("tab");
		String day = request.getParameter("day");
		String time = request.getParameter("time");
		String cs = request.getParameter("cs");
		String res_cat = request.getParameter("res_cat");
		String deviceId = request.getParameter("device_id");

		logger.debug("Action is [{}] Tab is [{}] Database Id [{}] time [{}] day [{}] Resource Category [{}] Device Id [{}] chart size [{}]", new Object[] {action, tab, dbId, time, day, res_cat, deviceId, cs});

		IgniteUserDetails igniteUserDetails = getIgniteUserDetails();

		// Built once and reused by whichever view this method returns, so every put below adds to
		// the same map.
		Map modelMap = getModelMap(request, repositoryMonitor, response);
		// Without user details the whole body is skipped and getNoUserModelAndView is returned.
		if (igniteUserDetails != null) {

			modelMap.put("user", igniteUserDetails.getUsername());

			String errMsg = null;
			// Determine if refresh page.
			String refresh = request.getParameter("refresh");
			logger.debug("refresh is {}", refresh);
			// Only the exact value "1" is passed on to the model.
			if (StringUtils.hasText(refresh) && refresh.equals("1")) {
				modelMap.put("refresh", refresh);
			}

			try {
				Repository repository = getRepository();
				if (repository != null) {
					modelMap.put("repo", repository);
					// An over-allocated license ends the request with the error view before the
					// database is touched.
					if (getLicenseStateService().getLicenseOverallocationExists()) {
						setOverallocationMessage(getMessage("main.error.title"), modelMap);
						return new ModelAndView("error", modelMap);
					}
					// A database name takes precedence over db_id, whatever db_id held.
					if (StringUtils.hasText(dbName)) {
						dbId = getDatabaseIdFromName(dbName, repository);
					}

					MonitoredDatabase database = null;
					try {
						// db_id goes into the model before the lookup, so the error views below
						// still see it.
						modelMap.put("db_id", dbId);
						database = repository.getDatabaseById(dbId);
						modelMap.put("database", database);
						logger.debug("Database Id [{}]", dbId);
					} catch (UnauthorizedDatabaseAccessException e) {
						// The message names the database id carried by the exception.
						final String unauthorizedDbAccessMsg = getMessage("err.database.access", new String[] {e.getDbId().toString()});
						modelMap.put("error_title", getMessage("database.error.title"));
						modelMap.put("error_desc", unauthorizedDbAccessMsg);
						return new ModelAndView("error", modelMap);
					} catch (IgniteSecurityException e) {
						String msg = getMessage("err.permission");
						logger.error(msg);
						modelMap.put("error_title", getMessage("database.error.title"));
						modelMap.put("error_desc", msg.trim());
						return new ModelAndView("error", modelMap);
					} catch (Exception e) {

						// The exception text, and its cause when there is one, become error_desc
						// and error_desc2. The cause defaults to an empty string so trim never
						// meets null.
						String msg = getMessage("err.database", new String[]{e.toString()});
						String cause = "";
						if (e.getCause() != null) {
							cause = getMessage("err.caused.by", new String[]{e.getCause().toString()});
						}
						logger.error("{} {}", new Object[] {msg, cause, e});
						modelMap.put("error_title", getMessage("database.error.title"));
						modelMap.put("error_desc", msg.trim());
						modelMap.put("error_desc2", cause.trim());
						return new ModelAndView("error", modelMap);
					}

					//let us know they aren't using a paid agent version
					if (RENDER_WAIT_TAB_FREE_ACTION.equals(action)) {
						return new ModelAndView(tabFreewareTeaserMessageView, modelMap);
					} else if (RENDER_WAIT_TAB_ACTION.equals(action)) {
						try {
							DataDimensionChartResult ddcr = generateChart(getChartProperties(request, database));
							modelMap.put("chartResult", ddcr);
						} catch (IgniteSecurityException e) {
							final String errmsg = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
							logger.error(errmsg);
							modelMap.put("error_desc", errmsg);
						} catch (Exception e) {
							final String errmsg = getMessage("err.chart", new String[]{e.toString()}).replaceAll("\"", "\\\\\"");
							String cause = "";
							if (e.getCause() != null) {
								cause = getMessage("err.caused.by", new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
							}
							logger.error("{} {}", new Object[]{errmsg, cause, e});
							modelMap.put("error_desc", errmsg);
							modelMap.put("error_desc2", cause);
						}
						return new ModelAndView(waitTabView, modelMap);

					} else if (RENDER_RESOURCE_CHARTS_ACTION.equals(action)) {
						// Actions 3 and 4 accept only POST; any other method gets methodNotAllowed
						// with the current model.
						if (!isPost(request)) {
							return methodNotAllowed(response, modelMap);
						}
						// Render resource category charts.
						try {
							// Metric layer charts are built only for a database linked to a
							// virtual machine. Otherwise a plain English error_desc is set, and
							// ResourceCategoryChartView prints it through its error path.
							if (database.isLinkedToVirtualMachine()) {
								MetricChartResult[] metricChartResults = getMetricChartResults(request, database);
								// The disk device list is fetched only when all four slots came
								// back with a storage chart in slot 3, which happens for the
								// SUMMARY and Disk categories. A null result, returned when the
								// time path starts in the future, skips it too.
								if(metricChartResults != null && metricChartResults.length == 4 && metricChartResults[3] != null){
									List<VSphereDevice> devices = vSphereInventoryService.getDevicesForEntity(database.getVirtualMachineId(), VSphereEntityType.VIRTUAL_MACHINE).get(VSphereDeviceType.DISK);
									modelMap.put("deviceList", devices);
								}
								modelMap.put("metricChartResults", metricChartResults);
								// device_id is echoed so the view can mark the chosen option in
								// the disk drop-down.
								modelMap.put("device_id", deviceId);
							} else {
								errMsg = "Unable to generate the chart because the database instance is not linked to a virtual machine.";
								logger.warn(errMsg);
								modelMap.put("error_desc", errMsg);
							}
						} catch (IgniteSecurityException e) {
							final String errmsg = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
							logger.error(errmsg);
							modelMap.put("error_desc", errmsg);
						} catch (Exception e) {
							final String errmsg = getMessage("err.chart", new String[]{e.toString()}).replaceAll("\"", "\\\\\"");
							String cause = "";
							if (e.getCause() != null) {
								cause = getMessage("err.caused.by", new String[]{e.getCause().toString()}).replaceAll("\"", "\\\\\"");
							}
							logger.error("{} {}", new Object[]{errmsg, cause, e});
							modelMap.put("error_desc", errmsg);
							modelMap.put("error_desc2", cause);
						}
						return new ModelAndView(resourceCategoryChartView, modelMap);
					} else if (INFORMATION_DIALOG_RENDER_ACTION.equals(action)) {
						if (!isPost(request)) {
							return methodNotAllowed(response, modelMap);
						}
						// The chart parameters are copied into the model, with renderChart set to
						// TRUE, only when all six have text. The information HTML is loaded
						// regardless of them; when it comes back empty, err names the infoPage
						// that was requested.
						String informationHtml = null;
						final String infoPage = request.getParameter("infoPage");
						// Measurable Data Collection
						final String entityId = request.getParameter("entityId");
						final String metricHash = request.getParameter("metricHash");
						final String startTime = request.getParameter("startTime");
						final String endTime = request.getParameter("endTime");
						final String chartWidth = request.getParameter("chartWidth");
						final String chartHeight = request.getParameter("chartHeight");

						if (StringUtils.hasText(metricHash) && StringUtils.hasText(entityId)
								&& StringUtils.hasText(startTime) && StringUtils.hasText(endTime)
								&& StringUtils.hasText(chartWidth) && StringUtils.hasText(chartHeight)) {
							modelMap.put("renderChart", Boolean.TRUE);
							modelMap.put("entityId", entityId);
							modelMap.put("metricHash", metricHash);
							modelMap.put("startTime", startTime);
							modelMap.put("endTime", endTime);
							modelMap.put("chartWidth", chartWidth);
							modelMap.put("chartHeight", chartHeight);
							modelMap.put("device_id", deviceId);
						}
						informationHtml = getInformationHtml(request);
						// Render information page.
						if (StringUtils.hasText(informationHtml)) {
							modelMap.put("informationHtml", informationHtml);
						}
						else {
							errMsg = "The solution file " + infoPage + " does not exist or was unable to be read.";
							modelMap.put("err", errMsg);
						}

						return new ModelAndView(infoDialogView, modelMap);
					}

					// Only actions other than 21, 2, 3 and 4 reach the full page code from here
					// on.
					long now = System.currentTimeMillis();
					modelMap.put("piTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(now)));

					boolean isHourly = false;
					boolean isCurrentTimeSlice = false;
					// Here day is a day start in milliseconds and time is an offset from it, so
					// start = day + time is the ten-minute slice start. A missing or non-numeric
					// value makes parseLong throw, and the outer catch turns that into the error
					// view.
					if (FROM_CURRENT_PAGE_ACTION.equals(action)) {
						// Create times for drop down list for current (UN_PUBLISHED) time slice.
						long start = Long.parseLong(day) + Long.parseLong(time);
						long end = start + TimeSliceInterval.TEN_MINUTES.getIntervalInMillis();
						long rightNow = System.currentTimeMillis();
						// The slice counts as current, and so as unpublished, only when the
						// present moment lies strictly between its start and end.
						if (end > rightNow && start < rightNow) {
							isCurrentTimeSlice = true;
						}
						String tenMinuteLabel = DateFormatFactory.getShortTimeSliceMinuteFormat().format(new Date(start))
								+ "-" + DateFormatFactory.getShortTimeSliceMinuteFormat().format(new Date(end));

						// Each segment is built as value!99label, the same form the other branch
						// and getBreadCrumbs split apart.
						String tenMinuteValue = start + "!99" + tenMinuteLabel;

						// ONE_HOUR's slice start for the ten-minute start gives the enclosing
						// hour, which becomes the middle segment of the path.
						long hourStart = TimeSliceInterval.ONE_HOUR.getTimeSliceStart(start);
						String oneHourLabel = DateFormatFactory.getShortTimeSliceHourFormat().format(new Date(hourStart))
								+ "-" + DateFormatFactory.getShortTimeSliceHourFormat().format(new Date(hourStart +
										TimeSliceInterval.ONE_HOUR.getIntervalInMillis()));
						String oneHourValue = hourStart + "!99" + oneHourLabel;

						String dayValue = day + "!99" + DateFormatFactory.getShortDayFormat().format(new Date(Long.parseLong(day)));

						// Change breadcrumb.
						time = dayValue + ";99" + oneHourValue + ";99" + tenMinuteValue;

						// The drop-down lists the ten-minute slices of the enclosing hour. When
						// the day is not monitored, times is not added to the model.
						MonitoredDay monitoredDay = database.getMonitoredDay(Long.parseLong(day));
						if (monitoredDay !=null) {
							long timeSliceStart = hourStart;
							long timeSliceEnd = timeSliceStart + TimeSliceInterval.ONE_HOUR.getIntervalInMillis();
							TimeSlice[] allPossibleTimeSlices = monitoredDay.getAllPossibleTimeSlices(TimeSliceInterval.TEN_MINUTES, timeSliceStart, timeSliceEnd);
							modelMap.put("times", allPossibleTimeSlices);
						}
						modelMap.put("currTime", start);
						modelMap.put("currDay", day);
					} else {
						// Without a time, the page shows its undated default, and neither times
						// nor currDay is set.
						if (StringUtils.hasText(time)) {
							// Action 6 becomes 5 only when a time path is present. The model and
							// the enoughDataExists check below see 5, while getBreadCrumbs reads
							// the raw request parameter and treats 5 and 6 alike.
							if (TIME_CHANGE_ROOT_FROM_CURRENT_PAGE_ACTION.equals(action)) {
								action = FROM_CURRENT_PAGE_ACTION; // force this
							}
							String[] times = time.split(";99");
							long timeSliceStart = -1;
							long timeSliceEnd = -1;
							String currTime = "";
							TimeSlice[] allPossibleTimeSlices = null;
							String[] parts;
							TimeSliceInterval timeSliceInterval = TimeSliceInterval.ONE_HOUR;

							// The segment count picks the slice. Three segments mean a ten-minute
							// slice taken from the last segment, and two mean an hour taken from
							// the second. One segment means the whole day: currTime stays empty,
							// the start stays -1 and the interval stays ONE_HOUR.
							if (times.length == 3) {
								parts = times[2].split("!99");
								currTime = parts[0];
								timeSliceStart = Long.parseLong(parts[0]);
								timeSliceEnd = timeSliceStart + TimeSliceInterval.TEN_MINUTES.getIntervalInMillis();
								timeSliceInterval = TimeSliceInterval.TEN_MINUTES;

								long rightNow = System.currentTimeMillis();
								if (timeSliceEnd > rightNow && timeSliceStart < rightNow) {
									isCurrentTimeSlice = true;
								}
							} else if (times.length == 2) {
								parts = times[1].split("!99");
								currTime = parts[0];
								timeSliceStart = Long.parseLong(parts[0]);
								timeSliceEnd = timeSliceStart + TimeSliceInterval.ONE_HOUR.getIntervalInMillis();
								timeSliceInterval = TimeSliceInterval.ONE_HOUR;

								long rightNow = System.currentTimeMillis();
								if (timeSliceEnd > rightNow && timeSliceStart < rightNow) {
									isCurrentTimeSlice = true;
								}
							}

							// The day start always comes from the value part of the first segment.
							day = times[0].split("!99")[0];

							MonitoredDay monitoredDay = database.getMonitoredDay(Long.parseLong(day));
							if (monitoredDay != null) {
								if (timeSliceInterval != null) {
									// For a ten-minute path, the list holds the ten-minute slices
									// of the enclosing hour, so the range is recomputed from the
									// hour segment.
									if (times.length == 3) {
										parts = times[1].split("!99");
										timeSliceStart = Long.parseLong(parts[0]);
										timeSliceEnd = timeSliceStart + TimeSliceInterval.ONE_HOUR.getIntervalInMillis();
										allPossibleTimeSlices = monitoredDay.getAllPossibleTimeSlices(timeSliceInterval, timeSliceStart, timeSliceEnd);
									} else {
										// For a day or hour path, the list holds the day's hours,
										// capped near the present. max is one hour after
										// getLastHourStart, and when the day would end after max,
										// the range ends one hour after max. If getLastHourStart
										// gives 14:00 today, max is 15:00 and the list runs to
										// 16:00; a past day ends before max and keeps its full
										// day.
										long max = DateTimeUtils.getLastHourStart().getTimeInMillis() + ( 60 * 60 * 1000L);
										final long STARTTIME = monitoredDay.getTime();
										final long ENDTIME = DateTimeUtils.addDays(STARTTIME, 1);

										timeSliceStart = STARTTIME;
										timeSliceEnd = (ENDTIME > max) ? max + TimeSliceInterval.ONE_HOUR.getIntervalInMillis() : ENDTIME;
										allPossibleTimeSlices = monitoredDay.getAllPossibleTimeSlices(TimeSliceInterval.ONE_HOUR, timeSliceStart, timeSliceEnd);
									}
								}
								modelMap.put("currDay", day);
								modelMap.put("currTime", currTime);
								modelMap.put("times", allPossibleTimeSlices);
							}
						}
					}

					// The tab list string depends only on the database type, as built by
					// getTabsForDB.
					modelMap.put("tabs", VMDatabaseChartTab.getTabsForDB(database));
					modelMap.put("tab", tab);
					modelMap.put("time", time);
					modelMap.put("action", action);
					modelMap.put("res_cat", res_cat);
					modelMap.put("device_id", deviceId);
					modelMap.put("isHourly", isHourly);
					// vmFirstTime is FALSE only when the cookie value is exactly "0"; any other
					// value gives TRUE.
					modelMap.put("vmFirstTime", "0".equals(CookieUtils.getVMFirstTimeCookieValue(request.getCookies())) ? Boolean.FALSE : Boolean.TRUE);
					// Built from the local time, which for action 5 is the rebuilt three-segment
					// path rather than the raw request value.
					ArrayList<BreadCrumb> breadCrumbs = getBreadCrumbs(request, database, time);
					modelMap.put("breadCrumbs", breadCrumbs);
					modelMap.put("isUnpublishedTimeSlice", isCurrentTimeSlice);
					// For action 5, including a rewritten 6, the data check is skipped and
					// enoughDataExists stays true.
					boolean enoughDataExists = true;
					if (!FROM_CURRENT_PAGE_ACTION.equals(action)) {
						enoughDataExists = database.doesEnoughDataExists();
					}
					modelMap.put("enoughDataExists", enoughDataExists);
					IgniteProduct productMode = getProductMode(request, repository);
					// getMetricAlarmLevel is called twice with the same arguments, once for the
					// model and once for SuperTabInfo.
					modelMap.put("currentAlarmLevel", metricDataProviderService.getMetricAlarmLevel(database, productMode));
					modelMap.put("superTabInfo", new SuperTabInfo(database, metricDataProviderService.getMetricAlarmLevel(database, productMode), productMode, "vmLayers"));
					modelMap.put("days", database.getMonitoredDays());

					// manageEvents is only added when true, so the view finds the key absent
					// otherwise.
					if (database.getUserCanManageMonitoring()) {
						modelMap.put("manageEvents", Boolean.TRUE);
					}

					// Unlike the error views, the page receives the whole map under the single key
					// model.
					return new ModelAndView("vsphere/vmDatabaseCharts", "model", modelMap);
				} else {
					// A null repository gets the same error view as the other failures, with the
					// err.repo.null message.
					String msg = getMessage("err.repo.null");
					logger.error(msg);
					modelMap.put("error_title", getMessage("database.error.title"));
					modelMap.put("error_desc", msg);
					return new ModelAndView("error", modelMap);
				}
			} catch (RepositoryAccessException e) {
				errMsg = e.getMessage();
				logger.error(errMsg);
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", errMsg);
				if (e instanceof InvalidRepositoryCredentialsException) {
					errMsg = errMsg + " " + getMessage("error.xi.wrong.credentials.help");
					modelMap.put("error_desc", errMsg);
				}
				return new ModelAndView("error", modelMap);
			} catch (IgniteSecurityException e) {
				String msg = getMessage("err.permission");
				logger.error(msg);
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", msg.trim());
				return new ModelAndView("error", modelMap);
			} catch (Exception e) {
				String msg = getMessage("err.repo", new String[]{e.toString()});
				String cause = "";
				if (e.getCause() != null) {
					cause = getMessage("err.caused.by", new String[]{e.getCause().toString()});
				}
				logger.error("{} {}", new Object[] {msg, cause, e});
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", msg.trim());
				modelMap.put("error_desc2", cause.trim());
				return new ModelAndView("error", modelMap);
			}
		}
		return getNoUserModelAndView();
	}

	/**
	 * Builds the repository, database, day, hour and ten minute bread crumbs.
	 */
	private ArrayList<BreadCrumb> getBreadCrumbs(HttpServletRequest request, MonitoredDatabase database, String time) {
		final String action = request.getParameter("action");
		final String tab = request.getParameter("tab");
		// The repository crumb always uses id "1" and has a null parent, so it heads the chain.
		final String repoId = "1";
		final String dbId = database.getId().toString();

		ArrayList<BreadCrumb> breadCrumbs = new ArrayList<BreadCrumb>();
		// repo
		BreadCrumb repoBreadCrumb = new BreadCrumb("Repo", "repo_id", repoId, null, action);
		breadCrumbs.add(repoBreadCrumb);
		logger.debug("Adding bread crumb repo_id with value {} url {}", repoId, breadCrumbs.get(breadCrumbs.size() - 1).getUrl());

		// db
		String urlDB = "vmDatabaseCharts.iwc?db_id=" + dbId;
		// urlDB also serves as the base for the day, hour and ten-minute crumbs, so the tab
		// carries through every link.
		if (StringUtils.hasText(tab)) {
			urlDB += "&tab=" + tab;
		}
		BreadCrumb dbBreadCrumb = null;
		// From actions 5 and 6 the database crumb is labelled Current and links to currentDB.iwc.
		// Otherwise it is labelled DB and links back to this page for the same database and tab.
		if (FROM_CURRENT_PAGE_ACTION.equals(action) || TIME_CHANGE_ROOT_FROM_CURRENT_PAGE_ACTION.equals(action)) {
			dbBreadCrumb = new BreadCrumb("Current", "db_id", dbId, breadCrumbs.get(breadCrumbs.size() -1), action);
			dbBreadCrumb.setOverrideUrl("currentDB.iwc?db_id=" + dbId);
		} else {
			dbBreadCrumb = new BreadCrumb("DB", "db_id", dbId, breadCrumbs.get(breadCrumbs.size() -1), action);
			dbBreadCrumb.setOverrideUrl(urlDB);
		}
		breadCrumbs.add(dbBreadCrumb);
		logger.debug("Adding bread crumb db_id with value {} url {}", dbId, breadCrumbs.get(breadCrumbs.size() - 1).getUrl());

		// day / time
		// day
		BreadCrumb bc2 = null;
		String url = null;
		// Each crumb's parent is the last crumb added, so the list forms a chain. Every segment
		// must contain "!99", because index 1 of its split is overwritten with a formatted label;
		// a segment without it makes that assignment throw.
		if (StringUtils.hasText(time)) {
			String[] times = time.split(";99");
			String[] params;
			if (times.length > 0) {
				params = times[0].split("!99");
				params[1] = BreadCrumbUtility.getFormattedDay(params[0]);
				bc2 = new BreadCrumb(params[1], "day", times[0], breadCrumbs.get(breadCrumbs.size() - 1), action, null);
				// Each link's time value is the path up to and including its own segment,
				// URL-encoded, so the day link carries only times[0].
				url = urlDB + "&time=" + getEncodedParameter(times[0]);
				bc2.setOverrideUrl(url);
				breadCrumbs.add(bc2);
				logger.debug("Adding bread crumb day with value {} url {}", params[1], breadCrumbs.get(breadCrumbs.size() - 1).getUrl());
			}

			// hour
			if (times.length > 1) {
				params = times[1].split("!99");
				// The hour label is formatted over a 3,600,000 ms span.
				params[1] = BreadCrumbUtility.getFormatedTime(params[0], 60 * 60 * 1000L, BreadCrumbUtility.FORMAT_TIME_TYPE.SHORT_HOUR);
				url = times[0] + ";99" + times[1];
				bc2 = new BreadCrumb(params[1], "time", url, breadCrumbs.get(breadCrumbs.size() - 1), action, null);
				url = urlDB + "&time=" + getEncodedParameter(url);
				// The hour link stays live when enough data exists or when the page is outside the
				// current-activity flow. So from action 5 or 6 with too little data, the hour
				// crumb is shown but cannot be clicked.
				if (database.doesEnoughDataExists() || (!FROM_CURRENT_PAGE_ACTION.equals(action) && !TIME_CHANGE_ROOT_FROM_CURRENT_PAGE_ACTION.equals(action))) {
					bc2.setOverrideUrl(url);
				} else {
					bc2.setDisableLink(true);
				}
				breadCrumbs.add(bc2);
				logger.debug("Adding bread crumb time with value {} url {}", params[1], breadCrumbs.get(breadCrumbs.size() - 1).getUrl());
			}

			// ten minute
			if (times.length > 2) {
				String[] terms = times[2].split("!99");
				// 60 × 1000 × 10 = 600,000 ms, the ten-minute span used for the label.
				terms[1] = BreadCrumbUtility.getFormatedTime(terms[0], 60 * 1000L * 10, BreadCrumbUtility.FORMAT_TIME_TYPE.SHORT_MINUTE);
				// The ten-minute crumb carries the full three-segment path.
				url = times[0] + ";99" + times[1] + ";99" + times[2];
				bc2 = new BreadCrumb(terms[1], "time", url, breadCrumbs.get(breadCrumbs.size() - 1), action, null);
				url = urlDB + "&time=" + getEncodedParameter(url);
				bc2.setOverrideUrl(url);
				breadCrumbs.add(bc2);
				logger.debug("Adding bread crumb time with value {} url {}", terms[1], breadCrumbs.get(breadCrumbs.size() - 1).getUrl());
			}
		}
		return breadCrumbs;
	}

	/**
	 * URL-encodes in UTF-8 so the separators survive as query text; for example ";" becomes %3B
	 * and "!" becomes %21. Every Java platform must support UTF-8, so the plain-text fallback is
	 * not expected to run.
	 */
	private String getEncodedParameter(String param) {
		String result = param;
		try {
			result = URLEncoder.encode(param, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			logger.warn("Failed to encode time to bread crumb, using plain text value.");
		}
		return result;
	}

	/**
	 * Builds up to four metric layer charts in a fixed slot order: database, virtual machine OS,
	 * host and storage. The device list check in handleRequest and the row icons in
	 * ResourceCategoryChartView both rely on that order. Returns null when the time path starts in
	 * the future.
	 */
	private MetricChartResult[] getMetricChartResults(HttpServletRequest request, MonitoredDatabase database) throws IgniteSecurityException, Exception {

		final String time = request.getParameter("time");
		final String cs = request.getParameter("cs");
		final String res_cat = request.getParameter("res_cat");
		final String deviceId = request.getParameter("device_id");

		// The array always has four slots. Slot 3 is filled only for the SUMMARY and Disk
		// categories.
		MetricChartResult mdlcrs[] = new MetricChartResult[4];
		try {
			VMMetricCategory category = VMMetricCategory.getCategoryById(res_cat);
			// TEN_MINUTE stays in effect for a day path and when no time is given. Hour and
			// ten-minute paths ask for DETAIL.
			MetricResolution overallResolution = MetricResolution.TEN_MINUTE;
			long startTime = -1;
			long endTime = -1;
			String[] parts;

			if (StringUtils.hasText(time)) {
				String[] times = time.split(";99");
				// The segment count chooses the range as in handleRequest. A count of one, or more
				// than three, takes the day branch from the first segment.
				switch (times.length) {
					case 2: // Hour
						parts = times[1].split("!99");
						startTime = Long.parseLong(parts[0]);
						endTime = startTime + TimeSliceInterval.ONE_HOUR.getIntervalInMillis();
						overallResolution = MetricResolution.DETAIL;
						break;
					case 3: // TEN_MINUTE
						parts = times[2].split("!99");
						startTime = Long.parseLong(parts[0]);
						endTime = startTime + TimeSliceInterval.TEN_MINUTES.getIntervalInMillis();
						overallResolution = MetricResolution.DETAIL;
						break;

					default: // Day
						parts = times[0].split("!99");
						startTime = Long.parseLong(parts[0]);
						endTime = DateTimeUtils.addDays(startTime, 1);
						break;
				}
			}

			// Handle request for charts that are in the future.
			if (startTime > System.currentTimeMillis()) {
				return null;
			}

			// validateTenMinuteResolution receives the chosen resolution with the range, and its
			// result replaces the choice made above.
			overallResolution = MetricResolution.validateTenMinuteResolution(overallResolution, startTime, endTime);

			EventRequestType eventType = null;
			String eventRequestTypeCookieValue = CookieUtils.getVMEventRequestTypeCookieValue(request.getCookies());
			// VM_AND_HOST is the default. A cookie value that names no EventRequestType constant
			// makes valueOf throw, and the default is kept.
			eventType = EventRequestType.VM_AND_HOST;
			if (StringUtils.hasText(eventRequestTypeCookieValue)) {
				try {
					eventType = EventRequestType.valueOf(eventRequestTypeCookieValue);
				} catch (Exception e) {
					// ignore, uses default type established above.
				}
			}

			//Determine chart size.
			ChartSize chartSize = ChartSize.METRIC_LAYER_LARGE;
			// Here only "0" means small, so a missing cs gives the large chart. On the wait tab
			// the rule is reversed: only "1" means large.
			if ("0".equals(cs)) { // 0 = small
				chartSize = ChartSize.METRIC_LAYER_SMALL;
			}

			// Generate the database metric layer chart.
			MetricLayerChartProperties mlcp = null;
			String theCategory = null;

			// SUMMARY maps to a null category. Other categories pass their constant name; for
			// example, Disk passes "Disk".
			if (category != VMMetricCategory.SUMMARY) {
				theCategory = category.name();
			}
			// A positive start means a time path was parsed. Otherwise the constructor without a
			// range is used.
			if (startTime > 0) {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.DATABASE, overallResolution, startTime, endTime);
			} else {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.DATABASE, overallResolution);
			}

			mlcp.setEventRequestType(eventType);
			mlcp.getChartAttributes().setChartSize(chartSize);
			// Each layer gets fresh properties with the same category, resolution, range, event
			// type and size. Only the MetricLayer differs between them.
			mdlcrs[0] = chartServices.generateMetricLayerChart(mlcp);

			// Generate the See VMware (Virtual Machine OS) metric layer chart.
			if (startTime > 0) {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.VIRTUAL_MACHINE_OS, overallResolution, startTime, endTime);
			} else {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.VIRTUAL_MACHINE_OS, overallResolution);
			}
			mlcp.setEventRequestType(eventType);
			mlcp.getChartAttributes().setChartSize(chartSize);
			mdlcrs[1] = chartServices.generateMetricLayerChart(mlcp);

			// Generate the See VMware (Host) metric layer chart.
			if (startTime > 0) {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.HOST, overallResolution, startTime, endTime);
			} else {
				mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.HOST, overallResolution);
			}
			mlcp.setEventRequestType(eventType);
			mlcp.getChartAttributes().setChartSize(chartSize);
			mdlcrs[2] = chartServices.generateMetricLayerChart(mlcp);

			// The storage chart is built only for SUMMARY and Disk; for the other categories slot
			// 3 is set to null.
			if (category == VMMetricCategory.SUMMARY || category == VMMetricCategory.Disk) {// Generate the See VMware (Storage) chart
				// metric layer chart.
				if (startTime > 0) {
					mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.STORAGE, overallResolution, startTime, endTime);
				} else {
					mlcp = new MetricLayerChartProperties(database, theCategory, MetricLayer.STORAGE, overallResolution);
				}
				mlcp.setEventRequestType(eventType);
				mlcp.getChartAttributes().setChartSize(chartSize);

				// Give storage a device Id if one was provided.
				try {
					// The device id is optional. A null or non-numeric value makes parseLong
					// throw, and the storage chart is built without a device.
					Long deviceIdLong = Long.parseLong(deviceId);
					mlcp.setDeviceId(deviceIdLong);
				} catch (Exception e) {
					// Nothing to do here
				}

				mdlcrs[3] = chartServices.generateMetricLayerChart(mlcp);
			}
			else {
				mdlcrs[3] = null;
			}
		} catch (Exception e) {
			throw e;
		}
		return mdlcrs;

	}


	/**
	 * Builds a trend chart over the monitored history when no time is given, and otherwise a
	 * detail chart over the chosen day, hour or ten-minute slice. The detail interval is one step
	 * finer than the range: a day shows hourly slices, an hour shows ten-minute slices, and a
	 * ten-minute range shows one-minute slices.
	 */
	private DataDimensionChartProperties getChartProperties(HttpServletRequest request, MonitoredDatabase database) {
		DataDimensionChartProperties ddcProperties;
		final VMDatabaseChartTab requestedTab = VMDatabaseChartTab.getTabById(
				request.getParameter("tab"));
		final String time = request.getParameter("time");
		final String cs = request.getParameter("cs");
		if (StringUtils.hasText(time) == false) {
			// The trend properties come from the embedded report for the tab's trend chart type.
			// The temporal settings below are made on that report's objects.
			WaitTimeReport report = reportServices.getEmbeddedDatabaseReport(database, requestedTab.getTrendChartType(), false, false);
			TrendChartProperties tcProps = report.getTrendChartProperties();
			long[] times = database.getDetailedDataDateRange();
			long end = times[1];

			// When detailed data spans more than 90 days, the trend is limited to the days from
			// the first monitored day within the last 90 days through the last day captured.
			if ((end - times[0]) > NINETY_DAYS_IN_MILLIS) {
				MonitoredDay firstMonitoredDay = database.getFirstMonitoredDaySince(end - NINETY_DAYS_IN_MILLIS);

				if (firstMonitoredDay != null) {
					// Integer division by 86,400,000 ms counts whole days. A first day 45.5 days
					// before end gives 45, and the trend then shows 46 days, so both end days are
					// included.
					int days = (int) ((end - firstMonitoredDay.getTime()) / ( 24 * 60 * 60 * 1000));
					TrendDataTemporalProperties ttProps = report.getTemporalProperties();
					ttProps.setDataDuration(TrendDataDuration.LAST_N_DAYS);
					ttProps.setLastDaysEnding(TrendDataLastDaysEnding.LAST_DAY_CAPTURED);
					ttProps.setLastNumberDaysToShow( days + 1);
				}
			}

			if (requestedTab.getWaitCategory() != null) {
				tcProps.setWaitCategory(requestedTab.getWaitCategory());
			}

			// Trend charts use the VM wait sizes: large only for cs "1", small otherwise.
			if ("1".equals(cs)) {
				tcProps.getChartAttributes().setChartSize(ChartSize.VM_WAIT_LARGE);
			} else {
				tcProps.getChartAttributes().setChartSize(ChartSize.VM_WAIT_SMALL);
			}

			tcProps.getChartAttributes().setShowTitle(false);
			ddcProperties = tcProps;

		} else {
			// With a time path, a detail chart of the tab's detail type is built for the database.
			DetailChartProperties deProps = new DetailChartProperties(database.getRepository(),
				database, requestedTab.getDetailChartType());
			String[] times = time.split(";99");

			long timesliceStart = -1;
			long timesliceEnd = -1;
			TimeSliceInterval tsi = null;
			String[] parts;

			// Case 2 is an hour, case 3 is a ten-minute slice, and any other count reads the day
			// from the first segment.
			switch (times.length) {
			case 2:
				parts = times[1].split("!99");
				timesliceStart = Long.parseLong(parts[0]);
				timesliceEnd = timesliceStart + TimeSliceInterval.ONE_HOUR.getIntervalInMillis();
				tsi = TimeSliceInterval.TEN_MINUTES;
				// Unpublished data is included for hour and ten-minute ranges but not for a whole
				// day.
				deProps.setIncludeUnpublishedData(true);
				break;
			case 3:
				parts = times[2].split("!99");
				timesliceStart = Long.parseLong(parts[0]);
				timesliceEnd = timesliceStart + TimeSliceInterval.TEN_MINUTES.getIntervalInMillis();
				tsi = TimeSliceInterval.ONE_MINUTE;
				// At one-minute detail, clicks on category labels and chart markers are set to
				// NO_ACTION.
				deProps.setCategoryLabelClickAction(ChartItemClickAction.NO_ACTION);
				deProps.setChartMarkerClickAction(ChartItemClickAction.NO_ACTION);
				deProps.setIncludeUnpublishedData(true);
				break;
			default:
				timesliceStart = Long.parseLong(times[0].split("!99")[0]);
				timesliceEnd = DateTimeUtils.addDays(timesliceStart, 1);
				tsi = TimeSliceInterval.ONE_HOUR;
			}

			deProps.setTimesliceRangeAndInterval(timesliceStart, timesliceEnd, tsi);

			if (requestedTab.getWaitCategory() != null) {
				List<String> waitCategoryList = new ArrayList<String>();
				// The wait category is passed as the string form of its id, in a one-element list
				// under WAIT_TYPE.
				waitCategoryList.add(String.valueOf(requestedTab.getWaitCategory().getId()));
				deProps.addDimensionFilter(DataDimension.WAIT_TYPE, waitCategoryList);
			}
			if ("1".equals(cs)) {
				deProps.getChartAttributes().setChartSize(ChartSize.LARGE);
			} else {
				deProps.getChartAttributes().setChartSize(ChartSize.SMALL);
			}
			deProps.getChartAttributes().setShowTitle(false);
			// Custom events are shown only when the detail chart type reports that it supports
			// them.
			deProps.setShowCustomEvents(requestedTab.getDetailChartType().supportsCustomEvents());
			ddcProperties = deProps;
		}

		return ddcProperties;
	}

	/**
	 * Returns the result whether or not it has data. The no-data case is only logged, and
	 * WaitTabView later picks a message from the result's data status.
	 */
	private DataDimensionChartResult generateChart(DataDimensionChartProperties ddcProps) {
		DataDimensionChartResult ddcResult = chartServices.generateDataDimensionChart(ddcProps);
		logger.debug("\t-- generated chart id is {}", ddcResult.getId());
		if (!ddcResult.getChartHasData()) {
			logger.info("The chart result has no data.");
		}
		return ddcResult;
	}

	/**
	 * Writes the localized teaser message inside a freewareTsMsg div. The content type is
	 * text/plain although the body is HTML markup.
	 */
	private final class TabFreewareTeaserMessageView implements View {

		@Override
		public String getContentType() {
			return "text/plain";
		}


		@Override
		public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter w = response.getWriter();
			w.print("<div class='freewareTsMsg'>");
			w.print(VMDatabaseChartsController.this.getMessage("freeware.teaser.msg"));
			w.print("</div>");
			w.flush();
		}
	}

	/**
	 * Renders the wait tab fragment. With an error_desc it prints the error image; otherwise it
	 * prints an optional tip box, then a one-row table with the tab icon and either the chart
	 * image or a no-data message, followed by the chart's image map.
	 */
	private final class WaitTabView implements View {

		@Override
		public String getContentType() {
			return "text/plain";
		}


		@Override
		public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter w = response.getWriter();
			// Absent on the error paths, and used only in the branch that renders a chart.
			DataDimensionChartResult ddcr = (DataDimensionChartResult) map.get("chartResult");

			if (StringUtils.hasText((String) map.get("error_desc"))) {
				printError(response, request, map);
			} else {
				final VMDatabaseChartTab requestedTab = VMDatabaseChartTab.getTabById(
					request.getParameter("tab"));
				final String showChartTip = CookieUtils.getShowChartTipCookieValue(
					request.getCookies());
				// Tips are shown only when the chart tip cookie value is "1". The tip is looked up
				// by the requested tab.
				if ("1".equals(showChartTip)) { // 1 = true
					String tip = null;
					switch (requestedTab) {
					case SQL:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.sql");
						break;
					case WAITS:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.waits");
						break;
					case DISK_WAITS:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.disk");
						break;
					case MEM_CPU_WAITS:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.memory");
						break;
					case PROGRAMS:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.programs");
						break;
					case DATABASES:
						tip = VMDatabaseChartsController.this.getMessage(
							"vm.tip.tab.databases");
						break;
					}
					w.print("<div id='igniteTips' class='alert-box alert-box-info'>");
					w.print("<div><h3>DPA Tips</h3>");
					w.print(tip);
					w.print("</div></div>");
				}
				boolean noWrap = false;
				final String cs = request.getParameter("cs");
				int width = ddcr.getImageWidth();
				int height = ddcr.getImageHeight();
				// Wide charts are wrapped in a fixed size div; the image width does not
				// include the padding around the drawn chart.
				if ("1".equals(cs)) {
					// With cs "1", a chart at least 1120 px wide is wrapped in a 1140 px box;
					// otherwise the threshold and the box are both 920 px. The box height is the
					// image height plus 20, so a 1200×300 large chart sits in a 1140×320 div.
					if (width >= 1120) {
						w.print("<div style='width: 1140px; height:" +
								(height + 20) + "px;'>");
						noWrap = true;
					}
				} else if (width >= 920) {
					w.print("<div style='width: 920px; height:" + (height + 20) +
							"px;'>");
					noWrap = true;
				}

				w.print("<table border='0' width='100%'>");

				// %s receives the size-dependent icon file name. The tooltip is inserted as a
				// single-quoted JavaScript argument to showDBToolTip.
				final String imgTmp = "<img border='0' src='pages/images/%s' "
					+ "onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
					+ requestedTab.getTitleTooltip() + "')\"/>";
				String iTag = String.format(imgTmp, requestedTab.getTitleImageFileName(cs));
				w.print("<tr><td width='20px' valign='middle'>" + iTag + "</td>");

				// Only DATA_EXISTS shows the chart image. It is fetched from chart.iwc by the
				// result's id and bound to its image map by name; any other status shows a message
				// instead.
				if (ddcr.getDataStatus() == ChartDataStatus.DATA_EXISTS) {
					w.print("<td><img style='color:black;' title='' id='vmDatabaseChartImage' class='chartImage' usemap='#" +
							ddcr.getImageMapName() + "' src='chart.iwc?chart_id=" + ddcr.getId() + "' alt='" +
							VMDatabaseChartsController.this.getMessage("img.alt.text") + "'></td>");
				} else {
					w.print("<td style='padding-left: 50px;padding-right: 50px;'><div class='global_desc_no_width alert-box alert-box-info'>" +
							getChartHasNoDataMessage(ddcr.getDataStatus(), requestedTab) + "</div></td>");
				}
				// The image map is written whether or not the chart had data.
				w.print(ddcr.getImageMap());
				w.print("</table>");
				// The closing div is written only when the opening wrapper was.
				if (noWrap) {
					w.print("</div>");
				}
			}
			w.flush();

		}

		/**
		 * Emits a blank image whose data-desc attributes hold the HTML-escaped messages and whose
		 * onLoad passes an error.iwc URL to loadErrorUrl. String.valueOf turns a missing
		 * error_desc2 into the text "null".
		 */
		private void printError(HttpServletResponse response, HttpServletRequest request,
			Map<String, ?> map) throws IOException {
			String errorTitle = VMDatabaseChartsController.this.getMessage("database.error.title");
			String errorDesc = (String) map.get("error_desc");
			String errorDesc2 = (String) map.get("error_desc2");
			String img = "<img id=\"waitTabErrorImg\" " +
				"class=\"blankImg\" " +
				"src=\"" + request.getContextPath() + "/pages/images/blank.jpg\" " +
				"data-desc=\"" + HtmlUtils.htmlEscape(String.valueOf(errorDesc)) +  "\" " +
				"data-desc2=\"" + HtmlUtils.htmlEscape(String.valueOf(errorDesc2)) +  "\"\n" +
				"onLoad=\"loadErrorUrl('error.iwc?prevPageCount=-1&error_title=" +
				errorTitle + "&error_desc=&quot" + getEncodedParameter(String.valueOf(errorDesc)) +
				"&quot&error_desc2=&quot" + getEncodedParameter(String.valueOf(errorDesc2)) + "&quot','waitTabErrorImg')\"/>";
			response.getWriter().print(img);
		}

		/**
		 * Time-frame statuses map to their own message keys. Any other status falls back to
		 * tab-specific wording for DISK_WAITS and MEM_CPU_WAITS, or to the generic no-data message
		 * for the rest.
		 */
		private String getChartHasNoDataMessage(ChartDataStatus dataStatus, VMDatabaseChartTab vmChartTab) {
			String message = null;
			if (dataStatus == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
				message = VMDatabaseChartsController.this.getMessage("err.no.monitoring.in.timeframe");
			} else if (dataStatus == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE) {
				message = VMDatabaseChartsController.this.getMessage("err.future.timeframe");
			} else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
				message = VMDatabaseChartsController.this.getMessage("err.timeframe.not.published");
			} else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
				message = VMDatabaseChartsController.this.getMessage("err.timeframe.not.complete");
			} else {
				// Check for no data for certain VM chart tab types
				if (VMDatabaseChartTab.DISK_WAITS == vmChartTab) {
					message = "No significant disk waits detected during this time period.";
				} else if (VMDatabaseChartTab.MEM_CPU_WAITS == vmChartTab) {
					message = "No significant CPU or memory waits detected during this time period.";
				} else {
					message = VMDatabaseChartsController.this.getMessage("err.day.time.chart.no.data");
				}
			}
			return message;
		}
	}

	/**
	 * Renders the resource chart fragment, prefixed with err|99 or html|99 to mark an error or
	 * chart markup. Rows come from the results array by position: slot 0 is the database, 1 the
	 * virtual machine OS, 2 the host and 3 the storage, each with its own icon and tooltip.
	 */
	private final class ResourceCategoryChartView implements View {

		@Override
		public String getContentType() {
			return "text/plain";
		}


		@Override
		public void render(Map<String, ?> map, HttpServletRequest request, HttpServletResponse response) throws Exception {
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");

			PrintWriter w = response.getWriter();
			MetricChartResult mcr[] = (MetricChartResult[]) map.get("metricChartResults");
			// Present only when the storage chart was generated.
			List<VSphereDevice> deviceList = (List<VSphereDevice>) map.get("deviceList");
			String device_id = (String) map.get("device_id");

			final String cs = request.getParameter("cs");

			if (StringUtils.hasText((String) map.get("error_desc"))) {
				w.print("err|99");
				printError(response, request, map);
			} else {
				w.print("html|99");

				// A null array, which getMetricChartResults returns when the time path starts in
				// the future, prints No Data after the html prefix.
				if(mcr ==null) {
					w.print("No Data");
					w.flush();
					return;
				}
				boolean noWrap = false;
				int height = 0;
				int width = -1;

				// The heights of all present charts add up. width ends as the last image over the
				// threshold (1100 for cs "1", 900 otherwise), or stays -1 when none exceeds it;
				// large charts 1150 and 1120 wide leave width at 1120.
				for(MetricChartResult mdcr: mcr) {
					if(mdcr!=null) {
						int imageWidth = mdcr.getImageWidth();
						height += mdcr.getImageHeight();
						if ("1".equals(cs)){
							if (imageWidth > 1100) {
								width = imageWidth;
							}
						}
						else if (imageWidth > 900){
							width = imageWidth;
						}
					}
				}
				// 30 px of padding, plus 40 for the storage drop-down row. Arrays from
				// getMetricChartResults always have four slots, so the 40 is added whenever
				// results exist; four 200 px charts give an 870 px box.
				int addedBits=30;
				// storage tab has a dropdown
				if(mcr.length>3) {
					addedBits +=40;
				}

				// Large charts at least 1100 px wide get a 1130 px box, and small ones at least
				// 900 px get a 920 px box.
				if ("1".equals(cs)){
					if (width >= 1100) {

						w.print("<div style='width: 1130px; height:" +
								(height + addedBits) + "px;'>");
						noWrap = true;
					}
				}
				else if (width >= 900){
					w.print("<div style='width: 920px; height:" + (height + addedBits) +
					"px;'>");
					noWrap = true;
				}

				w.print("<table border='0' width='100%' style='padding:0.25em;'>");

				// i advances for every slot, null or not, so each chart keeps the icon of its
				// position.
				int i=0;
				String iTag = "";
				for(MetricChartResult mdcr: mcr) {
					i++;
					if (mdcr != null) {
						String tTitle = null;
						if (i==1) {
							tTitle = "Metrics for the database instance layer.&nbsp;<p align=left>&nbsp;Look for correlations with other layers.";
							if ("1".equals(cs)) {
								iTag = "<img border='0' src='pages/images/layer_big_db.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							} else {
								iTag = "<img border='0' src='pages/images/layer_small_db.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							}
						}
						else if (i==2) {
							tTitle = "Metrics for the virtual machine and operating system layer.&nbsp;<p align=left>&nbsp;Look for correlations with other layers.";
							if ("1".equals(cs)) {
								iTag = "<img border='0' src='pages/images/layer_big_vmos.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							} else {
								iTag = "<img border='0' src='pages/images/layer_small_vmos.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"'/>";
							}
						}
						else if (i==3) {
							tTitle = "Metrics for the VMware (ESX) physical host layer.&nbsp;<p align=left>&nbsp;Look for correlations with other layers.";
							if ("1".equals(cs)) {
								iTag = "<img border='0' src='pages/images/layer_big_host.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							} else {
								iTag = "<img border='0' src='pages/images/layer_small_host.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							}
						}
						else if (i==4) {
							tTitle = "Metrics for the storage layer.  Look&nbsp;<p align=left>&nbsp;for correlations with other layers.";
							if ("1".equals(cs)) {
								iTag = "<img border='0' src='pages/images/layer_big_storage.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							} else {
								iTag = "<img border='0' src='pages/images/layer_small_storage.png' " +
										"onmouseout='return nd();' onmouseover=\"return showDBToolTip('"
										+ tTitle + "')\"/>";
							}
							// The drop-down row comes before the storage chart row. The option
							// whose id, as a string, equals device_id is marked selected.
							if(deviceList!=null) {
								w.print("<tr><td width='20px'>&nbsp;</td>");
								w.print("<td style='padding-top: 15px; padding-left: 70px; font-weight: 700'>Disk Device: ");
								w.print(" <select id='diskDevice' onchange='diskDeviceChange();'>");

								for (VSphereDevice device : deviceList) {
									String selected = "";
									if (String.valueOf(device.getId()).equals(device_id)) {
										selected = "selected";
									}
									w.print("<option value='" + device.getId() + "' " + selected + ">" + device.getDisplayName() + "&nbsp;&nbsp;</option>");
								}
								w.print("</select></td>");
							}
						}
						else {
							// A position beyond the fourth gets a blank icon cell.
							iTag = "&nbsp;";
						}

						w.print("<tr><td width='20px' valign='middle'>" + iTag + "</td>");

						// Each chart image is fetched from chart.iwc by its id and tied to the
						// image map printed right after it.
						w.print("<td style='padding-left:20px'><img style='color:black;' title='' class='chartImage' usemap='#" +
								mdcr.getImageMapName() + "' src='chart.iwc?chart_id=" + mdcr.getId() + "' alt='" +
								VMDatabaseChartsController.this.getMessage("img.alt.text") + "'></td>");
						w.print(mdcr.getImageMap());
					}
				}
				w.print("</table>");
				if (noWrap) {
					w.print("</div>");
				}
			}
			w.flush();
		}

		/**
		 * Matches WaitTabView.printError except for the element id, which is also the id passed to
		 * loadErrorUrl.
		 */
		private void printError(HttpServletResponse response, HttpServletRequest request,
			Map<String, ?> map) throws IOException {
			String errorTitle = VMDatabaseChartsController.this.getMessage("database.error.title");
			String errorDesc = (String) map.get("error_desc");
			String errorDesc2 = (String) map.get("error_desc2");
			String img = "<img id=\"resourceCategoryErrorImg\" " +
				"class=\"blankImg\" " +
				"src=\"" + request.getContextPath() + "/pages/images/blank.jpg\" " +
				"data-desc=\"" + HtmlUtils.htmlEscape(String.valueOf(errorDesc)) +  "\" " +
				"data-desc2=\"" + HtmlUtils.htmlEscape(String.valueOf(errorDesc2)) +  "\"\n" +
				"onLoad=\"loadErrorUrl('error.iwc?prevPageCount=-1&error_title=" +
				errorTitle + "&error_desc=&quot" + getEncodedParameter(String.valueOf(errorDesc)) +
				"&quot&error_desc2=&quot" + getEncodedParameter(String.valueOf(errorDesc2)) + "&quot','resourceCategoryErrorImg')\"/>";
			response.getWriter().print(img);
		}
	}


}
