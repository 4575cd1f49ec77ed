/*
 * Describes a wait-time query: the base id and range plus a top-N count, a primary and optional
 * secondary dimension, an optional SQL hash, a flag for computing total wait time, supported
 * time-slice intervals and a granularity limit. Fluent setters returning WaitTimeRequest let
 * callers chain them after the constructor, and BlockingDataRequest copies an instance through
 * exactly that chain. Every field takes part in equality, hashing and the text form.
 */
package com.zaltadex.iwc.data.services.requests;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.Arrays;
import java.util.Objects;

public class WaitTimeRequest extends DataRequest {

    private static final long serialVersionUID = -3211681317048624900L;

    /**
     * Defaults to 0 until setTopN is called.
     */
    private int topN;

    private NormalizedDataDimension dimension;

    private NormalizedDataDimension secondaryDimension;

    /**
     * Boxed, so null means no SQL hash was given; StatsRequest keeps a primitive long instead.
     */
    private Long sqlHash;

    private boolean computeTotalWaitTime;

    private TimeSliceInterval[] supportedGranularities;

    private DataGranularityLimit dataGranularityLimit;

    public WaitTimeRequest(int dbId, ZonedInterval dataRange) {
        super(dbId, dataRange);
    }

    public DataGranularityLimit getDataGranularityLimit() {
        return dataGranularityLimit;
    }

    public WaitTimeRequest setDataGranularityLimit(DataGranularityLimit dataGranularityLimit) {
        this.dataGranularityLimit = dataGranularityLimit;

        return this;
    }

    public int getTopN() {
        return topN;
    }

    public WaitTimeRequest setTopN(int topN) {
        this.topN = topN;

        return this;
    }

    public NormalizedDataDimension getDimension() {
        return dimension;
    }

    public WaitTimeRequest setDimension(NormalizedDataDimension dimension) {
        this.dimension = dimension;

        return this;
    }

    public NormalizedDataDimension getSecondaryDimension() {
        return secondaryDimension;
    }

    public WaitTimeRequest setSecondaryDimension(NormalizedDataDimension secondaryDimension) {
        this.secondaryDimension = secondaryDimension;

        return this;
    }

    public Long getSqlHash() {
        return sqlHash;
    }

    public WaitTimeRequest setSqlHash(Long sqlHash) {
        this.sqlHash = sqlHash;

        return this;
    }

    public TimeSliceInterval[] getSupportedGranularities() {
        return supportedGranularities;
    }

    public WaitTimeRequest setSupportedGranularities(TimeSliceInterval[] supportedGranularities) {
        // The array is copied, so the caller can reuse its own; passing null throws
        // NullPointerException because the length is read first.
        this.supportedGranularities = Arrays.copyOf(supportedGranularities, supportedGranularities.length);

        return this;
    }

    /**
     * True as soon as a secondary dimension is set, whatever the primary dimension holds.
     */
    public boolean isSecondaryDimension() {
        return secondaryDimension != null;
    }

    public boolean isComputeTotalWaitTime() {
        return computeTotalWaitTime;
    }

    public WaitTimeRequest setComputeTotalWaitTime(boolean computeTotalWaitTime) {
        this.computeTotalWaitTime = computeTotalWaitTime;

        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        WaitTimeRequest that = (WaitTimeRequest) obj;
        // Dimensions are compared with ==, so requests are equal only when they hold the very same
        // dimension instances, while sqlHash and the limit use Objects.equals and the array is
        // compared by content.
        return topN == that.topN &&
                computeTotalWaitTime == that.computeTotalWaitTime &&
                dimension == that.dimension &&
                secondaryDimension == that.secondaryDimension &&
                Objects.equals(sqlHash, that.sqlHash) &&
                Arrays.equals(supportedGranularities, that.supportedGranularities) &&
                Objects.equals(dataGranularityLimit, that.dataGranularityLimit);
    }

    @Override
    public int hashCode() {
        // The array's content hash is added outside Objects.hash so that arrays with equal
        // elements hash alike, matching Arrays.equals.
        return 31 * Objects.hash(super.hashCode(), topN, dimension, secondaryDimension, sqlHash, computeTotalWaitTime, dataGranularityLimit) + Arrays.hashCode(supportedGranularities);
    }

    @Override
    public String toString() {
        return "WaitTimeRequest{" +
                "dbId=" + getDbId() +
                ", dataRange=" + getDataRange() +
                ", topN=" + topN +
                ", dimension=" + dimension +
                ", secondaryDimension=" + secondaryDimension +
                ", sqlHash=" + sqlHash +
                ", computeTotalWaitTime=" + computeTotalWaitTime +
                ", supportedGranularities=" + Arrays.toString(supportedGranularities) +
                ", dataGranularityLimit=" + dataGranularityLimit +
                '}';
    }
}
