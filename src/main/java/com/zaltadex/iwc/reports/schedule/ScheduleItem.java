/*
 * Links one schedule to one report or report group by id and type, with a sort order for its place
 * among the schedule's items. The loaded Report or ReportGroup is set separately, and both stay
 * null until a setter fills them.
 */
package com.zaltadex.iwc.reports.schedule;

import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;

/**
 * A report (type R) or report group (type G) mailed by a schedule (CONR_SCHEDULE_ITEMS), with the
 * report or group itself once it has been loaded.
 *
 */
public class ScheduleItem {

    /**
     * Codes for the type field; isReport and isReportGroup compare against these exactly, so any
     * other text, or null, is neither kind.
     */
    public static final String REPORT       = "R";
    public static final String REPORT_GROUP = "G";

    private String      scheduleId;
    private String      itemId;
    private String      type;
    /**
     * Position of the item within its schedule; nothing here checks for duplicate or missing
     * positions.
     */
    private int         sortOrder;
    /**
     * Both start null, and the setters do not check them against the type.
     */
    private Report      report;
    private ReportGroup reportGroup;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gives false for a null type, because the constant is the receiver of equals.
     */
    public boolean isReport() {
        return REPORT.equals(type);
    }

    public boolean isReportGroup() {
        return REPORT_GROUP.equals(type);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ReportGroup getReportGroup() {
        return reportGroup;
    }

    public void setReportGroup(ReportGroup reportGroup) {
        this.reportGroup = reportGroup;
    }
}
