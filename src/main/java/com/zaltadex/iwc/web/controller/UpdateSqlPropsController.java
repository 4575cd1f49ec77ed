/*
 * Reads or updates the name and description of one SQL statement on a monitored database, then
 * brings its trend-chart exclusion in line with the enabled flag. handleRequest requires an
 * authenticated user and a POST, loads the database and the SQL properties, and then either reads
 * the current name or saves both fields, putting sqlName in the model. Each failure puts an "err"
 * message in the model and returns early through the same view. updateEnabledStatus runs only
 * after a successful read or save, and changes exclusion only when the request differs from the
 * current state.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.exceptions.SQLNamingException;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * This controller persists updates to SQL properties
 */
public class UpdateSqlPropsController extends AbstractRepoController {

    /**
     * The single view used for every outcome, including errors and the method-not-allowed reply.
     */
    private View updateSqlPropsView;
    private SqlStatementService sqlStmtService;
    private ExcludeSqlService excludeSqlService;


    public void setSqlStatementService(SqlStatementService sqlStmtService) {
        this.sqlStmtService = sqlStmtService;
    }

    public void setExcludeSqlService(ExcludeSqlService excludeSqlService) {
        this.excludeSqlService = excludeSqlService;
    }

    public void setView(View updateSqlPropsView) {
        this.updateSqlPropsView = updateSqlPropsView;
    }

    /**
     * This operation requires a valid session.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Integer dbId = getDatabaseId(request, "db_id");
        // The SQL hash as a string; it is used as-is for the lookup and parsed as a long only in
        // updateEnabledStatus.
        String sql = request.getParameter("sql");
        String name = request.getParameter("name");
        String desc = request.getParameter("desc");
        // Read with Boolean.parseBoolean later, so any value other than "true" (any case) means
        // exclude.
        String enabled = request.getParameter("enabled");

        if (logger.isDebugEnabled()) {
            logger.debug("DatabaseId {}", dbId);
            logger.debug("SQL hash: {}", sql);
            logger.debug("SQL name: {}", name);
            logger.debug("SQL desc: {}", desc);
            logger.debug("SQL enabled: {}", enabled);
        }

        Map model = new HashMap();

        if (SecurityUtils.isAuthenticated()) {

            // Block anything but a POST
            if (!isPost(request)) {
                // The POST check comes after authentication, so a user without a session gets the
                // session-expired message whatever the method.
                return methodNotAllowed(updateSqlPropsView, response, model);
            }

            MonitoredDatabase db = null;
            SQLProperties sqlProp = null;

            try {

                Repository repo = getRepository();

                // Any exception from these lookups returns early, so the update step below runs
                // only after both lookups have finished.
                db = repo.getDatabaseById(dbId);
                sqlProp = sqlStmtService.getSQLProperties(db, sql);

            } catch (IgniteSecurityException e) {
                String err = "User does not have the correct rights to view this repo: " + e;
                logger.error(err);
                model.put("err", err);
                return new ModelAndView(updateSqlPropsView, model);
            } catch (Exception exe) {
                String msg = "Unable to get the SQL properties: " + exe;
                if (exe.getCause() != null) {
                    // The cause is appended right after the trimmed message, with no separator.
                    msg = msg.trim() + exe.getCause();
                }
                logger.error(msg);
                model.put("err", msg.trim());
                return new ModelAndView(updateSqlPropsView, model);
            }

            try {

                //only view the name when neither name nor description is given,
                //otherwise update both.
                if ((name == null) && (desc == null)) {
                    // With neither field sent, this is a read: the stored name is returned and
                    // nothing is saved.
                    name = sqlProp.getName();
                } else {
                    // At least one field was sent. A missing one is saved as null, clearing the
                    // stored value.
                    sqlProp.setName(name);
                    sqlProp.setDescription(desc);
                    sqlStmtService.setSQLProperties(db, sqlProp);
                }

                model.put("sqlName", name);

            } catch (SQLNamingException excep) {
                String msg;
                // A duplicate name is reported with the requested name; other naming reasons use
                // their own message.
                if (excep.getReason() == ExceptionCode.DUPLICATE_SQL_NAME) {
                    msg = getMessage("sql.props.update.duplicate.name", new Object[]{name});
                } else {
                    msg = excep.getReason().getMessage();
                }
                logger.warn(msg);
                model.put("err", msg);
                return new ModelAndView(updateSqlPropsView, model);
            } catch (Exception e) {
                String msg = getMessage("sql.props.update.error", new Object[]{e});
                logger.error(msg, e);
                model.put("err", msg);
                return new ModelAndView(updateSqlPropsView, model);
            }

            // Update whether the SQL in question should be included in the trend charts.
            updateEnabledStatus(db, sql, enabled);

            // On success the model holds only sqlName; the enabled change has no entry in the
            // model.
            return new ModelAndView(updateSqlPropsView, model);

        } else {

            // Reported through the same view as every other outcome, with a fixed message.
            String err = "User session has expired";
            logger.error(err);
            model.put("err", err);
            return new ModelAndView(updateSqlPropsView, model);
        }


    }

    /**
     * Exclude or re-include this SQL into trend charts based on the given newEnabledValue.
     *
     * @param db              The database on which to exclude or re-include trend chart data for this SQL.
     * @param sqlHash         The hash of the SQL in question
     * @param newEnabledValue The new enabled value. If "true", the SQL should be included.
     */
    private void updateEnabledStatus(MonitoredDatabase db, String sqlHash, String newEnabledValue) {
        try {
            // A missing enabled parameter parses as false, which excludes a statement that is
            // currently included.
            boolean includedIntoTrendCharts = Boolean.parseBoolean(newEnabledValue);
            Long sqlHashL = Long.parseLong(sqlHash);

            ExcludedSqlStatement excludedSqlStatement =
                    new ExcludedSqlStatement(db.getId().intValue(), sqlHashL);
            Collection<ExcludedSqlStatement> excludedSqls = excludeSqlService.getSqlsExcludedFromTrendCharts(db);
            // Membership depends on how ExcludedSqlStatement compares the database id and hash
            // pair.
            boolean isExcluded = excludedSqls.contains(excludedSqlStatement);

            // Check if the state has changed
            if (includedIntoTrendCharts && isExcluded) {
                // Re-include the SQL into the trend charts
                excludeSqlService.reincludeSqlIntoTrendCharts(db, sqlHashL);
            } else if (!includedIntoTrendCharts && !isExcluded) {
                // Exclude the SQL from the trend charts
                excludeSqlService.excludeSqlFromTrendCharts(db, sqlHashL);
            }

        } catch (NumberFormatException e) {
            // Only a bad hash is caught here: it is logged and the exclusion state stays as it
            // was. Other exceptions from the service pass up through handleRequest.
            logger.warn("SQL hash '{}' could not be parsed", sqlHash);
        }
    }

}
