/*
 * Builds the data sets behind wait-time charts. Each data method asks an injected SQL factory for
 * one statement or a list of statements, picks an extractor that matches the chart's shape, runs
 * the SQL through the inherited extractData, and returns the extractor's data set. Blocking-aware
 * methods switch on the request's blocking filter: the BLOCKEE and BLOCKER variants use the
 * blocking SQL factories, the ROOT_BLOCKER variants hand off entirely to RootBlockerDataProvider,
 * and NONE uses the plain factories. Other methods read charting flags from CONPRM, find the time
 * span of summary tables, and add SQL statistics or a historical baseline to a data set that has
 * already been built.
 */
package com.zaltadex.iwc.data.dao;

import com.zaltadex.iwc.blocking.RootBlockerDataProvider;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.dao.rch.AbstractDataDimensionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.BlockingSQLDataExtractor;
import com.zaltadex.iwc.data.dao.rch.HourlyDistributionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.MultipleDimensionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.SQLStatsTrendDataExtractor;
import com.zaltadex.iwc.data.dao.rch.SingleDimensionDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TimeSliceDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TrendDataExtractor;
import com.zaltadex.iwc.data.dao.rch.TrendDataPerExecExtractor;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.sql.BlockingDataSQLFactory;
import com.zaltadex.iwc.data.sql.DetailBlockingDataSQLFactory;
import com.zaltadex.iwc.data.sql.DetailDataSQLFactory;
import com.zaltadex.iwc.data.sql.SQLObject;
import com.zaltadex.iwc.data.sql.SQLObjectList;
import com.zaltadex.iwc.data.sql.TrendDataSQLFactory;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Declares none of getJdbcTemplate, logger, extractData or appendSecondaryDataSets; it relies on
 * inherited versions of all four.
 */
public class WaitTimeDataDaoImpl extends AbstractDataDao implements WaitTimeDataDao {
	
	/**
	 * The factories and the provider are assigned only through the setters below, and the methods
	 * dereference them without checks, so each must be injected before the methods that use it are
	 * called.
	 */
	private DetailDataSQLFactory detailDataSQLFactory;
	
	private TrendDataSQLFactory trendDataSQLFactory;
	
	private BlockingDataSQLFactory blockingDataSQLFactory;
	
	private DetailBlockingDataSQLFactory detailBlockingDataSQLFactory;
	
	private RootBlockerDataProvider rootBlockerDataProvider;
	
	/**
	 * Written literally into the baseline label in place of the value; the number itself goes to
	 * setBaseLine as a separate argument.
	 */
	public static final String BASELINE_PLACEHOLDER = "BASELINE_PLACEHOLDER" ;
	
	public void setDetailDataSqlFactory(DetailDataSQLFactory detailDataSqlFactory) {
		this.detailDataSQLFactory = detailDataSqlFactory;
	}
	
	public void setTrendDataSqlFactory(TrendDataSQLFactory trendDataSqlFactory) {
		this.trendDataSQLFactory = trendDataSqlFactory;
	}
	
	public void setBlockingDataSQLFactory(BlockingDataSQLFactory blockingDataSQLFactory) {
		this.blockingDataSQLFactory = blockingDataSQLFactory;
	}
	
	public void setDetailBlockingDataSQLFactory(DetailBlockingDataSQLFactory detailBlockingDataSQLFactory) {
		this.detailBlockingDataSQLFactory = detailBlockingDataSQLFactory;
	}
	
	public void setRootBlockerDataProvider(RootBlockerDataProvider rootBlockerDataProvider) {
	    this.rootBlockerDataProvider = rootBlockerDataProvider;
	}
	
