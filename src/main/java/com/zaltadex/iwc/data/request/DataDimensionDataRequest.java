package com.zaltadex.iwc.data.request;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Defines the information needed to retrieve data for a data dimension chart.
 */
public interface DataDimensionDataRequest {

    /**
     * Returns the Repository used to retrieve the data from
     */
    Repository getRepository();

    /**
     * Returns the Monitored Database used to retrieve the data for
     */
    MonitoredDatabase getDatabase();

    /**
     * The value given here may be widened by getOverrideCache in implementations, so reading it
     * back can return true after passing false.
     */
    void setOverrideCache(boolean bypassCache);

    boolean getOverrideCache();

    /**
     * Returns the type of data set to retrieve
     */
    DataDimensionDataSetType getDataSetType();

    /**
     * Returns the primary dimension
     */
    DataDimension getPrimaryDimension();

    /**
     * Returns the secondary dimension
     */
    DataDimension getSecondaryDimension();

    /**
     * Returns the data value type
     */
    DataValueType getDataValueType();

    /**
     * Builds a string key from every setting that changes the returned data; requests with equal
     * keys are treated as the same data.
     */
    String getRequestHash();

    String getDatabaseId();

    DatabaseType getDatabaseType();

    /**
     * End time of the last published time slice when the request was built, or zero if none had
     * been published.
     */
    long getLastDataPublishTime();

    /**
     * Returns the start time in milliseconds for history and detail chart types
     */
    long getStartTime();

    /**
     * Returns the request end time for history and detail chart types
     */
    long getEndTime();

    void setShowSQLNames(boolean showSQLNames);

    boolean getShowSQLNames();

}
