/*
 * Holds one severity band of an alert: a severity label plus lower and upper bounds. The bounds
 * are boxed Doubles, so either one can be null when not set.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

public class AlertLevelDTO {

    private String severity;
    private Double levelMin;
    private Double levelMax;

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public Double getLevelMin() {
        return levelMin;
    }

    public void setLevelMin(Double levelMin) {
        this.levelMin = levelMin;
    }

    public Double getLevelMax() {
        return levelMax;
    }

    public void setLevelMax(Double levelMax) {
        this.levelMax = levelMax;
    }

}
