/*
 * Builds chart data for the DETAIL chart family by copying a data set's categories, series,
 * values, totals and point details into a DataDimensionChartData. When the category dimension is
 * TIMESLICE, it can first fill gaps with empty time buckets, and it then replaces each category
 * with a formatted time label. After that it chooses a default title, value axis label and click
 * actions for markers, category labels and legend items. Finally it stores formatted value strings
 * computed from the possibly extended arrays, with addDrillDownAction deciding whether drill-down
 * may be offered.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartOrientation;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.ChartUtils;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.units.TimeUnit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getSupportedChartFamily reports DETAIL, which is the key DataDimensionChartDataProviderFactory
 * stores this provider under when it is in the provider list.
 */
public class DetailChartDataProvider implements DataDimensionChartDataProvider
{
    private static final Logger LOGGER = LoggerFactory.getLogger( DetailChartDataProvider.class);

    public DataDimensionChartFamily getSupportedChartFamily()
    {
        return DataDimensionChartFamily.DETAIL;
    }

    /**
     * Always returns false here, and getChartData does not call it.
     */
    boolean categoryIsDate()
    {
        return false;
    }

    /**
     * Returns null when the data set holds no data, so callers must handle a null result.
     * Otherwise baseProperties must be a DetailChartProperties, or the cast below throws
     * ClassCastException.
     */
    public DataDimensionChartData getChartData( DataDimensionChartProperties baseProperties, DataDimensionDataSet dataSet)
    {
        if ( !dataSet.containsData())
        {
            LOGGER.debug( "No data returned for chart");

            return null;
        }

        LOGGER.debug( "Processing trend data for chart creation");

        DetailChartProperties chartProperties = (DetailChartProperties) baseProperties;
        DataDimension categoryDimension = chartProperties.getCategoryDimension();
        DataDimension seriesDimension = chartProperties.getSeriesDimension();
        // These locals may be replaced by longer, gap-filled arrays in the TIMESLICE branch, and
        // everything after that branch reads the locals, so totals and formatted values line up
        // with the extended categories.
        String[] categories = dataSet.getCategories();
        String[] categoryIds = dataSet.getCategoryIds();
        String[] series = dataSet.getSeries();
        String[] seriesIds = dataSet.getSeriesIds();
        Float[][] values = dataSet.getDataValues();
        DataPointDetails[][] dataPointDetails = dataSet.getDataPointDetails();
        float[] categoryTotals = dataSet.getCategoryTotals();
        float[] seriesTotals = dataSet.getSeriesTotals();
        // Both stay null unless the category dimension is TIMESLICE, in which case the setters for
        // them further down are skipped.
        String[] toolTipCategories = null;
        String[] shortCategories = null;
        
        // If this is a timeslice chart, ensure all timeslice category buckets will be displayed even in the case where there were no values returned for any individual timeslice
        
        if ( categoryDimension == DataDimension.TIMESLICE)
        {
            TimeSliceInterval interval = chartProperties.getInterval();
            long millisecondsPerInterval = interval.getIntervalInMillis();
            boolean chartOrderInvertedFromDataOrder = chartProperties.getInvertPrimaryDimensionOrder();
            // Calculate the chart buckets using the time slice interval
            long endTimeInMilliseconds = interval.getTimeSliceStart( chartProperties.getEndTime());
            // Holds the end of the requested range rounded up to a slice boundary: the end time
            // itself when it already lies on a boundary, otherwise the end of the slice that
            // contains it.
            long endTimeInSeconds;
            // Set when either end of the requested range falls inside a slice; for intervals of an
            // hour or more it switches labels to the long format.
            boolean isPartialInterval = false;

            if ( endTimeInMilliseconds == chartProperties.getEndTime())
            {
                endTimeInSeconds = endTimeInMilliseconds;
            }
            else
            {
                isPartialInterval = true;
                endTimeInSeconds =  interval.getTimeSliceEnd( chartProperties.getEndTime());
            }

            long startTimeInMilliseconds = interval.getTimeSliceStart( chartProperties.getStartTime());

            if ( startTimeInMilliseconds != chartProperties.getStartTime())
            {
                isPartialInterval = true;
            }
            // When enabled, empty buckets are inserted so that the category axis covers every
            // slice in the range, even where the data set returned nothing for a slice.
            boolean showAllTimeslices = chartProperties.getShowAllTimeslices();
            
            if ( showAllTimeslices)
            {
                long minutesOfRealTimeData = chartProperties.getMinutesOfRealTimeData();
                long lastPossibleRealTimeChartCategory;
                
                // If we're realtime, use the real interval
                if ( minutesOfRealTimeData > 0)
                {
                    // In real-time mode the span is the real-time window, so 15 minutes gives
                    // 900000 ms regardless of the requested start and end.
                    lastPossibleRealTimeChartCategory = minutesOfRealTimeData * 60000L;
                }
                else
                {
                    // Otherwise the span is the requested range aligned outward to slice
                    // boundaries.
                    lastPossibleRealTimeChartCategory = endTimeInSeconds - startTimeInMilliseconds;
                }

                long lastPossibleCategory;
                
                // Category ids are millisecond offsets from the aligned start. In inverted order
                // they run upward from 0 and stop at span minus one interval; otherwise they run
                // downward from that bucket and stop at 0.
                if ( chartOrderInvertedFromDataOrder)
                {
                    lastPossibleCategory = lastPossibleRealTimeChartCategory - interval.getIntervalInMillis();
                }
                else
                {
                    lastPossibleCategory = 0;
                }
                
                List extendedCategoryIds = new ArrayList();
                List extendedCategories = new ArrayList();
                List extendedCategoryTotals = new ArrayList();
                // For each extended position, this holds the column of the original arrays it came
                // from, or null for an inserted empty bucket.
                List dataIndex = new ArrayList();
                int multiplier;
                
                // A multiplier of +1 walks forward through offsets for inverted order and -1 walks
                // backward otherwise, matching the direction of the data's category ids.
                if ( chartOrderInvertedFromDataOrder)
                {
                    multiplier = 1;
                }
                else
                {
                    multiplier = -1;
                }

                long millisecondDeltaForEachInterval = multiplier * millisecondsPerInterval;
                long secondDeltaForEachInterval = multiplier * interval.getIntervalInSeconds();
                long chartCategoryMilliseconds;
                long chartCategorySeconds;
                
                // This is the expected offset of the next bucket, starting at the first bucket in
                // the data's order.
                if ( chartOrderInvertedFromDataOrder)
                {
                    chartCategoryMilliseconds = 0;
                    chartCategorySeconds = 0;
                }
                else
                {
                    chartCategoryMilliseconds = lastPossibleRealTimeChartCategory - interval.getIntervalInMillis();
                    chartCategorySeconds = chartCategoryMilliseconds / 1000L;
                }

                // Example with inverted order, a 60000 ms interval, a 300000 ms span and ids 60000
                // and 180000: bucket 0 is inserted before the first id and 120000 before the
                // second, then 240000 is padded after, giving offsets 0,60000,120000,180000,240000
                // with dataIndex null,0,null,1,null.
                for ( int i = 0; i < categoryIds.length; i++)
                {
                    long dataCategoryInMilliseconds = Long.parseLong( categoryIds[ i]);

                    // Inserts empty buckets while the data id lies beyond the expected offset in
                    // the walking direction. The inserted label is only a placeholder, because
                    // every category is relabelled in the formatting loop below.
                    while ( ( chartOrderInvertedFromDataOrder && ( dataCategoryInMilliseconds > chartCategoryMilliseconds)) || 
                            ( !chartOrderInvertedFromDataOrder && ( dataCategoryInMilliseconds < chartCategoryMilliseconds)))
                    {
                        extendedCategoryIds.add( String.valueOf( chartCategoryMilliseconds));
                        extendedCategories.add( String.valueOf( chartCategorySeconds));
                        extendedCategoryTotals.add( null);
                        dataIndex.add( null);
                        chartCategoryMilliseconds += millisecondDeltaForEachInterval;
                        chartCategorySeconds += secondDeltaForEachInterval;
                    }
                    
                    // Now add the next legitimate data category
                    extendedCategories.add( categories[ i]);
                    extendedCategoryIds.add( categoryIds[ i]);
                    extendedCategoryTotals.add( categoryTotals[ i]);
                    dataIndex.add( i);
                    chartCategoryMilliseconds += millisecondDeltaForEachInterval;
                    chartCategorySeconds += secondDeltaForEachInterval;
                }
                
                // Finally, pad out any remaining possible categories with empty values
                while ( (  chartOrderInvertedFromDataOrder && ( chartCategoryMilliseconds <= lastPossibleCategory)) || 
                        ( !chartOrderInvertedFromDataOrder && ( chartCategoryMilliseconds >= lastPossibleCategory)))
                {
                    extendedCategoryIds.add( String.valueOf( chartCategoryMilliseconds));
                    extendedCategories.add( String.valueOf( chartCategorySeconds));
                    extendedCategoryTotals.add( null);
                    dataIndex.add( null);
                    chartCategoryMilliseconds += millisecondDeltaForEachInterval;
                    chartCategorySeconds += secondDeltaForEachInterval;
                }
    
                // Now, rebuild our legitimate data values array with the extended categories
                int newCategorySize = extendedCategories.size();
                int seriesSize = series.length;
                // Values are indexed [series][category]; each extended column copies the original
                // column named by dataIndex, or stays null for an empty bucket.
                Float[][] extendedValues = new Float[ seriesSize][ newCategorySize];
                DataPointDetails[][] extendedDataPointDetails = new DataPointDetails[ seriesSize][ newCategorySize];
                
                for ( int i = 0; i < seriesSize; i++)
                {
                    for ( int j = 0; j < newCategorySize; j++)
                    {
                        Float floatValue;
                        DataPointDetails details;
                        Integer index = (Integer) dataIndex.get( j);
                        
                        if ( index == null)
                        {
                            floatValue = null;
                            details = null;
                        }
                        else
                        {
                            floatValue = values[ i][ index];
                            details = dataPointDetails[ i][ index];
                        }
                        
                        extendedValues[ i][ j] = floatValue;
                        extendedDataPointDetails[ i][ j] = details;
                    }
                }
    
                values = extendedValues;
                dataPointDetails = extendedDataPointDetails;
                
                // Extended categories have been built.  Now, update the arrays representing the categories.
                categories = new String[ extendedCategories.size()];
                categoryIds = new String[ extendedCategories.size()];
                // Empty buckets get a total of 0 because a primitive float array cannot hold null,
                // while their values and point details stay null.
                categoryTotals = new float[ extendedCategories.size()];
                
                for ( int i = 0; i < categories.length; i++)
                {
                    categories[ i] = (String) extendedCategories.get( i);
                    categoryIds[ i] = (String) extendedCategoryIds.get( i);
                    Float floatValue = (Float) extendedCategoryTotals.get( i);
                    
                    if ( floatValue == null)
                    {
                        categoryTotals[ i] = 0;
                    }
                    else
                    {
                        categoryTotals[ i] = floatValue.floatValue();
                    }
                }
            }

            // Convert categories to timeslices
            
            shortCategories = new String[ categories.length];
            toolTipCategories = new String[ categories.length];

            SimpleDateFormat abbreviatedDateFormat = null;
            SimpleDateFormat shortCategoryDateFormat = null;
            SimpleDateFormat regularCategoryDateFormat;
            SimpleDateFormat toolTipDateFormat;
            SimpleDateFormat shortHourDayDateFormat = DateFormatFactory.getShortHourDayFormat();

            // Slices under a minute use the second format for all three labels. From one minute up
            // to under an hour, the regular label is long and the short label uses minutes. An
            // hour or more uses the hour format unless the range has a partial slice.
            if ( interval.isIntervalUnderOneMinute())
            {
                // Under one minute?  Just display the second
                regularCategoryDateFormat = DateFormatFactory.getShortTimeSliceSecondFormat();
                shortCategoryDateFormat = regularCategoryDateFormat;
                toolTipDateFormat = regularCategoryDateFormat;
            }
            else
            {
                toolTipDateFormat = DateFormatFactory.getLongTimeSliceFormat();
                
                if ( interval.isIntervalAtLeastOneHour())
                {
                    // At least one hour?  Just display the hour, unless the range covers a partial interval.
                    if ( isPartialInterval)
                    {
                        regularCategoryDateFormat = DateFormatFactory.getLongTimeSliceFormat();
                    }
                    else
                    {
                        regularCategoryDateFormat = DateFormatFactory.getShortTimeSliceHourFormat();
                    }
                    shortCategoryDateFormat = regularCategoryDateFormat;
                }
                else
                {
                    // At least one minute?  Display the minute.  (Seconds have been handled above).
                    regularCategoryDateFormat = DateFormatFactory.getLongTimeSliceFormat();
                    shortCategoryDateFormat = DateFormatFactory.getShortTimeSliceMinuteFormat();
                }
            }

            long chartStartTime = startTimeInMilliseconds;

            // Check if the data represents a period longer than a day.  If so, add the day in as an additional part of the chart labels
            boolean displayDate = Math.abs( Long.parseLong( categoryIds[ 0]) - Long.parseLong( categoryIds[ categoryIds.length -1])) + millisecondsPerInterval > 86400000L;
            
            if ( displayDate)
            {
                abbreviatedDateFormat = DateFormatFactory.getShortDayFormat();
            }

            for ( int i = 0; i < categories.length; i++)
            {
                // Calculate the start time of this category.  We are relying on the ordering of the data to match the ordering of the returned category id, which is the start time offset from the start of the result set.
                long timeSliceStart = chartStartTime + Long.parseLong( categoryIds[ i]);

                // Add on the interval to calculate the end time of this category
                long timeSliceEnd = timeSliceStart + millisecondsPerInterval;

                // Index 0 is the chronologically first slice in inverted order, otherwise the last
                // index is. isLastCategory is only tested when this is not the first category, so
                // a lone category is clamped only at its start.
                boolean isFirstCategory = ( i == 0) && chartOrderInvertedFromDataOrder || ( i == categories.length - 1) && !chartOrderInvertedFromDataOrder;
                boolean isLastCategory = false;
                
                if ( !isFirstCategory)
                {
                    isLastCategory = ( i == 0) && !chartOrderInvertedFromDataOrder || ( i == categories.length - 1) && chartOrderInvertedFromDataOrder;
                }                    

                if ( isFirstCategory)
                {
                    if ( timeSliceStart < chartProperties.getStartTime())
                    {
                        timeSliceStart = chartProperties.getStartTime();
                    }
                }
                
                if ( isLastCategory)
                {
                    // With unpublished data included, the last slice ends no later than the
                    // current clock time; otherwise it ends no later than the requested end.
                    if ( chartProperties.getIncludeUnpublishedData())
                    {
                        long now = System.currentTimeMillis();
                        
                        if ( timeSliceEnd > now)
                        {
                            timeSliceEnd = now;
                        }
                    }
                    else
                    {
                        if ( timeSliceEnd > chartProperties.getEndTime())
                        {
                            timeSliceEnd = chartProperties.getEndTime();
                        }
                    }
                }

                Date sliceStartDate = new Date( timeSliceStart);
                Date sliceEndDate = new Date( timeSliceEnd);
                
                // If we're using short labels, we base the label off just the start of the time slice.
                
                if ( chartProperties.getUseShortTimesliceLabels())
                {
                    categories[ i] = regularCategoryDateFormat.format( sliceStartDate);
                }
                else
                {
                    // Durations are always displayed as ranges.  For example, "3:00:00 to 3:30:00"
                    if ( interval.getIntervalInSeconds() > 1)
                    {
                        categories[ i] = regularCategoryDateFormat.format( sliceStartDate) + " to " + regularCategoryDateFormat.format( sliceEndDate);
                    }
                    else
                    {
                        categories[ i] = regularCategoryDateFormat.format( sliceStartDate);
                    }
                }

                // If we're displaying date, then prefix the day to the start of the time slice
                
                if ( displayDate && abbreviatedDateFormat != null)
                {
                    categories[ i] = abbreviatedDateFormat.format( sliceStartDate) + " " + categories[ i];
                }

                // Short and tooltip labels are always ranges, whatever the short-label setting;
                // the tooltip also prefixes the start's hour-day text.
                shortCategories[ i] = shortCategoryDateFormat.format( sliceStartDate) + "-" + shortCategoryDateFormat.format( sliceEndDate);
                toolTipCategories[ i] = shortHourDayDateFormat.format( sliceStartDate) + " " + toolTipDateFormat.format( sliceStartDate) + "-" + toolTipDateFormat.format( sliceEndDate);
                LOGGER.debug( "Creating chart category for timeslice {}", categories[ i]);
            }
        }

        DataDimensionChartData chartData = new DataDimensionChartData( chartProperties);
        
        chartData.setCategories( categories);

        if ( shortCategories != null)
        {
            chartData.setShortCategories( shortCategories);
        }
        
        if ( toolTipCategories != null)
        {
            chartData.setToolTipCategories( toolTipCategories);
        }
        
        chartData.setCategoryIds( categoryIds);
        chartData.setCategoryTotals( categoryTotals);
        chartData.setSeriesIds( seriesIds);
        chartData.setSeries( series);
        chartData.setSeriesTotals( seriesTotals);
        chartData.setValues( values);
        chartData.setDataPointDetails( dataPointDetails);

        // Add chart labels if they have not been set
        ChartAttributes chartAttributes = chartData.getChartAttributes();

        // Generates a title on chartProperties only when the current one has no text, and then
        // marks the title as system generated.
        if ( !chartAttributes.getChartTitle().containsText())
        {
            // The chart title may have already been set by now, if so use it.  Otherwise, add a generated one.
            ChartTitleBuilder.addTitle( chartProperties);
            chartProperties.setTitleIsSystemGenerated( true);
        }

        if ( chartAttributes.getValueAxisLabel( 0) == null)
        {
            // The value axis label may have already been set by now, if so use it.  Otherwise, label it in seconds.
            chartAttributes.setValueAxisLabel( 0, "Seconds");
        }

        chartData.setSeriesDescription( seriesDimension.getDescription());
        chartData.setCategoryDescription( categoryDimension.getDescription());
        
        // FILE categories, and TIMESLICE categories on a vertical value axis, may wrap their
        // category labels over two lines.
        if ( ( categoryDimension == DataDimension.FILE) || ( categoryDimension == DataDimension.TIMESLICE && chartAttributes.getValueAxisOrientation() == ChartOrientation.VERTICAL))
        {
            chartData.setMaximumNumberOfCategoryAxisLabelLines( 2);
        }
        
        boolean formatSeriesPercentages = false;

        // With the default marker action, nothing is set for WAIT categories. A blocker chart with
        // WAIT series shows the event description; otherwise drill-down is used when
        // addDrillDownAction allows it. Any non-default action from the properties is passed
        // through unchanged.
        if ( chartProperties.getChartMarkerClickAction() == ChartItemClickAction.DEFAULT_ACTION)
        {
            if ( ( categoryDimension != DataDimension.WAIT))
            {
                if ( chartProperties.isBlockerChart() && seriesDimension == DataDimension.WAIT)
                {
                    chartData.setChartMarkerClickAction( ChartItemClickAction.SHOW_EVENT_DESCRIPTION);
                }
                else if ( addDrillDownAction( chartProperties, chartData))
                {
                    chartData.setChartMarkerClickAction( ChartItemClickAction.DRILLDOWN_TO_CATEGORY);
                }
            }
        }
        else
        {
            chartData.setChartMarkerClickAction( chartProperties.getChartMarkerClickAction());
        }

        // Category labels follow the same pattern, except that blocker charts with SQL categories
        // open SQL properties read-only.
        if ( chartProperties.getCategoryLabelClickAction() == ChartItemClickAction.DEFAULT_ACTION)
        {
            if ( chartProperties.isBlockerChart() && ( categoryDimension == DataDimension.SQL))
            {
                chartData.setCategoryLabelClickAction( ChartItemClickAction.SHOW_SQL_PROPERTIES_READ_ONLY);
            }
            else if ( addDrillDownAction( chartProperties, chartData))
            {
                chartData.setCategoryLabelClickAction( ChartItemClickAction.DRILLDOWN_TO_CATEGORY);
            }
        }
        else
        {
            chartData.setCategoryLabelClickAction( chartProperties.getCategoryLabelClickAction());
        }

        // A hidden legend always gets NO_ACTION. With the default action the series dimension
        // picks the action, and only WAIT series also get formatted series percentages.
        if ( chartAttributes.getShowLegend())
        {
            if ( baseProperties.getLegendItemClickAction() == ChartItemClickAction.DEFAULT_ACTION)
            {
                if ( seriesDimension == DataDimension.WAIT)
                {
                    formatSeriesPercentages = true;
                    chartData.setLegendItemClickAction( ChartItemClickAction.SHOW_EVENT_DESCRIPTION);
                }
                else if ( seriesDimension == DataDimension.SQL)
                {
                    chartData.setLegendItemClickAction( ChartItemClickAction.SHOW_SQL_PROPERTIES_EDITABLE);
                }
                else if ( seriesDimension == DataDimension.PLAN)
                {
                    chartData.setLegendItemClickAction( ChartItemClickAction.SHOW_PLAN_PROPERTIES);
                }
                else
                {
                    chartData.setLegendItemClickAction( ChartItemClickAction.NO_ACTION);
                }
            }
            else
            {
                chartData.setLegendItemClickAction( baseProperties.getLegendItemClickAction());
            }
        }
        else
        {
            chartData.setLegendItemClickAction( ChartItemClickAction.NO_ACTION);
        }

        // Set the formatted values
        chartData.setFormattedValues( ChartUtils.formatWaitTimeValues( values, series.length, categories.length, TimeUnit.SECONDS));
        chartData.setFormattedCategoryTotals( ChartUtils.formatCategoryTotals( categoryTotals));
        chartData.setFormattedCategoryPercentages( ChartUtils.formatCategoryPercentages( values, categoryTotals, series.length, categories.length, TimeUnit.SECONDS));

        if ( formatSeriesPercentages)
        {
            chartData.setFormattedSeriesPercentages( ChartUtils.formatSeriesPercentages( values, seriesTotals, series.length, categories.length, TimeUnit.SECONDS));
        }

        return chartData;
    }

    /**
     * Returns false only when chartData's interval is one second and the chart is a blocking chart
     * or shows deadlock counts; every other case allows drill-down.
     */
    private boolean addDrillDownAction( DetailChartProperties chartProperties, DataDimensionChartData chartData)
    {
        if ( chartData.getTimeSliceInterval() == TimeSliceInterval.ONE_SECOND)
        {
            if ( chartProperties.getBlockingChartFilter().isBlockingChart())
            {
                return false;
            }
            else
            if ( chartProperties.getDataValueType() == DataValueType.DEADLOCK_COUNTS)
            {
                return false;
            }
        }
        
        return true;
    }


}
