/*
 * Stores saved chart reports and report groups in the CONR, CONR_GROUP and CONR_GROUP_MAP tables
 * through the inherited JDBC template, and turns each report's settings into and out of an XML
 * document held in the PROPERTIES column. On save, createPropertiesXML has the subclass's
 * buildPropertiesDOM fill an empty document, and the subclass's insertReport or updateReport
 * writes the row. On load, getReport builds a report object from the chart type column, then
 * parsePropertiesXML chooses one of two readers by the root element. The settings writer and the
 * newer reader share a fixed element order that both must keep. Subclasses also supply the select
 * clause used for report lists and the generator of new ids.
 */
package com.zaltadex.iwc.reports.dao;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataLastDaysEnding;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.reports.AbstractReport;
import com.zaltadex.iwc.reports.CustomWaitTimeReport;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.ReportType;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.reports.exceptions.ReportNotFoundException;
import com.zaltadex.iwc.reports.exceptions.ReportPropertyCreationException;
import com.zaltadex.iwc.reports.exceptions.ReportPropertyParsingException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.utils.XMLUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Report ids and group ids are handled as strings in Java but are bound as SQL INTEGER parameters
 * in every query. Group ids and report ids are drawn from the same getNextReportId source.
 */
public abstract class AbstractReportDao extends AbstractRepositoryDao implements ReportDao
{
	private static final String SQL_REPORT_ID_EXISTS = "select count(1) from CONR where ID=?";
	private static final String SQL_REPORT_NAME_EXISTS = "select count(1) from CONR where lower(NAME)=? and ID<>?";
	private static final String SQL_REPORT_NAME = "select NAME from CONR where ID=?";
	private static final String SQL_REPORT_DBID = "select DBID from CONR where ID=?";
	private static final String SQL_READ_REPORT = "select ID,NAME,TYPE,DBID,PROPERTIES,DESCRIPTION from CONR where ID=?";
	private static final String SQL_GET_REPORT_GROUP = "select ID, NAME, DESCR from CONR_GROUP";

	/**
	 * Used to turn stored parameter ids back into display names while settings are parsed.
	 */
	private SearchService searchService;
	/**
	 * Used only by the newer settings reader, to find a metric report's metric from its stored
	 * hash.
	 */
	private MetricDataProviderService metricDataProvider;
	

	/**
	 * Must return a select list that ends just before " from CONR" and yields the ID, NAME,
	 * DESCRIPTION, DBID and TYPE columns, because getSavedReports and getSavedReport append the
	 * rest of the query and read those names.
	 */
	abstract String getSavedReportsSelect();
	
	/**
	 * Supplies the id for each new report row and each new group row.
	 */
	abstract String getNextReportId();
	
	/**
	 * Called by createPropertiesXML with a new empty document, which it must fill;
	 * buildIDCPropertiesDOM writes one layout that parseXiPropertiesDOM can read.
	 */
	abstract void buildPropertiesDOM(Report report, Document doc);
	
	/**
	 * Writes a new CONR row using the id and serialized settings that the private insertReport
	 * prepared.
	 */
	abstract void insertReport(Report report, String reportId, String propertiesXML);

	/**
	 * Rewrites an existing CONR row under the report's own id with freshly serialized settings.
	 */
	abstract void updateReport(Report report, String propertiesXML);

	
	public void setSearchService(SearchService svc)
	{
		this.searchService = svc;
	}
	
	public void setMetricDataProvider(MetricDataProviderService svc)
	{
		this.metricDataProvider = svc;
	}
	

