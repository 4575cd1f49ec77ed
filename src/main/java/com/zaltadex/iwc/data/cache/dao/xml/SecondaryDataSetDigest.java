/*
 * Holds one secondary-dataset element as the digester fills it: key, name and group index are set
 * through setters, and data points are appended one at a time.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * One secondary-dataset element with its data points, in document order.
 */
public class SecondaryDataSetDigest {

    private int key;
    private String name;
    private int groupIndex;
    /**
     * Only addDataPoint grows this list, so its order is the order of those calls.
     */
    private final List<SecondaryDataSetDataPointDigest> dataPoints = new ArrayList<>();

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public void addDataPoint(SecondaryDataSetDataPointDigest dataPoint) {
        dataPoints.add(dataPoint);
    }

    public SecondaryDataSetDataPointDigest[] getDataPoints() {
        // Builds a new array on each call, so changing it leaves the list as it is; with no points
        // added it is empty.
        return dataPoints.toArray(new SecondaryDataSetDataPointDigest[0]);
    }
}
