/*
 * Base class that holds the fields shared by data dimension requests: the repository, the
 * monitored database, the two dimensions and the value type, plus cache and display flags.
 * Subclasses supply the data set type, the time range and the request hash, and may record the
 * last publish time through the protected setter. getOverrideCache combines the explicit flag with
 * the value type, and subclasses that override it can fall back to this rule through super.
 */
package com.zaltadex.iwc.data.request;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

public abstract class AbstractDataDimensionDataRequest implements DataDimensionDataRequest {

    /**
     * ID_DELIMITER separates the fields of the request hash strings that subclasses build.
     * FILTER_DELIMITER separates a dimension from its filter values and separates those values
     * from each other.
     */
    protected static final String ID_DELIMITER = "|";
    protected static final String FILTER_DELIMITER = "~";

    private Repository repo;
    private MonitoredDatabase db;
    private DataValueType dataValueType;
    private DataDimension primaryDimension;
    private DataDimension secondaryDimension;
    /**
     * SQL names are shown unless a caller turns them off.
     */
    private boolean showSQLNames = true;
    /**
     * Stays 0 until a subclass calls setLastDataPublishTime.
     */
    private long lastDataPublishTime;
    private boolean overrideCache = false;

    public AbstractDataDimensionDataRequest(Repository repo, MonitoredDatabase db,
            DataDimension primaryDimension, DataDimension secondaryDimension, DataValueType dataValueType) {

        this.repo = repo;
        this.db = db;
        this.primaryDimension = primaryDimension;
        this.secondaryDimension = secondaryDimension;
        this.dataValueType = dataValueType;
    }

    @Override
    public Repository getRepository() {
        return repo;
    }

    @Override
    public MonitoredDatabase getDatabase() {
        return db;
    }

    @Override
    public void setOverrideCache(boolean overrideCache) {
        this.overrideCache = overrideCache;
    }

    @Override
    public boolean getOverrideCache() {
        // IO_PERFORMANCE requests always bypass the cache, even when overrideCache was set to
        // false.
        return overrideCache || getDataValueType() == DataValueType.IO_PERFORMANCE;
    }

    @Override
    public abstract DataDimensionDataSetType getDataSetType();

    @Override
    public DataDimension getPrimaryDimension() {
        return primaryDimension;
    }

    @Override
    public DataDimension getSecondaryDimension() {
        return secondaryDimension;
    }

    @Override
    public DataValueType getDataValueType() {
        return dataValueType;
    }

    @Override
    public abstract String getRequestHash();

    @Override
    public String getDatabaseId() {
        // Both database accessors return null, rather than throwing, when the request was built
        // without a database.
        return db != null ? db.getId().toString() : null;
    }

    @Override
    public DatabaseType getDatabaseType() {
        return db != null ? db.getDatabaseType() : null;
    }

    protected void setLastDataPublishTime(long lastDataPublishTime) {
        this.lastDataPublishTime = lastDataPublishTime;
    }

    @Override
    public long getLastDataPublishTime() {
        return lastDataPublishTime;
    }

    @Override
    public abstract long getStartTime();

    @Override
    public abstract long getEndTime();

    @Override
    public void setShowSQLNames(boolean showSQLNames) {
        this.showSQLNames = showSQLNames;
    }

    @Override
    public boolean getShowSQLNames() {
        return showSQLNames;
    }
}
