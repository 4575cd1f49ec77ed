/*
 * Extends the base request with a metric, a granularity limit and the supported time-slice
 * intervals, all set once in the constructor. Equality and hashing compare the interval array by
 * content, and the text form shows only the metric's name.
 */
package com.zaltadex.iwc.data.services.requests;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.util.Arrays;
import java.util.Objects;

public class MetricRequest extends DataRequest {

    private static final long serialVersionUID = 760144338700266979L;

    private final MetricInstance metric;
    private final DataGranularityLimit dataGranularityLimit;
    /**
     * Stored as passed in, so the caller and this request share the same array.
     */
    private final TimeSliceInterval[] supportedGranularities;

    public MetricRequest(Integer dbId, ZonedInterval dataRange, MetricInstance metric,
                         DataGranularityLimit dataGranularityLimit, TimeSliceInterval[] supportedGranularities) {
        super(dbId, dataRange);
        this.metric = metric;
        this.dataGranularityLimit = dataGranularityLimit;
        this.supportedGranularities = supportedGranularities;
    }

    public MetricInstance getMetric() {
        return metric;
    }

    public DataGranularityLimit getDataGranularityLimit() {
        return dataGranularityLimit;
    }

    public TimeSliceInterval[] getSupportedGranularities() {
        return supportedGranularities;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        if (!super.equals(obj)) return false;
        MetricRequest that = (MetricRequest) obj;
        return Objects.equals(metric, that.metric) &&
                Objects.equals(dataGranularityLimit, that.dataGranularityLimit) &&
                Arrays.equals(supportedGranularities, that.supportedGranularities);
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash the array by identity, so its content hash is added separately
        // to stay consistent with Arrays.equals; two distinct arrays holding the same intervals
        // give equal hashes.
        return 31 * Objects.hash(super.hashCode(), metric, dataGranularityLimit) + Arrays.hashCode(supportedGranularities);
    }

    @Override
    public String toString() {
        return "MetricRequest{" +
                "dbId=" + getDbId() +
                ", dataRange=" + getDataRange() +
                ", metric='" + (metric == null ? "" : metric.getName()) + '\'' +
                ", dataGranularityLimit=" + dataGranularityLimit +
                ", supportedGranularities=" + Arrays.toString(supportedGranularities) +
                '}';
    }
}
