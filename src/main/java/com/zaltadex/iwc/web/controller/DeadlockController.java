/*
 * Serves the deadlock page for one monitored database. An authenticated request either switches
 * deadlock polling on (action "1") and answers with a plain text line, or builds the "deadlocks"
 * view model. For the view, it checks that the database supports deadlocks and that polling is
 * enabled; when polling is off, users with repository-admin or monitoring-manage rights are
 * offered an enable dialog. It then asks DeadlockDataService for trend or detail chart data,
 * chosen by the chart family id. It moves the list time window to the chart's own start and end
 * when the chart carries them, and loads the deadlock list and its size limit. Any exception is
 * logged at debug level and its HTML-escaped text is put under "err" in the same view.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartDataStatus;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.data.CategoryChartData;
import com.zaltadex.iwc.charts.data.DataDimensionChartData;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.charts.DeadlockTrendCharts;
import com.zaltadex.iwc.deadlock.service.DeadlockDataService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Relies on the inherited repository, parameter service, logger and model-map helpers;
 * deadlockDataService must be injected through its setter before requests arrive.
 */
public class DeadlockController extends AbstractRepoController {

   private DeadlockDataService deadlockDataService;

   /**
    * Value of the "action" request parameter that asks to turn deadlock polling on; it is compared
    * exactly and case-sensitively.
    */
   private static final String ENABLE_DEADLOCK_ACTION = "1";

   /**
    * @param deadlockDataService the deadlockDataService to set
    */
   public void setDeadlockDataService(DeadlockDataService deadlockDataService) {
      this.deadlockDataService = deadlockDataService;
   }

   @Override
   public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
      if (!SecurityUtils.isAuthenticated()) {
         return null;
      }

      Integer dbId = getDatabaseId(request, "db_id");
      String startTime = request.getParameter("startTime");
      String endTime = request.getParameter("endTime");
      String chartSize = request.getParameter("cs");
      String customTime = request.getParameter("customTime");
      String timeRange = request.getParameter("ts");
      String subTimeRange = request.getParameter("subTs");
      String chartFamilyId = request.getParameter("chart_family");
      String breadcrumbOrder = request.getParameter("bc");

      if (logger.isDebugEnabled()) {
         logger.debug("from: {} to {}", startTime, endTime);
         logger.debug("dbId: {}", dbId);
         // Converting the millisecond strings to Date shows them as readable times in the log; the
         // same strings are parsed again below for the chart work.
         logger.debug("resourcesStartTime: {}", new Date(Long.parseLong(startTime)));
         logger.debug("resourcesEndTime: {}", new Date(Long.parseLong(endTime)));
         logger.debug("customTime: {}", customTime);
         logger.debug("timeSliceInterval: {}", timeRange);
         logger.debug("subTimeSliceInterval: {}", subTimeRange);
         logger.debug("chartFamilyId: {}", chartFamilyId);
         logger.debug("breadCrumbOrder: {}", breadcrumbOrder);
         logger.debug("chartSize: {}", chartSize);
      }

      // The model map is created before the try block so the catch block can still put an error
      // into it and return the same view.
      Map<String, Object> modelMap = getModelMap(request, response);

