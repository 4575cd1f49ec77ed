/*
 * Carries the summary result for one table: its name as an ObjectName, alarm level, aggregate
 * score, alarm score percentage and row count. All values are set once by the constructor and only
 * read afterwards, as no setters exist.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

/**
 * This table to keep table summary data
 *
 */
public class TableSummary {

    private ObjectName tableName;

    private AlarmLevel alarmLevel;

    private double tableScore;

    private double tableAlarmScorePct;

    private long tableRowCount;

    public TableSummary(ObjectName tableName, AlarmLevel alarmLevel, double tableScore,
        double tableAlarmScorePct, long tableRowCount) {
        this.tableName = tableName;
        this.alarmLevel = alarmLevel;
        this.tableScore = tableScore;
        this.tableAlarmScorePct = tableAlarmScorePct;
        this.tableRowCount = tableRowCount;
    }

    public ObjectName getTableName() {
        return tableName;
    }

    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }

    public double getTableScore() {
        return tableScore;
    }

    public double getTableAlarmScorePct() {
        return tableAlarmScorePct;
    }

    public long getTableRowCount() {
        return tableRowCount;
    }

    @Override
    public String toString() {
        // Labels the two score fields as table aggregate score and table alarm score percent
        // rather than by field name.
        return "TableSummary [tableName=" + tableName + ", alarmLevel=" + alarmLevel
            + ", " + "table aggregate score =" + tableScore + ", table alarm score percent ="
            + tableAlarmScorePct + ", table row count =" + tableRowCount + "]";
    }
}
