/*
 * Exposes SQL advisor endpoints below /databases/{databaseId}. They read and toggle whether
 * problem analysis runs for one SQL hash, summarize the analysis of one statement up to a given
 * time, and list the SQL problems found for a database on one day. Every handler first calls
 * preventUserManagerAccess, then resolves the database with getDatabase, and only then calls
 * DataAnalysisService. Times reach the service as epoch milliseconds, and results are turned into
 * display strings such as "November 20" before being wrapped in DTOs.
 */
package com.zaltadex.iwc.rest.internal.advisors;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.offsetToDpaZone;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.roundToBeginningOfDay;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.roundToBeginningOfNextDay;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtFromMillis;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtToMillis;
import static java.lang.System.currentTimeMillis;
import static java.util.Comparator.comparingDouble;
import static java.util.Optional.ofNullable;
import static org.springframework.format.annotation.DateTimeFormat.ISO.DATE;
import static org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME;

import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.data.dates.DatesService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.advisors.domain.DatabaseSqlAdvisorDTO;
import com.zaltadex.iwc.rest.internal.advisors.domain.ProblemAnalysisDTO;
import com.zaltadex.iwc.rest.internal.advisors.domain.ProblemAnalysisSummaryDTO;
import com.zaltadex.iwc.rest.internal.advisors.domain.SqlProblemDTO;
import com.zaltadex.iwc.rest.internal.advisors.domain.SqlProblemDataDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("advisorController")
@RequestMapping("/databases/{databaseId}")
@Api(tags = "Advisor Controller", description = " ")
public class AdvisorController extends DatabaseRestController {

  private final DataAnalysisService dataAnalysisService;
  private final DatesService datesService;

  @Autowired
  public AdvisorController(
      @Qualifier("analysisService") DataAnalysisService dataAnalysisService,
      @Qualifier("datesService") DatesService datesService) {
    super();
    this.dataAnalysisService = dataAnalysisService;
    this.datesService = datesService;
  }

  /*
    Retrieves problem analysis status for the sql hash
   */
  @GetMapping(path = "/sql-hashes/{sqlHash}/problems/status")
  public ResponseEntity<RestResponse<Boolean>> getProblemAnalysisStatus(
      @PathVariable("databaseId") int databaseId,
      @PathVariable("sqlHash") long sqlHash)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    // The guard runs before the database lookup and the service call, as in every handler here.
    preventUserManagerAccess("Get problem analysis");

    MonitoredDatabase database = getDatabase(databaseId);

