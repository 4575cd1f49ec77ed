/*
 * Serves chart data for one SQL statement's wait time, split by a dimension. It covers top waits,
 * execution plans, several secondary dimensions at once, and the time resolution the dimension
 * charts would use for a range. Each endpoint first blocks user-manager access, then checks the
 * start/end range, then loads the monitored database. Top-wait and plan charts share
 * getWaitTimeRequest and getWaitChartData, which read the per-database item-count parameter. The
 * secondary endpoint builds its own request and uses the data services' secondary-dimension call.
 * SUPPORTED_GRANULARITIES and DIMENSION_DATA_GRANULARITY_LIMIT go both into the wait-time requests
 * and into the resolution calculation.
 */
package com.zaltadex.iwc.rest.internal.dimensions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.metadata.SecondaryDimensionMetadata;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestChartDataUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.security.InvalidParameterException;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.offsetToDpaZone;
import static com.zaltadex.iwc.data.NormalizedDataDimension.PLAN;
import static com.zaltadex.iwc.data.NormalizedDataDimension.SQL;
import static com.zaltadex.iwc.data.NormalizedDataDimension.WAIT;
import static com.zaltadex.iwc.data.timeseries.DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT;
import static com.zaltadex.iwc.data.timeseries.DataGranularityLimit.SECONDARY_DIMENSION_DATA_GRANULARITY_LIMIT;
import static com.zaltadex.iwc.database.DBDataRangeUtils.getWaitTimeDataRanges;
import static com.zaltadex.iwc.rest.common.RestParameterUtils.isDateTimeRangeValid;
import static java.time.temporal.ChronoUnit.MILLIS;
import static org.springframework.format.annotation.DateTimeFormat.ISO.DATE_TIME;

/**
 * Responsible for (Top N) dimension charts.
 *
 */
@RestController
@RequestMapping("/databases/{databaseId}/sql-hashes/{sqlHash}/dimensions")
@Api(tags = "Dimensions Controller", description = " ")
public class DimensionsController extends DatabaseRestController {
    /**
     * Time-slice sizes the dimension charts may be bucketed into. The array goes both into every
     * top-wait/plan request and into the resolution endpoint, so editing it changes the data
     * returned and the resolution reported together.
     */
    private static final TimeSliceInterval[] SUPPORTED_GRANULARITIES = {
            TimeSliceInterval.ONE_SECOND,
            TimeSliceInterval.TEN_MINUTES,
            TimeSliceInterval.ONE_HOUR,
            TimeSliceInterval.ONE_DAY
    };

    /**
     * Source of wait-time data for all three chart endpoints.
     */
    private final DataServices dataServices;
    /**
     * Supplies the per-database NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS value, used as the top-N
     * count in every request built here.
     */
    private final IgniteParameterService parameterService;

    /**
     * Both collaborators are chosen by bean qualifier, so another bean of the same type does not
     * change which one is injected.
     */
    @Autowired
    public DimensionsController(@Qualifier("dataServices") DataServices dataServices,
                                @Qualifier("igniteParameterService") IgniteParameterService parameterService) {
        this.dataServices = dataServices;
        this.parameterService = parameterService;
    }

    /**
     * Returns the top-wait chart for the SQL hash over [startTime, endTime), using WAIT as the
     * breakdown dimension under SQL.
     */
    @GetMapping(value = "/top-wait/data")
    public ResponseEntity<RestResponse<ChartDataDTO>> getTopNWaitData(@PathVariable("databaseId") int databaseId,
                                                                      @PathVariable("sqlHash") long sqlHash,
                                                                      @ApiParam(value="Inclusive start time of the interval.", example="2018-10-20T09:12:00+02:00")
                                                                 @RequestParam(value = "startTime")
                                                                 @DateTimeFormat(iso = DATE_TIME) OffsetDateTime startTime,
                                                                      @ApiParam(value="Exclusive end time of the interval.", example="2018-11-20T09:42:00+02:00")
                                                                 @RequestParam(value = "endTime")
                                                                 @DateTimeFormat(iso = DATE_TIME) OffsetDateTime endTime)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Access is refused before the range is checked or any repository lookup happens.
        preventUserManagerAccess("Get top N wait data");

