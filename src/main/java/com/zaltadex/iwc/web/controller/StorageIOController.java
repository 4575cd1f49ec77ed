/*
 * Serves the storage I/O page for one monitored database. handleRequest reads the request
 * parameters, finds the repository and then either a database group or a single database, and
 * settles the time-slice interval. It then builds a breadcrumb trail and fills a model for the
 * "storageIo" view, or for the "error" view when a lookup or parse fails. Action "1" returns early
 * with a plain-text answer on whether a requested slice exists, using isValidTime and
 * IsValidTimeView. The user session holds the current time-slice interval, which this code reads
 * and may overwrite, and a cookie mirrors any change. Request values use "!99" to join a label
 * with its millisecond value and ";99" to join list items.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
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
import com.zaltadex.iwc.web.data.TabChartData;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.supertab.SuperTabInfo;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Spring calls handleRequest once per request. Both injected services must be set through the
 * setters before the first request, because handleRequest calls methods on both of them.
 */
public class StorageIOController extends AbstractRepoController {

   /**
    * Put in lastTime when a whole day or range is shown rather than one slice; it is also the
    * starting value of isUnpublishedTimeSlice in the action 2 time path.
    */
   private static final String ALL_TIMESLICES = "-1";
   /**
    * Assigned to formattedTime when the requested time label matches none of the day's slices.
    */
   private static final String NO_TIMESLICE_FOUND = "-999";
   /**
    * Values of the "action" request parameter. A missing or blank action is treated as this one.
    * For actions 2 to 6 a ts parameter is used for the current request only and does not change
    * the session interval.
    */
   private static final String    PI_ACTION = "0";
   private static final String CHECK_TIMESLICE_VALID_ACTION = "1";
   private static final String LIMITED_PI_ACTION = "2";
   private static final String TIMESLICE_DRILL_DOWN_ACTION = "3";
   private static final String TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION = "4";
   private static final String TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION = "5";
   private static final String LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION = "6";

   /**
    * One stateless instance serves all requests; it writes only what it finds in the model passed
    * to render.
    */
   private final IsValidTimeView isValidTimeView = new IsValidTimeView();
    private MetricDataProviderService metricDataProviderService;
    private RepositoryMonitor repositoryMonitor;

   private static final String NO_MESSAGE = "-1";
   private static final String TIMESLICE_MORE_THAN_10_MINUTES_MESSAGE = "0";

    /**
     * Intervals offered in the day chart's selector, listed in this order after the leading "-1"
     * entry.
     */
    private static final TimeSliceInterval[] timeSliceIntervals = new TimeSliceInterval[]{
            TimeSliceInterval.ONE_HOUR,
            TimeSliceInterval.TWO_HOURS,
            TimeSliceInterval.THREE_HOURS,
            TimeSliceInterval.FOUR_HOURS,
            TimeSliceInterval.SIX_HOURS,
            TimeSliceInterval.EIGHT_HOURS,
            TimeSliceInterval.TWELVE_HOURS,
            TimeSliceInterval.ONE_DAY
    };

