/*
 * Builds the explain plan dialog for one SQL statement on a monitored database, answering POST
 * requests from authenticated users only. The plan comes from one of two sources: a stored
 * historical plan picked by plan hash, or a new plan that ExplainPlanService generates from
 * options that getExplainPlanProperties assembles per database type. The resulting plan is then
 * shaped for the view according to its concrete class. Most failures are turned into
 * error_title/error_desc entries on the same view rather than thrown.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.MySQLExplainPlan;
import com.zaltadex.iwc.explainplans.domain.OracleExplainPlan;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;
import com.zaltadex.iwc.explainplans.domain.PostgreSqlExplainPlan;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.exceptions.ExplainPlanException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.DatabaseService;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.web.controller.plans.PlanTextHelper;
import com.zaltadex.iwc.web.utils.XMLTransformer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Spring MVC controller whose collaborators and view are injected through its setters before any
 * request is handled.
 */
public class ShowExplainPlanDialogController extends AbstractRepoController {

    private DatabaseService dbService;
    private ExplainPlanService explainPlanService;
    private PlanTextHelper planTextHelper;
    View showExplainPlanDialogView;
    private SqlStatementService sqlStmtService;

    public void setSqlStatementService(SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }

    public void setDatabaseService(DatabaseService dbService) {
        this.dbService = dbService;
    }

    public void setExplainPlanService(ExplainPlanService explainPlanService) {
        this.explainPlanService = explainPlanService;
    }

    public void setView(View showExplainPlanDialogView) {
        this.showExplainPlanDialogView = showExplainPlanDialogView;
    }

