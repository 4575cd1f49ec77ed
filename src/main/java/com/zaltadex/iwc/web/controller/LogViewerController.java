/*
 * Lets administrators read server log files from the logs directory in the browser, filtered by
 * level, time window, include and exclude text, and verbosity. A file is read only for action "1"
 * sent by POST, and only when its name is in the list built by getDefaultLogLocations.
 * LogReaderService loads every line of that file and then selects the matching LogResult entries.
 * The logs directory path comes from LoggingUtils and is cached in logDirPath, which both
 * handleRequest and getDefaultLogLocations fill in when it is empty. Any request that passes the
 * license and admin checks renders "logViewer" with the submitted filter values and the list of
 * readable log names.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.iwc.logViewer.LogLevel;
import com.zaltadex.iwc.logViewer.LogReaderService;
import com.zaltadex.iwc.logViewer.LogResult;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.File;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/*
 * Controller to view logs directly from the web
 */
public class LogViewerController extends AbstractRepoController {

    private static final String GET_LOG_FILE_ACTION = "1";

    /**
     * Parses the startTime and endTime parameters in month/day/year hour:minute form, read in the
     * server's default time zone.
     */
    private final DateTimeFormatter logTimeDateFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm").withZone(ZoneId.systemDefault());

    private LogReaderService logReaderService;
    /**
     * Filled from LoggingUtils the first time it is found empty, then reused on later requests.
     */
    private String logDirPath;

    public void setLogReaderService(LogReaderService logReaderService) {
        this.logReaderService = logReaderService;
    }

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map modelMap = getModelMap(request, response);

        // The license check runs before the admin check and outside the try, so an exception from
        // it propagates instead of being shown on the page.
        if (getLicenseStateService().getLicenseOverallocationExists()) {
            setOverallocationMessage(getMessage("main.error.title"), modelMap);
            return new ModelAndView("error", modelMap);
        }

