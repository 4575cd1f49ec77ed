/*
 * Loads per-database-type metric definitions from XML resources, keeps them in memory and turns
 * them into per-entity metric instances for collection. On init(), the default, custom and
 * user-defined file sets are parsed in that order into one hash-keyed map per database type, and
 * category flags are then resolved. Lookups merge a stored definition with the entity's or the
 * default entity's disabled and threshold overrides, and cache the result through the base class.
 * User-defined metrics can be added, changed or removed at runtime under a write lock, which also
 * flushes cached instances. When the IDC state becomes STARTED, the disabled and threshold caches
 * are primed for every known metric name.
 */
package com.zaltadex.iwc.database.metrics.service;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.metrics.factory.DatabaseMetricsQueryFactory;
import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.database.metrics.DatabaseMetricInstance;
import com.zaltadex.iwc.metrics.custom.CustomMetric;
import com.zaltadex.iwc.metrics.custom.CustomMetricDataBundle;
import com.zaltadex.iwc.metrics.custom.CustomMetricType;
import com.zaltadex.iwc.metrics.custom.CustomWaitTimeMetric;
import com.zaltadex.iwc.metrics.dao.MetricsDataDao;
import com.zaltadex.iwc.metrics.domain.Metric;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricPropertiesList;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.service.AbstractMetricInstanceService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;

/**
 * This class is responsible for loading and accessing for the collection of database metric properties for each specific
 * instance.
 *
 */
