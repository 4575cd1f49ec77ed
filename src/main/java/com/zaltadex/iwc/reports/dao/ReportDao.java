/*
 * Declares the data access contract for saved reports and report groups: listing, looking up, name
 * checks, saving, loading, deleting and cleanup. It also covers inserting, updating, deleting and
 * fetching groups. Report and group objects are rebuilt against a given Repository and, for
 * reports, a MonitoredDatabase.
 */
package com.zaltadex.iwc.reports.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.repository.Repository;

public interface ReportDao
        extends RepositoryAccessingDao {

    /**
     * Returns the stored rows for the given database id. The rows are the form that SavedReport
     * wraps.
     */
    public ReportRow[] getSavedReports(Integer dbId);

    public ReportRow getSavedReport(String reportId);

    public boolean reportExists(String reportId);

    public String getReportName(String reportId);

    public boolean reportNameExists(String name);

    /**
     * Takes the name and a report id, so a name check can be made with respect to one particular
     * report.
     */
    public boolean reportNameExists(String name, String reportId);

    public Integer getReportDatabaseId(String reportId);

    /**
     * Returns a String, which gives callers the report's id as text.
     */
    public String saveReport(Report report);

    /**
     * Gets the Report object associated with the specified reportId
     */
    public Report getReport(String reportId, Repository repository, MonitoredDatabase db);

    public void deleteReport(String reportId);

    public void cleanUpReportData(String reportId);

    /**
     * Inserts the reportGroup and returns a new Group Id.
     */
    public String insertReportGroup(ReportGroup reportGroup);

    public void updateReportGroup(ReportGroup reportGroup);

    public void deleteReportGroup(String groupId);

    public ReportGroup[] getAllReportGroups(Repository repository);

    public ReportGroup getReportGroup(Repository repository, String groupId);

}
