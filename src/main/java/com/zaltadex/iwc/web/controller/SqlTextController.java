/*
 * Serves the text of one SQL statement, picked by hash, from one or several monitored databases,
 * and renders it in the injected view for authenticated POST requests. handleRequest reads the
 * isExampleHash flag to choose a path: getSqlText for regular statements, or getExampleSqlText,
 * which hands a found example to processExampleSql. For PostgreSQL, processExampleSql swaps
 * truncated example text for the full statement text when the service has it. handleRequest and
 * both helpers use the view and service fields, so setView and setSqlStatementService must run
 * before any request. Lookup failures go into the model as error entries and are shown in the same
 * view instead of being thrown.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLExampleProperties;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class SqlTextController extends AbstractRepoController {

    /**
     * Every response from this controller goes to this view, including errors and the
     * method-not-allowed reply.
     */
    private View sqlTextView;
    private SqlStatementService sqlStmtService;

    public void setView(final View view) {
        this.sqlTextView = view;
    }

    public void setSqlStatementService(final SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Holds one id or a comma-separated list of ids; getSqlText chooses its branch by whether
        // a comma is present.
        String dbIdOrDatabaseIds = request.getParameter("db_id");
        String sqlHash = request.getParameter("sqlHash");
        String exampleSqlHash = request.getParameter("exampleSqlHash");
        String destPreviousPage = request.getParameter("text");
        String isExampleHash = request.getParameter("isExampleHash");
        String sqlFormat = request.getParameter("sqlFormat");

        SQLText sqlText = null;

        logger.debug("DatabaseId {}", dbIdOrDatabaseIds);
        logger.debug("SQL hash: {}", sqlHash);


        Map<String, Object> model = new HashMap<>();

        // Unauthenticated requests skip the POST check and get only an "err" entry in the model.
        if (SecurityUtils.isAuthenticated()) {
            if (!isPost(request)) {
                return methodNotAllowed(sqlTextView, response, model);
            }

            final Repository repository;
            try {
                repository = getRepository();

                // Any value other than "true" (case ignored) takes the regular statement path,
                // including a missing parameter.
                if (!"true".equalsIgnoreCase(isExampleHash)) {
                    sqlText = getSqlText(repository, dbIdOrDatabaseIds, sqlHash);
                } else {
                    // The example path works with a single database id only.
                    Integer databaseId = tryParseInt(dbIdOrDatabaseIds);
                    sqlText = getExampleSqlText(repository, databaseId, sqlHash, exampleSqlHash);
                }

                // Both catch branches return before this line, so sqlFormat reaches the view only
                // after a lookup that did not throw.
                model.put("sqlFormat", sqlFormat);

            } catch (IgniteSecurityException e) {

                String error = getMessage("err.permission");
                logger.error(error);

                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", error);

                return new ModelAndView(sqlTextView, model);

            } catch (Exception e) {

                // Any other failure lands here, including a NumberFormatException when the example
                // path gets a missing or non-numeric hash.
                String error = getMessage("err.sql.text", new String[]{e.toString()});

                // The empty default means error_desc2 is still in the model when the exception has
                // no cause.
                String error2 = "";
                if (e.getCause() != null)
                    error2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});

                logger.error("{} {}", error, error2);

                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", error.trim());
                model.put("error_desc2", error2.trim());

                return new ModelAndView(sqlTextView, model);
            }

            // This point is reached whenever the lookup did not throw, but sqlText can still be
            // null, for example when no example matches the two hashes.
            model.put("sqlHash", sqlHash);
            model.put("sqlText", sqlText);
            model.put("db_id", dbIdOrDatabaseIds);
            model.put("text", destPreviousPage);

            return new ModelAndView(sqlTextView, model);

        } else { // user isn't authenticated AND signed on in the current session

            System.out.println("no user");

            String error = "User session has expired";
            logger.error(error);
            model.put("err", error);
            return new ModelAndView(sqlTextView, model);
        }
    }

    /**
     * With a comma list, ids whose lookup throws or returns null are dropped without notice. For
     * "3,7,9" with 7 unknown, the service's array overload is queried with databases 3 and 9 only.
     * A single id goes to the single-database overload, and lookup exceptions on that branch
     * propagate to handleRequest.
     */
    private SQLText getSqlText(Repository repository, String dbIdOrDatabaseIds, String sqlHash) {
        SQLText sqlText = null;
        if (dbIdOrDatabaseIds != null && dbIdOrDatabaseIds.contains(",")) {
            List<Integer> dbIdList = ListUtils.asIntegerList(dbIdOrDatabaseIds);
            List<MonitoredDatabase> databaseList = new ArrayList<>();
            for (Integer dbId : dbIdList) {
                MonitoredDatabase database = null;
                try {
                    database = repository.getDatabaseById(dbId);
                    if (database != null) {
                        databaseList.add(database);
                    }
                } catch (Exception ignore) {
                }
            }
            // The array can be empty when no id resolved, and it is passed to the service anyway.
            final MonitoredDatabase[] monitoredDatabases = databaseList.toArray(new MonitoredDatabase[databaseList.size()]);
            sqlText = sqlStmtService.getSQLText(monitoredDatabases, sqlHash);
        } else {
            MonitoredDatabase database = null;
            Integer dbId = tryParseInt(dbIdOrDatabaseIds);
            database = repository.getDatabaseById(dbId);
            sqlText = sqlStmtService.getSQLText(database, sqlHash);
        }
        return sqlText;
    }

    /**
     * Only MySQL, MariaDB and PostgreSQL are queried for examples; other types, or no example for
     * the hash pair, return null. Both hashes are parsed as longs, so non-numeric input throws to
     * the caller.
     */
    private SQLText getExampleSqlText(Repository repository, Integer databaseId, String sqlHash, String sqlExampleHash) {
        MonitoredDatabase database = repository.getDatabaseById(databaseId);
        if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB || database.getDatabaseType() == DatabaseType.POSTGRESQL) {
            SQLExampleProperties sqlExample = sqlStmtService.getSQLExample(database, Long.valueOf(sqlHash), Long.valueOf(sqlExampleHash));
            if (sqlExample != null) {
                return processExampleSql(database, sqlExample);
            }
        }
        return null;
    }

    private SQLText processExampleSql(@NotNull MonitoredDatabase database, @NotNull SQLExampleProperties sqlExampleProperties) {
        // for MySQL and MariaDB, return the SQL text held by the example
        if (database.getDatabaseType() == DatabaseType.MYSQL || database.getDatabaseType() == DatabaseType.MARIADB) {
            return sqlExampleProperties.getSqlText();
        }
        else if (database.getDatabaseType() == DatabaseType.POSTGRESQL) {
            // When truncated, the full text is looked up by the example's own hash. That text is
            // used only if it is not truncated as well; otherwise the example's text is kept.
            if (sqlExampleProperties.getSqlText().isTruncated()) {
                // get the whole, un-truncated
                SQLText sqlText = sqlStmtService.getSQLText(database, sqlExampleProperties.getSqlhash());
                if (!sqlText.isTruncated())
                    return sqlText;
                else
                    return sqlExampleProperties.getSqlText();
            }
            else {
                return sqlExampleProperties.getSqlText();
            }
        }
        else {
            // other database types have no SQL text examples
            return null;
        }
    }

}
