/*
 * Starts or stops database monitoring in response to a POST that carries a numeric action code and
 * one or more database ids. The action is parsed before anything else is checked. For an
 * authenticated user, the repository is then fetched and the matching DatabaseMonitorService call
 * is made for one database, a list of databases or the whole repository. The injected view is
 * returned in every case except a non-POST request; the map holds an error entry whose key shows
 * the kind of failure, or stays empty on success.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.DatabaseMonitorService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class ManageMonitorController extends AbstractRepoController {

    private DatabaseMonitorService monitorService;
    View manageMonitorView;

    public void setDatabaseMonitorService(DatabaseMonitorService monitorService) {
        this.monitorService = monitorService;
    }

    public void setView(View view) {
        manageMonitorView = view;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String db_id = request.getParameter("db_id");
        String action = request.getParameter("action");
        logger.debug("DatabaseId {}", db_id);
        logger.debug("Action: {}", action);

        Map map = new HashMap();

        if (!isPost(request)) {
            return methodNotAllowed(response, map);
        }
        // action must parse as an integer; null or text such as "start" ends here with
        // err.wrong.monitor.action, before the session is checked.
        int actionCode;
        try {
            actionCode = Integer.parseInt(action);
        } catch (Exception e) {
            String errorDesc = getMessage("err.wrong.monitor.action", new String[]{action});
            logger.error(errorDesc);
            map.put("err", errorDesc);
            return new ModelAndView(manageMonitorView, map);
        }

        if (SecurityUtils.isAuthenticated()) {
            try {
                final Repository repository = getRepository();

                // Codes 1 and 2 act on the single db_id, 4 and 5 on every monitor in the
                // repository, and 6 and 7 on each id in the list parsed from db_id; 3 and any
                // other value fall to default.
                switch (actionCode) {
                    case 1:
                        monitorService.startDatabaseMonitor(repository.getDatabaseById(tryParseInt(db_id)));
                        break;
                    case 2:
                        monitorService.stopDatabaseMonitor(repository.getDatabaseById(tryParseInt(db_id)));
                        break;
                    case 5:
                        monitorService.stopAllMonitors(repository);
                        break;
                    case 4:
                        monitorService.startAllMonitors(repository);
                        break;
                    case 6:
                        // Databases are started one at a time, so an exception partway through
                        // leaves the earlier ones started and skips the rest.
                        for (Integer databaseId : ListUtils.asIntegerList(db_id)) {
                            monitorService.startDatabaseMonitor(repository.getDatabaseById(databaseId));
                        }
                        break;
                    case 7:
                        // The stop loop behaves the same way: monitors stopped before a failure
                        // stay stopped.
                        for (Integer databaseId : ListUtils.asIntegerList(db_id)) {
                            monitorService.stopDatabaseMonitor(repository.getDatabaseById(databaseId));
                        }
                        break;
                    default:
                        // An unknown code still renders the view normally, with only the err entry
                        // set.
                        map.put("err", getMessage("err.wrong.monitor.action", new String[]{action}));

                }

            } catch (InsufficientRepositoryPrivilegesException ex) {
                logger.error(ex.getMessage());
                map.put("error_desc", ex.getMessage());
            } catch (InsufficientDatabasePrivilegesException ex) {
                // Missing database rights are logged only at debug level and reported under their
                // own key, naming the database.
                logger.debug(ex.getMessage());
                map.put("insufficient_db_privs", "You do not have permissions to manage DPA monitoring for '" + ex.getDatabaseName() + "'");
            } catch (Exception ex) {
                String errorDesc = getMessage("err.monitor.action", new String[]{ex.toString()});
                logger.error(errorDesc);
                map.put("err", errorDesc);
            }
        } else {
            String errorDesc = "User session has expired";
            logger.error(errorDesc);
            map.put("err", errorDesc);
        }
        return new ModelAndView(manageMonitorView, map);
    }
}
