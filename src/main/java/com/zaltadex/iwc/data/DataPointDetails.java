/*
 * Collects name and value detail pairs for one data point in the order they are added; the list
 * getter returns the backing list itself, not a copy.
 */
package com.zaltadex.iwc.data;

import java.util.ArrayList;
import java.util.List;

public class DataPointDetails
{
    private List<DataPointDetail> detailList = new ArrayList<>();

    public void addDataPointDetail(String name, String value)
    {
        detailList.add(new DataPointDetail(name, value));
    }

    public int getNumberOfDetails()
    {
        return detailList.size();
    }

    public List<DataPointDetail> getDataPointDetails()
    {
        return this.detailList;
    }
}