      try {
         Repository repo = getRepository();
         String action = request.getParameter("action");

         // With db_id -1 the request targets the repository-wide parameter; any other id targets
         // that one database.
         if (action != null && actionsEqual(action, ENABLE_DEADLOCK_ACTION)) {//Enable deadlock collection for one database or (dbId -1) for all
            if (dbId != null) {
               boolean enableForAll = dbId == -1;
               boolean hasRepoAuthority = getRepository().getIsRepositoryAdministrator();
               // For the all-databases case only the repository role counts, so the database
               // lookup is skipped for the -1 id.
               boolean hasDbAuthority = enableForAll ? false : repo.getDatabaseById(dbId).getUserCanManageMonitoring();

               if (hasRepoAuthority || hasDbAuthority) {
                  if (enableForAll && hasRepoAuthority) {// Only a repository administrator may enable it for all databases.
                     parameterService.updateRepositoryParameterValue(Parameter.DEADLOCK_POLL_ENABLED, new ParameterValue(true));
                  } else {
                     // Because hasDbAuthority is false for -1, this branch only ever receives a
                     // real database id, whether the caller is a database manager or a repository
                     // admin naming one database.
                     parameterService.updateDatabaseParameterValue(dbId, Parameter.DEADLOCK_POLL_ENABLED, new ParameterValue(true));
                  }

                  // The caller receives this plain text body, not a view; returning null
                  // afterwards tells the dispatcher that the response is already written.
                  String result = "success|99update success";
                  response.setCharacterEncoding("UTF-8");
                  PrintWriter out = response.getWriter();
                  out.write(result);
                  out.flush();
                  return null;

               } else {
                  // Both exceptions are caught below and shown as escaped error text in the
                  // deadlocks view, not as an HTTP error status.
                  throw new Exception("User does not have authority to perform this action");
               }

            } else {
               throw new Exception("Invalid request");
            }
         }

         modelMap.put("databaseId", dbId);

         // A null result is treated the same as a database that does not support deadlocks.
         MonitoredDatabase monitoredDatabase = getMonitoredDatabase(repo, dbId);

         boolean deadlockSupported = false;
         if (monitoredDatabase != null) {
            deadlockSupported = monitoredDatabase.isDeadlockSupported();
         }

         if (!deadlockSupported) {
            modelMap.put("err", "Deadlocks are not supported for this monitored database.");
            return new ModelAndView("deadlocks", "model", modelMap);

         } else {
            boolean isRepoAdmin = getRepository().getIsRepositoryAdministrator();
            // Either role makes the disabled message offer the enable dialog; the enable-all
            // choice also needs the repository role.
            boolean isDbAdmin = repo.getDatabaseById(dbId).getUserCanManageMonitoring();

            // Parameters
            ParameterValue deadlockEnabled = parameterService.getDatabaseParameterValue(dbId, Parameter.DEADLOCK_POLL_ENABLED);
            // The database-level value governs this page; the repository-level value only decides
            // whether the enable-all choice is still worth showing.
            ParameterValue enableForAllDbs = parameterService.getRepositoryParameterValue(Parameter.DEADLOCK_POLL_ENABLED);

            if (!deadlockEnabled.getBoolean()) {
               // The message is HTML and is stored under err as a StringBuilder, so the view
               // renders its toString; the button link calls a page-side showDeadlockDialog
               // function.
               StringBuilder messageForUser = new StringBuilder();
               messageForUser.append("Deadlock collection is currently disabled for this SQL Server instance.");
               messageForUser.append("<br><br>&nbsp;")
                             .append("If you enable deadlock collection, DPA shows you when deadlocks occur and provides valuable information to diagnose and minimize deadlocks.");
               if (isRepoAdmin || isDbAdmin) {
                  modelMap.put("deadlockCollectionDialog", Boolean.TRUE);
                  if (!enableForAllDbs.getBoolean() && isRepoAdmin) {
                     modelMap.put("showEnableAll", Boolean.TRUE);
                  }
                  messageForUser.append("<br><br>&nbsp;")
                                .append("<a href='javascript:showDeadlockDialog();' ")
                                .append("class='btn btn-primary'>Enable Deadlock Collection</a>");
               } else {
                  messageForUser.append("<br><br>&nbsp;")
                                .append("Contact your DPA Administrator about enabling this feature.");
               }

               modelMap.put("err", messageForUser);
               return new ModelAndView("deadlocks", "model", modelMap);
            }

            // Variables needed to display charts and chart tables
            long resourcesStartTime = Long.parseLong(startTime);
            long resourcesEndTime = Long.parseLong(endTime);
            // Any cs value other than "1", including a missing one, gives the small chart.
            ChartSize size = "1".equals(chartSize) ? ChartSize.LARGE : ChartSize.SMALL;

            DeadlockTrendCharts chartData = null;

            // chart_family must parse as an integer, otherwise NumberFormatException is caught
            // below and shown as the error. Family ids other than trend or detail leave chartData
            // null, which marks the chart as not supported but still loads the list.
            if (Integer.parseInt(chartFamilyId) == DataDimensionChartFamily.TREND.getId()) {
               chartData =
                  deadlockDataService.getDeadlockTrendCharts(monitoredDatabase, resourcesStartTime, resourcesEndTime, customTime, size);
            } else if (Integer.parseInt(chartFamilyId) == DataDimensionChartFamily.DETAIL.getId()) {
               // The detail family also passes the time slice, the sub-slice and the breadcrumb
               // order, so the service can choose which part of the range to show.
               chartData =
                  deadlockDataService.getDeadlockDetailCharts(repo,
                                                              monitoredDatabase,
                                                              resourcesStartTime,
                                                              resourcesEndTime,
                                                              customTime,
                                                              timeRange,
                                                              subTimeRange,
                                                              breadcrumbOrder,
                                                              size);
            }

            if (chartData != null) {

               DataDimensionChartResult chartResult = chartData.getDeadlockCountChartResult();

               String chartImageHeight = null;
               // With data, the image height comes from the chart itself; without data, a fixed
               // height of 200 is used.
               if (chartResult.getChartHasData()) {
                  chartImageHeight = String.valueOf(chartResult.getImageHeight());
                  modelMap.put("chartResult", chartResult);
               } else {
                  logger.debug("The chart result has no data.");
                  chartImageHeight = "200";
                  String errorMessage = "";
                  ChartDataStatus chartDataStatus = chartResult.getDataStatus();
                  // Each known status maps to its own message key; any other status falls back to
                  // the generic no-data message that an empty list also uses.
                  if (chartDataStatus == ChartDataStatus.NO_MONITORING_IN_TIME_FRAME) {
                     errorMessage = getMessage("err.no.monitoring.in.timeframe");
                  } else if (chartDataStatus == ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE) {
                     errorMessage = getMessage("err.future.timeframe");
                  } else if (chartDataStatus == ChartDataStatus.TIME_FRAME_NOT_PUBLISHED) {
                     errorMessage = getMessage("err.timeframe.not.published");
                  } else if (chartDataStatus == ChartDataStatus.TIME_FRAME_NOT_COMPLETE) {
                     errorMessage = getMessage("err.timeframe.not.complete");
                  } else {
                     errorMessage = getMessage("err.deadlock.chart.no.data");
                  }
                  modelMap.put("err", errorMessage);
               }
               modelMap.put("chartImageHeight", chartImageHeight);

               CategoryChartData categoryChartData = chartResult.getChartData();
               // Only data-dimension chart data carries its own window. When it does, the list
               // below is fetched for that window rather than the request's, so the table and the
               // chart cover the same span.
               if (categoryChartData instanceof DataDimensionChartData) {
                  DataDimensionChartData dataDimensionChartData = (DataDimensionChartData) categoryChartData;
                  resourcesStartTime = dataDimensionChartData.getStartTime();
                  resourcesEndTime = dataDimensionChartData.getEndTime();
               }
            } else {
               modelMap.put("chartNotSupported", Boolean.TRUE);
            }

            // An empty list overwrites any chart status message under err with the generic no-data
            // message.
            Collection<?> deadlocks =
               deadlockDataService.getDeadlockList(monitoredDatabase, resourcesStartTime, resourcesEndTime).getDeadlocks();
            if (deadlocks.isEmpty()) {
               modelMap.put("err", getMessage("err.deadlock.chart.no.data"));
            }

            modelMap.put("deadlocks", deadlocks);

            // The limit goes into the model only when the list has reached it; for example, a
            // limit of 50 with 50 rows returned sets listLimit, while 49 rows leaves it unset.
            Integer listLimit = getDeadlockListLimit(monitoredDatabase);

            if (listLimit != null && deadlocks.size() >= listLimit.intValue()) {
               modelMap.put("listLimit", listLimit);
            }
         }
      } catch (Exception e) {
         logger.debug("Deadlock List/Chart Exception", e);
         // The exception text is HTML-escaped because err can be rendered as markup, as the
         // disabled-collection message above shows.
         modelMap.put("err", HtmlUtils.htmlEscape(e.toString()));
      }
      return new ModelAndView("deadlocks", "model", modelMap);
   }

   /**
    * Reads the per-database list size parameter; returns null when no database is known, which
    * turns the limit check off.
    */
   private Integer getDeadlockListLimit(MonitoredDatabase monitoredDatabase) {
      if (monitoredDatabase != null) {
         Integer dbId = monitoredDatabase.getId();
         return getIgniteParameterService().getDatabaseParameterValue(dbId, Parameter.DEADLOCK_LIST_SIZE).getInteger();
      } else {
         return null;
      }
   }

   /**
    * A null or empty action never matches; otherwise the comparison is exact and case-sensitive.
    */
   private boolean actionsEqual(String action, String actionConstant) {
      return StringUtils.isNotEmpty(action) && action.equals(actionConstant);
   }
}
