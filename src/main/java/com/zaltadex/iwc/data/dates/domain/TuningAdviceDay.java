/*
 * Holds one day's tuning-advice tallies for a fixed timestamp. Three counters start at zero and
 * grow through increment methods that return the same instance, so calls can be chained. An alarm
 * level starts as UNKNOWN.
 */
package com.zaltadex.iwc.data.dates.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.sql.Timestamp;

public class TuningAdviceDay {
    private final Timestamp date;
    private AlarmLevel alarmLevel = AlarmLevel.UNKNOWN;
    private int queryAdvices;
    private int indexAdvices;
    private int indexRecommendations;

    public TuningAdviceDay(Timestamp date) {
        this.date = date;
    }

    public Timestamp getDate() {
        return date;
    }

    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }

    public int getQueryAdvices() {
        return queryAdvices;
    }

    public int getIndexAdvices() {
        return indexAdvices;
    }

    public int getIndexRecommendations() {
        return indexRecommendations;
    }

    public void setAlarmLevel(AlarmLevel alarmLevel) {
        // A null argument is ignored, so the earlier level stays rather than being cleared.
        if (alarmLevel != null) {
            this.alarmLevel = alarmLevel;
        }
    }

    /**
     * Adds count as given, with no sign check: a tally of 3 followed by incrementQueryAdvices(-1)
     * becomes 2.
     */
    public TuningAdviceDay incrementQueryAdvices(int count) {
        this.queryAdvices += count;
        return this;
    }

    public TuningAdviceDay incrementIndexAdvices(int count) {
        this.indexAdvices += count;
        return this;
    }

    public TuningAdviceDay incrementIndexRecommendations(int count) {
        this.indexRecommendations += count;
        return this;
    }
}
