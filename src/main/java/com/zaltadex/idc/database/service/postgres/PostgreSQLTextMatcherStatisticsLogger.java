/*
 * Writes hourly SQL-text matching statistics taken from the
 * PostgreSQLTextMatcherStatisticsCollector singleton. logMatchingStatistics is gated by a shared,
 * synchronized timestamp check, so at most one caller per hour goes on to write. That caller
 * overwrites a histogram CSV in the logs directory and sends each effectiveness row to a
 * CsvLogger. loadStatistics reads that same histogram file back into an array of counts.
 */
package com.zaltadex.idc.database.service.postgres;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.telletix.dpa.logging.CsvLogger;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible for logging text matching statistics to files
 */
public final class PostgreSQLTextMatcherStatisticsLogger
{
  private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLTextMatcherStatisticsLogger.class);
  private static final CsvLogger matchingEffectivenessCsvLogger = new CsvLogger(
    "com.zaltadex.idc.POSTGRESQL_SQL_MATCHING_EFFECTIVENESS");
  /**
   * The histogram file is rewritten by logSqlLength and read by loadStatistics: a header row, then
   * one row per length bucket with its count in column 1.
   */
  private static final String sqlLengthCsvLogFilePath = LoggingUtils.getLogsDirectoryPath() +
      "postgresql_sql_text_histogram.csv";
  /**
   * Starts at 0, so the first call after class loading always passes the hourly check.
   */
  private static volatile long lastLogTime = 0;

  private PostgreSQLTextMatcherStatisticsLogger()
  {
  }

  public static void logMatchingStatistics()
  {
    if (shouldLog())
    {
      logSqlLength();
      logMatchingEffectiveness();
    }
  }

  /**
   * Returns whether the statistics should be logged based on time that has passed since the last logging
   *
   * @return boolean whether the logging should be performed
   */
  private synchronized static boolean shouldLog()
  {
    // The check and the update run under the class lock, so two threads cannot both see an expired
    // interval and both log in the same hour.
    if (lastLogTime + 3600000L < System.currentTimeMillis())
    {
      lastLogTime = System.currentTimeMillis();
      return true;
    }

    return false;
  }

  /**
   * Returns null when the file does not exist (no warning) or cannot be read (with a warning).
   */
  static long[] loadStatistics()
  {
    long[] statistics = new long[11];
    try (CSVReader csvReader = new CSVReader(Files.newBufferedReader(Paths.get(sqlLengthCsvLogFilePath))))
    {
      List<String[]> allRecordsFromCSV = csvReader.readAll();
      // Row 0 is the header and is skipped, so data row i lands in slot i - 1, and the 11 slots
      // hold the first 11 data rows.
      for (int i = 1; i < allRecordsFromCSV.size(); i++)
      {
        try
        {
          // A row with fewer than two columns, or a non-numeric count, is stored as 0. For
          // example, the row {"100", "42", "3.5"} stores 42.
          statistics[i - 1] = allRecordsFromCSV.get(i).length >= 2 ? Integer.parseInt(allRecordsFromCSV.get(i)[1]) : 0L;
        } catch (NumberFormatException e)
        {
          statistics[i - 1] = 0L;
        }

      }
    } catch (NoSuchFileException e)
    {
      return null;
    }
    catch (Exception e)
    {
      LOGGER.warn("Unable to load statistics from previous collection: ", e);
      return null;
    }
    return statistics;
  }

  private static void logSqlLength()
  {
    PostgreSQLTextMatcherStatisticsCollector statisticsCollector = PostgreSQLTextMatcherStatisticsCollector.getInstance();
    List<String[]> allRecordsFromCSV = statisticsCollector.getLengthStatistics();
    // The header row is inserted at the front of the list the collector returns, ahead of the
    // bucket rows.
    allRecordsFromCSV.add(0, new String[]{"SQL TEXT LENGTH", "COUNT", "PERCENTAGE"});

    // Files.newBufferedWriter with no open options truncates an existing file, so each hourly run
    // replaces the previous histogram rather than appending to it.
    try (CSVWriter writer = new CSVWriter(Files.newBufferedWriter(Paths.get(sqlLengthCsvLogFilePath), StandardCharsets.UTF_8)))
    {
      writer.writeAll(allRecordsFromCSV);
    } catch (IOException e)
    {
      LOGGER.warn("Unable to log SQL length histogram to file: ", e);
    }
  }

  private static void logMatchingEffectiveness()
  {
    List<String[]> statistics = PostgreSQLTextMatcherStatisticsCollector.getInstance().getEffectivenessStatistics();
    for (String[] statistic : statistics)
    {
      matchingEffectivenessCsvLogger.log(statistic);
    }
  }
}