public class DatabaseMetricInstanceServiceImpl extends AbstractMetricInstanceService
		implements IDCListener, DatabaseMetricInstanceService {
	/**
	 * Each of these rules files drives Digester when it parses the matching set of properties
	 * files, so each set can have its own XML layout.
	 */
	private static final String DEFAULT_DIGESTER_RULES_FILE_NAME = "resources/metrics/default-metrics-properties-digester-rules.xml";
	private static final String CUSTOM_DIGESTER_RULES_FILE_NAME = "resources/metrics/custom-metrics-properties-digester-rules.xml";
	private static final String USERDEFINED_DIGESTER_RULES_FILE_NAME = "resources/metrics/userdefined-metrics-properties-digester-rules.xml";

	/**
	 * MARIADB reuses the MySQL default file, while its custom and user-defined files are separate;
	 * types not mapped here get no default metrics.
	 */
	private static final Map<DatabaseType, String> DEFAULT_METRIC_PROPERTIES_FILE_NAME_MAP = new HashMap<DatabaseType, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(DatabaseType.DB2, "resources/metrics/default-metrics-properties_DB2.xml");
			put(DatabaseType.ORACLE, "resources/metrics/default-metrics-properties_Oracle.xml");
			put(DatabaseType.SQLSERVER, "resources/metrics/default-metrics-properties_SQLServer.xml");
			put(DatabaseType.AZURESQLDB, "resources/metrics/default-metrics-properties_AzureSQLDB.xml");
			put(DatabaseType.AZURESQLMI, "resources/metrics/default-metrics-properties_AzureSQLMI.xml");
			put(DatabaseType.SYBASE, "resources/metrics/default-metrics-properties_Sybase.xml");
			put(DatabaseType.MYSQL, "resources/metrics/default-metrics-properties_MySQL.xml");
			put(DatabaseType.POSTGRESQL, "resources/metrics/default-metrics-properties_PostgreSQL.xml");
			put(DatabaseType.MARIADB, "resources/metrics/default-metrics-properties_MySQL.xml");
		}
	};

	/**
	 * Resources under idc/ are loaded after the defaults, so an entry whose metric hash matches a
	 * default replaces it.
	 */
	private static final Map<DatabaseType, String> CUSTOM_METRIC_PROPERTIES_FILE_NAME_MAP = new HashMap<DatabaseType, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(DatabaseType.DB2, "idc/metrics/custom-metrics-properties_DB2.xml");
			put(DatabaseType.ORACLE, "idc/metrics/custom-metrics-properties_Oracle.xml");
			put(DatabaseType.SQLSERVER, "idc/metrics/custom-metrics-properties_SQLServer.xml");
			put(DatabaseType.AZURESQLDB, "idc/metrics/custom-metrics-properties_AzureSQLDB.xml");
			put(DatabaseType.AZURESQLMI, "idc/metrics/custom-metrics-properties_AzureSQLMI.xml");
			put(DatabaseType.SYBASE, "idc/metrics/custom-metrics-properties_Sybase.xml");
			put(DatabaseType.MYSQL, "idc/metrics/custom-metrics-properties_MySQL.xml");
			put(DatabaseType.MARIADB, "idc/metrics/custom-metrics-properties_MariaDB.xml");
			put(DatabaseType.POSTGRESQL, "idc/metrics/custom-metrics-properties_PostgreSQL.xml");
		}
	};

	/**
	 * These files are loaded last, so their entries win over default and custom entries with the
	 * same hash; getUserDefinedMetricPropertiesFile also returns these paths.
	 */
	private static final Map<DatabaseType, String> USERDEFINED_METRIC_PROPERTIES_FILE_NAME_MAP = new HashMap<DatabaseType, String>() {
		private static final long serialVersionUID = 1L;

		{
			put(DatabaseType.DB2, "idc/metrics/userdefined/userdefined-metrics-properties_DB2.xml");
			put(DatabaseType.ORACLE, "idc/metrics/userdefined/userdefined-metrics-properties_Oracle.xml");
			put(DatabaseType.SQLSERVER, "idc/metrics/userdefined/userdefined-metrics-properties_SQLServer.xml");
			put(DatabaseType.AZURESQLDB, "idc/metrics/userdefined/userdefined-metrics-properties_AzureSQLDB.xml");
			put(DatabaseType.AZURESQLMI, "idc/metrics/userdefined/userdefined-metrics-properties_AzureSQLMI.xml");
			put(DatabaseType.SYBASE, "idc/metrics/userdefined/userdefined-metrics-properties_Sybase.xml");
			put(DatabaseType.MYSQL, "idc/metrics/userdefined/userdefined-metrics-properties_MySQL.xml");
			put(DatabaseType.MARIADB, "idc/metrics/userdefined/userdefined-metrics-properties_MariaDB.xml");
			put(DatabaseType.POSTGRESQL, "idc/metrics/userdefined/userdefined-metrics-properties_PostgreSQL.xml");
		}
	};

	/**
	 * Used only to fetch the stored metrics ID for a non-default entity when an instance is built.
	 */
	private MetricsDataDao metricsDataDao;

	/**
	 * Map of DatabaseType to map of metric hash to DatabaseMetric
	 */
	private Map<DatabaseType, Map<Long, DatabaseMetric>> defaultDatabaseMetricMap = new HashMap<>();
	/**
	 * Union of the metric names of every database type, kept sorted by MetricName's ordering; it
	 * is the set used to prime the disabled and threshold caches at STARTED.
	 */
	private Set<MetricName> metricNamesSet = new TreeSet<>();
	/**
	 * Names of metrics flagged as percent; updateDatabaseMetric keeps it in step with a
	 * user-defined metric's flag.
	 */
	private Set<MetricName> percentMetricNamesSet = new HashSet<>();
	/**
	 * Keyed by lower-cased category, holding the first spelling seen, so "Memory" followed by
	 * "memory" keeps "Memory"; as a TreeMap its values come back ordered by the lower-cased key.
	 */
	private Map<String, String> metricCategoryMap = new TreeMap<>();
	/**
	 * Guards the per-type metric maps: lookups take the read lock, while postProcess and the
	 * user-defined add, update and remove methods take the write lock.
	 */
	private ReentrantReadWriteLock metricLock = new ReentrantReadWriteLock();
	private WriteLock metricWriteLock = metricLock.writeLock();
	private ReadLock metricReadLock = metricLock.readLock();

	public void setMetricsDataDao(MetricsDataDao metricsDataDao) {
		this.metricsDataDao = metricsDataDao;
	}

	@Override
	protected MetricSource getMetricSource() {
		return MetricSource.DATABASE;
	}

	/**
	 * Load the metric properties first from the Default file, followed by the Custom file, and lastly the UserDefined
	 * file.
	 */
	public void init() {
		// The order matters: a later file's put replaces an earlier entry with the same hash. If a
		// rules file is missing, getQueryDigester throws and the later loads, postProcess and
		// listener registration are all skipped.
		loadMetricPropertiesFile(DEFAULT_METRIC_PROPERTIES_FILE_NAME_MAP, DEFAULT_DIGESTER_RULES_FILE_NAME);
		loadMetricPropertiesFile(CUSTOM_METRIC_PROPERTIES_FILE_NAME_MAP, CUSTOM_DIGESTER_RULES_FILE_NAME);
		loadMetricPropertiesFile(USERDEFINED_METRIC_PROPERTIES_FILE_NAME_MAP, USERDEFINED_DIGESTER_RULES_FILE_NAME);
		// This must run after every file is loaded, because getDefaultCategories reads the
		// complete map.
		postProcess();
		// The listener is registered only after the metric names are known, so idcStateChanged can
		// prime the caches for all of them.
		IDCStateProviderService.addChangedStateListener(this);
	}

	@Override
	public void idcStateChanged(IDCState oldState, IDCState newState) {
		// Only the transition into STARTED acts; every other state change is ignored.
		if (IDCState.STARTED == newState) {
			cacheMetricsDisabled(metricNamesSet);
			cacheMetricsThresholds(metricNamesSet);
		}
	}

	/**
	 * Load the metric properties from the file of each database type and add them to the default metric map.
	 *
	 * @param metricPropertiesFileNameMap
	 *            the metric properties file names by database type
	 * @param rulesFileName
	 *            the digester rules file name
	 */
	private void loadMetricPropertiesFile(Map<DatabaseType, String> metricPropertiesFileNameMap, String rulesFileName) {
		// Built once per file set and reused for each database type; if the rules resource is
		// missing, the exception is thrown here, outside the try, and propagates to the caller.
		Digester queryDigester = getQueryDigester(rulesFileName);

		for (DatabaseType databaseType : metricPropertiesFileNameMap.keySet()) {
			String metricPropertiesFileName = metricPropertiesFileNameMap.get(databaseType);

			try {
				// A missing resource yields null and is skipped without logging, so a type with no
				// custom file simply keeps its defaults.
				InputStream is = DatabaseMetricDataProviderServiceImpl.class.getClassLoader()
						.getResourceAsStream(metricPropertiesFileName);
				if (is != null) {
					MetricPropertiesList metricPropertiesList = (MetricPropertiesList) queryDigester.parse(is);
					// The per-type map is created on first use, so later file sets add to the same
					// map that the defaults filled.
					Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(databaseType, true);
					for (int i = 0; i < metricPropertiesList.size(); i++) {
						DatabaseMetric databaseMetric = (DatabaseMetric) metricPropertiesList.get(i);
						MetricName metricName = databaseMetric.getMetricName();
						// put returns the displaced entry, so a custom or user-defined override of
						// a default metric also triggers this warning.
						DatabaseMetric replacedMetric = databaseMetricMap.put(metricName.getHash(), databaseMetric);
						if (replacedMetric != null) {
							logger.warn("Found duplicate metric properties name [{}] in file [{}].  ",
									databaseMetric.getName(), metricPropertiesFileName);
						}

						metricNamesSet.add(metricName);

						if (databaseMetric.isPercent()) {
							percentMetricNamesSet.add(metricName);
						}

						String category = databaseMetric.getCategory();
						// Comparing by lower case makes categories that differ only in case count
						// as one entry.
						if (!metricCategoryMap.containsKey(category.toLowerCase())) {
							metricCategoryMap.put(category.toLowerCase(), category);
						}
					}
				}
			} catch (Exception e) {
				// A failure affects only this type's file; the loop goes on with the other types
				// and keeps anything already added.
				logger.error("Failed to load metrics properties file [{}] due to [{}].", metricPropertiesFileName,
						e.getMessage(), e);
			}
		}
	}

	/**
	 * Perform post-processing
	 */
	private void postProcess() {
		// getDefaultCategories takes the read lock inside this write lock; ReentrantReadWriteLock
		// lets the thread that holds the write lock also acquire the read lock, so this does not
		// block.
		metricWriteLock.lock();

		try {
			/*
			 * Resolve if the DatabaseMetric instance is using user defined category or not
			 */
			List<String> defaultCategories = getDefaultCategories();
			for (Map<Long, DatabaseMetric> databaseMetricMap : defaultDatabaseMetricMap.values()) {
				for (DatabaseMetric databaseMetric : databaseMetricMap.values()) {
					// A metric counts as using a user-defined category when no non-user-defined
					// metric of any type has that exact, case-sensitive category.
					databaseMetric.setUsingUserDefinedCategory(!defaultCategories.contains(databaseMetric.getCategory()));
				}
			}
		} finally {
			metricWriteLock.unlock();
		}
	}

	private Digester getQueryDigester(String digesterRules) {
		URL resourceUrl = DatabaseMetricDataProviderServiceImpl.class.getClassLoader().getResource(digesterRules);
		// A missing rules file is fatal to init(), unlike a missing properties file, which is only
		// skipped.
		if (resourceUrl == null) {
			throw new IllegalStateException(
					"Unable to load the metrics properties digester rules file [" + digesterRules + "]");
		}
		Digester digester = DigesterLoader.createDigester(resourceUrl);
		digester.setValidating(false);
		return digester;
	}

	/**
	 * Get the default metric map based on the DatabaseType. If map is not found and create is true, then create a new
	 * instance
	 *
	 * @param databaseType
	 * @param create
	 * @return Map<Long, DatabaseMetric> or null if not found
	 */
	private Map<Long, DatabaseMetric> getDefaultMetricMap(DatabaseType databaseType, boolean create) {
		// With create false an unknown type returns null, and every caller that passes false
		// checks for null before using the result.
		Map<Long, DatabaseMetric> databaseMetricMap = defaultDatabaseMetricMap.get(databaseType);
		if (databaseMetricMap == null) {
			if (create) {
				databaseMetricMap = new HashMap<Long, DatabaseMetric>();
				defaultDatabaseMetricMap.put(databaseType, databaseMetricMap);
			}
		}
		return databaseMetricMap;
	}

	@Override
	public Map<DatabaseType, List<DatabaseMetric>> getAllDatabaseMetrics() {
		// Builds fresh lists per type, so callers can change the lists without touching the maps;
		// the DatabaseMetric objects inside are the same instances that are stored.
		Map<DatabaseType, List<DatabaseMetric>> copyAllDatabaseMetricsMap = new HashMap<>();

		for (Entry<DatabaseType, Map<Long, DatabaseMetric>> entry : defaultDatabaseMetricMap.entrySet()) {
			copyAllDatabaseMetricsMap.put(entry.getKey(), new ArrayList<>(entry.getValue().values()));
		}

		return copyAllDatabaseMetricsMap;
	}

	@Override
	public String getMetricCategoryForHash(Long metricHash) {
		String metricCategory = null;
		// Scans every type and returns the first match, so if two types hold the same hash, the
		// map's iteration order decides which category is returned; null means no type has the
		// hash.
		for (Map<Long, DatabaseMetric> databaseMetricMap : defaultDatabaseMetricMap.values()) {
			for (DatabaseMetric databaseMetric : databaseMetricMap.values()) {
				if (databaseMetric.getHash().equals(metricHash)) {
					return databaseMetric.getCategory();
				}
			}
		}
		return metricCategory;
	}

	@Override
	public List<MetricName> getSupportedMetricNames(MonitoredDatabasePropertyProvider dbProperties) {
		metricReadLock.lock();

		try {
			List<MetricName> metricNamesList = new ArrayList<>();
			// A type with no loaded metrics gives an empty list, not null.
			Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(dbProperties.getDatabaseType(), false);
			if (databaseMetricMap != null) {
				Set<Long> metricHashes = databaseMetricMap.keySet();

				// The result is the intersection of the names the query factory offers for this
				// database and the hashes loaded for its type; names with no definition are
				// dropped.
				MetricName[] metricNames = DatabaseMetricsQueryFactory.getMetricNames(dbProperties);
				for (int i = 0; i < metricNames.length; i++) {
					if (metricHashes != null && metricNames[i] != null
							&& metricHashes.contains(metricNames[i].getHash())) {
						metricNamesList.add(metricNames[i]);
					}
				}

				// Sorted with MetricName's natural ordering, the same ordering that metricNamesSet
				// uses.
				Collections.sort(metricNamesList);
			}

			return metricNamesList;

		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public MetricInstance getMetricInstanceByName(MonitoredDatabasePropertyProvider dbProperties, MetricName metricName) {
		return getMetricInstanceByHash(dbProperties, metricName.getHash());
	}

	@Override
	public MetricInstance getMetricInstanceByHash(MonitoredDatabasePropertyProvider dbProperties, Long metricHash) {
		MetricInstance metricInstance = null;

		// A null dbProperties gives null without taking the lock.
		if (dbProperties != null) {
			metricReadLock.lock();

			try {
				// The entity ID goes through intValue() before being widened, so the cache key and
				// the merge both use the int value of the ID.
				Long entityID = (long) dbProperties.getId().intValue();
				DatabaseType databaseType = dbProperties.getDatabaseType();

				// The cache is checked first, keyed by entity ID and metric hash; only a miss
				// builds a new instance from the stored definition.
				metricInstance = getMetricInstanceFromCache(entityID, metricHash);

				if (metricInstance == null) {
					Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(databaseType, false);
					if (databaseMetricMap != null) {
						DatabaseMetric databaseMetric = databaseMetricMap.get(metricHash);
						if (databaseMetric != null) {
							// The merge applies the entity's overrides, or otherwise the default
							// entity's, on top of the stored definition.
							metricInstance = mergeInstanceAndDefaultProperties(entityID, databaseMetric);
							if (metricInstance != null) {
								// Override the frequency with the query frequency.
								metricInstance.setFrequency(
										DatabaseMetricsQueryFactory.getMetricsQueryFrequency(metricHash, dbProperties));
							}
						}
					}

					// Only successfully built instances are cached, so a hash with no definition
					// is looked up again on every call and logged at debug each time.
					if (metricInstance != null) {
						// Update cache
						updateMetricPropertiesInstanceCache(entityID, metricHash, metricInstance);
					} else {
						logger.debug(
								"No metric properties found for database ID [{}], database type [{}], metric hash [{}].",
								entityID, databaseType, metricHash);
					}
				}
			} finally {
				metricReadLock.unlock();
			}
		}

		return metricInstance;
	}

	@Override
	public MetricInstance getDefaultMetricInstanceByHash(MonitoredDatabasePropertyProvider dbProperties, Long metricHash) {
		// Uses only the type and version of the properties; the database ID plays no part.
		return getDefaultMetricInstanceByHash(dbProperties.getDatabaseType(), dbProperties.getDatabaseVersion(),
				metricHash);
	}

	public MetricInstance getDefaultMetricInstanceByHash(DatabaseType databaseType, DatabaseVersion databaseVersion,
			Long metricHash) {
		metricReadLock.lock();

		try {
			MetricInstance metricInstance = null;

			Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(databaseType, false);
			if (databaseMetricMap != null) {
				DatabaseMetric databaseMetric = databaseMetricMap.get(metricHash);
				if (databaseMetric != null) {
					// The merge runs for the default entity, so no metrics ID is fetched. The
					// result is not cached, and its frequency is not replaced with the query
					// frequency as it is in getMetricInstanceByHash.
					metricInstance = mergeInstanceAndDefaultProperties(getDefaultEntityId(), databaseMetric);

					if (metricInstance == null) {
						logger.debug("No default metric properties found for database type [{}], metric hash [{}].",
								databaseType, metricHash);
					}
				}
			}

			return metricInstance;
		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public DatabaseMetric getUserDefinedMetricByName(String name) {
		// Name match is exact and case-sensitive; a null name on a user-defined metric would throw
		// here.
		return getUserDefinedMetric(metric -> metric.getName().equals(name));
	}

	@Override
	public DatabaseMetric getUserDefinedMetricById(String id) {
		return getUserDefinedMetric(metric -> metric.getReadableMetricId().equals(id));
	}

	/**
	 * Returns the first user-defined match over all types, in the maps' iteration order; null when
	 * none matches.
	 */
	private DatabaseMetric getUserDefinedMetric(Function<DatabaseMetric, Boolean> predicate) {
		metricReadLock.lock();
		try {
			for (Map<Long, DatabaseMetric> map : defaultDatabaseMetricMap.values()) {
				for (DatabaseMetric databaseMetric : map.values()) {
					// The user-defined check runs first, so the predicate is never applied to
					// default or custom metrics.
					if (databaseMetric.isUserDefinedMetric() && predicate.apply(databaseMetric)) {
						return databaseMetric;
					}
				}
			}
			return null;
		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public List<DatabaseMetric> getUserDefinedMetrics() {
		metricReadLock.lock();
		try {
			List<DatabaseMetric> userDefinedMetricList = new ArrayList<>();
			for (Map<Long, DatabaseMetric> databaseMetricMap : defaultDatabaseMetricMap.values()) {
				for (DatabaseMetric databaseMetric : databaseMetricMap.values()) {
					if (databaseMetric.isUserDefinedMetric()) {
						userDefinedMetricList.add(databaseMetric);
					}
				}
			}
			return userDefinedMetricList;
		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public List<DatabaseMetric> getDefaultMetrics() {
		metricReadLock.lock();
		try {
			List<DatabaseMetric> defaultMetricList = new ArrayList<>();
			for (Map<Long, DatabaseMetric> databaseMetricMap : defaultDatabaseMetricMap.values()) {
				for (DatabaseMetric databaseMetric : databaseMetricMap.values()) {
					if (!databaseMetric.isUserDefinedMetric()) {
						defaultMetricList.add(databaseMetric);
					}
				}
			}
			return defaultMetricList;
		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public List<String> getDefaultCategories() {
		// The list holds one category per non-user-defined metric, duplicates included; callers
		// use it only for contains checks.
		return getDefaultMetrics().stream().map(Metric::getCategory).collect(Collectors.toList());
	}

	@Override
	public List<String> getMetricCategories() {
		metricReadLock.lock();

		try {
			return new ArrayList<>(metricCategoryMap.values());
		} finally {
			metricReadLock.unlock();
		}
	}

	@Override
	public boolean isPercentMetric(MetricName metricName) {
		// Reads the set without the lock; it holds names from load time and from user-defined
		// changes.
		return percentMetricNamesSet.contains(metricName);
	}

	@Override
	public String getUserDefinedMetricPropertiesFile(DatabaseType dbType) {
		// Returns null for a database type with no user-defined file mapping.
		return USERDEFINED_METRIC_PROPERTIES_FILE_NAME_MAP.get(dbType);
	}

	@Override
	public void addUserDefinedMetric(CustomMetric customMetric) {
		metricWriteLock.lock();
		try {
			DatabaseMetric databaseMetric = new DatabaseMetric();
			// forCreation is true, so the name and branch are set before the metric name is read
			// for the map key below.
			updateDatabaseMetric(databaseMetric, customMetric, true);

			Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(customMetric.getDatabaseType(), true);
			// A user-defined metric with the same hash as an existing entry for this type replaces
			// it without a warning, and no cached instance is flushed here.
			databaseMetricMap.put(databaseMetric.getMetricName().getHash(), databaseMetric);
			// The name is added for cache priming, but the percent set was already updated inside
			// updateDatabaseMetric.
			metricNamesSet.add(databaseMetric.getMetricName());

			addMetricCategoryIfNecessary(databaseMetric.getCategory());

		} finally {
			metricWriteLock.unlock();
		}
	}

	@Override
	public void updateUserDefinedMetric(CustomMetric customMetric) {
		metricWriteLock.lock();
		try {
			Long hash = customMetric.getMetricName().getHash();
			DatabaseType databaseType = null;
			DatabaseMetric databaseMetric = null;

			// The metric is found by hash in any type, so the lookup works even when the update
			// moves it to a different database type.
			out: for (Entry<DatabaseType, Map<Long, DatabaseMetric>> entry : defaultDatabaseMetricMap.entrySet()) {
				databaseMetric = entry.getValue().get(hash);
				if (databaseMetric != null) {
					databaseType = entry.getKey();
					break out;
				}
			}

			if (databaseMetric == null) {
				throw new IllegalArgumentException("Invalid custom metric [name=" + customMetric.getName() + ",branch="
						+ customMetric.getBranch() + "]: Metric not found");
			}

			// The old map cannot be null, because the search above found the metric in it.
			if (databaseType != customMetric.getDatabaseType()) {
				// Remove the metric from old database type so it can be re-added under the new database type
				Map<Long, DatabaseMetric> oldDatabaseMetricMap = getDefaultMetricMap(databaseType, false);
				oldDatabaseMetricMap.remove(hash);

				// Re-add the metric to the new database type
				Map<Long, DatabaseMetric> newDatabaseMetricMap = getDefaultMetricMap(customMetric.getDatabaseType(),
						true);
				newDatabaseMetricMap.put(hash, databaseMetric);
			}

			// forCreation is false, so the name and branch, and with them the hash key, stay
			// unchanged.
			updateDatabaseMetric(databaseMetric, customMetric, false);
			addMetricCategoryIfNecessary(databaseMetric.getCategory());
			// Cached instances for this name are dropped so that the next getMetricInstanceByHash
			// rebuilds them with the new settings.
			flushMetricPropertiesInstanceCache(databaseMetric.getMetricName());

		} finally {
			metricWriteLock.unlock();
		}
	}

	@Override
	public void removeUserDefinedMetric(CustomMetric customMetric) {
		metricWriteLock.lock();
		try {
			// Removal looks only in the type carried by customMetric; the name stays in
			// metricNamesSet, the percent set and the category map.
			Map<Long, DatabaseMetric> databaseMetricMap = getDefaultMetricMap(customMetric.getDatabaseType(), false);
			if (databaseMetricMap != null) {
				databaseMetricMap.remove(customMetric.getMetricName().getHash());
			}

			// The flush runs even when nothing was removed, so stale cached instances never
			// survive a remove call.
			flushMetricPropertiesInstanceCache(customMetric.getMetricName());
		} finally {
			metricWriteLock.unlock();
		}
	}

	/**
	 * Update values of the DatabaseMetric with the values found in the CustomMetric
	 *
	 * @param databaseMetric
	 * @param customMetric
	 * @param forCreation
	 *            Set to true if the update is part of the creation; the name and branch are only set then.
	 */
	private void updateDatabaseMetric(DatabaseMetric databaseMetric, CustomMetric customMetric, boolean forCreation) {
		if (forCreation) {
			databaseMetric.setName(customMetric.getName());
			databaseMetric.setBranch(customMetric.getBranch());
		}

		// This is computed from the incoming category before setCategory runs, using the same rule
		// as postProcess.
		databaseMetric.setUsingUserDefinedCategory(!getDefaultCategories().contains(customMetric.getCategory()));
		databaseMetric.setEnabled(customMetric.isEnabled());
		databaseMetric.setCategory(customMetric.getCategory());
		databaseMetric.setCategoryOrder(customMetric.getCategoryOrder());
		databaseMetric.setDataUnit(customMetric.getDataUnit());
		databaseMetric.setDescription(customMetric.getDescription());
		databaseMetric.setDisplayedInCategoryLayerChart(customMetric.getDisplayedInCategoryLayerCharts());
		databaseMetric.setDisplayedInSummaryLayerChart(customMetric.getDisplayedInSummaryLayerCharts());
		databaseMetric.setDisplayName(customMetric.getDisplayName());
		databaseMetric.setHeartbeat(customMetric.getHeartbeat());
		// The layer is stored by its toString form; a null layer would throw here.
		databaseMetric.setLayerName(customMetric.getLayer().toString());
		databaseMetric.setMetricThresholdList(customMetric.getThresholds());
		databaseMetric.setPercent(customMetric.isPercent());
		databaseMetric.setScaleDataForDisplay(customMetric.getScaleDataForDisplay());
		databaseMetric.setSummaryTypeEnum(customMetric.getSummaryType());
		databaseMetric.setThresholdSettingAllowed(customMetric.isThresholdSettingAllowed());
		databaseMetric.setUnits(customMetric.getUnits());

		// Keeps percentMetricNamesSet consistent when an update turns the percent flag on or off.
		if (databaseMetric.isPercent()) {
			percentMetricNamesSet.add(databaseMetric.getMetricName());
		} else {
			percentMetricNamesSet.remove(databaseMetric.getMetricName());
		}

		CustomMetricDataBundle customMetricDataBundle = databaseMetric.getCustomMetricDataBundle();
		// Cleared first so that keys from the metric's earlier type, such as WAIT_NAME after a
		// switch away from WAIT_TIME, do not linger.
		customMetricDataBundle.clearData();
		customMetricDataBundle.putData("QUERY_TYPE", customMetric.getQueryType());
		customMetricDataBundle.putData("METRIC_TYPE", customMetric.getType());

		if (customMetric.getType() == CustomMetricType.WAIT_TIME) {
			// The cast assumes every WAIT_TIME metric is a CustomWaitTimeMetric; any other
			// subclass would throw ClassCastException.
			customMetricDataBundle.putData("WAIT_NAME", ((CustomWaitTimeMetric) customMetric).getWaitEventName());
		}
	}

	/**
	 * Same case-insensitive rule as loading: the first spelling of a category is kept.
	 */
	private void addMetricCategoryIfNecessary(String category) {
		String lowerCategory = category.toLowerCase();
		if (!metricCategoryMap.containsKey(lowerCategory)) {
			metricCategoryMap.put(lowerCategory, category);
		}
	}

	/**
	 * Merge DatabaseMetricsInstanceProperties with the default metric properties for database types. This brings all
	 * the properties together for a specific database type to prepare it for use in metric collection.
	 *
	 * @param entityID
	 * @param databaseMetric
	 * @return MetricInstance
	 */
	private MetricInstance mergeInstanceAndDefaultProperties(Long entityID, DatabaseMetric databaseMetric) {
		MetricName metricName = databaseMetric.getMetricName();
		Long defaultID = getDefaultEntityId();

		// Determine if metric is disabled
		MetricDisabled metricDisabled = null;
		// A metric disabled in its XML definition always gets a disabled record with code 0, and
		// stored per-entity settings are not consulted.
		if (!databaseMetric.isEnabled()) {
			metricDisabled = new MetricDisabled((short) 0, "Metric explicitly disabled in XML file");
		} else {
			metricDisabled = getMetricDisabled(entityID, MonitoredEntityType.DATABASE, metricName);
			// The fallback to the default entity is skipped when the entity is the default entity
			// itself.
			if (metricDisabled == null && entityID != defaultID) {
				metricDisabled = getMetricDisabled(defaultID, MonitoredEntityType.DATABASE, metricName);
			}
		}

		/*
		 * Entity-specific thresholds take precedence over the default entity's thresholds.
		 */
		boolean hasOverrideThresholds = true;
		// Thresholds set for this entity count as an override; when none exist, the default
		// entity's thresholds are used without marking an override.
		MetricThreshold[] metricThresholds = getMetricThresholds(entityID, MonitoredEntityType.DATABASE, metricName);
		if (metricThresholds == null) {
			hasOverrideThresholds = false;
			if (entityID != defaultID) {
				metricThresholds = getMetricThresholds(defaultID, MonitoredEntityType.DATABASE, metricName);
			}
		}

		// Example: entity 42 has no thresholds of its own, the default entity has some, and
		// nothing is disabled. The instance then carries the default thresholds with hasOverride
		// false. Any disabled record, including one inherited from the default entity or the XML
		// flag, makes it true.
		boolean hasOverride = metricDisabled != null || hasOverrideThresholds;
		Long metricsID = null;
		// The DAO is called only for real entities; the default entity keeps a null metrics ID.
		if (!entityID.equals(defaultID)) {
			metricsID = metricsDataDao.getMetricsID(entityID.intValue(), metricName);
		}

		return new DatabaseMetricInstance(metricsID, databaseMetric, entityID, metricDisabled, metricThresholds,
				hasOverride);
	}
}
