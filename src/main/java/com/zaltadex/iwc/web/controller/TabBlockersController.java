/*
 * Serves the blockers tab for a monitored database, along with two related JSON-style lookups.
 * Requests with action "lastActive" must be POSTs. They ask the locking service for a session's
 * most recent idle-blocker time, then for its last active time within the hour before that, and
 * build a drill-down URL to that moment. All other requests go through doGetDetails. Without a
 * session id it lists the blocking sessions in a time window taken from the time parameter, a
 * custom range and breadcrumbs. With a session id it renders a chart. hasSessionId also decides
 * whether errors are returned as a report-group view or the tabChart page.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.charts.CategoryChartProperties;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.locking.BlockingSessionCollection;
import com.zaltadex.iwc.locking.DisplayableLockingSession;
import com.zaltadex.iwc.locking.LastActivityMap;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.LockingService;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;
import com.zaltadex.iwc.web.data.UserSession;
import com.zaltadex.iwc.web.view.reports.ReportGroupDisplayView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class TabBlockersController extends AbstractChartController{
	/**
	 * Injected service used by both the last-activity lookup and the blocking-session listing; it
	 * must be set before requests arrive.
	 */
	private LockingService lockingService;
	public void setLockingService(LockingService lockingService) {
		this.lockingService = lockingService;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String action = request.getParameter("action");
		// Only a POST may ask for last activity; any other method gets method-not-allowed with an
		// empty model.
		if("lastActive".equals(action)){
		    if(isPost(request)){
		        return doGetLastActivity(request);
		    } else{
		        return methodNotAllowed(response, new HashMap());
		    }
			
		} else {
			// Every other action, including none at all, goes here whatever the HTTP method;
			// doGetDetails checks for POST only on its session-id chart branch.
			return doGetDetails(request, response);
		}
	}
	
	
	
	/**
	 * Returns a JSON view, via MappingJackson2JsonView, describing when the given session was last
	 * idle while blocking and when it was last active before that. Every value is put into the map
	 * as a string.
	 */
	private ModelAndView doGetLastActivity(HttpServletRequest request) {
	    Integer databaseId = getDatabaseId(request,"db_id");
	    String sessionId = request.getParameter("sessionId");
	    String startTime = request.getParameter("start_time");
	    String endTime = request.getParameter("end_time");

	    try {
	        MonitoredDatabase database = getRepository().getDatabaseById(databaseId);
	        boolean userCanManageMonitoring = database.getUserCanManageMonitoring();
	        // start_time and end_time are parsed with Long.valueOf outside any handler for
	        // NumberFormatException, so a missing or non-numeric value propagates out of
	        // handleRequest.
	        long mostRecentIdleTime = lockingService.findMostRecentIdleTimeForSession(database, sessionId, Long.valueOf(startTime), Long.valueOf(endTime)).getLastActiveTime();
	        
	        Calendar idleTimeCal = Calendar.getInstance();
	        idleTimeCal.setTimeInMillis(mostRecentIdleTime);
	        
	        // A new SimpleDateFormat is created per request and formats with the server's default
	        // locale and time zone.
	        SimpleDateFormat displayFormat = new SimpleDateFormat("EEE, MMM d, yyyy h:mm:ss a");
	        String mostRecentIdleTimeFormatted = displayFormat.format(idleTimeCal.getTime());

	        // These defaults are what the JSON carries when no idle time was found: -1 for the
	        // timestamp and empty strings for the rest.
	        long lastActiveTime = -1;
	        String lastActiveTimeFormatted = "";
	        String drillDownUrl = "";
	        String activeIdleGapFormated = "";
	        
	        // -1 is the "not found" result from the idle-time lookup; only a real idle time
	        // triggers the second lookup.
	        if (mostRecentIdleTime != -1) {
	            
	            // The active-time search covers the hour ending at the idle time; an idle time of
	            // 14:20:00 searches 13:20:00 to 14:20:00.
	            Calendar hourBack = new GregorianCalendar();
	            hourBack.setTimeInMillis(mostRecentIdleTime);
	            hourBack.add(Calendar.HOUR, -1);
	            LastActivityMap lastActivity = lockingService.findMostRecentActiveTimeForSession(database, sessionId, hourBack.getTimeInMillis(), mostRecentIdleTime);
	            lastActiveTime = lastActivity.getLastActiveTime();
	            String vdsi = lastActivity.getVdsi();
    
	            Calendar lastActiveTimeCal = Calendar.getInstance();
	            lastActiveTimeCal.setTimeInMillis(lastActiveTime);
	            lastActiveTimeFormatted = displayFormat.format(lastActiveTimeCal.getTime());
	            // The drill-down URL and the gap text are both derived from the last active time
	            // found in that hour.
	            drillDownUrl = buildDrillDownURL(request, lastActiveTime, vdsi);
	            activeIdleGapFormated = DateTimeUtils.dateDifferenceInDayTime(lastActiveTimeCal, idleTimeCal);           
	            
	        }
	        Map map = new HashMap();
	        map.put("mostRecentIdleBlockerTimeMs", String.valueOf(mostRecentIdleTime));
	        map.put("mostRecentIdleBlockerTimeFormatted", mostRecentIdleTimeFormatted);
	        map.put("lastActiveTimeMs", String.valueOf(lastActiveTime));
	        map.put("lastActiveTimeFormatted",lastActiveTimeFormatted);
	        map.put("drillDownURL", drillDownUrl);
	        // searchHours comes from the database's IDLE_BLOCKER_ACTIVITY_SEARCH_LIMIT parameter,
	        // read as a string.
	        map.put("searchHours",parameterService.getDatabaseParameterValue(databaseId,Parameter.IDLE_BLOCKER_ACTIVITY_SEARCH_LIMIT).getString());
	        map.put("activeIdleTimeGap",activeIdleGapFormated);
	        map.put("userCanManageMonitoring", String.valueOf(userCanManageMonitoring));
	        return new ModelAndView(new MappingJackson2JsonView(), map);
	    } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
	        logger.debug("The request could not access the repository.", e);
            Map map = new HashMap();
            map.put("error_title", getMessage("database.error.title"));
            map.put("error_desc","The request could not access the repository.");
            map.put("err", "error");
            return new ModelAndView("error", map);
	    } 
	    
	}
	
	
	/**
	 * Builds the link that opens another page at the session's last active moment. It takes the
	 * page and repository from request parameters, the database from db_id, and the value vdsi
	 * from the activity lookup. The query carries the day, a ten-minute time slice containing that
	 * moment, the selected minute, a breadcrumb string and an hour-long previous window. Fixed
	 * literal fields sit between these values.
	 */
	private String buildDrillDownURL(HttpServletRequest request, long lastActiveTime, String vdsi) {

	    // pageUrl is used as given as the start of the link, and ".iwc?" is appended directly
	    // after it.
	    String pageUrl = request.getParameter("pageUrl");
	    Integer databaseId = getDatabaseId(request,"db_id");
	    String repoId = request.getParameter("repo_id");
	    String visitingDB = vdsi;
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(lastActiveTime);
	    int minutes = cal.get(Calendar.MINUTE);
	    DateFormatSymbols symbols = new DateFormatSymbols();
	    // Calendar.MONTH is zero-based, which matches the index into the short month names (0
	    // gives the first month).
	    String monthName = symbols.getShortMonths()[cal.get(Calendar.MONTH)];
	    int day = cal.get(Calendar.DAY_OF_MONTH);

	    StringBuilder buff=new StringBuilder(128);
	    buff.append(pageUrl);
	    
	    buff.append(".iwc?");
	    buff.append("repo_id=");
	    buff.append(repoId);
	    buff.append("&");
	    buff.append("db_id=");
	    buff.append(databaseId);
	    
	    // The day value is the short month name, "+", the day of month, the fixed separator, then
	    // the value DateTimeUtils.getTimeAtMidnight returns; the whole value is URL-encoded at
	    // once.
	    StringBuilder encodeBuff=new StringBuilder(32);
	    encodeBuff.append(monthName);
	    encodeBuff.append("+");
	    encodeBuff.append(day);
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(DateTimeUtils.getTimeAtMidnight(lastActiveTime));
	    buff.append("&day=");
	    try {
	       // UTF-8 is always supported by Java, so the unencoded fallback in the catch does not
	       // run in practice.
	       buff.append(URLEncoder.encode(encodeBuff.toString(), StandardCharsets.UTF_8.name()));
	   } catch(UnsupportedEncodingException e) {
	       buff.append(encodeBuff);
	   }
	   
	    Calendar TimeSliceStartTime = (Calendar)cal.clone();
	    // The slice start is rounded down to a ten-minute boundary: at 10:37:42.500 the remainder
	    // is 7, so the start becomes 10:30:00.000 and the end 10:40:00.000; at 10:30:15 only the
	    // seconds and milliseconds are cleared.
	    int tenMinuteIndicator = minutes % 10;
	    if (tenMinuteIndicator == 0) {
	        TimeSliceStartTime.set(Calendar.SECOND, 0);
	        TimeSliceStartTime.set(Calendar.MILLISECOND, 0);
	    } else {
	        TimeSliceStartTime.add(Calendar.MINUTE, -tenMinuteIndicator);
	        TimeSliceStartTime.set(Calendar.SECOND,0);
	        TimeSliceStartTime.set(Calendar.MILLISECOND,0);
	    }
	    
	    Calendar timeSliceEndTime = (Calendar)TimeSliceStartTime.clone();
	    timeSliceEndTime.add(Calendar.MINUTE, 10);
	    
	    // Unlike the day value, the time value is not encoded as a whole; only each clock label is
	    // encoded by formatTime, and the separators and the slice start in milliseconds are
	    // appended raw.
	    encodeBuff = new StringBuilder(32);
	    String tst = formatTime(TimeSliceStartTime);
	    encodeBuff.append(tst);
	    encodeBuff.append("-");
	    String tet = formatTime(timeSliceEndTime);
	    encodeBuff.append(tet);
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(TimeSliceStartTime.getTimeInMillis());
	    buff.append("&time=");
	    buff.append(encodeBuff);
	    buff.append("&dType=0");
	    
	    // dId is the selected minute with seconds cleared, so 10:37:42.500 gives the millisecond
	    // value of 10:37:00.000.
	    Calendar selectedCal = (Calendar)cal.clone();
	    selectedCal.set(Calendar.SECOND,0);
	    selectedCal.set(Calendar.MILLISECOND,0);
	    buff.append("&dId="+selectedCal.getTimeInMillis());
	    Calendar t = (Calendar)cal.clone();
	    
	    
	    // dName is a one-minute label, such as 10:37 to 10:38 for a last activity at 10:37:42.
	    Calendar t1 = (Calendar)t.clone();
	    Calendar t2 = (Calendar)t1.clone();
	    t2.add(Calendar.MINUTE, 1);
	    
	    encodeBuff = new StringBuilder(32);
	    encodeBuff.append(formatTime(t1));
	    encodeBuff.append("-");
	    encodeBuff.append(formatTime(t2));
	    buff.append("&dName=");
	    buff.append(encodeBuff);
	    
	    // This buffer starts with "&bc=" itself and is appended directly. It holds vdsi twice, the
	    // slice start in milliseconds and the slice's start-end labels, with fixed literal fields
	    // between them.
	    encodeBuff = new StringBuilder();
	    encodeBuff.append("&bc=7");
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(visitingDB);
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(visitingDB).append("%3B990");
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(TimeSliceStartTime.getTimeInMillis());
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(tst);
	    encodeBuff.append("-");
	    encodeBuff.append(tet);
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append("3600");
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append("600");
	    buff.append(encodeBuff);
	    
	    buff.append("&action=5");
	    buff.append("&oldTimeSlice=3600");
	    
	    // The previous window is one hour from the exact last active time and is not aligned to a
	    // boundary: 10:37 gives a window of 10:37 to 11:37.
	    Calendar fromCal = (Calendar)cal.clone();
	    Calendar toCal = (Calendar)fromCal.clone();
	    toCal.add(Calendar.HOUR, 1);
	    encodeBuff = new StringBuilder(32);
	    encodeBuff.append(formatTime(fromCal));
	    encodeBuff.append("-");
	    encodeBuff.append(formatTime(toCal));
	    encodeBuff.append("!");
	    encodeBuff.append("99");
	    encodeBuff.append(fromCal.getTimeInMillis());
	    buff.append("&oldTime=");
	    buff.append(encodeBuff);
	    buff.append("&ts=60");
	    buff.append("&subTs=1");
	    buff.append("&tab=55");	
	    buff.append("&sdTab=2");
	    
	    String url = buff.toString();
	    logger.debug("Idle Blocker session's last activity URL:  {}", url);
        return url;
	}

	/**
	 * Renders the blockers tab. Without a session id it lists blocking sessions in a time window;
	 * with one it renders a chart for POST requests. Errors go to the tabChart page when there is
	 * no session id, or to a report-group view with an "err" flag when there is one.
	 */
	private ModelAndView doGetDetails(HttpServletRequest request, HttpServletResponse response) {
		boolean hasSessionId = false;

		Integer databaseId = getDatabaseId(request,"db_id");
		String repoId = request.getParameter("repo_id");
		String day = request.getParameter("day");
		String time = request.getParameter("time");
		String customTime = request.getParameter("customTime");
		String sessionId = request.getParameter("sessionId");
		String disabled = request.getParameter("disabled");
		String bcOrder = request.getParameter("bc");
		String chartSize = request.getParameter("cs");
		String timeSlice = request.getParameter("ts");

		logger.debug("Show the tabBlockers for database {} day is {} time is {} session id is {} disabled is {} bcOrder{} chart size {}",
				new Object[]{databaseId, day, time, sessionId, disabled, bcOrder, chartSize});

		if (StringUtils.hasText(sessionId)) {
			hasSessionId = true;
		}
		
		UserSession us = getUserSession(request);
		try {
			// The requested chart size is remembered in the user session; a null or non-numeric
			// value leaves the stored size unchanged.
			us.setChartSize(Integer.parseInt(chartSize));
		} catch (Exception e) {
			// ignore if not numeric ...
		}

		Map model = new HashMap();
		if (SecurityUtils.isAuthenticated()) {
			try {
				MonitoredDatabase database = getRepository().getDatabaseById(databaseId);

				if (!hasSessionId) {
					// get all blockers
                    Map<DataDimension, String> dimensionFilters = new HashMap<>();
                    // Every breadcrumb except the timeslice one becomes a dimension filter keyed
                    // by its dimension; if two breadcrumbs share a dimension, the later one wins.
                    if (bcOrder != null && !bcOrder.isEmpty()) {
                        BreadCrumb[] breadCrumbListFromBCOrder = BreadCrumbUtility.getBreadCrumbListFromBCOrder(bcOrder);
                        for (int i = 0; i < breadCrumbListFromBCOrder.length; i++) {
                            BreadCrumb bc = breadCrumbListFromBCOrder[i];
                            if(DataDimension.fromString(bc.getId())!= DataDimension.TIMESLICE) {
                                dimensionFilters.put(DataDimension.fromString(bc.getId()), bc.getValue());
                            }
                        }
                    }

					long tstart = -1;
					long tend = -1;
				    TimeSliceInterval interval = null;

                    // Get timeslice interval using the timeSlice parameter. 
                    // If that is failing, use the last chosen time slice interval in the session
                    if (StringUtils.hasText(timeSlice)) {
                        try {
                            int timeSliceInSeconds = Integer.parseInt(timeSlice);
                            // A non-numeric or unrecognised duration leaves interval null, so the
                            // session's last interval is used below.
                            interval = TimeSliceInterval.getIntervalFromDurationInSeconds(timeSliceInSeconds);
                        } catch (Exception ex) {
                            // ignore
                        }
                    }

                    if(interval == null){
                        interval = us.getTimeSliceInterval();
                    }					


					// Besides the parsed window, the raw custom range is echoed back to the view
					// together with a custom-time action flag.
					if (StringUtils.hasText(customTime)) {
						model.put("customTime", customTime);
						model.put("customTimeAction", "1");

						String fromTimeStr="";
						String toTimeStr="";

						// The range must split into at least two parts; otherwise the custom
						// values are ignored, tstart stays -1 and the time parameter is used
						// below.
						String[] parts = customTime.split(";99");
						if (parts.length > 1) {
							fromTimeStr = parts[0];
							toTimeStr = parts[1];

							// Both ends are parsed with the JavaScript short date format; a
							// ParseException falls through to the generic catch and shows the
							// SQL-data error.
							tstart = DateFormatFactory.getJavascriptShortDateFormat().parse(fromTimeStr).getTime();
							tend = DateFormatFactory.getJavascriptShortDateFormat().parse(toTimeStr).getTime();
							// Reset the time slice based on the start time
							String[] lastBCTime = BreadCrumbUtility.getLastBCTime(bcOrder, "", "");
							// When the last breadcrumb carries a start time later than the custom
							// start, the window moves to it and is limited to one interval: a
							// custom range of 09:00 to 12:00, a breadcrumb start of 10:00 and a
							// one-hour interval give 10:00 to 11:00.
							if(StringUtils.hasText(lastBCTime[1])){
							    // lastBCTime[1] is the start time in milliseconds from the bread crumb list
							    long bcStart = Long.parseLong(lastBCTime[1]);
							    if(bcStart>tstart){
                                    tstart = bcStart;
                                    long tend2 = tstart + interval.getIntervalInMillis();
                                    if(tend2 < tend){
                                        tend = tend2;
                                    }
							    } else{
	                                // the bread crumb start is not after the custom start;
	                                // cap the end at one interval past the bread crumb start
							        long tend2 = bcStart + interval.getIntervalInMillis();
							        if(tend2 < tend){
							            tend = tend2;
							        }
							    } 
							}
							
							// With a custom range in use, day and time are sent back as "-1"
							// instead of the request values.
							day = "-1";
							time = "-1";
							model.put("customTimeDisplay", fromTimeStr + " - " + toTimeStr);			
						}
					} 
					
					// Without a usable custom range, time must hold the start in milliseconds; if
					// it is missing or non-numeric, Long.parseLong throws and the generic error
					// page is shown.
					if(tstart==-1){
					    tstart= Long.parseLong(time);
					    // adjust the end time based on the time slice interval
					    tend = tstart + interval.getIntervalInMillis();
					}

                    // The dashboard flag is true only when the session stores exactly 1.
                    boolean dashBoardUsed = (us.getDashBoardUsed() == 1) ? true : false;
                    
					BlockingSessionCollection blockingSessions = lockingService.getBlockingSessions(database, tstart, tend, dimensionFilters, dashBoardUsed);
                    // A large chart ("1") lays out 13 sessions per line instead of 10; both sizes
                    // pass the same limit of 50.
                    int sessionsPerLine = 10;
                    int top = 50;
                    if ("1".equals(chartSize)) {
                        sessionsPerLine = 13;
                    }
                    DisplayableLockingSession[] allDisplayableLockingSessions = blockingSessions.getAllDisplayableLockingSessions(sessionsPerLine, top);

                    if (logger.isTraceEnabled()) {
                        for (int i = 0; i < allDisplayableLockingSessions.length; i++) {
                            logger.trace("locking session: {} type: {} user: {}", 
                                        new Object[]{allDisplayableLockingSessions[i].getSessionId(),
                                                     allDisplayableLockingSessions[i].getLockingSessionType(),
                                                     allDisplayableLockingSessions[i].getUserName()});
                        }
                    }
					
					// Add the dimensions and blocking sessions
					model.put("repo_id", repoId);
					model.put("db_id", databaseId);
					model.put("database", database);
					model.put("displayableLockingSessions", allDisplayableLockingSessions);
					
					// The first column is labelled for Oracle sessions, which are identified by
					// session and serial; every other database type uses SPID.
					String firstColumn = "SPID";
					if (database.getDatabaseType() == DatabaseType.ORACLE) {
	                	firstColumn = "Session.Serial#";
	                }
					
					model.put("firstCol", firstColumn);
					
					model.put("cs", chartSize);
					model.put("day", day);
					model.put("time", time);
					model.put("disabled", disabled);
					// Tells the view whether the locking service cut the blocking-session result
					// short.
					model.put("dataTruncated", blockingSessions.getDataWasTruncated());
					return new ModelAndView("tabBlockers", "model", model);
				} else {
					// Non-post requests return method not allowed.
					if (!isPost(request)) {
						return methodNotAllowed(response, model);
					}

					// getChartProperties returns null for a chart type it does not recognise, and
					// that case is reported as an error.
					CategoryChartProperties categoryChartProperties = getChartProperties(request);
					
					// Unknown chart type
					if (categoryChartProperties == null) {
						model.put("error_title", getMessage("database.error.title"));
						model.put("error_desc", "The request was for an unknown chart type.");
						model.put("err", "error");
						return new ModelAndView(new ReportGroupDisplayView(), model);
					}
					
					// Set the chart size based on a small or full size chart
					if (chartSize.equals("1")) {
						categoryChartProperties.getChartAttributes().setChartSize(ChartSize.LARGE);
					} else {
						categoryChartProperties.getChartAttributes().setChartSize(ChartSize.SMALL);
					}
					model.put("chartSize", chartSize);

					try {
						us.setChartSize(Integer.parseInt(chartSize));
					} catch (Exception e) {
						// ignore if not numeric ...
					}
					
					try {
						// generateChart receives the same model, and the chart result is added to
						// it under chartResult.
						model.put("chartResult", generateChart(request, model, categoryChartProperties));
						return new ModelAndView(new ReportGroupDisplayView(), model);
					} catch (IgniteSecurityException e) {
						// The chart could not be rendered because there was
						// insufficient permission
						String errorMessage = getMessage("err.chart.no.permission").replaceAll("\"", "\\\\\"");
						logger.error(errorMessage);
						model.put("error_title", getMessage("database.error.title"));
						model.put("error_desc", errorMessage.trim());
						model.put("err", "error");
						return new ModelAndView(new ReportGroupDisplayView(), model);
					} catch (Exception e) {
						String errorMessage = getMessage("err.chart", new String[] {e.toString()}).replaceAll("\"", "\\\\\"");
						String causeMessage = "";
						if (e.getCause() != null) {
							causeMessage = getMessage("err.caused.by", new String[] {e.getCause().toString()}).replaceAll("\"", "\\\\\"");
						}
						logger.error("{} {}", new Object[]{errorMessage, causeMessage, e});
						model.put("error_title", getMessage("database.error.title"));
						model.put("error_desc", errorMessage.trim());
						model.put("error_desc2", causeMessage.trim());
						model.put("err", "error");
						return new ModelAndView(new ReportGroupDisplayView(), model);
					}
				}
			} catch (RepositoryAccessException e) {
				// For repository failures the exception's own message is shown, and invalid
				// credentials also get a help text appended.
				String errorMessage = e.getMessage();
				logger.error(errorMessage);
				model.put("error_title", getMessage("main.error.title"));
				model.put("error_desc", errorMessage);
				
				if (e instanceof InvalidRepositoryCredentialsException) {
					model.put("error_desc", errorMessage + " " +  getMessage("error.xi.wrong.credentials.help"));
				}
				
				// The error form follows the request type: chart requests (with a session id) get
				// the report-group view flagged with err, and list requests get the tabChart page.
				if (hasSessionId) {
					model.put("err", "error");
					return new ModelAndView(new ReportGroupDisplayView(), model);
				} else {
					return new ModelAndView("tabChart", "model", model);
				}
				
			} catch (IgniteSecurityException e) {
				// The request could not be served because there was
				// insufficient permission
				String errorMessage = getMessage("err.permission");
				logger.error(errorMessage);
				model.put("error_title", getMessage("database.error.title"));
				model.put("error_desc", errorMessage);

				if (hasSessionId) {
					model.put("err", "error");
					return new ModelAndView(new ReportGroupDisplayView(), model);
				} else {
					return new ModelAndView("tabChart", "model", model);
				}
			} catch (Exception e) {
				// Any other failure, such as a parse error or missing interval data, is reported
				// with the SQL-data message plus its cause when one exists.
				String errorMessage = getMessage("err.sql.data", new String[] {e.toString()});
				String causeMessage = "";
				if (e.getCause() != null) {
					causeMessage = getMessage("err.caused.by", new String[] {e.getCause().toString()});
				}
				logger.error("{} {}", new Object[]{errorMessage, causeMessage, e});
				model.put("error_title", getMessage("database.error.title"));
				model.put("error_desc", errorMessage.trim());
				model.put("error_desc2", causeMessage.trim());
				if (hasSessionId) {
					model.put("err", "error");
					return new ModelAndView(new ReportGroupDisplayView(), model);
				} else {
					return new ModelAndView("tabChart", "model", model);
				}
			}
		} else {
			// An unauthenticated chart request gets a report-group view with err set to "nouser"
			// instead of the no-user page.
			if (hasSessionId) {
				model.put("err", "nouser");
				return new ModelAndView(new ReportGroupDisplayView(), model);
			} else {
				return getNoUserModelAndView();
			}
		}
	}
	
	
	/**
	 * Formats a time as hour, minutes and AM/PM marker (10:30 gives "10:30AM" in an English
	 * locale), then URL-encodes it, so the colon becomes %3A.
	 */
	private static String formatTime(Calendar cal) {
	    SimpleDateFormat df = new SimpleDateFormat("h:mma");
	    String formatStr = df.format(cal.getTime());
	    try {
	        return URLEncoder.encode(formatStr,StandardCharsets.UTF_8.name());
	    } catch(UnsupportedEncodingException e) {
	        return formatStr;
	    }
	}

}