    /**
     * The seed already holds the "-1" entry, so the isEmpty test in the loop is never true and
     * every interval is appended after ";99". Each item has the form "seconds!99display name",
     * e.g. "-1!99<1 hour;99S!99N" once the first interval, with S seconds and name N, is added.
     */
    private static String tsIntervalsForDayChart = "-1!99<1 hour";
    static {
        for (int i=0;i<timeSliceIntervals.length;i++ ) {
            String s = timeSliceIntervals[i].getIntervalInSeconds() + "!99" + timeSliceIntervals[i].getDisplayName();
            tsIntervalsForDayChart = tsIntervalsForDayChart.isEmpty() ? s : tsIntervalsForDayChart + ";99" + s ;
        }
    }
    /**
     * The service supplies the alarm level for the super tab built at the end of handleRequest.
     */
    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }
    /**
     * The monitor is passed to getModelMap when the base model is built.
     */
    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    /**
     * Method called by Spring for I/O Statistics request
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Nothing below can run without a session, because the user name and the current
        // time-slice interval both come from it.
        final UserSession userSession = getUserSession(request);
        if (userSession == null) {
            return getNoUserModelAndView();
        }

        // bc carries an existing breadcrumb order that this request may extend; it may be absent.
        String breadCrumbOrder = request.getParameter("bc");
        // This id is replaced later when a db_name parameter is present.
        Integer db_id  = getDatabaseId(request, "db_id");
        String dbName = request.getParameter("db_name");
        // These values are XML-escaped because several of them go straight into the model. bc,
        // db_name, time, dType, dId, dName, sqlName, tab, chartType and ts are used as received.
        String dbGroup_id = StringUtils.escapeXML(request.getParameter("dbGroup_id"));
        String day = StringUtils.escapeXML(request.getParameter("day"));
        String time = request.getParameter("time");
        String dimType = request.getParameter("dType");
        String dimId = request.getParameter("dId");
        String dimName = request.getParameter("dName");
        String sqlName = request.getParameter("sqlName");
        String tab = request.getParameter("tab");
        String sdTab = StringUtils.escapeXML(request.getParameter("sdTab")); //support data tab value
        String chartType = request.getParameter("chartType");
        String oldTimeSlice = StringUtils.escapeXML(request.getParameter("oldTimeSlice"));
        String timeSliceInterval = request.getParameter("ts");
        String subTimeSliceInterval = StringUtils.escapeXML(request.getParameter("subTs"));
        String fullSQLText = StringUtils.escapeXML(request.getParameter("fullSQLText"));
        String action = StringUtils.escapeXML(request.getParameter("action"));
        // When present, customTime has the form "start;99end".
        String customTime = StringUtils.escapeXML(request.getParameter("customTime"));
        // repository id is always "1"
        final String repo_id = "1" ;

        if (logger.isDebugEnabled()) {
       		  logger.debug ("Database Group Id [{}] databaseId [{}] day is [{}] time is [{}]" , dbGroup_id, db_id, day, time);
        	  logger.debug (" Dimension Type [{}] Dimension ID [{}] Dimension Name [{}]" , dimType, dimId, dimName);
              logger.debug (" sqlName [{}]", sqlName);
              logger.debug (" fullSQLText [{}]", fullSQLText);
              logger.debug (" last tab [{}]",tab);
              logger.debug (" support data tab [{}]", sdTab);
              logger.debug (" chartType [{}]",chartType);
              logger.debug (" breadCrumbOrder [{}]", breadCrumbOrder);
              logger.debug (" timeSliceInterval [{}]",timeSliceInterval);
              logger.debug(" customTime [{}]", customTime);
              logger.debug(" action [{}]", action);
        }

        // Action 1 is an early exit. It checks whether the requested day and time still name a
        // slice and answers through IsValidTimeView without building a page model.
        if (CHECK_TIMESLICE_VALID_ACTION.equals(action)) {
            userSession.setDashBoardUsed(0);
            boolean isValidTime = isValidTime(userSession, db_id, day, time);
            // view and construct result
            Map<String, String> resultMap = new HashMap<String, String>();
            if (isValidTime) {
                resultMap.put("isValidTime", "1");
            } else {
                resultMap.put("isValidTime", "0");
            }
            return new ModelAndView(isValidTimeView, resultMap);
        }

        // A missing or non-numeric dType leaves -1, which fails every dType > 0 test where the
        // breadcrumb order is extended.
        int dType = -1;
        try {
            dType = Integer.parseInt(dimType);
        } catch (Exception e) {
            // Intentionally left blank;
        }
        // For a SQL dimension the breadcrumb label becomes the SQL name, or the dimension id when
        // sqlName is empty. A null sqlName leaves dimName unchanged.
        if (null != sqlName && dType == DataDimension.SQL.toInt()) {
            logger.debug("update dimension name to {}", sqlName);
            if (!sqlName.isEmpty()) {
                dimName = sqlName;
            }
            else {
                dimName = dimId;
            }
        }
        // A missing or non-numeric tab leaves -1, so dbGroupView keeps its default active tab.
        int tabId = -1;
        try {
            tabId = Integer.parseInt(tab);
        } catch (Exception e) {
            // Intentionally left blank;
        }

        // Crumbs are appended in the order repository, optional group, database, day, time. Later
        // code reaches into this list by position, so that order must be kept.
        ArrayList<BreadCrumb> crumbs = new ArrayList<BreadCrumb>();

        String modifiedBCOrder = "";

        // Error paths pass this map as the view's whole model. The finished page instead receives
        // it nested under the single key "model".
        Map<String, Object> model = getModelMap(request, repositoryMonitor,response);
        model.put("user", userSession.getUserDetails().getUsername());

        // License over-allocation stops the request with the error view before any repository
        // work.
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            String title = getMessage("main.error.title");
            setOverallocationMessage(title, model);
            return new ModelAndView("error",model);
        }

        model.put("showDocType", Boolean.TRUE);
        String refresh = request.getParameter("refresh");
        logger.debug ("refresh is {}", refresh);
        // Only the exact value "1" is passed on; any other refresh value is dropped.
        if (org.springframework.util.StringUtils.hasText(refresh) && "1".equals(refresh)) {
            model.put("refresh", refresh);
        }

        String iorw = request.getParameter("iorw");
        // Read is the default: a missing iorw or "r" gives "r", and any other value gives "w".
        if (iorw != null && !"r".equals(iorw)) {
            model.put("ioReadWrite", "w");
        } else {
            model.put("ioReadWrite", "r");
        }

        // The action must be settled here because every breadcrumb built below carries it.
        if (!org.springframework.util.StringUtils.hasText(action)) {
            action = PI_ACTION;
        }

         try {
          Repository repo = getRepository();

          if (repo != null) {
              model.put("repo", repo);
              model.put("fullSQLText", fullSQLText);
              model.put("sdTab", sdTab);
              // A database name, when given, takes precedence over the db_id parameter.
              if (org.springframework.util.StringUtils.hasText(dbName)) {
                  db_id = getDatabaseIdFromName(dbName, repo);
              }
              // The limit on custom time ranges comes from a repository parameter and is put into
              // the model for the view.
              model.put("customTimeMaxRange",getIgniteParameterService().getRepositoryParameterValue(Parameter.CUSTOM_TIME_MAX_RANGE_IN_HOURS).getValue());
              // A group id sends the request to the group page with only the repository and group
              // crumbs; no single database is looked up.
              if (org.springframework.util.StringUtils.hasText(dbGroup_id)) {
                  model.put("dbGroup_id", dbGroup_id);

                  crumbs.add(new BreadCrumb("storageIo.iwc?", "Repo", "repo_id", repo_id, null, null, action, null));
                  crumbs.add(new BreadCrumb("storageIo.iwc?", "DBGroup", "dbGroup_id", dbGroup_id, null, null, action, null));
                  model.put("breadCrumbs", crumbs);
                  model.put("enoughDataExists", Boolean.TRUE);
                // database group view.
                  return dbGroupView(repo, dbGroup_id, model, tabId);
              }


              MonitoredDatabase db = null;
              try {
                  // Every failure of this lookup ends in the error view. Denied access to the
                  // database and missing permission each get their own message. Any other
                  // exception is shown with its cause, if it has one, as a second line.
                  db = repo.getDatabaseById(db_id);

              } catch (UnauthorizedDatabaseAccessException e) {
                  String errDesc = getMessage("err.database.access",new String[]{e.getDbId().toString()});
                  model.put("error_title", getMessage("database.error.title"));
                  model.put("error_desc", errDesc);
                  return new ModelAndView("error",model);
              } catch (IgniteSecurityException e) {
                  String errDesc = getMessage("err.permission");
                  logger.error(errDesc);
                  model.put("error_title", getMessage("database.error.title"));
                  model.put("error_desc", errDesc.trim());
                  return new ModelAndView("error",model);
              } catch (Exception e) {
                  String errDesc = getMessage("err.database",new String[]{e.toString()});
                  String errCause = "";
                  if (e.getCause() != null) {
                      errCause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
                  }
                  logger.error("{} {}", errDesc, errCause, e);
                  model.put("error_title", getMessage("database.error.title"));
                  model.put("error_desc", errDesc.trim());
                  model.put("error_desc2", errCause.trim());
                  return new ModelAndView("error",model);
              }

              logger.debug("Database name is {}",db.getName());
              model.put("db", db);

              // The page still renders when I/O stats are unsupported. One flag, chosen by
              // database type, tells the view which notice to show.
              if (!db.isIoStatsSupported())
              {
                  if (db.getDatabaseType() == DatabaseType.SQLSERVER || db.getDatabaseType() == DatabaseType.AZURESQLMI) {
                      model.put("ioStatsNotSupportedSQL", Boolean.TRUE);
                  }
                  else if (db.getDatabaseType() == DatabaseType.ORACLE) {
                      model.put("ioStatsNotSupportedOracle", Boolean.TRUE);
                  }
                  else {
                      model.put("ioStatsNotSupportedOther", Boolean.TRUE);
                  }
              }

              // newTimeSliceInterval is the interval used for the rest of the request;
              // currentTimeSliceInterval is the one held in the session.
              TimeSliceInterval newTimeSliceInterval = null;
              TimeSliceInterval currentTimeSliceInterval = null;
              if (null != userSession) {
                  currentTimeSliceInterval = userSession.getTimeSliceInterval();
              }
              // When a ts parameter is present and the action is not 2 to 6, the parsed interval
              // replaces the session's interval and is written to a cookie, but only when it
              // differs. A duration that maps to no interval keeps the session interval. For
              // actions 2 to 6 the parsed value is used for this request alone. A non-numeric ts
              // ends in the error view.
              if (null != timeSliceInterval && !timeSliceInterval.isEmpty()) {
                  try {
                      newTimeSliceInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(Integer.parseInt(timeSliceInterval));
                      if (!(TIMESLICE_DRILL_DOWN_ACTION.equals(action)
                          || TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION.equals(action)
                          || TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION.equals(action)
                          || LIMITED_PI_ACTION.equals(action)
                          || LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action))) {
                          if (!LIMITED_PI_ACTION.equals(action)) {
                              if (newTimeSliceInterval != null) {
                                  if (newTimeSliceInterval != currentTimeSliceInterval) {
                                      logger.debug("Timeslice interval being set to {}", timeSliceInterval);
                                      userSession.setTimeSliceInterval(newTimeSliceInterval);
                                      logger.debug("Add ts cookie value is {}", timeSliceInterval);
                                      response.addCookie(CookieUtils.createTimeSliceCookie(timeSliceInterval));
                                  }

                              }
                              //if new time interval is null we keep the current interval
                              else {
                                  newTimeSliceInterval = currentTimeSliceInterval;
                              }
                          }
                          else {
                              newTimeSliceInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(600);
                          }
                      }
                  } catch (Exception e) {
                      String errDesc = getMessage("err.set.timeslice",new String[]{e.toString()});
                      String errCause = "";
                      if (e.getCause() != null) {
                          errCause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
                      }
                      logger.error("{} {}", errDesc, errCause, e);
                      model.put("error_title", getMessage("database.error.title"));
                      model.put("error_desc", errDesc.trim());
                      model.put("error_desc2", errCause.trim());
                      return new ModelAndView("error",model);
                  }
              } else { //New ts is null
                   // Without ts, actions other than 2 to 6 fall back to the session interval. On
                   // actions 2 to 6, newTimeSliceInterval stays null here.
                   if (!(TIMESLICE_DRILL_DOWN_ACTION.equals(action)
                          || TIMESLICE_DRILL_DOWN_TIME_CHANGE_ACTION.equals(action)
                          || TIMESLICE_DRILL_DOWN_SUB_TIMESLICE_CHANGE_ACTION.equals(action)
                          || LIMITED_PI_ACTION.equals(action)
                          || LIMITED_PI_ACTION_SUB_TIMESLICE_CHANGE_ACTION.equals(action))) {
                       newTimeSliceInterval = currentTimeSliceInterval;
                       // A session interval longer than one day is reset to one hour unless a
                       // custom time range is shown. The timeSliceInterval string is then filled
                       // from the interval in use.
                       if (!org.springframework.util.StringUtils.hasText(customTime) && newTimeSliceInterval.getIntervalInSeconds() > TimeSliceInterval.ONE_DAY.getIntervalInSeconds()) {
                           newTimeSliceInterval = TimeSliceInterval.ONE_HOUR;
                       }
                       // The string form is needed later to compute slice end times, where the
                       // seconds are multiplied by 1000 to get milliseconds.
                       timeSliceInterval = String.valueOf(newTimeSliceInterval.getIntervalInSeconds());

                   }

              }
              model.put("action", action);

              // Marks the session as not on the dashboard, as the action 1 path also does.
              userSession.setDashBoardUsed(0);

              // On the time-slice tab with a time given, the selector offers the sub-intervals of
              // the interval in use. They use the same "seconds!99name" format as
              // tsIntervalsForDayChart but have no "-1" entry, and the first item is added without
              // a leading ";99". A blank subTs falls back to the interval's default sub-interval.
              if (String.valueOf(TabChartData.TIME_SLICE_TAB).equals(tab) && null != time) {
                  final TimeSliceInterval tsi = newTimeSliceInterval;
                  final TimeSliceInterval[] subTimeSliceIntervals = tsi.getSubIntervals();
                  String tsIntervalsString = "";
                  for (int i = 0; i < subTimeSliceIntervals.length; i++) {
                      String s = subTimeSliceIntervals[i].getIntervalInSeconds() + "!99" + subTimeSliceIntervals[i].getDisplayName();
                      tsIntervalsString = tsIntervalsString.isEmpty() ? s : tsIntervalsString + ";99" + s;
                  }
                  if (!org.springframework.util.StringUtils.hasText(subTimeSliceInterval)) {
                      subTimeSliceInterval = String.valueOf(tsi.getDefaultSubInterval().getIntervalInSeconds());
                  }
                  model.put("currentSubTimeSlice", subTimeSliceInterval);
                  model.put("timeSliceIntervals",tsIntervalsString);
              } else {
                  model.put("currentSubTimeSlice","");
                  model.put("timeSliceIntervals",tsIntervalsForDayChart); //This is set in every case where it is not in drilldown on single timeslice view.
              }

              // Crumb 0 is always the repository, and crumbs.get(0) is the parent of both the
              // group crumb and the database crumb.
              crumbs.add(new BreadCrumb("storageIo.iwc?", "Repo", "repo_id", repo_id, null, null, action, null));
              logger.debug("Adding bread crumb repo_id with value {} url {}", repo_id,crumbs.get(0).getUrl());

              DatabaseGroup dbGroup = db.getDatabaseGroup();
              // A null db_id becomes a null crumb value rather than the text "null".
              String db_id_str = Objects.toString(db_id, null);
              // Only a group that has a type adds a crumb, which moves the database crumb from
              // index 1 to index 2.
              if (dbGroup != null && dbGroup.getGroupType() != null) {
                  model.put("dbGroup", dbGroup);
                  crumbs.add(new BreadCrumb("storageIo.iwc?","DBGroup","dbGroup_id",dbGroup.getId(), null, crumbs.get(0), action, null));
                  logger.debug("Adding bread crumb dbGroup_id with value {} url {}", dbGroup.getId(),crumbs.get(1).getUrl());

                  crumbs.add(new BreadCrumb("storageIo.iwc?","DB","db_id",db_id_str, null, crumbs.get(0), action, null));
                  logger.debug("Adding bread crumb db_id with value {} url {}", db_id_str,crumbs.get(2).getUrl());

              } else {
                  crumbs.add(new BreadCrumb("storageIo.iwc?","DB","db_id",db_id_str, null, crumbs.get(0), action, null));
                  logger.debug("Adding bread crumb db_id with value {} url {}", db_id_str,crumbs.get(1).getUrl());

              }
              String formattedDay = "";
              String formattedTime = "";
              String originalDay = null;
              String originalTime = null;
              try {
                  // Any exception from here to the matching catch, including a malformed number in
                  // day or time, ends in the error view for the monitored day.
                  model.put("days",db.getMonitoredDays());
                  // A time-period dimension replaces the day parameter with "name!99id", the same
                  // label-and-millis form the day parameter uses.
                  if (DataDimension.TIME_PERIOD.toInt() == dType) {
                    day = dimName + "!99" + dimId;
                  }
                  if (null != day && !day.isEmpty()) {
                      String [] tmp;
                      // Action 2 sends day as bare milliseconds; the label is the text after the
                      // first "-" of the long day format, and the raw value becomes tmp[1]. Other
                      // actions send "label!99millis" and the label is rebuilt from the millis, so
                      // the label text in the request is not used.
                      if (LIMITED_PI_ACTION.equals(action)) {
                          formattedDay = DateFormatFactory.getLongDayFormat().format(new Date(Long.parseLong(day)));
                          tmp = new String[2];
                          tmp[0] = formattedDay;
                          tmp[1] = day;
                          model.put("formattedLastDay", tmp[0]);
                          tmp[0] = tmp[0].split("-")[1].trim();
                      }
                      else {
                        tmp = day.split("!99");
                        tmp[0] = BreadCrumbUtility.getFormattedDay(tmp[1]);
                      }
                      formattedDay = tmp[0];
                      originalDay = tmp[1];
                      model.put("resourcesStartTime", originalDay);
                      // Resource charts cover the whole day by default: they start at the day's
                      // millis and end one day later.
                      model.put("resourcesEndTime", String.valueOf(DateTimeUtils.addDays(Long.parseLong(originalDay),1)));
                      // When the day is not monitored, tsList stays null and neither the slice
                      // list nor lastDay is put into the model.
                      MonitoredDay dom = db.getMonitoredDay(Long.parseLong(originalDay));
                      TimeSlice[] tsList = null;
                      if (dom != null) {
                          tsList = dom.getTimeSlices(newTimeSliceInterval);
                          model.put("currentTimeSlice",String.valueOf(newTimeSliceInterval.getIntervalInSeconds()));
                          model.put("times",tsList);
                          model.put("lastDay", originalDay);
                      }
                      // Index of the database crumb, which is the parent of the day crumb: 1
                      // without a typed group, 2 with one.
                      int crumbStartIndex = 1;
                      if (dbGroup != null && dbGroup.getGroupType() != null) {
                          crumbStartIndex = 2;
                      }
                      // The day crumb records oldTimeSlice when it is given and otherwise the
                      // interval in use, so returning to the day restores that interval.
                      String ts = String.valueOf(newTimeSliceInterval.getIntervalInSeconds());
                      if (org.springframework.util.StringUtils.hasText(oldTimeSlice)) {
                          ts = oldTimeSlice;
                      }
                      // With the database crumb at crumbStartIndex, this day crumb lands at
                      // crumbStartIndex + 1, which the log line below reads back.
                      crumbs.add(new BreadCrumb("storageIo.iwc?",formattedDay,"day",day, null, crumbs.get(crumbStartIndex), action, ts));
                      logger.debug("Adding bread crumb day with value {} url {}", formattedDay,crumbs.get(crumbStartIndex + 1).getUrl());

                      // A time of "-1" means the whole day, just as an empty or missing time does.
                      if (null != time && !time.isEmpty() && !time.equals("-1")) {
                          Long endTS = null;

                          String isUnpublishedTimeSlice = ALL_TIMESLICES;
                          long currentTime;
                          // In action 2, time is an offset added to day, and the label reads
                          // "start to end" in the long slice format. When the computed end lies
                          // after the current time and the offset is below it, the end is set to
                          // now and isUnpublishedTimeSlice becomes "0".
                          if (LIMITED_PI_ACTION.equals(action)) {
                              long gmtTime = Long.parseLong(time);
                              String ts1 = DateFormatFactory.getLongTimeSliceFormat().format(new Date(Long.parseLong(day) + Long.parseLong(time)));
                              endTS = Long.parseLong(day) + Long.parseLong(time) + Long.parseLong(timeSliceInterval) * 60 * 1000;
                              currentTime = System.currentTimeMillis();
                              if (((endTS>currentTime)&(gmtTime<currentTime))) {
                                  endTS = currentTime;
                                  isUnpublishedTimeSlice = "0";
                              }
                              ts1 += " to ";
                              ts1 += DateFormatFactory.getLongTimeSliceFormat().format(new Date(endTS ));
                              tmp = new String[2];
                              tmp[0] = ts1;
                              tmp[1] = time;
                              model.put("formattedLastTime", ts1);
                              model.put("isUnpublishedTimeSlice", isUnpublishedTimeSlice);
                          } else {
                              // Other actions send time as "label!99millis". The label is rebuilt
                              // for a slice of ts seconds, and the end is the start plus ts ×
                              // 1000. For example, ts "3600" and start 1,000,000 give an end of
                              // 4,600,000. A slice still running at the current time is marked
                              // unpublished with "0".
                              tmp = time.split("!99");

                              tmp[0] = BreadCrumbUtility.getFormatedTime(tmp[1],Long.parseLong(timeSliceInterval)*1000,BreadCrumbUtility.FORMAT_TIME_TYPE.SHORT_HOUR);
                              endTS = Long.parseLong(tmp[1]) + Long.parseLong(timeSliceInterval) * 1000;
                              long startTime = Long.parseLong(tmp[1]);
                              currentTime = System.currentTimeMillis();
                              if (((endTS>currentTime)&(startTime<currentTime))) {
                                  endTS = currentTime;
                                  model.put("isUnpublishedTimeSlice", "0");

                              }

                          }

                          formattedTime = tmp[0];
                          originalTime = tmp[1];
                          // The label must match one of the day's slices at the interval in use. A
                          // match rebuilds time from that slice's own start, the day millis plus
                          // the slice's offset from midnight, so the crumb points at the exact
                          // slice. Action 2 skips the search and counts as found.
                          boolean timeSliceFound = false;
                          if (!LIMITED_PI_ACTION.equals(action)) {
                              for (int i = 0; i < tsList.length; i++) {
                                  if (tmp[0].equals(String.valueOf(tsList[i].getShortFormattedString()))) {
                                      originalTime = String.valueOf(Long.parseLong(originalDay) + tsList[i].getTimeFromMidnight());
                                      time = tmp[0] + "!99" + originalTime;
                                      timeSliceFound = true;
                                      break;
                                  }
                              }
                          } else {
                              timeSliceFound = true;
                          }
                          // Narrows the resource range to this one slice. An unparseable start
                          // keeps the whole-day range set earlier.
                          try {
                              long startTime = Long.parseLong(originalTime);
                              model.put("resourcesStartTime", String.valueOf(startTime));
                              model.put("resourcesEndTime", String.valueOf(startTime + newTimeSliceInterval.getIntervalInMillis()));
                          } catch (Exception ignore) {

                          }
                          if (timeSliceFound) {
                              // The time crumb hangs under the day crumb at crumbStartIndex + 2
                              // and records the interval in use.
                              crumbs.add(new BreadCrumb("storageIo.iwc?",formattedTime,"time",time, null, crumbs.get(crumbStartIndex + 1), action, String.valueOf(newTimeSliceInterval.getIntervalInSeconds())));
                              logger.debug("Adding bread crumb time with value {} url {}", time,crumbs.get(crumbStartIndex + 2).getUrl());
                              modifiedBCOrder = breadCrumbOrder;

                              // With a positive dimension type, the chosen dimension is appended
                              // to the incoming order as "type!99id!99name", joined with ";99".
                              // For example, bc "2!995!99a" with dType 3, dId 7 and dName b gives
                              // "2!995!99a;993!997!99b".
                              if (dType > 0) {
                                if (null != modifiedBCOrder && !modifiedBCOrder.isEmpty()) {
                                        modifiedBCOrder = breadCrumbOrder + ";99" + dimType + "!99" + dimId + "!99" + dimName;
                                } else {
                                        modifiedBCOrder = dimType + "!99" + dimId + "!99" + dimName;
                                }
                              }

                              logger.debug("newBreadCrumbOrder ==>{}", modifiedBCOrder);
                          } else {
                              // With no matching slice no time crumb is added, and the breadcrumb
                              // order stays empty.
                              formattedTime = NO_TIMESLICE_FOUND;
                          }
                          model.put("lastTime", originalTime);
                      } else if (DataDimension.TIMESLICE.toInt() == dType) {
                            formattedTime = dimId;
                            formattedTime = BreadCrumbUtility.getFormatedTime(formattedTime, newTimeSliceInterval.getIntervalInSeconds()*1000L, BreadCrumbUtility.FORMAT_TIME_TYPE.SHORT_HOUR);
                            time = formattedTime+"!99"+dimId;
                            crumbs.add(new BreadCrumb("storageIo.iwc?", formattedTime, "time", time, null, crumbs.get(crumbStartIndex + 1), action, String.valueOf(newTimeSliceInterval.getIntervalInSeconds())));
                           logger.debug("Adding bread crumb time with value {} url {}", time, crumbs.get(crumbStartIndex + 2).getUrl());
                           model.put("lastTime", dimId);
                            try {
                                long startTime = Long.parseLong(dimId);
                                model.put("resourcesStartTime", String.valueOf(startTime));
                                long endTime = startTime + newTimeSliceInterval.getIntervalInMillis();
                                long currentTime = System.currentTimeMillis();
                                if (endTime>currentTime && startTime<currentTime) {
                                  model.put("isUnpublishedTimeSlice", "0");
                                }
                                model.put("resourcesEndTime", String.valueOf(endTime));
                            } catch (Exception ignore) {
                                //ignore
                            }
                      } else {
                          // A day without a time puts the published data range into the model. The
                          // last published time is the end of the last published slice when enough
                          // data exists, and now otherwise. A value less than an hour old
                          // (3,600,000 ms) is moved up to now. For example, now 10,000,000 and
                          // last 8,000,000 differ by 2,000,000, so now is used.
                          long currentTime = System.currentTimeMillis();
                          long lastTimeSlicePublished = currentTime;
                          // Element 0 of the detailed data range serves as the first published
                          // time.
                          long firstTimeSlicePublished = db.getDetailedDataDateRange()[0];
                          if (db.doesEnoughDataExists()) {
                              TimeSlice lastTimeSlice = db.getLastPublishedTimeSlice();
                              lastTimeSlicePublished = lastTimeSlice.getEndTime();
                          }
                          if ((currentTime - lastTimeSlicePublished)<3600000) {
                              lastTimeSlicePublished = currentTime;
                          }
                          model.put("firstPublishedTime", String.valueOf(firstTimeSlicePublished));
                          model.put("lastPublishedTime", String.valueOf(lastTimeSlicePublished));
                          model.put("firstPublishedTimeFmt", DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(firstTimeSlicePublished)));
                          model.put("lastPublishedTimeFmt", DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(lastTimeSlicePublished)));
                         model.put("lastTime", ALL_TIMESLICES);
                      }
                     long currentTime = System.currentTimeMillis();
                     // Time of this page build, formatted for display.
                     model.put("piTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime)));
                  } else {
                      // With no day, a custom range "start;99end" in the short JavaScript date
                      // format adds its own crumb under the database crumb. A value without ";99"
                      // adds nothing here.
                      if (org.springframework.util.StringUtils.hasText(customTime)) {
                          model.put("customTime", customTime);
                          model.put("customTimeAction", "0");
                          int crumbStartIndex = 1;
                          if (dbGroup != null && dbGroup.getGroupType() != null) {
                              crumbStartIndex = 2;
                          }
                          String [] tmp = customTime.split(";99");
                          if (tmp.length > 1) {
                              String startCustomTime = tmp[0];
                              String endCustomTime = tmp[1];
                              String ct = startCustomTime + " - " + endCustomTime;
                              model.put("customTimeDisplay", ct );

                              crumbs.add(new BreadCrumb("storageIo.iwc?",ct,"customTime",customTime, null, crumbs.get(crumbStartIndex), action, null));
                              logger.debug("Adding bread crumb customTime with value {} url {}", ct,crumbs.get(crumbStartIndex + 1).getUrl());
                              modifiedBCOrder = breadCrumbOrder;
                              if (dType > 0) {
                                  if (null != modifiedBCOrder && !modifiedBCOrder.isEmpty()) {
                                      modifiedBCOrder = breadCrumbOrder + ";99" + dimType + "!99" + dimId + "!99" + dimName;
                                  } else {
                                      modifiedBCOrder = dimType + "!99" + dimId + "!99" + dimName;
                                  }
                              }
                              logger.debug("newBreadCrumbOrder ==>{}", modifiedBCOrder);
                              // On this path the breadcrumb order is also turned into crumbs in
                              // the list; on the day path it only reaches the model.
                              BreadCrumbUtility.addBCOrderToBreadCrumbList(crumbs, modifiedBCOrder);

                              // Both ends are parsed with the same short format the range arrived
                              // in. A parse failure goes to the catch and the error view.
                              long startTime = DateFormatFactory.getJavascriptShortDateFormat().parse(startCustomTime).getTime();
                              long endTime = DateFormatFactory.getJavascriptShortDateFormat().parse(endCustomTime).getTime();
                              model.put("customTimeFmt", DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(startTime))+";99" + DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(endTime)));

                              // The range is converted from milliseconds to seconds before the
                              // intervals are chosen; two ends six hours apart give 21,600.
                              long dateRange = (endTime - startTime) / 1000;
                              TimeSliceInterval subInterval = TimeSliceInterval.getTimeSliceIntervalForDuration(dateRange);
                              TimeSliceInterval parentInterval = TimeSliceInterval.getTimeSliceParentIntervalForDuration(dateRange);
                              model.put("currentSubTimeSlice", String.valueOf(subInterval.getIntervalInSeconds()));
                              model.put("currentTimeSlice", String.valueOf(parentInterval.getIntervalInSeconds()));
                              model.put("resourcesStartTime", String.valueOf(startTime));
                              model.put("resourcesEndTime", String.valueOf(endTime));
                          }
                      }
                      // Applies the same published-range rule as a day without a time, both with
                      // and without a custom range.
                      long currentTime = System.currentTimeMillis();
                      long lastTimeSlicePublished = currentTime;
                      long firstTimeSlicePublished = db.getDetailedDataDateRange()[0];
                      if (db.doesEnoughDataExists()) {
                          TimeSlice lastTimeSlice = db.getLastPublishedTimeSlice();
                          lastTimeSlicePublished = lastTimeSlice.getEndTime();
                      }
                      if ((currentTime - lastTimeSlicePublished)<3600000) {
                          lastTimeSlicePublished = currentTime;
                      }
                      String piTime = DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime));
                      model.put("firstPublishedTime", String.valueOf(firstTimeSlicePublished));
                      model.put("lastPublishedTime", String.valueOf(lastTimeSlicePublished));
                      model.put("firstPublishedTimeFmt", DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(firstTimeSlicePublished)));
                      model.put("lastPublishedTimeFmt", DateFormatFactory.getJavascriptMediumDateFormat().format(new Date(lastTimeSlicePublished)));
                      model.put("piTime", piTime);
                      // An empty lastDay with lastTime "-1" tells the view that no day or slice is
                      // selected.
                      model.put("lastDay", "");
                      model.put("lastTime", ALL_TIMESLICES);
                      // Without a custom range, the resource charts cover all detailed data, with
                      // one day (86,400,000 ms) added to the last date.
                      if (!org.springframework.util.StringUtils.hasText(customTime)) {
                          long [] dur = db.getDetailedDataDateRange();
                          model.put("resourcesStartTime", String.valueOf(dur[0]));
                          model.put("resourcesEndTime", String.valueOf(dur[1] + 24 * 60 * 60 * 1000));
                      }
                  }
              } catch (Exception e) {
                  String errDesc = getMessage("err.get.monitored.day",new String[]{e.toString()});
                  String errCause = "";
                  if (e.getCause() != null) {
                      errCause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
                  }
                  logger.error("{} {}", errDesc, errCause, e);
                  model.put("error_title", getMessage("database.error.title"));
                  model.put("error_desc", errDesc.trim());
                  model.put("error_desc2", errCause.trim());
                  return new ModelAndView("error",model);
              }
              // Put on every successful page, after the day and time handling.
              model.put("enoughDataExists", db.doesEnoughDataExists());
              // The poll file limit and file count are shown only when I/O stats were switched off
              // automatically.
              if (db.isIoStatsDisabledAutomatically()) {
                  model.put("ioStatsPollFileLimit" , parameterService.getDatabaseParameterValue(db_id, Parameter.IO_STATS_POLL_FILE_LIMIT));
                  model.put("ioStatsPollDbFileCount" , parameterService.getDatabaseParameterValue(db.getId(), Parameter.IO_STATS_POLL_DB_FILE_COUNT));
              }
              model.put("breadCrumbs", crumbs);
              // bcOrder is escaped here because it is built from the raw bc, dId and dName values.
              model.put("bcOrder", StringUtils.escapeXML(modifiedBCOrder));
              model.put("oldTimeSlice", oldTimeSlice);
              // A performance license from a freeware key locks the time selection.
              if (db.getLicenseStatus().isLicensedFromFreewareKey(IgniteProduct.PERFORMANCE)) {
                  model.put("disableTimeSelection", Boolean.TRUE);
              }
              // An unsupported version only adds a message; the page is still built.
              if (!IOStatsUtils.supportedVersion(db.getDatabaseVersion())) {
                  model.put("err", "Storage I/O is not supported for this monitored database version.");
              }
              // The alarm level and the super tab are computed for this request's product mode.
              IgniteProduct productMode = getProductMode(request, repo);
              model.put("superTabInfo", new SuperTabInfo(db, metricDataProviderService.getMetricAlarmLevel(db, productMode), productMode, "storageIO"));
              return new ModelAndView("storageIo", "model", model);
          } else {
            // A null repository gives the error view with its own message.
            String errDesc = getMessage("err.repo.null");
            logger.error(errDesc);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", errDesc);
            return new ModelAndView("error",model);

          }
      } catch (RepositoryAccessException e) {
        // Repository errors show their own message. Invalid credentials add a help hint to that
        // message, replacing the first error_desc.
        String errDesc = e.getMessage();
        logger.error(errDesc);
        model.put("error_title", getMessage("main.error.title"));
        model.put("error_desc", errDesc);
        if (e instanceof InvalidRepositoryCredentialsException) {
            model.put("error_desc", errDesc + " " + getMessage("error.xi.wrong.credentials.help"));
        }

        return new ModelAndView("error",model);
      } catch (IgniteSecurityException e) {
          String errDesc = getMessage("err.permission");
          logger.error(errDesc);
          model.put("error_title", getMessage("database.error.title"));
          model.put("error_desc", errDesc.trim());
          return new ModelAndView("error",model);
      } catch (Exception e) {
          String errDesc = getMessage("err.repo",new String[]{e.toString()});
          String errCause = "";
          if (e.getCause() != null) {
              errCause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
          }
          logger.error("{} {}", errDesc, errCause, e);
          model.put("error_title", getMessage("database.error.title"));
          model.put("error_desc", errDesc.trim());
          model.put("error_desc2", errCause.trim());
          return new ModelAndView("error",model);
      }
    }

    /**
     * Answers action 1. It returns true only if day, sent as "label!99millis", names a monitored
     * day with published slices, and the label of time, the part before "!99", equals the short
     * label of one of that day's slices. Any exception, such as a missing "!99", a bad number or
     * an unknown day, is swallowed and gives false.
     */
    private boolean isValidTime(UserSession userSession, Integer dbId, String day, String time) {
        boolean isValidTime = false;
        try {
            final Repository repo = getRepository();
            if (repo != null) {
                MonitoredDatabase db = repo.getDatabaseById(dbId);
                if ( db != null) {
                    long originalDay = Long.parseLong(day.split("!99")[1]);
                    MonitoredDay dom = db.getMonitoredDay(originalDay);
                    if (!dom.getHasPublishedTimeSlices()) {
                        return false;
                    }
                    // Slices are listed at the session's interval, not at a ts parameter.
                    TimeSlice [] tsList = dom.getTimeSlices(userSession.getTimeSliceInterval());
                    String desiredOpenTimeValue = time.split("!99")[0];
                    for (int i = 0; i < tsList.length; i++) {
                        if (desiredOpenTimeValue.equals(String.valueOf(tsList[i].getShortFormattedString()))) {
                            isValidTime = true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {}
        return isValidTime;
    }

    /**
     * Builds the group page rather than the I/O page: a balance tab, two RAC tabs when the group
     * type is RAC, then top-waits and top-SQL tabs, all fed by trend charts. Permission and other
     * errors lead to the error view, as in handleRequest.
     */
    private ModelAndView dbGroupView(Repository repository, String dbGroup_id, Map<String, Object> model, int tabId) {
        try {

            // Data-source parameters shared by the chart of every tab.
            Map<String, String> dds = new HashMap<String, String>();

            dds.put("repo_id", "1");
            dds.put("dbGroup_id", dbGroup_id);

            DatabaseGroup dg = repository.getDatabaseGroupById(dbGroup_id);
            boolean isRAC = dg.getGroupType().equals(DatabaseGroupType.RAC);
            // The member database ids reach the view as one comma-separated string.
            String dbIds = ArrayUtils.delimit(dg.getDatabaseIds(), ",");
            TabChartData tabCharts[] ;
            logger.debug("This is the DB group balance report (RAC={})", isRAC);

            // Balance is active by default, and only RAC groups label it as covering all events.
            TabChartData balanceCd = new TabChartData(TabChartData.TOP_INSTANCES_TAB);
            if (isRAC) {
                balanceCd.setLabel("Balance - All Events");
            } else {
                balanceCd.setLabel("Balance");
            }
            balanceCd.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_INSTANCES.getId(), dds);
            balanceCd.setActive(true);

            // The RAC tabs are built for any group, but only RAC groups place them in the array.
            TabChartData racCd = new TabChartData(TabChartData.TOP_INSTANCES_BY_RAC_WAIT_TAB);
            racCd.setLabel("Balance - RAC Events");

            racCd.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_INSTANCES_BY_RAC_WAIT.getId(), dds);
            racCd.setActive(false);

            TabChartData racOverheadCd = new TabChartData(TabChartData.RAC_OVERHEAD_FOR_CLUSTER_TAB);
            racOverheadCd.setLabel("RAC Overhead");

            racOverheadCd.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.RAC_OVERHEAD_FOR_CLUSTER.getId(), dds);
            racOverheadCd.setActive(false);

            TabChartData topWaits = new TabChartData(TabChartData.TOP_WAITS_ACROSS_INSTANCES_TAB);
            topWaits.setLabel("Top Waits");
            topWaits.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_WAITS_ACROSS_INSTANCES.getId(), dds);
            topWaits.setActive(false);

            TabChartData topSQL = new TabChartData(TabChartData.TOP_SQL_ACROSS_INSTANCES_TAB);
            topSQL.setLabel("Top SQL");
            topSQL.setDataSrc(DataDimensionChartFamily.TREND.getId(), TrendChart.TOP_SQL_ACROSS_INSTANCES.getId(), dds);
            topSQL.setActive(false);

            // Array order is tab order: five tabs for RAC and three otherwise.
            if (isRAC) {
                tabCharts = new TabChartData[5];
            } else {
                tabCharts = new TabChartData[3];
            }
            tabCharts[0] = balanceCd;
            if (isRAC) {
                tabCharts[1] = racCd;
                tabCharts[2] = racOverheadCd;
                tabCharts[3] = topWaits;
                tabCharts[4] = topSQL;
            } else {
                tabCharts[1] = topWaits;
                tabCharts[2] = topSQL;
            }

            // A positive tabId clears every tab first and the switch then marks the one it names.
            // A tabId that is not positive clears nothing, so the balance default stays active.
            if (tabId > 0) {
                for(int i=0; i < tabCharts.length; i++) {
                    tabCharts[i].setActive(false);
                }
            }

            switch (tabId) {
                case TabChartData.TOP_INSTANCES_TAB:
                    balanceCd.setActive(true);
                    break;
                case TabChartData.TOP_INSTANCES_BY_RAC_WAIT_TAB:
                    racCd.setActive(true);
                    break;
                case TabChartData.RAC_OVERHEAD_FOR_CLUSTER_TAB:
                    racOverheadCd.setActive(true);
                    break;
                case TabChartData.TOP_WAITS_ACROSS_INSTANCES_TAB:
                    topWaits.setActive(true);
                    break;
                case TabChartData.TOP_SQL_ACROSS_INSTANCES_TAB:
                    topSQL.setActive(true);
                    break;
                default:
            }

            model.put("dbGroup", dg);
            // The tab count is passed as text.
            model.put("tabChartCount", String.valueOf(tabCharts.length));
            model.put("tabCharts", tabCharts);
            model.put("groupDbIds", dbIds);
            return new ModelAndView("database", "model", model);

        } catch (IgniteSecurityException e) {
            String errDesc = getMessage("err.permission");
            logger.error(errDesc);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", errDesc.trim());
            return new ModelAndView("error",model);
        } catch (Exception e) {
            String errDesc = getMessage("err.database",new String[]{e.toString()});
            String errCause = "";
            if (e.getCause() != null) {
                errCause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
            }
            logger.error("{} {}", errDesc, errCause, e);
            model.put("error_title", getMessage("database.error.title"));
            model.put("error_desc", errDesc.trim());
            model.put("error_desc2", errCause.trim());
            return new ModelAndView("error",model);
        }
    }

    /**
     * Plain-text answer for action 1: the body is "html|99" followed by the isValidTime entry, "1"
     * or "0".
     */
    private final class IsValidTimeView implements View {
        @Override
        public String getContentType() {
            return "text/plain";
        }
        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            response.setContentType("text/plain");
            // The encoding is set before getWriter is called, because the writer takes its
            // character encoding when it is obtained.
            response.setCharacterEncoding("UTF-8");
            final PrintWriter writer = response.getWriter();
            writer.print("html|99" + (String) model.get("isValidTime"));

        }
    }


 }
