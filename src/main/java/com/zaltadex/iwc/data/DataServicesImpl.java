package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.jdbc.exceptions.RepositoryConnectionException;
import com.zaltadex.iwc.anomaly.AnomalyDataProvider;
import com.zaltadex.iwc.data.cache.DataCache;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.deadlock.service.DeadlockDataProvider;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequest;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.data.IOPerformanceDataProvider;
import com.zaltadex.iwc.repository.exceptions.RepositoryDatabaseAccessTimeoutException;
import com.zaltadex.iwc.services.DataServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class to adapt / proxy data requests to the
 * respective data providers that are responsible for fetching data from Ignite.
 */
public class DataServicesImpl implements DataServices 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DataServicesImpl.class);
	
	private WaitTimeDataProvider waitTimeDataProvider;
	private IOPerformanceDataProvider ioPerformanceDataProvider;
	private DeadlockDataProvider deadlockDataProvider;
	private AnomalyDataProvider anomalyDataProvider;
	
	private DataCache dataCache;
	
	/**
	 * Set the data source for SQL Server WaitTime information with this Method.
	 */
	public void setWaitTimeDataProvider(WaitTimeDataProvider waitTimeDataProvider)
	{
		this.waitTimeDataProvider = waitTimeDataProvider;
	}
	
	/**
	 * Set the data source for SQL Server IO Performance information with this Method.
	 */
	public void setIoPerformanceDataProvider(IOPerformanceDataProvider ioPerformanceDataProvider)
	{
		this.ioPerformanceDataProvider = ioPerformanceDataProvider;
	}
	
	/**
	 * Set the data source for SQL Server deadlock information with this Method.
	 */
	public void setDeadlockDataProvider(DeadlockDataProvider deadlockDataProvider)
	{
		this.deadlockDataProvider = deadlockDataProvider;
	}
	
	/**
	 * Set the data source for anomaly information with this method.
	 */
	public void setAnomalyDataProvider(AnomalyDataProvider anomalyDataProvider) 
	{
		this.anomalyDataProvider = anomalyDataProvider;
	}
	
	/**
	 * Set the data cache used by the data services to cache datasets.
	 */
	public void setDataCache(DataCache dataCache)
	{
		this.dataCache = dataCache;
	}
	
	public void init()
	{
		//clear the data cache on init
		clearDataCache();
	}
	
	public void destroy()
	{
		//clear the data cache on destroy
		clearDataCache();
	}
	
	//================================================
	// DataServices overrides
	//================================================
	
	@Override
	public void setDatasetCachingEnabled(boolean enabled)
	{
		// dataCache must be set before any of these DataServices methods are called; none of them
		// check it for null.
		dataCache.setCacheEnabled(enabled);
	}

	@Override
	public boolean isDatasetCachingEnabled()
	{
		return dataCache.isCacheEnabled();
	}
	
	@Override
	public void clearDataCache()
	{
		LOGGER.info("Request received to clear data cache");
		
		// Errors are logged and swallowed so that init and destroy, which both call this method,
		// never fail because of the cache.
		try
		{
			dataCache.clearCache();
		}
		catch(Exception ex)
		{
			LOGGER.error("Error clearing data cache", ex);
		}
	}
	
	@Override
	public int getDatasetCacheSize()
	{
		return dataCache.getCacheSize();
	}
	
	@Override
	public String getDatasetCacheDirectory()
	{
		return dataCache.getCacheDirectory();
	}
	
	@Override
	public List<DataDimensionParameter>getPrimaryParameters(DataDimensionDataRequest request)
	{
		// Returns an empty list, never null, when no dataset is available. categoryIds and
		// categories are read as parallel arrays, so categories must be at least as long as
		// categoryIds.
		DataDimensionDataSet dataSet = getDataSet(request);
		
		if (dataSet != null)
		{
			String[] categoryIds = dataSet.getCategoryIds();
			String[] categories = dataSet.getCategories();
			
			List<DataDimensionParameter> parameters = new ArrayList<DataDimensionParameter>();
			
			for(int i = 0; i < categoryIds.length; i++)
			{
				DataDimensionParameter parameter = new DataDimensionParameter(request.getPrimaryDimension(), 
																			categoryIds[i], 
																			categories[i]);
				
				parameters.add(parameter);
			}
			
			return parameters;
		}
		
		return Collections.emptyList();
	}
	
	@Override
	public List<DataDimensionParameter> getSecondaryParameters(DataDimensionDataRequest request)
	{
		// Same contract as getPrimaryParameters, using the series arrays and the secondary
		// dimension.
		DataDimensionDataSet dataSet = getDataSet(request);
		
		if (dataSet != null)
		{
			String[] seriesIds = dataSet.getSeriesIds();
			String[] series = dataSet.getSeries();
			
			List<DataDimensionParameter> parameters = new ArrayList<DataDimensionParameter>();
			
			for(int i = 0; i < seriesIds.length; i++)
			{
				DataDimensionParameter parameter = new DataDimensionParameter(request.getSecondaryDimension(), 
																			seriesIds[i], 
																			series[i]);
				
				parameters.add(parameter);
			}
			
			return parameters;
		}
		
		return Collections.emptyList();
	}
	
	@Override
	public IOFileDetailDataSet getFileDetailDataSet(IOFileDetailDataRequest request)
	{
		// File detail requests always go to the provider directly and never pass through the
		// dataset cache.
		return ioPerformanceDataProvider.getIOFileDetailDataSet(request);
	}
	
	/**
	 * Return a DataSet that contains the data for the request.
	 * Method first checks the dataset cache and if the dataset is not found or has expired, it will use the data provider to retrieve
	 * the dataset from Ignite.
	 */
	@Override
	public DataDimensionDataSet getDataSet(DataDimensionDataRequest request)
	{
		DataDimensionDataSet dataSet = null;
		
		// Caching applies only when it is enabled on the cache and the request does not ask to
		// override it; either flag alone forces a fresh fetch from the data provider.
		boolean cacheEnabled = dataCache.isCacheEnabled() && request.getOverrideCache() == false;
		
		if (cacheEnabled == false)
		{
			LOGGER.debug("No attempt to retrieve dataset from cache: {}", (dataCache.isCacheEnabled() == false ? "Caching disabled in system" : "Caching disabled on data request"));
		}
		else
		{
			dataSet = getDataSetFromCache(request);
		}
		
		// A null here means either caching was bypassed or the cache had no usable entry, so the
		// provider is always asked in both cases.
		if (dataSet == null)
		{
			//get data from Ignite via proper data provider based on the data value type
			DataValueType dataValueType = request.getDataValueType();
			
			// WAIT_TIME and SQL_STATISTIC share the wait time provider. METRIC has no branch and
			// falls through to the exception below.
			if (dataValueType == DataValueType.WAIT_TIME  ||
				dataValueType == DataValueType.SQL_STATISTIC)
			{
				//get the wait time data from Ignite
				dataSet = waitTimeDataProvider.getWaitTimeDataSet(request);
			}
			else if(dataValueType == DataValueType.IO_PERFORMANCE)
			{
				dataSet = ioPerformanceDataProvider.getIOPerformanceDataSet(request);
			}
			else if(dataValueType == DataValueType.DEADLOCK_COUNTS)
			{
				dataSet = deadlockDataProvider.getDeadlockDataSet(request);
			}
			else if(dataValueType == DataValueType.ANOMALY_DAILY ||
					dataValueType == DataValueType.ANOMALY_HOURLY)
			{
				dataSet = anomalyDataProvider.getAnomalyDataSet(request);
			}
			else
			{
				// Unrouted value types fail loudly rather than returning null, so callers never
				// mistake an unsupported type for empty data.
				throw new UnsupportedOperationException("Not implemented ["+request.getDataValueType()+"]");
			}
			
			// A request that overrides the cache neither reads from nor writes to it. Null results
			// are never stored.
			if (dataSet != null && request.getOverrideCache() == false)
			{
				//put the dataSet into the cache
				dataCache.addDataSet(request, dataSet);
			}
		}
		
		return dataSet;
	}
	
	//================================================
	// Internal helper methods
	//================================================
	
	private DataDimensionDataSet getDataSetFromCache(DataDimensionDataRequest request)
	{
		DataDimensionDataSet dataSet = null;
		
		try
		{
			LOGGER.debug("Attempting to retrieve dataset from cache");
			
			dataSet = dataCache.getDataSet(request);
			
			if (dataSet != null)
			{
				LOGGER.debug("Dataset retrieved from cache");
			}
			else
			{
				LOGGER.debug("Dataset not in cache or expired");
			}
		}
		catch(RepositoryConnectionException | RepositoryDatabaseAccessTimeoutException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			//cache warning
			LOGGER.warn("Error occurred retrieving dataset from cache", ex);
		}
		
		return dataSet;
	}
}
