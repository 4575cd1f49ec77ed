/*
 * Holds one anomaly-detection row for a database at a point in time: a prediction and its standard
 * deviation, a rolling prediction and its standard deviation, the observed wait time and a
 * ten-minute rollup count. Each setter returns this, so a record can be built in one chained
 * expression. Every Double setter rounds to one decimal place and skips null, so a value that is
 * already set stays in place. equals compares every field by value, and hashCode uses only fields
 * that equals also compares.
 */
package com.zaltadex.idc.database.anomalies.domain;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.apache.commons.math3.util.Precision;

public class AnomalyDetectionRecord {
    private int dbId;
    private ZonedDateTime dateTime;
    private Double predictionValue;
    private Double predictionStdDev;
    private Double rollingPrediction;
    private Double rollingStdDev;
    private Double waitTime;
    private Integer tenMinuteRollup;

    /**
     * Number of decimal places kept by the Double setters; Precision.round(x, 1) rounds half up,
     * so 12.34 becomes 12.3 and 12.36 becomes 12.4.
     */
    private static final int PRECISION_FACTOR = 1;

    public int getDbId() {
        return dbId;
    }

    public AnomalyDetectionRecord setDbId(final int dbId) {
        this.dbId = dbId;
        return this;
    }

    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    public AnomalyDetectionRecord setDateTime(final ZonedDateTime dateTime) {
        this.dateTime = dateTime;
        return this;
    }

    public Double getPredictionValue() {
        return predictionValue;
    }

    /**
     * A null argument is skipped rather than stored, so passing null never clears an earlier
     * prediction; the other four Double setters follow the same rule.
     */
    public AnomalyDetectionRecord setPredictionValue(final Double predictionValue) {
        if (predictionValue != null) {
            this.predictionValue = Precision.round(predictionValue, PRECISION_FACTOR);
        }
        return this;
    }

    public Double getPredictionStdDev() {
        return predictionStdDev;
    }

    public AnomalyDetectionRecord setPredictionStdDev(final Double predictionStdDev) {
        if (predictionStdDev != null) {
            this.predictionStdDev = Precision.round(predictionStdDev, PRECISION_FACTOR);
        }
        return this;
    }

    public Double getRollingPrediction() {
        return rollingPrediction;
    }

    public AnomalyDetectionRecord setRollingPrediction(final Double rollingPrediction) {
        if (rollingPrediction != null) {
            this.rollingPrediction = Precision.round(rollingPrediction, PRECISION_FACTOR);
        }
        return this;
    }

    public Double getRollingStdDev() {
        return rollingStdDev;
    }

    public AnomalyDetectionRecord setRollingStdDev(final Double rollingStdDev) {
        if (rollingStdDev != null) {
            this.rollingStdDev = Precision.round(rollingStdDev, PRECISION_FACTOR);
        }
        return this;
    }

    public Double getWaitTime() {
        return waitTime;
    }

    public AnomalyDetectionRecord setWaitTime(final Double waitTime) {
        if (waitTime != null) {
            this.waitTime = Precision.round(waitTime, PRECISION_FACTOR);
        }
        return this;
    }

    /**
     * Unboxes the stored Integer, so setTenMinuteRollup must have been given a non-null value
     * first, or this throws a NullPointerException.
     */
    public int getTenMinuteRollup() {
        return tenMinuteRollup;
    }

    /**
     * Unlike the Double setters, this stores null as given and does no rounding.
     */
    public AnomalyDetectionRecord setTenMinuteRollup(final Integer tenMinuteRollup) {
        this.tenMinuteRollup = tenMinuteRollup;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnomalyDetectionRecord that = (AnomalyDetectionRecord) o;
        if (dbId != that.dbId) return false;
        if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) return false;
        // Double.equals compares bit patterns, so NaN matches NaN while 0.0 and -0.0 do not match.
        if (predictionValue != null ? !predictionValue.equals(that.predictionValue) : that.predictionValue != null)
            return false;
        if (predictionStdDev != null ? !predictionStdDev.equals(that.predictionStdDev) : that.predictionStdDev != null)
            return false;
        if (rollingPrediction != null ? !rollingPrediction.equals(that.rollingPrediction) : that.rollingPrediction != null)
            return false;
        if (rollingStdDev != null ? !rollingStdDev.equals(that.rollingStdDev) : that.rollingStdDev != null)
            return false;
        if (waitTime != null ? !waitTime.equals(that.waitTime) : that.waitTime != null) return false;
        return tenMinuteRollup != null ? tenMinuteRollup.equals(that.tenMinuteRollup) : that.tenMinuteRollup == null;
    }

    @Override
    public int hashCode() {
        // Every value hashed here is also compared in equals, so two equal records always produce
        // the same hash.
        return Objects.hash(dateTime, dateTime, predictionValue, predictionStdDev, rollingPrediction, rollingStdDev, waitTime, tenMinuteRollup);
    }

    @Override
    public String toString() {
        return "AnomalyDetectionRecord{" +
            "dbId=" + dbId +
            ", dateTime=" + dateTime +
            ", predictionValue=" + predictionValue +
            ", predictionStdDev=" + predictionStdDev +
            ", rollingPrediction=" + rollingPrediction +
            ", rollingStdDev=" + rollingStdDev +
            ", waitTime=" + waitTime +
            ", tenMinuteRollup=" + tenMinuteRollup +
            '}';
    }
}
