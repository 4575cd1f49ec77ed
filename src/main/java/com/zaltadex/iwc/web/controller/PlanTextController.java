/*
 * Renders the planText pop-up for one monitored database. It reads db_id, checks the user,
 * repository and license, looks the database up in the repository, and puts it in the model. The
 * model also gets any plan hash, SQL hash and time range sent with the request. Each failure,
 * whether in getting the repository or the database, renders the error view with a title and one
 * or two descriptions. A missing user gets the no-user view.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 *
 * The PlanTextController is used to support the plan text display pop up window
 */
public class PlanTextController extends AbstractRepoController {

    /**
     * Controller main entry point.
     *
     * @param request  The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @return The ModelAndView.
     * @throws Exception When a bad thing happens.
     */
    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model;
        MonitoredDatabase db;
        ModelAndView modelAndView;
        IgniteUserDetails user;
        Repository repo;
        String message;
        String message2;
        Integer dbId;


        // extract the parameters

        dbId = getDatabaseId(request, "db_id");

        user = getIgniteUserDetails();

        model = getModelMap(request, response);

        if (user != null) {
            // The license check is inside this try so its failures also reach the error page.
            // Every catch returns, so repo is definitely assigned once control leaves the try.
            try {
                repo = getRepository();

                if (getLicenseStateService().getLicenseOverallocationExists()) {

                    setOverallocationMessage(getMessage("main.error.title"), model);
                    return new ModelAndView("error", model);
                }
            } catch (IgniteSecurityException e) {
                // This catch precedes the general one so permission errors get their own message.
                message = getMessage("err.permission");
                logger.error(message);

                // something bad happened, route to the repo error page
                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", message);
                return new ModelAndView("error", model);
            } catch (Exception e) {
                message = getMessage("err.repo", new String[]{e.toString()});
                message2 = "";

                // message2 stays empty when the exception has no cause, and error_desc2 is then an
                // empty string.
                if (e.getCause() != null) {
                    message2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                }

                logger.error("{} {}", message, message2);

                // something bad happened, route to the repo error page
                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", message.trim());
                model.put("error_desc2", message2.trim());
                return new ModelAndView("error", model);
            }

            if (repo != null) {

                // get the plan hash - anything else from the request ?

                String planHash = request.getParameter("planHash");
                String sqlHash = null;
                String dbName = null;
                String startTime = null;
                String endTime = null;

                // Optional parameters go into the model only when non-empty, so the view sees them
                // as absent rather than blank.
                if (StringUtils.isNotEmpty(planHash)) {

                    model.put("planHash", planHash);
                }

                sqlHash = request.getParameter("sqlHash");
                if (StringUtils.isNotEmpty(sqlHash)) {

                    model.put("sqlHash", sqlHash);
                }


                startTime = request.getParameter("startTime");
                endTime = request.getParameter("endTime");
                // The time range is kept only as a pair. A start without an end, or an end without
                // a start, leaves both out of the model.
                if (StringUtils.isNotEmpty(startTime) && StringUtils.isNotEmpty(endTime)) {
                    model.put("startTime", startTime);
                    model.put("endTime", endTime);
                }


                // Besides success there are three outcomes: access to this database denied, a
                // permission failure, or any other error. Each ends in the error view, and db is
                // assigned only if nothing is thrown.
                try {

                    // get the database reference from the dbId

                    db = repo.getDatabaseById(dbId);

                } catch (UnauthorizedDatabaseAccessException e) {

                    // something bad happened, route to the repo error page
                    message = getMessage("err.database.access", new String[]{e.getDbId().toString()});
                    // The message names the denied database by the id carried in the exception.
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", message);
                    return new ModelAndView("error", model);

                } catch (IgniteSecurityException e) {
                    message = getMessage("err.permission");
                    logger.error(message);

                    // something bad happened, route to the repo error page
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", message.trim());
                    return new ModelAndView("error", model);
                } catch (Exception e) {
                    message = getMessage("err.database", new String[]{e.toString()});
                    message2 = "";

                    if (e.getCause() != null) {
                        message2 = getMessage("err.caused.by", new String[]{e.getCause().toString()});
                    }

                    // With both placeholders already filled, the extra exception argument is taken
                    // by the logger as the throwable, so its stack trace is written too.
                    logger.error("{} {}", message, message2, e);

                    // something bad happened, route to the repo error page
                    model.put("error_title", getMessage("database.error.title"));
                    model.put("error_desc", message.trim());
                    model.put("error_desc2", message2.trim());
                    return new ModelAndView("error", model);
                }

                // get the name

                dbName = db.getName();

                // The name is only logged; the view receives the whole database object under "db".
                logger.debug("Database name is {}", dbName);

                model.put("db", db);

                // Build the plan text view.

                modelAndView = new ModelAndView("planText", "model", model);
            } else {
                // Reached when getRepository returned null without throwing.
                message = getMessage("err.repo.null");
                logger.error(message);

                // something bad happened, route to the repo error page
                model.put("error_title", getMessage("database.error.title"));
                model.put("error_desc", message);
                return new ModelAndView("error");
            }
        } else {
            // Without a signed-in user none of the lookups run.
            modelAndView = getNoUserModelAndView();
        }

        return modelAndView;

    }
}
