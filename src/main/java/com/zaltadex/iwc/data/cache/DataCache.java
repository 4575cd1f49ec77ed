package com.zaltadex.iwc.data.cache;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.cache.dao.DataCacheDao;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of data sets keyed by request hash, so that repeated requests
 * can be served without querying the repository database again.
 *
 */
public class DataCache  {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DataCache.class);

	/** <code>true</code> if the cache can be used and data stored */
	private boolean cacheEnabled  = true;
	
	/** Cache support properties */
	private DataCacheSupport cacheSupport;
	
	/** Next ID to assign to a data set */
	private long nextId = 1;
	
	/** Lock object for ID assignment */
	private Object idLock = new Object();
	
	/** Data cache DAO */
	private DataCacheDao cacheDao;
	
	/** Map used to contain all data set cache files */
	private Map<String, DataSetProperties> dataSetCacheMap = new HashMap<String, DataSetProperties>();
	
	/** ID to cache file mapping */
	private Map<String, String> idMap = new HashMap<String, String>();
	
	/** Lock object */
	private Object mapLock = new Object();
	
	/** Max purge time in milliseconds */
	private long maxPurgeTimeInMillis = 60 * 1000;
	
	/** Max cache life in days */
	private int maxCacheLifeInDays = 3;
	
	/** Max cache size in entries */
	private int maxCacheSize = 250;
	
	public void setDataCacheDao(DataCacheDao cacheDao) {
		this.cacheDao = cacheDao;
	}

	/**
	 * Set the cache support provider
	 * @param cacheSupport the cacheSupport to set
	 */
	public void setCacheSupport(DataCacheSupport cacheSupport) {
		this.cacheSupport = cacheSupport;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		if (!cacheEnabled) {
			LOGGER.warn("Data caching has been disabled");
		}
	}

	/**
	 * Set the maximum cache size
	 * @param maxCacheSize
	 */
	public void setMaximumCacheSize(int maxCacheSize) {
		// Sizes of 10 or less are rejected and the current value is kept.
		if (maxCacheSize > 10) {		
			this.maxCacheSize = maxCacheSize;
		} else {
			LOGGER.warn("Invalid dataset cache size [{}]: Setting to default of 250", maxCacheSize);
		}
	}
	
	/**
	 * Set the maximum cache life
	 * @param maxCacheLifeInDays
	 */
	public void setMaximumCacheLifeInDays(int maxCacheLifeInDays) {
		if (maxCacheLifeInDays > 0) {
			this.maxCacheLifeInDays = maxCacheLifeInDays;
			if (maxCacheLifeInDays > 10) {
				LOGGER.warn("Dateset Age Out has been set to {} days. This may overload filesystem with dataset files", maxCacheLifeInDays);
			}
		} else {
			LOGGER.warn("Invalid MaxCacheLifeInDays value [{}] - Setting to default of 3 days", maxCacheLifeInDays);
			this.maxCacheLifeInDays= 3;
		}
	}

	/**
	 * Set the purging time out
	 * @param maxPurgeTimeInMillis
	 */
	public void setPurgeTimeOutInMillis(long maxPurgeTimeInMillis) {
		if (maxPurgeTimeInMillis > 5000) { 
			this.maxPurgeTimeInMillis = maxPurgeTimeInMillis;
		}
		else {
			LOGGER.warn("Invalid PurgeTimeOutInMillis value [{}] - Setting to default of 60 seconds", maxPurgeTimeInMillis);
			this.maxPurgeTimeInMillis = 60L * 1000L;
		}
	}

	/**
	 * Initialize the cache
	 */
	public void init() {
		cacheDao.clearCache();
	}
	
	/**
	 * All data sets used by this repository should be automatically purged
	 * */
	public void purgeRepositoryDataSets() {
		if (!cacheEnabled) {
			return;
		}
		LOGGER.info("Purging datasets for Repository");
		try {
			DataSetProperties [] dataSetProperties = getDataSetProperties();
			for (DataSetProperties dataSetprops : dataSetProperties) {
				removeDataSet(dataSetprops.getId(), true);
			}
			LOGGER.info("Finished purging datasets for Repository");
		}
		catch (Exception e) {
			LOGGER.error("Error purging datasets for Repository", e);
		}
	}
	
	/**
	 * Generate the next ID to use for a data set
	 * @return
	 */
	private long getNextId() {
		// IDs are handed out under their own lock so concurrent adds never share an ID.
		synchronized (idLock) {
			return nextId++;
		}
	}
	
	/**
	 * Add the data set to the cache under a newly assigned ID
	 * <p>
	 * <i>This method will overwrite an existing data set cache file by updating the map</i>
	 * @param request Data request
	 * @param dataSet Data set
	 */
	public void addDataSet(DataDimensionDataRequest request, DataDimensionDataSet dataSet) {
		
		if (!cacheEnabled) {
			return;
		}
		String id = String.valueOf(getNextId());
		String hash = request.getRequestHash();

		DataSetProperties dataSetProperties = new DataSetProperties(id, request);
		
		// Save the data set to a new cache file
		if (cacheDao.saveDataSet(id, hash, dataSet)) {
			// Update the maps to reference to the new cache file
			synchronized (mapLock) {
				dataSetCacheMap.put(hash, dataSetProperties);
				idMap.put(id, hash);
			}
		}
	}


	/**
	 * Delete a data set from the cache
	 * @param id Data set ID
	 * @param deleteFile If <code>true</code> then delete the data set and meta data
	 */
	private void removeDataSet(String id, boolean deleteFile) {		
		synchronized (mapLock) {
			// Remove from metadata
			String hash = idMap.remove(id);
			if (hash != null) {
				DataSetProperties dataSetProps = dataSetCacheMap.remove(hash);
				if (dataSetProps != null) {
					if (deleteFile) {
						cacheDao.removeDataSet(id);
					}
				}
			}
		}
	}
	
	/**
	 * Clear the cache
	 * */
	public void clearCache() {		
		LOGGER.info("Clearing data cache");
		try {
			synchronized (mapLock) {
				// Clear out the metadata
				idMap.clear();
				dataSetCacheMap.clear();
				cacheDao.clearCache();
				// The ID counter resets with the maps so new IDs start again at 1 after a clear.
				nextId = 1;
			}
		}
		catch(Exception e) {
			LOGGER.warn("Error clearing data cache", e);
		}
	}
	
	/**
	 * This method will retrieve the data set from a cache file
	 * <p>
	 * <b>Note:</b>If the last SQL name change is after the cache file was created
	 * then the data does not need to be returned because the SQL entities on a drive will 
	 * need to be updated to include the new SQL names
	 * @param request Data request
	 * @return Cached data set
	 */
	public DataDimensionDataSet getDataSet(DataDimensionDataRequest request) {
		if (!cacheEnabled) {
			return null;
		}
		boolean foundDataSet = true;
		boolean dataSetExpired = false;
		String requestHash = request.getRequestHash();
		
		DataSetProperties dataSetProperties = null;
		DataDimensionDataSet cachedDataSet = null;

		// Retrieve properties for dataset
		synchronized (mapLock) {
			dataSetProperties = dataSetCacheMap.get(requestHash);
		}
		if (dataSetProperties != null) {
			if (dataSetProperties.containsSqlDimensionData()) {
				// A SQL name change at or after creation makes the cached SQL names stale; equal
				// timestamps count as stale.
				if (cacheSupport.getLastSqlNameChange() >= dataSetProperties.getCreationTime()) {
					LOGGER.debug("Dataset in cache but expired due SQL name change");
					dataSetExpired = true;
					foundDataSet = false;
				}
				// To check more frequently on dataset files
				if (foundDataSet && databaseSupportsSqlIds(request.getDatabase())) {
					foundDataSet = (dataSetProperties.getCreationTime() + (1 * 60 *60 * 1000)) > System.currentTimeMillis(); // Refresh hourly
					if (!foundDataSet) {
						dataSetExpired = true;
						LOGGER.debug("Dataset in cache but expired for SQL ID updates");							
					}
				}
			}
			if (foundDataSet && dataSetProperties.containsDriveDimensionData()) {
				String databaseId = dataSetProperties.getDatabaseId();
				if (databaseId != null && cacheSupport.getLastDriveChange(databaseId) > dataSetProperties.getCreationTime()) {
					LOGGER.debug("Dataset in cache but expired due drive mapping change");
					dataSetExpired = true;
					foundDataSet = false;
				}
			}
			if (foundDataSet && dataSetProperties.getDataValueType() == DataValueType.IO_PERFORMANCE) {
				String databaseId = dataSetProperties.getDatabaseId();
				if (databaseId != null && cacheSupport.getLastIOConfigChange(databaseId) > dataSetProperties.getCreationTime()) {
					LOGGER.debug("Dataset in cache but expired due I/O configuration change");
					dataSetExpired = true;
					foundDataSet = false;
				}
			}
			// Need to check local properties
			if (foundDataSet && dataSetProperties.getCanExpire()) {

				// We are dealing with archived data (previously viewed)
				long datasetStartTime = dataSetProperties.getLastPublishTime();
				long datasetEndTime = dataSetProperties.getEndTime();
				long dataAvailableEndTime = 0;
				MonitoredDatabase database = request.getDatabase();
				if (request.getDataSetType() == DataDimensionDataSetType.DETAIL) {
					foundDataSet = !database.detailedDataPublishedInInterval(datasetStartTime, datasetEndTime);
					if (foundDataSet) {
						TimeSlice lastPublishedTimeSlice = database.getLastPublishedTimeSlice();
						if (lastPublishedTimeSlice != null) {
							dataAvailableEndTime = lastPublishedTimeSlice.getEndTime();
						}
					}
				}
				else {
					// Trend granularities needing detail data are never served from cache on this
					// path.
					if (dataSetProperties.getTrendDataGranularity() == null ||
						!dataSetProperties.getTrendDataGranularity().requiresDetailData()) {
						if (database != null) {
							foundDataSet = !database.trendDataPublishedInInterval(datasetStartTime, datasetEndTime);
							if (foundDataSet) {
								dataAvailableEndTime = database.getLastTrendDataPublishTime();
							}
						}
						else {
							// Need to check all databases that this trend data can be applied to
							String[] databaseIds = dataSetProperties.getDatabaseIds();
							if (!ArrayUtils.isEmpty(databaseIds)) {
								boolean trendDataPublished = false;
								for (int i = 0; i < databaseIds.length; i++) {
									Integer dbId = NumberUtils.tryParseInt(databaseIds[i]);
									MonitoredDatabase db = request.getRepository().getDatabaseById(dbId);
									if (db.trendDataPublishedInInterval(dataSetProperties.getCreationTime() - (1 * 60 * 60 * 1000), datasetEndTime )) {
										trendDataPublished = true;
										break;
									}
								}
								foundDataSet = !trendDataPublished;
							}
							else {
								foundDataSet = false;
							}
						}						
					}
					else {
						foundDataSet = false;
					}
				}
				if (foundDataSet) {
					dataSetProperties.accessed();
					// Once published data reaches past the data set's end, its range is complete,
					// so it stops being checked for expiry.
					if (dataAvailableEndTime > datasetEndTime) {
						dataSetProperties.setCanExpire(false);
					}
				}
				else {
					LOGGER.debug("Dataset in cache but expired due to new data available in time period");
					dataSetExpired = true;
				}
			}
		}
		else {
			foundDataSet = false;
		}
		// An expired entry is removed with its file before returning, so the next request rebuilds
		// it.
		if (dataSetExpired) {
			// Cleanup dataset and metadata
			removeDataSet(dataSetProperties.getId(), true);
		}
		if (foundDataSet) {
			cachedDataSet = getDataSet(dataSetProperties);
		}
		return cachedDataSet;
	}

	
	/**
	 * Return the Java object from a data set definition in the cache
	 * @param dataSetProperties Data set definition for data source
	 * @return Java cached data set
	 */
	private DataDimensionDataSet getDataSet(DataSetProperties dataSetProperties) {
		if (!cacheEnabled) {
			return null;
		}
		if (dataSetProperties == null) {
			return null;
		}
		DataDimensionDataSet dataSet = null;
		
		try {
			dataSet = cacheDao.getDataSet(dataSetProperties);
		} catch (Exception e) {
			LOGGER.error("Error reading dataset from cache", e);
		}
		// An unreadable or missing file is dropped from the maps so the entry is not tried again.
		if (dataSet == null) {
			// Data set could not be read so remove it from the cache
			removeDataSet(dataSetProperties.getId(), true);
		}
		return dataSet;
	}
	
	
	/**
	 * Retrieve dataset properties for managing cache data file
	 * @return
	 */
	private DataSetProperties[] getDataSetProperties() {
		synchronized (mapLock) {
			if (dataSetCacheMap.isEmpty()) {
				return new DataSetProperties[0];
			}
			return dataSetCacheMap.values().toArray(new DataSetProperties[dataSetCacheMap.size()]);
		}
	}

	/**
	 * Retrieve ordered dataset properties for managing cache data file
	 */
	private DataSetProperties[] getDataSetPropertiesOrdered() {
		if (dataSetCacheMap.isEmpty()) {
			return new DataSetProperties[0];
		}
		Comparator<DataSetProperties> comparator = new Comparator<DataSetProperties>() {
			@Override
			public int compare(DataSetProperties o1, DataSetProperties o2) {
				// The comparator never returns 0, so entries with equal access times are all kept
				// by the TreeSet; the order is least recently accessed first.
				return o2.getLastAccessedTime() - o1.getLastAccessedTime() > 0 ? -1 : 1;
			}
		};
		Set<DataSetProperties> orderedSet = new TreeSet<DataSetProperties>(comparator);
		synchronized (mapLock) {
			orderedSet.addAll(dataSetCacheMap.values());
		}
		return orderedSet.toArray(new DataSetProperties[orderedSet.size()]);
	}
		
	/**
	 * The number of data set files in the cache
	 */
	public int getCacheSize() {
		return dataSetCacheMap.size();
	}
	
	/**
	 * The cache location
	 */
	public String getCacheDirectory() {
		return cacheDao.getCacheDirectory();
	}

	private boolean databaseSupportsSqlIds(MonitoredDatabase database) {
		boolean supportsSqlIds = true;
		if (database != null) {
			if (database.getDatabaseType() == DatabaseType.ORACLE) {
				DatabaseVersion dbVersion = database.getDatabaseVersion();
				supportsSqlIds = dbVersion == null || dbVersion.getMajorVersionNumber() >= 10;
			}
			else {
				supportsSqlIds = false;
			}
		}
		return supportsSqlIds;
	}
	
	/**
	 * Removes stale dataset files from the cache.
	 * <p>
	 * This method will perform cleanup in four ways:
	 * <ol>
	 * <li>SQL name change</li> - Coordination of SQL dataset cache file
	 * <li>Drive name change</li> - Coordination of I/O heat map dataset cache file
	 * <li>Max cache size - Removes dataset files until size is reached</li>
	 * <li>Age out</li> - Dataset files of a certain age are removed
	 * </ol>
	 * <b>Note:</b> <i>If the {@link #maxPurgeTimeInMillis} is reached then the cache cleanup is complete </i>
	 * <p>
	 */
	public void purgeCache() {

		if (!cacheEnabled) {
			return ;
		}
		
		String finishReason = " Completed in time";
		try {
			int cacheSize = getCacheSize();
			LOGGER.debug("Cleaning dataset cache [size={},maxSize={}]", cacheSize, maxCacheSize);
			long currentTime = System.currentTimeMillis();
			// 24L forces long arithmetic; with the default 3 days the cutoff is 259,200,000 ms
			// before now.
			long oldestAccessTime = currentTime - (this.maxCacheLifeInDays * 24L * 60 * 60 * 1000);
			long purgeEndTime = currentTime + this.maxPurgeTimeInMillis;
			// When over size, entries are taken oldest-accessed first and the first
			// totalNumberToRemove of them are removed regardless of other checks.
			int totalNumberToRemove = Math.max(0, cacheSize - maxCacheSize);
			int numberRemoved = 0;
			long sqlNameChangeTime = cacheSupport.getLastSqlNameChange();
			
			DataSetProperties[] dataSetPropsList;
			if (totalNumberToRemove == 0) {
				dataSetPropsList = getDataSetProperties();
			}
			else {
				dataSetPropsList = getDataSetPropertiesOrdered();
			}
			for (int i = 0; i < dataSetPropsList.length; i++) {
				boolean removeEntity = false;
				DataSetProperties dataSetProps = dataSetPropsList[i];
				
				// 1.) Check to see if we have reached the size for this directory and remove
				if (numberRemoved < totalNumberToRemove) {
					removeEntity = true;
				}
				// 2.) Check to see if this dataset is too old and remove
				else if (dataSetProps.getLastAccessedTime() < oldestAccessTime) {
					removeEntity = true;
				}
				else {
					// 3.) See if this dataset needs to be expired due to SQL name change
					if (dataSetProps.containsSqlDimensionData() ) {
						// Unlike the drive check in getDataSet, the drive check below also removes
						// when the change time equals creation time.
						removeEntity = sqlNameChangeTime >= dataSetProps.getCreationTime();
					}
					// 4.) See if this dataset needs to be expired due to drive change
					if (!removeEntity && dataSetProps.containsDriveDimensionData() ) {
						String databaseId = dataSetProps.getDatabaseId();
						if (databaseId != null) {
							removeEntity = cacheSupport.getLastDriveChange(databaseId) >= dataSetProps.getCreationTime();
						}
					}
				}
				if (removeEntity) {
					// Delete the cache file and remove from cache map
					removeDataSet(dataSetProps.getId(), true);
					numberRemoved++;
				}
				// Verify that we have not performed longer than specified
				if (System.currentTimeMillis() > purgeEndTime) {
					finishReason = "Timeout reached";
					break;
				}
			}
			LOGGER.debug("Dataset cache cleaning completed [numRemoved={},finishReason={}]", numberRemoved, finishReason);
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.warn("Error in cleaning dataset cache", e);				
			}
			else {
				LOGGER.warn("Error in cleaning dataset cache: {}", e.toString());				
			}
		}
	}	
}