    // The hash is keyed as its decimal string under ProblemCategory.SQL, the same form the PUT
    // handler writes, so a value such as -123 is written and read as "-123".
    boolean problemAnalysisEnabled = dataAnalysisService.isProblemAnalysisEnabled(database,
        ProblemCategory.SQL, Long.toString(sqlHash));
    return buildOkResponse(problemAnalysisEnabled);
  }

  /*
    Sets problem analysis status for the sql hash
   */
  @PutMapping(path = "/sql-hashes/{sqlHash}/problems/status")
  public ResponseEntity<RestResponse<Object>> setProblemAnalysisStatus(
      @PathVariable("databaseId") int databaseId,
      @PathVariable("sqlHash") long sqlHash, @RequestBody boolean isEnabled)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    preventUserManagerAccess("Set problem analysis status");

    MonitoredDatabase database = getDatabase(databaseId);

    // Enabling removes the hash from the disabled items, and disabling adds it there, using the
    // same string key as the GET handler.
    if (isEnabled) {
      dataAnalysisService.removeProblemItemFromDisabled(database, ProblemCategory.SQL,
          Long.toString(sqlHash));
    } else {
      dataAnalysisService.disableProblemItem(database, ProblemCategory.SQL, Long.toString(sqlHash),
          null);
    }

    return buildCreatedResponse();
  }

  @GetMapping(path = "/sql-hashes/{sqlHash}/problems")
  public ResponseEntity<RestResponse<ProblemAnalysisSummaryDTO>> getAnalysisSummary(
      @PathVariable("databaseId") int databaseId, @PathVariable("sqlHash") long sqlHash,
      @ApiParam(value = "End time", example = "2018-11-20T09:42:00+02:00") @DateTimeFormat(iso = DATE_TIME) @RequestParam(value = "endTime") OffsetDateTime endTime)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    preventUserManagerAccess("Get analysis summary");

    MonitoredDatabase database = getDatabase(databaseId);

    // The client's offset time goes through offsetToDpaZone and then to epoch millis, the form the
    // analysis service takes; only the Problem of the result is used.
    final Problem statementAnalysisProblem = dataAnalysisService.runSqlStatementDataAnalysis(
        database, Long.toString(sqlHash), zdtToMillis(offsetToDpaZone(endTime))).getProblem();
    ProblemAnalysisSummaryDTO dto = new ProblemAnalysisSummaryDTO();
    dto.setId(statementAnalysisProblem.getId());
    dto.setStatus(statementAnalysisProblem.getAlarmLevel());

    ZonedDateTime analysisEndTime =
        zdtFromMillis(statementAnalysisProblem.getAnalysisEndTime());
    // An end time in hour 0 is shown as the previous calendar day with no time. An end of
    // 2018-11-21 00:00 reads "November 20, 2018", while 2018-11-20 09:42 reads "November 20, 2018
    // up to 9:42 AM".
    if (analysisEndTime.getHour() == 0) {
      dto.setEndTime(analysisEndTime
          .minusDays(1)
          .format(DateTimeFormatter.ofPattern("MMMM d, yyyy")));
    } else {
      dto.setEndTime(analysisEndTime
          .format(DateTimeFormatter.ofPattern("MMMM d, yyyy 'up to' h:mm a")));
    }

    // Each analysis entry becomes a DTO with its type id, rank and details. The list is then
    // sorted by rank ascending, so rank 1 comes before rank 2.
    dto.setAnalyzes(Arrays.stream(statementAnalysisProblem.getAnalysisData())
        .map(data -> {
          ProblemAnalysisDTO parsedData = new ProblemAnalysisDTO();
          parsedData.setType(data.getAnalysisType().getId());
          parsedData.setRank(data.getAnalysisRank());
          parsedData.setDetails(data.getAnalysisDetails());
          return parsedData;
        })
        .sorted(Comparator.comparing(ProblemAnalysisDTO::getRank))
        .collect(Collectors.toList()));

    return buildOkResponse(dto);
  }

  @GetMapping("/problems/sql-advices")
  public ResponseEntity<RestResponse<DatabaseSqlAdvisorDTO>> getDatabaseSqlAdvice(
      @PathVariable("databaseId") int databaseId,
      @RequestParam(value = "day", required = false, defaultValue = "") @DateTimeFormat(iso = DATE) @ApiParam(example = "2018-10-20") LocalDate day)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    preventUserManagerAccess("Get database SLQ advice");

    MonitoredDatabase database = getDatabase(databaseId);

    final ZonedDateTime startTime;
    final ZonedDateTime endTime;
    // Without a day, the window is the day of the most recent tuning date. A tuning date of 0 is
    // treated as missing, and the end of the last published time slice is used instead, or the
    // current time when there is no slice either.
    if (day == null) {
      long tuningDate = datesService.getMostRecentTuningDate(database);

      if (tuningDate == 0) {
        tuningDate = database.getLastPublishedTimeSlice() == null ? currentTimeMillis()
            : database.getLastPublishedTimeSlice().getEndTime();
      }

      // Both bounds come from the same instant, giving a window from the start of that day to the
      // start of the next. For example, 14:05 on Oct 20 yields Oct 20 00:00 to Oct 21 00:00.
      startTime = roundToBeginningOfDay(tuningDate);
      endTime = roundToBeginningOfNextDay(tuningDate);
    } else {
      // An explicit day starts at midnight in the JVM's default zone, and the end is the start of
      // the following day.
      startTime = day.atStartOfDay(ZoneId.systemDefault());
      endTime = roundToBeginningOfNextDay(startTime);
    }

    final long startMillis = zdtToMillis(startTime);
    final long endMillis = zdtToMillis(endTime);

    final DatabaseAnalysisSummary[] databaseAnalysisSummaries = dataAnalysisService.getDatabaseAnalysisSummaries(
        database, startMillis, endMillis, true, true);

    // Only the first summary returned is used, even if the window matches several.
    if (databaseAnalysisSummaries.length > 0) {
      final DatabaseAnalysisSummary databaseAnalysisSummary = databaseAnalysisSummaries[0];
      final ZonedDateTime summaryEndTime = zdtFromMillis(databaseAnalysisSummary.getEndTime());
      // For a full-day summary, the title shows the day before the end time: an end of Oct 21
      // 00:00 gives "October 20". A partial summary ending Oct 20 15:10 gives "October 20 as of
      // 3:10 PM".
      final String title = databaseAnalysisSummary.isFullDayAnalysis()
          ? summaryEndTime.minusDays(1).format(DateTimeFormatter.ofPattern("MMMM d"))
          : summaryEndTime.format(DateTimeFormatter.ofPattern("MMMM d 'as of' h:mm a"));

      final List<SqlProblemDTO> problems = new ArrayList<>();
      Arrays.asList(databaseAnalysisSummary.getProblemSummaries()).forEach(problemSummary -> {
        // Keeps only the text before the first percent sign and drops "accounted for ", so
        // "accounted for 42% of wait time" becomes "42". A null summary becomes "".
        final String summary =
            ofNullable(problemSummary.getSummary()).orElse("").split("%")[0]
                .replace("accounted for ", "");
        // Fetches the full problem for each summary, one service call per listed problem, to reach
        // its analysis data.
        final Problem databaseProblem = dataAnalysisService
            .getDatabaseProblem(database, problemSummary.getProblemId());
        final List<SqlProblemDataDTO> data = new ArrayList<>();

        // Keeps the entries that carry a tuning summary, plus every SQL_TIMEPERIODS entry. An
        // SQL_TIMEPERIODS entry may have no summary, so an empty string is used for it.
        Arrays.stream(databaseProblem.getAnalysisData())
            .filter(tad -> tad.getTuningSummary().isPresent()
                || tad.getAnalysisType() == AnalysisType.SQL_TIMEPERIODS)
            .forEach(tad -> data.add(new SqlProblemDataDTO(tad.getAnalysisRank(),
                tad.getTuningSummary().orElse(""), tad.getAnalysisType().getId())));

        data.sort(Comparator.comparing(SqlProblemDataDTO::getRank));
        // Every occurrence of "Query " is removed from the item description, not just a leading
        // one, so "Query 12345" becomes "12345".
        problems.add(new SqlProblemDTO(problemSummary.getItem(),
            problemSummary.getItemDescription().replace("Query ", ""),
            problemSummary.getScore(),
            problemSummary.getAlarmLevel(),
            summary,
            data));

      });

      // Order problems by score, descending.
      problems.sort(comparingDouble(SqlProblemDTO::getScore).reversed());

      return buildOkResponse(new DatabaseSqlAdvisorDTO(databaseId, title, startTime, endTime,
          problems));
    } else {
      // When the window has no summary, the title is built from the window's start date and the
      // problem list is null rather than empty.
      final String title = zdtFromMillis(startMillis).format(DateTimeFormatter.ofPattern(
          "MMMM d"));

      return buildOkResponse(new DatabaseSqlAdvisorDTO(databaseId, title, startTime, endTime, null));
    }
  }
}