	/**
	 * Returns true when CONPRM has no row for the key or its V column is null, and otherwise only
	 * when V equals "true" in any letter case. So "TRUE" gives true, while "Y" or "false" gives
	 * false. A second matching row makes queryForObject throw an exception that is not caught
	 * here.
	 */
	@Override
	public boolean useTenMinuteSummaryDataForDetailDataSets() {
	    String sql = "select V from CONPRM where P='NODE_CHARTING_USE_TEN_MINUTE_SUMMARY_DATA'";
	    try { 
	        String useTenMinuteSummaryData = getJdbcTemplate().queryForObject(sql, String.class);
    	    if (useTenMinuteSummaryData == null || "true".equalsIgnoreCase(useTenMinuteSummaryData)) {
    	        return true;
    	    }
	    } catch (EmptyResultDataAccessException e) {
	        return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Follows the same pattern as useTenMinuteSummaryDataForDetailDataSets, but the value it
	 * accepts is "Y" rather than "true". A value of "true" therefore makes this method return
	 * false.
	 */
	@Override
	public boolean useHourlySummaryDataForDetailDataSets() {
	    String sql = "select V from CONPRM where P='NODE_CHARTING_USE_SUMMARY_DATA'";
	    try {
    	    String useHourlySummaryData = getJdbcTemplate().queryForObject(sql, String.class);
    	    if (useHourlySummaryData == null || "Y".equalsIgnoreCase(useHourlySummaryData)) {
    	        return true;
    	    }
	    } catch (EmptyResultDataAccessException e) {
	        // default to true
	        return true;
	    }
	    
	    return false;
	}


	/**
	 * The table name is built from databaseId, with one ten-minute table per monitored database.
	 * The result is {start, end} in epoch milliseconds, read through a default-zone
	 * GregorianCalendar. When no 'T' rows exist, both entries stay at 0.
	 */
	@Override
	public long[] getTenMinuteSummaryDataRange(Integer databaseId) {
	    final GregorianCalendar gc = new GregorianCalendar();
	    final long[] dataRange = new long[2];
        // An aggregate query with no matching rows still returns one row of nulls, so processRow
        // runs once and the null check below decides what happens.
        String sql = "select min(DATEHOUR), max(DATEHOUR) from CON_SAMPLE_TEN_MINUTE_" + databaseId + " where PERIOD = 'T'";
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
	        @Override
	        public void processRow(ResultSet rs) throws SQLException {
	            // MIN and MAX over the same rows are either both null or both set, so checking
	            // column 1 covers column 2 as well.
	            if (rs.getObject(1) != null) {
	                dataRange[0] = rs.getTimestamp(1, gc).getTime();
	                // DATEHOUR marks the start of a bucket, so one bucket of 600000 ms is added to
	                // the end. A last bucket at 12:50 gives an end of 13:00.
	                dataRange[1] = rs.getTimestamp(2, gc).getTime() + (10 * 60 * 1000); // plus 10 minutes to grab all of the data in the second shard
	            }
	        }
	    });
	    
	    return dataRange;
	}
	
