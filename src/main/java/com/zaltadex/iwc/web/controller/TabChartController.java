/*
 * Serves one tab chart request. It reads chart, database and time parameters, builds chart
 * properties, applies license and time limits, generates the main wait-time chart and, for
 * eligible chart types, a companion anomaly chart, then collects everything the tabChart view
 * needs in one model map. handleRequest drives the flow, and each private helper adds keys to that
 * shared map, so call order matters: the normal-bars cookie value is stored before
 * generateAnomalyChart reads it. Most failures while building properties end in the error view,
 * while failures during generation stay inside tabChart with error fields. Freeware-licensed
 * databases are redirected to message views.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.anomaly.service.AnomalyService;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.exceptions.ChartNotSupportedException;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicenseException;
import com.zaltadex.iwc.database.exceptions.LimitedLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.exceptions.NoLicensedDatabasesInGroupException;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.web.data.ChartTypeData;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Controller responsible for displaying a tab chart.
 */
public class TabChartController extends AbstractChartController {

	/**
	 * Value of the "action" parameter that makes handleRequest return the tabFreewareTsMsg view at
	 * once, before any chart properties are built.
	 */
	private static final String FREEWARE_MESSAGE = "99";
	/**
	 * One instance is shared by all requests; it keeps no state of its own and reads the database
	 * id from each request's model.
	 */
	private final View freewareOutsideTimeView = new FreewareOutsideTimeView();

	/**
	 * Writes a short HTML fragment, sent with a text/plain content type, telling the user the
	 * requested start time is too old and linking to the latest-hour page for the same database
	 * id.
	 */
	private final class FreewareOutsideTimeView implements View {
		@Override
		public String getContentType() {
			return "text/plain";
		}
		@Override
		public void render(Map<String,?> model, HttpServletRequest request, HttpServletResponse response)
		throws Exception {
			// Content type and UTF-8 encoding are set before getWriter is called, because the
			// servlet writer takes its encoding from the response at that moment.
			response.setContentType("text/plain");
			response.setCharacterEncoding(StandardCharsets.UTF_8.name());
			PrintWriter out = response.getWriter();
			// String.valueOf turns a missing db_id entry into the text "null" rather than
			// throwing; handleRequest puts db_id into the model just before choosing this view.
			String dbId = String.valueOf(model.get("db_id"));
			out.print("<div class='freewareTsMsg'>");
			out.print("The requested time is too far in the past for the free version to display.  " +
					"<a href='currentDB.iwc?db_id=" + dbId + "&pm=P'>" + "View latest hour.</a>");
			out.print("</div>");
			out.flush();
		}
	}
	
	/**
	 * These collaborators and settings are injected through the setters below, not a constructor;
	 * mailService is dereferenced on every authenticated request, so it must be set before
	 * handleRequest runs.
	 */
	private MailService mailService;
	private ExcludeSqlService excludeSqlService;
	private AnomalyService anomalyService;
	/**
	 * Kept as a String because its only use is as the argument of the anomaly.detection.no.data
	 * message.
	 */
	private String minTrainingDays;


