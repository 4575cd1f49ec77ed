/*
 * Serves SQL-statement data for monitored databases, such as names, text, properties, statistics,
 * examples and dashboard lists, mostly by delegating to the DAO. Text lookups check a shared cache
 * keyed by database id and hash first, send the misses to the DAO in one call, and fill any gaps
 * with empty text objects so that callers get an entry for each requested hash. Renaming runs
 * permission and name validation, writes through the DAO, then tells the registered name-change
 * listeners while holding a lock on their list. Dashboard queries fetch rows, attach their text
 * and keep only rows that have text, up to a row limit. Collaborators are injected by setters and
 * are dereferenced without null checks, so they must be set before use.
 */
package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.idc.database.service.sqlexample.SQLExample;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.core.validation.ValidationManager;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.demo.exception.DemoModeException;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.dao.SqlStatementDao;
import com.zaltadex.iwc.sqlstatement.exceptions.SQLNamingException;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.utils.sql.SQLFormatter;
import com.telletix.dpa.rest.HttpStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.validation.Errors;

public class SqlStatementServiceImpl extends AbstractRepositoryService implements SqlStatementService
{
	private SQLTextCache sqlTextCache;
	private SqlStatementDao sqlDao;
	private ValidationManager validationManager;
	private SQLFormatter sqlFormatter;
	private IgniteParameterService parameterService;
	/**
	 * Key of the context parameter that carries the rejected name when a duplicate-name exception
	 * is thrown.
	 */
	private static final String SQL_NAME = "sqlName";

	/**
	 * A list of classes interested in SQL Name change events.
	 */
	private final List<SqlNameChangeListener> sqlNameChangeListeners = new ArrayList<>();

	@Override
	public void setIgniteParameterService(IgniteParameterService igniteParameterService)
	{
		this.parameterService = igniteParameterService;
	}

	public void setSqlFormatter(SQLFormatter formatter)
	{
		this.sqlFormatter = formatter;
	}

	public SQLFormatter getSqlFormatter()
	{
		return sqlFormatter;
	}

	public void setSqlStatementDao(SqlStatementDao sqlStatementDao)
	{
		this.sqlDao = sqlStatementDao;
	}

	public void setSqlTextCache(SQLTextCache sqlTextCache)
	{
		this.sqlTextCache = sqlTextCache;
	}

	public void setValidationManager(ValidationManager validationManager)
	{
		this.validationManager = validationManager;
	}

	/**
	 * Sets the list of classes interested in listening to SQL name change events.
	 * @param sqlNameChangeListeners list of SqlNameChangeListener objects.
	 */
	public void setSqlNameChangeListeners(List<SqlNameChangeListener> sqlNameChangeListeners)
	{
		// Each listener goes through addSqlNameChangeListener, so duplicates are skipped and the
		// lock is taken; listeners already registered stay registered rather than being replaced.
		for (SqlNameChangeListener listener : sqlNameChangeListeners) addSqlNameChangeListener(listener);
	}

	/**
	 * Adds a class to the list of classes interested in SQL Name change events.
	 * @param listener SqlNameChangeListener object.
	 */
	@Override
	public void addSqlNameChangeListener(SqlNameChangeListener listener)
	{
		synchronized (sqlNameChangeListeners)
		{
			// contains uses equals, so a listener added twice is kept and notified only once.
			if (!sqlNameChangeListeners.contains(listener))
				sqlNameChangeListeners.add(listener);
		}
	}

	/**
	 * Remove a class from the list of classes interested in SQL Name change events.
	 * @param listener SqlNameChangeListener object.
	 */
	@Override
	public void removeSqlNameChangeListener(SqlNameChangeListener listener)
	{
		synchronized (sqlNameChangeListeners)
		{
			sqlNameChangeListeners.remove(listener);
		}
	}

	/**
	 * Notify listeners of a SQL Name change event.
	 * @param sqlHash hexadecimal identifier of the modified SQL.
	 * @param sqlName user-defined name of the SQL statement.
	 */
	private void notifySqlNameChangeListeners(String sqlHash, String sqlName)
	{
		// Holding the same lock as add and remove keeps other threads from changing the list while
		// it is being iterated.
		synchronized (sqlNameChangeListeners)
		{
			for (SqlNameChangeListener listener : sqlNameChangeListeners)
			{
				try
				{
					listener.sqlNameChanged(sqlHash, sqlName);
				}
				catch (Exception e)
				{
					// A failing listener is only logged, so the remaining listeners are still
					// notified and the rename itself is not undone.
					logger.warn("Error notifying SqlNameChangeListener [{}]", listener.getClass().getName(), e);
				}
			}
		}
	}

