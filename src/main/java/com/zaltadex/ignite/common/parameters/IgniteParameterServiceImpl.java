/*
 * Keeps configuration parameters at three levels (repository-wide, per monitored database and per
 * vSphere server), storing them through ParameterDao and serving them from in-memory caches. A
 * read checks a cache without locking, then takes that level's lock, checks again, loads and
 * parses the stored string, and falls back to the repository value or the parameter's default.
 * Entity caches hold a DeferredParameterValue marker wherever the value should follow the
 * repository. A write runs under the same lock: it saves or deletes the stored row, updates the
 * cache and tells the registered ParameterChangeListeners. onRepositoryReady seeds the repository
 * cache before the plan-collection lists and the entity caches, because those read repository
 * values.
 */
package com.zaltadex.ignite.common.parameters;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.concurrent.AutoCloseableReentrantLock;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.dao.ParameterDao;
import com.zaltadex.ignite.common.parameters.domain.EntitySpecificParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.OptionParameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * Serves as the parameter service and as a RepositoryReadyListener, so its caches are seeded by
 * the onRepositoryReady callback rather than in the constructor; both DAOs must be set before that
 * callback or any read.
 */
public class IgniteParameterServiceImpl implements RepositoryReadyListener, IgniteParameterService {
	private static final Logger LOGGER = LoggerFactory.getLogger(IgniteParameterServiceImpl.class);

	/**
	 * Upper bound applied by trimParameterValueToMaxLength; a 2500-character value comes back as
	 * its first 2000 characters.
	 */
	private static final int MAX_STRING_PARAM_VALUE_LENGTH = 2000;

	/**
	 * Fallback for getOrDefault on the persisted-parameter maps; contains on it is false, so the
	 * remove that follows a contains check is never reached on this shared set.
	 */
	private static final Set<Parameter> EMPTY_PARAMETERS = Set.of();

	private ParameterDao parameterDao;
	
	private RepositoryDao repositoryDao;

	/**
	 * One lock per cache level, so a slow DAO call while loading a database value does not block
	 * repository or vSphere reads; reads take a lock only on a cache miss.
	 */
	private final AutoCloseableReentrantLock repoCacheLock = new AutoCloseableReentrantLock();
	private final AutoCloseableReentrantLock dbCacheLock = new AutoCloseableReentrantLock();
	private final AutoCloseableReentrantLock vmCacheLock = new AutoCloseableReentrantLock();

	/**
	 * Parsed repository values by parameter; a ConcurrentHashMap so the lock-free fast path in
	 * getRepositoryParameterValue can read it while another thread writes under repoCacheLock.
	 */
	private final Map<Parameter, ParameterValue> repositoryParameterValueCache = new ConcurrentHashMap<>();
	/**
	 * Repository parameters known to have a stored row, filled while seeding and on each save, so
	 * a reset to default or null issues a DAO delete only when there is a row to delete.
	 */
	private final Set<Parameter> persistedRepositoryParameters = EnumSet.noneOf(Parameter.class);

	/**
	 * Per-database caches keyed by the database id as a string, each holding a per-parameter map;
	 * cond-table parameters are never put here, so every read of them goes to the DAO.
	 */
	private final Map<String,Map<Parameter,ParameterValue>> databaseParameterValueCache = new TimeoutHashMap<>(12 * 60 * 60000L, 24 * 60 * 60000L);  // 12h - 24h clean up
	/**
	 * Keyed by the Integer database id, unlike the String keys of the value cache; the inner
	 * EnumSets are mutated in place when a row is deleted.
	 */
	private final Map<Integer, Set<Parameter>> persistedDatabaseParameters = new HashMap<>();

	/**
	 * Same layout as the database cache, keyed by the vSphere server id as a string; it is filled
	 * only for servers that have at least one stored parameter row when seeding runs.
	 */
	private final Map<String,Map<Parameter,ParameterValue>> vsphereServerParameterValueCache = new TimeoutHashMap<>(12 * 60 * 60000L, 24 * 60 * 60000L);  // 12h - 24h clean up
	private final Map<Integer, Set<Parameter>> persistedVsphereParameters = new HashMap<>();
	
	/**
	 * Built by generatePgPlanCollectionGlobalDbList: the key says whether the names are an include
	 * list (true) or an exclude list (false), and the other key holds an empty set.
	 */
	private Map<Boolean, Set<String>> pgPlanCollectionGlobalDbList = new ConcurrentHashMap<>(2);
	private Map<Boolean, Set<String>> mySqlPlanCollectionGlobalDbList = new ConcurrentHashMap<>(2);

	/**
	 * Guarded by its own monitor, and held during notification, so listeners are called one at a
	 * time in registration order.
	 */
	private final List<ParameterChangeListener> changeListeners = new ArrayList<>();

	public void setParameterDao(ParameterDao parameterDao) {
		this.parameterDao = parameterDao;
	}
	
	public void setRepositoryDao(RepositoryDao repositoryDao) {
		this.repositoryDao = repositoryDao;
	}

	@Override
	public void setParameterChangeListeners(final List<ParameterChangeListener> listeners) {
		// Replaces the whole list under the monitor, so a notification in progress finishes
		// against the old contents before the swap.
		synchronized(changeListeners) {
			changeListeners.clear();
			changeListeners.addAll(listeners);
		}
	}

	@Override
	public void addParameterChangeListener(final ParameterChangeListener listener) {
		synchronized(changeListeners) {
			// Keeps registration idempotent by equals, so a listener registered twice is still
			// notified once per change.
			if (!changeListeners.contains(listener)) {
				changeListeners.add(listener);
			}
		}
	}

	@Override
	public void removeParameterChangeListener(final ParameterChangeListener listener) {
		synchronized(changeListeners) {
			changeListeners.remove(listener);
		}
	}
	
	@Override
	public void clearParameterCache() {
		try {
			// Each cache is cleared under its own lock, so a load in progress at that level
			// finishes before the clear rather than writing into the cleared map.
			try (AutoCloseableReentrantLock repo = repoCacheLock.lock()) {
				repositoryParameterValueCache.clear();
			}
			try (AutoCloseableReentrantLock db = dbCacheLock.lock()) {
				databaseParameterValueCache.clear();
			}
			try (AutoCloseableReentrantLock db = vmCacheLock.lock()) {
				vsphereServerParameterValueCache.clear();
			}
			// Reseeds all three caches and rebuilds both plan-collection lists; the
			// persisted-parameter sets are not cleared, so seeding only adds to them.
			onRepositoryReady(); // refreshes the cache
		} catch (Exception e) {
			LOGGER.warn("Error clearing parameter cache", e);
		}
	}

	@Override
	public ParameterValue getParameterValue(final Parameter parameter, final ParameterScope scope, final Integer id) {
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (scope == null) {
			throw new IllegalArgumentException("scope argument cannot be null");
		}
		// Repository scope needs no entity id, so the null-id check comes after this branch; every
		// other scope requires one.
		if (scope == ParameterScope.REPOSITORY) {
			return getRepositoryParameterValue(parameter);
		}
		if (id == null) {
			throw new IllegalArgumentException("ID argument cannot be null for ParameterScope [" + scope + "]");
		}
		if (scope == ParameterScope.DATABASE) {
			return getDatabaseParameterValue(id, parameter);
		}
		if (scope == ParameterScope.VSPHERESERVER) {
			return getVsphereServerParameterValue(id, parameter);
		}
		throw new IllegalArgumentException("Unknown ParameterScope [" + scope + "]");
	}

