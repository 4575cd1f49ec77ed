/*
 * Hands out numeric keys per table prefix from a database table of counters. One UPDATE reserves a
 * block of grabSize values, and the rest of the block is served from in-memory maps. initDao must
 * run first, since it checks the table and column settings and builds every statement from them.
 * generateKey is synchronized, so the two caches and lastJdbcUrl are only read or changed under
 * the instance lock. When a prefix has no counter row, one is seeded from the highest value among
 * older rows keyed "PREFIX-…", and those rows are deleted first.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class KeyGeneratorDaoJdbc extends AbstractDaoJdbc implements KeyGeneratorDao {
	
	private String updateSQL;
	private String updateSQLSqlServer;
	private String selectSQL;
	private String insertSQL;
	private String deleteSQL;
	private String hwaterSQL;
	/**
	 * Default block size; with 1, every call goes to the database because the cache condition in
	 * generateKey never holds.
	 */
	private int grabSize = 1;
	private String tableName;
	private String keyColumn;
	private String valueColumn;
	private String keySuffix ="-GLOBAL-SEQ";
	private static final String DEFAULT_KEY_SUFFIX =  "-GLOBAL-SEQ";
	/**
	 * Last key handed out per prefix; maxValues holds the counter value read back after that
	 * prefix's reservation. Both are keyed by the raw prefix, not the suffixed row key.
	 */
	private HashMap<String, Long> lastValues = new HashMap<String, Long>();
	private HashMap<String, Long> maxValues = new HashMap<String, Long>();
	private boolean clearCacheIfNecessary = true;
	private String lastJdbcUrl = null;
	/**
	 * Keys are upper-cased full row keys including the suffix. generateKey looks up the key as
	 * built, so an entry applies only when the prefix and suffix are already upper case.
	 */
	private Map<String, Integer> customGrabSizeMap = new HashMap<>();
	
	// flag to tell bean whether to initialize grabSizeMap in initDao or not.
	private boolean initializeGrabSizeMap;
	/**
	 * True only when parsing the system property produced at least one entry.
	 */
	private boolean isCustomGrabSizeConfigured;
	
	@Override
	protected void initDao() throws Exception {
		if (this.tableName == null) throw new IllegalArgumentException("tableName is required!");
		if (this.keyColumn == null) throw new IllegalArgumentException("keyColumn is required!");		
		if (this.valueColumn == null) throw new IllegalArgumentException("valueColumn is required!");
		
		// Table and column names are concatenated into the SQL, while the increment and key values
		// are bound as parameters.
		this.updateSQL = "UPDATE " + this.tableName + " SET " + this.valueColumn + " = " + this.valueColumn + " + ? "
				+ " WHERE " + this.keyColumn + " = ?";
		
		// The SQL Server form casts the counter to BIGINT before adding the increment.
		this.updateSQLSqlServer = "UPDATE " + this.tableName + " SET " + this.valueColumn + " = " + "cast(" + this.valueColumn + " as BIGINT) + ? "
                + " WHERE " + this.keyColumn + " = ?";
		
		this.selectSQL = "SELECT " + this.valueColumn + " FROM " + this.tableName + " WHERE " + this.keyColumn + " = ?";
		this.insertSQL = "INSERT INTO " + this.tableName + " (" + this.keyColumn + ", " + this.valueColumn + ") VALUES ( ?, ? ) ";
		// Matches case-insensitively by upper-casing the stored key; callers pass an upper-cased
		// "PREFIX-%" pattern.
		this.hwaterSQL = "SELECT " + this.valueColumn + " FROM " + this.tableName + " WHERE UPPER(" + this.keyColumn + ") LIKE ?";
		this.deleteSQL = "DELETE FROM " + this.tableName + " WHERE UPPER(" + this.keyColumn + ") LIKE ?";
		
		if (initializeGrabSizeMap) {
			initializeCustomGrabSizeMap();
		}

		logger.info("Default value for KeyGeneratorDaoJdbc.grabSize: [{}]", grabSize);
	}

	/**
	 * The first call only records the URL. After that, a change of target URL clears both caches,
	 * so a block reserved in one database is never served against another. Data sources other than
	 * RepositoryDataSource are never tracked.
	 */
	private void clearCacheIfNecessary() {
		if (this.isClearCacheIfNecessary()) {
			DataSource ds = this.getDataSource();
			if (ds instanceof RepositoryDataSource) {
				RepositoryDataSource rds = (RepositoryDataSource) ds;
				String targetJdbcUrl = rds.getTargetJdbcUrl();
				if (this.lastJdbcUrl != null && !this.lastJdbcUrl.equals(targetJdbcUrl)) {
					logger.debug("Clearing cached keys");
					this.lastValues.clear();
					this.maxValues.clear();
				}
				this.lastJdbcUrl = targetJdbcUrl;
			}
		}
	}
	
	@Override
	public synchronized Long generateKey(String tablePrefix) {
		logger.trace("Entered in KeyGeneratorDaoJdbc.generateKey(..) method.. tablePrefix = {} ", tablePrefix);
		this.clearCacheIfNecessary();
		String tHKey = tablePrefix + keySuffix;
		Long result;
		Long lastValue = this.lastValues.get(tablePrefix);
		Long maxValue = this.maxValues.get(tablePrefix);
        if (lastValue != null) {
			// The table is already in cache!
			// This is the most efficient grab, as it gets it out of cache and doesn't need to go back to the database to get the value,
			// or generate a value from it.

			result = ++lastValue;

		} else {
			
           /* Try to update the high watermark */
			int grabSize = this.grabSize;
			// A custom size replaces the default only for this reservation; cached keys are
			// unaffected.
			if(isCustomGrabSizeConfigured && customGrabSizeMap.get(tHKey) != null)
			{
				grabSize = customGrabSizeMap.get(tHKey);
			}

			logger.trace("Inside KeyGeneratorDaoJdbc.generateKey(..) for updating seq.. tablePrefix = {}, grabSize = {} ", tablePrefix, grabSize);

			int count = 0;
			// A cache miss requires the data source to be a RepositoryDataSource, or this cast
			// throws.
			DatabaseType dbType = ((RepositoryDataSource) this.getDataSource()).getDatabaseType();


			if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI)
			{
				count = getJdbcTemplate().update(updateSQLSqlServer, new Object[]{grabSize, tHKey});
			}
			else
			{
				count = getJdbcTemplate().update(updateSQL, new Object[]{grabSize, tHKey});
			}

			logger.trace("Inside KeyGeneratorDaoJdbc.generateKey(..)... tablePrefix = {}, count = {} ", tablePrefix, count);
			
			// A zero update count means no row exists for the suffixed key.
			if (count == 0) {
				
				/* Insert the new tHKey into the table */
				String legacySequenceMatcher = tablePrefix.toUpperCase() + "-%";
				// Unparseable values are skipped, and no matching rows gives 0. The inserted
				// counter is then that maximum plus grabSize plus 1. With an old row holding 40
				// and grabSize 10, 51 is inserted, the read-back gives 51, and the first key is
				// 41.
				final Long lastValueInserted = getJdbcTemplate().query(hwaterSQL, new Object[]{legacySequenceMatcher}, new ResultSetExtractor<Long>() {
					@Override
					public Long extractData(ResultSet rs) throws SQLException {
						long maxValue = 0;
						
						while (rs.next()) {
							try {
								maxValue = Math.max(Long.parseLong(rs.getString(1)), maxValue);
							} catch (NumberFormatException e) {
								continue;
							}
						}
						
						return maxValue;
					}					
				}) + grabSize + 1;

				logger.trace("Inside KeyGeneratorDaoJdbc.generateKey(..) method. seq row not found.: tablePrefix = {}", tablePrefix);

				// remove any old legacy sequence rows matching the table prefix
				try {
					// A failed delete is only logged, and the insert still runs; a failed insert
					// propagates to the caller.
					getJdbcTemplate().update(deleteSQL, legacySequenceMatcher);
				} catch (DataAccessException dae) {
					logger.debug("Failed to delete legacy sequences matching '{}' due to: {}", legacySequenceMatcher, dae);
				}
					
				
				// Try the insert
				getJdbcTemplate().update(insertSQL, new Object[]{tHKey, lastValueInserted});
				
				logger.trace("Inside KeyGeneratorDaoJdbc.generateKey(..) method.. seq row inserted: tablePrefix = {}", tablePrefix);

			}

			// The read-back value is the top of the reserved block, whichever branch was taken.
			maxValue = SpringJdbcUtils.queryForLong(getJdbcTemplate(), this.selectSQL, new Object[] { tHKey });
			result = maxValue - grabSize;
        }

        // save off the cached values for the next call, only if it doesnt use up all the values we retrieved
        if (result < maxValue - 1) {
			// Caches only while at least one more key below maxValue - 1 remains, so the last key
			// of a block clears the entry.
			this.lastValues.put(tablePrefix, result);
			this.maxValues.put(tablePrefix, maxValue);
		} else {
			this.lastValues.remove(tablePrefix);
			this.maxValues.remove(tablePrefix);
		}

		logger.trace("End of KeyGeneratorDaoJdbc.generateKey(..) method.. tablePrefix = {} ", tablePrefix);
		return result;
	}

	/**
	 * Parses a property such as "{ORDERS-GLOBAL-SEQ=50;ITEMS-GLOBAL-SEQ=5}" by dropping braces,
	 * splitting on ';' then '=', and upper-casing keys. Pairs that lack exactly one '=' or have a
	 * non-positive size are skipped. Non-numeric sizes are logged. If the property is absent, the
	 * map stays empty and custom sizes stay off.
	 */
	private void initializeCustomGrabSizeMap() {

		String customGrabSizeValues = System.getProperty("com.zaltadex.idc.keyGeneratorDao.grabSize.customValues");
		if (customGrabSizeValues != null) {
			customGrabSizeValues = customGrabSizeValues.trim().replace("{", "").replace("}", "");
			Arrays.stream(customGrabSizeValues.split(";")).forEach(keyValuePair -> {
				String[] keyValuePairArr = keyValuePair.split("=");
				int grabSize;
				try {
					if (keyValuePairArr.length == 2) {
						String tH = keyValuePairArr[0].trim().toUpperCase();
						grabSize = Integer.parseInt(keyValuePairArr[1].trim());
						if (grabSize > 0) {
							customGrabSizeMap.put(tH, grabSize);
						}
					}
				} catch (Exception e) {
					logger.error("Exception occurred while parsing custom grab size value for keyValuePair : [{}] , Exception : [{}]", keyValuePairArr, e);
				}
			});
			isCustomGrabSizeConfigured = !customGrabSizeMap.isEmpty();
		}
		logger.info("Custom grab size values: SysProp value = [{}], CustomGrabSizeMap = [{}]", customGrabSizeValues, customGrabSizeMap);
	}

	public int getGrabSize() {
		return grabSize;
	}

	/**
	 * Not validated, and it is used for every key without a custom entry.
	 */
	public void setGrabSize(int grabSize) {
		this.grabSize = grabSize;
	}

	public String getKeyColumn() {
		return keyColumn;
	}

	public void setKeyColumn(String keyColumn) {
		this.keyColumn = keyColumn;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getValueColumn() {
		return valueColumn;
	}

	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}

	public String getKeySuffix() {
		return keySuffix;
	}

	/**
	 * Changing the suffix changes every counter row key and which custom grab sizes match.
	 */
	public void setKeySuffix(String keySuffix) {
		this.keySuffix = keySuffix;
	}

	public boolean isClearCacheIfNecessary() {
		return clearCacheIfNecessary;
	}

	public void setClearCacheIfNecessary(boolean clearCacheIfNecessary) {
		this.clearCacheIfNecessary = clearCacheIfNecessary;
	}

	public boolean isInitializeGrabSizeMap() {
		return initializeGrabSizeMap;
	}

	/**
	 * Only takes effect if set before initDao runs.
	 */
	public void setInitializeGrabSizeMap(boolean initializeGrabSizeMap) {
		this.initializeGrabSizeMap = initializeGrabSizeMap;
	}
}