	@Override
	public ReportGroup getReportGroup(final Repository repository, final String groupId)
	{
		// The group is created before the query, so an unknown id still returns a group, with no
		// name or description and the reports its mappings list.
		final ReportGroup group = new ReportGroup(repository, groupId);
		
		Object[] params = {groupId};
		int[] types = {Types.INTEGER};
		getJdbcTemplate().query("select ID, NAME, DESCR from CONR_GROUP where ID=?", params, types, new RowCallbackHandler()
		{
			@Override
			public void processRow(ResultSet rs) throws SQLException, DataAccessException
			{
				group.setName(rs.getString("NAME"));
				group.setDescription(rs.getString("DESCR"));
			}
		});
		
		// Load the reports in the group
		loadReportGroupReports(repository, group);
		
		return group;
	}
	
	
	@Override
	public ReportGroup[] getAllReportGroups(final Repository repository)
	{
		// Each CONR_GROUP row becomes one group; the reports of all groups are loaded after the
		// query ends.
		final List<ReportGroup> list = getJdbcTemplate().query("select ID, NAME, DESCR from CONR_GROUP", new RowMapper<ReportGroup>() {
            @Override
            public ReportGroup mapRow(ResultSet rs, int row) throws SQLException 
            {
            	ReportGroup group = new ReportGroup(repository, rs.getString("ID"));
            	group.setName(rs.getString("NAME"));
            	group.setDescription(rs.getString("DESCR"));
                return group;
            }
        });
		
		if (!list.isEmpty())
		{
			ReportGroup[] array = list.toArray(new ReportGroup[list.size()]);

			// Load reports in each group
			for (ReportGroup group :array)
				loadReportGroupReports(repository, group);
			
			return array;
		}
		else
		{
			// An empty table gives null, not an empty array, so callers must check for null.
			return null;
		}
	}
	
	
	/**
	 * Adds a SavedReport to the group for each mapped report id, in the order stored for the
	 * group. A missing CONR row or a failed database lookup does not stop the loop. The report's
	 * database is left null in those cases, and a report with no row is not added.
	 */
	private boolean loadReportGroupReports(Repository repository, ReportGroup group)
	{
		boolean foundDatabase = false;
		
		String[] reportIds = getReportGroupReportIds(group.getId());
		for (String reportId : reportIds)
		{
			Integer dbId = null;
			try
			{
				// getReportDatabaseId throws ReportNotFoundException when the CONR row is gone;
				// dbId then stays null.
				dbId = getReportDatabaseId(reportId);
			}
			catch (ReportNotFoundException ignored)
			{
				// do not allow a not-found report to break the loading other reports in the group
			}
			
			MonitoredDatabase db = null;
			
			// Add the saved report to the group
			ReportRow row = getSavedReport(reportId);
			try
			{
				// Any exception from the repository lookup is swallowed, so the saved report is
				// still added, with a null database.
				db = (dbId != null) ? repository.getDatabaseById(dbId) : null;
				foundDatabase = true;
			}
			catch (Exception ignored) {}					

			// getSavedReport returns null for a missing row, so mappings to deleted reports are
			// skipped here.
			if (row != null)
				group.addReport( new SavedReport(repository, db, row) );
		}
		
		return foundDatabase;
	}
	
	
	/**
	 * Returns the group's report ids sorted by REPORTORDER. Positions come from the result row
	 * number, not from the REPORTORDER value, so stored orders 0, 2, 5 come back as a packed array
	 * of length 3.
	 */
	private String[] getReportGroupReportIds(String groupId)
	{
		String sql = "select REPORTID from CONR_GROUP_MAP where GROUPID=? order by REPORTORDER";
		Object[] params = {groupId};
		int[] types = {Types.INTEGER};
		
		List<ReportGroupReport> list = getJdbcTemplate().query(sql, params, types, new RowMapper<ReportGroupReport>() {
            @Override
            public ReportGroupReport mapRow(ResultSet rs, int row) throws SQLException 
            {
                ReportGroupReport report = new ReportGroupReport();
                report.reportId = rs.getString("REPORTID");
                // The row argument of mapRow is the zero-based row number, so each index from 0 to
                // size-1 appears exactly once and the array below has no holes.
                report.order = row;
                return report;
            }
        });
		
		String[] reportIds = new String[list.size()];
		
		for (ReportGroupReport report : list)
			reportIds[report.order] = report.reportId;

		return reportIds;
	}
	
	
	/**
	 * Holds one mapping row together with its position in the query result.
	 */
	private static class ReportGroupReport
	{
		public String reportId;
		public int order;
	}
	

