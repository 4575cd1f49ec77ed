/*
 * Keeps an in-memory cache of rendered chart images, keyed by a chart-properties hash, with a
 * second map from chart id to that hash so image requests by id can find the entry. Lookups
 * through getCachedChart(ChartProperties) check a cached entry against change timestamps from
 * DataCacheSupport, its own expiry rules and whether its image and map files still exist; a failed
 * check evicts the entry. Removing or clearing entries goes through ChartCacheMap, which also
 * drops the id mapping and deletes the chart's files on disk. purgeCache evicts least recently
 * accessed charts above the size limit, then stale ones, within a time budget, and also deletes
 * old files from the temporary directory. The DAO and DataCacheSupport must be set before init or
 * any lookup or purge.
 */
package com.zaltadex.iwc.charts.cache;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.exceptions.RepositoryConnectionException;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.cache.dao.ChartCacheDao;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.cache.DataCacheSupport;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryDatabaseAccessTimeoutException;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartCache {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChartCache.class);
	private boolean cacheEnabled = true;
	private long nextTempId = 1;
	private long nextId = 1;
	private Object idLock = new Object();
	private DataCacheSupport cacheSupport;
	private ChartCacheMap cachedChartMap = new ChartCacheMap();
	/**
	 * Holds file names for temporary charts, whose ids start with "t"; the two arguments are two
	 * and five minutes in milliseconds.
	 */
	private TimeoutHashMap<String,String> tempChartFileNameMap = new TimeoutHashMap<String,String>(2*60*1000L,5*60*1000L);
	/**
	 * Maps chart id to properties hash; it is only changed under mapLock, together with
	 * cachedChartMap.
	 */
	private Map<String,String> chartIdMap = new HashMap<String,String>();
	/**
	 * Guards both chart maps, while idLock guards the two id counters.
	 */
	private Object mapLock = new Object();
	private ChartCacheDao chartCacheDao;
	private long maxPurgeTimeInMillis = 60*1000;
	private int maxCacheLifeInDays = 3;
	private int maxCacheSize = 250;
	private String imageFileExtension = ".png";
	private String imageMapFileExtension = ".map";
	private String imageFilePrefix = "ignitechart_";

	public void setChartCacheDao(ChartCacheDao chartCacheDao) {
		this.chartCacheDao = chartCacheDao;
	}

	public void setCacheSupport(DataCacheSupport cacheSupport) {
		this.cacheSupport = cacheSupport;
	}

	/**
	 * Values of 10 or less fall back to 250, so 10 gives 250 while 11 is kept.
	 */
	public void setMaximumCacheSize(int maxCacheSize) {
		if(maxCacheSize>10) {
			this.maxCacheSize = maxCacheSize;
		} else {
			LOGGER.warn("Invalid chart cache size [{}]: Setting to default of 250", maxCacheSize);
			this.maxCacheSize = 250;
		}
	}

	public void setImageFileExtension(String imageFileExtension) {
		this.imageFileExtension  = imageFileExtension;
	}

	public String getImageFileExtension() {
		return imageFileExtension;
	}

	public void setImageMapFileExtension(String imageMapFileExtension) {
		this.imageMapFileExtension  = imageMapFileExtension;
	}

	public String getImageMapFileExtension() {
		return imageMapFileExtension;
	}

	public void setImageFilePrefix(String imageFilePrefix) {
		this.imageFilePrefix = imageFilePrefix;
	}

	public String getImageFilePrefix() {
		return imageFilePrefix;
	}

	/**
	 * Unlike the other setters, a zero or negative value keeps the current setting instead of
	 * resetting it.
	 */
	public void setMaximumCacheLifeInDays(int maxCacheLifeInDays) {
		if(maxCacheLifeInDays > 0) {
			this.maxCacheLifeInDays = maxCacheLifeInDays;
			if(maxCacheLifeInDays > 10) {
				LOGGER.warn("Chart Age Out has been set to {} days. This may overload filesystem with chart image files", maxCacheLifeInDays);
			}
		} else {
			LOGGER.warn("Invalid value for Chart Age Out In Days: {}", maxCacheLifeInDays);
		}
	}

	/**
	 * Any value of 5000 or less is replaced by 60000.
	 */
	public void setPurgeTimeOutInMillis(long maxPurgeTimeInMillis) {
		if(maxPurgeTimeInMillis > 5000) {
			this.maxPurgeTimeInMillis = maxPurgeTimeInMillis;
		} else {
			LOGGER.warn("Invalid PurgeTimeOutInMillis value [{}] - Setting to default of 60 seconds", maxPurgeTimeInMillis);
			this.maxPurgeTimeInMillis = 60*1000;
		}
	}

	public void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
		LOGGER.info(cacheEnabled ? "Chart caching has been enabled" : "Chart caching has been disabled");
	}

	/**
	 * Uses chartCacheDao at once, so setChartCacheDao must already have been called.
	 */
	public void init() {
		chartCacheDao.clearCache();
		purgeTempCache();
	}

	public void destroy() {
		chartCacheDao.clearCache();
	}

	public String getImageFileName(long id) {
		return chartCacheDao.getChartFilePath() + imageFilePrefix + id + imageFileExtension;
	}

	public String getTemporaryImageFileName(String key) {
		return getTemporaryChartFilePath() + imageFilePrefix + key + imageFileExtension;
	}

	public String getChartFilePath() {
		return chartCacheDao.getChartFilePath();
	}
	
	public String getTemporaryChartFilePath() {
		return chartCacheDao.getChartFilePath() + "temp/";
	}
	
	/**
	 * Keeps only the file-name part of the cached image path and copies it into the DAO's
	 * temporary chart directory, returning the new path.
	 */
	public String copyChartImageFileToTemp(long id) throws IOException {
		String origFileName = getImageFileName(id);
		String fileName = FileUtils.getFileName(origFileName);
		String newFileName = chartCacheDao.getTempChartFilePath() + fileName;
		FileUtils.copyFile(origFileName, newFileName);
		return newFileName;
	}

	public String getImageMapFileName(long id) {
		return chartCacheDao.getChartFilePath() + imageFilePrefix + id + imageMapFileExtension;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * Iterates over a snapshot array so removals do not modify the map being walked; each removal
	 * also deletes that chart's files.
	 */
	public void purgeRepositoryCharts() {
		try {
			synchronized(mapLock) {
				CachedChart[] charts = getCachedCharts();
				for(CachedChart aChart : charts) {
					removeChart(aChart.getPropertiesHash());
				}
			}
		} catch(Exception e) {
			LOGGER.error("Error purging charts for Repository", e);
		}
	}
	
	/**
	 * Both maps are updated in one mapLock block so a lookup by id never sees the id without its
	 * hash entry.
	 */
	public void addChart(CachedChart chart) {
		synchronized(mapLock) {
			String propertiesHash = chart.getPropertiesHash();
			chartIdMap.put(chart.getId(), propertiesHash);
			cachedChartMap.put(propertiesHash, chart);
		}
	}

	public void addTemporaryChartFile(String key, String fileName) {
		tempChartFileNameMap.put(key, fileName);
	}

	/**
	 * Ids beginning with "t" are resolved from the temporary map; any other id goes id to hash to
	 * chart, and a miss at either step returns null.
	 */
	public String getChartImageFileName(String id) {
		if(id.startsWith("t")) {
			return tempChartFileNameMap.get(id, false);
		} else {
			synchronized(mapLock) {
				String propertyHash = chartIdMap.get(id);
				if(propertyHash != null) {
					CachedChart cachedChart = getCachedChart(propertyHash);
					return cachedChart != null ? cachedChart.getImageFileName() : null;
				} else {
					return null;
				}
			}
		}
	}

	/**
	 * Goes through ChartCacheMap.remove(String), which also removes the id mapping and deletes the
	 * image and map files.
	 */
	public void removeChart(String propertiesHash) {
		synchronized(mapLock) {
			cachedChartMap.remove(propertiesHash);
		}
	}

	private CachedChart getCachedChart(String propertiesHash) {
		synchronized(mapLock) {
			return cachedChartMap.get(propertiesHash);
		}
	}

	/**
	 * Ids start at 1 and grow by one per call; clearCache sets nextId back to 1.
	 */
	public long getNextId() {
		synchronized(idLock) {
			return nextId++;
		}
	}

	public long getNextTempId() {
		synchronized(idLock) {
			return nextTempId++;
		}
	}

	/**
	 * A cached chart is returned only if each check that applies to it passes: not made while
	 * caching was disabled, created after the last SQL name change, drive change and IO config
	 * change, not expired for the repository, and both files present. Any failed check removes it
	 * and returns null. For example, a chart with SQL created at time 1000 is evicted once the
	 * last SQL name change is 1000 or later. Repository connection and access-timeout exceptions
	 * propagate; any other exception is logged and yields null.
	 */
	public CachedChart getCachedChart(ChartProperties chartProperties) {
		CachedChart chart = null;
		boolean debugEnabled = LOGGER.isDebugEnabled();
		String propertyHash = chartProperties.getPropertyHash();
		try {
			if(propertyHash != null) {
				LOGGER.debug("Checking cache for propertyHash {}", propertyHash);
				chart = getCachedChart(propertyHash);
				if(chart != null) {
					boolean valid = !chart.isExpiredDueToDisabledCache();
					if(valid) {
						if(chart.getChartContainsSQL()) {
							valid = chart.getCreationTime() > cacheSupport.getLastSqlNameChange();
							if(valid) {
								// Oracle 10 and later supports SQL ID
								if(databaseSupportsSqlIds(chartProperties.getDatabase())) {
									// For example, a chart created at 10:00 stays valid until
									// 11:00, since creation plus 3600000 ms must be later than
									// now.
									valid = chart.getCreationTime() + 60*60*1000L > System.currentTimeMillis();
									// expire all hour old charts - support SQL ID update from Oracle
									if(debugEnabled && !valid) {
										LOGGER.debug("Expiring chart: Expiring hour old chart for SQL ID updates");
									}
								}
							} else {
								LOGGER.debug("Expiring chart: SQL name change occurred after chart was created");
							}
						}
						if(valid && chart.getChartContainsDriveData()) {
							String databaseId = chart.getDatabaseId();
							if(databaseId!=null) {
								valid = chart.getCreationTime() > cacheSupport.getLastDriveChange(databaseId);
								if(debugEnabled && !valid) {
									LOGGER.debug("Expiring chart: Drive mapping change occurred after chart was created");
								}
							}
						}
						if(valid && chart.getDataValueType() == DataValueType.IO_PERFORMANCE) {
							String databaseId = chart.getDatabaseId();
							if(databaseId!=null) {
								valid = chart.getCreationTime() > cacheSupport.getLastIOConfigChange(databaseId);
								if(debugEnabled && !valid) {
									LOGGER.debug("Expiring chart: IO configuration change occurred after chart was created");
								}
							}
						}
						if(valid) {
							//check if it expires now
							if(chart.isExpired(chartProperties.getRepository())) {
								valid = false;
							} else {
								// Both the image and its map file must exist; a chart with only
								// one of them is treated as invalid.
								valid = FileUtils.fileExists(chart.getImageFileName()) && FileUtils.fileExists(chart.getImageMapFileName());
								if(!valid) {
									LOGGER.warn("Expiring chart: cannot find {} and/or {}", 
											chart.getImageFileName(), chart.getImageMapFileName());
								}
							}
						}
					} else {
						LOGGER.debug("Expiring chart as it was created when chart caching was disabled");
					}
					if(!valid) {
						LOGGER.debug("Removing chart from cache");
						removeChart(propertyHash);
						chart = null;
					}
				} else {
					LOGGER.debug("PropertyHash not found in cache");
				}
			} else {
				LOGGER.warn("Invalid chart properties hash: {}", propertyHash);
			}
			if(debugEnabled && (chart != null)) LOGGER.debug("Valid chart was successfully retrieved from cache [id={}]", chart.getId());
		} catch(RepositoryConnectionException | RepositoryDatabaseAccessTimeoutException e) {
			throw e;
		} catch(Exception e) {
			LOGGER.error("Error retrieving chart from cache", e);
			chart = null;
		}
		return chart;
	}

	/**
	 * A null database, or an Oracle database of unknown version, counts as supporting SQL ids;
	 * Oracle 9 returns false and 10 or later true, and every other type returns false.
	 */
	private boolean databaseSupportsSqlIds(MonitoredDatabase database) {
		if(database == null) {
			return true;
		} else if(database.getDatabaseType() == DatabaseType.ORACLE) {
			DatabaseVersion version = database.getDatabaseVersion();
			return version == null || version.getMajorVersionNumber() >= 10;
		} else {
			return false;
		}
	}

	private CachedChart[] getCachedCharts() {
		synchronized(mapLock) {
			if(cachedChartMap.isEmpty()) {
				return new CachedChart[0];
			} else {
				return cachedChartMap.values().toArray(new CachedChart[cachedChartMap.size()]);
			}
		}
	}

	/**
	 * Returns charts least recently accessed first, so the head of the array is evicted first when
	 * the cache is over its size.
	 */
	private CachedChart[] getCachedChartsOrdered() {
		if(cachedChartMap.isEmpty()) {
			return new CachedChart[0];
		}
		Comparator<CachedChart> comparator = new Comparator<CachedChart>() {
			@Override
			public int compare(CachedChart chart1, CachedChart chart2) {
				// Never returns 0, so the TreeSet keeps charts with equal access times instead of
				// treating them as duplicates; with times 100 and 200, the chart at 100 sorts
				// first.
				return (chart2.getLastAccessedTime()-chart1.getLastAccessedTime()) > 0 ? -1 : 1;
			}
		};
		Set<CachedChart> chartSet = new TreeSet<CachedChart>(comparator);
		synchronized(mapLock) {
			chartSet.addAll(cachedChartMap.values());
		}
		return chartSet.toArray(new CachedChart[chartSet.size()]);
	}

    public int getCacheSize() {
		return cachedChartMap.size();
    }

	/**
	 * The overridden clear deletes every chart's files and empties the id map before the entries
	 * themselves.
	 */
	public void clearCache() {
		LOGGER.info("Clearing chart cache");
		try {
			cachedChartMap.clear();
			nextId = 1;
		} catch(Exception e) {
			LOGGER.warn("Error clearing chart cache", e);
		}
	}

	/**
	 * Over-limit eviction comes first: with 260 charts and a limit of 250, numberToRemove is 10,
	 * so the ten least recently accessed charts are removed unconditionally and the rest are only
	 * checked for staleness. The clock is checked after each chart, so at least one chart is
	 * processed even past the time budget.
	 */
	public void purgeCache() {
		purgeTempCache();
		String finishReason = "Completed in time";
		try {
			int currentSize = getCacheSize();
			LOGGER.debug("Cleaning chart cache [size={},maxSize={}]", 
					currentSize, maxCacheSize);
			// Compute times outside the loop
			long now = System.currentTimeMillis();
			long stopTime = now+maxPurgeTimeInMillis;
			// With the default of 3 days this is now minus 259200000 ms.
			long oldMilliSecs = now - (maxCacheLifeInDays*(24*60*60*1000L));
			long tooOldMilliSecs = now - 60*60*1000L;
			long minuteAgo = now-60*1000L;
			long lastSqlNameChange = cacheSupport.getLastSqlNameChange();
			// Math.max keeps this at 0 when the cache is at or below its limit, which also avoids
			// sorting.
			int numberToRemove = Math.max(0, (currentSize - maxCacheSize));
			int numberRemoved = 0;
			// If charts don't have to be ordered, just get them directly
			CachedChart[] charts = numberToRemove == 0 ? getCachedCharts() : getCachedChartsOrdered();
			for(int i=0; i<charts.length; i++) {
				CachedChart chart = charts[i];
				boolean remove = false;
				if(numberRemoved < numberToRemove) {
					remove = true;
				} else {
					long usageTime = chart.getLastAccessedTime();
					if(usageTime < oldMilliSecs) { // charts are old
						remove = true;
					} else { //chart is not old, see if its outdated
						// Not checking isExpired() here
						if(chart.expiresImmediately()) {
							// Charts that expire immediately are kept only while they were
							// accessed in the last minute.
							remove = usageTime < minuteAgo;
						} 
						if(!remove && chart.getChartContainsSQL()) { // check SQL
							remove = lastSqlNameChange >= chart.getCreationTime();
						} 
						if(!remove && chart.getChartContainsDriveData()) {
							String databaseId = chart.getDatabaseId();
							if(databaseId!=null) {
								remove = cacheSupport.getLastDriveChange(databaseId) >= chart.getCreationTime();
							}
						} 
						// The disabled-cache check runs only for charts unused for more than an
						// hour.
						if(!remove && (usageTime < tooOldMilliSecs)) {
							remove = chart.isExpiredDueToDisabledCache();
						}
					}
				}
				if(remove) {
					removeChart(chart.getPropertiesHash());
					numberRemoved++;
				}
				if(System.currentTimeMillis() > stopTime) {
					finishReason = "Timeout reached";
					break;
				}
			}
			LOGGER.debug("Chart cache cleaning completed [numRemoved={},finishReason={}]", numberRemoved, finishReason);
		} catch(Exception e) {
			if(LOGGER.isDebugEnabled()) {
				LOGGER.warn("Error in cleaning chart cache",e);
			} else {
				LOGGER.warn("Error in cleaning chart cache: {}", e.toString());
			}
		}
	}

	/**
	 * Deletes regular files in the temporary directory last modified over 15 minutes ago;
	 * subdirectories are left alone. If the directory is then empty, the temporary id counter
	 * restarts at 1 under idLock. A null temporary path skips all of this.
	 */
	private void purgeTempCache() {
		String tempFilePath = chartCacheDao.getTempChartFilePath();
		if(tempFilePath == null) {
			return;
		}
		try {
			LOGGER.debug("Purging temporary chart cache");
			File tempDir = new File(tempFilePath);
			if(tempDir.exists()) {
				long leaveTime = System.currentTimeMillis() - (15*60*1000L);
				File[] tempFiles = tempDir.listFiles();
				if(tempFiles != null) {
					for(int j=0; j<tempFiles.length; ++j) {
						File tempFile = tempFiles[j];
						if(tempFile.isFile() && (tempFile.lastModified() < leaveTime)) {
							tempFile.delete();
						}
					}
				}
				synchronized(idLock) {
					File[] files = tempDir.listFiles();
					if((files != null) && (files.length == 0)) {
						nextTempId = 1;
					}
				}
			}
		} catch(Exception e) {
			LOGGER.error("Error cleaning temporary chart cache", e);
		}
	}

	/**
	 * Works on a snapshot of the cached charts; the first exception stops the loop and is logged.
	 */
	private void deleteAllChartFiles() {
		try {
			CachedChart[] charts = getCachedCharts();
			for(int i=0; i<charts.length; i++) {
				deleteChartFiles(charts[i].getImageFileName(), charts[i].getImageMapFileName());
			}
		} catch(Exception e) {
			LOGGER.error("Error deleting all chart files: {}", e.getMessage());
		}
	}

	/**
	 * Each file is handled on its own so a failure with the image still lets the map file be
	 * deleted; null names are skipped.
	 */
	private void deleteChartFiles(String fileName, String mapFileName) {
		if(fileName!=null) {
			try {
				new File(fileName).delete();
			} catch(Exception e) { 
				LOGGER.error("Error deleting image file [{}]: {}", fileName, e.getMessage());
			}
		}
		if(mapFileName!=null) {
			try {
				new File(mapFileName).delete();
			} catch(Exception e) { 
				LOGGER.error("Error deleting image map file [{}]: {}", mapFileName, e.getMessage());
			}
		}
	}

	/**
	 * Ties map removal to file cleanup; as an inner class it shares the outer mapLock and
	 * chartIdMap. Its remove(String) overloads rather than overrides HashMap.remove(Object), so it
	 * applies only when called on a ChartCacheMap reference with a String argument, as removeChart
	 * does.
	 */
	private class ChartCacheMap extends HashMap<String,CachedChart> {
		private static final long serialVersionUID = 5045695208030944516L;
		@Override
		public void clear() {
			// Files are deleted from the current values before super.clear empties the map, since
			// afterwards their file names could no longer be reached.
			synchronized(mapLock) {
				deleteAllChartFiles();
				chartIdMap.clear();
				super.clear();
			}
		}
		public CachedChart remove(String propertiesHash) {
			CachedChart chart = null;
			synchronized(mapLock) {
				chart = super.remove(propertiesHash);
				try {
					if(chart != null) {
						chartIdMap.remove(chart.getId());
						deleteChartFiles(chart.getImageFileName(), chart.getImageMapFileName());
					}
				} catch(Exception e) {
					LOGGER.warn("Error in removing chart from cache",e);
				}
			}
			return chart;
		}
	}
}
