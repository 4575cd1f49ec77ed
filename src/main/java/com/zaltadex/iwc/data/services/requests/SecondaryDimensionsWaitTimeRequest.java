/*
 * Carries a wait-time query over a list of dimensions for one SQL hash, on top of the base id and
 * range. Fields beyond the base are filled by plain void setters, so they cannot be chained, and
 * until set sqlHash and topN are 0 while the list and limit are null. All fields take part in
 * equality, hashing and the text form.
 */
package com.zaltadex.iwc.data.services.requests;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;

import java.util.List;
import java.util.Objects;

public class SecondaryDimensionsWaitTimeRequest extends DataRequest {

    private static final long serialVersionUID = -4501754212085295920L;

    private long sqlHash;

    private List<NormalizedDataDimension> dimensions;

    private int topN;

    private DataGranularityLimit dataGranularityLimit;

    /**
     * The int id is boxed to Integer for the base class.
     */
    public SecondaryDimensionsWaitTimeRequest(int dbId, ZonedInterval dataRange) {
        super(dbId, dataRange);
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public void setSqlHash(long sqlHash) {
        this.sqlHash = sqlHash;
    }

    public List<NormalizedDataDimension> getDimensions() {
        return dimensions;
    }

    /**
     * The list is kept by reference, so later changes to it by the caller alter this request and
     * its hash.
     */
    public void setDimensions(List<NormalizedDataDimension> dimensions) {
        this.dimensions = dimensions;
    }

    public int getTopN() {
        return topN;
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public DataGranularityLimit getDataGranularityLimit() {
        return dataGranularityLimit;
    }

    public void setDataGranularityLimit(DataGranularityLimit dataGranularityLimit) {
        this.dataGranularityLimit = dataGranularityLimit;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        SecondaryDimensionsWaitTimeRequest that = (SecondaryDimensionsWaitTimeRequest) obj;
        // List equality is element by element in order, so the same dimensions in another order
        // make the requests unequal.
        return sqlHash == that.sqlHash &&
                topN == that.topN &&
                Objects.equals(dataGranularityLimit, that.dataGranularityLimit) &&
                Objects.equals(dimensions, that.dimensions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sqlHash, dimensions, topN, dataGranularityLimit);
    }

    @Override
    public String toString() {
        return "SecondaryDimensionWaitTimeRequest{" +
                "dbId=" + getDbId() +
                ", dataRange=" + getDataRange() +
                ", sqlHash=" + sqlHash +
                ", dimensions=" + dimensions +
                ", topN=" + topN +
                ", dataGranularityLimit=" + dataGranularityLimit +
                '}';
    }
}
