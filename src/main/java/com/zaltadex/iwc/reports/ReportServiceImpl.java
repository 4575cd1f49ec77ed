/*
 * Builds embedded wait-time chart reports for a single database, a database group, a fixed
 * dimension or an SQL statement. Each is built by creating an EmbeddedWaitTimeReport and tuning
 * its TrendChartProperties. The class also manages saved reports and report groups through a
 * ReportDao. A SearchService resolves the display names for fixed-parameter ids. When loading a
 * report whose monitored database no longer exists, the report is deleted and
 * ReportDatabaseNotFoundException is thrown. Saving, deleting and group updates first check,
 * through validateReportManagement, that the user may manage reporting on the report's database; a
 * null database id always passes.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartItemClickAction;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.reports.dao.ReportDao;
import com.zaltadex.iwc.reports.dao.ReportRow;
import com.zaltadex.iwc.reports.exceptions.DuplicateReportNameException;
import com.zaltadex.iwc.reports.exceptions.InvalidReportNameException;
import com.zaltadex.iwc.reports.exceptions.ReportDatabaseNotFoundException;
import com.zaltadex.iwc.reports.exceptions.ReportNotFoundException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.services.SearchService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportServiceImpl implements ReportService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ReportServiceImpl.class);
	
	/**
	 * Set through its setter. Used by the saved-report and report-group methods but not by the
	 * embedded report builders.
	 */
	private ReportDao reportDao;
	/**
	 * Used only by the fixed-dimension and SQL report builders, to turn a numeric parameter id
	 * into its display name.
	 */
	private SearchService searchService;

	public void setReportDao(ReportDao reportDao) {
		this.reportDao = reportDao;
	}
	
	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	/**
	 * Chooses the report by chart type. TOP_INSTANCES and TOP_INSTANCES_BY_RAC_WAIT become balance
	 * reports, and the second is allowed only for RAC groups. RAC_OVERHEAD_FOR_CLUSTER also
	 * requires a RAC group. The two across-instances types list the group's databases directly.
	 * Any other type throws UnsupportedOperationException.
	 */
	@Override
	public WaitTimeReport getEmbeddedDatabaseGroupReport(DatabaseGroup group, TrendChart chartType) {
		WaitTimeReport report = null;
		
		if (group == null) {
			throw new IllegalArgumentException("DatabaseGroup is required");
		}
		
		if (chartType == TrendChart.TOP_INSTANCES) {
			report = buildDatabaseBalanceReport(group, chartType);
			return report;
		} else if (chartType == TrendChart.TOP_INSTANCES_BY_RAC_WAIT) {
			if (group.getGroupType() != DatabaseGroupType.RAC) {
				throw new UnsupportedOperationException("Report type [" + chartType.getDescription() + "] is only supported for RAC groups");
			}
			report = buildDatabaseBalanceReport(group, chartType);
			return report;
		} else if (chartType == TrendChart.RAC_OVERHEAD_FOR_CLUSTER) {
			if  (group.getGroupType() != DatabaseGroupType.RAC) {
				throw new UnsupportedOperationException("Report type [" + chartType.getDescription() + "] is only supported for RAC groups");
			}
			// The database argument is null because the report spans the whole group; the member
			// databases are added to the properties below instead.
			report = new EmbeddedWaitTimeReport(group.getRepository(), null, TrendChart.RAC_OVERHEAD_FOR_CLUSTER, false);

			TrendChartProperties props = report.getTrendChartProperties();
			props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);

			MonitoredDatabase[] databases = group.getDatabases();
			// Adds each member database's id so that the chart covers the whole group. A group
			// with no databases adds nothing.
			for (int i = 0; i < databases.length; i++) {
				props.addDatabase(databases[i].getId());
			}

			ChartTitleBuilder.addTitleToRACOverheadReport(props, group);
			return report;
		} else if ((chartType == TrendChart.TOP_WAITS_ACROSS_INSTANCES) || (chartType == TrendChart.TOP_SQL_ACROSS_INSTANCES)) {
			report = new EmbeddedWaitTimeReport(group.getRepository(), null, chartType, false);

			TrendChartProperties props = report.getTrendChartProperties();
			props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);

			MonitoredDatabase[] databases = group.getDatabases();
			for (int i = 0; i < databases.length; i++) {
				props.addDatabase(databases[i].getId());
			}

			// Uses the generic group title builder, unlike the RAC overhead and balance reports,
			// which have their own title builders.
			ChartTitleBuilder.addTitleToDatabaseGroupReport(props, group);

			return report;
		} else {
			throw new UnsupportedOperationException("The Report Type [" + chartType.getDescription() + "] is not a valid Database Group report");
		}
	}
	
	/**
	 * Builds a report in which each group member becomes a user-defined parameter, keyed by its id
	 * as a string and labelled with its name, rather than being added as a database. Clicking
	 * category labels is disabled. The last constructor argument is true here, while the group
	 * reports above pass false.
	 */
	private WaitTimeReport buildDatabaseBalanceReport(DatabaseGroup group, TrendChart chartType) {
		WaitTimeReport report = new EmbeddedWaitTimeReport(group.getRepository(), null, chartType, true);

		TrendChartProperties props = report.getTrendChartProperties();
		props.setCategoryLabelClickAction(ChartItemClickAction.NO_ACTION);
		props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);			

		MonitoredDatabase[] databases = group.getDatabases();
		for (int i = 0; i < databases.length; i++) {
			props.addUserDefinedParameter(databases[i].getId().toString(), databases[i].getName());
		}

		ChartTitleBuilder.addTitleToBalanceReport(props, group);
		
		return report;
	}

	@Override
	public WaitTimeReport getEmbeddedDatabaseReport(MonitoredDatabase database, TrendChart chartType, boolean hideIdleValues, boolean showAllOthers) {
		if (chartType == null) {
			throw new IllegalArgumentException("ChartType is required");
		}
		
		if (database != null && !chartType.isDatabaseSpecific()) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] is not specific to one database");
		}
		
		if (database == null && chartType.isDatabaseSpecific()) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] is requires a database");
		}
		
		if (!chartType.supportsDatabase(database)) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] is not supported for this database [databaseName=" + database.getName() + ", databaseType=" + database.getDatabaseType() + "]");
		}
		
		if (chartType.requiresFixedDimension()) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] requires a fixed parameter id [fixedDimension=" + chartType.getFixedDimension().getDescription() + "]");
		}
		
		// The last constructor argument is true for every chart type except distribution charts.
		WaitTimeReport report = new EmbeddedWaitTimeReport(database.getRepository(), database, chartType, !chartType.isDistributionChart());
		TrendChartProperties props = report.getTrendChartProperties();
		// Hides the chart title and leaves the date range out of it. Selects top parameters, maps
		// hideIdleValues onto filtering out excluded data-dimension items, and shows custom events
		// only when the chart type supports them.
		props.setShowAllOthers(showAllOthers);
		props.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
		props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);
		props.setIncludeDateRangeInTitle(false);
		props.getChartAttributes().setShowTitle(false);
		props.setFilterOutExcludedDataDimensionItems(hideIdleValues);
		props.setShowCustomEvents(chartType.supportsCustomEvents());
		
		return report;
	}

	@Override
	public WaitTimeReport getEmbeddedFixedDimensionReport(MonitoredDatabase database, TrendChart chartType, String fixedDimensionId) {
		if (database == null) {
			throw new IllegalArgumentException("Database is required");
		}
		
		if (StringUtils.isEmpty(fixedDimensionId)) {
			throw new IllegalArgumentException("FixedDimensionId is required");
		}
		
		if (!StringUtils.isLong(fixedDimensionId)) {
			throw new IllegalArgumentException("FixedDimensionId must be numeric");
		}
		
		if (!chartType.supportsDatabase(database)) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] is not supported for this database [databaseName=" + database.getName() + ", databaseType=" + database.getDatabaseType() + "]");
		}
		
		// The display name is looked up in the chart type's fixed dimension. A null result means
		// no such item exists and is rejected just below.
		String fixedDimensionName = searchService.getParameterName(database, chartType.getFixedDimension(), fixedDimensionId);
		
		if (fixedDimensionName == null) {
			throw new IllegalArgumentException("No " + chartType.getFixedDimension() + " exists with ID of " + fixedDimensionId);
		}
		
		WaitTimeReport report = new EmbeddedWaitTimeReport(database.getRepository(), database, chartType, false);
		TrendChartProperties props = report.getTrendChartProperties();
		props.setFixedParameter(fixedDimensionId, fixedDimensionName);
		props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);
		props.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
		// Fixed-parameter reports always show the remaining parameters as "all others", unlike the
		// database report, where the caller decides.
		props.setShowAllOthers(true);
		
		return report;
	}

	@Override
	public WaitTimeReport getEmbeddedSQLReport(MonitoredDatabase database, TrendChart chartType, String sqlHash) {
		if (database == null) {
			throw new IllegalArgumentException("Database is required");
		}
		
		if (StringUtils.isEmpty(sqlHash)) {
			throw new IllegalArgumentException("SQL Hash is required");
		}
		
		if (!StringUtils.isLong(sqlHash)) {
			throw new IllegalArgumentException("SQL Hash must be numeric");
		}
		
		if (!chartType.supportsDatabase(database)) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] is not supported for this database [databaseName=" + database.getName() + ", databaseType=" + database.getDatabaseType() + "]");
		}
		
		if (chartType.getFixedDimension() != DataDimension.SQL && chartType.getSeriesDimension() != DataDimension.SQL) {
			throw new IllegalArgumentException("ChartType [" + chartType.getDescription() + "] does not pertain to SQL statements");
		}
		
		String sqlText = searchService.getParameterName(database, DataDimension.SQL, sqlHash);
		
		WaitTimeReport report = new EmbeddedWaitTimeReport(database.getRepository(), database, chartType, false);
		TrendChartProperties props = report.getTrendChartProperties();
		props.setFixedParameter(sqlHash, sqlText);
		props.getTemporalProperties().setDataDuration(TrendDataDuration.DETAILED_RANGE);
		props.setParameterSelectionMode(TrendDataParameterSelectionMode.TOP_PARAMETERS);
		props.setShowAllOthers(true);
		
		return report;
	}
	
	@Override
	public SavedReport[] getSavedReports(Repository repository) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}

		ReportRow[] reportRows = reportDao.getSavedReports(null);

		List<SavedReport> reportList = new ArrayList<SavedReport>();
		for (int i = 0; i < reportRows.length; i++) {
			ReportRow row = reportRows[i];

			// Check for a valid report type; rows with other chart types are left out of the saved reports list
			if (!TrendChart.isValidChartTypeId(row.getChartTypeId())){
				continue;
			}
			
			Integer databaseId = row.getDatabaseId();
			try {
				// A row with no database id gets a null database. Any exception thrown while
				// resolving the database or building the SavedReport only drops that row, so the
				// list can be shorter than the valid rows.
				MonitoredDatabase database = (databaseId != null ? repository.getDatabaseById(databaseId) : null);
				SavedReport savedReport = new SavedReport(repository, database, row);
				reportList.add(savedReport);
			} catch (Exception ex) {
				// Reports that fail to load (e.g. their database is no longer monitored) are silently left out of the list
			}
		}

		return (reportList.toArray(new SavedReport[reportList.size()]));
	}

	@Override
	public SavedReport[] getSavedReports(Repository repository, MonitoredDatabase database) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		ReportRow[] reportRows = reportDao.getSavedReports(database.getId());

		List<SavedReport> reportList = new ArrayList<SavedReport>();
		for (int i = 0; i < reportRows.length; i++) {
			ReportRow row = reportRows[i];

			if (!TrendChart.isValidChartTypeId(row.getChartTypeId())){
				continue;
			}
			
			SavedReport savedReport = new SavedReport(repository, database, row);
			reportList.add(savedReport);
		}

		return (reportList.toArray(new SavedReport[reportList.size()]));
	}

	@Override
	public SavedReport getSavedReport(Repository repository, String reportId) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (StringUtils.isEmpty(reportId) || !StringUtils.isLong(reportId)) {
			throw new IllegalArgumentException("Invalid Report ID [" + reportId + "]");
		}
		
		MonitoredDatabase database = null;
		Integer databaseId = reportDao.getReportDatabaseId(reportId);
		try {
			database = (databaseId != null ? repository.getDatabaseById(databaseId) : null);
		} catch (DatabaseNotFoundException e) {
			// The database id was not null, but the monitored database doesn't exist. Purge this report so we don't attempt to display it again
			String reportName = reportDao.getReportName(reportId);
			try {
				LOGGER.info("Deleting report because associated database does not exist [repo={}, reportId={}, reportName={},databaseId={}]", repository.getName(), reportId, reportName, databaseId);
				deleteReport(repository, reportId);
			} catch (Exception deleteEx) {
				LOGGER.warn("Error occurred deleting report for database that no longer exists [repo={}, reportId={}, reportName={}]", new Object[] {repository.getName(), reportId, reportName, deleteEx});
			}
			// The report name is read again from the DAO here, after the delete attempt, rather
			// than reusing the value read above.
			throw new ReportDatabaseNotFoundException(reportId, reportDao.getReportName(reportId), e);
		}
					
		ReportRow row = reportDao.getSavedReport(reportId);

		if (row == null) {
			LOGGER.info("Unable to load report id: {}", reportId);
			return null;
		}
		
		return new SavedReport(repository, database, row);
	}
	
	@Override
	public Report getReport(Repository repository, String reportId) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (StringUtils.isEmpty(reportId) || !StringUtils.isLong(reportId)) {
			throw new IllegalArgumentException("Invalid Report ID [" + reportId + "]");
		}

		MonitoredDatabase database = null;
		Integer databaseId = null;
		
		try {
			databaseId = reportDao.getReportDatabaseId(reportId);
		} catch (ReportNotFoundException e) {
			LOGGER.warn(e.getMessage());
		}
		
		try {
			database = (databaseId != null ? repository.getDatabaseById(databaseId) : null);
		} catch (DatabaseNotFoundException e) {
			// The database id was not null, but the monitored database doesn't exist. Purge this report so we don't attempt to display it again
			String reportName = reportDao.getReportName(reportId);
			try {
				LOGGER.info("Deleting report because associated database does not exist [repo={}, reportId={}, reportName={},databaseId={}]", repository.getName(), reportId, reportName, databaseId);
				deleteReport(repository, reportId);
			} catch (Exception deleteEx) {
				LOGGER.warn("Error occurred deleting report for database that no longer exists [repo={}, reportId={}, reportName={}]", new Object[] {repository.getName(), reportId, reportName, deleteEx});
			}
			throw new ReportDatabaseNotFoundException(reportId, reportDao.getReportName(reportId), e);
		}

		if (database == null) {
			// A report with no database association is not loaded here
			return null;
		}

		// Reached only when the report's database exists in this repository.
		Report report = reportDao.getReport(reportId, repository, database);
		
		return report;
	}
	
	@Override
	public boolean userCanManageReport(Repository repository, Integer databaseId, String operation) {
		try {
			validateReportManagement(repository, databaseId, operation);
		} catch (InsufficientDatabasePrivilegesException ex) {
			// Eat the exception and return false
			return false;
		}
		return true;
	}
	
	/**
	 * A null database id passes without any check. Otherwise the database is resolved, which can
	 * throw DatabaseNotFoundException; deleteReport catches that so it can remove reports whose
	 * database is gone. Missing reporting rights throw InsufficientDatabasePrivilegesException,
	 * carrying the operation name.
	 */
	private void validateReportManagement(Repository repository, Integer databaseId, String operation) {
		// If the database id is null, the report can be managed
		if (databaseId == null) {
			return;
		}
		
		MonitoredDatabase database = repository.getDatabaseById(databaseId);
		
		if (!repository.userCanManageReporting(database)) {
			throw new InsufficientDatabasePrivilegesException(operation, repository.getName(), repository.getUserName(), database.getName());
		}
	}
	
	/**
	 * The name must be non-empty and at most 50 characters: 50 passes and 51 throws. The DAO then
	 * checks for the name together with reportId, and a match throws DuplicateReportNameException.
	 */
	private void validateReportName(String reportName, String reportId) {
		if (StringUtils.isEmpty(reportName)) {
			throw new InvalidReportNameException("Report name cannot be empty", reportName);
		}
		
		if (reportName.length() > 50) {
			throw new InvalidReportNameException("Report name cannot exceed 50 characters", reportName);
		}
		
		if (reportDao.reportNameExists(reportName, reportId)) {
			throw new DuplicateReportNameException(reportName);
		}
	}

	@Override
	public void saveReport(Repository repository, Report report) {
		saveReport(repository, report, false);
	}
	
	@Override
	public void saveReport(Repository repository, Report report, boolean forceNew) {
		// A report is saved as new when forced or when it has no report id yet
		boolean isNew = (forceNew || report.getId() == null);	
				
		if (LOGGER.isInfoEnabled()) {
			if (isNew) {
				LOGGER.info("Saving new report [name={}]", report.getName());
			} else {
				LOGGER.info("Saving existing report [id={},name={}]", report.getId(), report.getName());
			}
		}

		if (report.getDatabase() != null) {
			validateReportManagement(repository, report.getDatabase().getId(), "Save Report");
		}

		validateReportName(report.getName(), report.getId());
		
		if (isNew) {
			// Clear any existing id so the report is inserted as a new one
			setIdOnReport(report, null);
		}
		String reportId = reportDao.saveReport(report);
		// The DAO's returned id is written back for updates as well as inserts.
		setIdOnReport(report, reportId);
		LOGGER.debug("Report Saved [id={},name={}]", report.getId(), report.getName());
	}
	
	/**
	 * setId exists only on the concrete WaitTimeReport and MetricReport types, so the report is
	 * cast according to its report type. ReportType has just those two values, so only a null
	 * report type reaches the throw.
	 */
	private void setIdOnReport(Report report, String reportId) {
		if (report.getReportType() == ReportType.WAITTIME) {
			((WaitTimeReport)report).setId(reportId);
		} else if (report.getReportType() == ReportType.METRIC) {
			((MetricReport)report).setId(reportId);
		} else {
			throw new IllegalArgumentException("Unknown report type [" + report.getReportType() + "]");
		}
	}
	
	@Override
	public void deleteReport(Repository repository, String reportId) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (StringUtils.isEmpty(reportId) || !StringUtils.isLong(reportId)) {
			throw new IllegalArgumentException("Invalid Report ID [" + reportId + "]");
		}

		if (!reportDao.reportExists(reportId)) {
			LOGGER.warn("Attempt to delete report that does not exist in the Repository [repo={}, reportId={}]", repository.getName(), reportId);
		} else {
			Integer databaseId = reportDao.getReportDatabaseId(reportId);
			if (databaseId != null) {
				try {
					validateReportManagement(repository, databaseId, "Delete Report");
				} catch (DatabaseNotFoundException ex) {
					// If the database doesn't exist that owns the report, then we allow the report to be deleted		
				}
			}
			
			// The name is read before the delete so that the log line can still include it.
			String reportName = reportDao.getReportName(reportId);
			LOGGER.info("Deleting report [repo={}, id={}, name={}]", repository.getName(), reportId, reportName);
			reportDao.deleteReport(reportId);
			reportDao.cleanUpReportData(reportId);
		}
	}

	@Override
	public void deleteReportGroup(Repository repository, String reportGroupId) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (reportGroupId == null) {
			throw new IllegalArgumentException("Report Group ID is null");
		}

		if (getReportGroup(repository, reportGroupId) == null) {
			LOGGER.warn("Attempt to delete report group that does not exist in the Repository [repo={}, reportGroupId={}]", repository.getName(), reportGroupId);
		} else {

			reportDao.deleteReportGroup(reportGroupId);
		}
	}

	@Override
	public ReportGroup getReportGroup(Repository repository, String reportGroupId) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (reportGroupId == null) {
			throw new IllegalArgumentException("Report Group Id is null");
		}
		
		return reportDao.getReportGroup(repository, reportGroupId);
	}


	@Override
	public String saveReportGroup(Repository repository, ReportGroup reportGroup) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		if (reportGroup == null) {
			throw new IllegalArgumentException("Report Group is null");
		}

		SavedReport[] reports = reportGroup.getReports();

		for (SavedReport report : reports) {
			validateReportManagement(repository, reportDao.getReportDatabaseId(report.getReportId()), "Update Report Group");
		}

		String groupId = reportGroup.getId();

		if (groupId == null) {
			groupId = reportDao.insertReportGroup(reportGroup);
		} else {
			reportDao.updateReportGroup(reportGroup);
		}

		return groupId;
	}

	@Override
	public ReportGroup[] getReportGroups(Repository repository) {
		if (repository == null) {
			throw new IllegalArgumentException("Repository is null");
		}
		
		return reportDao.getAllReportGroups(repository);
	}
}
