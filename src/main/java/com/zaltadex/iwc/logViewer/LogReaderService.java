package com.zaltadex.iwc.logViewer;

import java.io.File;
import java.util.List;

/**
 * Reads log files into lines and turns those lines into filtered LogResult entries for display.
 */
public interface LogReaderService
{
    /**
     * Returns the raw lines of a plain or zipped log file.
     */
    List<String> getAllLines(File file);

    /**
     * Returns a list of log results
     * @param level minimum level of message to include
     * @param multiLine whether the log has multi line messages
     * @param lines list of lines to processes, typically read via {@link java.nio.file.Files#readAllLines(Path)}
     * @return a list of {@link LogResult}
     */
    List<LogResult> getLogResults(LogLevel level, boolean multiLine, List<String> lines);

    /**
     * Returns a list of log results
     * @param level minimum level of message to include
     * @param startTime the start time in unix epoch
     * @param endTime the end time in unix epoch
     * @param multiLine whether the log has multi line messages
     * @param lines list of lines to processes, typically read via {@link java.nio.file.Files#readAllLines(Path)}
     * @return a list of {@link LogResult}
     */
    List<LogResult> getLogResults(LogLevel level, Long startTime, Long endTime, boolean multiLine, List<String> lines);

    /**
     * Returns a list of log results
     * @param level minimum level of message to include
     * @param includeFilter filters the message via partial string matching, given a list of string separated with a comma
     * @param excludeFilter filters the message via partial string matching to exclude messages, given a list of string separated with a comma
     * @param multiLine whether the log has multi line messages
     * @param lines list of lines to processes, typically read via {@link java.nio.file.Files#readAllLines(Path)}
     * @return a list of {@link LogResult}
     */
    List<LogResult> getLogResults(LogLevel level, String includeFilter, String excludeFilter, boolean multiLine, List<String> lines);

    /**
     * Returns a list of log results
     * @param level minimum level of message to include
     * @param includeFilter filters the message via partial string matching, given a list of string separated with a comma
     * @param excludeFilter filters the message via partial string matching to exclude messages, given a list of string separated with a comma
     * @param startTime the start time in unix epoch
     * @param endTime the end time in unix epoch
     * @param multiLine whether the log has multi line messages
     * @param lines list of lines to processes, typically read via {@link java.nio.file.Files#readAllLines(Path)}
     * @return a list of {@link LogResult}
     */
    List<LogResult> getLogResults(LogLevel level, String includeFilter, String excludeFilter, Long startTime, Long endTime, boolean multiLine, List<String> lines);
}
