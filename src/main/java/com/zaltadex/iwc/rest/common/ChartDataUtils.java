/*
 * Stateless helpers that convert chart values, taken to be in seconds, into another data unit in
 * place.
 */
package com.zaltadex.iwc.rest.common;

import com.zaltadex.iwc.data.units.DataUnit;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataPointDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartSeriesDTO;

import java.util.List;

/**
 * Helper methods for working with chart data
 */
public final class ChartDataUtils {
    private ChartDataUtils() {
    }

    /**
     * Applies the conversion to the points of each series; the series list itself is not changed.
     */
    public static void rescaleSeries(List<ChartSeriesDTO> chartSeries, DataUnit dataUnit) {
        chartSeries.forEach( series -> rescaleDataPoints(series.getDataPoints(), dataUnit) );
    }

    /**
     * Mutates each point: its value is always converted, while the total wait and the additional
     * value are converted only when they are non-null, so missing figures stay missing.
     */
    public static void rescaleDataPoints(List<ChartDataPointDTO> chartDataPoints, DataUnit dataUnit) {
        chartDataPoints.forEach( point -> {
            // SECONDS is the source unit, so values must be in seconds before this call; calling
            // it twice converts them twice.
            point.setValue( TimeUnit.SECONDS.convertValue(dataUnit, point.getValue()) );
            if (point.getTotalWaitPerTimePeriod()!= null) {
                point.setTotalWaitPerTimePeriod( TimeUnit.SECONDS.convertValue(dataUnit, point.getTotalWaitPerTimePeriod()) );
            }
            if (point.getAdditionalValue() != null) {
                point.setAdditionalValue( TimeUnit.SECONDS.convertValue(dataUnit, point.getAdditionalValue()) );
            }
        } );
    }

}
