/*
 * Serves the SQL properties dialog for one statement hash, answering POST requests from
 * authenticated users only. "db_id" holds either a single database id or a comma-separated group
 * of ids. A group is resolved to every database that can be found and queried together, while a
 * single database also gets its trend-chart exclusion state. Errors become error_title/error_desc
 * entries on the same view.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class SqlPropsDialogController extends AbstractRepoController {

    View sqlPropsDialogView;
    private SqlStatementService sqlStmtService;
    private ExcludeSqlService excludeSqlService;

    public void setSqlStatementService(SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }

    public void setExcludeSqlService(ExcludeSqlService excludeSqlService) {
        this.excludeSqlService = excludeSqlService;
    }


    public void setView(View sqlPropsDialogView) {
        this.sqlPropsDialogView = sqlPropsDialogView;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Kept as a string because it may hold several comma-separated ids, which selects the
        // group path below.
        String dbIds = request.getParameter("db_id");
        String sqlHash = request.getParameter("sql");
        String canRename = request.getParameter("canRename");

        logger.debug("DatabaseId {}", dbIds);
        logger.debug("SQL hash: {}", sqlHash);

        Map<String, Object> map = new HashMap<String, Object>();

        // Here the session check precedes the method check, so an expired session is reported even
        // for a non-POST request.
        if (!SecurityUtils.isAuthenticated()) {
            System.out.println("no user");
            String err = "User session has expired";
            logger.error(err);
            map.put("err", err);
            return new ModelAndView(sqlPropsDialogView, map);
        }

        if (!isPost(request)) {
            return methodNotAllowed(sqlPropsDialogView, response, map);
        }

        SQLProperties sqlProps = null;
        int instanceGroupDBCount = 0;
        try {
            MonitoredDatabase monitoredDatabase;
            Repository repository = getRepository();
            // Ids that the repository cannot resolve, or that throw, are skipped silently, so the
            // group may hold fewer databases than requested.
            if (dbIds != null && dbIds.contains(",")) {
                List<MonitoredDatabase> monitoredDbList = new ArrayList<MonitoredDatabase>();
                List<Integer> dbIdList = ListUtils.asIntegerList(dbIds);
                for (Integer dbId : dbIdList) {
                    try {
                        monitoredDatabase = repository.getDatabaseById(dbId);
                        if (monitoredDatabase != null) {
                            monitoredDbList.add(monitoredDatabase);
                        }
                    } catch (Exception e) {
                        //skip!
                    }
                }
                MonitoredDatabase[] monitoredDBs = monitoredDbList.toArray(new MonitoredDatabase[monitoredDbList.size()]);
                sqlProps = sqlStmtService.getSQLProperties(monitoredDBs, sqlHash);
                // Counts the requested ids, not the resolved ones. For example, "3,5,9" with 5
                // unresolvable queries two databases but stores 3.
                instanceGroupDBCount = dbIdList.size();

            } else {
                // Single-id path; only here are "enabled" and "canManageExcludedSQLs" added to the
                // model.
                Integer databaseId = tryParseInt(dbIds);
                monitoredDatabase = repository.getDatabaseById(databaseId);
                sqlProps = sqlStmtService.getSQLProperties(monitoredDatabase, sqlHash);
                putSqlEnabledProperties(map, sqlProps, monitoredDatabase);
            }

            if (sqlProps != null && sqlProps.getOracleSqlId() != null)
                map.put("sqlId", sqlProps.getOracleSqlId());
            map.put("instanceGroupDBCount", instanceGroupDBCount);

        } catch (IgniteSecurityException e) {
            String err = getMessage("err.permission");
            logger.error(err);
            map.put("error_title", getMessage("database.error.title"));
            map.put("error_desc", err);
            return new ModelAndView(sqlPropsDialogView, map);
        } catch (Exception e) {
            String err = getMessage("err.sql.props.dialog", new String[]{e.toString()});
            String errCause = "";
            if (e.getCause() != null) {
                errCause = getMessage("err.caused.by", new String[]{e.getCause().toString()});
            }
            logger.error("{} {}", err, errCause);
            map.put("error_title", getMessage("database.error.title"));
            map.put("error_desc", err.trim());
            map.put("error_desc2", errCause.trim());
            return new ModelAndView(sqlPropsDialogView, map);
        }
        map.put("sqlProps", sqlProps);
        // Renaming is offered only when the caller asked for it and the statement allows it. The
        // parameter value is passed through unchanged; otherwise the string "false" is stored.
        if (StringUtils.hasText(canRename) && sqlProps.getCanBeRenamed()) {
            map.put("canRename", canRename);
        } else {
            map.put("canRename", "false");
        }


        return new ModelAndView(sqlPropsDialogView, map);
    }

    /**
     * Marks whether the statement is enabled for trend charts. A statement counts as enabled when
     * the database's exclusion list does not contain the key built from the database id and the
     * hash parsed as a long, which relies on ExcludedSqlStatement equality.
     */
    private void putSqlEnabledProperties(Map<String, Object> map, SQLProperties sqlProps, MonitoredDatabase db) {
        try {
            ExcludedSqlStatement sqlStatement = new ExcludedSqlStatement(db.getId().intValue(), Long.parseLong(sqlProps.getHash()));
            map.put("enabled", !excludeSqlService.getSqlsExcludedFromTrendCharts(db).contains(sqlStatement));
            map.put("canManageExcludedSQLs", db.getUserCanManageMonitoring());
        } catch (NumberFormatException e) {
            logger.warn("SQL hash '{}' could not be parsed for SQL: {}", sqlProps.getHash(), sqlProps.getSQLText());
        }
    }
}
