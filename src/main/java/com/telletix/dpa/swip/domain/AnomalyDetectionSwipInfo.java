package com.telletix.dpa.swip.domain;

/**
 * Immutable class holding information about Anomaly Detection to be reported to SWIP.
 *
 */
public class AnomalyDetectionSwipInfo {

    /**
     * Shared sentinel for "no data": every field holds Integer.MIN_VALUE (the doubles hold
     * -2147483648.0), so consumers can tell it apart from real counts, which are never negative.
     */
    public static final AnomalyDetectionSwipInfo EMPTY =
        new AnomalyDetectionSwipInfo(Integer.MIN_VALUE, Integer.MIN_VALUE, (double) Integer.MIN_VALUE, (double) Integer.MIN_VALUE,
            (double) Integer.MIN_VALUE, (double) Integer.MIN_VALUE);

    /**
     * Fields are final and only boxed immutable values are stored, so instances can be shared
     * freely, as EMPTY is.
     */
    private final Integer adWarningCount;
    private final Integer adCriticalCount;
    private final Double adStdMin;
    private final Double adStdMax;
    private final Double adStdAvg;
    private final Double adStdStd;


    /**
     * Creates immutable class for holding ingredients for final Anomaly Detection SWIP info.
     */
    public AnomalyDetectionSwipInfo(Integer adWarningCount, Integer adCriticalCount, Double adStdMin, Double adStdMax, Double adStdAvg, Double adStdStd) {
        this.adWarningCount = adWarningCount;
        this.adCriticalCount = adCriticalCount;
        this.adStdMin = adStdMin;
        this.adStdMax = adStdMax;
        this.adStdAvg = adStdAvg;
        this.adStdStd = adStdStd;
    }

    /**
     * Get the ad warning count.
     *
     * @return ADWarningCount.
     */
    public Integer getAdWarningCount() {
        return adWarningCount;
    }

    /**
     * Get the ad critical count.
     *
     * @return ADCriticalCount.
     */
    public Integer getAdCriticalCount() {
        return adCriticalCount;
    }

    /**
     * Get the ad Std Min.
     *
     * @return ADStdMin.
     */
    public Double getAdStdMin() {
        return adStdMin;
    }

    /**
     * Get the ad Std Max.
     *
     * @return ADStdMax.
     */
    public Double getAdStdMax() {
        return adStdMax;
    }

    /**
     * Get the ad Std Avg.
     *
     * @return ADStdAvg.
     */
    public Double getAdStdAvg() {
        return adStdAvg;
    }

    /**
     * Get the ad Std Std.
     *
     * @return ADStdStd.
     */
    public Double getAdStdStd() {
        return adStdStd;
    }

    /**
     * The output starts with "{," because the first field is also prefixed with a comma.
     */
    @Override
    public String toString() {
        return "AnomalyDetectionSwipInfo{" +
                ", adWarningCount=" + adWarningCount +
                ", adCriticalCount=" + adCriticalCount +
                ", adStdMin=" + adStdMin +
                ", adStdMax=" + adStdMax +
                ", adStdAvg=" + adStdAvg +
                ", adStdStd=" + adStdStd +
                '}';
    }
}
