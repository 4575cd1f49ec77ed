/*
 * Serves the repository log page to administrators. It checks for a logged-in user, admin rights
 * and license overallocation, loads the repository and, when db_id is given, one monitored
 * database. It then turns the request parameters into a RepositoryLogFilter and passes it to
 * RepositoryLogService, which returns the matching log items and the full list of database and
 * application server names for the selector. The submitted parameters are echoed back into the
 * model so the "log" view can show the form as it was sent. A failure at any stage renders the
 * "error" view with a title and description instead.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.logs.RepositoryLogFilter;
import com.zaltadex.iwc.logs.RepositoryLogItem;
import com.zaltadex.iwc.logs.RepositoryLogLevelFilter;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.web.utils.WebTimeUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class LogController extends AbstractRepoController {

    /**
     * Injected by setter and used only after the filter is built, both for the filtered log items
     * and for the list of server names.
     */
    private RepositoryLogService logService;

    public void setRepositoryLogService(RepositoryLogService logService) {
        this.logService = logService;
    }

    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String repoId = request.getParameter("repo_id");

        Integer databaseId = getDatabaseId(request, "db_id");
        String dbApp = request.getParameter("db_app");
        String type = request.getParameter("type");
        String maxRecs = request.getParameter("max_recs");
        String paramStartDate = request.getParameter("start_date");
        String paramEndDate = request.getParameter("end_date");
        String paramTimeStart = request.getParameter("start_time");
        String phrase = request.getParameter("inc_phrase");
        String notPhrase = request.getParameter("ex_phrase");
        String af = request.getParameter("af");
        String paramTimeEnd = request.getParameter("end_time");
        // The end hour is shifted by getAdjustedTime before use, so end_time=5 becomes "6" and the
        // range runs to the end of that hour; the unshifted value stays in paramTimeEnd for the
        // model.
        String endTime = getAdjustedTime(paramTimeEnd);

        if (logger.isDebugEnabled()) {
            logger.debug("Repo Id {} DatabaseId {}", repoId, databaseId);
            logger.debug("db_and_app_names {}", dbApp);
            logger.debug("type is {} max recs is {} advanced_filter is {}", type, maxRecs, af);
            logger.debug("Start Date is {} End Date is {}", paramStartDate, paramEndDate);
            logger.debug("Start Time is {} End Time is {}", paramTimeStart, endTime);
            logger.debug("Phrase is {} Not Phrase is {}", phrase, notPhrase);
        }

        IgniteUserDetails igniteUserDetails = getIgniteUserDetails();

        // The model map is fetched before the user check so the user name can be added to it; the
        // no-user path returns a view built without this map.
        Map modelMap = getModelMap(request, response);


        if (igniteUserDetails != null) {
            modelMap.put("user", igniteUserDetails.getUsername());
        } else {
            return getNoUserModelAndView();
        }

        // Non-admins get the standard refusal before any repository access is attempted.
        if (!userIsAdmin()) {
            return nonAdminErrorResponse(modelMap);
        }

        Repository repository;
        MonitoredDatabase database = null;
        try {
            repository = getRepository();

            // The overallocation check sits inside the try, so an exception from the license
            // service is reported as a repository error rather than thrown out of the handler.
            if (getLicenseStateService().getLicenseOverallocationExists()) {
                setOverallocationMessage(getMessage("main.error.title"), modelMap);
                return new ModelAndView("error", modelMap);
            }

            // db_id is optional; when present, the filter is limited to that one database's name
            // and any db_app value is ignored.
            if (databaseId != null) {
                database = repository.getDatabaseById(databaseId);
            }

        } catch (IgniteSecurityException ise) {
            // Permission failures get a fixed message; the exception text itself is neither shown
            // nor logged.
            String errorDesc = getMessage("err.permission");
            logger.error(errorDesc);
            modelMap.put("error_title", getMessage("database.error.title"));
            modelMap.put("error_desc", errorDesc);
            return new ModelAndView("error", modelMap);

        } catch (Exception e) {
            // Other failures report the exception text and, when there is one, its direct cause as
            // a second line; both are trimmed before they go into the model.
            String errorDesc = getMessage("err.repo", new String[]{e.toString()});
            String cause = e.getCause() != null ? getMessage("err.caused.by", new String[]{e.getCause().toString()}) : "";
            logger.error("{} {}", errorDesc, cause);
            modelMap.put("error_title", getMessage("database.error.title"));
            modelMap.put("error_desc", errorDesc.trim());
            modelMap.put("error_desc2", cause.trim());
            return new ModelAndView("error", modelMap);
        }

        if (repository != null) {

            RepositoryLogFilter filter = new RepositoryLogFilter(repository);
            String repositoryDatabaseApplicationServerNames[] = null;
            if (database != null) {
                repositoryDatabaseApplicationServerNames = new String[1];
                repositoryDatabaseApplicationServerNames[0] = database.getName();
            } else {
                if (dbApp != null && !dbApp.isEmpty()) {
                    // A leading "-1" selects entries with no context, and names may follow after
                    // "-1,": for "-1,db1,db2", substring(3) is "db1,db2", which gives the names
                    // {db1, db2}.
                    if (dbApp.startsWith("-1")) {
                        filter.setContextIsNull(true);
                        modelMap.put("dbAppIsNull", "-1");
                        // Exactly "-1" leaves the name array null, so only the null-context flag
                        // is set on the filter.
                        if (dbApp.equals("-1")) {
                            dbApp.substring(2);
                        } else {
                            repositoryDatabaseApplicationServerNames = dbApp.substring(3).split(",");
                        }
                    } else {
                        // Any other value is a plain comma-separated name list: "a,b" gives {a,
                        // b}, and "a,,b" gives three names, one of them empty, because split keeps
                        // empty inner entries.
                        filter.setContextIsNull(false);
                        String[] portion = dbApp.split(",");
                        repositoryDatabaseApplicationServerNames = new String[portion.length];
                        for (int x = 0; x < portion.length; x++) {
                            repositoryDatabaseApplicationServerNames[x] = portion[x];
                        }
                    }
                }
            }


            // The array is null when neither db_id nor db_app supplied any names.
            filter.setDatabaseApplicationServerNames(repositoryDatabaseApplicationServerNames);

            try {
                // A missing or non-numeric type makes parseInt throw, and the filter falls back to
                // ERRORS_AND_INFO; type is rewritten to that level's id so the model shows the
                // level actually applied.
                filter.setLevelFilter(RepositoryLogLevelFilter.fromId(Integer.parseInt(type)));
            } catch (Exception ex) {
                filter.setLevelFilter(RepositoryLogLevelFilter.ERRORS_AND_INFO);
                type = String.valueOf(RepositoryLogLevelFilter.ERRORS_AND_INFO.getId());
            }

            try {
                // On a bad or missing max_recs the filter keeps whatever limit it already has; the
                // model later reads the limit back from the filter instead of echoing the
                // parameter.
                filter.setMaximumNumberOfRecords((Integer.parseInt(maxRecs)));
            } catch (Exception ex) {
                // use default
                ;
            }

            // start_time is an hour of day converted to milliseconds: 3 gives 3 * 3600000 =
            // 10,800,000. Values of zero or below, and unparsable ones, leave an offset of 0 from
            // the parsed date.
            long startTime = 0;
            try {
                startTime = Integer.parseInt(paramTimeStart);
                if (startTime > 0) {
                    startTime = startTime * 3600000;
                } else {
                    startTime = 0;
                }
            } catch (Exception ex) {
                //ignore
            }
            // The start hour is used only when the start date parses to a positive value; without
            // a date, no lower bound is set at all.
            long startDate = WebTimeUtils.parseDate(paramStartDate);
            if (startDate > 0) {
                filter.setTimeRangeStart(startDate + startTime);
            }

            // After the shift in getAdjustedTime, an end_time of 0 to 22 arrives here as 1 to 23
            // hours: 22 becomes 23, and 23 * 3600000 = 82,800,000.
            long endTimeMillis = 0;
            try {
                endTimeMillis = Integer.parseInt(endTime);
                if (endTimeMillis > 0) {
                    endTimeMillis = endTimeMillis * 3600000;
                } else {
                    endTimeMillis = 0;
                }
            } catch (Exception ex) {
                //ignore
            }

            long endDate = WebTimeUtils.parseDate(paramEndDate);
            if (endDate > 0) {
                // A zero offset, which comes from a missing, non-numeric or "23" end_time, extends
                // the range to one second before the next day: endDate + 86,400,000 - 1000.
                if (endTimeMillis > 0) {
                    endDate = endDate + endTimeMillis;

                } else {
                    endDate = endDate + (24 * 60 * 60 * 1000) - 1000;
                }
                filter.setTimeRangeEnd(endDate);
            }

            // Empty phrases count as absent, so they add no message condition.
            if (phrase != null && !phrase.isEmpty())
                filter.setMessageIncludePhrase(phrase);
            if (notPhrase != null && !notPhrase.isEmpty())
                filter.setMessageExcludePhrase(notPhrase);

            RepositoryLogItem logItems[] = null;
            String[] dbAppsLogsList = null;

            try {
                // Both calls share one try, so a failure in either one drops both results and
                // renders the error view.
                logItems = logService.getRepositoryLogItems(filter);
                dbAppsLogsList = logService.getDatabaseAndApplicationServerNames(repository);

            } catch (IgniteSecurityException ise) {
                String errorDesc = getMessage("err.permission");
                logger.error(errorDesc);
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorDesc);
                return new ModelAndView("error", modelMap);

            } catch (Exception e) {
                String errorDesc = getMessage("err.repo", new String[]{e.toString()});
                String cause = e.getCause() != null ? getMessage("err.caused.by", new String[]{e.getCause().toString()}) : "";
                logger.error("{} {}", errorDesc, cause);
                modelMap.put("error_title", getMessage("database.error.title"));
                modelMap.put("error_desc", errorDesc.trim());
                modelMap.put("error_desc2", cause.trim());
                return new ModelAndView("error", modelMap);
            }

            // The submitted values are echoed, including the unshifted end_time, so the form's
            // selections survive the round trip.
            modelMap.put("repo_id", repoId);
            // db_app goes back as the parsed name array, not as the original string.
            modelMap.put("db_app", repositoryDatabaseApplicationServerNames);
            modelMap.put("type", type);
            modelMap.put("max_recs", String.valueOf(filter.getMaximumNumberOfRecords()));
            modelMap.put("start_date", paramStartDate);
            modelMap.put("end_date", paramEndDate);
            modelMap.put("start_time", paramTimeStart);
            modelMap.put("end_time", paramTimeEnd);
            modelMap.put("inc_phrase", phrase);
            modelMap.put("ex_phrase", notPhrase);
            modelMap.put("af", af);

            modelMap.put("dbAppsLogsList", dbAppsLogsList);
            modelMap.put("startTimes", startTimes);
            modelMap.put("endTimes", endTimes);
            modelMap.put("logs", logItems);
            modelMap.put("logTypes", RepositoryLogLevelFilter.getLevelFilters());
            modelMap.put("repo", repository);
            modelMap.put("filterString", filter.toString());

            // The log view receives the whole map under the single key "model".
            return new ModelAndView("log", "model", modelMap);

        } else {
            // Reached when getRepository returns null without throwing.
            String errorDesc = getMessage("err.repo.null");
            logger.error(errorDesc);
            modelMap.put("error_title", getMessage("database.error.title"));
            modelMap.put("error_desc", errorDesc);
            return new ModelAndView("error");

        }
    }

    /*
     * This method is required because the end-time is coming between 0 and 23.
     * Needs to be adjusted to until 1 through 24
     */
    private String getAdjustedTime(String paramTimeEnd) {

        // Null input yields null. A value that is not an integer is returned unchanged; the
        // caller's parseInt then fails and leaves the end offset at 0.
        String endTime = null;
        if (paramTimeEnd != null) {
            try {
                // Mapping 23 to "0" instead of 24 sends the caller into its zero branch, which
                // ends the range at 23:59:59 of the end date.
                if ("23".equals(paramTimeEnd)) {
                    endTime = "0"; // 24 -> 0
                } else {
                    int p = Integer.parseInt(paramTimeEnd);
                    p = p + 1;
                    endTime = String.valueOf(p);
                }
            } catch (Exception e) {
                endTime = paramTimeEnd;
            }
        }
        return endTime;
    }
}
