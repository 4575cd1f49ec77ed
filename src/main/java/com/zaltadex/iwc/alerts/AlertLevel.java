/*
 * Mutable holder for one alert level: a status, an optional min/max range, a value string and a
 * contact id.
 */
package com.zaltadex.iwc.alerts;

/**
 * State of alert level
 *
 */
public class AlertLevel {

    private AlertStatus status;
    /**
     * Boxed Doubles stay null until set, so an unset bound differs from zero. The setters take
     * primitives, so a bound cannot be cleared back to null once set.
     */
    private Double levelMin;
    private Double levelMax;
    private String levelValue;
    private String contactId;

    public AlertStatus getStatus() {
        return status;
    }

    public void setStatus(AlertStatus status) {
        this.status = status;
    }

    public Double getLevelMin() {
        return levelMin;
    }

    public void setLevelMin(double levelMin) {
        this.levelMin = levelMin;
    }

    public Double getLevelMax() {
        return levelMax;
    }

    public void setLevelMax(double levelMax) {
        this.levelMax = levelMax;
    }

    public String getLevelValue() {
        return levelValue;
    }

    public void setLevelValue(String levelValue) {
        this.levelValue = levelValue;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }
}
