/*
 * Summarizes one day of tuning advice. It holds the day, an alarm level, and three counts copied
 * from a TuningAdviceDay. The date comes from the day's Date, read in the JVM default zone, and is
 * exposed only as an ISO string under "date". The alarm level and counts serialize through their
 * getters.
 */
package com.zaltadex.iwc.rest.internal.dates.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.dates.domain.TuningAdviceDay;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public class TuningDayDto {

    private final LocalDate date;
    private final AlarmLevel alarmLevel;
    private final int queryAdviceCount;
    private final int indexAdviceCount;
    private final int indexRecommendationCount;

    public TuningDayDto(TuningAdviceDay day) {
        // getTime gives epoch milliseconds. Converting them in the default zone means the same
        // instant can fall on different calendar days on servers set to different zones.
        this.date = LocalDateTime.ofInstant(Instant.ofEpochMilli(day.getDate().getTime()), TimeZone.getDefault().toZoneId())
                .toLocalDate();
        this.alarmLevel = day.getAlarmLevel();
        this.queryAdviceCount = day.getQueryAdvices();
        this.indexAdviceCount = day.getIndexAdvices();
        this.indexRecommendationCount = day.getIndexRecommendations();
    }

    /**
     * Renames the JSON key from formattedDate to date. The private LocalDate field has no getter
     * of its own, so by Jackson's defaults it is not written separately.
     */
    @JsonProperty("date")
    public String getFormattedDate() {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
    }

    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }

    public int getQueryAdviceCount() {
        return queryAdviceCount;
    }

    public int getIndexAdviceCount() {
        return indexAdviceCount;
    }

    public int getIndexRecommendationCount() {
        return indexRecommendationCount;
    }

    @Override
    public String toString() {
        // LocalDate's toString is also ISO yyyy-MM-dd, so the logged date matches the JSON one.
        return "TuningDayDto{" +
                "date=" + date +
                ", alarmLevel=" + alarmLevel +
                ", queryAdviceCount=" + queryAdviceCount +
                ", indexAdviceCount=" + indexAdviceCount +
                ", indexRecommendationCount=" + indexRecommendationCount +
                '}';
    }
}
