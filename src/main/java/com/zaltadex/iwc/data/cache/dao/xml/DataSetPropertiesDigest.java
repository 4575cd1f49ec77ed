/*
 * Collects DataSetProperties objects in the order they are added and returns them as an array.
 */
package com.zaltadex.iwc.data.cache.dao.xml;

import com.zaltadex.iwc.data.cache.DataSetProperties;

import java.util.ArrayList;
import java.util.List;

public class DataSetPropertiesDigest {

    private List dataSets;

    public DataSetPropertiesDigest(){
        dataSets = new ArrayList();
    }

    public void addDataSetProperties(DataSetProperties dataSetProperties) {
        dataSets.add(dataSetProperties);
    }

    public DataSetProperties[] getDataSetProperties() {
        // Builds a new typed array on each call, so changes to it do not affect the stored list.
        return (DataSetProperties[]) dataSets.toArray(new DataSetProperties[dataSets.size()]);
    }
}