	/**
	 * Stores into the repoMgmtService field inherited from AbstractChartController.
	 */
	@Override
	public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
		this.repoMgmtService = repoMgmtService;
	}

	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}
	
	public void setExcludeSqlService(ExcludeSqlService excludeSqlService) {
		this.excludeSqlService = excludeSqlService;
	}

	/**
	 * Set the anomaly service
	 * @param anomalyService
	 */
	public void setAnomalyService(AnomalyService anomalyService) {
		this.anomalyService = anomalyService;
	}

	/**
	 * Set the Min Training Days
	 * @param minTrainingDays
	 */
	public void setMinTrainingDays(String minTrainingDays) {
		this.minTrainingDays = minTrainingDays;
	}

	/**
	 * Gets the chart properties from the request parameters, generates the chart and collects
	 * model data for its JSP view.
	 *
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		
		// Raw request parameters, any of which may be null; chart_type and chart_family are
		// numeric ids in text form, parsed later by Integer.parseInt or StringUtils.stringToInt.
		final String chartSize = request.getParameter("cs");
		final String chartType = request.getParameter("chart_type");
		final String chartFamily = request.getParameter("chart_family");
		final String dbGroupId = request.getParameter("dbGroup_id");
		final String timeSliceInterval = request.getParameter("ts");
		// databaseId may be null, which later skips the database lookup, the licence checks and
		// the SQL-exclusion notice that depend on it.
		final Integer databaseId = getDatabaseId(request, "db_id");
		final String customTime = request.getParameter("customTime");
		final String action = request.getParameter("action");

		logger.debug("Show the tabChart for database id [{}] database group id [{}] chart family [{}] "
				+ "chart type [{}] chart size [{}] timeSliceInterval [{}] action [{}]", databaseId,
				dbGroupId, chartFamily, chartType, chartSize, timeSliceInterval, action);

		// This map is filled by this method and its helpers and finally handed to whichever view
		// is returned.
		Map<String,Object> modelMap = getModelMap(request, response);

		modelMap.put("day", request.getParameter("day"));
		modelMap.put("time", request.getParameter("time"));
		modelMap.put("customTime", customTime);
		modelMap.put("smtpInfo", mailService.getMailServerDisplay());
		modelMap.put("showAdvancedHelp", Boolean.TRUE);

		// For a blocking chart the filter id is added to the model as the "bcFilter" parameter.
		final BlockingChartFilter blockingChartFilter = getBlockingChartFilter(request);

		// Unauthenticated requests skip all chart work and fall through to getNoUserModelAndView.
		if (SecurityUtils.isAuthenticated()) {

			if (FREEWARE_MESSAGE.equals(action)) {
				return new ModelAndView("tabFreewareTsMsg", modelMap);
			}

			DataDimensionChartProperties chartProperties = null;

			// Exceptions from building the properties and from the freeware time check are mapped
			// here, most specific first: group licence exceptions and security errors get message
			// or error views, ChartNotSupportedException keeps the tabChart view, and anything
			// else goes to the generic error view.
			try {
				chartProperties = getChartProperties(request, blockingChartFilter);

				// A null result is not treated as an error here; it is reported further down as an
				// unknown chart type.
				if (chartProperties != null) {
						
					modelMap.put("seriesDimension", chartProperties.getSeriesDimension().getDescription());

					// Freeware customers may only view recent data
					MonitoredDatabase db = getMonitoredDatabase(getRepository(), databaseId);
					// Only the PERFORMANCE product's freeware status is checked here, and when
					// getMonitoredDatabase returns null the time limit is not applied.
					if (db != null && db.getLicenseStatus().isLicensedFromFreewareKey(
						IgniteProduct.PERFORMANCE)) {
						long startTime = chartProperties.getStartTime();
						int startHour = DateTimeUtils.zdtFromMillis(startTime).getHour();
						long now = System.currentTimeMillis();
						int nowHour = DateTimeUtils.zdtFromMillis(now).getHour();
						// Too old if it starts more than 2 hours back, or before the previous hour.
						if (startTime < (now - 2 * 3600000L) || startHour < nowHour-1) {
							// The plain-text view reads db_id from the model to build its link.
							modelMap.put("db_id", databaseId);
							return new ModelAndView(freewareOutsideTimeView, modelMap);
						}
					}					
				}
			} catch (LimitedLicensedDatabasesInGroupException e) {
				return new ModelAndView("tabFreewareTsMsg", modelMap);
			} catch (NoLicensedDatabasesInGroupException e) {
				// replaceAll turns each double quote into a backslash followed by the quote, the
				// same escaping applied to every error text in this method.
				String err = "The chart can't be displayed because there are no licenses for the databases in the group."
						.replaceAll("\"", "\\\\\"");
				logger.error(err);
				// These two error branches set prevPageCount to "-2"; the generic branch below
				// does not.
				modelMap.put("prevPageCount", "-2");
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", err.trim());
				return new ModelAndView("error", modelMap);
			} catch (IgniteSecurityException e) {
				String err = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
				logger.error(err);
				modelMap.put("prevPageCount", "-2");
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", err.trim());
				return new ModelAndView("error", modelMap);
			} catch (ChartNotSupportedException e) {
				// The exception message becomes the err text and the tabChart view is kept,
				// flagged with blockingNotSupported.
				modelMap.put("err", e.getMessage());
				modelMap.put("blockingNotSupported", Boolean.TRUE );
				// ModelAndView(view, "model", map) exposes the whole map under the single key
				// "model", whereas ModelAndView(view, map), used for the error and freeware views,
				// adds each entry as its own model attribute.
				return new ModelAndView("tabChart", "model", modelMap);
			} catch (Exception e) {
				String err = getMessage("err.chart", new String[] {e.toString()}).replaceAll("\"", "\\\\\"");
				String errCausedBy = "";
				if (e.getCause() != null) {
					errCausedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()})
							.replaceAll("\"", "\\\\\"");
				}
				// Passing e after the two placeholder values makes the logger record the full
				// stack trace.
				logger.error("{} {}", err, errCausedBy, e); // log entire stack trace
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", err.trim());
				modelMap.put("error_desc2", errCausedBy.trim());
				return new ModelAndView("error", modelMap);
			}
			
			// Stays false unless a blocking chart filter is present, and is stored in the model in
			// both branches below.
			Boolean chartOnly = false;

			if (chartProperties != null) {
				
				// Only the exact text "1" gives LARGE; null, "0" or any other value gives SMALL.
				if ("1".equals(chartSize)) {
					chartProperties.getChartAttributes().setChartSize( ChartSize.LARGE );
				} else {
					chartProperties.getChartAttributes().setChartSize( ChartSize.SMALL );
				}
				
				modelMap.put("chartSize", chartSize);
				
				// Blocking charts are shown as the chart alone, bypass the chart cache and are
				// capped in height by setupBlockingTabChart, which runs after the size above is
				// chosen so it can shrink it.
				if ( blockingChartFilter.isBlockingChart() ) {
					modelMap.put("bcFilter", Integer.toString(blockingChartFilter.getId()));
					chartOnly = Boolean.TRUE;
					setupBlockingTabChart(chartProperties);
				}
				
				modelMap.put("chartOnly", chartOnly);

				try {
					// A missing or non-numeric cs makes parseInt throw, and the empty catch leaves
					// the stored session chart size as it was.
					getUserSession(request).setChartSize(Integer.parseInt(chartSize));
				} catch (Exception e) { }

				// From here, failures are reported inside the tabChart view rather than the error
				// view, and their texts also have newlines replaced by <br>.
				try {
					
					Repository repo = getRepository();
					MonitoredDatabase db = null;
				
					if (databaseId != null) {
						
						// db is looked up only when a database id was given; otherwise it stays
						// null and the event link and SQL-exclusion messages that need it are
						// skipped.
						db = repo.getDatabaseById(databaseId);
						
						modelMap.put("db", db);

						setExcludedSQLsNotification(modelMap, db, request);

						IgniteProduct productMode = getProductMode(request, repo);

						// throw limited license exception for Freeware customers
						if (db.getLicenseStatus().isLicensedFromFreewareKey(
								productMode)) {
							if (chartProperties.getChartFamily() == DataDimensionChartFamily.DETAIL &&
								chartProperties.getDataDimensionChartType() != DetailChart.SQL &&
								chartProperties.getDataDimensionChartType() != DetailChart.TIMESLICE_SQL) {
								throw new LimitedLicenseException(db, db.getLicenseStatus());
							}						
						}

						// throw limited license exception for Freeware performance mode customers
						if (chartProperties.getChartFamily() == DataDimensionChartFamily.TREND &&
							productMode == IgniteProduct.PERFORMANCE &&
							db.getLicenseStatus().isLicensedForPerformanceFromFreewareKey()) {
							throw new LimitedLicenseException(db, db.getLicenseStatus());
						} 
					}
					
					// The add-event link is offered only to users who can manage monitoring of
					// this database.
					if (db != null && db.getUserCanManageMonitoring()) {
						showAddEventLink(chartProperties, modelMap);
					}
					
					// The title goes into the model as chartTitleList instead of being drawn
					// inside the chart.
					chartProperties.getChartAttributes().setShowTitle( false );
					
					// generateWaitTimeChart writes chartResult or an err message into the map; the
					// returned result is used below even when it has no data.
					DataDimensionChartResult result = generateWaitTimeChart(request, modelMap, chartProperties, db);
					
					modelMap.put("chartTitleList", result.getChartTitle().getTitleLines());

					modelMap.put("chart_type", chartType);
					modelMap.put("chart_family", chartFamily);
					
					// plotAreaWidth comes from the requested chart size, while the image width and
					// height come from the generated result and may differ from it.
					int plotAreaWidth = chartProperties.getChartAttributes().getChartSize().getWidth();
					modelMap.put("plotAreaWidth", String.valueOf(plotAreaWidth));
					
					int width = result.getImageWidth();
					modelMap.put("chartImageWidth", String.valueOf(width));

					int height = result.getImageHeight();
					modelMap.put("chartImageHeight", String.valueOf(height));

					// Stored before generateAnomalyChart, which reads this key to decide whether
					// normal bars are drawn.
					String normalBarsCookie = CookieUtils.getAnomalyNormalBarsCookieValue(request.getCookies());
					modelMap.put("includeAnomalyNormalBars", normalBarsCookie);

					// Anomaly detection chart is generated on 'Top' chart type, not blocking tab chart
					if (showAnomalyChart(chartType, chartFamily, blockingChartFilter)) {
						generateAnomalyChart(modelMap, repo, chartProperties, db);
						modelMap.put("anomalyHelpUrl", super.getHelpTopicUrl("html.help.topic.anomaly.detection"));
					}

					// These run after the anomaly chart and read the main result;
					// setAnomalyWarning receives databaseId, which may be null.
					setChartLists(modelMap, result, chartProperties);
					setAnomalyWarning(databaseId, modelMap, result, chartProperties);
					setInfoMessage(modelMap, result, chartProperties);
				} catch (LimitedLicenseException e) {
					return new ModelAndView("tabFreewareTsMsg", modelMap);
				} catch (IgniteSecurityException e) {
					// Unlike the handlers in the first try block, newlines are converted to <br>
					// for display in tabChart.
					String err = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"").replaceAll("\n", "<br>");
					logger.error(err);
					modelMap.put("error_title", getMessage("database.error.title"));
					modelMap.put("error_desc", err.trim());
					return new ModelAndView("tabChart", "model", modelMap);
				} catch (Exception e) {
					String err = getMessage("err.chart", new String[] {e.toString()}).replaceAll("\"", "\\\\\"")
							.replaceAll("\n", "<br>");
					String errCausedBy = "";
					if (e.getCause() != null) {
						errCausedBy = getMessage("err.caused.by", 
							new String[] {e.getCause().toString()}).replaceAll("\"", "\\\\\"").replaceAll("\n", "<br>");
					}
					logger.error("{} {}", err, errCausedBy); // only message for exceptions in generateWaitTimeChart
					modelMap.put("error_title", getMessage("database.error.title"));
					modelMap.put("error_desc", err.trim());
					modelMap.put("error_desc2", errCausedBy.trim());
					return new ModelAndView("tabChart", "model", modelMap);
				}

			} else {
				// Reached when getChartProperties returned null without throwing.
				modelMap.put("err", "The request was for an unknown chart type.");
				modelMap.put("chartOnly", chartOnly);
			}

			return new ModelAndView("tabChart", "model", modelMap);
		}

		return getNoUserModelAndView();
	}

	/**
	 * Only charts whose category axis is a time dimension (time period, time slice or hour of day)
	 * get the manageEvents flag.
	 */
	private void showAddEventLink(DataDimensionChartProperties chartProperties, Map<String,Object> modelMap) {
		if (chartProperties.getCategoryDimension() == DataDimension.TIME_PERIOD
				|| chartProperties.getCategoryDimension() == DataDimension.TIMESLICE
				|| chartProperties.getCategoryDimension() == DataDimension.HOUR_OF_DAY) {
			modelMap.put("manageEvents", Boolean.TRUE);
		}
	}

	/**
	 * Adds the excluded-SQL notice, with the database id as its message argument, only when the
	 * chart type can be affected by SQL exclusion and the exclusion service reports excluded SQLs
	 * for this database.
	 */
	private void setExcludedSQLsNotification(Map<String, Object> modelMap, MonitoredDatabase db,
			HttpServletRequest request) {
		if (chartMaybeAffectedBySqlExclusion(db, request)) {
			modelMap.put("excludedSqlNotification",
				getMessage("tab.excluded.sql.notification", new Object[] {db.getId()}));
		}
	}
	
	/**
	 * Re-reads chart_type and chart_family from the request. Integer.parseInt throws
	 * NumberFormatException if chart_family is missing or not numeric, and both callers let it
	 * reach handleRequest's generic catch. Four chart types count as SQL charts: TOP_SQL,
	 * TOP_SQL_AVERAGE and SQL_DISTRIBUTION_FOR_INSTANCE in the trend family, and TIMESLICE_SQL in
	 * the detail family.
	 */
	private boolean chartMaybeAffectedBySqlExclusion(final MonitoredDatabase db, final HttpServletRequest request) {
		
		final String chartType = request.getParameter("chart_type");
		final String chartFamily = request.getParameter("chart_family");
		
		final boolean chartIsTopSql = Integer.parseInt(chartFamily)==DataDimensionChartFamily.TREND.getId() &&
				TrendChart.fromString(chartType)==TrendChart.TOP_SQL;
		
		final boolean chartIsTopSqlAverage = Integer.parseInt(chartFamily)==DataDimensionChartFamily.TREND.getId() &&
				TrendChart.fromString(chartType)==TrendChart.TOP_SQL_AVERAGE;

		final boolean chartIsSqlDistribution = Integer.parseInt(chartFamily)==DataDimensionChartFamily.TREND.getId() &&
				TrendChart.fromString(chartType)==TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE;
		
		
		final boolean chartIsTimesliceSQL;
		final String subTs = request.getParameter("subTs");
		final String customTime = request.getParameter("customTime");
		
		// A sub time slice or a custom time rules out only the TIMESLICE_SQL case; the three trend
		// checks above still apply.
		if (StringUtils.hasText(subTs) || StringUtils.hasText(customTime)) {
			chartIsTimesliceSQL = false;  // It's not possible that SQL exclusion affected this chart, because SQLs table was not drawn
		} else {
			chartIsTimesliceSQL = Integer.parseInt(chartFamily)==DataDimensionChartFamily.DETAIL.getId() &&
					DetailChart.fromString(chartType)==DetailChart.TIMESLICE_SQL;
		}
		
		if (chartIsTopSql || chartIsTopSqlAverage || chartIsSqlDistribution || chartIsTimesliceSQL) {
			// The exclusion service is consulted only for these SQL charts, so other charts never
			// query it.
			return excludeSqlService.hasSqlsExcludedFromTrendCharts(db);
		} else {
			return false;  // chart is non SQL related or is not affected by SQL exclusion
		}
	}

	
	/**
	 * For example, a size 700 wide and 450 high becomes a custom size 700 by 300, while a height
	 * of 300 or less is left unchanged.
	 */
	private void setupBlockingTabChart(DataDimensionChartProperties chartProperties) {
		// override chart cache for Blocking tab charts
		chartProperties.setOverrideCache(true);
		
		ChartAttributes attrs = chartProperties.getChartAttributes();
		attrs.setShowTitle(false);

		ChartSize size = attrs.getChartSize();
		int heightInt = size.getHeight();
		if (heightInt > 300)
			attrs.setChartSize(ChartSize.getCustomSize(size.getWidth(), 300));
	}


	/**
	 * Generates the main chart through chartServices and, when it has no data, chooses one err
	 * message for the view. The choice runs in order: blocking charts get a waiting or blocking
	 * message; requests with a bc parameter get a message from the data status; otherwise a
	 * dimension-specific message is tried, then status messages, then a plain no-data message.
	 */
	private DataDimensionChartResult generateWaitTimeChart(HttpServletRequest request,
			Map<String,Object> modelMap, DataDimensionChartProperties chartProperties,
			MonitoredDatabase db) throws Exception {

		DataDimensionChartResult result;

		try {
			result = chartServices.generateDataDimensionChart(chartProperties);
			logger.debug("\t-- generated chart id is {}", result.getId());

			// With data, the result, its SQL hash values from getSQLHash and the custom-events
			// flag go into the map; the no-data paths below leave chartResult unset.
			if (result.getChartHasData()) {
				modelMap.put("chartResult", result);
				getSQLHash(modelMap, result);
				if (result.getHasCustomEvents()) {
					modelMap.put("hasCustomEvents", Boolean.TRUE);
				}
			} else {
				logger.info("The chart result has no data.");

				String bc_param = request.getParameter("bc");
				if (chartProperties.getBlockingChartFilter().isBlockingChart()) {
					String errMsg;
					// BLOCKEE selects the no-waiting-data text, and every other blocking filter
					// selects the no-blocking-data text.
					if (chartProperties.getBlockingChartFilter() == BlockingChartFilter.BLOCKEE) {
						errMsg = getMessage("err.chart.no.waiting.data");
					} else {
						errMsg = getMessage("err.chart.no.blocking.data");
					}
					modelMap.put("err", errMsg);
					modelMap.put("blockingNoChartData", Boolean.TRUE);
				} else if ( StringUtils.hasText(bc_param)) {
					// if this is a blocking chart err msg request, output different error 
					// msg based on chart data status
					ChartDataStatus dataStatus = result.getDataStatus();
					String errMsg;

					// Each of the four listed statuses has its own text; any other status falls to
					// the generic filter no-data text.
					switch (dataStatus) {
					case NO_MONITORING_IN_TIME_FRAME:
						errMsg = getMessage("err.no.monitoring.in.timeframe");
						break;
					case CHART_TIME_FRAME_IN_FUTURE:
						errMsg = getMessage("err.future.timeframe");
						break;
					case TIME_FRAME_NOT_PUBLISHED:
						errMsg = getMessage("err.timeframe.not.published");
						break;
					case TIME_FRAME_NOT_COMPLETE:
						errMsg = getMessage("err.timeframe.not.complete");
						break;
					default:
						errMsg = getMessage("err.filter.no.data");
					}
					modelMap.put("err", errMsg);

				} else {
					/* When there is no data available for a category dimension
					 * give an appropriate error message based on the type of chart and type of database
					 */

					// translate to normalized data dimension for determining error message
					NormalizedDataDimension dataDimension = null;
					// Maps the chart type id to a normalized dimension so that one message
					// template covers both families; for example, trend TOP_FILES and detail FILE
					// or TIMESLICE_FILE all map to FILE. Types with no mapping leave dataDimension
					// null and fall to the status messages.
					int chartType = chartProperties.getDataDimensionChartType().getId();
					if (chartProperties.getChartFamily() == DataDimensionChartFamily.TREND) {
						if (chartType == TrendChart.TOP_OBJECTS.getId()) {
							dataDimension = NormalizedDataDimension.OBJECT;
						} else if (chartType == TrendChart.TOP_FILES.getId()) {
							dataDimension = NormalizedDataDimension.FILE;
						} else if (chartType == TrendChart.TOP_PLANS.getId()) {
							dataDimension = NormalizedDataDimension.PLAN;
						} else if (chartType == TrendChart.TOP_OPERATIONS.getId()) {
							dataDimension = NormalizedDataDimension.OPERATION;
						} else if (chartType == TrendChart.TOP_WAIT_INSTRUMENTS.getId()) {
							dataDimension = NormalizedDataDimension.WAIT_INSTRUMENT;
						}
					} else {
						DetailChart detailChart = DetailChart.fromInt(chartType);
						switch (detailChart) {
						case OBJECT:
						case TIMESLICE_OBJECT:
							dataDimension = NormalizedDataDimension.OBJECT;
							break;
						case FILE:
						case TIMESLICE_FILE:
							dataDimension = NormalizedDataDimension.FILE;
							break;
						case PLAN:
						case TIMESLICE_PLAN:
							dataDimension = NormalizedDataDimension.PLAN;
							break;
						case OPERATION:
						case TIMESLICE_OPERATION:
							dataDimension = NormalizedDataDimension.OPERATION;
							break;
						case WAIT_INSTRUMENT:
						case TIMESLICE_WAIT_INSTRUMENT:
							dataDimension = NormalizedDataDimension.WAIT_INSTRUMENT;
							break;
						default:
						}
					}

					// The generic text names the dimension. For MYSQL and MARIADB databases it is
					// then replaced by a database-specific text for the wait instrument,
					// operation, object and file dimensions, while PLAN keeps the generic text.
					if (dataDimension != null) {
						modelMap.put("err",
								getMessage("err.dimension.chart.no.data", new String[] {dataDimension.getName()}));

						// is there a specific err msg for MySQL and MariaDB
						if (chartProperties.getDatabase().getDatabaseType() == DatabaseType.MYSQL) {
							switch (dataDimension) {
							case WAIT_INSTRUMENT:
							case OPERATION:
								modelMap.put("err", getMessage("err.dimension.chart.no.data.mysql.wait.or.ops"));
								break;
							case OBJECT:
							case FILE:
								modelMap.put("err", getMessage("err.dimension.chart.no.data.mysql.object.or.files"));
								break;
							default:
								break;
							}
						}
						if (chartProperties.getDatabase().getDatabaseType() == DatabaseType.MARIADB) {
							switch (dataDimension) {
							case WAIT_INSTRUMENT:
							case OPERATION:
								modelMap.put("err", getMessage("err.dimension.chart.no.data.mariadb.wait.or.ops"));
								break;
							case OBJECT:
							case FILE:
								modelMap.put("err", getMessage("err.dimension.chart.no.data.mariadb.object.or.files"));
								break;
							default:
								break;
							}
						}
					} else {
						String errMsg;
						ChartDataStatus dataStatus = result.getDataStatus();

						// Same status-to-message mapping as the bc branch, except that the last
						// case checks SQL exclusion instead of using the filter no-data text.
						if (dataStatus == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
							errMsg = getMessage("err.no.monitoring.in.timeframe");
						} else if (dataStatus == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE) {
							errMsg = getMessage("err.future.timeframe");
						} else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
							errMsg = getMessage("err.timeframe.not.published");
						} else if (dataStatus == ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
							errMsg = getMessage("err.timeframe.not.complete");
						} else {
							// db is null when no database id was given, so the exclusion variant
							// of the message is only possible for a known database.
							if (db!=null && chartMaybeAffectedBySqlExclusion(db, request)) {
								errMsg = getMessage("err.day.time.chart.no.data.or.all.excluded",
										new Object[] {db.getId()});
							} else {
								errMsg = getMessage("err.day.time.chart.no.data");
							}
						}

						modelMap.put("err", errMsg);
					}
				}
			}
		} catch (Exception e) {
			throw e; // let the caller do the logging, which in this case is different in each method.
		}

		return result;
	}

	/**
	 * Returns true if the chart type, chart family and blocking chart filter 
	 * require anomaly detection data.
	 * 
	 * @param chartType - the detail or trend chart type ID
	 * @param chartFamily - The chart family ID
	 * @param blockingChartFilter - The blocking chart filter
	 * @return True if the chart type, chart family and blocking chart filter 
	 * require anomaly detection data
	 */
	private boolean showAnomalyChart(String chartType, String chartFamily, BlockingChartFilter blockingChartFilter) {
		// Blocking charts never get the anomaly chart. chart_family and chart_type are parsed with
		// -1 passed as the fallback value, and the type must be one of seventeen dimension charts:
		// the TOP_ trend charts below, or their TIMESLICE_ detail counterparts.
		if (blockingChartFilter.isBlockingChart()) {
			return false;
		}
		final int chartFamilyInt = StringUtils.stringToInt(chartFamily, -1);
		if (chartFamilyInt == DataDimensionChartFamily.TREND.getId()) {
			final int chartTypeInt = StringUtils.stringToInt(chartType, -1);
			return chartTypeInt == TrendChart.TOP_SQL.getId() ||
				   chartTypeInt == TrendChart.TOP_WAITS.getId() ||
				   chartTypeInt == TrendChart.TOP_PROGRAMS.getId() ||
				   chartTypeInt == TrendChart.TOP_DATABASES.getId() ||
				   chartTypeInt == TrendChart.TOP_MACHINES.getId() ||
				   chartTypeInt == TrendChart.TOP_DBUSERS.getId() ||
				   chartTypeInt == TrendChart.TOP_OSUSERS.getId() ||
				   chartTypeInt == TrendChart.TOP_FILES.getId() ||
				   chartTypeInt == TrendChart.TOP_DRIVES.getId() ||
				   chartTypeInt == TrendChart.TOP_PLANS.getId() ||
				   chartTypeInt == TrendChart.TOP_OBJECTS.getId() ||
				   chartTypeInt == TrendChart.TOP_MODULES.getId() ||
				   chartTypeInt == TrendChart.TOP_ACTIONS.getId() ||
				   chartTypeInt == TrendChart.TOP_PARTITIONS.getId() ||
				   chartTypeInt == TrendChart.TOP_PROCEDURES.getId() ||
				   chartTypeInt == TrendChart.TOP_OPERATIONS.getId() ||
				   chartTypeInt == TrendChart.TOP_WAIT_INSTRUMENTS.getId();
		}	
		if (chartFamilyInt == DataDimensionChartFamily.DETAIL.getId()) {
			final int chartTypeInt = StringUtils.stringToInt(chartType, -1);
			return chartTypeInt == DetailChart.TIMESLICE_SQL.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_WAIT.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_PROGRAM.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_DATABASE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_MACHINE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_DBUSER.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_OSUSER.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_FILE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_DRIVE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_PLAN.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_OBJECT.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_MODULE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_ACTION.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_PARTITION.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_PROCEDURE.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_OPERATION.getId() ||
				   chartTypeInt == DetailChart.TIMESLICE_WAIT_INSTRUMENT.getId();
		}
		return false;
	}

	/**
	 * Generate the anomaly detection chart (if applicable) and use model map to pass one and all
	 * necessary information to generate the chart.
	 *
	 * @param modelMap - The model map that is passed to the JSP
	 * @param repository - The repository services
	 * @param chartProperties - The chart properties of the chart being displayed
	 * @param db - The monitored database
	 */
	private void generateAnomalyChart(Map<String, Object> modelMap, Repository repository,
		DataDimensionChartProperties chartProperties, MonitoredDatabase db) throws IgniteSecurityException {
		
		// When no anomaly chart can be drawn for the database, there are two outcomes. With no
		// database, or when AnomalyDataUtils reports anomaly detection is not in use, the view is
		// told to skip it. Otherwise the feature is in use but off for this database, and a
		// warning naming the database id is shown.
		if (db == null || !isAnomalyDetectionEnabled(db.getId())) {
			// No anomaly chart when anomaly detection is not enabled for this database
			if (db == null || !AnomalyDataUtils.isUsingAnomalyDetection(this.parameterService)) {
				modelMap.put("skipAnomalyDetection", Boolean.TRUE);
			} else {
				// Anomaly detection is enabled in IWC, but not enabled for this database
				addAnomalyWarning(modelMap, "anomaly.detection.off", new Object[] {db.getId().toString()});
			}
			return;
		}
		
		// Normal bars are shown unless a value stored under includeAnomalyNormalBars parses to
		// false; Boolean.parseBoolean gives true only for "true" in any letter case, so any other
		// stored text hides them.
		boolean showAnomalyNormalBars = true;
		if (modelMap.get("includeAnomalyNormalBars") != null) {
			showAnomalyNormalBars = Boolean.parseBoolean((String) modelMap.get("includeAnomalyNormalBars"));
		}

		// A null anomaly property set means no anomaly chart; the only warning then is for a
		// TIMESLICE detail chart whose interval is not one hour.
		DataDimensionChartProperties anomalyChartProperties = getAnomalyChartProperties(repository, chartProperties, showAnomalyNormalBars);
		if (anomalyChartProperties == null) {
			if (chartProperties instanceof DetailChartProperties) {
				// Warn when a time slice chart does not use the one hour interval
				TimeSliceInterval interval = ((DetailChartProperties)chartProperties).getInterval();
				if (chartProperties.getCategoryDimension() == DataDimension.TIMESLICE && !interval.isIntervalOneHour()) {
					addAnomalyWarning(modelMap, "anomaly.detection.invalid.interval");
				}
			}
			return;
		}

    	ChartAttributes attrs = anomalyChartProperties.getChartAttributes();
		if (attrs != null) {
			attrs.setShowTitle( false );
		}

		try {
			DataDimensionChartResult result = chartServices.generateDataDimensionChart(anomalyChartProperties);
			logger.debug("\t-- generated chart id is {}", result.getId());

			if (result.getChartHasData()) {
				modelMap.put("anomalyChartResult", result);
				// Set chart start position and chart width
				int dataAreaX = (int) result.getDataAreaX();
				dataAreaX += 40;
				int dataAreaWidth = (int) result.getDataAreaWidth();
				modelMap.put("anomalyChartStart", dataAreaX);
				modelMap.put("anomalyChartWidth", dataAreaWidth);
			} else {
				// When the anomaly chart has no data, the no-predictions warning is shown only if
				// there are no predictions and monitoring is not RUNNING; any other combination
				// shows the no-data warning with minTrainingDays as its argument.
				boolean hasPrediction = anomalyService.hasAnomalyPredictions(chartProperties.getDatabase().getId());
				boolean isStopped = db.getMonitorStatus() != MonitorStatus.RUNNING;
				if (!hasPrediction && isStopped) {
					addAnomalyWarning(modelMap, "anomaly.detection.no.predictions");
				} else {
					addAnomalyWarning(modelMap, "anomaly.detection.no.data",
						new Object[] {minTrainingDays});
				}
			}
		} catch (Exception e) {
			// Show a generic anomaly warning and log the error
			addAnomalyWarning(modelMap, "anomaly.detection.error");
			logger.error("Error with Anomaly Detection Chart: {}", e.getMessage(), e);
		}
	}

	/**
	 * Add an anomaly detection warning to model map. This will be displayed below chart in tab chart
	 *
	 * @param modelMap - The model map currently being used
	 * @param messageKey - The message key in the messages properties file. For ex anomaly.detection.no.predictions
	 */
	private void addAnomalyWarning(Map<String, Object> modelMap, String messageKey) {
		// Delegates with null args, which selects the getMessage overload without arguments.
		addAnomalyWarning(modelMap, messageKey, null);
	}

	/**
	 * Add an anomaly detection warning to model map. This will be displayed below chart in tab chart
	 *
	 * @param modelMap - The model map currently being used
	 * @param messageKey - The message key in the messages properties file. For ex anomaly.detection.no.data
	 * @param args - Object String value to be appended to anomaly.detection.xxx message key
	 */
	private void addAnomalyWarning(Map<String, Object> modelMap, String messageKey, Object[] args) {
		String message;
		if (args == null) {
			message = getMessage(messageKey);
		} else {
			message = getMessage(messageKey, args);
		}
		// Stored under one key, so a later warning in the same request replaces an earlier one.
		modelMap.put("anomalyDetectionWarning", message);
	}


	/*
	 * If there is a group by slicer or legend dropdown, add the list information to the model map.
	 *
	 */
	private void setChartLists(Map<String,Object> modelMap, DataDimensionChartResult result,
			DataDimensionChartProperties chartProperties) {
		// Trend charts get a chart-type dropdown list. Detail charts with data whose category or
		// series dimension is SQL get a SQL filter dropdown filled from the matching parameter
		// list, with the category list used when both are SQL.
		final String parameterLabel = "Filter on this Query:";
		ChartTypeData[] chartTypeData = null;
		if (chartProperties.getChartFamily() == DataDimensionChartFamily.TREND) {
			chartTypeData = prepareTrendChartList(modelMap, result, chartProperties);
		} else {
			if ( result.getChartHasData() &&
					( chartProperties.getCategoryDimension() == DataDimension.SQL
							|| chartProperties.getSeriesDimension() == DataDimension.SQL )) {
				List parameters;
				if ( chartProperties.getCategoryDimension() == DataDimension.SQL ) {
					parameters = result.getCategoryParameters();
				} else {
					parameters = result.getSeriesParameters();
				}
				modelMap.put("chartParametersName", "sqlParameter");
				modelMap.put("chartParametersJSCall", "filterOnSqlFromDropdown");
				modelMap.put("chartParameters", parameters);
				modelMap.put("parameterChartLabel", parameterLabel);
				modelMap.put("paramType", "sql");
			}
		}
		// chartList is set only when prepareTrendChartList returned a list; detail charts never
		// set it.
		if (chartTypeData != null) {
			modelMap.put("chartList", chartTypeData);
		}
	}

	/**
	 * Each early return leaves anomalyStatus unset. The status is looked up only for a detail
	 * chart with data, anomaly detection on for the database, a supported category dimension and a
	 * one-hour time slice interval.
	 */
	private void setAnomalyWarning(Integer dbId, Map<String,Object> modelMap, DataDimensionChartResult result,
			DataDimensionChartProperties chartProperties) {
		if (!isAnomalyDetectionEnabled(dbId)) {
			return;  // disable for databases that do not have AD enabled
		}
		if (!result.getChartHasData()) {
			return;  // disable if there is no data in the chart
		}
		if (chartProperties.getChartFamily()!=DataDimensionChartFamily.DETAIL) {
			return;  // show only for detail charts
		}
		DataDimension category = chartProperties.getCategoryDimension();
		// The same dimensions as the detail list in showAnomalyChart, plus SESSION.
		boolean showWarning = 
				category==DataDimension.SQL ||
				category==DataDimension.WAIT ||
				category==DataDimension.PROGRAM ||
				category==DataDimension.DATABASE ||
				category==DataDimension.MACHINE ||
				category==DataDimension.DBUSER ||
				category==DataDimension.OSUSER ||
				category==DataDimension.FILE ||
				category==DataDimension.DRIVE ||
				category==DataDimension.PLAN ||
				category==DataDimension.OBJECT ||
				category==DataDimension.SESSION ||
				category==DataDimension.MODULE ||
				category==DataDimension.ACTION ||
				category==DataDimension.PARTITION ||
				category==DataDimension.PROCEDURE ||
				category==DataDimension.OPERATION ||
				category==DataDimension.WAIT_INSTRUMENT;
		if (!showWarning) {
			return;  // disable if this category dimension doesn't support AD
		}
		if (chartProperties instanceof DetailChartProperties) {
			TimeSliceInterval interval = ((DetailChartProperties) chartProperties).getInterval();
			if (interval!=TimeSliceInterval.ONE_HOUR) {
				return;  // disable if this is not one hour time slice interval
			}
		} else {
			return;  // disable if these are not detail chart properties
		}
		
		AnomalyAlarmLevel alarmLevel = anomalyService.getAnomalyHourlyStatus(dbId,
				chartProperties.getStartTime(), chartProperties.getEndTime());
		// UNKNOWN is not stored, so the view sees anomalyStatus only for a known alarm level.
		if (alarmLevel != AnomalyAlarmLevel.UNKNOWN) {
			modelMap.put("anomalyStatus", alarmLevel);
		}
   	}

	/**
	 * A null id gives false without reading any parameter; otherwise the per-database
	 * ANOMALY_DETECTION_ENABLED parameter decides.
	 */
	private boolean isAnomalyDetectionEnabled(Integer dbId) {
		if (dbId != null) {
			return getIgniteParameterService()
					.getDatabaseParameterValue(dbId, Parameter.ANOMALY_DETECTION_ENABLED).getBoolean();
		}
		return false;
	}

	/* Returns the trend chart type list data.
	 *
	 */
	private ChartTypeData[] prepareTrendChartList(Map<String,Object> modelMap, DataDimensionChartResult result,
			DataDimensionChartProperties chartProperties) {
		// Casts to TrendChartProperties, so it must be called only for the TREND family, as
		// setChartLists does. SQL charts get their list from prepareSqlDimensionTrendChartList.
		// Each other listed dimension gets a two-entry list pairing its TOP_ chart ("Total Wait")
		// with its distribution chart ("Typical Day"), the same whichever of the pair is shown.
		// Unlisted types return null, so no dropdown appears.
		ChartTypeData[] trendChartTypeData = null;
		final String totalWait = "Total Wait";
		final String typicalDay = "Typical Day";
		final TrendChart trendChartType = ((TrendChartProperties)chartProperties).getTrendChartType(); 

		if (trendChartType == TrendChart.TOP_SQL
				|| trendChartType == TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE
				|| trendChartType == TrendChart.TOP_SQL_AVERAGE ) {
			trendChartTypeData = prepareSqlDimensionTrendChartList(chartProperties);
		} else {
			trendChartTypeData = new ChartTypeData[2];

			if (trendChartType == TrendChart.TOP_WAITS
					|| trendChartType == TrendChart.WAIT_DISTRIBUTION_FOR_INSTANCE) {
				// Only the wait pair also adds a parameter dropdown, through
				// addParameters2WaitDimensionModel.
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_WAITS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.WAIT_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);
				// add the wait parameters for the group by list
				addParameters2WaitDimensionModel(modelMap, result);

			} else if (trendChartType == TrendChart.TOP_PROGRAMS
					|| trendChartType == TrendChart.PROGRAM_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_PROGRAMS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.PROGRAM_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_DATABASES
					|| trendChartType == TrendChart.DATABASES_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_DATABASES.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.DATABASES_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_MACHINES
					|| trendChartType == TrendChart.MACHINE_DISTRIBUTION_FOR_INSTANCE ) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_MACHINES.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.MACHINE_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_OPERATIONS
					|| trendChartType == TrendChart.OPERATION_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_OPERATIONS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.OPERATION_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_WAIT_INSTRUMENTS
					|| trendChartType == TrendChart.WAIT_INSTRUMENT_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_WAIT_INSTRUMENTS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.WAIT_INSTRUMENT_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_DBUSERS
					|| trendChartType == TrendChart.DBUSERS_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_DBUSERS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.DBUSERS_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_OBJECTS
					|| trendChartType == TrendChart.OBJECTS_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_OBJECTS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.OBJECTS_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_FILES
					|| trendChartType == TrendChart.FILES_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_FILES.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.FILES_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_OSUSERS
					|| trendChartType == TrendChart.OSUSERS_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_OSUSERS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.OSUSERS_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_PARTITIONS
					|| trendChartType == TrendChart.PARTITIONS_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_PARTITIONS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.PARTITIONS_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_PLANS
					|| trendChartType == TrendChart.PLANS_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_PLANS.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.PLANS_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);

			} else if (trendChartType == TrendChart.TOP_PROCEDURES
					|| trendChartType == TrendChart.PROCEDURES_DISTRIBUTION_FOR_INSTANCE) {
				trendChartTypeData[0] = new ChartTypeData(TrendChart.TOP_PROCEDURES.getId(), totalWait);
				trendChartTypeData[1] = new ChartTypeData(TrendChart.PROCEDURES_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);
			
			} else {
				trendChartTypeData = null;
			}
		}
		return trendChartTypeData;
	}

	/**
	 * When statistics are collected the list has three entries with Average Wait in the middle;
	 * otherwise it has two. Index 0 is always Total Wait for TOP_SQL, filled after the branch so
	 * that both sizes share it.
	 */
	private ChartTypeData[] prepareSqlDimensionTrendChartList(DataDimensionChartProperties chartProperties) {
		ChartTypeData[] chartData;
		final String totalWait = "Total Wait";
		final String averageWait = "Average Wait";
		final String typicalDay = "Typical Day";
		// check if stats are collected and add right number to list.
		if ( chartProperties.getDatabase().isStatisticsCollected() ) {
			// need info on all three trend charts for dropdown list menu
			chartData = new ChartTypeData[3];
			chartData[1] = new ChartTypeData(TrendChart.TOP_SQL_AVERAGE.getId(), averageWait);
			chartData[2] = new ChartTypeData(TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);
		} else {
			chartData = new ChartTypeData[2];
			chartData[1] = new ChartTypeData(TrendChart.SQL_DISTRIBUTION_FOR_INSTANCE.getId(), typicalDay);
		}
		chartData[0] = new ChartTypeData(TrendChart.TOP_SQL.getId(), totalWait);
		return chartData;
	}
	

	/**
	 * Nothing is added when modelMap is null or the chart has no data. Otherwise the dropdown
	 * lists the result's series parameters and records the TOP_SQLS_FOR_WAIT id, obtained through
	 * toInt, as paramChartType.
	 */
	private void addParameters2WaitDimensionModel(Map<String,Object> modelMap, DataDimensionChartResult result) {
		List parameters;

		if (modelMap != null && result.getChartHasData()) {
			parameters = result.getSeriesParameters();
			modelMap.put("chartParametersName", "chartParameter");
			modelMap.put("chartParametersJSCall", "chartParameterChange");
			modelMap.put("chartParameters", parameters);
			modelMap.put("parameterChartLabel", "View Top SQLs for Wait:");
			modelMap.put("paramType", "wait");
			modelMap.put("paramChartType", String.valueOf(TrendChart.TOP_SQLS_FOR_WAIT.toInt()));
		}
	}

	/**
	 * Only charts with data get an info message: wait instrument and operation charts in either
	 * family, with the trend and detail variants sharing the same two message keys. Every other
	 * type leaves dimensionInfoMessage unset.
	 */
	private void setInfoMessage(Map<String, Object> modelMap, DataDimensionChartResult result,
			DataDimensionChartProperties chartProperties) {
		if (result.getChartHasData()) {
			// Add info messages for wait instrument and operation charts
			if (chartProperties.getChartFamily() == DataDimensionChartFamily.TREND) {
				final TrendChart trendChartType = ((TrendChartProperties)chartProperties).getTrendChartType();
				if (trendChartType == TrendChart.TOP_WAIT_INSTRUMENTS) {
					modelMap.put("dimensionInfoMessage", getMessage("database.mysql.wait.instruments.info.message"));
				} else if (trendChartType == TrendChart.TOP_OPERATIONS) {
					modelMap.put("dimensionInfoMessage", getMessage("database.mysql.operations.info.message"));
				}
			} else if (chartProperties.getChartFamily() == DataDimensionChartFamily.DETAIL) {
				final DetailChart detailChartType = ((DetailChartProperties)chartProperties).getDetailChartType();
				if (detailChartType == DetailChart.WAIT_INSTRUMENT
					|| detailChartType == DetailChart.TIMESLICE_WAIT_INSTRUMENT) {
					modelMap.put("dimensionInfoMessage", getMessage("database.mysql.wait.instruments.info.message"));
				} else if (detailChartType == DetailChart.OPERATION
					|| detailChartType == DetailChart.TIMESLICE_OPERATION) {
					modelMap.put("dimensionInfoMessage", getMessage("database.mysql.operations.info.message"));
				}
			}
		}
	}

}
