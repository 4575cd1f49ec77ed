/*
 * Reads deadlock data through the JdbcTemplate of AbstractDataDao, from per-database tables whose
 * names end in the monitored database id. Chart data sets run SQL built by the injected
 * DeadlocksDataSQLFactory and hand the rows to a trend or time-slice extractor; the list and
 * detail queries are built in this class. A single deadlock is rebuilt from its stored XML pieces,
 * parsed as SQL Server deadlock XML with the server's UTC offset, then given its databases. Both
 * setters must run first: the factory serves the chart methods, the parameter service the deadlock
 * list.
 */
package com.zaltadex.iwc.deadlock.dao;

import com.zaltadex.idc.database.service.deadlock.DeadlockDimensionMapping;
import com.zaltadex.idc.database.service.deadlock.xml.Deadlock;
import com.zaltadex.idc.database.service.deadlock.xml.parser.SQLServerDeadlockXmlParser;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.dao.AbstractDataDao;
import com.zaltadex.iwc.data.dao.rch.AbstractDataDimensionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TimeSliceDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TrendDataExtractor;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.DeadlockList;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.xml.sax.InputSource;

public class DeadlockDataDaoImpl extends AbstractDataDao implements DeadlockDataDao {

	private DeadlocksDataSQLFactory deadlocksDataSqlFactory;

	private IgniteParameterService parameterService;

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setDeadlocksDataSqlFactory(DeadlocksDataSQLFactory deadlocksDataSqlFactory) {
		this.deadlocksDataSqlFactory = deadlocksDataSqlFactory;
	}

	@Override
	public DeadlockList getDeadlockList(MonitoredDatabase database, long fromDateMs, long toDateMs) {
		final DeadlockList deadlockList = new DeadlockList();

		Timestamp fromDate = new Timestamp(fromDateMs);
		Timestamp toDate = new Timestamp(toDateMs);

		String deadlockListQuery = getDeadlockListQuery(database);

		logger.debug("Deadlock List SQL: {} [{}, {}]", deadlockListQuery, fromDate, toDate);

		// The join to the dimension table gives one row per dimension of each deadlock, so the
		// same ID arrives several times; a negative victim time is clamped to zero.
		getJdbcTemplate().query(deadlockListQuery, new Object[] { fromDate, toDate }, (RowCallbackHandler) (ResultSet rs) -> {
			deadlockList.addDeadlock(rs.getLong("ID"), rs.getTimestamp("D"), 
					Math.max(rs.getLong("VICTIM_SUM_MS"), 0), rs.getInt("SESSION_COUNT"), rs.getString("DIM_TYPE"), 
					rs.getLong("DIM_ID"), rs.getString("P_NAME"), rs.getString("M_NAME"), 
					rs.getString("U_NAME"), rs.getString("D_NAME"), rs.getString("O_NAME"));
		});

		return deadlockList;
	}

	@Override
	public DataDimensionDataSet getDeadlockDataSet(TrendDataRequest trendRequest, long fromDate, long toDate) {
		SQLObject rootSqlObject = deadlocksDataSqlFactory.getDeadlockCount(trendRequest, fromDate, toDate);

		logger.debug("Deadlock Chart SQL: {}", rootSqlObject);

		// Trend requests use a TrendDataExtractor keyed by the request's primary and secondary
		// dimensions.
		TrendDataExtractor dataExtractor = new TrendDataExtractor(
													trendRequest.getPrimaryDimension(), 
													trendRequest.getSecondaryDimension(), false);

		extractData(rootSqlObject, dataExtractor);

		return dataExtractor.getDataSet();
	}

	@Override
	public DataDimensionDataSet getDeadlockDataSet(DetailDataRequest detailRequest, DataSourceTimeRange timeRange) {
		SQLObject rootSqlObject = deadlocksDataSqlFactory.getDeadlockCount(detailRequest, timeRange);

		logger.debug("Deadlock Chart SQL: {}", rootSqlObject);

		// Detail requests use a TimeSliceDataExtractor instead, with the same dimension keys.
		AbstractDataDimensionDataExtractor dataExtractor = new TimeSliceDataExtractor(
													detailRequest.getPrimaryDimension(), 
													detailRequest.getSecondaryDimension(), false);

		extractData(rootSqlObject, dataExtractor);

		return dataExtractor.getDataSet();
	}