	@Override
	public String insertReportGroup(ReportGroup group)
	{
		// The group takes its id from the same generator used for reports.
		String reportId = getNextReportId();
		
		// Insert record
		String sql = "insert into CONR_GROUP (ID, NAME, DESCR) values (?,?,?)";
		Object[] params = { reportId, group.getName(), group.getDescription() };
		int[] types = { Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
		getJdbcTemplate().update(sql, params, types);
		
		// Update the mappings
		updateGroupMappings(reportId, group.getReports());
		
		return reportId;
	}


	@Override
	public void updateReportGroup(ReportGroup group)
	{
		// Update the group properties
		String sql = "update CONR_GROUP set NAME=?,DESCR=? where ID=?";
		Object[] params = { group.getName(), group.getDescription(), group.getId() };
		int[] types = { Types.VARCHAR, Types.VARCHAR, Types.INTEGER };
		getJdbcTemplate().update(sql, params, types);
		
		// Update the group mappings
		updateGroupMappings(group.getId(), group.getReports());
	}


	/**
	 * Replaces every mapping of the group: it deletes all rows first, then inserts one per listed
	 * report that still exists. REPORTORDER is the index in the array, so a skipped report leaves
	 * a gap; [A, missing, C] stores orders 0 and 2. getReportGroupReportIds closes such gaps when
	 * it reads them back.
	 */
	private void updateGroupMappings(String groupId, SavedReport[] reports)
	{
		// Clear existing mappings
		String sql = "delete from CONR_GROUP_MAP where GROUPID=?";
		Object[] params = { groupId };
		int[] types = { Types.INTEGER };
		// Deleting first keeps reports that were removed from the group out of the table, and the
		// inserts cannot duplicate old rows.
		getJdbcTemplate().update(sql, params, types);

		// Insert group mappings
		sql = "insert into CONR_GROUP_MAP (GROUPID, REPORTID, REPORTORDER) values (?,?,?)";
		types = new int[] { Types.INTEGER, Types.INTEGER, Types.INTEGER };
		
		for (int i = 0; i < reports.length; i++)
		{
			// Costs one count query per report; a report deleted since the group was edited gets
			// no mapping.
			if ( reportExists(reports[i].getReportId()) )
			{
				params = new Object[] { groupId, reports[i].getReportId(), Integer.toString(i) };
				getJdbcTemplate().update(sql, params, types);
			}
		}
	}
	
	
	/**
	 * Removes the group row, its report mappings and its schedule entries, which are the
	 * CONR_SCHEDULE_ITEMS rows with TYPE 'G'. The reports themselves stay in CONR.
	 */
	@Override
	public void deleteReportGroup(String groupId)
	{
		Object[] params = { groupId };
		int[] types = { Types.INTEGER };
		
		// Remove group record
		String sql = "delete from CONR_GROUP where ID=?";
		getJdbcTemplate().update(sql, params, types);
		
		// Remove group mapping records
		sql = "delete from CONR_GROUP_MAP where GROUPID=?";
		getJdbcTemplate().update(sql, params, types);
		
		// Remove scheduled group records
		sql = "delete from CONR_SCHEDULE_ITEMS where TYPE='G' and ITEM_ID=?";
		getJdbcTemplate().update(sql, params, types);
	}


	@Override
	public String getReportName(String reportId)
	{
		try
		{
			Object[] params = {reportId};
			int[] types = {Types.INTEGER};
			// queryForObject throws EmptyResultDataAccessException when no row matches, and that
			// is rethrown as ReportNotFoundException.
			return getJdbcTemplate().queryForObject(SQL_REPORT_NAME, params, types, String.class);
		}
		catch (EmptyResultDataAccessException ex)
		{
			throw new ReportNotFoundException(reportId);
		}
	}


	/**
	 * Removes only the CONR row; cleanUpReportData removes the group mappings and schedule entries
	 * that point at the report.
	 */
	@Override
	public void deleteReport(String reportId)
	{
		String sql = "delete from CONR where ID=?";
		Object[] params = { reportId }; 
		int[] types = { Types.INTEGER };
		getJdbcTemplate().update(sql, params, types);
	}


	@Override
	public void cleanUpReportData(String reportId)
	{
		Object[] params = { reportId }; 
		int[] types = { Types.INTEGER };

		// Remove group mappings
		String sql = "delete from CONR_GROUP_MAP where REPORTID=?";
		getJdbcTemplate().update(sql, params, types);
		
		// Remove scheduled report mapping
		sql = "delete from CONR_SCHEDULE_ITEMS where TYPE='R' and ITEM_ID=?";
		getJdbcTemplate().update(sql, params, types);
	}


	/**
	 * Returns null when DBID is null, empty or "-1", all of which mean the report is not bound to
	 * a database. It throws ReportNotFoundException when the row is missing.
	 */
	@Override
	public Integer getReportDatabaseId(String reportId)
	{
		Object[] params = {reportId};
		int[] types = {Types.INTEGER};

		try
		{
			String dbId = getJdbcTemplate().queryForObject(SQL_REPORT_DBID, params, types, String.class);
			// The null check comes first so the empty and "-1" tests never run on null; a value
			// such as "12" is handed unchanged to tryParseInt.
			if (dbId != null && (StringUtils.isEmpty(dbId) || dbId.equals("-1")))
				dbId = null;
			
			return NumberUtils.tryParseInt(dbId);
		}
		catch (EmptyResultDataAccessException ex)
		{
			throw new ReportNotFoundException(reportId);
		}
	}


	/**
	 * A null dbId lists every report; otherwise only that database's reports are listed. Both are
	 * sorted by name without regard to case, so "alpha" comes before "Beta".
	 */
	@Override
	public ReportRow[] getSavedReports(Integer dbId)
	{
		StringBuilder build = new StringBuilder( getSavedReportsSelect() );
		build.append(" from CONR");
		
		// Null parameter and type arrays let the template run the unfiltered query without binding
		// anything.
		Object[] params = null;
		int[] types = null;

		if (dbId != null)
		{
			build.append(" where DBID=?");
			params = new Object[] { dbId };
			types = new int[] { Types.INTEGER };
		}
	
		build.append(" order by lower(NAME)");
		
		// Execute the statement
		List<ReportRow> list = getJdbcTemplate().query(build.toString(), params, types, new RowMapper<ReportRow>() {
            @Override
            public ReportRow mapRow(ResultSet rs, int row) throws SQLException 
            {
            	ReportRow reportRow = new ReportRow();
            	reportRow.setId( rs.getString("ID") );
            	reportRow.setName( rs.getString("NAME") );
            	reportRow.setDescription( rs.getString("DESCRIPTION") );
            	// getInteger turns a null or non-numeric DBID into a null database id instead of
            	// failing the row.
            	reportRow.setDatabaseId( getInteger( rs.getString("DBID") ) );
            	reportRow.setChartTypeId( rs.getInt("TYPE") );
            	
            	return reportRow;
            }
        });
		
		return list.toArray( new ReportRow[list.size()] );
	}


	@Override
	public ReportRow getSavedReport(String reportId)
	{
		// Null and empty ids are rejected at once, before any query runs.
		if (reportId == null || reportId.isEmpty())
			throw new IllegalArgumentException("Empty reportId");
		
		String sql = getSavedReportsSelect() + " from CONR where ID=?";
		
		// The handler fills this holder; if no row matches it is never called and the id stays
		// null.
		final ReportRow row = new ReportRow();
		
		// Execute the statement
		Object[] params = { reportId }; 
		int[] types = { Types.INTEGER };
		getJdbcTemplate().query(sql, params, types, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException 
            {
		    	row.setId( rs.getString("ID") );
            	row.setName( rs.getString("NAME") );
            	row.setDescription( rs.getString("DESCRIPTION") );
            	row.setChartTypeId( rs.getInt("TYPE") );
            	row.setDatabaseId( getInteger( rs.getString("DBID") ) );
            }
        });		
		
		// A missing report gives null here, while getReport throws for the same case.
		return (row.getId() == null) ? null : row;
	}	
	
	
	/**
	 * Reads the full CONR row, picks the report class from the chart type's data value type, then
	 * applies the stored XML settings. The database argument is passed to the report as given, not
	 * looked up from the row's DBID.
	 */
	@Override
	public Report getReport(String reportId, Repository repository, MonitoredDatabase database)
	{
		final ReportRow row = new ReportRow();
		
		// Execute the statement
		Object[] params = { reportId }; 
		int[] types = { Types.INTEGER };
		getJdbcTemplate().query(SQL_READ_REPORT, params, types, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException 
            {
		    	row.setId( rs.getString("ID") );
		    	row.setName( rs.getString("NAME") );
				row.setDescription( rs.getString("DESCRIPTION") );
				row.setChartTypeId( rs.getInt("TYPE") );
				row.setDatabaseId( getInteger( rs.getString("DBID") ) );
				row.setPropertiesXML( rs.getString("PROPERTIES") );
            }
        });
		