	@Override
	public void setSQLProperties(MonitoredDatabase mdb, SQLProperties sqlProperties) throws SQLNamingException
	{
		// Boolean.valueOf gives false for a missing property or any value other than "true"
		// (case-insensitive), so demo mode blocks edits only when explicitly enabled.
		boolean demoMode = Boolean.valueOf(System.getProperty("com.zaltadex.ignite.demoMode"));
		if (demoMode)
		{
			throw new DemoModeException();
		}
		else
		{
			// Both checks can throw before anything is written, so a rejected request leaves
			// stored properties untouched.
			validateDatabasePermissions(mdb, false, "Set SQL Properties");
			validateSqlProperties(sqlProperties);
			// Nothing is written when the properties report no change, and listeners are told only
			// when the name itself changed, not for description-only edits.
			if (sqlProperties.getPropertiesChanged())
			{
				sqlDao.setSQLProperties(sqlProperties.getHash(), sqlProperties.getName(), sqlProperties.getDescription());
				if (sqlProperties.getNameChanged())
				{
					logger.info("SQL query name [dbID={}, dbName={}, sqlHash={}] has been changed: '{}'", mdb.getId(), mdb.getName(), sqlProperties.getHash(), sqlProperties.getName());
					this.notifySqlNameChangeListeners(sqlProperties.getHash(), sqlProperties.getName());
				}
			}
		}
	}

	private void validateSqlProperties(SQLProperties sqlProperties) throws SQLNamingException 
	{
		String name = sqlProperties.getName();
		// A null or empty name skips both format validation and the duplicate check, so clearing a
		// name is always accepted here.
		if (!StringUtils.isEmpty(name))
		{
			Errors errors = validationManager.validateObject(sqlProperties, "sqlProps");
			if (errors.getErrorCount() > 0)
			{
				// Only the global error code is used: three known codes map to specific exception
				// codes, and any other code falls to the single-byte invalid-name case.
				String globalErrorCode = errors.getGlobalError().getCode();
				switch (globalErrorCode)
				{
					case "sql.cannot.be.named":
						throw new SQLNamingException(ExceptionCode.SQL_CANNOT_BE_RENAMED);
					case "sql.name.no.alpha.characters":
						throw new SQLNamingException(ExceptionCode.NO_ALPHA_SQL_NAME);
					case "sql.name.invalid.characters.double.byte":
						throw new SQLNamingException(ExceptionCode.INVALID_SQL_NAME_DOUBLE_BYTE);
					default:
						throw new SQLNamingException(ExceptionCode.INVALID_SQL_NAME_SINGLE_BYTE);
				}
			}
			// The duplicate check runs only after the format passes; a clash is reported with HTTP
			// CONFLICT and the offending name attached as context.
			if ( sqlDao.isSQLNameInUse(name, sqlProperties.getHash())) 
			{
				throw new SQLNamingException(ExceptionCode.DUPLICATE_SQL_NAME, HttpStatus.CONFLICT)
					.addContextInfo(new DpaContextParameter(SQL_NAME, ParameterType.STRING, name));
			}
				
		}
	}

	@Override
	public String getSQLName(MonitoredDatabase mdb, String hash, boolean displaySQLId)
	{
		if (StringUtils.isEmpty(hash))
		{
			throw new IllegalArgumentException("Hash cannot be null or zero-length");
		}
		// Resolution order is stored name, then SQL id when both the caller and the database allow
		// it, then the hash itself; e.g. no stored name with displaySQLId false returns the hash
		// unchanged.
		String name = sqlDao.getSQLName(hash);
		if (name == null && displaySQLId && mdb.getDisplaySqlId())
		{
			name = getSQLId(mdb, hash);
		}
		// NOTE -- if name is still null at this point -- we always return hash
		return name != null ? name : hash;
	}

	@Override
	public String[] getSQLNames(MonitoredDatabase mdb, String[] hashes, boolean displaySQLId)
	{
		return sqlDao.getSQLNames(mdb, hashes, displaySQLId);
	}

	// Get the SQLText for any one of the provided MDB object.
	@Override
	public SQLText getSQLText(MonitoredDatabase[] mdbs, String hash)
	{
		if (StringUtils.isEmpty(hash))
		{
			throw new IllegalArgumentException("Hash cannot be null or zero-length");
		}
		// Databases are tried in array order and the first non-empty text wins; empty placeholders
		// are skipped, and an empty array or no match returns null.
		for (MonitoredDatabase mdb : mdbs)
		{
			SQLText sqlText = this.getSQLText(mdb, hash);
			if (sqlText != null && !sqlText.isEmpty())
			{
				return sqlText;
			}
		}
		return null;
	}

