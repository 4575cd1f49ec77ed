/*
 * Serves SQL statistic data for charts: one endpoint lists the statistic types available for a
 * database, and the other returns time series for one statement hash over a time interval. The
 * data endpoint validates the range, maps the requested ids to SQLStatisticType, builds a
 * StatsRequest limited to ten-minute, hourly and daily granularity, and asks DataServices for the
 * data. Each returned record becomes a ChartDataPointDTO, and the results are grouped per
 * statistic id into ChartDataDTO objects holding a primary series and, when present, a
 * per-execution derived series.
 */
package com.zaltadex.iwc.rest.internal.sqlstats;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.metadata.Metadata;
import com.zaltadex.iwc.data.services.metadata.StatsMetadata;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.ChartDataUtils;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataPointDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartMetaDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartSeriesDTO;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.sqlstats.domain.StatisticDTO;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases/{databaseId}")
@Api(tags = "SQL Stats Controller", description = " ")
public class SqlStatsController extends DatabaseRestController {

    /**
     * Only these slice sizes may be chosen for the returned data; the array is passed to every
     * StatsRequest.
     */
    private static final TimeSliceInterval SUPPORTED_GRANULARITIES[] = {TimeSliceInterval.TEN_MINUTES,
            TimeSliceInterval.ONE_HOUR, TimeSliceInterval.ONE_DAY};
    /**
     * Converts each record to a chart point of its time and value; the metadata argument is unused
     * and the Optional is never empty.
     */
    private final BiFunction<Metadata, Record, Optional<ChartDataPointDTO>> getMappingToChartDataPoints = (metadata, record) -> Optional
            .of(new ChartDataPointDTO(record.getTime(), record.getValue()));
    /**
     * Source of the statistic data; only the data endpoint uses it.
     */
    private final DataServices dataServices;

    @Autowired
    public SqlStatsController(@Qualifier("dataServices") DataServices dataServices) {
        this.dataServices = dataServices;
    }

    /**
     * Lists the statistic types that SQLStatisticType.getTypes reports for this database, sorted
     * by their natural order and reduced to name and id.
     */
    @GetMapping("/sql-stats/types")
    public ResponseEntity<RestResponse<List<StatisticDTO>>> getSqlStatsTypes(
            @PathVariable("databaseId") int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get SQL stats types");
        return buildOkResponse(Arrays.stream(SQLStatisticType.getTypes(getDatabase(databaseId)))
                                     .sorted()
                                     .map(type -> new StatisticDTO(type.getName(),
                                                                   type.getId()))
                                     .collect(Collectors.toList()));
    }