    public void setPlanTextHelper(PlanTextHelper planTextHelper) {
        this.planTextHelper = planTextHelper;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The database id is parsed by the inherited helper from the "db_id" parameter; every
        // later lookup depends on it.
        Integer databaseId = getDatabaseId(request, "db_id");
        String sqlHash = request.getParameter("sql");
        String sqlText = request.getParameter("sqlText");
        String runBy = request.getParameter("runBy");
        String epUser = request.getParameter("epUser");
        String epPass = request.getParameter("epPass");
        String asDBA = request.getParameter("asDBA");
        String runInDB = request.getParameter("runInDB");
        String epSid = request.getParameter("epSid");
        String epPort = request.getParameter("epPort");
        String epHost = request.getParameter("epHost");
        String planHash = request.getParameter("planHash");
        String explainRunAsUser = request.getParameter("explainRunAsUser");
        String isLegacy = request.getParameter("isLegacy");
        String explainOption = request.getParameter("explainOption");
        String showWarnings = request.getParameter("showWarnings");
        String explainAnalyze = request.getParameter("explainAnalyze");
        String explainCosts = request.getParameter("explainCosts");
        String explainBuffers = request.getParameter("explainBuffers");
        String explainVerbose = request.getParameter("explainVerbose");


        // The guard keeps the varargs array and the repeated calls from being built when debug
        // output is off; epPass is left out of these entries.
        if (logger.isDebugEnabled()) {
            logger.debug("DatabaseId {}", databaseId);
            logger.debug("SQL hash: {}", sqlHash);
            logger.debug("Run by: {}", runBy);
            logger.debug("User ID: {}", epUser);
            logger.debug("Run as DBA: {}", asDBA);
            logger.debug("Run in DB: {}", runInDB);
            logger.debug("Connection info sid: {} port: {} host: {}", new Object[]{epSid, epPort, epHost});
            logger.debug("Plan Hash: {}", planHash);
            logger.debug("explainRunAsUser: {}", explainRunAsUser);
            logger.debug("isLegacy: {}", isLegacy);
            logger.debug("mySQLExplainOption: {}", explainOption);
            logger.debug("showWarnings: {}", showWarnings);
        }

        Map<String, Object> map = new HashMap<String, Object>();
        // The method check comes before the session check, so a non-POST request is rejected even
        // without a session.
        if (!isPost(request)) {
            return methodNotAllowed(response, map);
        }

        if (!SecurityUtils.isAuthenticated()) {

            String err = "User session has expired";
            logger.error(err);
            map.put("err", err);
            return new ModelAndView(showExplainPlanDialogView, map);
        }

        // Declared outside the try so the catch blocks can read the database type and name; it
        // stays null if the repository lookup throws.
        MonitoredDatabase database = null;
        try {
            database = getRepository().getDatabaseById(databaseId);

            // Host, port and SID override the stored connection settings only when a host is
            // supplied; with an empty host the stored settings are used.
            if (!StringUtils.isEmpty(epHost)) {
                dbService.setMonitoredDatabaseConnectionProperties(database, epHost, epPort, epSid);
            }

            map.put("monDB", database);
            // A plan hash with text selects a stored plan and skips generation entirely, so none
            // of the per-type model entries below are added.
            if (StringUtils.hasText(planHash)) {
                ExplainPlan plan = explainPlanService.getHistoricalPlan(database, planHash);
                map.put("explainPlan", plan.getFormattedPlanText());
            } else {

                // When the caller sends no text, the statement is looked up by its hash and its
                // formatted text is used to generate the plan.
                if (!StringUtils.hasText(sqlText)) {
                    SQLProperties sqlProps = sqlStmtService.getSQLProperties(database, sqlHash);
                    sqlText = sqlProps.getSQLText().getFormattedText();
                }

                ExplainPlanProperties epProperties = getExplainPlanProperties(
                        database, sqlHash, sqlText, runInDB,
                        epUser, epPass, explainRunAsUser, runBy,
                        asDBA, isLegacy, explainOption, showWarnings, explainAnalyze, explainCosts, explainBuffers, explainVerbose);

                ExplainPlan plainPlan = explainPlanService.generateExplainPlan(database, epProperties);
                map.put("explainPlan", plainPlan.getFormattedPlanText());

                // The concrete plan class decides the extra model entries. SQL Server plans get
                // XSLT-rendered HTML plus an advice list, Oracle plans get plan labels and tab
                // HTML, and MySQL and PostgreSQL plans are passed as objects for the view to
                // render.
                if (plainPlan instanceof SQLServerTruePlan) {


                    String html = convertPlanToHtml((SQLServerTruePlan) plainPlan);
                    map.put("advice", getPlanAdviceListAsHtml(planHash, database));
                    map.put("planHTML", html);
                } else if (plainPlan instanceof OracleExplainPlan) {
                    // Only a null plan hash marks the plan as live. An empty "planHash" parameter
                    // also reaches this branch, but it is stored as-is with isLivePlan FALSE.
                    if (planHash == null) {
                        map.put("planHash", "Live Plan");
                        map.put("isLivePlan", Boolean.TRUE);
                    } else {
                        map.put("planHash", planHash);
                        map.put("isLivePlan", Boolean.FALSE);
                    }
                    map.put("planSqlHash", sqlHash);
                    final DatabaseVersion databaseVersion = database.getDatabaseVersion();
                    planTextHelper.addExplainPlanToModel(map, plainPlan, databaseVersion);
                    planTextHelper.addTabPlanTextHtmlToModel(request, response, map);
                } else if (plainPlan instanceof MySQLExplainPlan) {
                    map.put("explainPlanObj", plainPlan);
                } else if (plainPlan instanceof PostgreSqlExplainPlan) {
                    map.put("postgresPlanObj", plainPlan);
                }
            }

        } catch (MonitoredDatabaseConnectionException e) {
            String errCause = "";
            Throwable cause = e;
            String err;
            if (database != null && (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB)) {
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                err = cause.getMessage();
            } else {
                err = getMessage("err.show.plan", new String[]{cause.toString()});
                if (cause.getCause() != null) {
                    errCause = getMessage("err.caused.by", new String[]{cause.getCause().toString()});
                }
            }
            // The exception follows the two placeholder values, so it is passed as an extra
            // argument after the formatted message.
            logger.error("{} {}", err, errCause, e);
            map.put("error_title", getMessage("explain.plan.error.title"));
            map.put("error_desc", err.trim());
            map.put("error_desc2", errCause.trim());
            return new ModelAndView(showExplainPlanDialogView, map);
        } catch (UnlicensedDatabaseException e) {
            String err = getMessage("invalid.license.message2",
                    new String[]{(database == null ? "" : database.getName())});
            logger.error(err);
            map.put("error_title", getMessage("explain.plan.error.title"));
            map.put("error_desc", err);
            return new ModelAndView(showExplainPlanDialogView, map);
        } catch (IgniteSecurityException e) {
            String err = getMessage("err.permission");
            logger.error(err);
            map.put("error_title", getMessage("explain.plan.error.title"));
            map.put("error_desc", err);
            return new ModelAndView(showExplainPlanDialogView, map);
        } catch (ExplainPlanException e) {
            // Unlike the other handlers this one does not return early. For the other database
            // types the exception message is shown in place of the plan text, and the request ends
            // at the final return with monDB already in the model.
            if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB || database.getDatabaseType() == DatabaseType.POSTGRESQL) {
                map.put("error_title", getMessage("explain.plan.error.title"));
                map.put("error_desc", e.getMessage());
            } else {
                map.put("explainPlan", e.getMessage());
            }
        } catch (Exception e) {
            String err = getMessage("err.show.plan", new String[]{e.toString()});
            String errCause = "";
            if (e.getCause() != null) {
                errCause = getMessage("err.caused.by", new String[]{e.getCause().toString()});
            }
            logger.error("{} {}", err, errCause);
            map.put("error_title", getMessage("explain.plan.error.title"));
            map.put("error_desc", err.trim());
            map.put("error_desc2", errCause.trim());
            return new ModelAndView(showExplainPlanDialogView, map);
        }

