package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.web.view.UpdateExcludedSQLsView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller re-includes SQLs into the trendcharts that were once
 * excluded from them.
 */
public class UpdateExcludedSQLsController extends AbstractRepoController {

    private UpdateExcludedSQLsView updateExcludedSQLsView;
    private ExcludeSqlService excludeSqlService;


    public void setUpdateExcludedSQLsView(UpdateExcludedSQLsView updateExcludedSQLsView) {
        this.updateExcludedSQLsView = updateExcludedSQLsView;
    }

    public void setExcludeSqlService(ExcludeSqlService excludeSqlService) {
        this.excludeSqlService = excludeSqlService;
    }

    /**
     * This operation does not require a valid session.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Map model = new HashMap();

        // Block anything but a POST
        if (!isPost(request)) {
            // Only POST may change exclusions; other methods return before any parameter is read.
            return methodNotAllowed(response, model);
        }

        String sqlsAtDb = request.getParameter("reincludeSQLs");
        if (StringUtils.isNotBlank(sqlsAtDb)) {
            Set<Integer> databasesAffected = new HashSet<Integer>();

            // The expected form is "dbId!99hash!99dbId!99hash…", with the database id and SQL hash
            // alternating.
            String[] dbIdsAndSqls = StringUtils.splitByWholeSeparator(sqlsAtDb, "!99");
            // Every database ID is followed by the sql hash for which to
            // re-include SQLs.
            // Therefore, the list of values should have an even number of values
            if (dbIdsAndSqls.length % 2 == 0) {

                // Now loop over all database-sqlHash pairs and re-include the
                // SQLs.
                try {
                    Repository repo = getRepository();
                    // Pairs are processed in order. If one fails to parse or re-include, the pairs
                    // before it stay re-included and the rest are skipped.
                    for (int i = 0; i < dbIdsAndSqls.length / 2; i++) {
                        Integer databaseId = Integer.parseInt(dbIdsAndSqls[i * 2]);
                        databasesAffected.add(databaseId);
                        long sqlHash = Long.parseLong(dbIdsAndSqls[i * 2 + 1]);

                        MonitoredDatabase db = repo.getDatabaseById(databaseId);

                        excludeSqlService.reincludeSqlIntoTrendCharts(db, sqlHash);

                    }
                } catch (IgniteSecurityException excep) {
                    String msg = getMessage("err.permission");
                    logger.error(msg);

                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", msg);

                } catch (Exception exe) {
                    String msg = getMessage("err.sql.props.dialog", new String[]{exe.toString()});
                    String cause = "";
                    if (exe.getCause() != null) {
                        cause = getMessage("err.caused.by", new String[]{exe.getCause().toString()});
                    }
                    logger.error("{} {}", msg, cause);

                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", msg.trim());
                    model.put("error_desc2", cause.trim());
                }
            } else {
                // Nothing is re-included here, so databasesAffected is empty and db_id becomes 0.
                // db_id is a real id only when exactly one database was touched.
                String errMsg = "Received odd number of database-id:sql-hash values";
                logger.warn(errMsg);
                model.put("err", errMsg);
            }

            // If all affected SQLs are at a single database, redraw the excluded SQLs table for
            // that database. Otherwise, don't show any databases.
            model.put("db_id", databasesAffected.size() == 1 ? databasesAffected.iterator().next() : 0);
        }

        return new ModelAndView(updateExcludedSQLsView, model);
    }

}