	@Override
	public long[] getHourlySummaryDataRange(Integer databaseId) {
	    final GregorianCalendar gc = new GregorianCalendar();
	    final long[] dataRange = new long[2];
        String sql = "select min(DATEHOUR), max(DATEHOUR) from CON_SAMPLE_SUM_" + databaseId + " where PERIOD = 'H'";
        getJdbcTemplate().query(sql, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                if (rs.getObject(1) != null) {
                    dataRange[0] = rs.getTimestamp(1, gc).getTime();
                    // A last hour stamped 12:00 gives an end of 13:00, because 3600000 ms is
                    // added.
                    dataRange[1] = rs.getTimestamp(2, gc).getTime() + (60 * 60 * 1000); // plus 1 Hour to grab all of the data in the second shard
                }
            }
        });
        
        return dataRange;
	}

    @Override
    public DataDimensionDataSet getWaitEventOnlyData(DetailDataRequest dataRequest, DataSourceTimeRange timeRange) {
        // This is a single statement, so it goes to the SQLObject form of extractData.
        SQLObject detailPageDataSql = detailDataSQLFactory.getSingleDimensionDataSQL(dataRequest, timeRange);
        AbstractDataDimensionDataExtractor extractor = new SingleDimensionDataExtractor(dataRequest.getPrimaryDimension(), 
                dataRequest.getSecondaryDimension());
        extractData(detailPageDataSql, extractor);
        
        return extractor.getDataSet();
    }

	@Override
	public DataDimensionDataSet getDimensionByWaitData(DetailDataRequest dataRequest, DataSourceTimeRange timeRange) {
		// The factory may return several statements, and the multiple-dimension extractor collects
		// all of their rows into one data set.
		SQLObjectList detailPageDataSqls = detailDataSQLFactory.getDimensionByWaitDataSql(dataRequest, timeRange);
		MultipleDimensionDataExtractor extractor = new MultipleDimensionDataExtractor(dataRequest.getPrimaryDimension(), 
																				  dataRequest.getSecondaryDimension());
		extractData(detailPageDataSqls, extractor);
		return extractor.getDataSet();
	}


	@Override
	public DataDimensionDataSet getTimeSliceByWaitData(DetailDataRequest dataRequest, DataSourceTimeRange timeRange) {
		SQLObjectList detailPageDataSqls = null;
		BlockingChartFilter blockingFilter = dataRequest.getBlockingChartFilter();
		boolean isBlockingFilter = false;
		// Switching on a null filter throws NullPointerException, so the request must always carry
		// a BlockingChartFilter value.
		switch (blockingFilter) {
            case BLOCKEE:
            case BLOCKER:
            case BLOCKER_WITH_IDLE:
                detailPageDataSqls = detailBlockingDataSQLFactory.getDimensionByTimeSliceDataSql(dataRequest, timeRange);
                // The extractor gets true only for the three blocker/blockee filters and false for
                // NONE and the default case.
                isBlockingFilter = true;
                break;
            case ROOT_BLOCKER:
            case ROOT_BLOCKER_WITH_IDLE:
                // Root-blocker filters return the provider's data set directly and skip the
                // extractor below.
                return rootBlockerDataProvider.getTimeSliceData(dataRequest, timeRange);
            case NONE:
            default:
                SQLObject detailPageDataSql = detailDataSQLFactory.getWaitEventsByTimeSliceDataSql(dataRequest,	timeRange);
                // Wraps the single statement so that both branches reach extractData as an
                // SQLObjectList.
                detailPageDataSqls = new SQLObjectList(detailPageDataSql);                
                break;
		}
		
		AbstractDataDimensionDataExtractor extractor = 
		        new TimeSliceDataExtractor(dataRequest.getPrimaryDimension(), 
		                                   dataRequest.getSecondaryDimension(), 
		                                   isBlockingFilter);
		extractData(detailPageDataSqls, extractor);
		return extractor.getDataSet();
	}

	@Override
	public DataDimensionDataSet getTimeSliceByDimensionData(DetailDataRequest dataRequest, DataSourceTimeRange timeRange) {
		SQLObjectList detailPageDataSqls = null;
		BlockingChartFilter blockingFilter = dataRequest.getBlockingChartFilter();
		
		switch (blockingFilter) {
            case BLOCKEE:
            case BLOCKER:
            case BLOCKER_WITH_IDLE:
                detailPageDataSqls = detailBlockingDataSQLFactory.getDimensionByTimeSliceDataSql(dataRequest, timeRange);
                break;
            case ROOT_BLOCKER:
            case ROOT_BLOCKER_WITH_IDLE:
                // Root-blocker filters return early here too, with the same provider call as
                // getTimeSliceByWaitData.
                return rootBlockerDataProvider.getTimeSliceData(dataRequest, timeRange);
            case NONE:
            default:
                detailPageDataSqls = detailDataSQLFactory.getDimensionByTimeSliceDataSql(dataRequest, timeRange);
                break;
		}
		
		// Unlike getTimeSliceByWaitData, this method always passes true as the third argument,
		// whichever filter is set.
		AbstractDataDimensionDataExtractor extractor = new TimeSliceDataExtractor(dataRequest.getPrimaryDimension(), 
																				  dataRequest.getSecondaryDimension(), 
																				  true);
		extractData(detailPageDataSqls, extractor);
		return extractor.getDataSet();
	}

	@Override
	public DataDimensionDataSet getTimeSliceByBlockingSQLData(DetailDataRequest dataRequest, DataSourceTimeRange timeRange) {
		// This is the only data method here that rejects null arguments before calling a factory.
		if (dataRequest == null) {
			throw new IllegalArgumentException("data-request is null");
		} else if (timeRange == null) {
			throw new IllegalArgumentException("time-range is null");
		}
		SQLObject detailPageDataSql = detailDataSQLFactory.getBlockingSQLByTimeSliceData(dataRequest, timeRange);
        			
		AbstractDataDimensionDataExtractor extractor = 
		        new BlockingSQLDataExtractor(dataRequest.getPrimaryDimension(), dataRequest.getSecondaryDimension());
		extractData(detailPageDataSql, extractor);
		
		return extractor.getDataSet();
	}
    

    @Override
    public DataDimensionDataSet getAverageWaitForSQLTrendData(TrendDataRequest trendDataRequest) {
        SQLObjectList trendPageDataSqls = trendDataSQLFactory.getAverageWaitForSQLTrendDataSQL(trendDataRequest);
        // The third constructor argument is true here and in the other trend methods that use
        // TrendDataExtractor, except RAC overhead, file-vs-other waits and SQL statistics, which
        // pass false.
        AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
                trendDataRequest.getSecondaryDimension(), true);
        extractData(trendPageDataSqls, extractor);
        return extractor.getDataSet();
    }

	
    @Override
    public DataDimensionDataSet getSingleDimensionTrendData(TrendDataRequest trendDataRequest) {
        SQLObjectList trendPageDataSqls = null;
        BlockingChartFilter blockingFilter = trendDataRequest.getBlockingChartFilter();
        
        switch (blockingFilter) {
            case BLOCKEE:
            case BLOCKER:
            case BLOCKER_WITH_IDLE:                
                trendPageDataSqls = blockingDataSQLFactory.getBlockingSeries(trendDataRequest);
                break;
            case ROOT_BLOCKER:
            case ROOT_BLOCKER_WITH_IDLE:
                // Root-blocker trend data comes entirely from the provider, without the debug
                // logging or the extractor below.
                return rootBlockerDataProvider.getTrendData(trendDataRequest);
            case NONE:
            default:
                trendPageDataSqls = trendDataSQLFactory.getSingleDimensionTrendDataSQL(trendDataRequest);
                break;
        }
        
        // The SQL listing is built only when debug logging is on. The statements are numbered from
        // 1 in list order.
        if (logger.isDebugEnabled()) {
            logger.debug("Top Dimension Trend Chart SQLs (blocking={}):", blockingFilter);
            int i = 1;
            for (SQLObject sqlObj : trendPageDataSqls.getSqlObjects()) {
                logger.debug("    SQL[{}]:  {}", i++, sqlObj);
            }
        }
        AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
                                                                              trendDataRequest.getSecondaryDimension(), true);
        extractData(trendPageDataSqls, extractor);
        return extractor.getDataSet();
    }


	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.data.dao.WaitTimeDataDao#appendSQLStatisticData(com.zaltadex.iwc.data.DataDimensionDataSet, com.zaltadex.iwc.data.request.TrendDataRequest)
	 */
	@Override
	public void appendSQLStatisticData(DataDimensionDataSet dataSet, TrendDataRequest trendDataRequest) {
		// When the factory returns null or an empty list, the data set is left exactly as it was.
		SQLObjectList sqlStatsSql = trendDataSQLFactory.getSecondaryStatisticalDataSQL(trendDataRequest);

		if (sqlStatsSql != null && !sqlStatsSql.getSqlObjects().isEmpty()) {
			
			// The extractor wraps the existing data set, so appendSecondaryDataSets adds series to
			// the caller's object rather than to a new one.
			SQLStatsTrendDataExtractor statsTrendDataExtractor = new SQLStatsTrendDataExtractor(dataSet); 
			appendSecondaryDataSets(sqlStatsSql, statsTrendDataExtractor);
			
			/**
			 * If the secondary y-axis sql statistics series contains only zero values,
			 * those data sets are removed from the chart.
			 */
			
			if(!statsTrendDataExtractor.getNonZeroStatValuesExist()){
				dataSet.removeSecondaryDataSets();
			}
			
		}
	}

    /**
     * Sets a baseline average wait for one SQL, identified by the request's fixed parameter id, on
     * an existing data set. Any exception is logged as a warning and swallowed, which leaves the
     * data set without a baseline.
     */
    @Override
    public void appendHistoricalAverageWaitForSQL(DataDimensionDataSet dataSet, TrendDataRequest trendDataRequest) 
    {
    
        try {
            MonitoredDatabase database = trendDataRequest.getDatabase();
            TrendDataGranularity granularity = trendDataRequest.getGranularity();
            Integer databaseId = database.getId();
            String sqlId = trendDataRequest.getFixedParameterId();
            int baselineDays = trendDataRequest.getDatabase().getHistoricalDaysForBaseline();
            
            /**
             * Count the time periods available in the baseline window that ends
             * at the request start time
             */
            long endTime = trendDataRequest.getStartTime();
            // The long literal makes the multiplication use long arithmetic. With int, 86400000 *
            // 25 = 2,160,000,000 would overflow past Integer.MAX_VALUE. For 7 baseline days, the
            // window starts 604,800,000 ms before the request start.
            long max_available_time_range = endTime - (86400000L *  baselineDays);
            
            SQLObject maxAvailableBaselineSQL = trendDataSQLFactory.getNumberOfTimePeriodsSQL(granularity, 
                                                                                              databaseId.toString(), 
                                                                                              max_available_time_range, 
                                                                                              endTime, sqlId, true);
            // This counts how many granularity periods have data inside the window; the count
            // decides the final sample range below.
            int maxAvailable = SpringJdbcUtils.queryForInt(getJdbcTemplate(),
                    maxAvailableBaselineSQL.getSQLStatement(),
                    maxAvailableBaselineSQL.getBindParameterValues(),
                    maxAvailableBaselineSQL.getBindParameterTypes());
         
            long startTime = max_available_time_range;
            
            // Fewer than 10 time periods: widen the baseline to the request end time
            if(maxAvailable < 10) {
                // With 0 periods, the sample range is just the request's own start to end. With 1
                // to 9 periods, it keeps the window start and stretches the end to the request
                // end. With 10 or more, it stays at window start to request start.
                if (maxAvailable == 0) {
                    startTime = trendDataRequest.getStartTime();
                    endTime = trendDataRequest.getEndTime();
                } else {
                    endTime = trendDataRequest.getEndTime();
                }
            }
             
            SQLObject sqlObj = trendDataSQLFactory.getHistoricalAverageSQLWaitSQL(granularity, databaseId.toString(), sqlId, startTime, endTime);
            // If the query returns no row, Spring throws EmptyResultDataAccessException, which the
            // catch below absorbs. A null result, such as an average over no rows, is simply
            // skipped.
            Float baseline = getJdbcTemplate()
                                .queryForObject(sqlObj.getSQLStatement(),
                                                sqlObj.getBindParameterValues(),
		                                        sqlObj.getBindParameterTypes(),
                                               Float.class);
 
            // A baseline of zero or less is never set. The label is HTML, with the placeholder
            // standing in for the value and both ends of the chosen sample range formatted as
            // medium dates.
            if (baseline != null && baseline > 0f) {
                SimpleDateFormat dateFormat = DateFormatFactory.getMediumDayFormat();
                String baselineTimePeriod = new StringBuilder()
                .append("<b>Baseline of Average Wait Time:</b> ").append(BASELINE_PLACEHOLDER).append("<br><b>Sample Period: </b>")
                .append(dateFormat.format(new Date(startTime)))
                .append(" to ")
                .append( dateFormat.format(new Date(endTime))).toString();

                dataSet.setBaseLine(baselineTimePeriod, baseline);
            }
        } catch (Exception ex) {
            logger.warn("Error calculating baseline average for SQL [database={}, hash={}]",
                        trendDataRequest.getDatabase().getName(),
                        trendDataRequest.getFixedParameterId(),
                        ex);
            //This is not a critical error, we can omit this setting of baseline
        }
    }

	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.data.dao.WaitTimeDataDao#getHourlyDistributionTrendData(com.zaltadex.iwc.data.request.TrendDataRequest)
	 */
	@Override
	public DataDimensionDataSet getHourlyDistributionTrendData(TrendDataRequest trendDataRequest) {
		
		// Hourly distribution rows go to their own extractor, which takes only the two dimensions.
		SQLObjectList trendPageDataSqls = trendDataSQLFactory.getHourlyDistributionDataSQL(trendDataRequest);
		AbstractDataDimensionDataExtractor extractor = new HourlyDistributionDataExtractor(trendDataRequest.getPrimaryDimension(),
		        trendDataRequest.getSecondaryDimension());
		extractData(trendPageDataSqls, extractor);
		return extractor.getDataSet();
		
	}

    @Override
    public DataDimensionDataSet getAggregatedDatabaseInstanceTrendData(TrendDataRequest trendDataRequest) {
        // This is the aggregated counterpart of getDatabaseInstanceTrendData: it uses a different
        // factory call but the same extractor setup.
        SQLObjectList trendPageDataSqls = trendDataSQLFactory.getAggregatedDatabaseInstanceTrendDataSQL(trendDataRequest);
        AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
                trendDataRequest.getSecondaryDimension(), true);
        extractData(trendPageDataSqls, extractor);
        return extractor.getDataSet();
    }
	

    @Override
    public DataDimensionDataSet getDatabaseInstanceTrendData(TrendDataRequest trendDataRequest) {
        SQLObjectList trendPageDataSqls = trendDataSQLFactory.getDatabaseInstanceTrendDataSQL(trendDataRequest);
        AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
                trendDataRequest.getSecondaryDimension(), true);
        extractData(trendPageDataSqls, extractor);
        return extractor.getDataSet();
    }

    @Override
    public DataDimensionDataSet getRACOverheadTrendData(TrendDataRequest trendDataRequest) {
        // The third constructor argument is false here, unlike the instance and aggregated trend
        // methods above.
        SQLObjectList racOverHeadTrendPageSQL = trendDataSQLFactory.getRACOverheadTrendDataSQL(trendDataRequest);
        
        AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
                trendDataRequest.getSecondaryDimension(), false);
        extractData(racOverHeadTrendPageSQL, extractor);
        return extractor.getDataSet();
    }
    
	@Override
	public DataDimensionDataSet getAllWaitInCategoryTrendData(TrendDataRequest trendDataRequest) {
		// The factory returns a single statement, so this uses the SQLObject overload of
		// extractData.
		SQLObject trendPageDataSql = trendDataSQLFactory.getAllWaitInCategoryTrendDataSQL(trendDataRequest);
		AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(),
		        trendDataRequest.getSecondaryDimension(), true);
		extractData(trendPageDataSql, extractor);
		return extractor.getDataSet();
	}
	
	@Override
	public DataDimensionDataSet getFileVsOtherWaitTrendData(TrendDataRequest trendDataRequest) {
	    // Like getAllWaitInCategoryTrendData, but the extractor flag is false.
	    SQLObject trendPageDataSql = trendDataSQLFactory.getFileVsOtherWaitTrendDataSQL(trendDataRequest);
	    AbstractDataDimensionDataExtractor extractor =
	        new TrendDataExtractor(trendDataRequest.getPrimaryDimension(), trendDataRequest.getSecondaryDimension(), false);
        extractData(trendPageDataSql, extractor);
        return extractor.getDataSet();
	}
	
	@Override
	public DataDimensionDataSet getSQLStatisticData(TrendDataRequest trendDataRequest) {
		// This returns SQL statistics as a standalone data set, while appendSQLStatisticData adds
		// statistics as secondary series to a data set that already exists.
		SQLObjectList trendPageDataSqls = trendDataSQLFactory.getSQLStatisticDataSQL(trendDataRequest);
		AbstractDataDimensionDataExtractor extractor = new TrendDataExtractor(trendDataRequest.getPrimaryDimension(), 
																				trendDataRequest.getSecondaryDimension(),
																				false);
																				
		extractData(trendPageDataSqls, extractor);
		return extractor.getDataSet();
	}
	
	@Override
	public DataDimensionDataSet getSQLStatisticPerExecData(TrendDataRequest trendDataRequest) {
		// Per-execution statistics come from a single statement and are read by
		// TrendDataPerExecExtractor, which takes only the two dimensions.
		SQLObject trendPageDataSql = trendDataSQLFactory.getSQLStatisticDataPerExecSQL(trendDataRequest);
		AbstractDataDimensionDataExtractor extractor = new TrendDataPerExecExtractor(trendDataRequest.getPrimaryDimension(), 
																					 trendDataRequest.getSecondaryDimension());
																				
		extractData(trendPageDataSql, extractor);
		return extractor.getDataSet();
	}
	
}