        // Reached on success and after an ExplainPlanException.
        return new ModelAndView(showExplainPlanDialogView, map);
    }

    /**
     * Turns raw request strings into ExplainPlanProperties. Which parameters are read depends on
     * the database type: runBy serves as the user for DB2 and Oracle but as the database for the
     * other types, and boolean options count as set only for the exact string "1".
     */
    private ExplainPlanProperties getExplainPlanProperties(MonitoredDatabase monDB, String sqlHash,
            String sqlText, String runInDb, String epUser, String epPass, String explainRunAsUser, String runBy, String asDba, String isLegacy, String mySQLExplainOption, String optionalShowWarnings, final String explainAnalyze, final String explainCosts, final String explainBuffers, final String explainVerbose) throws ExplainPlanException {

        ExplainPlanProperties props = new ExplainPlanProperties(monDB, sqlHash, sqlText, true);

        if (monDB.getDatabaseType() == DatabaseType.DB2) {
            props.setExplainPlanUser(runBy);
            props.setExplainPlanDatabase(runInDb);
        } else if (monDB.getDatabaseType() == DatabaseType.ORACLE) {
            props.setExplainPlanUser(runBy);
        } else if (monDB.getDatabaseType() == DatabaseType.MYSQL || monDB.getDatabaseType() == DatabaseType.MARIADB) {
            // "No Database" means no database was chosen, so none is set and the properties keep
            // their default.
            if (!"No Database".equals(runBy)) {
                props.setExplainPlanDatabase(runBy);
            }
            // Both flags come from the same parameter, so at most one can be true. For example,
            // "partitions" gives extended false and partitions true, while any other value leaves
            // both false.
            props.setRunMySQLExplainExtended("extended".equals(mySQLExplainOption));
            props.setRunMySQLExplainPartitions("partitions".equals(mySQLExplainOption));
            props.setShowWarnings("1".equals(optionalShowWarnings));
        } else if (monDB.getDatabaseType() == DatabaseType.POSTGRESQL) {
            props.setExplainPlanDatabase(runBy);
            props.setPostgreSqlAnalyze("1".equals(explainAnalyze));
            props.setPostgreSqlCosts("1".equals(explainCosts));
            props.setPostgreSqlBuffers("1".equals(explainBuffers));
            props.setPostgreSqlVerbose("1".equals(explainVerbose));
        } else {
            props.setExplainPlanDatabase(runBy);
            if (monDB.getDatabaseType() == DatabaseType.SQLSERVER || monDB.getDatabaseType() == DatabaseType.AZURESQLMI) {
                props.setExplainPlanUser(explainRunAsUser);
                // parseBoolean is true only for "true" in any case; null or "1" give false.
                props.setIsLegacy(Boolean.parseBoolean(isLegacy));
            } else if (monDB.getDatabaseType() == DatabaseType.AZURESQLDB) {
                props.setExplainPlanUser(explainRunAsUser);
            }
        }

        // With asDBA "1", the properties are marked to run as DBA even if no user was sent. The
        // supplied credentials are stored only when epUser is non-empty.
        if ("1".equals(asDba)) {
            if (epUser != null && !epUser.isEmpty()) {
                logger.debug("set DBA credentials");
                props.setDBACredentials(epUser, epPass);
            }
            logger.debug("Run as DBA");
            props.setRunAsDBA(true);
        } else {
            props.setRunAsDBA(false);
        }

        return props;
    }

    /**
     * The plan text is XML; it is encoded as UTF-8 bytes and run through the bundled SQL Server
     * plan stylesheet to produce the HTML for the dialog.
     */
    private String convertPlanToHtml(SQLServerTruePlan plan) throws Exception {
        String xml = plan.getFormattedPlanText();
        String html = XMLTransformer.transform("resources/sqlServerQP.xslt",
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return html;
    }

    /**
     * Builds an HTML fragment of advice entries for the plan: a heading, then each escaped advice
     * string after a break tag.
     */
    private String getPlanAdviceListAsHtml(String planHash, MonitoredDatabase database) {
        StringBuilder htmlAdviceList = new StringBuilder(512);

        try {
            List<PlanAdvice> adviceList = explainPlanService.getAdvice(database, planHash);

            // The heading is added only when there is advice, so an empty list yields an empty
            // string.
            if (!adviceList.isEmpty()) {
                htmlAdviceList.append("<h2>Plan Advice</h2>");
            }

            for (PlanAdvice advice : adviceList) {
                htmlAdviceList.append("<br>").append(advice.getEscapedAdviceString());
            }

        } catch (Exception e) {
            // Ignore exceptions
        }

        return htmlAdviceList.toString();
    }
}
