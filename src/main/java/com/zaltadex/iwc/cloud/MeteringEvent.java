/*
 * Carries one usage record: when it was reported, when the usage happened, how many units were
 * used and a free-text note. Each setter returns the event itself so calls can be chained, as the
 * DAO does when it builds events from query rows.
 */
package com.zaltadex.iwc.cloud;

import java.time.Instant;

public class MeteringEvent {
    private Instant reportDate;
    private Instant usageDate;
    private int quantity;
    private String message;

    public Instant getReportDate() {
        return reportDate;
    }

    public MeteringEvent setReportDate(Instant reportDate) {
        this.reportDate = reportDate;
        return this;
    }

    public Instant getUsageDate() {
        return usageDate;
    }

    public MeteringEvent setUsageDate(Instant usageDate) {
        this.usageDate = usageDate;
        return this;
    }

    public int getQuantity() {
        return quantity;
    }

    public MeteringEvent setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public MeteringEvent setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Dates print in ISO-8601 form through Instant.toString, and the message is wrapped in single
     * quotes.
     */
    @Override
    public String toString() {
        return "MeteringEvent{" +
                "reportDate=" + reportDate +
                ", usageDate=" + usageDate +
                ", quantity=" + quantity +
                ", message='" + message + '\'' +
                '}';
    }
}
