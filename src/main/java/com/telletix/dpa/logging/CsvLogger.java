package com.telletix.dpa.logging;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a class that makes life a little bit easier when we're producing
 * CSV files from our logs. It can be used anywhere you have csv records
 * that need to be escaped before you begin logging.
 */
public class CsvLogger {
  private static final String RECORD_SEPARATOR = ",";

  private final Logger csvLogger;

  public CsvLogger(String loggerName) {
    this.csvLogger = LoggerFactory.getLogger(loggerName);
  }

  public void log(String... records) {
    String escapedCSVLine = escapeCSVLine(records);
    if (escapedCSVLine != null) {
      csvLogger.info(escapedCSVLine);
    }
  }

  /**
   * A null or empty array yields null rather than an empty string, so callers can skip logging
   * entirely; each field is quoted and the fields are joined with commas.
   */
  public static String escapeCSVLine(String... records) {
    if (records == null || records.length == 0) {
      return null;
    }

    return Arrays.stream(records)
                 .map(CsvLogger::escapeCSVRecord)
                 .collect(Collectors.joining(RECORD_SEPARATOR));
  }

  @VisibleForTesting
  static String escapeCSVRecord(String line) {
    // Null and empty fields become an empty unquoted field, so two adjacent commas appear in the
    // line.
    if (StringUtils.isEmpty(line)) {
      return "";
    }

    StringBuilder result = new StringBuilder();

    result.append('\"');
    for (int i = 0; i < line.length(); ++i) {
      char c = line.charAt(i);

      // A quote inside the field is doubled, for example a"b becomes "a""b", so the field stays
      // one CSV value.
      if (c == '\"') {
        result.append('\"');
      }
      result.append(c);
    }
    result.append('\"');

    return result.toString();
  }
}