	@Override
	public DeadlockWrapper getDeadlockWrapper(Integer databaseId, String deadlockId) {
		// Both the wrapper and the XML buffer are final so the row callback can fill them.
		final DeadlockWrapper deadlockWrapper = new DeadlockWrapper();

		final StringBuilder xml = new StringBuilder();

		final String sql = getDeadlockSql(databaseId);

		// Rows arrive in PIECE order, each adding its DETAIL text, so the XML is the pieces joined
		// in order. deadlockId must parse as a long or Long.valueOf throws NumberFormatException.
		getJdbcTemplate().query(sql, new Object[] {Long.valueOf(deadlockId)}, (RowCallbackHandler) (ResultSet rs) -> {
				String detail = rs.getString("DETAIL");

				// The header columns repeat on every row, so these unset checks keep the first
				// row's values; a time of 0 counts as unset.
				if (deadlockWrapper.getTimeOfDeadlockUtc() == 0) {
					deadlockWrapper.setTimeOfDeadlockUtc(rs.getLong("EVENT_DATE_UTC"));
				}

				if (deadlockWrapper.getTimeOfDeadlockDpa() == null) {
					deadlockWrapper.setTimeOfDeadlockDpa(rs.getTimestamp("D"));
				}

				if (deadlockWrapper.getDatabaseServerOffset() == null) {
					deadlockWrapper.setDatabaseServerOffset(rs.getInt("SERVER_UTC_OFFSET"));
				}

				if (deadlockWrapper.getVictimImpact() == null) {
					deadlockWrapper.setVictimImpact(Math.max(Long.valueOf(rs.getLong("VICTIM_SUM_MS")), 0));
				}

				deadlockWrapper.setId(Long.valueOf(deadlockId));			
				xml.append(detail);
		});

		deadlockWrapper.setXml(xml.toString());

		SQLServerDeadlockXmlParser parser = new SQLServerDeadlockXmlParser();
		logger.trace("Parsing deadlock XML:{}", xml);
		// Parsing needs the server offset, which is still null when no rows matched: then there is
		// no deadlock.
		Deadlock deadlock = deadlockWrapper.getDatabaseServerOffset() == null ? null : parser.parseXml(
									new InputSource(new StringReader(xml.toString())), 
									deadlockWrapper.getDatabaseServerOffset());

		// Processing runs only when parsing produced a deadlock.
		if (deadlock != null) {
			deadlockWrapper.setDeadlock(deadlock);
			deadlockWrapper.process();
		}

		// Runs even when no deadlock was found; each matching row adds a vendor id and name.
		String dimensionsSql =
			"select D.VENDOR_ID, C.NAME from CON_DEADLOCK_DIM_" + databaseId + " D "
				+ "join CONO_" + databaseId + " C ON C.ID = D.DIM_ID "
				+ "where DEADLOCK_ID = ?";

		getJdbcTemplate().query(dimensionsSql, new Object[] {Long.valueOf(deadlockId)}, (RowCallbackHandler) (ResultSet rs) -> {
			deadlockWrapper.addDatabase(rs.getInt("VENDOR_ID"), rs.getString("NAME"));
		});

		return deadlockWrapper;
	}

	@Override
	public long[] getHourlySummaryDataRange(Integer databaseId) {
		GregorianCalendar utcCal = new GregorianCalendar();

		// Stays {0, 0} when the summary has no hourly rows, because the aggregate then returns one
		// row of nulls. A last bucket at 10:00 makes the range end at 11:00.
		long[] range = new long[2];

		String sql = "select min(DATEHOUR), max(DATEHOUR) from CON_DEADLOCK_SAMPLE_SUM_" + databaseId + " where PERIOD = 'H'";

		getJdbcTemplate().query(sql, (RowCallbackHandler) (ResultSet rs) -> {
			// the range ends one hour after the start of the last hourly bucket
			if (rs.getObject(1) != null) {
				range[0] = rs.getTimestamp(1, utcCal).getTime();
				range[1] = rs.getTimestamp(2, utcCal).getTime() + (60 * 60 * 1000);
			}
		});

		return range;
	}