	@Override
	public ParameterValue getRepositoryParameterValue(final Parameter parameter) {
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		// Lock-free fast path; a hit returns without contention, and a miss falls into the locked
		// section, which checks again so two threads missing together load from the DAO only once.
		ParameterValue pv = repositoryParameterValueCache.get(parameter);
		if (pv != null) {
			return pv;
		}
		try (AutoCloseableReentrantLock repo = repoCacheLock.lock()) {
			pv = repositoryParameterValueCache.get(parameter);
			if (pv == null) {
				final String stringValue = parameterDao.getRepositoryParameterValue(parameter);
				if (stringValue != null) {
					try {
						// The stored string is parsed by the parameter's data type; a value that
						// fails to parse is logged and the default is used and cached instead, so
						// the bad row is not read again until the cache is cleared.
						pv = ParameterValue.createValue(parameter.getDataType(), stringValue);
					} catch (IllegalParameterValueException e) {
						LOGGER.warn("Invalid parameter value [{}]: Using parameter default [{}]", e, parameter.getDefaultValue());
					}
				}
				if (pv == null) {
					pv = parameter.getDefaultValueObject();
				}
				// The result is cached whether it came from the DAO or from the default, so later
				// reads of a parameter with no stored row also skip the DAO.
				repositoryParameterValueCache.put(parameter, pv);
			}
			return pv;
		}
	}

	@Override
	public ParameterValue getRepositoryParameterValueByName(final String name) {
		// Parameter is an enum, so an unknown name makes valueOf throw IllegalArgumentException
		// before any cache is touched.
		return getRepositoryParameterValue(Parameter.valueOf(name));
	}

	public ParameterValue getDatabaseParameterValueByName(final int databaseId, final String name) {
		return getDatabaseParameterValue(databaseId, Parameter.valueOf(name));
	}
	
	@Override
	public ParameterValue getDatabaseParameterValue(final Integer databaseId, final Parameter parameter) {
		if (databaseId == null) {
			throw new IllegalArgumentException("databaseId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}

		// Entity caches use string keys, so database 42 is looked up under "42".
		String key = databaseId.toString();
		
		// A DeferredParameterValue in the cache is resolved here to the current repository value,
		// so a database that inherits sees repository changes without its own entry being
		// refreshed.
		ParameterValue parameterValue = getParameterValueFromCache(databaseParameterValueCache, key, parameter);
		if (parameterValue != null) {
			return parameterValue;
		}

		try (AutoCloseableReentrantLock db = dbCacheLock.lock()) {
			parameterValue = getParameterValueFromCache(databaseParameterValueCache, key, parameter);
			if (parameterValue == null) {
				// Ordinary parameters come from the per-database parameter rows;
				// TRACK_BACKUPS_FOR_DBS has its HTML escaping removed before parsing.
				if (!parameter.isCondTableParameter()) {
					String stringValue = unescapeStringValueParameter(parameter, parameterDao.getDatabaseParameterValue(databaseId, parameter));
					if (stringValue != null) {
						parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);						
					}
				} else {
					// Cond-table parameters are one column of the per-database table, looked up by
					// getCondTableColumn.
					String stringValue = parameterDao.getDatabaseTableParameters(databaseId).get(parameter.getCondTableColumn());
					// Booleans are stored as flags: "Y" becomes "true", any other stored string
					// becomes "false", and a missing column takes the parameter's default string.
					if (parameter.getDataType() == ParameterDataType.BOOLEAN) {
						if (stringValue != null) {
							stringValue = Boolean.toString("Y".equals(stringValue));
						} else {
							stringValue = parameter.getDefaultValue();
						}
					}
					if (stringValue != null) {
						parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);						
					}
				}
			}
			ParameterValue cacheValue = null;
			// With no stored value, a parameter that also exists at repository level returns the
			// repository value but caches the Deferred marker, so a later repository change flows
			// through; otherwise the parameter default is returned and cached.
			if (parameterValue == null) {
				if (parameter.isRepositoryParameter()) {
					parameterValue = getRepositoryParameterValue(parameter);
					cacheValue = new DeferredParameterValue();
				} else {
					parameterValue = parameter.getDefaultValueObject();
				}
			}
			// Cond-table values are left out of the cache, so each read queries the table and
			// picks up changes made to it directly.
			if (!parameter.isCondTableParameter()) {
				if (cacheValue == null) {
					cacheValue = parameterValue;
				}
				cacheParameterValue(databaseParameterValueCache, key, parameter, cacheValue);
			}
		}
		return parameterValue;
	}

	@Override
	public ParameterValue getVsphereServerParameterValue(final Integer serverId, final Parameter parameter) {
		if (serverId == null) {
			throw new IllegalArgumentException("serverId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}

		// Same double-checked load as the database path, but without cond-table or unescape
		// handling.
		ParameterValue parameterValue = getParameterValueFromCache(vsphereServerParameterValueCache, serverId.toString(), parameter);
		if (parameterValue != null) {
			return parameterValue;
		}
		
		try (AutoCloseableReentrantLock vsphereServerLock = vmCacheLock.lock()) {
			parameterValue = getParameterValueFromCache(vsphereServerParameterValueCache, serverId.toString(), parameter);
			if (parameterValue == null) {
				String stringValue = parameterDao.getVsphereServerParameterValue(serverId, parameter);
				if (stringValue != null) {
					parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);				
				}
			}
			// Unlike the database path, the result is always cached here: the Deferred marker when
			// the value falls back to the repository, otherwise the loaded or default value.
			ParameterValue cacheValue = null;
			if (parameterValue == null) {
				if (parameter.isRepositoryParameter()) {
					parameterValue = getRepositoryParameterValue(parameter);
					cacheValue = new DeferredParameterValue();
				} else {
					parameterValue = parameter.getDefaultValueObject();
				}
			}
			if (cacheValue == null) {
				cacheValue = parameterValue;
			} 
			cacheParameterValue(vsphereServerParameterValueCache, serverId.toString(), parameter, cacheValue);
		}
		return parameterValue;
	}

	@Override
	public void updateParameterValue(final Parameter parameter, final ParameterValue value, final ParameterScope scope, final Integer id) {
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value argument cannot be null");
		}
		if (scope == null) {
			throw new IllegalArgumentException("scope argument cannot be null");
		}
		// Dispatches the way getParameterValue does; repository scope ignores the id, and any
		// other scope with a null id is rejected before a DAO call.
		if (scope == ParameterScope.REPOSITORY) {
			updateRepositoryParameterValue(parameter, value);
			return;
		}
		if (id == null) {
			throw new IllegalArgumentException("ID argument cannot be null for ParameterScope [" + scope + "]");
		}
		if (scope == ParameterScope.DATABASE) {
			updateDatabaseParameterValue(id, parameter, value);
			return;
		} 
		if (scope == ParameterScope.VSPHERESERVER) {
			updateVsphereServerParameterValue(id, parameter, value);
			return;
		}
		throw new IllegalArgumentException("Unknown ParameterScope [" + scope + "]");
	}

	@Override
	public void updateRepositoryParameterValue(final Parameter parameter, final ParameterValue value) {
		// Delegates with quietly=false, so an update-logging parameter logs its change.
		updateRepositoryParameterValue(parameter, value, false);
	}

	@Override
	public void updateRepositoryParameterValue(final Parameter parameter, final ParameterValue value, final boolean quietly) {
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value argument cannot be null");
		}

