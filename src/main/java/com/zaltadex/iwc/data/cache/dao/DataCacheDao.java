/*
 * Storage contract for cached data sets: save one by id and hash, load it using its stored
 * properties, delete it by file id, clear everything, and report the cache directory.
 */
package com.zaltadex.iwc.data.cache.dao;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.cache.DataSetProperties;

public interface DataCacheDao {

    boolean saveDataSet(String id, String hash, DataDimensionDataSet dataSet);

    DataDimensionDataSet getDataSet(DataSetProperties dataSetProperties);

    void removeDataSet(String dataSetFileId);

    void clearCache();

    String getCacheDirectory();
}
