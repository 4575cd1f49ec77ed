package com.zaltadex.iwc.data;

import com.zaltadex.iwc.data.cache.dao.xml.DataSetDigest;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventCollection;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DataDimensionDataSet is the object used to provide chart data for all
 * charts.  It encapsulates all axis configurations, series, and data-values.
 */
public class DataDimensionDataSet
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DataDimensionDataSet.class);

    private final Map<String,ChartSeriesData> seriesData = new HashMap<>();

    private DataDimension primaryDimension;
    private DataDimension secondaryDimension;

    String[] categoryIds; // category IDs (DataDimension ID or Timestamp) rather than category names
    String[] categories;
    String[] seriesIds; // series IDs (DataDimension ID or Timestamp) rather than series name
    String[] series;
    Float[][] values;
    DataPointDetails[][] details;
    float[] categoryTotals;
    float[] seriesTotals;
    float totalTime;

    String baseLineDescription = "";
    float baseLineValue = 0;

    private List<IgniteSecondaryDataSet> secondaryDataSets = new ArrayList<>();

    // fields used for processing data
    private List<String> categoryList = new ArrayList<>();
    private List<String> categoryIdList = new ArrayList<>();
    private CustomEventCollection eventCollection;
    private boolean dataSetProcessed;
    private SimpleDateFormat sdf = null;

    /**
     * Creates a new {@link DataDimensionDataSet} that will be used to dynamically
     * populate a preconfigured {@link DataDimensionDataSet} with data points.  The
     * {@link DataDimensionDataSet} contains references to the primary and secondary
     * {@link DataDimension} that will drive the configuration of the chart itself. As individual
     * data values are added to the dataset, the intersection of the axes/dimensions
     * are automatically evaluated so that the axis labels/categories and series labels
     * (collectively referred to as dimension parameters) are generated expeditiously.
     * This object also provides convenience methods to obtain contribution percentages
     * for each dimension parameter - either against the entire dataset, by parameter, or
     * against other parameters.
     *
     * @param category the primary or category dimension
     * @param series the secondary or series dimension
     */
    public DataDimensionDataSet(DataDimension category, DataDimension series)
    {
        primaryDimension=category;
        secondaryDimension=series;
    }

    /**
     * Instances of this class both encapsulate pre-computed DataSets, as well
     * as those that will be digested in the manner of {@link DataDimensionDataSet#processData()}
     * @param dataSet
     */
    public void setDigestedData(DataSetDigest dataSet)
    {
        categories = dataSet.getCategories();
        categoryIds = dataSet.getCategoryIds();
        series = dataSet.getSeries();
        seriesIds = dataSet.getSeriesIds();
        values = dataSet.getValues();
        seriesTotals = dataSet.getSeriesTotals();
        categoryTotals = dataSet.getCategoryTotals();
        totalTime = dataSet.getTotalTime();
        details = dataSet.getDataPointDetails();
        baseLineDescription = dataSet.getBaseLineDescription();
        baseLineValue = dataSet.getBaseLineValue();
        // The digest replaces everything, including secondary data sets, and marks the dataset as
        // processed, so the per-point lists are never turned into arrays.
        secondaryDataSets = dataSet.getSecondaryDataSets();

        dataSetProcessed = true;
    }

    /**
     * Returns the primary or category dimension
     * @return the primary or category dimension
     */
    public DataDimension getPrimaryDimension()
    {
        return this.primaryDimension;
    }

    /**
     * Returns the secondary or series dimension
     * @return the secondary or series dimension
     */
    public DataDimension getSecondaryDimension()
    {
        return this.secondaryDimension;
    }

    /**
     * Indicates if this object contains any data.  This is also used to
     * determine at render time if an appropriate message should be displayed
     * in the resulting chart.
     *
     * @return indicates if this object contains any data
     */
    public boolean containsData()
    {
        processDataIfNecessary();

        // On an empty dataset the arrays have length zero, so this returns false rather than
        // throwing.
        return categoryIds.length>0;
    }

    /**
     * Gets the total of all data values (floats) associated with each index
     * of the categories.  The length of the array will equal the number of categories
     * available, such that <code>getCategoryTotals()[0]-&gt;category[0]</code>
     *
     * @return the total of all data values (floats) associated with each index
     * of the categories.
     */
    public float[] getCategoryTotals()
    {
        processDataIfNecessary();

        return categoryTotals;
    }

    /**
     * Gets the total of all data values (floats) associated with each index
     * of the series.  The length of the array will equal the number of series
     * available, such that <code>getSeriesTotals()[0]-&gt;series[0]</code>
     *
     * @return the total of all data values (floats) associated with each index
     * of the series.
     */
    public float[] getSeriesTotals()
    {
        processDataIfNecessary();

        return seriesTotals;
    }

    /**
     * Gets the total time represented by the dataset.
     * This is used in addition to the extents of the
     * category dimension to compute contribution percentages
     * or ratios.
     *
     * @return the total time represented by the dataset
     */
    public float getTotalTime()
    {
        // This triggers processing, like the other accessors, before the total is read.
        processDataIfNecessary();

        return totalTime;
    }

    /**
     * Gets the number of discrete dimension categories
     * represented in the dataset.
     *
     * @return the number of discrete dimension categories
     */
    public int getNumberOfCategories()
    {
        processDataIfNecessary();

        return categories.length;
    }

    /**
     * Gets the number of discrete dimension parameters
     * represented in the dataset.
     *
     * @return the number of discrete dimension parameters
     */
    public int getNumberOfSeries()
    {
        processDataIfNecessary();

        return series.length;
    }

    /**
     * Gets the parameter names (human-readable) for all categories included
     * in the dataset.
     *
     * @return an array struct of the parameter names (human-readable) for all
     * categories included in the dataset.
     */
    public String[] getCategories()
    {
        processDataIfNecessary();

        return this.categories;
    }

    /**
     * Returns a list of the parameter elements in the dataset.
     *
     * @return a list of the parameter elements in the dataset.
     */
    public List<DataDimensionParameter> getSeriesParameters()
    {
        processDataIfNecessary();

        String[] seriesIds = getSeriesIds();
        String[] series    = getSeries();

        List<DataDimensionParameter> seriesData = new ArrayList<>();

        for(int i = 0; i < seriesIds.length; i++)
        {
            seriesData.add(new DataDimensionParameter(getSecondaryDimension(), seriesIds[i], series[i]));
        }

        return seriesData;
    }

    /**
     * Gets the parameter names (human-readable) for all series included
     * in the dataset.
     *
     * @return an array struct of the parameter names (human-readable) for all
     * series included in the dataset.
     */
    public String[] getSeries()
    {
        processDataIfNecessary();

        return this.series;
    }

    /**
     * Gets the parameter ids for all category elements included in the dataset.
     *
     * @return an array struct of the parameter ids for all category elements
     * included in the dataset.
     */
    public String[] getCategoryIds()
    {
        processDataIfNecessary();

        return this.categoryIds;
    }

    /**
     * Gets the parameter ids for all series elements included in the dataset.
     *
     * @return an array struct of the parameter ids for all series elements
     * included in the dataset.
     */
    public String[] getSeriesIds()
    {
        processDataIfNecessary();

        return this.seriesIds;
    }

    /**
     * Gets all the float values for dataset as a matrix indexed according to
     * <code>getDataValues()[seriesIndex][categoryIndex]</code>
     *
     * @return  all the float values for dataset as a matrix
     */
    public Float[][] getDataValues()
    {
        processDataIfNecessary();

        return this.values;
    }

    /**
     * Gets the value for the specified series and category index
     *
     * @param categoryIndex the category index
     * @param seriesIndex the series index
     * @return the value for the specified series and category index
     */
    public Float getDataValue(int categoryIndex, int seriesIndex)
    {
        processDataIfNecessary();

        try
        {
            return this.values[seriesIndex][categoryIndex];
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    /**
     * Gets all details for all data points, indexed according to
     * <code>getDataPointDetails() [seriesIndex][categoryIndex]</code>
     *
     * @return all details for all data points, indexed according to
     * <code>getDataPointDetails() [seriesIndex][categoryIndex]</code>
     */
    public DataPointDetails[][] getDataPointDetails()
    {
       processDataIfNecessary();

       return details;
    }

    /**
     * Gets the data point detail container for the specified series and
     * and category index.
     *
     * @param categoryIndex the category index
     * @param seriesIndex the series index
     * @return the data point detail container for the specified series and
     * and category index.
     */
    public DataPointDetails getDataPointDetails(int categoryIndex, int seriesIndex)
    {
        processDataIfNecessary();

        try
        {
            return this.details[seriesIndex][categoryIndex];
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    /**
     * Utility method that provides the percentage that the value referenced by
     * the specified series and category index contributes to the category total.
     * The return value will always be between 0 and 1.
     *
     * @param seriesIndex the series index
     * @param categoryIndex the category index
     * @return the contribution percentage as a ratio from 0 to 1
     * @throws IllegalArgumentException if the series index or category index is out of bounds
     */
    public float getSeriesContributionToCategory(int seriesIndex,int categoryIndex)
    {
        processDataIfNecessary();

        try
        {
            // Arguments are passed in category, series order to match the signature of
            // getDataValue.
            Float val = getDataValue(categoryIndex,seriesIndex);

            if(val == null)
            {
                return 0;
            }

            // The result is NaN or Infinity when the category total is zero. Values that do not
            // fit in the 0 to 1 range are possible if they are negative.
            return val / categoryTotals[categoryIndex];
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("Series index and/or category index not valid for dataset [categoryIndex="
                     + categoryIndex + ", seriesIndex=" + seriesIndex + "]");
        }
    }

    /**
     * Utility method that provides the percentage that the category referenced by
     * the specified index contributes to the total of all categories.
     * The return value will always be between 0 and 1.
     *
     * @param categoryIndex the category index
     * @return the contribution percentage as a ratio from 0 to 1
     * @throws IllegalArgumentException if the category index is out of bounds
     */
    public float getCategoryContributionToDataSet(int categoryIndex)
    {
        processDataIfNecessary();

        try
        {
            // Division by a zero totalTime gives NaN or Infinity rather than throwing an
            // exception.
            return categoryTotals[categoryIndex] / totalTime;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("Category index not valid for dataset [index=" + categoryIndex +"]");
        }
    }

    /**
     * Utility method that provides the percentage that the series referenced by
     * the specified index contributes to the total of all series.
     * The return value will always be between 0 and 1.
     *
     * @param seriesIndex the series index
     * @return the contribution percentage as a ratio from 0 to 1
     * @throws IllegalArgumentException if the series index is out of bounds
     */
    public float getSeriesContributionToDataSet(int seriesIndex)
    {
        processDataIfNecessary();

        try
        {
            return seriesTotals[seriesIndex] / totalTime;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("Series index not valid for dataset [index=" + seriesIndex +"]");
        }
    }

    public int getNumberOfDataSetGroups()
    {
        int groups = 1;

        if(getNumberOfSecondaryDataSets()>0)
        {
            for(int i=0;i<this.getNumberOfSecondaryDataSets();i++)
            {
                IgniteSecondaryDataSet ds = secondaryDataSets.get(i);

                // The group count is one more than the largest group index, and never less than 1.
                // For example, group indexes 0 and 2 give 3.
                int originIndex=ds.getGroupIndex()+1;
                groups = (groups<originIndex)?originIndex:groups;
            }
        }

        return groups;
    }

    /**
     * Gets the number of secondary data sets included in the
     * primary dataset.
     *
     * @return the number of secondary data sets included in the
     * primary dataset.
     */
    public int getNumberOfSecondaryDataSets()
    {
        return secondaryDataSets.size();
    }

    /**
     * Determines if this dataset contains any secondary
     * data sets
     *
     * @return a flag that indicates if this dataset contains any secondary
     * data sets
     */
    public boolean containsSecondaryDataSets()
    {
        return this.getNumberOfSecondaryDataSets()>0;
    }

    /**
     * Removes all secondary data sets from the primary dataset
     */
    public void clearSecondaryDataSets()
    {
        this.secondaryDataSets.clear();
    }

    /**
     * Gets the array of all secondary data sets
     * (used for rendering).  The index of this array is
     * contiguous from 0 to <code>(getNumberOfSecondaryDataSets()-1</code>);
     *
     * @return the array of all secondary
     */
    public IgniteSecondaryDataSet[] getSecondaryDataSets()
    {
        processDataIfNecessary();

        return this.secondaryDataSets.toArray(new IgniteSecondaryDataSet[this.secondaryDataSets.size()]);
    }

    private void processDataIfNecessary()
    {
        if(!dataSetProcessed)
        {
            processData();
        }
    }

    /**
     * An optional method that may be invoked to set a base-line
     * value that can be visualized by various dataset visualization
     * types.  Visualizations that do not provide support for base-
     * line  values will ignore the existence of the baseline.
     *
     * @param baseLineDescription the description of the baseline
     * @param baseLineValue the base-line value
     */
    public void setBaseLine(String baseLineDescription, float baseLineValue)
    {
        this.baseLineValue = baseLineValue;
        this.baseLineDescription = baseLineDescription;
    }

    /**
     * Gets the optional base-line value (used as reference point in some visualizations))
     * @return the optional base-line value
     */
    public float getBaseLineValue()
    {
        return baseLineValue;
    }

    /**
     * Gets the optional base-line description
     * @return the optional base-line description
     */
    public String getBaseLineDescription()
    {
        return baseLineDescription;
    }

    /**
     * Indicates if this dataset contains a base-line value
     * @return a flag that indicates if this dataset contains a base-line value
     */
    public boolean hasBaseLine()
    {
        // Only a strictly positive value counts as a baseline, so a baseline of 0 or below is
        // treated as absent.
        return baseLineValue>0;
    }

    /*************************************************************************************
     DATA POINT CALLBACKS
     ************************************************************************************/

    /**
     * This method is the primary entry point for chart datasets.  Additional data-points
     * may be added at anytime.
     *
     * @param categoryName
     * @param categoryId
     * @param value
     */
    public void addDataPoint(String categoryName, String categoryId, float value)
    {
        addDataPoint(categoryName, categoryId, categoryName, categoryId,value,null,null);
    }

    /**
     * This method is the primary entry point for chart datasets.  Additional data-points
     * may be added at anytime.
     *
     * @param categoryName
     * @param categoryId
     * @param seriesName
     * @param seriesId
     * @param value
     */
    public void addDataPoint(String categoryName, String categoryId,String seriesName, String seriesId, float value)
    {
        addDataPoint(categoryName,categoryId,seriesName,seriesId,value,null,null);
    }

    /**
     * This method is the primary entry point for chart datasets.  Additional data-points
     * may be added at anytime.
     *
     * @param categoryName
     * @param categoryId
     * @param seriesName
     * @param seriesId
     * @param value
     */
    public void addDataPoint(String categoryName, String categoryId, String seriesName, String seriesId, float value, Long rank, DataPointDetails details)
    {
        this.processDataPoint(categoryName, categoryId, seriesName, seriesId, value, rank, details);
    }

    /**
     * This method is the primary entry point for chart datasets.  Additional data-points
     * may be added at anytime.
     *
     * @param categoryName
     * @param categoryId
     * @param seriesName
     * @param seriesId
     * @param value
     * @param details
     */
    public void addDataPoint(long categoryName, long categoryId, String seriesName, String seriesId, float value, DataPointDetails details)
    {
        addDataPoint(String.valueOf(categoryName), String.valueOf(categoryId), seriesName, seriesId, value, null, details);
    }

    /**
     * This method is the primary entry point for chart datasets.  Additional data-points
     * may be added at anytime.
     *
     * @param categoryName
     * @param categoryId
     * @param seriesName
     * @param seriesId
     * @param value
     * @param details
     */
    public void addDataPoint(long categoryName, long categoryId, String seriesName, String seriesId, float value,
                             Long rank, DataPointDetails details)
    {
        addDataPoint(String.valueOf(categoryName), String.valueOf(categoryId), seriesName, seriesId, value, rank, details);
    }

    /**
     * This method is the primary entry point for trend charts.  Additional data-points
     * may be added at anytime.
     *
     * @param timestamp
     * @param seriesName
     * @param seriesId
     * @param value
     */
    public void addTrendDataPoint(long timestamp, String seriesName, String seriesId, float value)
    {
        String categoryId = String.valueOf(timestamp);
        addDataPoint(categoryId, categoryId, seriesName, seriesId, value, null, null);
    }

    /**
     * This method is the primary entry point for trend charts.  Additional data-points
     * may be added at anytime.
     *
     * @param timestamp
     * @param seriesName
     * @param seriesId
     * @param value
     * @param details
     */
    public void addTrendDataPoint(long timestamp, String seriesName, String seriesId, float value, Long rank, DataPointDetails details)
    {
        String categoryId = String.valueOf(timestamp);
        addDataPoint(categoryId, categoryId, seriesName, seriesId, value, rank, details);
    }

    /**
     * This method is the primary entry point for hourly-distribution charts.  Additional data-points
     * may be added at anytime.
     *
     * @param hour
     * @param seriesName
     * @param seriesId
     * @param value
     */
    public void addHourlyDistributionDataPoint(int hour, String seriesName, String seriesId, float value)
    {
        String categoryId = String.valueOf(hour);
        addDataPoint(categoryId, categoryId, seriesName, seriesId, value, null, null);
    }

    /**
     * A convenience method that may be utilized to empty any secondary data sets
     * that were previously added.
     */
    public void removeSecondaryDataSets()
    {
        this.secondaryDataSets.clear();
    }

    /*************************************************************************************
     DATA SET CALLBACKS
     ************************************************************************************/

    /**
     * Adds a secondary data set
     * @param name the secondary data set name
     * @param groupIndex the group index
     * @return the index of this data set.
     */
    public int addSecondaryDataSet(String name, int groupIndex)
    {
        // The third argument records how many categories exist at the time this secondary set is
        // added. It must be called before processing, because processing sets categoryList to
        // null.
        this.secondaryDataSets.add(new IgniteSecondaryDataSet(name, groupIndex, this.categoryList.size()));

        return (this.secondaryDataSets.size()-1);
    }

    /**
     * Adds a data-point to the target (index-based) secondary data set
     *
     * @param secondaryDataSetIndex the index of the data set where the data point is to be added (0-based)
     * @param timestamp the data point timestamp
     * @param value the data point value
     */
    public void addSecondaryDataSetDataPoint(int secondaryDataSetIndex, long timestamp, float value)
    {
        IgniteSecondaryDataSet dataSet = this.secondaryDataSets.get(secondaryDataSetIndex);

        if(LOGGER.isTraceEnabled())
        {
            try
            {
                String data    = dataSet.getName();
                StringBuffer b = null;

                if(primaryDimension == DataDimension.TIME_PERIOD)
                {
                    b = new StringBuffer();

                    String dt = getDateTimeFormat().format(new Date(timestamp));

                    b.append("Secondary DataPoint (").append(data)
                     .append("): ").append(dt)
                     .append(" (").append(timestamp)
                     .append(")\t").append(value);
                }
                else if(primaryDimension == DataDimension.HOUR_OF_DAY)
                {
                    b = new StringBuffer();
                    b.append("Secondary DataPoint (").append(data)
                     .append("): ").append(timestamp).append(":00")
                     .append("\t").append(value);
                }

                if(b != null)
                {
                    LOGGER.trace(b.toString());
                }
            }
            catch(Exception ex)
            {
                LOGGER.error("Error logging secondary dataset: {}", ex.toString());
            }
        }

        // Secondary points line up with primary categories by their timestamp text. This only
        // matches when the category names were added as String.valueOf of the same long, as in the
        // trend overloads.
        int originIndex = this.categoryList.indexOf(String.valueOf(timestamp));

        if(originIndex > -1)
        {
            dataSet.setValue(originIndex, value);
        }
        else
        {
            if(LOGGER.isDebugEnabled())
            {
                String dt = getDateTimeFormat().format(new Date(timestamp));
                // This warning is only logged when debug is enabled. A point with no matching
                // category is dropped silently otherwise.
                LOGGER.warn("Secondary dataset category not found in primary category list [date={}]", dt);
            }
        }
    }

    /*************************************************************************************
     DATA PROCESSING
     ************************************************************************************/

    private void processDataPoint(String categoryName, String categoryId, String seriesName, String seriesId, float value,
                                  Long rank, DataPointDetails details)
    {
        if(LOGGER.isTraceEnabled())
        {
            dumpRawData(categoryName, categoryId, seriesName, seriesId, value, details);
        }

        // Categories are matched by name, not by id. A later point with a known name but a
        // different id reuses the first id recorded for that name.
        int categoryIndex = this.categoryList.indexOf(categoryName);

        if(categoryIndex == -1)
        {
            this.categoryIdList.add(categoryId);
            this.categoryList.add(categoryName);
            categoryIndex = (this.categoryList.size()-1);
        }

        ChartSeriesData data = seriesData.get(seriesName);

        if(data == null)
        {
            // New series get a descending natural index: the first gets MAX_VALUE, the second
            // MAX_VALUE-1, and so on. With the descending sort this keeps unranked series in
            // insertion order.
            int naturalOrderIndex = Integer.MAX_VALUE-seriesData.size();
            data = new ChartSeriesData(seriesId, seriesName, naturalOrderIndex, rank);
            seriesData.put(seriesName, data);
        }

        // Series are keyed by name. A second point for the same series and category replaces the
        // earlier value instead of adding to it.
        data.addCategory(categoryIndex, value, details);
    }

    private void dumpRawData(String categoryName, String categoryId, String seriesName, String seriesId, float value, DataPointDetails details)
    {
        try
        {
            String delim = "\t";

            String dtlDump="";

            if(details != null && details.getNumberOfDetails() > 0)
            {
                StringBuffer dtlBuffer = new StringBuffer();

                List<DataPointDetail> list = details.getDataPointDetails();

                for(DataPointDetail p : list)
                {
                    dtlBuffer.append(delim).append(p.getName()).append("=").append(p.getValue());
                }

                dtlDump=dtlBuffer.toString();
            }

            StringBuffer b = new StringBuffer();

            if(primaryDimension == DataDimension.TIME_PERIOD)
            {
                String dt = getDateTimeFormat().format(new Date(Long.valueOf(categoryId)));

                b.append("Trend Chart DataPoint: ").append(dt)
                 .append(" (").append(categoryId).append(")")
                 .append(delim).append(seriesId)
                 .append(delim).append(seriesName)
                 .append(delim).append(value).append(dtlDump);
            }
            else if(primaryDimension == DataDimension.HOUR_OF_DAY)
            {
                // The hour is zero-padded for the log only, so "7" becomes "07:00".
                String hour = (categoryId.length()==1)?"0"+categoryId:categoryId;

                b.append("Hourly Distribution DataPoint: ").append(hour).append(":00")
                 .append(delim).append(seriesId)
                 .append(delim).append(seriesName)
                 .append(delim).append(value)
                 .append(dtlDump);
            }
            else if(primaryDimension == secondaryDimension)
            {
                b.append("ChartDataPoint: ")
                    .append(categoryId)
                    .append(delim).append(categoryName)
                    .append(delim).append(value)
                    .append(dtlDump);
            }
            else if(primaryDimension==DataDimension.TIMESLICE)
            {
                long categoryValueSeconds = Long.parseLong(categoryName);
                // Converts seconds into h:mm:ss. For example, 3725 seconds gives 1:02:05.
                long hour = (categoryValueSeconds/3600);
                long minute = (categoryValueSeconds-(hour*3600))/60;
                long second = (categoryValueSeconds-(hour*3600)-(minute*60));

                String formattedTimeString = hour+":"+((minute<10)?"0"+minute:String.valueOf(minute))+":"+((second<10)?"0"+second:String.valueOf(second));

                b.append("TimeSliceChart DataPoint: ")
                 .append(formattedTimeString)
                .append(" (").append(categoryId).append(")")
                .append(delim).append(seriesId)
                .append(delim).append(seriesName)
                .append(delim).append(value)
                .append(dtlDump);
            }
            else
            {
                b.append("ChartDataPoint: ")
                    .append(categoryId)
                    .append(delim).append(categoryName)
                    .append(delim).append(seriesId)
                    .append(delim).append(seriesName)
                    .append(delim).append(value)
                    .append(dtlDump);
            }

            LOGGER.trace(b.toString());
        }
        catch(Exception ex)
        {
            LOGGER.error("Error logging chart dataset: {}", ex.toString());
        }
    }

    /**
     * Builds the series-by-category matrices from the accumulated points and runs only once, since
     * the dataSetProcessed flag is set at the end. Later addDataPoint calls are not reflected, and
     * would fail once categoryList has been set to null.
     */
    private void processData()
    {
        if(!dataSetProcessed)
        {
            int categoryCount = categoryList.size();
            int seriesCount = seriesData.size();

            values = new Float[seriesCount][categoryCount];
            details = new DataPointDetails[seriesCount][categoryCount];

            categoryTotals = new float[categoryCount];
            seriesTotals = new float[seriesCount];

            int seriesIndex = 0;

            List<String> seriesNames = new ArrayList<>();
            List<String> seriesIds = new ArrayList<>();

            // Series order comes from ChartSeriesData.compareTo, so it follows rank in descending
            // order rather than insertion order. Row indexes in values, details and seriesTotals
            // all follow this sorted order.
            ArrayList<ChartSeriesData> sortedChartSeriesData = new ArrayList<>(seriesData.values());

            Collections.sort(sortedChartSeriesData);

            // iterate through each series and set category values and details
            for (ChartSeriesData chartSeriesData : sortedChartSeriesData)
            {
                Map<Integer,ValueDataPointDetailsHolder> categoryValueDataPointMap = chartSeriesData.getCategoryValueDataPointDetailsMap();

                Iterator iterator = categoryValueDataPointMap.entrySet().iterator();

                while(iterator.hasNext())
                {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    int categoryIndex = (Integer) entry.getKey();

                    ValueDataPointDetailsHolder obj = (ValueDataPointDetailsHolder) entry.getValue();

                    if(obj != null)
                    {
                        Float val = obj.value;
                        // A cell with no point stays null in values, and getDataValue then returns
                        // null. Callers such as getSeriesContributionToCategory treat that null as
                        // zero.
                        values[seriesIndex][categoryIndex] = val;
                        categoryTotals[categoryIndex] += val;
                        seriesTotals[seriesIndex]+= val;
                        // totalTime is added to and never reset here, so it is the sum of every
                        // stored value. For example, values 2, 3 and 5 give 10.
                        totalTime += val;
                        details[seriesIndex][categoryIndex] = obj.dataPointDetails;
                    }
                }

                seriesNames.add(chartSeriesData.getSeriesName());
                seriesIds.add(chartSeriesData.getSeriesId());

                seriesIndex++;
            }

            series = seriesNames.toArray(new String[seriesNames.size()]);
            this.seriesIds = seriesIds.toArray(new String[seriesIds.size()]);

            categories = categoryList.toArray(new String[categoryList.size()]);
            categoryIds = categoryIdList.toArray(new String[categoryIdList.size()]);

            // cleanup
            categoryList.clear();
            // The working lists are dropped after processing. Later calls that read categoryList,
            // such as addSecondaryDataSet and addSecondaryDataSetDataPoint, would throw
            // NullPointerException.
            categoryList=null;
            categoryIdList.clear();
            categoryIdList=null;

            // invoke subclass post-processing
            postProcessData();

            dataSetProcessed=true;
        }
    }

    protected void postProcessData()
    {

    }

    private class ValueDataPointDetailsHolder
    {
        private Float value;
        private DataPointDetails dataPointDetails;

        public ValueDataPointDetailsHolder(Float value, DataPointDetails dataPointDetails)
        {
            this.value = value;
            this.dataPointDetails = dataPointDetails;
        }
    }

    private class ChartSeriesData implements Comparable<ChartSeriesData>
    {
        private final String seriesId;
        private final String seriesName;
        private final int naturalOrderIndex;
        private final Long rank;
        private final Map<Integer,ValueDataPointDetailsHolder> categoryValueDataPointMap = new HashMap<>();

        ChartSeriesData(String seriesId, String seriesName, int naturalOrderIndex, Long rank)
        {
            this.seriesId = seriesId;
            this.seriesName = seriesName;
            this.naturalOrderIndex = naturalOrderIndex;

            if(rank==null)
            {
                // With no rank given, the natural order index is used as the rank, so unranked
                // series sort by creation order.
                this.rank = (long)naturalOrderIndex;
            }
            else
            {
                this.rank = rank;
            }
        }

        public final void addCategory(int categoryIndex, Float value, DataPointDetails dataPointDetails)
        {
            ValueDataPointDetailsHolder holder = new ValueDataPointDetailsHolder(value, dataPointDetails);
            categoryValueDataPointMap.put(categoryIndex, holder);
        }

        public Map<Integer,ValueDataPointDetailsHolder> getCategoryValueDataPointDetailsMap()
        {
            return categoryValueDataPointMap;
        }

        public String getSeriesId()
        {
            return seriesId;
        }

        public String getSeriesName()
        {
            return seriesName;
        }

        public Long getRank()
        {
            return rank;
        }

        public int getNaturalOrderIndex()
        {
            return naturalOrderIndex;
        }

        @Override
        public int compareTo(ChartSeriesData that)
        {
            // sorted by rank or natural order instantiated index if rank does not exist
            long thiz = getRank();
            long thatz = that.getRank();
            // This gives a descending order, so a higher rank sorts first. An explicit rank is
            // compared on the same scale as the MAX_VALUE-based natural indexes given to unranked
            // series.
            return (thatz < thiz ?  -1 : (thatz == thiz ? 0 : 1));
        }
    }

    private SimpleDateFormat getDateTimeFormat()
    {
        if(sdf == null)
        {
            // The formatter is cached per instance. SimpleDateFormat is not thread-safe, so
            // sharing one instance across threads is unsafe.
            sdf = DateFormatFactory.getDateTimeFormat();
        }

        return sdf;
    }

    public void setCustomEvents(CustomEventCollection eventCollection)
    {
        this.eventCollection = eventCollection;
    }

    public EventCollection<CustomEvent> getCustomEvents()
    {
        return eventCollection;
    }
}