    @GetMapping("/sql-hashes/{sqlHash}/sql-stats/data")
    public ResponseEntity<RestResponse<Map<Integer, ChartDataDTO>>> getSqlStats(
            @PathVariable("databaseId") int databaseId,
            @PathVariable("sqlHash") long sqlHash,
            @ApiParam(value = "Inclusive start time of the interval.",
                      example = "2018-10-20T09:12:00+02:00")
            @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime startTime,
            @ApiParam(value = "Exclusive end time of the interval.",
                      example = "2018-11-20T09:42:00+02:00")
            @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) OffsetDateTime endTime,
            @RequestParam(value = "statIds", required = false, defaultValue = "") List<Integer> statIds)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get SQL stats");
        // The range is checked before the empty-ids shortcut, so a bad range fails even when no
        // statistics are requested.
        if (!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }
        // No ids means an empty map and no call to the data services.
        if (statIds.isEmpty()) {
            return buildOkResponse(new HashMap<>());
        }
        // Duplicates stay in this list, which drives the chart loop, but collapse in the set sent
        // with the request; a repeated id just rebuilds and overwrites the same map entry.
        final List<SQLStatisticType> types = statIds.stream()
                                                    .map(SQLStatisticType::fromInt)
                                                    .collect(Collectors.toList());
        final StatsRequest statsRequest = getStatsRequest(databaseId,
                                                          startTime,
                                                          endTime,
                                                          sqlHash,
                                                          new HashSet<>(types));
        // Records are mapped to chart points by the data layer before grouping, so
        // getStatsChartData only sees ChartDataPointDTO datasets.
        return buildOkResponse(getStatsChartData(types,
                                                 dataServices.getStatsData(getDatabase(databaseId), statsRequest)
                                                             .toResult(getMappingToChartDataPoints)
                                                             .getResults()));
    }

    /**
     * Groups results by requested type into one ChartDataDTO per type id. It needs at least one
     * result, since the granularity weight is read from the first result's metadata and applied to
     * every chart. A type with neither a primary nor a derived result gets no map entry.
     */
    private Map<Integer, ChartDataDTO> getStatsChartData(List<SQLStatisticType> statIds,
                                                         List<DataResult<ChartDataPointDTO>> results) {
        Map<Integer, ChartDataDTO> chartDataMap = new HashMap<>();
        final long granularityInterval = ((StatsMetadata) results.get(0).getMetadata()).getWeight();
        for (final SQLStatisticType statId : statIds) {
            ChartDataDTO chartData = new ChartDataDTO();
            Optional<DataResult<ChartDataPointDTO>> primaryStat = getStatistic(results, statId, false);
            Optional<DataResult<ChartDataPointDTO>> derivedPrimary = getStatistic(results, statId, true);
            // The primary series is added before the derived one, so it comes first in the chart's
            // series.
            primaryStat.ifPresent(result -> chartData.addSeries(buildStatsChartSeries(result)));
            derivedPrimary.ifPresent(result -> chartData.addSeries(buildStatsChartSeries(result)));
            if (CollectionUtils.isNotEmpty(chartData.getSeries())) {
                ChartMetaDataDTO metaData = new ChartMetaDataDTO();
                metaData.setTitle("Statistics");
                metaData.setGranularityInterval(granularityInterval);
                chartData.setMetaData(metaData);
                chartDataMap.put(statId.getId(), chartData);
            }
        }
        return chartDataMap;
    }

    /**
     * Returns the first result whose metadata has the given type and whose secondary flag equals
     * derivedPrimary: false picks the primary statistic, true the per-execution one.
     */
    private Optional<DataResult<ChartDataPointDTO>> getStatistic(
            List<DataResult<ChartDataPointDTO>> results,
            SQLStatisticType statId,
            boolean derivedPrimary) {
        return results.stream()
                      .filter(res -> {
                          StatsMetadata metaData = (StatsMetadata) res.getMetadata();
                          return metaData.getStatisticType().equals(statId) &&
                                  metaData.isSecondaryStatistic() == derivedPrimary;
                      }).findFirst();
    }

    /**
     * Builds one series from a result: derived series get index 1 and primary series index 0, and
     * the series name also serves as the Y label and the unit type.
     */
    private ChartSeriesDTO buildStatsChartSeries(DataResult<ChartDataPointDTO> result) {
        final List<ChartDataPointDTO> dataPoints = result.getDataset();
        StatsMetadata metaData = (StatsMetadata) result.getMetadata();
        final String yAxisUnit = metaData.getStatisticType().getName();
        String seriesName = yAxisUnit;
        // Stays null for every series except the derived EXECUTIONS one.
        String unitLabel = null;
        // Special handling for derived (per execution) statistics
        if (metaData.isSecondaryStatistic()) {
            final SQLStatisticType type = metaData.getStatisticType();
            // The derived EXECUTIONS series is treated as seconds, titled "Wait Time per
            // Execution" and given a unit label. Other derived types keep their name with " per
            // Execution" added; for example, a type named "Reads" becomes "Reads per Execution".
            if (SQLStatisticType.EXECUTIONS.equals(type)) {
                // An empty dataset gives a maximum of 0, so the unit is chosen for zero.
                final double max = dataPoints.stream().mapToDouble(ChartDataPointDTO::getValue).max().orElse(0);
                final TimeUnit bestUnit = (TimeUnit) TimeUnit.SECONDS.getBestFitUnit(max);
                seriesName = "Wait Time per Execution";
                unitLabel = bestUnit.getUnitLabel();
                // Units are converted for the derived statistic only!
                if (bestUnit != TimeUnit.SECONDS) {
                    ChartDataUtils.rescaleDataPoints(dataPoints, bestUnit);
                }
            } else {
                seriesName += " per Execution";
            }
        }
        ChartSeriesDTO seriesDTO = new ChartSeriesDTO(metaData.isSecondaryStatistic() ? 1 : 0,
                                                      seriesName);
        seriesDTO.setXLabel("Time Period");
        seriesDTO.setYLabel(seriesName);
        seriesDTO.addDataPoints(dataPoints);
        seriesDTO.setUnitType(seriesName);
        seriesDTO.setUnitLabel(unitLabel);
        return seriesDTO;
    }

    private StatsRequest getStatsRequest(int databaseId,
                                         OffsetDateTime startTime,
                                         OffsetDateTime endTime,
                                         long sqlHash,
                                         Set<SQLStatisticType> types) {
        // Both ends are converted with offsetToDpaZone so the interval is built from zoned times,
        // with the start inclusive and the end exclusive as the endpoint's parameter docs state.
        ZonedInterval zonedInterval = new ZonedInterval(DateTimeUtils.offsetToDpaZone(startTime),
                                                        DateTimeUtils.offsetToDpaZone(endTime));
        final StatsRequest request = new StatsRequest(databaseId, zonedInterval);
        // Besides the hash, the types and the granularities, the request uses the dimension-data
        // granularity limit.
        return request.setSqlHash(sqlHash)
                      .setDataGranularityLimit(DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT)
                      .setSqlStatisticTypes(types)
                      .setSupportedGranularities(SUPPORTED_GRANULARITIES);
    }

}
