/*
 * Serializable record of one collected metric value: the query ID, metric name, timestamp and
 * value from the constructor, plus a metrics table ID that the constructor leaves null for
 * setMetricID to fill. Serializing it also needs MetricName to be serializable.
 */
package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.iwc.metrics.domain.MetricName;

import java.io.Serializable;
import java.sql.Timestamp;

public class MetricsResult implements Serializable {
    private static final long serialVersionUID = 3772710326469989705L;
    
    Long metricID; // table Id
    Long queryID; // MetricsQuery Id
    MetricName metricName;
    Timestamp timeStamp;
    Long value;
    
    public MetricsResult(Long queryID, MetricName metricName, Timestamp timeStamp, Long value) {
        super();
        this.queryID = queryID;
        this.metricName = metricName;
        this.timeStamp = timeStamp;  
        this.value = value;
    }

    public Long getMetricID() {
        return metricID;
    }
    public void setMetricID(Long metricID) {
        this.metricID = metricID;
    }
    
    public Long getQueryID() {
        return queryID;
    }
    public void setQueryID(Long queryID) {
        this.queryID = queryID;
    }
    public MetricName getMetricName() {
        return metricName;
    }
    public void setMetricName(MetricName metricName) {
        this.metricName = metricName;
    }
    public Timestamp getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(Timestamp timeStamp) {
        this.timeStamp = timeStamp;
    }
    public Long getValue() {
        return value;
    }
    public void setValue(Long value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("MetricsResult[");
        // A queryID below 0, such as -1, is left out; otherwise the text reads like
        // "MetricsResult[queryID=5,metricName=...,date=...,value=42]".
        if (queryID > -1 )
            buffer.append("queryID=").append(getQueryID()).append(",");
        buffer.append("metricName=").append(getMetricName()).append(",");
        buffer.append("date=").append(getTimeStamp()).append(",");
        buffer.append("value=").append(getValue());
        buffer.append("]");
        return buffer.toString();
    }

}