		// Transient parameters always write through
		if (parameter.isTransient()) {
			// Transient parameters skip the default/delete logic, the old-value comparison, list
			// regeneration and listener notification; they are saved with no description and
			// cached as given.
			parameterDao.saveRepositoryParameter(parameter, value.getValue(), null);
			persistedRepositoryParameters.add(parameter);
			repositoryParameterValueCache.put(parameter, value);
		} else {
			try (AutoCloseableReentrantLock repo = repoCacheLock.lock()) {
				ParameterValue cacheValue = null;
				final String defaultValue = parameter.getDefaultValue();
				// Read before any change so it can be compared with the new value; on a cache miss
				// this loads from the DAO, and since repoCacheLock is reentrant the nested lock
				// does not deadlock.
				ParameterValue oldValue = getRepositoryParameterValue(parameter);
				final boolean deleteIfDefault = parameter.isDeletingRecordOnDefaultValue();
				final boolean newValueIsDefault = defaultValue != null && defaultValue.equals(value.getValue());
				final boolean paramValueIsNull = value.getValue() == null;

				// A null value always resets; a value equal to the default resets only when the
				// parameter deletes its record on default. The row is deleted only when one is
				// known to exist.
				if ((deleteIfDefault && newValueIsDefault) || paramValueIsNull) {
					// Resetting to the default caches the default object. A null value leaves
					// cacheValue null, so the entry is removed and the next read reloads from the
					// DAO or the default.
					if (newValueIsDefault) {
						cacheValue = parameter.getDefaultValueObject();
					}
					if (persistedRepositoryParameters.contains(parameter)) {
						parameterDao.deleteRepositoryParameter(parameter);
						persistedRepositoryParameters.remove(parameter);
					}
				} else {
					parameterDao.saveRepositoryParameter(parameter, value.getValue(), parameter.getDescription());
					persistedRepositoryParameters.add(parameter);
					cacheValue = value;
				}
				if (cacheValue != null) {
					repositoryParameterValueCache.put(parameter, cacheValue);
				} else {
					repositoryParameterValueCache.remove(parameter);
				}
				// Listeners are told only when a non-null cached value differs from the old one.
				// Example: default "30" with delete-on-default, old "60", new "30": the row is
				// deleted, "30" is cached and listeners are notified. Saving "60" again notifies
				// no one.
				if (cacheValue != null && cacheValue.getValue() != null && oldValue != null && !cacheValue.getValue().equals(oldValue.getValue())) {
					if ((parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled()) && !quietly) {
						LOGGER.info("Repository parameter [{}] updated from [{}] to [{}]", parameter, oldValue.getValue(), value.getValue());
					}
					// The plan-collection lists are derived from these repository values and are
					// rebuilt right after the cache changes, so they read the new value.
					if(parameter == Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER || parameter == Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES) {
						generatePgPlanCollectionGlobalDbList();
					} else if(parameter == Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE || parameter == Parameter.MYSQL_PLANS_LIST_DATABASES) {
						generateMySqlPlanCollectionGlobalDbList();
					}
					notifyParameterChangeListeners(ParameterScope.REPOSITORY, null, parameter, value);
				}
			}
		}
	}

	@Override
	public void updateDatabaseParameterToInheritFromRepository(final Integer databaseId, final Parameter parameter) {
		if (databaseId == null) {
			throw new IllegalArgumentException("databaseId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		// Only parameters that default to the repository value can inherit, so this rejects the
		// rest before any deletion.
		if (!parameter.isDefaultingToRepositoryValue()) {
			throw new IllegalArgumentException("The database parameter [" + parameter + "] does not inherit system values.");
		}
		try (AutoCloseableReentrantLock db = dbCacheLock.lock()) {
			// databaseParams is the live set from the map, or the shared empty set that never
			// contains anything, so remove edits persistedDatabaseParameters in place.
			final Set<Parameter> databaseParams = persistedDatabaseParameters.getOrDefault(databaseId, EMPTY_PARAMETERS);
			if (databaseParams.contains(parameter)) {  // Database specific value currently exists.  Remove...
				parameterDao.deleteDatabaseParameter(databaseId, parameter);
				databaseParams.remove(parameter);
			}
			// The Deferred marker is cached instead of a copy of the repository value, so later
			// repository changes reach this database too.
			cacheParameterValue(databaseParameterValueCache, databaseId.toString(), parameter, new DeferredParameterValue());
			final ParameterValue repoValue = getRepositoryParameterValue(parameter);
			if (parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled()) {
				LOGGER.info("Database [id={}] parameter [{}] was updated to inherit from system parameter value [{}].", databaseId, parameter, repoValue.getValue());
			}
			// Listeners get the repository value this database now inherits, not the marker.
			notifyParameterChangeListeners(ParameterScope.DATABASE, databaseId, parameter, repoValue);
		}
	}

	@Override
	public void removeParameterValue(final String parameterName, final ParameterScope parameterScope, final Integer entityId) {
		// Deletes straight through the DAO by name; the caches and the persisted-parameter sets
		// are not updated, so a cached value stays until it expires or the cache is cleared.
		parameterDao.deleteParameter(parameterName, parameterScope, entityId);
	}

	@Override
	public void removeDatabaseParameterValue(final Integer databaseId, final Parameter parameter) {
		// A null id is ignored here rather than rejected, unlike the update methods.
		if (databaseId == null) {
			return;
		}
		try (AutoCloseableReentrantLock databaseLock = dbCacheLock.lock()) {
			final Set<Parameter> databaseParams = persistedDatabaseParameters.getOrDefault(databaseId, EMPTY_PARAMETERS);
			if (databaseParams.contains(parameter)) {
				parameterDao.deleteDatabaseParameter(databaseId, parameter);
				databaseParams.remove(parameter);
			}
			// Only this parameter is dropped from the database's cache map, so the next read
			// reloads it, falling back to the repository value or default.
			removeParameterValueFromCache(databaseParameterValueCache, databaseId.toString(), parameter);
		}
	}

	@Override
	public void removeVsphereParameterValue(final Integer serverId, final Parameter parameter) {
		if (serverId == null) {
			return;
		}
		// Deletes the stored row if one is known and drops the cached entry, so the next read
		// reloads the server's value.
		try (AutoCloseableReentrantLock databaseLock = dbCacheLock.lock()) {
			final Set<Parameter> vsphereParams = persistedVsphereParameters.getOrDefault(serverId, EMPTY_PARAMETERS);
			if (vsphereParams.contains(parameter)) {
				parameterDao.deleteVsphereServerParameter(serverId, parameter);
				vsphereParams.remove(parameter);
			}
			removeParameterValueFromCache(vsphereServerParameterValueCache, serverId.toString(), parameter);
		}
	}

	@Override
	public void updateDatabaseParameterValue(final Integer databaseId, final Parameter parameter, final ParameterValue value) {
		LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue Database [id={}] parameter [{}] ParameterValue[{}] ",databaseId, parameter, value.getValue());

		if (databaseId == null) {
			throw new IllegalArgumentException("databaseId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value argument cannot be null");
		}

		final Date startDate0 = new Date();
		LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue trying to get lock for dbCacheLock Database [id={}] parameter [{}] ParameterValue[{}] date {}  ",databaseId, parameter, value.getValue(),startDate0);
		try (AutoCloseableReentrantLock db = dbCacheLock.lock()) {
			LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue get lock for dbCacheLock Database  [id={}] parameter [{}] ParameterValue[{}] date {} duration {} ",databaseId, parameter, value.getValue(),startDate0, new Date().getTime() - startDate0.getTime());
			LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue getting parameter for CondTableParameter " , parameter.isCondTableParameter());
			// Cond-table parameters bypass the default/delete logic: a value is required, and the
			// write is skipped when the column already holds the new value.
			if (parameter.isCondTableParameter()) {
				String newValue;
				if (StringUtils.isEmpty(value.getValue())) {
					throw new IllegalArgumentException("Value for database parameter [" + parameter + "] cannot be empty");
				}
				if (value.getDataType() == ParameterDataType.BOOLEAN) {
					// Booleans are written in the table's flag form, "Y" or "N", matching the
					// mapping used on read.
					newValue = value.getBoolean() ? "Y" : "N";
				} else {
					newValue = value.getValue();
				}
				LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue cond table newValue {} " , newValue);
				final Map<String,String> dbParam = parameterDao.getDatabaseTableParameters(databaseId);
				final String oldValue = dbParam.get(parameter.getCondTableColumn());
				// oldValue can be null when the column is empty; equals then returns false, so the
				// value is written and listeners are notified.
				if (!newValue.equals(oldValue)) {
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updating cond table parameter from  {} oldValue to newValue {}", oldValue , newValue);
					parameterDao.saveDatabaseTableParameter(databaseId, parameter.getCondTableColumn(), newValue);
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updated cond table parameter from  {} oldValue to newValue {}", oldValue , newValue);
					notifyParameterChangeListeners(ParameterScope.DATABASE, databaseId, parameter, value);
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue notifyParameterChangeListeners " );
					boolean logUpdate = parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled();
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue logUpdate {} " , logUpdate);
					if (logUpdate){
						LOGGER.info("Database [id={}] parameter [{}] updated from [{}] to [{}]",databaseId, parameter, oldValue, newValue);
					}
				}
			} else {
				ParameterValue cacheValue = null;
				// For a parameter that defaults to the repository value, defaultValue is null, so
				// newValueIsDefault is false: such values are saved even when they equal the
				// default, and only a null value deletes the row.
				final String defaultValue = parameter.isDefaultingToRepositoryValue() ? null : parameter.getDefaultValue();
				// Reads the current effective value under dbCacheLock (reentrant), which may be
				// the inherited repository value.
				ParameterValue oldValue = getDatabaseParameterValue(databaseId,parameter);
				final boolean deleteIfDefault = parameter.isDeletingRecordOnDefaultValue();
				final boolean newValueIsDefault = defaultValue != null && defaultValue.equals(value.getValue());
				final boolean paramValueIsNull = value.getValue() == null;
				LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue defaultValue {} oldValue {} deleteIfDefault {} newValueIsDefault {} paramValueIsNull {}", defaultValue, oldValue, deleteIfDefault, newValueIsDefault, paramValueIsNull);

				if ((deleteIfDefault && newValueIsDefault) || paramValueIsNull) {
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue delete from CONDPRM and update cache");
					if (newValueIsDefault) {
						cacheValue = parameter.getDefaultValueObject();
					}
					final Set<Parameter> databaseParams = persistedDatabaseParameters.getOrDefault(databaseId, EMPTY_PARAMETERS);
					if (databaseParams.contains(parameter)) {
						parameterDao.deleteDatabaseParameter(databaseId, parameter);
						databaseParams.remove(parameter);
					}
				} else {
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updating parameter in CONDPRM ");
					final Date startDate = new Date();
					parameterDao.saveDatabaseParameter(databaseId, parameter, value.getValue(), parameter.getDescription());
					final Date endDate = new Date();
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updating parameter time {} millisecond in CONDPRM." , endDate.getTime() - startDate.getTime());
					// Records that a row now exists, creating the per-database EnumSet on first
					// save.
					persistedDatabaseParameters.computeIfAbsent(databaseId, k -> EnumSet.noneOf(Parameter.class)).add(parameter);
					cacheValue = value;
				}
				if (cacheValue != null) {
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updating valueToCache ");
					// The saved string may still carry HTML escaping for TRACK_BACKUPS_FOR_DBS;
					// unescaping before caching makes the cached form match what a load from the
					// DAO would produce.
					cacheValue = unescapeStringParameterValue(parameter, cacheValue);
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue unescapeStringParameterValue ");
					cacheParameterValue(databaseParameterValueCache, databaseId.toString(), parameter, cacheValue);
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue cacheParameterValue ");
				} else {
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue remove removeParameterValueFromCache");
					removeParameterValueFromCache(databaseParameterValueCache, databaseId.toString(), parameter);
				}
				// As at repository level, listeners are told only when the cached value differs
				// from the old one; listeners receive the value as passed in, not the unescaped
				// one.
				if (cacheValue != null && cacheValue.getValue() != null && oldValue != null && !cacheValue.getValue().equals(oldValue.getValue())) {
					boolean logUpdate = parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled();
					LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue logUpdate {}" , logUpdate);
					if (logUpdate){
						LOGGER.info("Database [id={}] parameter [{}] updated from [{}] to [{}]", databaseId, parameter, oldValue.getValue(), value.getValue());
					}
					notifyParameterChangeListeners(ParameterScope.DATABASE, databaseId, parameter, value);
				}
			}
		}
		LOGGER.trace("IgniteParameterServiceImpl updateDatabaseParameterValue updating cache parameter time {} millisecond." , new Date().getTime() - startDate0.getTime());
	}

	@Override
	public void updateVsphereServerParameterToInheritFromRepository(final Integer serverId, final Parameter parameter) {
		if (serverId == null) {
			throw new IllegalArgumentException("serverId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (!parameter.isDefaultingToRepositoryValue()) {
			throw new IllegalArgumentException("The vSphere server parameter [" + parameter + "] does not inherit system values.");
		}
		// Mirrors the database inherit path under the vSphere lock.
		try (AutoCloseableReentrantLock vm = vmCacheLock.lock()) {
			final Set<Parameter> vmParams = persistedVsphereParameters.getOrDefault(serverId, EMPTY_PARAMETERS);

			if (vmParams.contains(parameter)) {  // Vsphere Server specific value currently exists.  Remove...
				parameterDao.deleteVsphereServerParameter(serverId, parameter);
				vmParams.remove(parameter);
			}
			// Caching the Deferred marker makes reads resolve to the current repository value.
			cacheParameterValue(vsphereServerParameterValueCache, serverId.toString(), parameter, new DeferredParameterValue());
			final ParameterValue repoValue = getRepositoryParameterValue(parameter);
			if (parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled()) {
				LOGGER.info("vSphere server [id={}] parameter [{}] was updated to inherit from system parameter value [{}].", serverId, parameter, repoValue.getValue());
			}
			notifyParameterChangeListeners(ParameterScope.VSPHERESERVER, serverId, parameter, repoValue);
		}
	}

	@Override
	public void updateVsphereServerParameterValue(final Integer serverId, final Parameter parameter, final ParameterValue value) {
		if (serverId == null) {
			throw new IllegalArgumentException("serverId argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value argument cannot be null");
		}
		try (AutoCloseableReentrantLock vm = vmCacheLock.lock()) {
			// The old value is fetched only to log it, and is logged before the write, so a
			// failing save still leaves the log line.
			if (parameter.isUpdateLoggingEnabled() || LOGGER.isTraceEnabled()) {
				final ParameterValue oldValue = getVsphereServerParameterValue(serverId, parameter);
				LOGGER.info("vSphere server [id={}] parameter [{}] updated from [{}] to [{}]", serverId, parameter, oldValue.getValue(), value.getValue());
			}
			ParameterValue cacheValue = null;
			// A repository-defaulting parameter has no local default, so only a null value deletes
			// its row.
			final String defaultValue = parameter.isDefaultingToRepositoryValue() ? null : parameter.getDefaultValue();
			final boolean deleteIfDefault = parameter.isDeletingRecordOnDefaultValue();
			final boolean newValueIsDefault = defaultValue != null && defaultValue.equals(value.getValue());
			final boolean paramValueIsNull = value.getValue() == null;
			if ((deleteIfDefault && newValueIsDefault) || paramValueIsNull) {
				if (newValueIsDefault) {
					cacheValue = parameter.getDefaultValueObject();
				}
				final Set<Parameter> vmParams = persistedVsphereParameters.getOrDefault(serverId, EMPTY_PARAMETERS);
				if (vmParams.contains(parameter)) {
					parameterDao.deleteVsphereServerParameter(serverId, parameter);
					vmParams.remove(parameter);
				}
			} else {
				parameterDao.saveVsphereServerParameter(serverId, parameter, value.getValue(), parameter.getDescription());
				persistedVsphereParameters.computeIfAbsent(serverId, k -> EnumSet.noneOf(Parameter.class)).add(parameter);
				cacheValue = value;
			}
			if (cacheValue != null) {
				cacheParameterValue(vsphereServerParameterValueCache, serverId.toString(), parameter, cacheValue);
			} else {
				removeParameterValueFromCache(vsphereServerParameterValueCache, serverId.toString(), parameter);
			}
			// Listeners are notified on every call, even when the value did not change.
			notifyParameterChangeListeners(ParameterScope.VSPHERESERVER, serverId, parameter, value);
		}
	}

	/**
	 * No lock on the outer map here; callers hold the level's lock, and the inner map is a
	 * ConcurrentHashMap, so readers are not blocked.
	 */
	private void removeParameterValueFromCache(final Map<String, Map<Parameter,ParameterValue>> cache, final String entityId, final Parameter parameter) {
		final Map<Parameter,ParameterValue> entityMap = cache.get(entityId);
		if (entityMap != null) {
			entityMap.remove(parameter);
		}
	}
	private void cacheParameterValue(final Map<String, Map<Parameter,ParameterValue>> cache, final String entityId, final Parameter parameter, final ParameterValue value) {
		// Get-then-put on the outer map is not atomic, so the monitor keeps two threads from each
		// creating an entity map and one losing the other's entry.
		synchronized (cache) {  // compound insertion operation
			Map<Parameter,ParameterValue> entityMap = cache.get(entityId);
			if (entityMap == null) {
				entityMap = new ConcurrentHashMap<>();
				cache.put(entityId, entityMap);
			}
			entityMap.put(parameter, value);
		}
	}
	/**
	 * Returns null on a miss so callers know to load; a Deferred marker is never handed out,
	 * because it is replaced by the current repository value.
	 */
	private ParameterValue getParameterValueFromCache(final Map<String, Map<Parameter,ParameterValue>> cache, final String entityId, final Parameter parameter) {
		final Map<Parameter,ParameterValue> entityMap = cache.get(entityId);
		if (entityMap != null) {
			final ParameterValue parameterValue = entityMap.get(parameter);
			if (parameterValue != null) {
				if (parameterValue instanceof DeferredParameterValue) {
					return getRepositoryParameterValue(parameter);  // Lookup defaulted value
				} else {
					return parameterValue;
				}
			}
		} 
		return null;
	}

	@Override
	public OptionParameter getRepositoryOptionParameter(final Parameter parameter) throws ParameterNotFoundException {
		if (parameter == null) {
			throw new IllegalArgumentException("Parameter is null");
		}
		// getRepositoryParameterValue never yields null: it returns a parsed stored value or the
		// default.
		final ParameterValue parameterValue = getRepositoryParameterValue(parameter);
		return new OptionParameter(parameter, ParameterScope.REPOSITORY, parameterValue.getValue());
	}

	@Override
	public OptionParameter getDatabaseOptionParameter(final MonitoredDatabase database, final Parameter parameter) throws ParameterNotFoundException {
		if (database == null) {
			throw new IllegalArgumentException("Database is null");
		}
		return getDatabaseOptionParameter(database.getId(), parameter);
	}

	@Override
	public OptionParameter getDatabaseOptionParameter(final Integer databaseId, final Parameter parameter) throws ParameterNotFoundException {
		if (databaseId == null) {
			throw new IllegalArgumentException("Database Id is null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("Parameter is null");
		}
		String inheritedValue = null;
		String value;
		// Reads from the DAO rather than the caches, so the view reflects stored rows. A
		// cond-table boolean with no stored value shows "false", because "Y".equals(null) is
		// false.
		if (parameter.isCondTableParameter()) {
			value = parameterDao.getDatabaseTableParameters(databaseId).get(parameter.getCondTableColumn());
			if (parameter.getDataType() == ParameterDataType.BOOLEAN) {
				value = Boolean.toString("Y".equals(value));
			}
		} else {
			value = parameterDao.getDatabaseParameterValue(databaseId, parameter);
			// For an inheriting parameter, inheritedValue always carries the repository value so
			// the caller can show both; value falls back to it only when no override is stored.
			if (parameter.isDefaultingToRepositoryValue()) {
				final ParameterValue repositoryParameterValue = getRepositoryParameterValue(parameter);
				inheritedValue = repositoryParameterValue.getValue();
				if (value == null) {
					value = repositoryParameterValue.getValue();
				}
			} else if (value == null) {
				value = parameter.getDefaultValue();
			}
		}
		return new OptionParameter(parameter, ParameterScope.DATABASE, value, inheritedValue);
	}

	@Override
	public OptionParameter getVsphereServerOptionParameter(final VSphereServer vsphereServer, final Parameter parameter) throws ParameterNotFoundException {
		if (vsphereServer == null) {
			throw new IllegalArgumentException("Server is null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("Parameter is null");
		}
		String inheritedValue = null;
		// Reads the stored row directly; inheritance and default fallback follow the same rules as
		// the database option view.
		String value = parameterDao.getVsphereServerParameterValue(vsphereServer.getId(), parameter);
		if (parameter.isDefaultingToRepositoryValue()) {
			final ParameterValue repositoryParameterValue = getRepositoryParameterValue(parameter);
			inheritedValue = repositoryParameterValue.getValue();
			if (value == null) {
				value = repositoryParameterValue.getValue();
			}
		} else if (value == null) {
			value = parameter.getDefaultValue();
		}
		
		return new OptionParameter(parameter, ParameterScope.VSPHERESERVER, value, inheritedValue);
	}

	@Override
	public List<OptionParameter> getRepositoryOptionParameters(final boolean includeSupportParameters) {
		// One query fetches every stored repository row. A parameter with no row gets a null value
		// here, with no default applied.
		final Map<String,String> allRepositoryParameters = parameterDao.getRepositoryParameterMap();
		final Collection<Parameter> parameters = Parameter.getRepositoryParameters();
		final List<OptionParameter> repositoryOptionParameters = new ArrayList<>();
		for (Parameter parameter : parameters) {
			// PRIVATE parameters are never listed; SUPPORT parameters are listed only on request.
			if (parameter.getVisibility() == ParameterVisibility.PRIVATE ||
				(parameter.getVisibility() == ParameterVisibility.SUPPORT && !includeSupportParameters)) {
				continue;
			}
			final String value = allRepositoryParameters.get(parameter.getName());
			repositoryOptionParameters.add(new OptionParameter(parameter, ParameterScope.REPOSITORY, value));
		}
		return repositoryOptionParameters;
	}

	@Override
	public List<OptionParameter> getDatabaseOptionParameters(final MonitoredDatabase database, final boolean includeSupportParameters) {
		if (database == null) {
			throw new IllegalArgumentException("Database is null");
		}
		final Integer databaseId = database.getId();
		final DatabaseType databaseType = database.getDatabaseType();
		// Both maps are fetched once per call instead of once per parameter; parameters not
		// supported by this database type are left out.
		final Map<String,String> allDatabaseParameters = parameterDao.getDatabaseParameterMap(databaseId);
		final Map<String,String> databaseTableParameters = parameterDao.getDatabaseTableParameters(databaseId);
		final Collection<Parameter> parameters = Parameter.getDatabaseParameters();
		final List<OptionParameter> databaseOptionParameters = new ArrayList<>();
		for (Parameter parameter: parameters) {
			if (parameter.getVisibility() == ParameterVisibility.PRIVATE ||
				(parameter.getVisibility() == ParameterVisibility.SUPPORT && !includeSupportParameters)) {
				continue;
			}
			if (parameter.isDatabaseTypeSupported(databaseType)) {
				String inheritedValue = null;
				String value;
				if (parameter.isCondTableParameter()) {
					value = databaseTableParameters.get(parameter.getCondTableColumn());
					if (parameter.getDataType() == ParameterDataType.BOOLEAN) {
						value = Boolean.toString("Y".equals(value));
					}
				} else {
					value = allDatabaseParameters.get(parameter.getName());
					if (parameter.isDefaultingToRepositoryValue()) {
						final ParameterValue repositoryParameterValue = getRepositoryParameterValue(parameter);
						inheritedValue = repositoryParameterValue.getValue();
						if (value == null) {
							value = repositoryParameterValue.getValue();
						}
					}
					// The unescape runs after the repository fallback, so it applies to an
					// inherited TRACK_BACKUPS_FOR_DBS value too.
					value = unescapeStringValueParameter(parameter, value);
				}
				databaseOptionParameters.add(new OptionParameter(parameter, ParameterScope.DATABASE, value, inheritedValue));
			}
		}
		return databaseOptionParameters;
	}

	@Override
	public List<OptionParameter> getVsphereServerOptionParameters(final VSphereServer vsphereServer, final boolean includeSupportParameters) {
		if (vsphereServer == null) {
			throw new IllegalArgumentException("Server is null");
		}
		final Map<String,String> allVSphereParameters = parameterDao.getVsphereServerParameterMap(vsphereServer.getId());
		final Collection<Parameter> parameters = Parameter.getVsphereParameters();
		final List<OptionParameter> vsphereOptionParameters = new ArrayList<>();
		for (Parameter parameter: parameters) {
			if (parameter.getVisibility() == ParameterVisibility.PRIVATE ||
					(parameter.getVisibility() == ParameterVisibility.SUPPORT && !includeSupportParameters)) {
				continue;
			}
			String parameterInheritValue = null;
			// Parameters that do not inherit and have no stored row are listed with a null value.
			String parameterValue  =  allVSphereParameters.get(parameter.getName());
			if (parameter.isDefaultingToRepositoryValue()) {
				final ParameterValue repositoryParameterValue = getRepositoryParameterValue(parameter);
				parameterInheritValue = repositoryParameterValue.getValue();
				if (parameterValue == null) {
					parameterValue = repositoryParameterValue.getValue();
				}
			}
			vsphereOptionParameters.add(new OptionParameter(parameter, ParameterScope.VSPHERESERVER, parameterValue, parameterInheritValue));
		}
		return vsphereOptionParameters;
	}


	@Override
	public void saveRepositoryOptionParameter(final Parameter parameter, final String stringValue) throws ParameterNotFoundException, IllegalParameterValueException {
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		// Empty strings are refused unless the parameter allows them; the value is then parsed by
		// data type before it reaches the shared update path.
		if (!parameter.isEmptyValueAllowed() && StringUtils.isEmpty(stringValue)) {
			throw new IllegalArgumentException("value argument cannot be null or empty string");
		}
		final ParameterValue parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);
		updateRepositoryParameterValue(parameter, parameterValue);
	}

	@Override
	public void saveDatabaseOptionParameter(final MonitoredDatabase database, final Parameter parameter, final String stringValue) throws ParameterNotFoundException, IllegalParameterValueException {
		if (database == null) {
			throw new IllegalArgumentException("Database argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (!parameter.isEmptyValueAllowed() && StringUtils.isEmpty(stringValue)) {
			throw new IllegalArgumentException("value argument cannot be null or empty string");
		}
		final Integer databaseId = database.getId();
		// Parsing comes after the emptiness check, so a parse failure is raised for non-empty
		// input only, or for an empty value the parameter allows.
		final ParameterValue parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);
		updateDatabaseParameterValue(databaseId, parameter, parameterValue);
	}

	@Override
	public void saveVsphereServerOptionParameter(final VSphereServer server, final Parameter parameter, final String stringValue) throws ParameterNotFoundException, IllegalParameterValueException {
		if (server == null) {
			throw new IllegalArgumentException("Server argument cannot be null");
		}
		if (parameter == null) {
			throw new IllegalArgumentException("parameter argument cannot be null");
		}
		if (!parameter.isEmptyValueAllowed() && StringUtils.isEmpty(stringValue)) {
			throw new IllegalArgumentException("value argument cannot be null or empty string");
		}
		final ParameterValue parameterValue = ParameterValue.createValue(parameter.getDataType(), stringValue);
		updateVsphereServerParameterValue(server.getId(), parameter, parameterValue);
	}

	/**
	 * Runs while the caller holds a cache lock, so listeners run inside that lock as well.
	 */
	private void notifyParameterChangeListeners(final ParameterScope scope, final Integer entityId, final Parameter parameter, final ParameterValue value) {
		synchronized (changeListeners) {
			for (ParameterChangeListener pcl : changeListeners) {
				try {
					switch (scope) {
						case REPOSITORY:
							pcl.onRepositoryParameterChange(parameter, value);
							break;
						case DATABASE:
							pcl.onDatabaseParameterChange(entityId, parameter, value);
							break;
						case VSPHERESERVER:
							pcl.onVsphereParameterChange(entityId, parameter, value);
							break;
						default:
					}
				} catch (Exception e) {
					LOGGER.warn("Error notifying parameter change listener [{}] of change to parameter [{}] with scope [{}]", pcl.getClass().getName(), parameter, scope, e);
				}
			}
		}
	}
	
	/**
	 * Marker stored in entity caches meaning "use the repository value";
	 * getParameterValueFromCache detects it by type and never returns it. The string passed to the
	 * constructor is only its placeholder value.
	 */
	private static class DeferredParameterValue extends ParameterValue {
		DeferredParameterValue() {
			super("DEFERRED TO REPO");
		}
	}
	
	@Override
	public void onRepositoryReady() {
		try {
			// Order matters: the plan-collection lists and the Deferred lookups read repository
			// values, so the repository cache is built first. An exception stops the later steps
			// and is only logged.
			buildRepositoryParameterCache();
			generatePgPlanCollectionGlobalDbList();
			generateMySqlPlanCollectionGlobalDbList();
			buildDatabaseParameterCache();
			buildVsphereParameterCache();
		} catch (Exception e) {
			LOGGER.error("Error occurred seeding parameter cache", e);
		}
	}
	
	private void buildRepositoryParameterCache() {
		try (AutoCloseableReentrantLock repo = repoCacheLock.lock()) {
			// Every repository parameter is first seeded with its default, so a parameter with no
			// stored row is never loaded from the DAO again.
			Parameter.getRepositoryParameters().forEach(parameter -> repositoryParameterValueCache.put(parameter, parameter.getDefaultValueObject()));
			List<ParameterNameValuePair> parms = parameterDao.getRepositoryParameterList();
			Parameter parameter = null;
			for (ParameterNameValuePair pnvp : parms) {
				try {
					// Rows with names that are no longer enum constants make valueOf throw
					// IllegalArgumentException and are skipped.
					parameter = Parameter.valueOf(pnvp.getName());
					final ParameterValue parameterValue =  ParameterValue.createValue(parameter.getDataType(), pnvp.getValue());
					repositoryParameterValueCache.put(parameter, parameterValue);
					persistedRepositoryParameters.add(parameter);
				} catch (IllegalArgumentException iae) {
					// does not exist in enum, so ignore
				} catch (IllegalParameterValueException e) {
					LOGGER.error("Error occurred reading parameter value [{}] from CONPRM table", parameter, e);
				}
			}
		}
	}

	private void buildDatabaseParameterCache() {
		try (AutoCloseableReentrantLock dbLock = dbCacheLock.lock()) {
			// Parameters cached for every database up front; a database whose command is START
			// gets all its supported non-cond-table parameters instead.
			final Set<Parameter> preloadedParameters = EnumSet.of(
				Parameter.CHARACTER_ENCODING,
				Parameter.CLEAN_DAYS_OF_DETAIL,
				Parameter.CLEAN_CONPT_ENABLED,
				Parameter.CLEAN_CONPT_HOURS_OF_DETAIL_LIMIT,
				Parameter.CLEAN_CONSS_ORPHANS_ENABLED,
				Parameter.CLEAN_CONST_BATCH_SIZE,
				Parameter.CLEAN_CONST_COMMIT_SIZE,
				Parameter.CLEAN_CONST_HOURS_OF_DETAIL_LIMIT,
				Parameter.CLEAN_DAYS_OF_TREND,
				Parameter.ENABLE_SQLSTATS,
				Parameter.IO_STATS_POLL_INTERVAL,
				Parameter.PLANPOLL_ENABLED,
				Parameter.PLAN_COLLECTION_ENABLED,
				Parameter.PLANPOLL_INTERVAL_MILLIS,
				Parameter.PLANPOLL_QUERY_SKIP_INTERVAL_MILLIS,
				Parameter.PROBLEM_ANALYSIS_ENABLED,
				Parameter.SQLTEXT_REAL_TIME_ENABLED,
				Parameter.STATS_DAY_SUM_EXTRA_DAYS,
				Parameter.TREND_HOURLY_DAYS,
				Parameter.TREND_REPAIR_END_DATE,
				Parameter.TREND_REPAIR_START_DATE,
				Parameter.VM_AUTO_LINK, 
				Parameter.ORACLE_IS_PDB,
				Parameter.ORACLE_IS_CDB,
				Parameter.ORACLE_CDB_DBID,
				Parameter.ORACLE_CDB_NAME
				);
			List<MonitoredDatabaseProperties> databases = repositoryDao.getMonitoredDatabases();
			List<EntitySpecificParameterNameValuePair> pnvps = parameterDao.getDatabaseParameters();
			Parameter parameter = null;
			for (MonitoredDatabaseProperties db : databases) {
				final Integer databaseId = db.getId();
				// If DB is being started, preload common values
				final DatabaseType databaseType = db.getDatabaseType();
				final DatabaseCommand command = db.getCommand();
				Parameter.getDatabaseParameters()
					.stream()
					.filter(p -> !p.isCondTableParameter())
					.filter(p -> p.isDatabaseTypeSupported(databaseType))
					.forEach(parm -> {
						// Seeds the cache with the Deferred marker for repository-level parameters
						// and the default for the rest, so stored rows below only need to
						// overwrite.
						if (DatabaseCommand.START.equals(command) || preloadedParameters.contains(parm)) {
							final ParameterValue pv;
							if (parm.isRepositoryParameter()) {
								pv = new DeferredParameterValue();
							} else {
								pv = parm.getDefaultValueObject();
							}
							cacheParameterValue(databaseParameterValueCache, databaseId.toString(), parm, pv);
						}
					});
				// Override w/ database specific values
				for (EntitySpecificParameterNameValuePair pnvp : pnvps) {
					try {
						final String entityId = pnvp.getEntityId();
						if (!databaseId.toString().equals(entityId)) {
							continue;
						}
						final String parameterName = pnvp.getName();
						final String stringValue = pnvp.getValue();
						parameter = Parameter.valueOf(parameterName);
						// Cond-table and unsupported rows are skipped before being recorded as
						// persisted.
						if (parameter.isCondTableParameter() || !parameter.isDatabaseTypeSupported(databaseType)) {
							continue;
						}
						// A stored value is cached only under the same START-or-preloaded rule as
						// the seeding; other values load lazily on first read.
						if (DatabaseCommand.START.equals(command) || preloadedParameters.contains(parameter)) {
							final String unescapedStringValue = unescapeStringValueParameter(parameter, stringValue);
							final ParameterValue pv = ParameterValue.createValue(parameter.getDataType(), unescapedStringValue);
							cacheParameterValue(databaseParameterValueCache, entityId, parameter, pv);
						}
						// Every matching stored row is marked persisted whether or not its value
						// was cached, so later resets delete the existing row.
						persistedDatabaseParameters.computeIfAbsent(databaseId, k -> EnumSet.noneOf(Parameter.class)).add(parameter);
					} catch (IllegalArgumentException iae) {
						// does not exist in enum, so ignore
					} catch (IllegalParameterValueException e) {
						LOGGER.error("Error occurred reading parameter value [{}] from CONDPRM table", parameter, e);
					}
				}
			}
		}
	}

	private void buildVsphereParameterCache() {
		try (AutoCloseableReentrantLock vsphereServerLock = vmCacheLock.lock()) {
			final List<EntitySpecificParameterNameValuePair> pnvps = parameterDao.getVsphereServerParameters();
			// Only servers with at least one stored row are seeded; each gets every vSphere
			// parameter as a default or Deferred marker, and a server with several rows is seeded
			// several times to the same result.
			pnvps.stream()
				.map(p -> p.getEntityId())
				.forEach(serverId -> {
					Parameter.getVsphereParameters()
						.forEach(parm -> {
							final ParameterValue pv;
							if (parm.isRepositoryParameter()) {
								pv = new DeferredParameterValue();
							} else {
								pv = parm.getDefaultValueObject();
							}
							cacheParameterValue(vsphereServerParameterValueCache, serverId, parm, pv);
						});
				});
			Parameter parameter = null;
			// Stored values then overwrite the seeded entries. Integer.valueOf on a non-numeric id
			// throws NumberFormatException, an IllegalArgumentException, so that row ends up in
			// the ignore branch.
			for (EntitySpecificParameterNameValuePair pnvp : pnvps) {
				try {
					final String entityId = pnvp.getEntityId();
					parameter = Parameter.valueOf(pnvp.getName());
					final ParameterValue pv = ParameterValue.createValue(parameter.getDataType(), pnvp.getValue());
					cacheParameterValue(vsphereServerParameterValueCache, entityId, parameter, pv);
					persistedVsphereParameters.computeIfAbsent(Integer.valueOf(entityId), k -> EnumSet.noneOf(Parameter.class)).add(parameter);
				} catch (IllegalArgumentException iae) {
					// does not exist in enum, so ignore
				} catch (IllegalParameterValueException e) {
					LOGGER.error("Error occurred reading parameter value [{}] from CONVPRM table", parameter, e);
				}
			}
		}
	}


	@Override
	public String trimParameterValueToMaxLength(final String value) {
		// Returns the string unchanged when it is 2000 characters or fewer.
		return value.substring(0, Math.min(MAX_STRING_PARAM_VALUE_LENGTH, value.length()));
	}

	@Override
	public Optional<String> validateParameterValue(final Parameter parameter, final String value) {
		// An empty string is either accepted outright or rejected, before any type check.
		if (value.isEmpty()) {
			if (parameter.isEmptyValueAllowed()) {
				return Optional.empty();
			} else {
				return Optional.of("Value cannot be empty.");
			}
		}
		final String[] customValues = parameter.getCustomValues();
		// A parameter with a fixed list of accepted values is checked only for membership; its
		// data type is not checked.
		if (customValues != null) {
			if (ArrayUtils.indexOf(value, customValues) != -1) {
				return Optional.empty();
			} else {
				return Optional.of("Value is not one of the accepted values.");
			}
		}
		final ParameterDataType type = parameter.getDataType();
		switch (type) {
			case INTEGER: {
				try {
					final Integer i = Integer.valueOf(value);
					final int minVal = parameter.getMinValue().intValue();
					final int maxVal = parameter.getMaxValue().intValue();
					// Bounds are inclusive. With min 1 and max 100, "100" passes, and "0" yields
					// "Value has to be in range from 1 to 100".
					if (i >= minVal && i <= maxVal) {
						return Optional.empty();
					} else {
						return Optional.of("Value has to be in range from " + minVal + " to " + maxVal);
					}
				} catch (NumberFormatException e) {
					return Optional.of("Value is not valid integer.");
				}
			}
			case LONG: {
				try {
					final Long l = Long.valueOf(value);
					final long minVal = parameter.getMinValue().longValue();
					final long maxVal = parameter.getMaxValue().longValue();
					if (l >= minVal && l <= maxVal) {
						return Optional.empty();
					} else {
						return Optional.of("Value has to be in range from " + minVal + " to " + maxVal);
					}
				} catch (NumberFormatException e) {
					return Optional.of("Value is not valid long.");
				}
			}
			case DOUBLE: {
				try {
					final Double d = Double.valueOf(value);
					// The bounds are used as doubles, so the message prints them as, for example,
					// "1.0" and "100.0".
					final double minVal = parameter.getMinValue();
					final double maxVal = parameter.getMaxValue();
					if (d < minVal || d > maxVal) {
						return Optional.of("Value has to be in range from " + minVal + " to " + maxVal);
					}
				} catch (NumberFormatException e) {
					return Optional.of("Value is not valid double.");
				}
				break;
			}
			case BOOLEAN: {
				// Accepts "true" or "false" in any letter case, such as "TRUE".
				if (!("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))) {
					return Optional.of("Value has to be either 'true' or 'false'");
				}
				break;
			}
			case DATE: {
				try {
					// SimpleDateFormat is lenient by default, and DateFormat.parse needs only a
					// leading match, so this checks the shape of the input rather than that every
					// field is in range.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					df.parse(value);
				} catch (ParseException e) {
					return Optional.of("Value is not valid date. Has to be in format yyyy-MM-dd HH:mm:ss");
				}
				break;
			}case STRING:
				return Optional.empty();
		}
		return Optional.empty();
	}

	@Override
	public Parameter checkParameterUpdate(final String paramName, final ParameterScope parameterScope) {
		String scopeName = "";
		// The scope label only builds error messages; a scope outside the three listed gives an
		// empty label.
		switch (parameterScope) {
			case REPOSITORY:
				scopeName = " System";
				break;
			case DATABASE:
				scopeName = " Database Instance";
				break;
			case VSPHERESERVER:
				scopeName = " vSphere Server";
				break;
			default:
				break;
		}
	
		Parameter parameter;
		try {
			// Checks run in a fixed order (known name, matching scope, not private, not
			// read-only), and each failure is a BAD_REQUEST DpaException naming the option.
			parameter = Parameter.valueOf(paramName);
		} catch (Exception e) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "The '" + scopeName + "' Option '" + paramName + "' is not valid.");
		}
	
		if (! isParameterScopeMatching(parameter, parameterScope)) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "The '" + paramName + "' is not valid '" + scopeName + "' Option.");
		}
	
		if (parameter.getVisibility() == ParameterVisibility.PRIVATE) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "The '" + scopeName + "' Option '" + paramName + "' is private and can't be updated.");
		}
	
		if (parameter.isReadOnly()) {
			throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, "The '" + scopeName + "' Option '" + paramName + "' is read only and can't be changed.");
		}
	
		return parameter;
	}
	
	@Override
	public void generatePgPlanCollectionGlobalDbList() {
		String filterValue = "";
		Set<String> databases = new HashSet<>();
		// Filter values other than "INCLUDE" or "EXCLUDE" leave the name set empty, so both keys
		// end up mapped to empty sets.
		filterValue = getRepositoryParameterValue(Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER).getValue();
		if ("INCLUDE".equals(filterValue) || "EXCLUDE".equals(filterValue)) {
				databases.addAll(StringUtils.splitStringIntoSet(getRepositoryParameterValue(Parameter.POSTGRESQL_PLAN_COLLECTION_DB_NAMES).getValue(), ","));		
		}
		// Both keys are reset before the chosen one is overwritten. Example: filter "EXCLUDE" with
		// names "a,b" gives false→{a,b} and true→{}.
		pgPlanCollectionGlobalDbList.put(false, Collections.emptySet());
		pgPlanCollectionGlobalDbList.put(true, Collections.emptySet());
		pgPlanCollectionGlobalDbList.put("INCLUDE".equals(filterValue), databases);
	}

	@Override
	public Map<Boolean, Set<String>> getPgPlanCollectionGlobalDbList() {
		// Returns the live map, not a copy, so callers see later regenerations.
		return pgPlanCollectionGlobalDbList;
	}
	
	@Override
	public void generateMySqlPlanCollectionGlobalDbList() {
		String filterValue = "";
		Set<String> databases = new HashSet<>();
		// Same construction as the PostgreSQL list, driven by the MySQL filter type and database
		// list parameters.
		filterValue = getRepositoryParameterValue(Parameter.MYSQL_PLANS_COLLECTION_FILTER_TYPE).getValue();
		if ("INCLUDE".equals(filterValue) || "EXCLUDE".equals(filterValue)) {
			databases.addAll(StringUtils.splitStringIntoSet(getRepositoryParameterValue(Parameter.MYSQL_PLANS_LIST_DATABASES).getValue(), ","));		
		}
		mySqlPlanCollectionGlobalDbList.put(false, Collections.emptySet());
		mySqlPlanCollectionGlobalDbList.put(true, Collections.emptySet());
		mySqlPlanCollectionGlobalDbList.put("INCLUDE".equals(filterValue), databases);
	}

	@Override
	public Map<Boolean, Set<String>> getMySqlPlanCollectionGlobalDbList() {
		return mySqlPlanCollectionGlobalDbList;
	}
	
	
	private boolean isParameterScopeMatching(final Parameter parameter, final ParameterScope parameterScope) {
		// A parameter flagged for several scopes matches each of them; the scope must be one the
		// parameter is flagged for.
		return (parameter.isRepositoryParameter() && parameterScope == ParameterScope.REPOSITORY)
				|| (parameter.isDatabaseParameter() && parameterScope == ParameterScope.DATABASE)
				|| (parameter.isVsphereParameter() && parameterScope == ParameterScope.VSPHERESERVER);
	}
	
	/**
	 * Remove HTML escaping from parameter if necessary.
	 */
	private ParameterValue unescapeStringParameterValue(final Parameter parameter, final ParameterValue parameterValue) {
		// Only TRACK_BACKUPS_FOR_DBS is unescaped; for example "a&amp;b" becomes "a&b", and any
		// other parameter or a null value is returned as is.
		if (parameter == Parameter.TRACK_BACKUPS_FOR_DBS && parameterValue != null && parameterValue.getValue() != null) {
			return new ParameterValue(HtmlUtils.htmlUnescape(parameterValue.getValue()));
		}
		return parameterValue;
	}
	
	/**
	 * Remove HTML escaping from parameter if necessary.
	 */
	private String unescapeStringValueParameter(final Parameter parameter, final String stringValue) {
		// Empty and null strings pass through unchanged, as does every parameter other than
		// TRACK_BACKUPS_FOR_DBS.
		if (parameter == Parameter.TRACK_BACKUPS_FOR_DBS && StringUtils.isNotEmpty(stringValue)) {
			return HtmlUtils.htmlUnescape(stringValue);
		}
		return stringValue;
	}
}
