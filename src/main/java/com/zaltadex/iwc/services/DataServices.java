package com.zaltadex.iwc.services;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequest;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;

import java.util.List;

/**
 * <p>
 * Service for getting the time-slice information store.
 * </p>
 */
public interface DataServices extends RepositoryAccessingService {

    /**
     * <p>
     * Returns the DataSet based on the passed filters, start date and end date.
     * </p>
     *
     * @param dataRequest
     *            the data request definition
     *
     * @return the time-slice information
     */
    DataDimensionDataSet getDataSet(DataDimensionDataRequest dataRequest);

    /**
     * <p>
     * Returns the DataSet for the specified file detail request.
     * </p>
     *
     * @param dataRequest
     *            the data request definition
     *
     * @return the file detail information for the specificed file detail request
     */
    IOFileDetailDataSet getFileDetailDataSet(IOFileDetailDataRequest dataRequest);

    /**
     * <p>
     * Returns the list of primary filter parameters based on the request.
     * </p>
     *
     * @param dataRequest
     *            chart data specification
     *
     * @return the time-slice information
     */
    List<DataDimensionParameter> getPrimaryParameters(DataDimensionDataRequest dataRequest);

    /**
     * <p>
     * Returns the list of secondary filter parameters based on the request.
     * </p>
     *
     * @param dataRequest
     *            the data request definition
     *
     * @return the time-slice information
     */
    List<DataDimensionParameter> getSecondaryParameters(DataDimensionDataRequest dataRequest);

    /**
     * <p>
     * Enables or disables the data set persistence service.
     * </p>
     *
     * @param isEnabled
     *            a flag indicating if disk persistence should be enabled
     */
    void setDatasetCachingEnabled(boolean isEnabled);

    /**
     * <p>
     * Returns <code>true</code> if caching data sets.
     * </p>
     *
     * @return <code>true</code> if caching data sets
     */
    boolean isDatasetCachingEnabled();

    /**
     * <p>
     * Clears al of the persisted data sets from disk.
     * </p>
     */
    void clearDataCache();

    /**
     * <p>
     * Returns the current size of the data set cache directory in bytes.
     * </p>
     *
     * @return the current size of the data set cache directory in bytes
     */
    int getDatasetCacheSize();

    /**
     * <p>
     * Returns the directory location of the data set cache.
     * </p>
     *
     * @return the directory location of the data set cache
     */
    String getDatasetCacheDirectory();
}
