package com.zaltadex.iwc.services;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.repository.Repository;

/**
 * <p>
 * Service to access canned and custom reports.
 * </p>
 */
public interface ReportService extends RepositoryAccessingService {

    /**
     * <p>
     * Returns the canned database report based on the passed in parameters.
     * </p>
     *
     * @param databaseEntity the entity of the database to report against
     * @param trendChart the type of the trend chart to render with the report
     * @param hideIdleValues should the report hide idle session time (the excluded items)
     * @param showAllOthers should the report show the "all others" series
     *
     * @return an embedded report for the specified database
     */
    WaitTimeReport getEmbeddedDatabaseReport(MonitoredDatabase databaseEntity, TrendChart trendChart, boolean hideIdleValues, boolean showAllOthers);

    /**
     * <p>
     * Returns the embedded report for the specified database and dimension.
     * </p>
     *
     * @param databaseEntity the entity of the database to report against
     * @param trendChart the type of the trend chart to render with the report
     * @param dimensionKey the lookup key for the dimension
     *
     * @return the embedded report for the specified database and dimension
     */
    WaitTimeReport getEmbeddedFixedDimensionReport(MonitoredDatabase databaseEntity, TrendChart trendChart, String dimensionKey);

    /**
     * <p>
     * Returns an embedded report for a specific SQL statement and database.
     * </p>
     *
     * @param databaseEntity the entity of the database to report against
     * @param trendChart the type of the trend chart to render with the report
     * @param sqlCode SQL code to report against
     *
     * @return an embedded report for a specific SQL statement and database
     */
    WaitTimeReport getEmbeddedSQLReport(MonitoredDatabase databaseEntity, TrendChart trendChart, String sqlCode);

    /**
     * <p>
     * Returns the embedded report for the database grouping.
     * </p>
     *
     * @param databaseGroup the entity of the database grouping to report against
     * @param trendChart the type of the trend chart to render with the report
     *
     * @return embedded report for the database grouping
     */
    WaitTimeReport getEmbeddedDatabaseGroupReport(DatabaseGroup databaseGroup, TrendChart trendChart);

    /**
     * <p>
     * Retrieves all the Saved Reports (custom reports).
     * </p>
     *
     * @param repositoryAccess repository access information
     * @return an array of Saved Reports
     */
    SavedReport[] getSavedReports(Repository repositoryAccess);

    /**
     * <p>
     * Retrieves all the Saved Reports (custom reports) that are available for the database.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param databaseEntity the database entity to lookup reports against
     * @return an array of Saved Reports
     */
    SavedReport[] getSavedReports(Repository repositoryAccess, MonitoredDatabase databaseEntity);

    /**
     * <p>
     * Retrieves a Saved Report by name.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param reportName the lookup key
     * @return a Saved Report
     */
    SavedReport getSavedReport(Repository repositoryAccess, String reportName);

    /**
     * <p>
     * Retrieves a report (custom report) by name.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param reportName the lookup key
     * @return a report
     */
    Report getReport(Repository repositoryAccess, String reportName);

    /**
     * <p>
     * Saves a report to the repository.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param report the report to save
     */
    void saveReport(Repository repositoryAccess, Report report);

    /**
     * <p>
     * Saves a report the repository.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param report the report to save
     * @param forceNew <code>true</code> save the report as a new one even if it already has an id
     */
    void saveReport(Repository repositoryAccess, Report report, boolean forceNew);

    /**
     * <p>
     * Delete a report from the repository.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param reportName the lookup key of the report to delete
     */
    void deleteReport(Repository repositoryAccess, String reportName);

    /**
     * <p>
     * Saves a group of reports.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param group report group to save
     * @return error message if there was a problem saving, <code>null</code> if successful
     */
    String saveReportGroup(Repository repositoryAccess, ReportGroup group);

    /**
     * <p>
     * Returns a report group by ID.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param reportGroupId lookup key for the report group
     * @return a report group by ID
     */
    ReportGroup getReportGroup(Repository repositoryAccess, String reportGroupId);

    /**
     * <p>
     * Deletes a report group.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param reportGroupId id of the report group to delete
     */
    void deleteReportGroup(Repository repositoryAccess, String reportGroupId);

    /**
     * <p>
     * Returns all of the groupings of reports.
     * </p>
     *
     * @param repositoryAccess repository access information
     * @return an array of all of the groupings of reports
     */
    ReportGroup[] getReportGroups(Repository repositoryAccess);


    /**
     * <p>
     * method to check if logged in user can drop a report
     * </p>
     *
     * @param repositoryAccess repository access information
     * @param databaseId id of the database the report belongs to, or null for none
     * @param operation name of the operation, used in the privileges error
     * @return true if user is owner of report or admin false if not
     */
    boolean userCanManageReport(Repository repositoryAccess, Integer databaseId, String operation);
}
