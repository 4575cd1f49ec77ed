/*
 * Summarization steps for one database id each; the manager calls them as ten-minute, hourly,
 * daily, repair, then deadlock ten-minute and deadlock hourly.
 */
package com.zaltadex.idc.trending.service;

public interface SummarizerServiceMBean {
    void summarizeHourly(int databaseId);
    void summarizeTenMinutes(int databaseId);
    void summarizeDaily(int databaseId);
    void summarizeRepair(int databaseId);
    void summarizeDeadlockHourly(int databaseId);

    void summarizeDeadlockTenMinutes(int databaseId);

    int getStoredHourlyDays(int databaseId);
}
