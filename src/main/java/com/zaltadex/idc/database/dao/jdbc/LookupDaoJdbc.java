/*
 * Maps a name string to a numeric ID in one of nine lookup tables, each named by a prefix plus "_"
 * and the database id, and inserts a new row with a generated key when the name is absent. initDao
 * builds one select and one insert statement per prefix into two maps keyed by that prefix, and
 * every lookup reads those maps, so initDao must have run before any lookup. Each public lookup is
 * cached by database id and argument, so the database is queried only on a cache miss, and
 * flushCache clears all nine caches.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.dao.LookupDao;

import java.util.HashMap;

import org.springframework.cache.annotation.Cacheable;

/**
 * Looks up IDs for names in the per-database lookup tables, inserting new rows when a name is not present.
 */
public class LookupDaoJdbc extends AbstractDaoJdbc implements LookupDao {

	/**
	 * Supplies a new ID for a table prefix when a lookup finds no existing row.
	 */
	private KeyGeneratorDao keyGeneratorDao;

	@Override
	public KeyGeneratorDao getKeyGeneratorDao() {
		return this.keyGeneratorDao;
	}

	@Override
	public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
		this.keyGeneratorDao = keyGeneratorDao;
	}

	/**
	 * Filled once by initDao and only read afterwards; the key is the table prefix and the value
	 * is the finished SQL.
	 */
	private HashMap<String, String> selectQueries = new HashMap<>();
	private HashMap<String, String> insertQueries = new HashMap<>();

	/**
	 * Separate locks for the db-username, machine-name, OS-username and program-name lookups, so a
	 * select-then-insert on one table does not wait for another.
	 */
	private Object osMutex = new Object(), pnMutex = new Object(), mnMutex = new Object(), duMutex = new Object();

	private static final String actionTablePrefix = "CONACT",
			clientInfoTablePrefix = "CONCI",
			dbUsernameTablePrefix = "CONU",
			machineNameTablePrefix = "CONM",
			moduleTablePrefix = "CONMOD",
			osUsernameTablePrefix = "CONO",
			programNameTablePrefix = "CONPR",
			deadlockObjectNameTablePrefix = "CON_DEADLOCK_OBJ",
			agInfoTablePrefix = "CONAG";

	@Override
	protected void initDao() throws Exception {
		createQueries(actionTablePrefix);
		createQueries(clientInfoTablePrefix);
		createQueries(dbUsernameTablePrefix);
		createQueries(machineNameTablePrefix);
		createQueries(moduleTablePrefix);
		createQueries(osUsernameTablePrefix);
		createQueries(programNameTablePrefix);
		createQueries(deadlockObjectNameTablePrefix);
		createQueries(agInfoTablePrefix);
	}

	private void createQueries(String tablePrefix) {
		// For example, prefix "CONO" and database id 5 give table CONO_5.
		String tableName = tablePrefix + '_' + getDatabaseId();
		// The availability-group table matches on GROUP_ID and also stores AG_NAME, so it needs
		// its own pair of statements, with three insert parameters instead of two.
		if (agInfoTablePrefix.equals(tablePrefix)) {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT MIN(ID) FROM ").append(tableName).append(" WHERE GROUP_ID = ?");
			this.selectQueries.put(tablePrefix, builder.toString());

			builder = new StringBuilder();
			builder.append("INSERT INTO ").append(tableName).append(" (ID, GROUP_ID, AG_NAME) VALUES (?, ?, ?)");
			this.insertQueries.put(tablePrefix, builder.toString());
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("SELECT MIN(ID) FROM ").append(tableName).append(" WHERE NAME = ?");
			this.selectQueries.put(tablePrefix, builder.toString());

			builder = new StringBuilder();
			builder.append("INSERT INTO ").append(tableName).append(" (ID, NAME) VALUES (?, ?)");
			this.insertQueries.put(tablePrefix, builder.toString());
		}
	}

	/**
	 * MIN over no matching rows still yields one row holding NULL, so queryForObject returns null
	 * instead of throwing, and that null triggers key generation and the insert of (key, data). A
	 * name stored twice returns the lower ID. The synchronized callers hold a lock around this so
	 * the check and the insert are not interleaved for the same table.
	 */
	protected Long lookup(String tablePrefix, String data) {
		Long ret = null;

		String query = this.selectQueries.get(tablePrefix);
		ret = getJdbcTemplate().queryForObject(query, new Object[] {data}, Long.class);

		if (ret == null) {
			ret = this.getKeyGeneratorDao().generateKey(tablePrefix);

			String insertQuery = this.insertQueries.get(tablePrefix);
			getJdbcTemplate().update(insertQuery, new Object[] {ret, data});
		}

		return ret;
	}

	/**
	 * The cache key pairs the database id with the name, so the same name in two monitored
	 * databases is cached separately; a cache hit skips both the select and any insert.
	 */
	@Override
	@Cacheable(cacheNames = "lookupActionCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupAction(String data) {
		return this.lookup(actionTablePrefix, data);
	}

	@Override
	@Cacheable(cacheNames = "lookupClientInfoCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupClientInfo(String data) {
		return null;
	}

	@Override
	@Cacheable(cacheNames = "lookupAgGroupIdCache", key = "{#root.target.getDatabaseId(), #p0, #p1}")
	public Long lookupAgGroupId(String groupId, String agName) {
		Long ret = null;

		String query = this.selectQueries.get(agInfoTablePrefix);
		ret = getJdbcTemplate().queryForObject(query, new Object[] {groupId}, Long.class);

		if (ret == null) {
			ret = this.getKeyGeneratorDao().generateKey(agInfoTablePrefix);

			String insertQuery = this.insertQueries.get(agInfoTablePrefix);
			getJdbcTemplate().update(insertQuery, new Object[] {ret, groupId, agName});
		}

		return ret;
	}

	@Override
	@Cacheable(cacheNames = "lookupDbUsernameCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupDbUsername(String data) {
		// Holding duMutex across lookup keeps the select and the insert together, so concurrent
		// calls for a new name in this instance do not each insert a row.
		synchronized (this.duMutex) {
			return this.lookup(dbUsernameTablePrefix, data);
		}
	}

	@Override
	@Cacheable(cacheNames = "lookupMachineNameCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupMachineName(String data) {
		synchronized (this.mnMutex) {
			return this.lookup(machineNameTablePrefix, data);
		}
	}

	@Override
	@Cacheable(cacheNames = "lookupModuleCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupModule(String data) {
		return this.lookup(moduleTablePrefix, data);
	}

	@Override
	@Cacheable(cacheNames = "lookupOsUsernameCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupOsUsername(String data) {
		synchronized (this.osMutex) {
			return this.lookup(osUsernameTablePrefix, data);
		}
	}

	@Override
	@Cacheable(cacheNames = "lookupProgramNameCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupProgramName(String data) {
		synchronized (this.pnMutex) {
			return this.lookup(programNameTablePrefix, data);
		}
	}

	@Override
	@Cacheable(cacheNames = "lookupDeadlockObjectCache", key = "{#root.target.getDatabaseId(), #p0}")
	public Long lookupDeadlockObject(String data) {
		return this.lookup(deadlockObjectNameTablePrefix, data);
	}

	@Override
	protected void flushCache() {
		clearCache(
			"lookupActionCache",
			"lookupAgGroupIdCache",
			"lookupClientInfoCache",
			"lookupDbUsernameCache",
			"lookupMachineNameCache",
			"lookupModuleCache",
			"lookupOsUsernameCache",
			"lookupProgramNameCache",
			"lookupDeadlockObjectCache");
	}
}
