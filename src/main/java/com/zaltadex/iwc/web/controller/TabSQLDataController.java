/*
 * Builds the model for the SQL data tab of one monitored database, for the SQL statement picked
 * through the breadcrumb trail. handleRequest reads the request parameters, finds the SQL
 * breadcrumb and works out a time window from either the custom chart selection or the time and
 * timeslice pair. It then asks the explain-plan and SQL-statement services for explain users, SQL
 * properties, examples, statistics and historical plans, and adds one flag per database type.
 * Errors render the "tabChart" view with error_title and error_desc, success renders "tabSqlData",
 * and a request without an authenticated user gets the no-user view. The success path uses both
 * injected services, so both setters must be called before requests arrive.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLStatistics;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.data.BreadCrumb;
import com.zaltadex.iwc.web.data.BreadCrumbUtility;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller renders the SQL data tab for a sql statement
 * in a database.
 */
public class TabSQLDataController extends AbstractRepoController {

    /**
     * Gives the explain users or databases and the historical plan samples for the statement.
     */
    private ExplainPlanService explainPlanService;
    /**
     * Gives the SQL properties, text examples, statistics and deactivated database names used to
     * fill the model.
     */
    private SqlStatementService sqlStmtService;

    public void setSqlStatementService(SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }

    public void setExplainPlanService(ExplainPlanService explainPlanService) {
        this.explainPlanService = explainPlanService;
    }

