/*
 * Runs the root-blocker queries declared by the DAO interface. Each method asks the SQL factory
 * for a statement and its bind parameters, logs it at debug level, and runs it through the
 * inherited JDBC template. A result-set extractor then turns the rows into the returned map or
 * list. Detail queries also tell their extractor which dimension types to read and pass it the
 * request's database type.
 */
package com.zaltadex.iwc.blocking.dao;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.dao.AbstractDataDao;
import com.zaltadex.iwc.data.dao.rch.RootBlockerRowResultSetExtractor;
import com.zaltadex.iwc.data.dao.rch.RootBlockerTimesliceResultSetExtractor;
import com.zaltadex.iwc.data.dao.rch.RootBlockerTrendResultSetExtractor;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.RootBlockingDataSQLFactory;
import com.zaltadex.iwc.data.sql.SQLObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of {@link RootBlockerDataDao}.
 */
public class RootBlockerDataDaoImpl extends AbstractDataDao implements RootBlockerDataDao
{
	/**
	 * Builds every SQL statement, and each query method calls it first, so it must be set through
	 * the setter before any query runs.
	 */
	private RootBlockingDataSQLFactory sqlFactory;

	public void setRootBlockingDataSQLFactory(RootBlockingDataSQLFactory sqlFactory)
	{
		this.sqlFactory = sqlFactory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, List<BlockingRow>> getDetailBlockingRows(DetailDataRequest request, DataSourceTimeRange range)
	{
		SQLObject sqlObject = sqlFactory.getDetailSQL(request, range);
		logger.debug("Data SQL: {}", sqlObject);

		// Dimension types the extractor reads: the secondary dimension's type comes first, then
		// one per filter dimension in the map's key order.
		List requiredDimensions = new ArrayList<>();
		requiredDimensions.add(request.getSecondaryDimension().getBlockingDimensionType());

		Map<DataDimension, ?> dimensionFilters = request.getDimensionFilters();

		if (!dimensionFilters.isEmpty())
		{
			for (DataDimension dimension : dimensionFilters.keySet())
			{
				// If the blocking type lookup throws for a filter dimension, that dimension is
				// left out of the list and the query still runs.
				try
				{
					requiredDimensions.add(dimension.getBlockingDimensionType());
				}
				catch (Exception ex)
				{
				}
			}
		}

		if (!requiredDimensions.isEmpty())
		{
			RootBlockerRowResultSetExtractor extractor = new RootBlockerRowResultSetExtractor(requiredDimensions, request.getDatabaseType());

			// With no bind parameters the plain statement overload runs; otherwise the values and
			// their SQL types are passed along with the statement.
			if (sqlObject.getNumberOfParameters() == 0)
			{

				return getJdbcTemplate().query(sqlObject.getSQLStatement(), extractor);
			}
			else
			{
				return getJdbcTemplate().query(sqlObject.getSQLStatement(), sqlObject.getBindParameterValues(), sqlObject.getBindParameterTypes(), extractor);
			}
		}
		return Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RootBlockerDataPoint> getSummaryBlockingRows(DetailDataRequest request, DataSourceTimeRange range, char blockingMetricType)
	{
		// The metric type only goes to the SQL factory; the extractor is the same for every metric
		// type.
		SQLObject sqlObject = sqlFactory.getSummarySQL(request, range, blockingMetricType);
		logger.debug("Data SQL: {}", sqlObject);

		RootBlockerTimesliceResultSetExtractor extractor = new RootBlockerTimesliceResultSetExtractor();
		List<RootBlockerDataPoint> result = null;
		if (sqlObject.getNumberOfParameters() == 0)
		{

			result = getJdbcTemplate().query(sqlObject.getSQLStatement(), extractor);
		}
		else
		{
			result = getJdbcTemplate().query(sqlObject.getSQLStatement(), sqlObject.getBindParameterValues(), sqlObject.getBindParameterTypes(), extractor);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<RootBlockerDataPoint> getTrendBlockingRows(TrendDataRequest request)
	{
		// Trend data uses the factory's hourly statement and takes no separate time range, unlike
		// the detail and summary queries.
		SQLObject sqlObject = sqlFactory.getHourlySQL(request);
		logger.debug("Data SQL: {}", sqlObject);

		RootBlockerTrendResultSetExtractor extractor = new RootBlockerTrendResultSetExtractor();
		List<RootBlockerDataPoint> result = null;
		if (sqlObject.getNumberOfParameters() == 0)
		{
			result = getJdbcTemplate().query(sqlObject.getSQLStatement(), extractor);
		}
		else
		{
			result = getJdbcTemplate().query(sqlObject.getSQLStatement(), sqlObject.getBindParameterValues(), sqlObject.getBindParameterTypes(), extractor);
		}
		return result;
	}
}
