/*
 * Collects DpaConTime records in insertion order, keeps the distinct activity names sorted in a
 * TreeSet, and holds a start time formatted for display.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.iwc.utils.DateFormatFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * DpaConTimes data transfer object.
 *
 */
public class DpaConTimes {

    private List<DpaConTime> conTimeList = new ArrayList<>();
    private Set<String> activities = new TreeSet<>();
    private Timestamp startTime;

    /**
     * A null record fails on getActivity before anything is stored; each record goes into the
     * list, while a repeated activity is kept only once in the set.
     */
    public boolean add(DpaConTime rec) {
        activities.add(rec.getActivity());
        return conTimeList.add(rec);
    }

    public List<DpaConTime> getList() {
        return conTimeList;
    }

    public String getLegend() {
        return "(HH:MI:SS.mil)";
    }

    public String getStartTime() {
        return DateFormatFactory.getMediumDayTimeFormat().format(this.startTime);
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Set<String> getActivities() {
        return this.activities;
    }
}
