/*
 * Collects the parsed parts of one stored data set and rebuilds its arrays. Category and series
 * counts allocate the id, name and total arrays, and once both are known, the value and detail
 * grids; keyed entries then fill slots by index. Data points fill values[series][category] and
 * pair each '~'-split detail value with the descriptor at the same position. Secondary data sets
 * are kept as digests and turned into IgniteSecondaryDataSet objects on request. Counts must
 * arrive before keyed adds, and the descriptor count and descriptors before data points.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

import com.zaltadex.iwc.data.DataPointDetails;
import com.zaltadex.iwc.data.IgniteSecondaryDataSet;

import java.util.ArrayList;
import java.util.List;

public class DataSetDigest {

    private String id;
    private String hash;
    private long lastPublishTime;

    private String[] categoryIds;
    private String[] categories;
    private float[] categoryTotals;

    private String[] seriesIds;
    private String[] series;
    private float[] seriesTotals;

    private Float[][] values;
    private float totalTime;

    private String[] addlDataDetailDescriptors;
    private DataPointDetails[][] details;

    /**
     * Defaults that remain when the stored file has no baseline attributes.
     */
    private float baseLineValue = 0;
    private String baseLineDescription = "";
    private List<SecondaryDataSetDigest> secondaryDataSetDigests;

    public DataSetDigest() {
        secondaryDataSetDigests = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public long getLastPublishTime() {
        return lastPublishTime;
    }

    public void setLastPublishTime(long lastPublishTime) {
        this.lastPublishTime = lastPublishTime;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(float totalTime) {
        this.totalTime = totalTime;
    }

    public float getBaseLineValue() {
        return baseLineValue;
    }

    public void setBaseLineValue(float baseLineValue) {
        this.baseLineValue = baseLineValue;
    }

    public String getBaseLineDescription() {
        return baseLineDescription;
    }

    public void setBaseLineDescription(String baseLineDescription) {
        this.baseLineDescription = baseLineDescription;
    }

    public String[] getCategoryIds() {
        return categoryIds;
    }

    public String[] getCategories() {
        return categories;
    }

    public String[] getSeriesIds() {
        return seriesIds;
    }

    public String[] getSeries() {
        return series;
    }

    public float[] getCategoryTotals() {
        return categoryTotals;
    }

    public float[] getSeriesTotals() {
        return seriesTotals;
    }

    public Float[][] getValues() {
        return values;
    }

    public DataPointDetails[][] getDataPointDetails() {
        return details;
    }

    /**
     * Builds new objects on each call, each sized to the category count, so categoryIds must
     * already be set. Each stored point is placed at its category key; categories with no point
     * are not set.
     */
    public List<IgniteSecondaryDataSet> getSecondaryDataSets() {
        List<IgniteSecondaryDataSet> secondaryDataSets = new ArrayList<IgniteSecondaryDataSet>();
        int numCats = categoryIds.length;
        for(int i = 0; i < secondaryDataSetDigests.size(); i++){
            SecondaryDataSetDigest secondaryDataSetDigest = secondaryDataSetDigests.get(i);
            IgniteSecondaryDataSet igniteSecondaryDataSet = new IgniteSecondaryDataSet(
                    secondaryDataSetDigest.getName(),
                    secondaryDataSetDigest.getGroupIndex(),
                    numCats
            );
            SecondaryDataSetDataPointDigest[] dataPointDigests = secondaryDataSetDigest.getDataPoints();
            for(int j = 0; j < dataPointDigests.length; j++){
                SecondaryDataSetDataPointDigest dataPointDigest = dataPointDigests[j];
                igniteSecondaryDataSet.setValue(
                        dataPointDigest.getCategoryKey(),
                        dataPointDigest.getValue()
                );
            }
            secondaryDataSets.add(igniteSecondaryDataSet);
        }
        return secondaryDataSets;
    }

    /**
     * Replaces the arrays and drops earlier adds; once series are known it also reallocates the
     * grids, clearing any points already added.
     */
    public void setNumberOfCategories(int numCats){
        categoryIds = new String[numCats];
        categories = new String[numCats];
        categoryTotals = new float[numCats];
        initializeValuesArray();
    }

    public void setNumberOfSeries(int numSeries){
        seriesIds = new String[numSeries];
        series = new String[numSeries];
        seriesTotals = new float[numSeries];
        initializeValuesArray();
    }

    public void setNumberOfAdditionalDataDetails(int numDetails){
        addlDataDetailDescriptors = new String[numDetails];
    }

    /**
     * The key must lie in [0, numCats) or an ArrayIndexOutOfBoundsException follows.
     */
    public void addCategory(CategoryDigest category){
        int key = category.getKey();
        categoryIds[key] = category.getId();
        categories[key] = category.getName();
        categoryTotals[key] = category.getTotal();
    }

    public void addSeries(SeriesDigest series){
        int key = series.getKey();
        seriesIds[key] = series.getId();
        this.series[key] = series.getName();
        seriesTotals[key] = series.getTotal();
    }

    public void addDataPointDetailDescriptor(AdditionalDataDescriptionDigest addlDataDescriptor){
        addlDataDetailDescriptors[addlDataDescriptor.getKey()] = addlDataDescriptor.getName();
    }

    /**
     * Detail values pair with descriptors by position. For example, descriptors ["a","b"] and
     * "5~7~" give a=5 and b=7. Values beyond the descriptor count are ignored, and missing ones
     * are left out. A DataPointDetails object is stored even when it is empty.
     */
    public void addDataPoint(DataPointDigest dataPoint){
        values[dataPoint.getSeriesKey()][dataPoint.getCategoryKey()] = dataPoint.getValue();
        String addlDataValues[] = dataPoint.getAdditionalData();
        DataPointDetails dataPointDetails = new DataPointDetails();
        for(int i = 0; i < addlDataDetailDescriptors.length; i++){
            if(i < addlDataValues.length) {
                dataPointDetails.addDataPointDetail(addlDataDetailDescriptors[i], addlDataValues[i]);
            }
        }
        details[dataPoint.getSeriesKey()][dataPoint.getCategoryKey()] = dataPointDetails;
    }

    public void addSecondaryDataSet(SecondaryDataSetDigest secondaryDataSetDigest){
        secondaryDataSetDigests.add(secondaryDataSetDigest);
    }

    /**
     * Allocates only when both counts are set, so whichever of setNumberOfCategories or
     * setNumberOfSeries runs second creates the grids.
     */
    private void initializeValuesArray(){
        if(categories != null && series != null) {
            values = new Float[series.length][categories.length];
            details = new DataPointDetails[series.length][categories.length];
        }
    }
}