	@Override
	public long[] getTenMinuteSummaryDataRange(Integer databaseId) {
		GregorianCalendar utcCal = new GregorianCalendar();

		// Same empty-table rule as the hourly range; a last bucket at 10:50 makes the range end at
		// 11:00.
		long[] range = new long[2];

		String sql = "select min(DATEHOUR), max(DATEHOUR) from CON_DLOCK_S_TEN_MINUTE_" + databaseId + " where PERIOD = 'T'";

		getJdbcTemplate().query(sql, (RowCallbackHandler) (ResultSet rs) -> {
			if (rs.getObject(1) != null) {
				range[0] = rs.getTimestamp(1, utcCal).getTime();
				range[1] = rs.getTimestamp(2, utcCal).getTime() + (10 * 60 * 1000);
			}
		});

		return range;
	}

	/**
	 * Ascending PIECE order is what lets the caller rebuild the XML by plain appending.
	 */
	private String getDeadlockSql(Integer databaseId) {
		return "select d.EVENT_DATE_UTC, d.D, d.SERVER_UTC_OFFSET, d.VICTIM_SUM_MS, dd.PIECE, dd.DETAIL "
			+	"from CON_DEADLOCK_" + databaseId + " d join CON_DEADLOCK_DETAIL_" + databaseId + " dd on d.ID = dd.DEADLOCK_ID where ID = ? "
			+	"order by dd.PIECE asc";
	}

	/**
	 * The inner filter picks the ids of the newest deadlocks in the window, capped by the
	 * database's DEADLOCK_LIST_SIZE parameter and wrapped in the dialect's top-N form by the SQL
	 * translator. The outer query joins those ids to their dimension rows; each lookup join
	 * matches only when the row's DIM_TYPE equals that dimension's code, so a name column is
	 * filled only for its own dimension type.
	 */
	private String getDeadlockListQuery(MonitoredDatabase database) {	
		Integer databaseId = database.getId();
		String programTable = getLookupTable(DeadlockDimensionMapping.PROGRAM, database);
		String machineTable = getLookupTable(DeadlockDimensionMapping.MACHINE, database);
		String userTable = getLookupTable(DeadlockDimensionMapping.USER, database);
		String databaseTable = getLookupTable(DeadlockDimensionMapping.DATABASE, database);
		String objectTable = getLookupTable(DeadlockDimensionMapping.DEADLOCK_OBJECT, database);
		
		// Read on every call, so a change to the parameter takes effect on the next list query.
		int deadlockListSize = parameterService.getDatabaseParameterValue(databaseId, Parameter.DEADLOCK_LIST_SIZE).getInteger();

		String filterQuery = 
						"select ID from CON_DEADLOCK_" + databaseId + " where D between ? and ? order by D desc ";

		String topNFilterQuery = getSqlTranslator().createTopNFilterQuery(filterQuery, deadlockListSize);

		String sql = "select d.ID, d.D, d.VICTIM_SUM_MS, d.SESSION_COUNT, dd.DIM_TYPE, dd.DIM_ID, pr.NAME P_NAME, ma.NAME M_NAME, us.NAME U_NAME, db.NAME D_NAME, ob.NAME O_NAME " +
					"from CON_DEADLOCK_" + databaseId + " d join (" + topNFilterQuery + ") ids on ids.ID = d.ID " +
					"join CON_DEADLOCK_DIM_" + databaseId + " dd on dd.DEADLOCK_ID = d.ID " +
					"left join " + programTable + " pr on pr.ID = dd.DIM_ID and dd.DIM_TYPE = '" + DeadlockDimensionMapping.PROGRAM.getCode() + "' " +
					"left join " + machineTable + " ma on ma.ID = dd.DIM_ID and dd.DIM_TYPE = '" + DeadlockDimensionMapping.MACHINE.getCode() + "' " +
					"left join " + userTable + " us on us.ID = dd.DIM_ID and dd.DIM_TYPE = '" + DeadlockDimensionMapping.USER.getCode() + "' " +
					"left join " + databaseTable + " db on db.ID = dd.DIM_ID and dd.DIM_TYPE = '" + DeadlockDimensionMapping.DATABASE.getCode() + "' " +
					"left join " + objectTable + " ob on ob.ID = dd.DIM_ID and dd.DIM_TYPE = '" + DeadlockDimensionMapping.DEADLOCK_OBJECT.getCode() + "' " +
					"order by d.D desc";
		
		return sql;
	}
	
	/**
	 * The lookup table name depends on the database type as well as the id.
	 */
	private String getLookupTable(DeadlockDimensionMapping mapping, MonitoredDatabase database) {
		return mapping.getLookupTable(database.getId(), database.getDatabaseType());
	}

}