		// the ID will be null if no row exists
		if (row.getId() == null)
			throw new ReportNotFoundException(reportId);

		// Create the report
		AbstractReport report;
		
		// The TYPE column holds the chart type id; its data value type decides which report class
		// gets built.
		TrendChart style = TrendChart.fromInt(row.getChartTypeId());
		DataValueType dataType = style.getDataValueType();
		
		// WAIT_TIME gives a CustomWaitTimeReport and METRIC gives a MetricReport; any other type
		// ends in IllegalStateException, before any XML is parsed.
		if (dataType == DataValueType.WAIT_TIME)
			report = new CustomWaitTimeReport(row.getId(), row.getName(), row.getDescription(), repository, database, style);
		else if (dataType == DataValueType.METRIC)
			report = new MetricReport(database, row.getId(), row.getName(), row.getDescription());
		else throw new IllegalStateException( "Report [id=" + reportId + "] is not a supported type [" + dataType + "]" );
		
		// Parsing errors come back wrapped in ReportPropertyParsingException, so a report with
		// broken settings is never returned half filled.
		parsePropertiesXML(report, row.getPropertiesXML());
		
		return report;
	}
	
	
	@Override
	public boolean reportExists(String reportId)
	{
		Object[] params = { reportId }; 
		int[] types = { Types.INTEGER };
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_REPORT_ID_EXISTS, params, types);
		return count > 0;
	}


	/**
	 * Checks the name case-insensitively against every report except the one with reportId, so
	 * renaming report 7 does not clash with its own name. Both sides are lowercased: "Daily"
	 * matches a stored "DAILY".
	 */
	@Override
	public boolean reportNameExists(String reportName, String reportId)
	{
		// Default reportId to something that will not exist
		if (reportId == null)
			reportId = "-99";
		
		Object[] params = { reportName.toLowerCase(), reportId }; 
		int[] types = { Types.VARCHAR, Types.INTEGER };
		int count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_REPORT_NAME_EXISTS, params, types);
		return count > 0;
	}
	
	
	@Override
	public boolean reportNameExists(String reportName)
	{
		return reportNameExists(reportName, null);
	}


	/**
	 * Updates when the report has an id that is already in CONR and returns that id. Otherwise it
	 * inserts with a new id from getNextReportId, so an id that is set but unknown is replaced
	 * rather than reused.
	 */
	@Override
	public String saveReport(Report report)
	{
		String reportId = report.getId();
		
		// Check if updating or inserting
		if ((reportId != null) && reportExists(reportId))
		{
			updateReport(report);
			return report.getId();
		}
		else
		{
			return insertReport(report);
		}
	}
	
	
	/**
	 * Takes the new id before building the XML. The subclass insert receives both, and the
	 * generated id is returned to saveReport.
	 */
	private String insertReport(Report report)
	{
		String reportId = getNextReportId();

		// Build properties XML
		String propertiesXML = createPropertiesXML(report);
		
		// Insert the report record
		insertReport(report, reportId, propertiesXML);

		return reportId;
	}


	private void updateReport(Report report)
	{
		// Build properties XML
		String propertiesXML = createPropertiesXML(report);
		
		// Update the record
		updateReport(report, propertiesXML);
	}
	
	
	/**
	 * The root element is the document's last child. A root named DBFReport uses the older
	 * capitalized layout; any other name uses the layout written by buildIDCPropertiesDOM. Every
	 * exception, from number parsing, casting or lookups, is wrapped with the report name and the
	 * raw XML.
	 */
	private void parsePropertiesXML(Report report, String propertiesXML)
	{
		try
		{
			Document doc = XMLUtils.createDocument(propertiesXML);
			Node lastChild = doc.getLastChild();
			
			if ( lastChild.getNodeName().equals("DBFReport") )
				parseLegacyPropertiesDOM(report, lastChild);
			else
				parseXiPropertiesDOM(report, lastChild);
		}
		catch (Exception ex)
		{
			throw new ReportPropertyParsingException(report.getName(), propertiesXML, ex);
		}
	}
	
		
	/**
	 * Reads the times, parameters and display elements by position (children 0, 1 and 2), so the
	 * order written by buildIDCPropertiesDOM must not change. Attributes that only apply to some
	 * durations, report types or selection modes are read only in those cases, matching what the
	 * writer puts out.
	 */
	private void parseXiPropertiesDOM(Report report, Node node)
	{
		NodeList nodes = node.getChildNodes();
		
		TrendDataTemporalProperties temporalProps = report.getTemporalProperties();
		
		// Times / display
		Element times = (Element)nodes.item(0);

		int val = StringUtils.stringToInt( times.getAttribute("duration") );
		TrendDataDuration duration = TrendDataDuration.fromInt( val );
		temporalProps.setDataDuration(duration);

		// Wait-time reports store granularity and metric reports store resolution; the cast
		// depends on the report type matching the class built in getReport.
		if (report.getReportType() == ReportType.WAITTIME)
		{
			val = StringUtils.stringToInt( times.getAttribute("granularity") );
			((WaitTimeReport)report).getTrendChartProperties().setGranularity( TrendDataGranularity.fromInt(val) );
		}
		else if (report.getReportType() == ReportType.METRIC)
		{
			val = StringUtils.stringToInt( times.getAttribute("resolution") );
			((MetricReport)report).getTrendChartProperties().setResolution( MetricResolution.fromInt(val) );
		}
		
		// The day count and end point only exist for the last-N-days duration.
		if (duration == TrendDataDuration.LAST_N_DAYS)
		{
			temporalProps.setLastNumberDaysToShow( StringUtils.stringToInt( times.getAttribute("lastDay") ) );
			
			val = StringUtils.stringToInt( times.getAttribute("daysEnding") );
			temporalProps.setLastDaysEnding( TrendDataLastDaysEnding.fromInt(val) );
		}
		
		// Fixed start and end times are read only for durations whose range is not dynamic. The
		// writer stores them as the long values of getStartTime and getEndTime.
		if (!duration.isDateRangeDynamic())
		{
			temporalProps.setCustomDateRange( StringUtils.stringToLong( times.getAttribute("startTime") ),
											  StringUtils.stringToLong( times.getAttribute("endTime") )	);
		}
		
		String hourStart = times.getAttribute("startHour");
		String hourEnd = times.getAttribute("endHour");
		// The hour range is applied only when both bounds are present. A value that is not a
		// number is logged and skipped rather than failing the whole report.
		if (!StringUtils.isEmpty(hourStart) && !StringUtils.isEmpty(hourEnd))
		{
			try
			{
				int startHr = Integer.parseInt(hourStart);
				int endHr = Integer.parseInt(hourEnd);
				
				temporalProps.setHourRange(startHr, endHr);
			}
			catch (Exception ex)
			{
				logger.warn("Invalid Report Start/End Hour [report={}, startHour={}, endHour={}]", report.getName(), hourStart, hourEnd);
			}
		}
		
		String days = times.getAttribute("weekDays");
		// The comma list "1,3,5" becomes {1,3,5}. A bad entry throws, and the exception reaches
		// the wrapper in parsePropertiesXML.
		if (!StringUtils.isEmpty(days))
			temporalProps.setWeekdaysToReport( weekdaysAsInts(days) );

		// Parameters
		Element params = (Element)nodes.item(1);

		if (report.getReportType() == ReportType.WAITTIME && report instanceof WaitTimeReport)
		{
			WaitTimeReport waitTimeReport = (WaitTimeReport)report;
			TrendChartProperties chartProps = waitTimeReport.getTrendChartProperties();
			
			val = StringUtils.stringToInt( params.getAttribute("selectMode") );
			TrendDataParameterSelectionMode selectMode = TrendDataParameterSelectionMode.fromInt(val);
			chartProps.setParameterSelectionMode(selectMode);
			
			// topN is only present for top-N selection, and the child parameter elements are only
			// present for user-defined selection.
			if (selectMode == TrendDataParameterSelectionMode.TOP_PARAMETERS)
			{
				val = StringUtils.stringToInt( params.getAttribute("topN") );
				chartProps.setTopN(val);
			}
			
			if (selectMode == TrendDataParameterSelectionMode.USER_DEFINED)
				parseUserDefinedParameterList(waitTimeReport, params.getChildNodes(), "id");
			
			chartProps.setShowAllOthers( StringUtils.stringToBoolean( params.getAttribute("showOthers") ) );

			// Handle fixed secondary parameter
			if (chartProps.hasFixedDimension())
			{
				DataDimension fixedDim = chartProps.getFixedDimension();
			
				String fixedId = params.getAttribute("fixedId");
				// The writer stores an empty fixedId when none is chosen. An id whose name lookup
				// returns nothing is left unset.
				if (!fixedId.isEmpty())
				{
					String paramName = searchService.getParameterName(report.getDatabase(), chartProps.getFixedDimension(), fixedId);
					if (!StringUtils.isEmpty(paramName))
						chartProps.setFixedParameter( new DataDimensionParameter(fixedDim, fixedId, paramName) );
				}
			}
		}
		else if (report.getReportType() == ReportType.METRIC)
		{
			// A missing metricHash attribute is an empty string, which Long.valueOf rejects; the
			// report then fails to load through the wrapper.
			long metricHash = Long.valueOf( params.getAttribute("metricHash") );

    		MonitoredDatabase monitoredDb = report.getDatabase();

			// Get the metric properties using this hash; the default lookup is made if not found
			MetricInstance metricProps = metricDataProvider.getMetricPropertiesByHash(monitoredDb, metricHash);
			if (metricProps == null)
				metricProps = metricDataProvider.getDefaultMetricPropertiesByHash(monitoredDb, metricHash);
			if (metricProps != null && report instanceof MetricReport)
				((MetricReport)report).setMetric(metricProps);
		}
		
		// Display
		Element display = (Element)nodes.item(2);

		// A missing title attribute gives an empty string, which is set as the custom title.
		report.setCustomTitle( display.getAttribute("title") );
		
		val = StringUtils.stringToInt( display.getAttribute("style") );
		report.getChartProperties().getChartAttributes().setDefaultChartStyle( ChartStyle.fromInt(val) );
	}
	

	/**
	 * Splits on commas with no trimming, so "1, 3" throws NumberFormatException at the second
	 * entry; the writer never puts spaces in.
	 */
	private int[] weekdaysAsInts(String commaList)
	{
		String[] elements = commaList.split(",");
		int[] array = new int[ elements.length ];
		
		for (int i = 0; i < elements.length; i++)
			array[i] = Integer.parseInt( elements[i] );
		
		return array;
	}
    
    
    /**
     * Reads the older settings layout: an options element with selection and title, then
     * appearance with the chart style, then times, all found by position under the root. Attribute
     * names start with a capital letter. The report is always cast to WaitTimeReport, so this
     * layout only loads for wait-time reports.
     */
    private void parseLegacyPropertiesDOM(Report report, Node node)
    {
		WaitTimeReport waitTimeReport = (WaitTimeReport)report;
		TrendChartProperties chartProps = waitTimeReport.getTrendChartProperties();

		NodeList nodes = node.getChildNodes();
		
		Element options = (Element)nodes.item(0);
		waitTimeReport.setCustomTitle( options.getAttribute("Title") );
		
		// Determine and set selection mode
		boolean useTopN = StringUtils.stringToBoolean( options.getAttribute("UseTopN") );
		boolean useRacEvents = StringUtils.stringToBoolean( options.getAttribute("UseRACevents") );
		TrendDataParameterSelectionMode selectMode;

		// UseTopN wins over UseRACevents when both are true, and user-defined selection applies
		// only when both are false.
		if (useTopN)
		{
			selectMode = TrendDataParameterSelectionMode.TOP_PARAMETERS;
			int topVal = StringUtils.stringToInt( options.getAttribute("TopN") );
			chartProps.setTopN(topVal);
		}
		else if (useRacEvents)
		{
			selectMode = TrendDataParameterSelectionMode.RAC_EVENTS;
		}
		else
		{
			selectMode = TrendDataParameterSelectionMode.USER_DEFINED;
		}
		
		chartProps.setParameterSelectionMode(selectMode);
		
		chartProps.setShowAllOthers( StringUtils.stringToBoolean( options.getAttribute("ShowOthers") ) );

		// handle fixed parameter
		if (chartProps.hasFixedDimension())
		{
			DataDimension fixedDim = chartProps.getFixedDimension();
		
			String secondaryId = options.getAttribute("SecondaryID");
			
			// Both empty and "-1" mean no fixed secondary parameter.
			if (!secondaryId.isEmpty() && !secondaryId.equals("-1"))
			{
				String paramName = searchService.getParameterName(waitTimeReport.getDatabase(), chartProps.getFixedDimension(), secondaryId);
				if (!StringUtils.isEmpty(paramName))
					chartProps.setFixedParameter( new DataDimensionParameter(fixedDim, secondaryId, paramName) );
			}
		}
		
		// Parse the parameter list
		if (selectMode == TrendDataParameterSelectionMode.USER_DEFINED)
		{
			// Here the user-defined parameters are children of the options element, while the
			// newer layout keeps them under parameters.
			nodes = options.getChildNodes();
			parseUserDefinedParameterList(waitTimeReport, nodes, "ID");
		}

		// Look and feel
		nodes = node.getChildNodes();
		Element appearance = (Element)nodes.item(1);

		int galleryType = StringUtils.stringToInt( appearance.getAttribute("Gallery") );
		chartProps.getChartAttributes().setDefaultChartStyle( ChartStyle.fromInt(galleryType) );

		// Times / display
		TrendDataTemporalProperties temporalProps = waitTimeReport.getTemporalProperties();
		
		Element times = (Element)nodes.item(2);

		int val = StringUtils.stringToInt( times.getAttribute("Duration") );
		TrendDataDuration duration = TrendDataDuration.fromInt( val );
		temporalProps.setDataDuration(duration);

		val = StringUtils.stringToInt( times.getAttribute("Granularity") );
		chartProps.setGranularity( TrendDataGranularity.fromInt(val) );
		
		if (!duration.isDateRangeDynamic())
		{
			// Start and End hold VB date numbers that are converted to Java time. The newer layout
			// stores Java times directly.
			int start = StringUtils.stringToInt( times.getAttribute("Start") );
			int end = StringUtils.stringToInt( times.getAttribute("End") );
			
			temporalProps.setCustomDateRange( DateTimeUtils.convertVBDateToJavaTime(start), 
											  DateTimeUtils.convertVBDateToJavaTime(end)	);
		}
		
		if (duration == TrendDataDuration.LAST_N_DAYS)
		{
			temporalProps.setLastNumberDaysToShow( StringUtils.stringToInt( times.getAttribute("LastNDays") ) );
			
			val = StringUtils.stringToInt( times.getAttribute("LastDaysEnding") );
			temporalProps.setLastDaysEnding( TrendDataLastDaysEnding.fromInt(val) );
		}
		
		String hourStart = times.getAttribute("StartHour");
		String hourEnd = times.getAttribute("EndHour");
		if (!StringUtils.isEmpty(hourStart) && !StringUtils.isEmpty(hourEnd))
		{
			try
			{
				int startHr = Integer.parseInt(hourStart);
				int endHr = Integer.parseInt(hourEnd);
				
				temporalProps.setHourRange(startHr, endHr);
			}
			catch (Exception ex)
			{
				logger.warn("Invalid Report Start/End Hour [report={}, startHour={}, endHour={}]", waitTimeReport.getName(), hourStart, hourEnd);
			}
		}
		
		String days = times.getAttribute("WeekDays");
		if (!StringUtils.isEmpty(days))
		{
			temporalProps.setWeekdaysToReport( weekdaysAsInts(days) );
		}
    }
	
	
	/**
	 * Serializes the report through the subclass's buildPropertiesDOM. Any failure is rethrown as
	 * ReportPropertyCreationException, so no row is written with partial settings.
	 */
	private String createPropertiesXML(Report report)
	{
		try
		{
			// Create the document
			Document doc = XMLUtils.createDocument();
			
			buildPropertiesDOM(report, doc);
			
			return XMLUtils.getXMLContent(doc, false, false);
		}
		catch (Exception ex)
		{
			throw new ReportPropertyCreationException(report, ex);
		}
	}
	

	/**
	 * Writes a report root holding times, parameters and display, in the exact order
	 * parseXiPropertiesDOM reads them back by index. It is final, so subclasses can call this
	 * layout but cannot change it.
	 */
	final void buildIDCPropertiesDOM(Report report, Document doc)
	{
		Element root = doc.createElement("report");
		doc.appendChild(root);
		
		TrendDataTemporalProperties temporalProps = report.getTemporalProperties();
		
		// Times
		Element node = doc.createElement("times");
		// Duration, granularity, resolution, selection mode and chart style are stored as enum
		// ids, and the reader maps each one back with fromInt.
		node.setAttribute("duration", String.valueOf( temporalProps.getDataDuration().getId() ));
		
		if (report.getReportType() == ReportType.WAITTIME)
		{
			WaitTimeReport waitReport = (WaitTimeReport)report;
			node.setAttribute("granularity", String.valueOf( waitReport.getTrendChartProperties().getSpecifiedGranularity().getId() ));
		}
		else if (report.getReportType() == ReportType.METRIC)
		{
			MetricReport metricReport = (MetricReport)report;
			node.setAttribute("resolution", String.valueOf( metricReport.getTrendChartProperties().getSpecifiedResolution().getId() ));
		}
		
		if (temporalProps.getDataDuration() == TrendDataDuration.LAST_N_DAYS)
		{
			node.setAttribute("lastDay", String.valueOf( temporalProps.getLastNumberDaysToShow() ));
			node.setAttribute("daysEnding", String.valueOf( temporalProps.getLastDaysEnding().getId() ));
		}

		// Start and end times are written only for fixed ranges; dynamic durations work out their
		// range when the report runs.
		if (!temporalProps.getDataDuration().isDateRangeDynamic())
		{
			node.setAttribute("startTime", String.valueOf( report.getTemporalProperties().getStartTime() ));
			node.setAttribute("endTime", String.valueOf( report.getTemporalProperties().getEndTime() ));
		}
		
		if (temporalProps.dataIsLimitedByHours())
		{
			node.setAttribute("startHour", String.valueOf( temporalProps.getStartHour() ));
			node.setAttribute("endHour", String.valueOf( temporalProps.getEndHour() ));
		}
		
		if (temporalProps.dataIsLimitedByWeekdays())
		{
			int[] weekdays = temporalProps.getWeekdaysToReport();
			
			// Joins the weekday numbers with commas and no spaces, so {1,3,5} becomes "1,3,5", the
			// form weekdaysAsInts expects.
			StringBuilder days = new StringBuilder();
			for (int i = 0; i < weekdays.length; i++)
			{
				if (i > 0)
					days.append(",");
				
				days.append(weekdays[i]);
			}
			
			node.setAttribute("weekDays", days.toString());
		}
		
		root.appendChild(node);
		
		// Trend Parameters
		node = doc.createElement("parameters");
		
		// Each user-defined id becomes a parameter child with an id attribute. topN and the
		// parameter children are written only for their own selection mode.
		if (report.getReportType() == ReportType.WAITTIME && report instanceof WaitTimeReport)
		{
			WaitTimeReport waitReport = (WaitTimeReport)report;
			
			TrendChartProperties chartProps = waitReport.getTrendChartProperties();
		
			TrendDataParameterSelectionMode selectMode = chartProps.getParameterSelectionMode();
			node.setAttribute("selectMode", String.valueOf( selectMode.getId() ));
		
			if (selectMode == TrendDataParameterSelectionMode.TOP_PARAMETERS)
			{
				node.setAttribute("topN", String.valueOf( chartProps.getTopN() ));
			}
			else if (selectMode == TrendDataParameterSelectionMode.USER_DEFINED)
			{
				for (String id : chartProps.getUserDefinedParameterIds())
				{
					Element paramNode = doc.createElement("parameter");
					paramNode.setAttribute("id", id);
					node.appendChild(paramNode);
				}
			}
			
			if (chartProps.hasFixedDimension())
			{
				String fixedId = chartProps.getFixedParameterId();
				// A null fixed id is written as an empty string, which the reader skips.
				node.setAttribute("fixedId", (fixedId != null) ? fixedId : "");
			}
		}
		else if (report.getReportType() == ReportType.METRIC && report instanceof MetricReport)
		{
			MetricReport metricReport = (MetricReport)report;
			
			// Only the metric's hash is kept; loading finds the metric again through the metric
			// data provider.
			node.setAttribute("metricHash", String.valueOf( metricReport.getMetricInstance().getHash() ));
		}
		
		root.appendChild(node);
		
		// Appearance
		node = doc.createElement("display");
		
		node.setAttribute("style", String.valueOf( report.getChartProperties().getChartAttributes().getDefaultChartStyle().getId() ));
		
		// The title is left out when it has no text, and the reader then sets an empty title.
		if ( StringUtils.hasText(report.getCustomTitle()) )
			node.setAttribute("title", report.getCustomTitle());

		root.appendChild(node);
	}
	
	
	/**
	 * Every child node is cast to Element, so the list must hold only elements. Names are fetched
	 * in one batch for all ids, through database names when the secondary dimension is
	 * DATABASE_INSTANCE and through parameter names otherwise. Ids with no name are logged and
	 * left out, and the rest are added in their stored order.
	 */
	private void parseUserDefinedParameterList(WaitTimeReport report, NodeList nodes, String idAttrName)
	{
		TrendChartProperties chartProps = report.getTrendChartProperties();
		
		String[] paramIds = new String[ nodes.getLength() ];
		
		for (int i = 0; i < paramIds.length; i++)
			paramIds[i] = ((Element)nodes.item(i)).getAttribute(idAttrName);
		
		Map<String, String> nameLookup;
		
		DataDimension secondDim = chartProps.getSecondaryDimension();
		if (secondDim == DataDimension.DATABASE_INSTANCE)
			nameLookup = searchService.getDatabaseNames(paramIds);
		else
			nameLookup = searchService.getParameterNames(report.getDatabase(), secondDim, paramIds);
		
		for (String paramId : paramIds)
		{
			String name = nameLookup.get(paramId);
			if (name != null)
			{
				DataDimensionParameter param = new DataDimensionParameter(secondDim, paramId, name);
				chartProps.addUserDefinedParameter(param);
			}
			else
			{
				StringBuilder buf = new StringBuilder("Could not locate user-defined report parameter");
				buf.append(" [reportId=").append(report.getId());
				buf.append(",reportName=").append(report.getName());
				buf.append(",paramType=").append(secondDim.getDescription());
				buf.append(",paramId=").append(paramId).append("]");
				
				logger.warn(buf.toString());
			}
		}
	}
	
	
	/**
	 * Integer.valueOf throws NumberFormatException for null as well as for text that is not a
	 * number, so both give null here; "42" gives 42.
	 */
	private Integer getInteger(String s)
	{
		try
		{
			return Integer.valueOf(s);
		}
		catch (NumberFormatException ex)
		{
			return null;
		}
	}
}
