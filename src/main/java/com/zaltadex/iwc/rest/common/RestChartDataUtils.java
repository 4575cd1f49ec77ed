package com.zaltadex.iwc.rest.common;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.metadata.Metadata;
import com.zaltadex.iwc.data.services.metadata.SecondaryDimensionMetadata;
import com.zaltadex.iwc.data.services.metadata.WaitTimeMetadata;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataPointDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartMetaDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartSeriesDTO;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a Helper methods that contains all the methods needed to
 * generate the ChartDataDTO object.
 *
 * This is utilized by REST Controllers which serve incoming requests
 * from the UI.
 */
public final class RestChartDataUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger( RestChartDataUtils.class );

    private RestChartDataUtils() {
    }

    /**
     * Convenience method for building a {@link WaitTimeRequest} for retrieving chart data.
     *
     * @param databaseId            The database ID
     * @param sqlHash               The hash representing the sql
     * @param start                 The start of the request interval
     * @param end                   The end of the request interval
     * @param dimension             The dimension by which to split the wait records
     * @param secondaryDimension    The secondary dimension
     * @param dataGranularityLimit  The data granularity
     * @param supportedGranularities The granularities that can be used to aggregate the results
     * @param topN                   The number of dimension values to be returned
     * @param computeTotalWaitTime   a flag for additional total wait calculation
     * @return a configured {@link WaitTimeRequest}
     */
    public static WaitTimeRequest getWaitTimeRequest( int databaseId,
                                                      long sqlHash,
                                                      ZonedDateTime start,
                                                      ZonedDateTime end,
                                                      NormalizedDataDimension dimension,
                                                      NormalizedDataDimension secondaryDimension,
                                                      DataGranularityLimit dataGranularityLimit,
                                                      TimeSliceInterval[] supportedGranularities,
                                                      int topN,
                                                      boolean computeTotalWaitTime) {

        return new WaitTimeRequest( databaseId,
                new ZonedInterval( start,
                        end ) )
                .setSqlHash( sqlHash )
                .setDimension( dimension )
                .setSecondaryDimension( secondaryDimension )
                .setSupportedGranularities( supportedGranularities )
                .setDataGranularityLimit( dataGranularityLimit )
                .setTopN( topN )
                .setComputeTotalWaitTime( computeTotalWaitTime );
    }

    /**
     * Always yields a point. A total wait time of 0 makes the percentage NaN or infinite, and a
     * null total fails on unboxing; setTotalWaitTime must have been called when that matters.
     */
    private static final BiFunction<Metadata, Record, Optional<ChartDataPointDTO>> getMappingToChartDataPoints =
            ( metadata, record ) -> {
                ChartDataPointDTO chartDataPointDTO = new ChartDataPointDTO( record.getTime(), record.getValue());
                if (!Double.isNaN(record.getAdditionalValue()))
                    chartDataPointDTO.setAdditionalValue(record.getAdditionalValue());
                chartDataPointDTO.setTotalWaitPerTimePeriod(record.getTotalWaitTime());
                chartDataPointDTO.setTotalWaitPercentage((record.getValue() / record.getTotalWaitTime()) * 100);
                return Optional.of(chartDataPointDTO);
            };

    /**
     * Copies label, rank and weight from the first record of each group, so every group must hold
     * at least one record; rank and weight are assumed equal across the group.
     */
    private static final BiFunction<String, DataResult<Record>, DataResult<Record>> postProcessing =
            ( String key, DataResult<Record> result ) -> {
                ((WaitTimeMetadata)result.getMetadata())
                        .setId( key )
                        .setWaitTypeName( result.getDataset().get( 0 ).getLabel() )
                        .setRank( result.getDataset().get( 0 ).getRank() )
                        .setWeight( result.getDataset().get( 0  ).getWeight() );
                return result;
            };

    /**
     * Returns the chart data for the top wait records of a given dimension.
     *
     * @param dataResults     The data for the graph, after a rank-filter has been performed.
     * @param dimensionName   The name of the dimension against which to plot.
     * @param computeTotalWaitTime   a flag for additional total wait calculation
     * @return The series chart data.
     */
    public static ChartDataDTO getChartData (DataResult<Record> dataResults, String dimensionName, boolean computeTotalWaitTime) {
        return getChartData (dataResults, dimensionName, "Top " + dimensionName + "s for SQL", computeTotalWaitTime);
    }

    /**
     * Returns the chart data for the top wait records of a given dimension.
     *
     * @param dataResults     The data for the graph, after a rank-filter has been performed.
     * @param dimensionName   The name of the dimension against which to plot.
     * @param yLabel          The label for the chart groups
     * @return The series chart data.
     */
    public static ChartDataDTO getChartData( DataResult<Record> dataResults, String dimensionName, String yLabel ) {
        return getChartData( dataResults, dimensionName, yLabel, false );
    }

    private static ChartDataDTO getChartData( DataResult<Record> dataResults, String dimensionName, String yLabel,
                                              boolean computeTotalWaitTime ) {

        if (computeTotalWaitTime) {
            // Sums values of all records sharing a time, e.g. 3 and 5 at one time give 8, then
            // stores that total on each of those records; this must run before the grouping below
            // so the mapped points see it.
            Map<?, Double> totalWaitTimePerTimePeriod = dataResults.getDataset().stream()
                    .collect(Collectors.toMap(Record::getTime, Record::getValue, Double::sum));
            dataResults.getDataset().forEach(d -> d.setTotalWaitTime(totalWaitTimePerTimePeriod.get(d.getTime())));
        }

        DataResults<ChartDataPointDTO> results = dataResults
                .groupBy( Record::getId, WaitTimeMetadata::new, postProcessing )
                .toResult( getMappingToChartDataPoints );
        ChartDataDTO top5ChartDataDTO = new ChartDataDTO();
        ChartMetaDataDTO chartMetaDataDTO = new ChartMetaDataDTO();
        chartMetaDataDTO.setTitle( dimensionName );
        // Both totals are taken from the ungrouped data.
        double totalWaitTimeForWholeInterval = getTotalWaitTimeForWholeInterval( dataResults );
        chartMetaDataDTO.setChartTotalWaitTime( getTotalChartWaitTimeForWholeInterval( dataResults ) );
        results.getResults().forEach( result -> {
            WaitTimeMetadata metadata = (WaitTimeMetadata) result.getMetadata();
            ChartSeriesDTO seriesDTO = new ChartSeriesDTO((int) metadata.getRank(), metadata.getId(), metadata.getWaitTypeName(),
                    ChartColorProvider.getColor( metadata.getId() ) );
            List<ChartDataPointDTO> chartData = result.getDataset();
            seriesDTO.addDataPoints(chartData);
            seriesDTO.setXLabel("Time Period");
            seriesDTO.setYLabel(yLabel);
            // Share of the whole interval, e.g. 30 of 120 seconds gives 25. A zero total gives NaN
            // or infinity.
            seriesDTO.addStatistic("totalWaitPercentage", chartData.stream().mapToDouble(ChartDataPointDTO::getValue).sum() / totalWaitTimeForWholeInterval * 100);
            seriesDTO.addStatistic("totalWaitTime", totalWaitTimeForWholeInterval);
            top5ChartDataDTO.addSeries(seriesDTO);
            // Each series overwrites this, so the last series' weight wins.
            chartMetaDataDTO.setGranularityInterval( metadata.getWeight() );
        });

        // Null when no series were added, so callers must handle a null result.
        if (top5ChartDataDTO.getSeries() != null) {
            top5ChartDataDTO.setMetaData( chartMetaDataDTO );
            adjustWaitChartData(top5ChartDataDTO);
            return top5ChartDataDTO;
        }
        return null;
    }

    /**
     * Returns the chart data for the top wait records of a given dimension.
     *
     * @param dataResults     The data for the graphs, for each rank values of a dimension.
     * @return The series chart data.
     */
    public static List<ChartDataDTO> getSecondaryDimensionChartData( DataResults<Record> dataResults ) {
        LOGGER.trace("getSecondaryDimensionChartData(dataResults=[{}])", dataResults);

        // for each given inputs -> get one ChartDataDTO
        return dataResults.getResults().stream().map( result -> {
            ChartDataDTO topNChartDataDTO = new ChartDataDTO();
            ChartMetaDataDTO chartMetaDataDTO = new ChartMetaDataDTO();
            SecondaryDimensionMetadata metadata = (SecondaryDimensionMetadata) result.getMetadata();

            String seriesLabel = metadata.getDimension().getDescription();
            chartMetaDataDTO.setTitle(seriesLabel);
            chartMetaDataDTO.setGranularityInterval(metadata.getWeight());
            topNChartDataDTO.setMetaData(chartMetaDataDTO);

            // Returns the chart series of a graph: for each series => one list of DataPoint<ChartPoint>
            double totalWaitTimeForWholeInterval = getTotalWaitTimeForWholeInterval(result);
            List<ChartSeriesDTO> series = getSecondaryDimensionChartSeries(result, seriesLabel, totalWaitTimeForWholeInterval);
            if (!series.isEmpty()) {
                topNChartDataDTO.setSeries(series);
            }
            return topNChartDataDTO;
        } ).peek(RestChartDataUtils::adjustWaitChartData).collect( Collectors.toList() );
    }

    private static List<ChartSeriesDTO> getSecondaryDimensionChartSeries( DataResult<Record> dataResult, String seriesLabel, double totalWaitTime ) {
        // One series per rank, in ascending rank order; id and colour come from the first record
        // of each rank.
        return dataResult.getDataset().stream()
                .collect( Collectors.groupingBy( Record::getRank ) )
                .entrySet().stream()
                .sorted( Comparator.comparingDouble( Map.Entry::getKey ) )
                .map(entry -> {
                    final List<Record> records = entry.getValue();
                    Record record = records.get(0);

                    ChartSeriesDTO chartSeriesDTO = new ChartSeriesDTO((int) record.getRank(), record.getId(),
                            ChartColorProvider.getColor(record.getId()));

                    DataResult<Record> resultFiltered = new DataResult<>( records );
                    List<ChartDataPointDTO> chartData = resultFiltered.toResult( getMappingToChartDataPoints ).getDataset();
                    chartSeriesDTO.addDataPoints( chartData );
                    chartSeriesDTO.setXLabel( "Time Period" );
                    chartSeriesDTO.setYLabel( "Top " + seriesLabel + "s for SQL" );
                    // Percentages are against the total of this chart's data, not of all charts.
                    chartSeriesDTO.addStatistic( "totalWaitPercentage", chartData.stream().mapToDouble( ChartDataPointDTO::getValue ).sum() / totalWaitTime * 100 );
                    return chartSeriesDTO;
                } ).collect( Collectors.toList());
    }

    /**
     * Wait charts get special treatment in that they are displayed in summarized
     * values as opposed to instantaneous averages like most of the other charts.
     * Furthermore, they are users as part of a stack chart where axis showing the
     * wait-time values are shared as part of a group of charts.
     *
     * This method will fix the values and labels of a wait chart data in order for
     * it to be properly rendered to the user. Specifically, it will upscale the values
     * of the wait series and change the label values accordingly to the upscale.
     *
     * IMPORTANT: this method will drag the Y axis of the various ChartSeriesDTO based on
     * the max value of the largest ChartSeriesDTO. However, this is not the desired result
     * for the charts related to the Multi Dimension page. This is because only the data points
     * of a current rank will be processed, hence going over all ChartSeriesDTO is irrelevant.
     *
     * It should be acceptable for the Ranked dimension charts as all the charts are aggregated
     * into a single big ChartSeriesDTO, so all data points for all dimension values are processed.
     *
     */
    private static void adjustWaitChartData(ChartDataDTO chartData) {
        // Nothing to scale when there is no series.
        if (chartData == null || chartData.getSeries() == null || chartData.getSeries().isEmpty()) {
            return;
        }
        List<ChartSeriesDTO> seriesList = chartData.getSeries();

        // Ensure the series are sorted
        seriesList.sort( Comparator.comparing( ChartSeriesDTO::getOrder ) );

        // Calculate max of the values summed per time period
        double maxValue = Collections.max(
                seriesList.stream()
                        .map( ChartSeriesDTO::getDataPoints )
                        .flatMap( List::stream )
                        .collect(Collectors.toList())
                        .stream().collect( Collectors.groupingBy( ChartDataPointDTO::getTime,
                                Collectors.summingDouble( ChartDataPointDTO::getValue ) ) ).values());

        // Best fit comes from the largest stacked total per time, so all series share one unit and
        // one axis.
        TimeUnit timeUnit = (TimeUnit) TimeUnit.SECONDS.getBestFitUnit(maxValue);

        // Set the unit labels
        seriesList.forEach( series -> {
            series.setUnitLabel( timeUnit.getUnitLabel());
            series.setUnitType( timeUnit.getUnitLabel() );
        });

        // No rescaling required
        if (timeUnit == TimeUnit.SECONDS) {
            return;
        }

        // Rescale to best fit unit
        ChartDataUtils.rescaleSeries(seriesList, timeUnit);
    }

    /**
     * This method will return the total wait time for the whole interval,
     * based on the granularity that was computed for the results.
     *
     * this method will use a middle step to get the wait time per time period,
     * required to properly calculate the percentage per time period
     *
     * @param dataResult  The Data for the graphs
     * @return The total wait time for the given interval
     */
    @VisibleForTesting
     static double getTotalWaitTimeForWholeInterval(DataResult<Record> dataResult) {
        // Keeps one total per time period, since every record at a time carries the same total
        // from the earlier summing; the first seen is used. A null total fails when unboxed.
        return dataResult.getDataset().stream()
                .collect(Collectors.toMap(Record::getTime, Record::getTotalWaitTime, (d1, d2) -> d1))
                .values().stream().mapToDouble(d -> d).sum();
    }

    /**
     * This method will return the total wait time for the whole interval
     * by summing the values of all records.
     *
     * @param dataResults  The Data for the graphs
     * @return The total wait time for the given interval
     */
    @VisibleForTesting
    static double getTotalChartWaitTimeForWholeInterval(DataResult<Record> dataResults) {
        // Sums raw values across all records and all times, unlike the per-period totals above.
        return dataResults.getDataset().stream().mapToDouble(Record::getValue).sum();
    }


}
