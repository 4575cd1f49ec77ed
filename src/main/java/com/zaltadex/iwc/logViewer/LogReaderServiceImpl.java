/*
 * Reads a log file's lines, plain or from the first entry of a zip, and turns them into
 * HTML-escaped LogResult rows for the viewer, newest first. Callers first obtain the lines with
 * getAllLines and then pass them to one of the getLogResults overloads, all of which delegate to
 * the seven-argument version with null for the filters they lack. That method walks the lines from
 * the end and recognises file headers and level-prefixed entries by regex. It filters entries by
 * level, time range and text, folds continuation lines into the entry above them when multiLine is
 * set, and stops at 3000 counted messages. Timestamps are parsed with one of two formats, chosen
 * by the character after the date.
 */
package com.zaltadex.iwc.logViewer;

import com.zaltadex.ignite.common.utils.ReversedListIterator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class LogReaderServiceImpl implements LogReaderService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(LogReaderServiceImpl.class);

    /**
     * Format with "T" between date and time and a numeric offset (or Z) after the milliseconds;
     * parseDateTime uses it when character 10 is "T".
     */
    private static final DateTimeFormatter LOG4J2_TIME_OFFSET_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss,SSSXX", Locale.ROOT);
    /**
     * Format with a space between date and time and a zone name after a dot that follows the
     * milliseconds.
     */
    private static final DateTimeFormatter LOG4J1_TIME_ZONED_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS.z", Locale.ROOT);

    /**
     * Matches a header line containing "Log file written" and "version [..]" followed by
     * whitespace; group 1 is an optional date that starts inside a parenthesis before it, and
     * group 2 is the version text.
     */
    private static final Pattern LOG_HEADER_PATTERN = Pattern.compile("(?:.*?\\((\\d{4}-\\d{2}-\\d{2}[^)]*))?.*?Log\\sfile\\swritten.*?version\\s\\[(.*?)\\]\\s.*");
    /**
     * Groups: 1 the level name, 2 the timestamp inside parentheses, 3 the thread inside brackets,
     * 4 an optional context inside braces or brackets, 5 the class token, 6 the message after " -
     * ". The level alternation lists only names that LogLevel.valueOf knows.
     */
    private static final Pattern LOG_ENTRY_PATTERN = Pattern.compile("^(ERROR|WARN|INFO|DETAIL|DEBUG|TRACE)\\s+\\((\\d{4}-\\d{2}-\\d{2}.*?)\\)\\s+\\[(.*?)\\]\\s+(?:[{\\[](.*?)[}\\]])?\\s+(\\S+)\\s-\\s(.*)");

    /**
     * Context pairs are separated by a comma followed by one space; a comma without that space
     * stays inside a value.
     */
    private static final Pattern MAP_ENTRY_SEPARATOR_PATTERN = Pattern.compile(", ");

    @Override
    public List<String> getAllLines(File file)
    {
        try
        {
            // Only the name suffix decides, case-sensitively, so a name ending in ".ZIP" is read
            // as plain text.
            if(file.getName().endsWith(".zip"))
            {
                return readZippedLog(file);
            }
            // Files.readAllLines decodes UTF-8 and throws an IOException on bytes that are not
            // valid UTF-8, which ends in the catch below.
            return Files.readAllLines(file.toPath());
        } catch(IOException e)
        {
            // Read failures are only logged; the caller gets an empty list, which getLogResults
            // turns into an empty result.
            LOGGER.warn("Failed to parse log file {}", file, e);
            return new ArrayList<>();
        }
    }

    @Override
    public List<LogResult> getLogResults(LogLevel level, boolean multiLine, List<String> allLines)
    {
        return getLogResults(level, null, null, null, null, multiLine, allLines);
    }

    @Override
    public List<LogResult> getLogResults(LogLevel level, Long startTime, Long endTime, boolean multiLine, List<String> allLines)
    {
        return getLogResults(level, null, null, startTime, endTime, multiLine, allLines);
    }

    @Override
    public List<LogResult> getLogResults(LogLevel level, String includeFilter, String excludeFilter, boolean multiLine, List<String> allLines)
    {
        return getLogResults(level, includeFilter, excludeFilter, null, null, multiLine, allLines);
    }

    @Override
    public List<LogResult> getLogResults(LogLevel minLevel, String includeFilter, String excludeFilter,
                                            Long startTime, Long endTime, boolean multiLine,
                                            List<String> lines)
    {
        // messagesCount, compared against this, counts header lines (even ones not added), kept
        // entries and the continuation lines folded into them, so the returned list can hold fewer
        // than 3000 rows.
        final int messageLimit =  3000; //Limit the result to 3000 log entries
        final int hiddenValueCutAt =  150; //When hiding part of a value, cut it at 150 chars
        List<LogResult> combinedLogResultList = new ArrayList<>();
        // Date of the most recent line processed, which in reverse order is the entry just below a
        // header in the file; used for headers that carry no date of their own.
        String previousDateTime = null;
        int messagesCount = 0;
        int appendedMessagesCount = 0;
        // Holds continuation lines met since the last entry, in file order, until the entry they
        // belong to is reached or they are discarded.
        StringBuilder multiLineMessage = new StringBuilder(512);
        int lineNumber = 0;

        String[] includeValues = null;

        if(StringUtils.hasText(includeFilter))
        {
            // Parts are not trimmed, so "a, b" requires both "a" and " b" with its leading space;
            // matching is case-sensitive.
            includeValues = includeFilter.split(",");
        }

        String[] excludeValues = null;

        if(StringUtils.hasText(excludeFilter))
        {
            excludeValues = excludeFilter.split(",");
        }

        // Walks from the last line to the first, so newer entries come first and lineNumber counts
        // from the end; lineNumber equal to lines.size() means the file's first line.
        for(String line : ReversedListIterator.reversed(lines))
        {
            ++lineNumber;

            // Checked before each line, so one line's addition can take messagesCount above the
            // limit before the loop stops on the next line.
            if(messagesCount >= messageLimit)
            {
                break;
            }

            Matcher logHeadMatcher = LOG_HEADER_PATTERN.matcher(line);

            if(logHeadMatcher.matches())
            {
                String currentDateTime = logHeadMatcher.group(1);
                String version = logHeadMatcher.group(2);

                if(currentDateTime != null)
                {
                    previousDateTime = currentDateTime;
                }

                // A header with no date and no later entry in the file has no time to show, so it
                // is dropped but still counted.
                if(previousDateTime != null)
                {
                    // The header row's flag is true only when it is the file's first line; see
                    // LogResult's header constructor.
                    combinedLogResultList.add(new LogResult(normalizeDateTime(previousDateTime), escapeHtml(version), lineNumber == lines.size()));
                }

                ++messagesCount;
            } else {
                Matcher logMatcher = LOG_ENTRY_PATTERN.matcher(line);

                if(logMatcher.find())
                {
                    // valueOf cannot fail here because group 1 matches only constant names of
                    // LogLevel.
                    LogLevel level = LogLevel.valueOf(logMatcher.group(1));
                    String currentDateTime = logMatcher.group(2);
                    // Updated before the level test, so even an entry that is filtered out gives
                    // its time to a header above it.
                    previousDateTime = currentDateTime;

                    if(LogLevel.includeLogLevel(minLevel, level))
                    {
                        //Evaluate date range
                        if((startTime != null) || (endTime != null))
                        {
                            // The time text must fit one of the two formats parseDateTime knows;
                            // the zone conversion does not change the epoch milliseconds compared
                            // next.
                            ZonedDateTime zonedDateTime = parseDateTime(currentDateTime);

                            if((startTime != null) && (zonedDateTime.toInstant().toEpochMilli() < startTime))
                            {
                                multiLineMessage.setLength(0); //Reset
                                //As soon as we have a time that is older than our start time, then due to the reversed list, that means all other times going forward will be older too
                                return combinedLogResultList;
                            }
                            if((endTime != null) && (zonedDateTime.toInstant().toEpochMilli() > endTime))
                            {
                                //While it is newer than the end date, we reset the the multiline and line amounts
                                //to make sure we only add lines that fall within our date range
                                appendedMessagesCount = 0;
                                multiLineMessage.setLength(0);

                                continue;
                            }
                        }

                        // Text filters see only the entry's own line, not its folded continuation
                        // lines.
                        if(isFilterValidValue( includeValues, excludeValues, line))
                        {
                            String threadName = logMatcher.group(3);

                            String logContext = "";
                            String keyValueText = logMatcher.group(4);

                            if(StringUtils.hasText(keyValueText))
                            {
                                if(keyValueText.contains("="))
                                {
                                    // Context pairs are split on ", " and then on the first "="; a
                                    // piece without "=" is skipped, and for duplicate keys the
                                    // first value is kept.
                                    Map<String, String> keyValues = Arrays.stream(MAP_ENTRY_SEPARATOR_PATTERN.split(keyValueText))
                                                                          .map(s -> s.split("=", 2))
                                                                          .filter(e -> e.length == 2)
                                                                          .collect(Collectors.toMap(e -> e[0], e -> e[1], (a, b) -> a));

                                    // One pair shows only its value, e.g. "{id=42}" gives "42";
                                    // more pairs are sorted by key and shown as "key: value"
                                    // joined by <br/>, so "{b=2, a=1}" gives "a: 1<br/>b: 2".
                                    if(keyValues.size() == 1)
                                    {
                                        String keyValue = keyValues.keySet().iterator().next();
                                        logContext = escapeHtml(keyValues.getOrDefault(keyValue, ""));
                                    }
                                    else if(keyValues.size() > 1)
                                    {
                                        //Order the entries by keys
                                        logContext = keyValues.entrySet()
                                                              .stream()
                                                              .sorted(Map.Entry.comparingByKey())
                                                              .map(k -> escapeHtml(k.getKey()) + ": " + escapeHtml(k.getValue()))
                                                              .collect(Collectors.joining("<br/>"));
                                    }
                                }
                                else
                                {
                                    //When we don't have a key
                                    logContext = escapeHtml(keyValueText);
                                }
                            }

                            String className = logMatcher.group(5);
                            String message = logMatcher.group(6);

                            // Truncation happens before escaping, so a 200-character message
                            // becomes its first 150 characters plus "...", 153 in all, and
                            // escaping may lengthen it further.
                            if(!multiLine && (message.length() > hiddenValueCutAt))
                            {
                                message = message.substring(0, hiddenValueCutAt) + "...";
                            }

                            // The continuation buffer was already escaped line by line, so the
                            // <br/> separators it carries stay as markup when appended next.
                            message = escapeHtml(message);

                            //While we have content from multiline messages we add it to this message
                            if(multiLine && (multiLineMessage.length() > 0))
                            {
                                // Continuation lines were prepended one by one while walking
                                // backwards, so they follow the entry in file order: file lines
                                // "A", "x", "y" give "A<br/>x<br/>y".
                                message += multiLineMessage;

                                // Folded lines count toward the limit only once they join a kept
                                // entry.
                                messagesCount += appendedMessagesCount;
                                appendedMessagesCount = 0;
                                multiLineMessage.setLength(0);
                            }

                            LogResult logResult = new LogResult(level, normalizeDateTime(currentDateTime), threadName, logContext, className, message);

                            // The result list runs newest first, but entries sharing a logTime
                            // must keep file order, so the new row goes before the run of equal
                            // times at the end. Example: entries A, B, C at one time are met as C,
                            // B, A; C is appended, B finds a run of 1 and is inserted at index 0,
                            // and A finds a run of 2 and also goes to index 0, giving A, B, C.
                            int sameTimeCount = 0;

                            //Entries with the same timestamp are kept in their original order (the lines are read in reverse)
                            for(LogResult res : ReversedListIterator.reversed(combinedLogResultList))
                            {
                                //Count the trailing results that have the same timestamp
                                if((res != null) && (res.getLogTime() != null) && res.getLogTime().equals(logResult.getLogTime()))
                                {
                                    sameTimeCount++;
                                } else {
                                    break;
                                }
                            }

                            if(sameTimeCount > 0)
                            {
                                combinedLogResultList.add(combinedLogResultList.size() - sameTimeCount, logResult);
                            } else {
                                combinedLogResultList.add(logResult);
                            }

                            ++messagesCount;
                        }
                        else //filters not matched
                        {
                            // Continuation lines below an entry that fails the text filters belong
                            // to that entry, so they are discarded rather than joined to the entry
                            // above.
                            appendedMessagesCount = 0;
                            multiLineMessage.setLength(0);
                        }
                    }
                    else
                    {
                        // Likewise, continuation lines of an entry below the minimum level are
                        // discarded.
                        appendedMessagesCount = 0;
                        multiLineMessage.setLength(0);
                    }
                } else{
                    if(multiLine)
                    {
                        // Prepended because lines arrive in reverse; escaping each line keeps its
                        // text from being read as markup.
                        multiLineMessage.insert(0, "<br/>" + escapeHtml(line));
                        ++appendedMessagesCount;
                    }
                    else //While single line is active, we never want to append multi lines
                    {
                        appendedMessagesCount = 0;
                        multiLineMessage.setLength(0);
                    }
                }

            }


        }

        return combinedLogResultList;
    }

    private static String escapeHtml(String text)
    {
        if(text == null)
        {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&#39;");
    }

    private boolean isFilterValidValue(String[] includeValues, String[] excludeValues, String line)
    {
        // A null line passes every filter.
        if(line != null)
        {
            boolean includeTestResult = true;
            boolean excludeTestResult = true;

            if(includeValues != null)
            {
                //Make sure that All values are found within the line
                boolean allMatchedInclude = Arrays.stream(includeValues).allMatch(line::contains);

                includeTestResult = allMatchedInclude;
            }

            // Exclude is tested only once include has passed; a line must contain every include
            // part and none of the exclude parts.
            if(includeTestResult && (excludeValues != null))
            {
                //Make sure that none of the values are found
                boolean allMatchedExclude = Arrays.stream(excludeValues).noneMatch(line::contains);

                excludeTestResult = allMatchedExclude;
            }

            return includeTestResult && excludeTestResult;
        }

        return true;
    }

    private List<String> readZippedLog(File zippedLogFile) throws IOException
    {
        try(ZipFile zipFile = new ZipFile(zippedLogFile))
        {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            // Only the first entry of the archive is read; an archive with no entries yields an
            // empty list.
            if(entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();

                // No charset is given, so the platform default charset decodes the entry, unlike
                // the UTF-8 used for plain files.
                try(InputStream stream = zipFile.getInputStream(entry);
                    InputStreamReader inputStreamReader = new InputStreamReader(stream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader)
                )
                {
                    return bufferedReader.lines().collect(Collectors.toList());
                }
            }
            return List.of();
        }
    }

    /**
     * The character at index 10, right after the ten-character date, picks the format; any other
     * character selects the log4j1 format.
     */
    ZonedDateTime parseDateTime(String dateTimeText)
    {
        //LOG4J also can have different formats so to ensure everything works we need to support 2 date formats
        // Both needs to be parsed as zoned date and converted to systemDefault
        if(dateTimeText.charAt(10) == 'T')
        {
            return ZonedDateTime.parse(dateTimeText, LOG4J2_TIME_OFFSET_FORMAT)
                                .withZoneSameInstant(ZoneId.systemDefault());
        } else
        {
            return ZonedDateTime.parse(dateTimeText, LOG4J1_TIME_ZONED_FORMAT)
                                .withZoneSameInstant(ZoneId.systemDefault());
        }
    }

    String normalizeDateTime(String dateTimeText)
    {
        // The first "T" is the separator at index 10, because the date before it is only digits
        // and dashes, so only that one becomes a space. log4j1 text is returned as is and keeps
        // its zone suffix, and these strings are what the same-time grouping compares.
        if(dateTimeText.charAt(10) == 'T')
        {
            return dateTimeText.replaceFirst("T", " ");
        } else
        {
            return dateTimeText;
        }
    }
}
