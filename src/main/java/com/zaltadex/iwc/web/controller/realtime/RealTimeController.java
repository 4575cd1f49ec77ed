/*
 * Serves the real time sessions page and its AJAX calls for one monitored database. A single
 * handleRequest reads an action code and checks the user, the repository, the license and the view
 * permission. It then loads the database, fills one model map with display flags and a QPA time
 * window, and branches on the action. The cache actions fetch session, blocking, locking or
 * transaction rows from RealTimeService and render the realTimeTab view, with column names taken
 * from the first row. Kill, trace and SQL-by-hash actions reply through a plain-text view whose
 * fields are joined by "|99". The recent SQL action builds a session-filtered chart and replies
 * through a second plain-text view.
 */
package com.zaltadex.iwc.web.controller.realtime;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.RealTimeService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.zaltadex.iwc.web.controller.AbstractChartController;
import com.zaltadex.iwc.web.utils.WebTimeUtils;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.text.StringEscapeUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * The simple controller for the real time sessions view.
 * 
 */
public class RealTimeController extends AbstractChartController
{
    /**
     * Injected through setRealTimeService. Every data fetch, kill, trace and SQL lookup below goes
     * through it, so it must be set before the first request.
     */
    private RealTimeService realTimeService;

    /**
     * Action codes compared against the "action" request parameter. The non-cache view codes (1,
     * 3, 5, 12) fall through to the full realTime page. The cache codes (2, 4, 6, 13) return the
     * realTimeTab fragment. Codes 7 to 11 reply through the plain-text AJAX views.
     */
    private static final String VIEW_SESSIONS = "1";
    private static final String VIEW_SESSIONS_CACHE = "2";
    private static final String VIEW_BLOCKING = "3";
    private static final String VIEW_BLOCKING_CACHE = "4";
    private static final String VIEW_LOCKING = "5";
    private static final String VIEW_LOCKING_CACHE = "6";
    private static final String KILL_SESSION = "7";
    private static final String TRACE_ON_SESSION = "8";
    private static final String TRACE_OFF_SESSION = "9";
    private static final String GET_LATEST_SQL_FOR_SESSION = "10";
    private static final String GET_SQL_FROM_HASH = "11";
    private static final String VIEW_TRANSACTION = "12";
    private static final String VIEW_TRANSACTION_CACHE = "13";
    

    /**
     * One instance of each view is shared by all requests. They carry no per-request state; render
     * reads everything from the model map it is given.
     */
    private final RealTimeAjaxView realTimeAjaxView = new RealTimeAjaxView();
    private final RealTimeRecentSqlAjaxView realTimeRecentSqlAjaxView = new RealTimeRecentSqlAjaxView();

    /**
     * Row limit for the locking table. It is read once at class load from the system property. The
     * property is used only when it has text and parses as an integer. For example, "500" gives
     * 500, while "abc" or an unset property gives 2000.
     */
    private static final int LOCKING_MAX_RECORDS = 
    		StringUtils.hasText(System.getProperty("com.zaltadex.iwc.realtime.locking.max.records")) 
    		&& StringUtils.isInteger(System.getProperty("com.zaltadex.iwc.realtime.locking.max.records"))
    		? Integer.parseInt(System.getProperty("com.zaltadex.iwc.realtime.locking.max.records")) : 2000;

    /**
     * Set the real time service.
     * 
     * @param realTimeService the real time service
     */
    public void setRealTimeService(RealTimeService realTimeService)
    {
        this.realTimeService = realTimeService;
    }

    /**
     * Builds the model map, then guards in this order: user present, repository not null, no
     * license overallocation, user may view real time sessions, database selected, database
     * licensed for performance. After the guards it sets per-database flags and the QPA interval,
     * and rejects non-POST kill or trace requests. Finally it dispatches on the action code. Each
     * branch returns its own view. An unknown or non-cache view action ends at the full realTime
     * page. Exceptions not handled inside a branch are mapped to the error view by the outer catch
     * blocks.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // The database id comes from the "db_id" parameter through the inherited getDatabaseId. It
        // may be null, which sends view actions to the bare realTime page further down.
        String action = request.getParameter("action");
        Integer databaseId = getDatabaseId(request, "db_id");
        String chartSize = request.getParameter("cs");
        String internalSessionVal = request.getParameter("internal");
        String inactiveSessionVal = request.getParameter("inactive");

        logger.debug("Action is [{}] Database Id [{}] chart size [{}] internalSessionVal [{}]inactiveSessionVal [{}]", 
        		new Object[] {action, databaseId, chartSize, internalSessionVal, inactiveSessionVal });

        // Only the exact value "1" enables each filter. A missing parameter, "0" or any other text
        // leaves internal or inactive sessions hidden.
        boolean showInternalSessions = "1".equals(internalSessionVal);
        boolean showInactiveSessions = "1".equals(inactiveSessionVal);
        
        // The request parameters are copied back into the model so the rendered page can rebuild
        // its controls and its next AJAX request with the same settings.
        Map m = getModelMap(request, response);
        m.put("action", action);
        m.put("cs", chartSize);
        m.put("internal", internalSessionVal);
        m.put("inactive", inactiveSessionVal);

        // This timestamp feeds only the "piTime" display value. The QPA window below takes its own
        // reading of the clock.
        long currentTime = System.currentTimeMillis();

        m.put("piTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(currentTime)));
        // Without a logged-in user, the whole block is skipped. The two branches at the end of the
        // method then choose between a "nouser" AJAX reply and the login view.
        IgniteUserDetails iud = getIgniteUserDetails();
        if (iud != null)
        {
            m.put("user", iud.getUsername());
            m.put("action", action);
            // Declared outside the try so the UnlicensedDatabaseException handler can read the
            // database name. It stays null if the failure happens before the database is loaded.
            MonitoredDatabase monitoredDatabase = null;

            try
            {
                // A null repository returns the error view right away. That view is built without
                // the model map, so error_title and error_desc are placed in m but are not passed
                // into that ModelAndView.
                Repository repository = getRepository();
                if (repository == null)
                {
                    String errMsg = getMessage("err.repo.null");
                    logger.error(errMsg);
                    m.put("error_title", getMessage("real.time.error.title"));
                    m.put("error_desc", errMsg);
                    return new ModelAndView("error");
                }

                m.put("repo", repository);
                // License overallocation blocks every action, including kill and trace, before any
                // database is touched.
                if (getLicenseStateService().getLicenseOverallocationExists())
                {
                	setOverallocationMessage(getMessage("main.error.title"), m);
                	return new ModelAndView("error", m);
                }
                if(!repository.userCanViewRealTimeSessions())
                {
                	String errMessage = getMessage("err.realtime.sessions.restricted");
                	m.put("error_title", getMessage("main.error.title"));
                	m.put("error_desc", errMessage.trim());

                    return  new ModelAndView("error", m);
                }
                
                // With no database selected, the view actions (including an empty action) show the
                // page shell so the user can choose one. Any other action gets the tab fragment
                // with an "err" message instead of data.
                if (databaseId == null)
                {
                    /* No database is selected. */
                    if (!StringUtils.hasText(action) || action.equals(VIEW_SESSIONS) || action.equals(VIEW_BLOCKING)
                            || action.equals(VIEW_LOCKING)  || action.equals(VIEW_TRANSACTION))
                    {
                        return new ModelAndView("realTime", "model", m);
                    }

