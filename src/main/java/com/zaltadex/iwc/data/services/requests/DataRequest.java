/*
 * Holds the database id and zoned time range shared by the request types, with fluent setters,
 * value equality and a text form; requests are Serializable. Its setters return DataRequest, so a
 * chain started on a subclass loses the subtype.
 */
package com.zaltadex.iwc.data.services.requests;

import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

public class DataRequest implements Serializable {

    private static final long serialVersionUID = 6359903373934865366L;

    private Integer dbId;

    private ZonedInterval dataRange;

    public DataRequest(Integer dbId, ZonedInterval dataRange) {
        this.dbId      = dbId;
        this.dataRange = dataRange;
    }

    /**
     * Both time getters delegate to dataRange and throw NullPointerException if it is null.
     */
    public ZonedDateTime getStartTime() {
        return dataRange.getStartTime();
    }

    public ZonedDateTime getEndTime() {
        return dataRange.getEndTime();
    }

    public Integer getDbId() {
        return dbId;
    }

    public DataRequest setDbId(Integer dbId) {
        this.dbId = dbId;
        return this;
    }

    public ZonedInterval getDataRange() {
        return dataRange;
    }

    public DataRequest setDataRange(ZonedInterval dataRange) {
        this.dataRange = dataRange;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing exact classes keeps a subclass instance from equalling a plain DataRequest
        // with the same id and range.
        if (obj == null || getClass() != obj.getClass()) return false;
        DataRequest that = (DataRequest) obj;
        return Objects.equals(dbId, that.dbId) && Objects.equals(dataRange, that.dataRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbId, dataRange);
    }

    @Override
    public String toString() {
        return "DataRequest{dbId=" + dbId + ", dataRange=" + dataRange + '}';
    }
}