	@Override
	public SQLText getSQLText(MonitoredDatabase mdb, String hash)
	{
		if (StringUtils.isEmpty(hash))
		{
			throw new IllegalArgumentException("Hash cannot be null or zero-length");
		}
		// Reuses the array path, which substitutes empty placeholders for misses, so texts[0] is
		// normally an empty object rather than null.
		SQLText[] texts = this.getSQLText(mdb, new String[] { hash });
		if (ArrayUtils.isEmpty(texts))
		{
			return null;
		}
		return texts[0];
	}

	@Override
	public String getSQLId(MonitoredDatabase mdb, String hash)
	{
		return sqlDao.getSQLId(mdb, hash);
	}

	@Override
	public SQLText[] getSQLText(MonitoredDatabase[] mdbs, String[] hashes)
	{
		if (hashes == null)
		{
			throw new IllegalArgumentException("Hashes array cannot be null");
		}
		if (mdbs == null || mdbs.length == 0)
		{
			throw new IllegalArgumentException("Databases array cannot be null or empty");
		}
		// A mutable copy of the hashes shrinks as each database resolves some, so later databases
		// are queried only for those still missing; e.g. for [a, b], if the first database finds
		// a, the second is asked only for b.
		List<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(hashes));
		Map<String, SQLText> textMap = new HashMap<String, SQLText>();
		for (MonitoredDatabase mdb : mdbs)
		{
			if (!list.isEmpty())
			{
				// Skipped once every hash is resolved, so no further database is queried.
				Map<String, SQLText> map = this.getSQLTextMap(mdb, list.toArray(new String[list.size()]));
				// Remove any that we found in the current database from the list.
				for (Map.Entry<String, SQLText> entry : map.entrySet())
				{
					String hash = entry.getKey();
					SQLText text = entry.getValue();
					if (text != null)
					{
						textMap.put(hash, text);
						list.remove(hash);
					}
				}
			}
		}
		// Results follow the input order; a hash found nowhere gets an empty text object built for
		// the first database.
		SQLText[] texts = new SQLText[hashes.length];
		for (int i = 0; i < hashes.length; i++)
		{
			String hash = hashes[i];
			SQLText text = textMap.get(hash);
			if (text == null)
			{
				// create a blank one...
				text = this.getEmptyTextObject(mdbs[0], hash);
			}
			texts[i] = text;
		}
		return texts;
	}

	@Override
	public Map<String, SQLText> getSQLTextAsMap(MonitoredDatabase mdb, String[] hashes)
	{
		if (hashes == null)
		{
			throw new IllegalArgumentException("Hashes array cannot be null");
		}
		// Permission is checked before any cache or DAO access.
		validateDatabasePermissions(mdb, false, "Get SQL Text");
		Map<String, SQLText> textMap = this.getSQLTextMap(mdb, hashes);
		// add any that we couldn't find.
		for (String hash : hashes)
		{
			// computeIfAbsent also replaces a null value, so DAO entries that came back null, and
			// empty hashes that getSQLTextMap skipped, each end up as an empty placeholder.
			textMap.computeIfAbsent(hash, key -> this.getEmptyTextObject(mdb, key));
		}
		return textMap;
	}

	@Override
	public SQLText[] getSQLText(MonitoredDatabase mdb, String[] hashes)
	{
		Map<String, SQLText> textMap = getSQLTextAsMap(mdb, hashes);
		// Put the data into an array in the same index order as the hashes array.
		SQLText[] texts = new SQLText[hashes.length];
		// Indexing by the input array keeps positions aligned with the hashes, and a repeated hash
		// gets the same text object at each of its positions.
		for (int i = 0; i < hashes.length; i++)
		{
			String hash = hashes[i];
			SQLText text = textMap.get(hash);
			texts[i] = text;
		}
		return texts;
	}

	private Map<String, SQLText> getSQLTextMap(MonitoredDatabase mdb, String[] hashes)
	{
		Map<String, SQLText> textMap = new HashMap<String, SQLText>();
		final Integer mdbID = mdb.getId();
		// first check the cache to see if we have copies
		List<String> retrieveList = new ArrayList<String>();
		for (String sqlhash : hashes)
		{
			if (!StringUtils.isEmpty(sqlhash))
			{
				// On Oracle the hash "0" never touches the cache or the DAO and gets a fixed text
				// object; on other database types "0" is looked up like any other hash.
				if ("0".equals(sqlhash) && mdb.getDatabaseType() == DatabaseType.ORACLE)
				{
					// "0" is used for DDL and/or commits on oracle.
					textMap.put(sqlhash, SQLText.createOracleDDLorCommitsSQLText(mdbID));
				}
				else
				{
					SQLText text = this.sqlTextCache.getSQLText(mdbID, sqlhash);
					if (text != null)
					{
						textMap.put(sqlhash, text);
					}
					else
					{
						// not in the cache - there will be some we have to look up in the DB.
						retrieveList.add(sqlhash);
					}
				}
			}
		}
		if (!retrieveList.isEmpty())
		{
			// All cache misses go to the DAO in one call; hashes the DAO does not return stay
			// absent here and are filled in by the callers.
			Map<String, SQLText> dbTextMap = this.sqlDao.getSQLText(mdb, retrieveList);
			for (String sqlhash : dbTextMap.keySet())
			{
				SQLText text = dbTextMap.get(sqlhash);
				if (text != null)
				{
					// Only non-null texts are cached and given the formatter; a null value is
					// still put into the map under its hash.
					this.sqlTextCache.addSQLText(text);
					text.setSQLFormatter(sqlFormatter);
				}
				textMap.put(sqlhash, text);
			}
		}
		return textMap;
	}

	/**
	 * @param mdb -- database to create the empty text object for.
	 * @param hash -- the hash that we were seeking SQLText for.
	 * @return -- an empty (non-null) sql text object for this hash.
	 */
	private SQLText getEmptyTextObject(MonitoredDatabase mdb, String hash)
	{
		return SQLText.createEmptySQLText(hash, mdb.getId(), mdb.getDatabaseType());
	}

	@Override
	public SQLStatistics getSQLStatistics(MonitoredDatabase mdb, String hash, long startTime, long endTime)
	{
		validateDatabasePermissions(mdb, false, "Get SQL Statistics");
		SQLStatistics stats = sqlDao.getSQLStatistics(mdb, hash, startTime, endTime);
		return stats;
	}

	@Override
	public SQLProperties getSQLProperties(MonitoredDatabase[] mdbs, String sqlHash)
	{
		// An empty array returns null; a non-empty one is tried in order, and the first database
		// with non-empty text supplies both the properties and the text.
		if (mdbs.length == 0)
		{
			return null;
		}
		for (MonitoredDatabase mdb : mdbs)
		{
			SQLText text = this.getSQLText(mdb, sqlHash);
			if (text != null && !text.isEmpty())
			{
				SQLProperties props = this.sqlDao.getSQLProperties(mdb, sqlHash);
				props.setSQLText(text);
				return props;
			}
		}
		// -- if we get here we don't have any text. Just return any properties we have..
		return this.getSQLProperties(mdbs[0], sqlHash);
	}

	@Override
	public SQLProperties getSQLProperties(MonitoredDatabase mdb, String sqlHash)
	{
		return getSQLProperties(mdb, sqlHash, true); // default is to fetch SQLText
	}

	@Override
	public SQLProperties getSQLProperties(MonitoredDatabase mdb, String sqlHash, boolean fetchSQLText)
	{
		validateDatabasePermissions(mdb, false, "Get SQL Properties");
		// With fetchSQLText false the text is left as the DAO returned it on the properties
		// object.
		SQLProperties props = this.sqlDao.getSQLProperties(mdb, sqlHash);
		if (fetchSQLText)
		{
			props.setSQLText(this.getSQLText(mdb, sqlHash));
		}
		return props;
	}

	@Override
	public List<String> getDimensionListForSql(MonitoredDatabase mdb, DataDimension dim, String sql,
		Map<DataDimension, String> elements, long startTime, long endTime, boolean sortByWaitTime)
	{
		return this.sqlDao.getDimensionListForSql(mdb, dim, sql, elements, startTime, endTime, sortByWaitTime);
	}

	@Override
	public Map<String, List<String>> getDimensionMapForSql(MonitoredDatabase mdb, DataDimension primaryDim,
		DataDimension secondaryDim, String sql, Map<DataDimension, String> elements, long startTime, long endTime,
		boolean sortByWaitTime)
	{
		return this.sqlDao.getDimensionMapForSql(mdb, primaryDim, secondaryDim, sql, elements, startTime, endTime,
			sortByWaitTime);
	}

	@Override
	public boolean isSqlTrended(MonitoredDatabase mdb, String hash)
	{
		return this.sqlDao.isSqlTrended(mdb.getId(), hash);
	}

	@Override
	public List<String> getDeactivatedDatabaseNames(Integer repositoryId)
	{
		return this.sqlDao.getDeactivatedDatabaseNames(repositoryId);
	}

	@Override
	public SqlExecutionData[] getMostExecutedSQL(MonitoredDatabase mdb, long startTime, long endTime, int maxNumRows)
	{
		// minExecutionCount is configured per database via the DASHBOARD_MINIMUM_EXECUTION_COUNT parameter.
		int minExecutionCount = this.parameterService
			.getDatabaseParameterValue(mdb.getId(), Parameter.DASHBOARD_MINIMUM_EXECUTION_COUNT).getInteger();
		SqlExecutionData[] dataArr = this.sqlDao.getMostExecutedSQL(mdb, startTime, endTime, maxNumRows,
			minExecutionCount);
		return this.retrieveSQLTextAndFilter(mdb, dataArr, maxNumRows);
	}

	@Override
	public SqlExecutionData[] getLongestRunningSQL(MonitoredDatabase mdb, long startTime, long endTime, int maxNumRows)
	{
		// minAverageWaitTime is configured per database via the
		// DASHBOARD_MINIMUM_AVERAGE_SQL_WAITTIME parameter.
		double minAverageWaitTime = this.parameterService
			.getDatabaseParameterValue(mdb.getId(), Parameter.DASHBOARD_MINIMUM_AVERAGE_SQL_WAITTIME).getDouble();
		SqlExecutionData[] dataArr = this.sqlDao.getLongestRunningSQL(mdb, startTime, endTime, maxNumRows,
			minAverageWaitTime);
		return this.retrieveSQLTextAndFilter(mdb, dataArr, maxNumRows);
	}

	@Override
	public List<SQLExampleProperties> getSQLExamplesForHash(MonitoredDatabase mdb, Long sqlHash)
	{
		List<SQLExample> examples = this.sqlDao.getSQLExamples(mdb.getId(), sqlHash);
		List<SQLExampleProperties> propsList = new ArrayList<>();
		for(SQLExample ex : examples)
		{
			// Example texts are built straight from the example rows and are neither read from nor
			// added to the text cache; each gets the shared formatter.
			SQLText text = new SQLText(ex.getExampleSqlhash().toString(), ex.getExampleSqlText(), mdb.getId(), mdb.getDatabaseType(), 0, 0, 0, null, ex.isTruncated());
			text.setSQLFormatter(this.sqlFormatter);
			propsList.add(new SQLExampleProperties(mdb.getId(), ex, text));
		}
		return propsList;
	}
	
	@Override
	public SQLExampleProperties getSQLExample(MonitoredDatabase mdb, Long sqlHash, Long exampleID)
	{
		// Returns null when the DAO finds no example for that hash and id.
		SQLExample example = this.sqlDao.getSQLExample(mdb.getId(), sqlHash, exampleID);
		if(example != null)
		{
			SQLText text = new SQLText(example.getExampleSqlhash().toString(), 
				example.getExampleSqlText(), 
				mdb.getId(), 
				mdb.getDatabaseType(), 
				0, 0, 0, null, example.isTruncated());
			text.setSQLFormatter(this.sqlFormatter);
			return new SQLExampleProperties(mdb.getId(), example, text);
		}
		return null;
	}
	
	private SqlExecutionData[] retrieveSQLTextAndFilter(MonitoredDatabase mdb, SqlExecutionData[] dataArr, int maxNumRows)
	{
		// An empty array is returned as is, without any text lookup.
		if(dataArr.length == 0){
			return dataArr;
		}
		
		// Only entries whose SQL text exists qualify, up to maxNumRows.
		
		String[] hashArr = new String[dataArr.length];
		for (int i = 0; i < dataArr.length; i++)
		{
			hashArr[i] = dataArr[i].getSqlHash();
		}
		List<SqlExecutionData> qualifiedList = new ArrayList<>();
		// The array lookup checks permissions and returns an empty placeholder rather than null
		// for a missing text, so textExists filters those rows out.
		SQLText[] textArr = this.getSQLText(mdb, hashArr);
		for (int i = 0; i < dataArr.length; i++)
		{
			SQLText text = textArr[i];
			if (text.textExists())
			{
				dataArr[i].setSQLText(text);
				qualifiedList.add(dataArr[i]);
			}
			
			// The limit is checked after each row; e.g. with maxNumRows 2 and rows [a without
			// text, b, c, d], b and c are kept and the loop stops before d.
			if (qualifiedList.size() >= maxNumRows)
			{
				break;
			}
		}
		return qualifiedList.toArray(new SqlExecutionData[qualifiedList.size()]);
	}
	
}