    /**
     * This operation requires a valid session.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        // Resolved by the inherited getDatabaseId; the value is used only inside the SQL
        // breadcrumb branch.
        Integer dbId = getDatabaseId(request, "db_id");
        String repoId = request.getParameter("repo_id");
        String day = request.getParameter("day");
        String time = request.getParameter("time");
        // Holds two chart dates joined by ";99", which are parsed below with the JavaScript short
        // date format.
        String timeToHours = request.getParameter("customTime");
        // A timeslice length in seconds; when present and valid it overrides the interval stored
        // in the session.
        String ts = request.getParameter("ts");
        // The breadcrumb order string; a missing or empty value sends the request to the error
        // view below.
        String bcOrder = request.getParameter("bc");
        String cs = request.getParameter("cs");

        logger.debug("Show the tabSQLDataChart for database {} day is {} time is {} bcOrder{} chart size {}",
                new Object[]{dbId, day, time, bcOrder, cs});

        // update the current chart size
        try {
            // Best effort: a missing or non-numeric cs throws inside the try, is swallowed, and
            // the session keeps its previous chart size.
            getUserSession(request).setChartSize(Integer.parseInt(cs));
        } catch (Exception exe) {
        }

        // Stays null only on the unauthenticated path, which never touches the model.
        Map model = null;
        if (SecurityUtils.isAuthenticated()) {
            model = new HashMap();

            if (bcOrder != null && !bcOrder.isEmpty()) {

                // Every breadcrumb in the trail is used twice: to find the SQL crumb, and to build
                // the filter map.
                BreadCrumb[] bcArray0 = BreadCrumbUtility.getBreadCrumbListFromBCOrder(bcOrder);

                BreadCrumb sqlBreadCrumb = BreadCrumbUtility.getBreadCrumbById(bcArray0,
                        String.valueOf(DataDimension.SQL.toInt()));

                // If the trail has no SQL breadcrumb, nothing is added and the empty model is
                // rendered with "tabSqlData" further down.
                if (sqlBreadCrumb != null) {

                    logger.debug("We have a sql filter: {}", sqlBreadCrumb.getValue());

                    try {

                        Repository repo = getRepository();
                        MonitoredDatabase db = repo.getDatabaseById(dbId);

                        // Keyed by dimension, so a later breadcrumb of the same dimension replaces
                        // an earlier value; the timeslice crumb is left out because time is passed
                        // to the services as explicit start and end values.
                        EnumMap<DataDimension, String> filters = new EnumMap<DataDimension, String>(DataDimension.class);
                        for (BreadCrumb bc : bcArray0) {
                            if (!String.valueOf(DataDimension.TIMESLICE.getId()).equals(bc.getId())) {
                                filters.put(DataDimension.fromString(bc.getId()), bc.getValue());
                            }
                        }

                        // Default interval; it sizes the fallback window and the narrowing step,
                        // and decides the small-timeslice flag.
                        TimeSliceInterval timeSliceInterval = getUserSession(request).getTimeSliceInterval();
                        if (StringUtils.hasText(ts)) {
                            try {
                                // A non-numeric or unknown ts is ignored, keeping the session
                                // interval.
                                timeSliceInterval = TimeSliceInterval.getIntervalFromDurationInSeconds(Integer.parseInt(ts));
                            } catch (Exception exe) {
                            }
                        }

                        // get the start and end time of the data selected on the chart
                        long startTime = -1L;
                        // -1 marks "no custom range"; it is checked after the customTime block to
                        // choose the fallback.
                        long endTime = -1;

                        if (StringUtils.hasText(timeToHours)) {
                            // With fewer than two parts the custom range is skipped and the time
                            // parameter is used instead.
                            String[] dateStrings = timeToHours.split(";99");
                            if (dateStrings.length > 1) {
                                String dateString1 = dateStrings[0];
                                String dateString2 = dateStrings[1];

                                // A date that does not parse throws ParseException, which is
                                // caught by the generic handler and shown as an error.
                                startTime = DateFormatFactory.getJavascriptShortDateFormat().parse(dateString1).getTime();
                                endTime = DateFormatFactory.getJavascriptShortDateFormat().parse(dateString2).getTime();

                                // narrow to the last breadcrumb's timeslice if present
                                String[] dateString3 = BreadCrumbUtility.getLastBCTime(bcOrder, "", "");
                                // Index 1 holds the last breadcrumb's time in milliseconds.
                                // Example with interval 3000: range 1000–10000 and origTime 4000
                                // gives 4000–7000; origTime 500 keeps the start at 1000 and cuts
                                // the end to 3500.
                                if (StringUtils.hasText(dateString3[1])) {
                                    long origTime = Long.parseLong(dateString3[1]);

                                    if (origTime > startTime) {
                                        startTime = origTime;
                                        if ((startTime + timeSliceInterval.getIntervalInMillis()) < endTime) {
                                            endTime = startTime + timeSliceInterval.getIntervalInMillis();
                                        }
                                    } else {
                                        if ((origTime + timeSliceInterval.getIntervalInMillis()) < endTime) {
                                            endTime = origTime + timeSliceInterval.getIntervalInMillis();
                                        }
                                    }
                                }
                            }
                        }
                        // Fallback when there is no usable custom range: the window is one
                        // interval long from the time parameter. A missing or non-numeric time
                        // throws NumberFormatException, which ends in the generic error view.
                        if (startTime == -1) {
                            startTime = Long.parseLong(time);
                            endTime = startTime + timeSliceInterval.getIntervalInMillis();
                        }

                        // adjust the start and end times to the data granularity limits
                        final ZonedInterval interval = HybridDataUtils.getAdjustedInterval(
                                DateTimeUtils.zdtFromMillis(startTime),
                                DateTimeUtils.zdtFromMillis(endTime),
                                DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(),
                                TimeSliceInterval.ONE_HOUR);

                        // Only these two displayed values use the adjusted interval; every service
                        // call below still gets the raw startTime and endTime.
                        model.put("startTime", DateTimeUtils.zdtToIsoOffsetString(interval.getStartTime()));
                        model.put("endTime", DateTimeUtils.zdtToIsoOffsetString(interval.getEndTime()));


                        // DB2 gets a map from database to users. Every other type gets a flat list
                        // joined with "!99" for the page to split.
                        if (db.getDatabaseType() == DatabaseType.DB2) {
                            model.put("explainDatabaseToUserMap",
                                    explainPlanService.getExplainPlanDatabaseToUserMap(db, sqlBreadCrumb.getValue(),
                                            filters, startTime, endTime));
                        } else {

                            List<String> explainUsers = explainPlanService.getExplainUsersOrDatabases(
                                    db, sqlBreadCrumb.getValue(), filters, startTime, endTime);
                            model.put("explainUsers", StringUtils.collectionToDelimitedString(explainUsers, "!99"));

                        }

                        // Added as a Boolean object, unlike the "0"/"1" string flags below.
                        model.put("isRDS", Boolean.valueOf(db.isAmazon()));
                        model.put("invalidPlanUserCharacters", ExplainPlanUtils.getInvalidOracleExplainPlanUserCharacters());
                        model.put("printableInvalidPlanUserCharacters", ExplainPlanUtils.getPrintableInvalidOracleExplainPlanUserCharacters());

                        String sqlHash = sqlBreadCrumb.getValue();
                        SQLProperties sqlProp = sqlStmtService.getSQLProperties(db, sqlHash);

                        String sqlDispName = sqlHash;
                        // The statement's own name is preferred. When it is null and the database
                        // is set to show SQL ids, the Oracle SQL id takes its place.
                        String sqlName = sqlProp.getName();

                        if (sqlName == null) {
                            if (db.getDisplaySqlId()) {
                                sqlName = sqlProp.getOracleSqlId();
                            }
                        }
                        // A lexicographic test that is true when the hash sorts before "0", for
                        // example one starting with "-". Example: hash "-123" with name "Q1" shows
                        // "Q1"; hash "123" with name "Q1" shows "Q1 (123)"; an empty name, or a
                        // name equal to the hash, shows just the hash.
                        if (("0".compareTo(sqlHash) > 0) && StringUtils.hasText(sqlName)) { // negative sqlHash
                            sqlDispName = sqlName;
                        } else if (StringUtils.hasText(sqlName) && !sqlHash.equals(sqlName)) {
                            sqlDispName = sqlName + " (" + sqlDispName + ")";
                        }
                        model.put("sqlHash", sqlHash);
                        model.put("sqlName", sqlDispName);

                        final String sql = sqlProp.getSQLText().getFormattedText();
                        model.put("sqlText", sql);

                        if (db.getDatabaseType() == DatabaseType.MYSQL ||
                                db.getDatabaseType() == DatabaseType.POSTGRESQL ||
                                db.getDatabaseType() == DatabaseType.MARIADB) {
                            // Only these three types get examples. The hash must parse as a long,
                            // otherwise NumberFormatException leads to the generic error view.
                            model.put("sqlExamples", sqlStmtService.getSQLExamplesForHash(db,
                                    Long.valueOf(sqlHash)));
                        }


                        // Looks up the database again by id rather than reusing db, and passes the
                        // raw window.
                        final SQLStatistics sqlStats = sqlStmtService.getSQLStatistics(repo.getDatabaseById(dbId),
                                sqlBreadCrumb.getValue(), startTime, endTime);
                        model.put("sqlStatistics", sqlStats);

                        // When the service reports that it changed the window, its own start and
                        // end are formatted so the page can show the range really used.
                        if (sqlStats.getTimesAdjusted()) {
                            model.put("statsStartTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(sqlStats.getStartTime())));
                            model.put("statsEndTime", DateFormatFactory.getShortDayTimeFormat().format(new Date(sqlStats.getEndTime())));
                        }

                        // Only DB2 connections that monitor more than one database check for
                        // deactivated databases. Names are joined with ", ", so ["A", "B"] becomes
                        // "A, B".
                        if (db.getDatabaseType() == DatabaseType.DB2 && !db.isDb2MonitorSingleDatabase()) {
                            final List<String> deactivatedDbs = sqlStmtService.getDeactivatedDatabaseNames(dbId);
                            model.put("deactivatedDatabases", !deactivatedDbs.isEmpty());
                            if (!deactivatedDbs.isEmpty()) {
                                StringBuilder sb = new StringBuilder();
                                for (Iterator<String> iter = deactivatedDbs.iterator(); iter.hasNext();) {
                                    String s = iter.next();
                                    sb.append(s).append(iter.hasNext() ? ", " : "");
                                }
                                model.put("deactivatedDatabaseNames", sb.toString());
                            }
                        } else {
                            model.put("deactivatedDatabases", Boolean.FALSE);
                        }

                        ExplainPlanProperties explainPlanProps =
                                new ExplainPlanProperties(db, sqlHash, sql, false);
                        model.put("explainPlanProps", explainPlanProps);

                        // Uses the hash held in the properties, not the breadcrumb value used
                        // elsewhere.
                        model.put("historicalExplainPlans",
                                explainPlanService.getHistoricalPlanSamples(db, sqlProp.getHash()));

                        // String flags of "0" or "1" for the view. The else-if chain below sets at
                        // most one of them, and types not listed leave all of them at "0".
                        String isOracle = "0";
                        String isSQLServer = "0";
                        String isSybase = "0";
                        String isDB2 = "0";
                        String isMySQL = "0";
                        String isMariaDB = "0";
                        String isPostgreSQL = "0";

                        Boolean isMysQLAlwaysExBasic = Boolean.FALSE;
                        if (db.getDatabaseType() == DatabaseType.ORACLE) {
                            isOracle = "1";
                        } else if (db.getDatabaseType().isMicrosoftDatabase()) {
                            isSQLServer = "1";
                        } else if (db.getDatabaseType() == DatabaseType.SYBASE) {
                            isSybase = "1";
                        } else if (db.getDatabaseType() == DatabaseType.DB2) {
                            isDB2 = "1";
                        } else if (db.getDatabaseType() == DatabaseType.MYSQL) {
                            isMySQL = "1";
                            DatabaseVersion version = db.getDatabaseVersion();
                            // Set only for MySQL versions whose explain output has filtered and
                            // partitions columns by default.
                            if (ExplainPlanUtils.mySQLExplainContainsFilteredAndPartitionsColumnsByDefault(version)) {
                                isMysQLAlwaysExBasic = Boolean.TRUE;
                            }
                        } else if (db.getDatabaseType() == DatabaseType.MARIADB) {
                            isMariaDB = "1";
                        } else if (db.getDatabaseType() == DatabaseType.POSTGRESQL) {
                            isPostgreSQL = "1";
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("isOracle: " + isOracle);
                            logger.debug("isSQLServer: " + isSQLServer);
                            logger.debug("isStatsCollected: " + db.isStatisticsCollected());
                            logger.debug("isSybase: " + isSybase);
                            logger.debug("isDB2: " + isDB2);
                            logger.debug("isMySQL: " + isMySQL);
                            logger.debug("isMariaDB: " + isMariaDB);
                            logger.debug("isPostgreSQL: " + isPostgreSQL);
                            logger.debug("isMySQLAlwaysExplainBasic: " + isMysQLAlwaysExBasic);
                            logger.debug("dbVersion: " + db.getDatabaseVersionAsString());
                        }

                        String timeSliceTooSmall = "0";
                        // Slices shorter than 10 minutes are flagged as "1" for the view.
                        if (timeSliceInterval.getMinutesInInterval() < 10) {
                            timeSliceTooSmall = "1";
                        }

                        model.put("smallTimeSlice", timeSliceTooSmall);
                        model.put("repo_id", repoId);
                        model.put("db_id", dbId);
                        model.put("isOracle", isOracle);
                        model.put("isSQLServer", isSQLServer);
                        model.put("isSybase", isSybase);
                        model.put("isStatsCollected", String.valueOf(db.isStatisticsCollected()));
                        model.put("isDB2", isDB2);
                        model.put("isMySQL", isMySQL);
                        model.put("isMySQLAlwaysExplainBasic", isMysQLAlwaysExBasic);
                        model.put("isMariaDB", isMariaDB);
                        model.put("isPostgreSQL", isPostgreSQL);
                        model.put("dbVersion", db.getDatabaseVersionAsString());
                        model.put("db", db);

                        String isTruncated = "0";
                        // Tells the view that the shown SQL text is not the full statement.
                        if (sqlProp.getSQLText().isTruncated()) {
                            isTruncated = "1";
                        }
                        model.put("isTruncated", isTruncated);

                    } catch (RepositoryAccessException excep) {
                        String msg = excep.getMessage();
                        logger.error(msg);

                        model.put("error_title", getMessage("main.error.title"));
                        model.put("error_desc", StringEscapeUtils.escapeHtml(msg));

                        if (excep instanceof InvalidRepositoryCredentialsException) {
                            model.put("error_desc", StringEscapeUtils.escapeHtml(msg) + " " + getMessage("error.xi.wrong.credentials.help"));
                        }
                        return new ModelAndView("tabChart", "model", model);
                    } catch (IgniteSecurityException excep) {
                        String msg = getMessage("err.permission");
                        logger.error(msg);

                        model.put("error_title", getMessage("database.error.title"));
                        model.put("error_desc", msg);
                        return new ModelAndView("tabChart", "model", model);
                    } catch (Exception exe) {
                        String msg = getMessage("err.sql.data", new String[]{exe.toString()});
                        String cause = "";
                        if (exe.getCause() != null) {
                            cause = getMessage("err.caused.by", new String[]{exe.getCause().toString()});
                        }
                        logger.error("{} {}", new Object[]{msg, cause, exe});

                        model.put("error_title", getMessage("database.error.title"));
                        model.put("error_desc", StringEscapeUtils.escapeHtml(msg.trim()));
                        model.put("error_desc2", StringEscapeUtils.escapeHtml(cause.trim()));

                        return new ModelAndView("tabChart", "model", model);
                    }

                }

            } else {
                // Without breadcrumbs there is no SQL statement to show, so this ends at the error
                // view.
                String msg = getMessage("err.sql.data.no.bc");
                logger.error(msg);

                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", msg);

                return new ModelAndView("tabChart", "model", model);

            }

            // Reached both after a full model was built and when the trail held no SQL breadcrumb.
            return new ModelAndView("tabSqlData", "model", model);

        } else {

            // Without an authenticated user no parameters are used beyond the chart size.
            return getNoUserModelAndView();
        }


    }
}