                    m.put("err", "No database has been selected.");
                    return new ModelAndView("realTimeTab", "model", m);

                }
                m.put("db_id", databaseId.toString());
                monitoredDatabase = repository.getDatabaseById(databaseId);
                m.put("database", monitoredDatabase);
                // This check throws instead of returning, so the UnlicensedDatabaseException
                // handler at the end builds the error view with the database name.
                if (!monitoredDatabase.getLicenseStatus().isLicensedForPerformance())
                {
                    throw new UnlicensedDatabaseException(monitoredDatabase, monitoredDatabase.getLicenseStatus());
                }

                // "1" marks kill as unavailable, and the KILL_SESSION branch proceeds only on "0".
                // Example: DB2 9.7 gives "0", while DB2 10.0 or 8.2 gives "1" because of the minor
                // or major test. Every other database type gives "0".
                if ((monitoredDatabase.getDatabaseType() == DatabaseType.DB2)
                        && ((monitoredDatabase.getDatabaseVersion().getMajorVersionNumber() <= 8) || (monitoredDatabase.getDatabaseVersion().getMinorVersionNumber() <= 0)))
                {
                    // Kill session is not available for DB2 8.x and earlier or any .0 release
                    m.put("killSessionAvailable", "1");
                }
                else
                {
                    m.put("killSessionAvailable", "0");
                }
                // check for MySQL databases aws database or not
                m.put("isMySQLAmazonRDSDatabase", ((monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL) || (monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB))
                		&& monitoredDatabase.isAmazon() ? "1" : "0");

                // Tri-state flag for the internal sessions checkbox: "1" enabled, "0" for DB2
                // before 9.5, and "2" for MySQL or MariaDB when the performance schema is not
                // ENABLED. Example: DB2 9.5 stays "1", while DB2 9.1 gives "0".
                String showInternalSessionsCheckBoxVal = "1";
                if (monitoredDatabase.getDatabaseType() == DatabaseType.DB2)
                {
                    int majorDb2Version = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber();
                    int minorDb2Version = monitoredDatabase.getDatabaseVersion().getMinorVersionNumber();

                    // These versions don't have the mon_get_connection_details function
                    // so the ability to hide internal sessions won't work. Set the
                    // internal sessions checkbox to disabled.
                    if ((majorDb2Version == 9 && minorDb2Version < 5)
                            || majorDb2Version < 9)
                    {
                        showInternalSessionsCheckBoxVal = "0";
                    }
                }
                else if (DatabaseType.MYSQL == monitoredDatabase.getDatabaseType() ||
                		DatabaseType.MARIADB == monitoredDatabase.getDatabaseType())
                {
                    // The HTTP session id is passed to each RealTimeService call, together with
                    // the database, on every branch.
                    String sessionId = request.getSession().getId();
                    PerformanceSchemaState  performanceSchemaState = realTimeService.getPerformanceSchemaState(monitoredDatabase, sessionId);
                    if (performanceSchemaState != PerformanceSchemaState.ENABLED)
                    {
                        showInternalSessionsCheckBoxVal = "2"; // disabled
                    }
                }
                m.put("showInternalSessionsCheckBox", showInternalSessionsCheckBoxVal);

                // Recent SQL duration, used for the QPA interval and the recent SQL chart.
                int sqlDurationMinutes = realTimeService.getRecentSqlDurationInMinutes(monitoredDatabase);
                // The multiplier is a long literal, so the product is computed in long arithmetic.
                // Example: 90 minutes gives 5,400,000 ms. Any value of 60 or less, such as 30, is
                // replaced by 3,600,000 ms on the next lines.
                long sqlDuration = sqlDurationMinutes * 60000L;
                // Make sure the time is at least 1 hour
                if (sqlDurationMinutes <= 60)
                {
                    sqlDuration = 3600000L;
                }

                /* Round the end time up to the next ten-minute rollup period */
                long currentTimeMillis = System.currentTimeMillis(); 
                // Rounds up to a 600,000 ms (ten-minute) boundary. Example: 10:03:20 becomes
                // 10:10:00. With a one-hour duration, the start is then 09:10:00.
                long lookBackTimeMillis = DateTimeUtils.roundTime(currentTimeMillis, 
                		600000L,  true); // true == Round to next rollup period
                
                // To make sure we get at least an hour
                long adjustedStartTime = lookBackTimeMillis - sqlDuration;
                ZonedDateTime startDateTime = DateTimeUtils.zdtFromMillis(adjustedStartTime);
                ZonedDateTime endDateTime = DateTimeUtils.zdtFromMillis(lookBackTimeMillis);
                
				// The raw window is passed through HybridDataUtils with the dimension granularity
				// limits and a one-hour slice. The start and end sent to QPA are taken from the
				// returned interval, not from the raw window.
				ZonedInterval adjustedInterval = HybridDataUtils.getAdjustedInterval(startDateTime, 
						endDateTime, DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(),
						TimeSliceInterval.ONE_HOUR);
				// set start time and end time for QPA
                m.put("qpaStartTime", DateTimeUtils.zdtToIsoOffsetString(adjustedInterval.getStartTime()));
				m.put("qpaEndTime", DateTimeUtils.zdtToIsoOffsetString(adjustedInterval.getEndTime()));
                
   			    // Kill and trace change state on the monitored database, so they are refused
   			    // unless the request is a POST. This check runs before the dispatch so no service
   			    // call happens on a GET.
   			    boolean isPost = isPost(request);
                if (!isPost && (KILL_SESSION.equals(action) || TRACE_ON_SESSION.equals(action)
						|| TRACE_OFF_SESSION.equals(action)))
				{
                	return methodNotAllowed(response, m);
				}
                // Session list for the sessions tab. The time of the fetch is stored as
                // lastRealTimeQuery, and a failure returns the error view instead of the tab.
                if (VIEW_SESSIONS_CACHE.equals(action))
                {
                    List<List<RealTimeNameValuePair>> sessionsData = null;
                    try
                    {
                        long startTimer = System.currentTimeMillis();
                        logger.trace("RealTimeController API Call to getSessions() method started.");
                        sessionsData = realTimeService.getSessions(monitoredDatabase, request.getSession().getId(), showInternalSessions, 
                        		showInactiveSessions);
                        // Set last get session date on the model map
                        m.put("lastRealTimeQuery", WebTimeUtils.getCurrentDateInWebFormat());
                        // Log the call duration
                        long delta = System.currentTimeMillis() - startTimer;
                        // Milliseconds are converted to seconds for the trace log. Example: a
                        // delta of 1,250 ms logs 1.25.
                        double duration = ((double)delta) * .001;
                        logger.trace("RealTimeController API Call to getSessions() method completed in seconds {}",duration);
                    }
                    catch (Exception e)
                    {
                        String errMsg = "Unable to get the session data for database " + monitoredDatabase.getName() + ": " + e;
                        // Each double quote becomes a backslash followed by the quote, so the text
                        // can be embedded in a quoted string on the page. Example: a message
                        // containing "x" becomes \"x\". The cause text gets the same treatment.
                        String escapedMsg = errMsg.replaceAll("\"", "\\\\\"");

                        String causedBy = "";
                        if (e.getCause() != null)
                        {
                            causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                            causedBy = causedBy.replaceAll("\"", "\\\\\"");
                        }

                        logger.error("{} {} {}", new Object[] {escapedMsg, causedBy, e});
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", escapedMsg.trim());
                        m.put("error_desc2", causedBy.trim());
                        return new ModelAndView("error", m);
                    }

                    m.put("sessions", sessionsData);

                    // Column headers come from the names of the first row's pairs, in order. This
                    // assumes every row has the same columns. An empty or null list leaves "cols"
                    // unset.
                    if (sessionsData != null && !sessionsData.isEmpty())
                    {
                        /* Save the column names for JSP to render the table.  */
                        String[] colNames = getColumns(sessionsData.get(0));
                        m.put("cols", colNames);
                    }

                    return new ModelAndView("realTimeTab", "model", m);
                }
                else if (VIEW_BLOCKING_CACHE.equals(action))
                {

                    // Unlike the other tabs, blocking rows are RealTimeBlockingRawData objects.
                    // The column names come from the name-value pairs each one wraps.
                    List<RealTimeBlockingRawData> blockingData = null;
                    try
                    {
                        long startTimer = System.currentTimeMillis();
                        logger.trace("RealTimeController API Call to get blocking data started.");
                        blockingData = realTimeService.getBlockingData(monitoredDatabase, request.getSession().getId());
                        long methodRunTime = System.currentTimeMillis() - startTimer;
                        double duration = ((double)methodRunTime) * .001;
                        logger.trace("RealTimeController API Call to get blocking data completed in seconds {}", duration);
                        // Set last get session date on the model map so we can use it even if we sort the table using JS.
                     	m.put("lastRealTimeQuery", WebTimeUtils.getCurrentDateInWebFormat());
                    }
                    catch (Exception e)
                    {
                        String errMsg = "Unable to get the blocking data for database " + monitoredDatabase.getName() + ": " + e;
                        String escapedMsg = errMsg.replaceAll("\"", "\\\\\"");

                        String causedBy = "";
                        if (e.getCause() != null)
                        {
                            causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                            causedBy = causedBy.replaceAll("\"", "\\\\\"");
                        }

                        logger.error("{} {} {}", new Object[] {escapedMsg, causedBy, e});
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", escapedMsg.trim());
                        m.put("error_desc2", causedBy.trim());
                        return new ModelAndView("error", m);
                    }

                    if (blockingData != null)
                    {
                        if (!blockingData.isEmpty())
                        {
                            // blockingData is a list of RealTimeBlockingRawData; for Oracle
                            // some entries may come from instances other than the local one.
                            String[] colNames = getColumns(blockingData.get(0).getRealTimeNameValuePairs());
                            m.put("cols", colNames);
                            // Only DatabaseType.ORACLE rows are scanned. The first row not from
                            // the local instance sets "multipleInstances" to "1" and stops the
                            // scan. Other types never set the flag.
                            boolean hasMultipleInstances = false;
                            if (monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE)
                            {
                                for (RealTimeBlockingRawData blockingRawData : blockingData)
                                {
                                    if (!blockingRawData.isLocalInstance())
                                    {
                                        hasMultipleInstances = true;
                                        break;
                                    }
                                }
                                if (hasMultipleInstances)
                                {
                                    m.put("multipleInstances", "1");
                                }
                            }
                        }
                    }
                    // Set even when the list is null or empty, so the tab can render its no-data
                    // state.
                    m.put("blockingData", blockingData);
                    return new ModelAndView("realTimeTab", "model", m);
                }
                else if (VIEW_LOCKING_CACHE.equals(action))
                {
                    List<List<RealTimeNameValuePair>> lockingData = null;
                    try
                    {
                        long startTimer = System.currentTimeMillis();
                        logger.trace("RealTimeController API Call to getLockingData() method started");
                        // Out-parameter: the service may set it while building the rows. Its final
                        // value goes to the model as "hasUnknownObjectNames".
                        MutableBoolean hasUnknownObjectNames = new MutableBoolean(false);
                        lockingData = realTimeService.getLockingData(monitoredDatabase, request.getSession().getId(), hasUnknownObjectNames);
                        // Set last get session date on the model map so we can use it even if we sort the table using JS.
                    	m.put("lastRealTimeQuery", WebTimeUtils.getCurrentDateInWebFormat());
                    	m.put("hasUnknownObjectNames", hasUnknownObjectNames.booleanValue());
                    	
                        long methodRunTime = System.currentTimeMillis() - startTimer;
                        double duration = ((double)methodRunTime) * .001;
                        logger.trace("RealTimeController API Call to getLockingData() completed in seconds {}",duration);
                    }
                    catch (Exception e)
                    {
                        String errMsg = "Unable to get the locking data for database " + monitoredDatabase.getName() + ": " + e;
                        String escapedMsg = errMsg.replaceAll("\"", "\\\\\"");

                        String causedBy = "";
                        if (e.getCause() != null)
                        {
                            causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                            causedBy = causedBy.replaceAll("\"", "\\\\\"");
                        }

                        logger.error("error in getLockingData method {} {} {}", new Object[] {escapedMsg, causedBy, e});
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", escapedMsg.trim());
                        m.put("error_desc2", causedBy.trim());
                        return new ModelAndView("error", m);
                    }

                    if ((lockingData != null) && !lockingData.isEmpty())
                    {
                        // Save the column names for JSP to render the table.
                        String[] colNames = getColumns(lockingData.get(0));
                        m.put("cols", colNames);
                        // The notice appears only when the row count equals the limit exactly.
                        // Example: with the default 2000, exactly 2000 rows show the message,
                        // while 1999 rows do not.
                        if (LOCKING_MAX_RECORDS == lockingData.size())
                        {
                        	m.put("maxLockingRecordsMsg", "Results have been limited to the first " + LOCKING_MAX_RECORDS + " records.");
                        }
                    }

                    m.put("lockingData", lockingData);

                    return new ModelAndView("realTimeTab", "model", m);
                }
                else if (VIEW_TRANSACTION_CACHE.equals(action))
                {
                    // Same pattern as the locking tab: fetch, stamp lastRealTimeQuery, and take
                    // the column names from the first row. This tab has no row limit and no timing
                    // log.
                    List<List<RealTimeNameValuePair>> transactionData = null;
                 
                    try
                    {
                        transactionData = realTimeService.getTransactionsData(monitoredDatabase, request.getSession().getId());
                        // Set last get session date on the model map so we can use it even if we sort the table using JS.
                    	m.put("lastRealTimeQuery", WebTimeUtils.getCurrentDateInWebFormat());
                    }
                    catch (Exception e)
                    {
                        String errMsg = "Unable to get transaction data for database " + monitoredDatabase.getName() + ": " + e;
                        String escapedMsg = errMsg.replaceAll("\"", "\\\\\"");

                        String causedBy = "";
                        if (e.getCause() != null)
                        {
                            causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                            causedBy = causedBy.replaceAll("\"", "\\\\\"");
                        }

                        logger.error("{} {} {}", new Object[] {escapedMsg, causedBy, e});
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", escapedMsg.trim());
                        m.put("error_desc2", causedBy.trim());
                        return new ModelAndView("error", m);
                    }

                    if ((transactionData != null) && !transactionData.isEmpty())
                    {
                        // Save the column names for JSP to render the table.
                        String[] colNames = getColumns(transactionData.get(0));
                        m.put("cols", colNames);
                    }

                    m.put("transactionData", transactionData);

                    return new ModelAndView("realTimeTab", "model", m);
                }
                else if (KILL_SESSION.equals(action))
                {
                    // Both conditions are needed. Kill must be available for this database ("0"
                    // from the version check), and the user must be a repository administrator.
                    // Otherwise the reply carries the rights message. The session id is
                    // HTML-escaped for display but passed raw to the service.
                    if ("0".equals(m.get("killSessionAvailable")) && repository.getIsRepositoryAdministrator())
                    {
                        String sessionId = request.getParameter("sessionId");
                        String displaySessionId = StringEscapeUtils.escapeHtml4(sessionId);
                        logger.debug("Kill session: {}", sessionId);
                        try
                        {
                            realTimeService.killSession(monitoredDatabase, request.getSession().getId(), sessionId);
                            m.put("title", "Kill Session");
                            m.put("msg", "The request to kill session " + displaySessionId + " has been sent.  "
                                    + "Refresh this page to see the latest session information.");
                        }
                        catch (Exception ex)
                        {
                        	//We could fail in many different ways, so generate a "reasonable" message
                            m.put("err", ex.toString());
                            // Builds the final "err" text, which replaces the ex.toString() stored
                            // just above. It starts with the monitoring user's name, or a
                            // database-id variant if the credentials cannot be read, followed by
                            // the most specific cause message.
                            StringBuilder msgBuilder = new StringBuilder();
                            try
                            {
                                String monitoringUser = monitoredDatabase.getUser();
                                msgBuilder.append("User ").append(monitoringUser).append(" unable to kill session ")
                                        .append(displaySessionId).append(". ");
                            }
                            catch (CredentialsException ce)
                            {
                                msgBuilder.append("Unable to retrieve the monitoring user credentials. ")
                                        .append("Monitoring user for DB ID ").append(monitoredDatabase.getId())
                                        .append(" unable to kill session ").append(displaySessionId).append(". ");
                            }

                            /* Get the root SQL Exception and if there is not, get the root exception */
                            /* Always show what the underlying cause was */
                            SQLException sqlException = ExceptionUtils.getRootSQLException(ex);
                            // The root SQLException is preferred. Without one, the root cause's
                            // message is used, and ex's own message is used if there is no root
                            // cause. Only the SQLException path adds the MySQL or MariaDB
                            // privilege guidance.
                            if (sqlException == null)
                            {
                                Throwable cause = ExceptionUtils.getRootCause(ex);
                                if (cause != null)
                                {
                                    msgBuilder.append(cause.getLocalizedMessage());
                                }
                                else
                                {
                                    msgBuilder.append(ex.getLocalizedMessage());
                                }
                            }
                            else
                            {
                                msgBuilder.append(sqlException.getLocalizedMessage());
                           		// The HTML line breaks are sent as-is through the text/plain AJAX
                           		// reply, for the page to insert as markup.
                           		if (monitoredDatabase.getDatabaseType() == DatabaseType.MYSQL)
                           		{
                           			msgBuilder.append("<br/><br/>\n");
                           			msgBuilder.append("The DPA monitoring user can't kill the MySQL session because the user doesn't have SUPER privileges. ");
                           			msgBuilder.append("On the MySQL server, grant SUPER privileges to the DPA monitoring user and then restart the monitor in DPA.<br/><br/>\n");
                           			msgBuilder.append("Example: GRANT SUPER ON *.* TO dpaMonitoringUser");
                           		}
                           		if (monitoredDatabase.getDatabaseType() == DatabaseType.MARIADB)
                           		{
                           			msgBuilder.append("<br/><br/>\n");
                           			msgBuilder.append("The DPA monitoring user can't kill the MariaDB session because the user doesn't have SUPER privileges. ");
                           			msgBuilder.append("On the MariaDB server, grant SUPER privileges to the DPA monitoring user and then restart the monitor in DPA.<br/><br/>\n");
                           			msgBuilder.append("Example: GRANT SUPER ON *.* TO dpaMonitoringUser");
                           		}
                            }
                            // Adds the UTL_CON note only for DatabaseType.ORACLE root SQL errors.
                            // For any other case it adds an empty string.
                            msgBuilder.append(handleUtlConException(ex, monitoredDatabase.getDatabaseType()));
                            logger.error(msgBuilder.toString(), ex);
                            m.put("err", msgBuilder.toString());
                        }
                    }
                    else
                    {
                        m.put("err", "You don't have sufficient rights to kill database sessions.");
                    }
                    return new ModelAndView(realTimeAjaxView, m);
                }
                else if (TRACE_ON_SESSION.equals(action))
                {
                    String sessionId = request.getParameter("sessionId");
                    String displaySessionId = StringEscapeUtils.escapeHtml4(sessionId);
                    logger.debug("Turn trace on for session: {}", sessionId);
                    try
                    {
                        // setTracing returns the trace file name, which is shown in the reply.
                        String fileName = realTimeService
                                .setTracing(monitoredDatabase, request.getSession().getId(), sessionId, true);
                        m.put("title", "Trace On");
                        String postMsg = "The request to turn tracing on for session " + displaySessionId + " has been sent. ";

                        // For Oracle 10g and above
                        int x = monitoredDatabase.getDatabaseVersion().getMajorVersionNumber();
                        // The refresh hint is added only for DatabaseType.ORACLE with a major
                        // version above 9. Example: version 11 gets it, version 9 does not.
                        if (monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE && x > 9)
                        {
                            postMsg += " The tracing status will be updated when you refresh the page. ";
                        }

                        m.put("msg", postMsg + "The trace file is located in " + fileName);
                    }
                    catch (Exception ex)
                    {
                        // The failure text is taken from the message bundle with the escaped
                        // session id, then extended with the UTL_CON note and a pointer to the
                        // logs.
                        String errMsg = getMessage("real.time.trace.on.failed", new Object[] {displaySessionId});
                        logger.error(errMsg, ex);

                        errMsg += handleUtlConException(ex, monitoredDatabase.getDatabaseType());

                        m.put("err", errMsg + "<br/><br/>" + getMessage("error.see.logs"));
                    }
                    return new ModelAndView(realTimeAjaxView, m);
                }
                else if (TRACE_OFF_SESSION.equals(action))
                {
                    String sessionId = request.getParameter("sessionId");
                    String displaySessionId = StringEscapeUtils.escapeHtml4(sessionId);
                    logger.debug("Turn trace off for session: {}", sessionId);
                    try
                    {
                        // Same call as trace-on, with false. The returned file name is not used.
                        realTimeService.setTracing(monitoredDatabase, 
                        			request.getSession().getId(), sessionId, false);

                        m.put("title", "Trace Off");
                        m.put("msg", "The request to turn tracing off for session " + displaySessionId
                                + " has been sent." );
                    }
                    catch (Exception ex)
                    {
                        String errMsg = getMessage("real.time.trace.off.failed", new Object[] {displaySessionId});
                        logger.error(errMsg, ex);

                        errMsg += handleUtlConException(ex, monitoredDatabase.getDatabaseType());

                        m.put("err", errMsg + "<br/><br/>" + getMessage("error.see.logs"));
                    }
                    return new ModelAndView(realTimeAjaxView, m);
                }
                else if (GET_LATEST_SQL_FOR_SESSION.equals(action))
                {
                    // The escaped id is stored for the reply's first field. The raw id is used for
                    // the dimension filter and the chart title.
                    String sessionId = request.getParameter("sessionId");
                    String displaySessionId = StringEscapeUtils.escapeHtml4(sessionId);
                    m.put("sessionId", displaySessionId);
                    logger.debug("Get latest sql chart session : {}", sessionId);
                    try
                    {
                        DetailChartProperties chartProperties = new DetailChartProperties(repository, monitoredDatabase,
                                DetailChart.SQL);

                        String filteredSessionId = sessionId;
                        if (monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE)
                        {
                            // For DatabaseType.ORACLE, commas in the session id become dots before
                            // filtering. Example: "123,456" filters as "123.456".
                            filteredSessionId = filteredSessionId.replaceAll(",", ".");
                        }

                        List<String> values = new ArrayList<String>();
                        values.add(filteredSessionId);
                        chartProperties.addDimensionFilter(DataDimension.SESSION, values);

                        chartProperties.setSystemGeneratedTitlePrefix("Session " + sessionId);
                        chartProperties.setCategoryLabelClickAction(ChartItemClickAction.SHOW_SQL_PROPERTIES_READ_ONLY);

                        // Set custom time range
                        long endTime = DateTimeUtils.truncateSeconds(System.currentTimeMillis());
                        // The span here is the raw duration, without the one-hour floor of the QPA
                        // window. Example: 15 minutes gives a 900,000 ms range ending at the
                        // current minute.
                        long startTime = endTime - (((long) sqlDurationMinutes) * 60 * 1000);
                        chartProperties.setCustomTimeRange(startTime, endTime);

                        // Include data that has not yet been published
                        chartProperties.setIncludeUnpublishedData(true);

                        // Set chart size
                        if (chartSize != null && chartSize.equals("1"))
                        {
                            chartProperties.getChartAttributes().setChartSize(ChartSize.LARGE);
                        }
                        else
                        {
                            chartProperties.getChartAttributes().setChartSize(ChartSize.SMALL);
                        }

                        DataDimensionChartResult chartResult = this.chartServices.generateDataDimensionChart(chartProperties);
                        // On data, the model gets the chart, the image-width flag, the end time
                        // and the duration, which RealTimeRecentSqlAjaxView prints. getSQLHash
                        // also receives the model; the view prints a "sqlHashes" entry if one is
                        // present.
                        if (chartResult.getChartHasData())
                        {
                            m.put("chartResult", chartResult);
                            m.put("setImageWidth", "1");
                            m.put("chartEndTime", String.valueOf(endTime));
                            m.put("chartDuration", String.valueOf(sqlDurationMinutes));
                            getSQLHash(m, chartResult);
                        }
                        else
                        {
                            logger.info("The chart result has no data.");
                            String errMsg;

                            // The no-data text depends only on whether the monitor is RUNNING.
                            // err="nodata" makes the view print that text after the separator.
                            if (monitoredDatabase.getMonitorStatus() == MonitorStatus.RUNNING)
                            {
                                errMsg = "No SQL has been monitored in the last 5 minutes for session '" + displaySessionId + "'.";
                            }
                            else
                            {
                                // The monitor is not running.
                                errMsg = "No SQL has been monitored in the last 5 minutes for session '" + displaySessionId + "' because the monitor is stopped.";
                            }

                            m.put("error_desc", errMsg);
                            m.put("err", "nodata");
                        }
                        return new ModelAndView(realTimeRecentSqlAjaxView, m);
                    }
                    catch (IgniteSecurityException e)
                    {
                        String error = getMessage("err.chart.no.permission");
                        error = error.replaceAll("\"", "\\\\\"");
                        logger.error(error);
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", error.trim());
                        m.put("err", "error");
                        return new ModelAndView(realTimeRecentSqlAjaxView, m);
                    }
                    catch (Exception e)
                    {
                        String errMsg = "Unable to generate the Recent SQL chart for session " + displaySessionId + " :" + e;
                        String escapedMsg = errMsg.replaceAll("\"", "\\\\\"");

                        String causedBy = "";
                        if (e.getCause() != null)
                        {
                            causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                            causedBy = causedBy.replaceAll("\"", "\\\\\"");
                        }

                        logger.error("{} {} {}", new Object[] {escapedMsg, causedBy, e});
                        m.put("error_title", getMessage("database.error.title"));
                        m.put("error_desc", escapedMsg.trim());
                        m.put("error_desc2", causedBy.trim());
                        m.put("err", "error");
                        return new ModelAndView(realTimeRecentSqlAjaxView, m);
                    }
                }
                else if (GET_SQL_FROM_HASH.equals(action))
                {
                    String hash = request.getParameter("hash");
                    String displayHash = StringEscapeUtils.escapeHtml4(hash);
                    logger.debug("Get SQL hash: {}", hash);
                    String resultTxt = null;

                    try
                    {
                        // DatabaseType.SQLSERVER, AZURESQLDB and AZURESQLMI look up text by handle
                        // and statement offsets. Every other type uses the Oracle lookup with the
                        // hash alone.
                        switch (monitoredDatabase.getDatabaseType())
                        {
                        case SQLSERVER:
                        case AZURESQLDB:
                        case AZURESQLMI:
                            String start = request.getParameter("stmtStart");
                            String end = request.getParameter("stmtEnd"); // Might be zero

                            String handle = request.getParameter("sqlHandle");
							// When StringUtils.isAllZeros accepts the handle, no lookup is made
							// and the reply is an "err" message for the hash.
							if (StringUtils.isAllZeros(handle))
                            {
                                m.put("err", "SQL text not available for hash " + displayHash);
                            }
                            else
                            {
                                logger.debug(
                                        "SQL Server stmtStart: {} stmtEnd: {} sqlHandle: {}",
                                        new Object[] {start, end, handle});

                                resultTxt = realTimeService.getSQLServerSqlFromHash(monitoredDatabase,
                                        request.getSession().getId(), handle, hash, start, end);
                            }

                            break;

                        default:
                            resultTxt = realTimeService.getOracleSqlFromHash(monitoredDatabase,
                                    request.getSession().getId(), hash);
                            break;
                        }
                        // The title is set even when "err" was set above. The AJAX view checks
                        // "err" first, so the title is then ignored.
                        m.put("title", displayHash);
                        m.put("msg", resultTxt);
                    }
                    catch (NullPointerException nullException)
                    {
                        m.put("err", nullException.toString());
                        m.put("err", "SQL text not available for hash " + displayHash);
                    }
                    catch (Exception e)
                    {
                        m.put("err", e.toString());
                        String errMsg = "Unable to get the sql text for hash " + displayHash + ": " + e;
                        // The message is Java-escaped and carriage returns and line feeds become
                        // spaces, so one failure writes one log line.
                        logger.error("{}", StringEscapeUtils.escapeJava(errMsg).replaceAll("[\\r\\n]", " "), e);
                        m.put("err", errMsg);

                    }
                    return new ModelAndView(realTimeAjaxView, m);
                }

                // Reached for an empty action and for codes 1, 3, 5 and 12: the full page,
                // rendered after all the guards and model flags above.
                return new ModelAndView("realTime", "model", m);
            }
            catch (RepositoryAccessException e)
            {
                String errMsg = e.getMessage();
                logger.error(errMsg);
                m.put("error_title", getMessage("real.time.title"));
                m.put("error_desc", errMsg);
                // An InvalidRepositoryCredentialsException is a RepositoryAccessException whose
                // description also gets the wrong-credentials help text.
                if (e instanceof InvalidRepositoryCredentialsException)
                {
                    m.put("error_desc", errMsg + " " + getMessage("error.xi.wrong.credentials.help"));
                }
                
                return new ModelAndView("error", m);
            }
            catch (UnlicensedDatabaseException e)
            {
                // Falls back to "unknown" if the exception is raised before the database is
                // loaded. The database name is passed as a bundle argument to the license message.
                String dbName = (monitoredDatabase == null) ? "unknown" : monitoredDatabase.getName();
                String errMsg = getMessage("invalid.license.message2", new String[] {dbName});

                logger.error(errMsg);
                m.put("error_title", getMessage("real.time.error.title"));
                m.put("error_desc", errMsg);
                // This flag goes into the model with the license message for the error page.
                m.put("dontEscapeXML", "1");
                return new ModelAndView("error", m);
            }
            catch (IgniteSecurityException e)
            {
                String error = "You do not have permission to view real time data.";
                logger.error(error, e);
                m.put("error_title", getMessage("real.time.error.title"));
                m.put("error_desc", error.trim());

                return new ModelAndView("error", m);
            }
            catch (Exception e)
            {
                // Any other failure, including one thrown by getDatabaseById, ends here. The cause
                // message is not quote-escaped here.
                String error = "Real Time error: " + e.toString();

                String causedBy = "";
                if (e.getCause() != null)
                {
                    causedBy = getMessage("err.caused.by", new String[] {e.getCause().toString()});
                }

                logger.error("{} {} {}", new Object[] {error, causedBy, e});
                m.put("error_title", getMessage("real.time.error.title"));
                m.put("error_desc", error.trim());
                m.put("error_desc2", causedBy.trim());
                return new ModelAndView("error", m);
            }
        }
        else if (KILL_SESSION.equals(action) || TRACE_ON_SESSION.equals(action)
                || TRACE_OFF_SESSION.equals(action) || GET_LATEST_SQL_FOR_SESSION.equals(action))
        {
            logger.info("No user session go to page login");
            m.put("err", "nouser");
            return new ModelAndView(realTimeAjaxView, m);
        }

        return this.getNoUserModelAndView();
    }
    /**
     * Returns the pair names in list order, or null for a null or empty list. Callers store the
     * result as "cols" only after checking that the data list is non-empty.
     */
    private String[] getColumns(List<RealTimeNameValuePair> realTimeNameValuePairs)
    {	
    	String[] colNames = null;
    	if (realTimeNameValuePairs != null && !realTimeNameValuePairs.isEmpty())
        {
            colNames = new String[realTimeNameValuePairs.size()];
            for (int i = 0; i < realTimeNameValuePairs.size(); i++)
            {
            	colNames[i] = realTimeNameValuePairs.get(i).getName();
            }	
        }
    	return colNames;
    }
    /**
     * Returns an HTML suffix only when the root SQLException exists, the type is
     * DatabaseType.ORACLE and the message contains "UTL_CON". Every other case gets an empty
     * string, so callers can always append the result.
     */
    private String handleUtlConException(Exception ex, DatabaseType type)

    {
        SQLException rootSQLException = ExceptionUtils.getRootSQLException(ex);
        if (rootSQLException != null && type == DatabaseType.ORACLE)
        {
            String errorMsg =  rootSQLException.getLocalizedMessage();
            if (errorMsg.contains("UTL_CON"))
            {
                return "<br/><br/>" +  getMessage("real.time.utlcon.not.configured") + ".";
            }
        }
        return "";
    }
    
    /**
     * The AJAX view to render real time sessions response.
     * 
     */
    private final class RealTimeAjaxView implements View
    {
        /**
         * Content type is plain text even when the message holds HTML fragments such as line
         * breaks.
         */
        @Override
        public String getContentType()
        {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse res) throws Exception
        {
            res.setContentType("text/plain");
            res.setCharacterEncoding("UTF-8");
            PrintWriter writer = res.getWriter();
            String status = (String) map.get("err");
            String rtData = (String) map.get("msg");
            String sep = "|99";
            String resultTitle = (String) map.get("title");

            if (StringUtils.hasText(status))
            {
                if (status.equals("nouser"))
                {
                    writer.print("err");
                }
                else
                {
                    writer.print("err" + sep + status);
                }
            }
            else
            {
                writer.print(resultTitle + sep + rtData);
            }
        }
    }

    /**
     * Serializes the recent SQL chart reply as plain text. The fields are joined with the
     * separator below, and the page splits the reply on the same separator.
     */
    private final class RealTimeRecentSqlAjaxView implements View
    {
        private String separator = "|99";

        @Override
        public String getContentType()
        {
            return "text/plain";
        }

        @Override
        public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse res) throws Exception
        {
            res.setContentType("text/plain");
            res.setCharacterEncoding("UTF-8");
            PrintWriter writer = res.getWriter();
            String status = (String) map.get("err");
            String sessionId = (String) map.get("sessionId");
            String setImageWidth = (String) map.get("setImageWidth");

            if (StringUtils.hasText((String) map.get("isFreeware")))
            {
                writer.print("errLimitedLic");
            }
            else if (StringUtils.hasText(status) && status.equals("error"))
            {
                String errorDesc = (String) map.get("error_desc");
                String errorDesc2 = (String) map.get("error_desc2");
                writer.print("err" + separator + (String) map.get("error_title") + separator
                    + errorDesc + separator + errorDesc2);
            }
            else if (StringUtils.hasText(status) && status.equals("nodata"))
            {
                writer.print(status);
                writer.print(separator);
                writer.print(map.get("error_desc"));
            }
            else
            {
                DataDimensionChartResult chartResult = (DataDimensionChartResult) map.get("chartResult");
                writer.print(sessionId);
                writer.print(separator);
                // The img tag is written with or without the onLoad handler depending on
                // setImageWidth. In both forms it references the chart by id through chart.iwc and
                // links the image map by name, and the map markup follows immediately after.
                if (StringUtils.hasText(setImageWidth))
                {
                    writer.print("<img class=\"chartImage\" usemap=\"#"
                        + chartResult.getImageMapName()
                        + "\""
                        + "  src=\"chart.iwc?chart_id=" + chartResult.getId()
                        + "\" onLoad=\"setWidths('" + chartResult.getImageWidth()
                        + "');\"/>");
                }
                else
                {
                    writer.print("<img class=\"chartImage\" usemap=\"#"
                        + chartResult.getImageMapName()
                        + "\""
                        + "  src=\"chart.iwc?chart_id=" + chartResult.getId() + "\"/>");
                }
                writer.print(chartResult.getImageMap());

                // The SQL Hash
                String hashJson = (String) map.get("sqlHashes");
                // The hash field and its separator are written only when present. The page
                // therefore tells the shapes apart by field count: five fields with hashes, four
                // without.
                if (StringUtils.hasText(hashJson))
                {
                    writer.print(separator);
                    writer.print(hashJson);
                }

                writer.print(separator);

                // The End Time
                String chartEndTime = (String) map.get("chartEndTime");
                if (StringUtils.hasText(chartEndTime))
                {
                    writer.print(chartEndTime);
                }
                else
                {
                    writer.print("0");
                }

                writer.print(separator);

                // The Duration Time
                String chartDuration = (String) map.get("chartDuration");
                if (StringUtils.hasText(chartDuration))
                {
                    writer.print(chartDuration);
                }
                else
                {
                    writer.print("5");
                }

            }

            /* Flush the stream */
            writer.flush();
        }
    }
}