        // An invalid range fails with InvalidDateTimeRangeException before the database is loaded,
        // so bad input never reaches the repository.
        if (!isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }

        MonitoredDatabase database = getDatabase(databaseId);
        // Both bounds are converted with offsetToDpaZone into ZonedDateTime. computeTotalWaitTime
        // is true here, so getWaitChartData passes false as its last argument to the chart
        // builder.
        WaitTimeRequest request = getWaitTimeRequest(databaseId, sqlHash, offsetToDpaZone(startTime), offsetToDpaZone(endTime), WAIT, true);
        return buildOkResponse(getWaitChartData(database, request, getDimensionName(request)));
    }

    /**
     * Returns the execution-plan chart for the SQL hash, and attaches a plan-text link to each
     * plan series.
     */
    @GetMapping(value = "/plans/data")
    public ResponseEntity<RestResponse<ChartDataDTO>> plansData(@PathVariable("databaseId") int databaseId,
                                                                @PathVariable("sqlHash") long sqlHash,
                                                                @ApiParam(value="Inclusive start time of the interval.", example="2018-10-20T09:12:00+02:00")
                                                                @RequestParam(value = "startTime")
                                                                @DateTimeFormat(iso = DATE_TIME) OffsetDateTime startTime,
                                                                @ApiParam(value="Exclusive end time of the interval.", example="2018-11-20T09:42:00+02:00")
                                                                @RequestParam(value = "endTime")
                                                                @DateTimeFormat(iso = DATE_TIME) OffsetDateTime endTime) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get plans data");

        if (!isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }

        MonitoredDatabase database = getDatabase(databaseId);
        DatabaseType databaseType = database.getDatabaseType();
        // Database types that do not require plan polling fail with UnsupportedOperationException
        // before any wait data is requested.
        if(!databaseType.isPlanPollRequired()) {
            throw new UnsupportedOperationException("Plan poll is not supported for the database type: " + databaseType.getDisplayName());
        }

        // Unlike the top-wait endpoint, computeTotalWaitTime is false, so getWaitChartData passes
        // true as its last argument.
        WaitTimeRequest request = getWaitTimeRequest(databaseId, sqlHash, offsetToDpaZone(startTime), offsetToDpaZone(endTime), PLAN, false);
        ChartDataDTO chartData = getWaitChartData(database, request, getDimensionName(request));
        // A null chart or null series list is passed through to the response unchanged.
        if (chartData != null && chartData.getSeries() != null) {
            chartData.getSeries().forEach(series -> {
                // The series whose id is "All others" is not a plan hash, so it gets no link.
                if (!"All others".equals(series.getId())) {
                    // The link reuses the series id as the plan hash and the original request
                    // bounds as epoch milliseconds. For example, database 5, series 123 and SQL
                    // hash 42 give
                    // planText.iwc?db_id=5&planHash=123&sqlHash=42&startTime=<ms>&endTime=<ms>.
                    series.setUrl("planText.iwc?db_id="+ databaseId
                            +"&planHash="+series.getId()
                            +"&sqlHash="+sqlHash
                            +"&startTime="+startTime.toInstant().toEpochMilli()
                            +"&endTime="+endTime.toInstant().toEpochMilli());
                }
            });
        }
        return buildOkResponse(chartData);
    }

    /**
     * Returns one chart per secondary dimension. An absent or empty dimensions parameter selects
     * the database type's defaults from DimensionsUtils.
     */
    @GetMapping("/secondary/data")
    public ResponseEntity<RestResponse<List<ChartDataDTO>>> getSecondaryDimensions(@PathVariable("databaseId") int databaseId,
                                                                                   @PathVariable("sqlHash") long sqlHash,
                                                                                   @RequestParam(value = "dimensions", required = false,
                                                                                           defaultValue = "") List<NormalizedDataDimension> dimensions,
                                                                                   @ApiParam(value="Inclusive start time of the interval.", example="2018-10-20T09:12:00+02:00")
                                                                                   @RequestParam(value = "startTime")
                                                                                   @DateTimeFormat(iso = DATE_TIME) OffsetDateTime startTime,
                                                                                   @ApiParam(value="Exclusive end time of the interval.", example="2018-11-20T09:42:00+02:00")
                                                                                   @RequestParam(value = "endTime")
                                                                                   @DateTimeFormat(iso = DATE_TIME) OffsetDateTime endTime)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get secondary dimensions");

        if (!isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }
        // The limit is 24*60*60*1000 = 86,400,000 ms. Exactly 24 hours passes and one millisecond
        // more is rejected. MILLIS.between compares instants, so bounds with different offsets are
        // measured correctly.
        if(MILLIS.between(startTime, endTime) > 24 * 60 * 60 * 1000) {
            throw new IllegalArgumentException("Choose a time range less than 24 hours to see supporting data.");
        }

        MonitoredDatabase database = getDatabase(databaseId);

        // Final so the lambda at the empty-result step can capture it.
        final List<NormalizedDataDimension> dimensionsToUse;
        if (dimensions.isEmpty()) {
            // no secondary dimensions specified, use default dimensions for this db type
            dimensionsToUse = DimensionsUtils.getDefaultSecondaryDimensions(database);
        } else {
            dimensionsToUse = dimensions;
        }

        // Defaults are checked too, so a default list holding a dimension the type does not
        // support would also be rejected.
        DatabaseType databaseType = database.getDatabaseType();

        // check if any specified secondary dimension is not supported for this database type
        Set<NormalizedDataDimension> unsupportedDimensions = dimensionsToUse.stream()
                .filter(d -> !d.supportsDatabaseType(databaseType))
                .collect(Collectors.toSet());
        // Collecting into a Set names each unsupported dimension once, even if the caller repeats
        // it.
        if (!unsupportedDimensions.isEmpty()) {
            throw new InvalidParameterException("Dimension(s) " + unsupportedDimensions
                    + " are not supported by " + databaseType.getDisplayName());
        }

        SecondaryDimensionsWaitTimeRequest dimensionsRequest = getSecondaryDimensionsRequest(databaseId, sqlHash,
                offsetToDpaZone(startTime), offsetToDpaZone(endTime), dimensionsToUse);
        // A single data-service call fetches all requested dimensions together.
        DataResults waitTimeDataResults = dataServices.getSecondaryDimensionsWaitTimeData(database, dimensionsRequest);

        // With no data at all, the endpoint adds one empty result per dimension, with metadata
        // carrying 0L, so the client still receives one chart per dimension. A repeated dimension
        // yields repeated empty charts.
        if (waitTimeDataResults.isEmpty()) {
            // no data: return an empty series for each requested dimension
            dimensionsToUse.forEach(dimension -> {
                SecondaryDimensionMetadata metadata = new SecondaryDimensionMetadata(dimension.getDataDimension(), 0L);
                waitTimeDataResults.addResult(new DataResult<>(metadata, Collections.emptyList()));
            });
        }

        return buildOkResponse(RestChartDataUtils.getSecondaryDimensionChartData(waitTimeDataResults));
    }

    /**
     * Builds the secondary-dimension request over [startTime, endTime). It uses the configured
     * top-N and the secondary granularity limit rather than the limit used by the top-wait and
     * plan charts.
     */
    private SecondaryDimensionsWaitTimeRequest getSecondaryDimensionsRequest(int databaseId,
                                                                             long sqlHash,
                                                                             ZonedDateTime startTime,
                                                                             ZonedDateTime endTime,
                                                                             List<NormalizedDataDimension> dimensionsToUse) {
        SecondaryDimensionsWaitTimeRequest request = new SecondaryDimensionsWaitTimeRequest(databaseId, new ZonedInterval(startTime, endTime));
        request.setSqlHash(sqlHash);
        request.setDimensions(dimensionsToUse);
        // The parameter is read on every call, so a changed per-database setting applies to the
        // next request.
        int numberOfItemsInTimeseriesCharts = parameterService.getDatabaseParameterValue(databaseId, Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS)
                .getInteger();
        request.setTopN(numberOfItemsInTimeseriesCharts);
        request.setDataGranularityLimit(SECONDARY_DIMENSION_DATA_GRANULARITY_LIMIT);

        return request;
    }

    /**
     * Returns the resolution of data points (in milliseconds), given specified date-time range.
     */
    @GetMapping("/resolution")
    public ResponseEntity<RestResponse<Long>> dataResolution(@PathVariable("databaseId") int databaseId,
                                                             @ApiParam(value="Inclusive start time of the interval.", example="2018-10-20T09:12:00+02:00")
                                                             @RequestParam(value = "startTime")
                                                             @DateTimeFormat(iso = DATE_TIME) OffsetDateTime startTime,
                                                             @ApiParam(value="Exclusive end time of the interval.", example="2018-11-20T09:42:00+02:00")
                                                             @RequestParam(value = "endTime")
                                                             @DateTimeFormat(iso = DATE_TIME) OffsetDateTime endTime)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The sqlHash path segment is not bound here, so the result depends only on the database
        // and the range.
        preventUserManagerAccess("Get data resolution");

        if (!isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }

        MonitoredDatabase database = getDatabase(databaseId);

        // The resolution comes from the database's available wait-time data ranges, using the same
        // granularity limit and SUPPORTED_GRANULARITIES as the top-wait and plan requests. The
        // chosen interval is returned as its length in milliseconds.
        long resolution = HybridDataUtils.getResultingReturnGranularity(offsetToDpaZone(startTime), offsetToDpaZone(endTime),
                getWaitTimeDataRanges(database), DIMENSION_DATA_GRANULARITY_LIMIT, database.getId().toString(),
                SUPPORTED_GRANULARITIES).getIntervalInMillis();

        return buildOkResponse(resolution);
    }

    /**
     * Builds a request with SQL as the primary dimension and the given dimension as the breakdown.
     * The top-N comes from the per-database parameter, read on each call.
     */
    private WaitTimeRequest getWaitTimeRequest(int databaseId, long sqlHash, ZonedDateTime startTime,
                                               ZonedDateTime endTime, NormalizedDataDimension dimension, boolean computeTotalWaitTime) {
        int numberOfItemsInTimeseriesCharts = parameterService.getDatabaseParameterValue(databaseId, Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS)
                .getInteger();
        return RestChartDataUtils.getWaitTimeRequest(databaseId, sqlHash, startTime, endTime, SQL, dimension,
                DIMENSION_DATA_GRANULARITY_LIMIT, SUPPORTED_GRANULARITIES, numberOfItemsInTimeseriesCharts, computeTotalWaitTime);
    }

    /**
     * The third argument is the inverse of computeTotalWaitTime: top-wait requests (true) pass
     * false, and plan requests (false) pass true.
     */
    private ChartDataDTO getWaitChartData(MonitoredDatabase database, WaitTimeRequest request, String dimensionName) {
        return RestChartDataUtils.getChartData(dataServices.getWaitTimeData(database, request), dimensionName, !request.isComputeTotalWaitTime());
    }

    /**
     * Labels the chart with the secondary dimension's description when the request has one,
     * otherwise with the primary dimension's description.
     */
    private String getDimensionName(WaitTimeRequest request) {
        return (request.getSecondaryDimension() == null ? request.getDimension().getDataDimension().getDescription() : request.getSecondaryDimension().getDataDimension().getDescription());
    }
}