        try {
            if (!userIsAdmin()) {
                return nonAdminErrorResponse(modelMap);
            }

            String action = request.getParameter("action");

            String serverLogLoc = request.getParameter("serverLogLoc");
            String logLevelId = request.getParameter("logLevelId");
            String startTimeStr = request.getParameter("startTime");
            String endTimeStr = request.getParameter("endTime");
            String logFilter = request.getParameter("logFilter");
            String excludedSearchValue = request.getParameter("excludedSearchValue");
            String verboseDetail = request.getParameter("verboseDetail");

            logger.debug("Action [{}] Default Log File Location [{}] Log ID [{}] Log Filter [{}] Excluded Search Value [{}] Start Time [{}] End Time [{}]] Verbose Detail [{}]", action, serverLogLoc, logLevelId, logFilter, excludedSearchValue, startTimeStr, endTimeStr, verboseDetail);

            // The filter inputs go into the model before the action is examined, so the form is
            // refilled even when no file is read or an error occurs.
            modelMap.put("logLevels", LogLevel.values());
            modelMap.put("serverLogLoc", serverLogLoc);
            modelMap.put("logLevelId", logLevelId);
            modelMap.put("startTime", startTimeStr);
            modelMap.put("endTime", endTimeStr);
            modelMap.put("logFilter", logFilter);
            modelMap.put("excludedSearchValue", excludedSearchValue);
            modelMap.put("verboseDetail", verboseDetail);

            // Any other action value, including none, just shows the page with a prompt to pick a
            // file.
            if (GET_LOG_FILE_ACTION.equals(action)) {
                if (!isPost(request)) {
                    Map map = new HashMap();
                    // Only the file read requires POST; opening the page with no action works with
                    // any method.
                    return methodNotAllowed(response, map);
                }

                if(!StringUtils.hasText(logDirPath)) {
                    logDirPath = LoggingUtils.getLogsDirectoryPath();
                }
                // The name is cleaned of directory characters and appended with no separator, so
                // the directory path must end with a separator for the file to resolve inside it.
                String logFileName = logDirPath + FileUtils.cleanFileNameForDirectoryCharacters(serverLogLoc);

                List<String> logLocations = getDefaultLogLocations();
                // The whitelist check uses the raw serverLogLoc, so only names from the default
                // list, such as "iwc.log", are read; any other name gets the same "does not exist"
                // message as a missing file.
                if ( logLocations.contains(serverLogLoc) && StringUtils.hasText(logFileName) ) {
                    File file = new File(logFileName);
                    if ( file.exists() ) {
                        List<LogResult> logResults;
                        // An unknown or missing level id falls back to LogLevel.ALL.
                        LogLevel logLevel = LogLevel.getEnumById(logLevelId);
                        if (logLevel == null) {
                            logLevel = LogLevel.ALL;
                        }
                        Long startTime = null;
                        Long endTime = null;
                        boolean verboseDetailBool = false;
                        // Any non-blank verboseDetail value, even "false", turns verbose output
                        // on.
                        if (StringUtils.hasText(verboseDetail)) {
                            verboseDetailBool=true;
                        }
                        List<String> allLines = logReaderService.getAllLines(file);
                        // With neither bound given, the overload without times is used; otherwise
                        // a missing bound is passed as null.
                        if (!StringUtils.hasText(startTimeStr) && !StringUtils.hasText(endTimeStr)) {
                            logResults = logReaderService.getLogResults(logLevel, logFilter, excludedSearchValue, verboseDetailBool, allLines);
                        } else {
                            if(StringUtils.hasText(startTimeStr)) {
                                // A value that does not match the pattern throws
                                // DateTimeParseException, which the outer catch reports as a Log
                                // Viewer Error.
                                startTime = ZonedDateTime.parse(startTimeStr, logTimeDateFormat).toInstant().toEpochMilli();
                            }
                            if(StringUtils.hasText(endTimeStr)) {
                                endTime = ZonedDateTime.parse(endTimeStr, logTimeDateFormat).toInstant().toEpochMilli();
                            }

                            logResults = logReaderService.getLogResults(logLevel, logFilter, excludedSearchValue, startTime, endTime, verboseDetailBool, allLines);
                        }
                        if (allLines != null && logResults != null) {
                            // For example, 40 matches out of 1200 lines gives "Showing 40 of 1200
                            // records".
                            String logResultMessage = "Showing " + logResults.size() +" of "+allLines.size() +" records";
                            modelMap.put("logResultMsg", logResultMessage);
                        }
                        modelMap.put("logResults", logResults);
                    } else {
                        String errMsg = "File '" + serverLogLoc + "' does not exist.";
                        modelMap.put("reg_error_desc", errMsg);
                    }
                } else {
                    String errMsg = "File '" + serverLogLoc + "' does not exist.";
                    modelMap.put("reg_error_desc", errMsg);
                }
            } else {
                String errMsg = "Choose a log file to view.";
                modelMap.put("reg_error_desc", errMsg);
            }
        } catch (Exception e) {
            String errorDesc = "Log Viewer Error: " + e;
            String cause = e.getCause() != null ? getMessage("err.caused.by", new String[]{e.getCause().toString()}) : "";
            // Passing e as an extra argument after the two placeholders makes the logger record
            // the stack trace as well.
            logger.error("{} {}", errorDesc, cause, e);
            modelMap.put("reg_error_desc", errorDesc);
            modelMap.put("reg_error_desc2", cause);
        }
        // Rebuilt on every render, so an archive file that appears later is listed without a
        // restart.
        modelMap.put("defaultLogLocations", getDefaultLogLocations());
        return new ModelAndView("logViewer", "model", modelMap);
    }

    private List<String> getDefaultLogLocations() {
        if(!StringUtils.hasText(logDirPath)) {
            logDirPath = LoggingUtils.getLogsDirectoryPath();
        }
        // Each base name yields its current file, such as "iwc.log", plus "iwc.1.log" only when
        // archive/iwc.1.log.zip exists. The null returned for a missing archive is removed by the
        // hasText filter, so the list holds 11 to 22 names.
        return Stream.of("idc", "iwc", "errors", "gen3", "auth", "wizard", "massReg", "license", "cloud", "api", "central")
                .flatMap( baseName -> Stream.of(baseName + ".log", getLogFileWithSuffix(baseName)))
                .filter(StringUtils::hasText)
                .collect(Collectors.toList());
    }

    private String getLogFileWithSuffix(String baseName) {
        // The name returned has no .zip suffix, although the existence check is made on the zipped
        // archive.
        if (Paths.get(logDirPath, "archive", baseName + ".1.log.zip").toFile().exists()) {
            return baseName + "." + 1 + ".log";
        }
        return null;
    }
}
