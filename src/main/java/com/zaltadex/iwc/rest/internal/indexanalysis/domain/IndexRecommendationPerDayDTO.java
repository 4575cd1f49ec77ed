/*
 * Holds the number of index recommendations for one calendar date and derives a status from that
 * count through the nested enum. The date is serialized as an ISO string under the key date, and
 * the raw LocalDate getter is hidden from JSON.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class IndexRecommendationPerDayDTO {
    private final LocalDate date;
    private final int count;

    /**
     * The constants are checked in declaration order, so each upper limit must be larger than the
     * one before it.
     */
    public enum RecommendationPerDayStatus {
        NONE(0),
        WARNING(5),
        CRITICAL(Integer.MAX_VALUE);

        private final int recommendationUpperLimit;

        RecommendationPerDayStatus(int recommendationUpperLimit) {
            this.recommendationUpperLimit = recommendationUpperLimit;
        }

        /**
         * Returns the first constant whose inclusive limit is at least the count. A count of 0 or
         * any negative count gives NONE, 1 to 5 give WARNING, and 6 or more give CRITICAL.
         */
        public static RecommendationPerDayStatus getRecommendation(int recommendationCount) {
            for (RecommendationPerDayStatus e : values()) {
                if (recommendationCount <= e.recommendationUpperLimit)
                    return e;
            }
            // No int can reach this line, because CRITICAL's limit is Integer.MAX_VALUE.
            throw new IllegalArgumentException("Not such a limit for status recommendations.");
        }
    }

    public IndexRecommendationPerDayDTO(LocalDate date, int count) {
        this.date = date;
        this.count = count;
    }

    /**
     * Represents a date with zero recommendations, which gives status NONE.
     */
    public IndexRecommendationPerDayDTO(LocalDate date) {
        this(date, 0);
    }

    @JsonProperty("date")
    public String getFormattedDate() {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
    }

    @JsonIgnore
    public LocalDate getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    public RecommendationPerDayStatus getStatus() {
        return RecommendationPerDayStatus.getRecommendation(count);
    }
}
