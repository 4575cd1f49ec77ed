/*
 * JDBC access to the repository database through the JdbcTemplate inherited from
 * AbstractRepositoryDao: it reads and writes the CON_VERSION artifact table, checks that core
 * schema tables exist, reads custom chart colors, legacy flags and Oracle upgrade locks from
 * parameter tables, and asks the database for its clock, edition, total size and per-table sizes.
 * Vendor-specific SQL comes either from the inherited SQL translator or from a switch on
 * DatabaseType covering Oracle, SQL Server with Azure SQL, and MySQL. Size lookups take the type
 * from the passed properties; edition and connection tests use the repository type from the
 * parent.
 */
package com.zaltadex.iwc.repository.dao;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.domain.RepositoryTable;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;

public class RepositoryDaoJdbc extends AbstractRepositoryDao implements RepositoryDao
{
	private static final String SQL_GET_VERSION = "select VERSION from CON_VERSION where ARTIFACT = ?";
	private static final String SQL_GET_VERSIONS = "select ARTIFACT,VERSION,LASTCHANGE from CON_VERSION";
	/**
	 * isSchemaValid passes only when the existence query counts all three tables.
	 */
	private static final String[] SCHEMA_TABLES = new String[] { "CONPRM", "COND", "CONLIC" };
	private static final String SQL_CUSTOM_COLORS = "select TEXTSTRING,COLOR from CON_COLOR";
	/**
	 * The result is upper-cased so getOracleDatabasesBeingUpgraded can find the -ORACLE marker in
	 * each row.
	 */
	private static final String SQL_ORA_UPGRADE = "select upper(P) from CONPRM where P like '%-ORACLEUPGRADELOCK' and V='TRUE'";

	/**
	 * Used by getGMTRepositoryTime so getTimestamp interprets the database time as GMT.
	 */
	private static final Calendar GMT_CAL = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

	@Override
	public void testConnection()
	{
		// Any failure surfaces as a DataAccessException from execute; nothing is returned on
		// success.
		String validationQuery = JdbcConnectionUtils.getValidationQuery(getRepositoryDatabaseType());
		getJdbcTemplate().execute(validationQuery);
	}

	@Override
	public long getSystemTime()
	{
		String sql = getSqlTranslator().getSystemTimeSQL();
		// Default-zone calendar: the timestamp is read in the JVM's local time zone, unlike
		// getGMTRepositoryTime.
		final GregorianCalendar repoCal = new GregorianCalendar();
		// Takes the first row; an empty result would make get(0) throw IndexOutOfBoundsException.
		return getJdbcTemplate().query(sql, new RowMapper<Long>()
		{
			@Override
			public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getTimestamp(1, repoCal).getTime();
				}
		}).get(0);
	}

	@Override
	public List<Integer> getLegacyDatabases()
	{
		// Matches the ISLEGACY flag in any letter case; yields an empty list when no database is
		// flagged.
		String sql = "select ID from CONDPRM where P='ISLEGACY' and lower(V)='true'";

		return getJdbcTemplate().query(sql, new RowMapper<Integer>()
		{
			@Override
			public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getInt(1);
			}
		});
	}

	@Override
	public int getArtifactVersion(RepositoryVersionedArtifact artifact)
	{
		// The artifact name is bound as a VARCHAR parameter.
		Object fields[] = new Object[1];
		fields[0] = artifact.getArtifactName();
		int types[] = new int[1];
		types[0] = Types.VARCHAR;
		try
		{
			return SpringJdbcUtils.queryForInt(getJdbcTemplate(), SQL_GET_VERSION, fields, types);
		}
		catch(EmptyResultDataAccessException ex) {
			// No CON_VERSION row for the artifact reads as version 0.
			return 0;
		}
	}

	@Override
	public void setConVersion(String artifact, int version) {

		// One array serves both statements because both list VERSION, LASTCHANGE and ARTIFACT in
		// the same order.
		Object fields[] = new Object[3];
		fields[0] = version;
		fields[1] = new java.util.Date();
		fields[2] = artifact;

		String updateSQL = "update CON_VERSION set VERSION = ?, LASTCHANGE = ? where ARTIFACT = ?";
		// Zero rows updated means no row exists for this artifact yet.
		int rowsUpdated = getJdbcTemplate().update(updateSQL, fields);

		// May need to insert first
		if (rowsUpdated == 0) {
			String insertSQL = "insert into CON_VERSION (VERSION, LASTCHANGE, ARTIFACT) VALUES (?,?,?)";
			getJdbcTemplate().update(insertSQL, fields);
		}
	}

	@Override
	public Map<RepositoryVersionedArtifact, RepositoryArtifact> getArtifactVersions()
	{
		// LASTCHANGE is read in the JVM's local time zone.
		final GregorianCalendar repoCal = new GregorianCalendar();
		final Map<RepositoryVersionedArtifact, RepositoryArtifact> versionMap = new HashMap<RepositoryVersionedArtifact, RepositoryArtifact>();
		getJdbcTemplate().query(SQL_GET_VERSIONS, new RowCallbackHandler()
		{
			@Override
			public void processRow(ResultSet rs) throws SQLException
			{
				// Unregistered artifact names are skipped, so the map holds only known constants;
				// a repeated name keeps the last row.
				RepositoryVersionedArtifact artifact = RepositoryVersionedArtifact.fromString(rs.getString("artifact"));
				if (artifact != null) {
					int version = rs.getInt("version");
					long time = rs.getTimestamp("lastchange", repoCal).getTime();
					versionMap.put(artifact, new RepositoryArtifact(artifact, version, time));
				}
			}
		});
		return versionMap;
	}

	@Override
	public boolean isSchemaValid()
	{
		String sql = getSqlTranslator().getTableExistenceQuery(SCHEMA_TABLES);
		// E.g. if CONLIC is absent the count is 2, not 3, so the schema is reported invalid.
		return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql) == SCHEMA_TABLES.length;
	}

	@Override
	public Map<String, ChartColor> getCustomColors()
	{
		final Map<String, ChartColor> colorMap = new HashMap<String, ChartColor>();
		getJdbcTemplate().query(SQL_CUSTOM_COLORS,new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet resultSet) throws SQLException {
				String text = resultSet.getString("textstring");
				int color = resultSet.getInt("color");
				// A repeated text keeps the color from the last row read.
				colorMap.put(text,new ChartColor(color));
			}
		});
		return colorMap;
	}

	@Override
	public List<String> getOracleDatabasesBeingUpgraded()
	{
		List<String> upgradingRows = getJdbcTemplate().query(SQL_ORA_UPGRADE, new RowMapper<String>()
		{
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		});
		List<String> databases = new ArrayList<String>();
		for (String row: upgradingRows)
		{
			// E.g. the row "PRODDB-ORACLEUPGRADELOCK" yields "PRODDB".
			databases.add(row.substring(0, row.indexOf("-ORACLE")).toUpperCase());
		}
		return databases;
	}

	@Override
	public long getGMTRepositoryTime()
	{
		String sql = getSqlTranslator().getSystemTimeSQL();
		// Array so the callback can write it; stays -1 if no row comes back, and with several rows
		// the last wins.
		final long[] repoTime = {-1L};
		getJdbcTemplate().query(sql, new RowCallbackHandler()
		{
			@Override
			public void processRow(final ResultSet resultSet) throws SQLException {
				repoTime[0] = resultSet.getTimestamp(1, GMT_CAL).getTime();
			}
		});
		return repoTime[0];
	}

	@Override
	public String getRepositoryEdition()
	{
		// Stays null for an unhandled type or a failed query; failures are logged, not thrown.
		String edition = null;
		try
		{
			switch (getRepositoryDatabaseType())
			{
				case ORACLE:
					// PRODUCT is aliased as EDITION; queryForObject needs exactly one row, so when
					// the filter matches several it falls into the bad-result-count branch.
					edition = getJdbcTemplate().queryForObject("select PRODUCT EDITION from sys.product_component_version where PRODUCT like '%Oracle%' or PRODUCT like '%Edition%'", String.class);
					break;
				case SQLSERVER:
				case AZURESQLDB:
					edition = getJdbcTemplate().queryForObject("SELECT convert(nvarchar(128),SERVERPROPERTY('edition')) as EDITION", String.class);
					break;
				case MYSQL:
					edition = getJdbcTemplate().query("SHOW GLOBAL VARIABLES like 'version_comment'", new ResultSetExtractor<String>()
					{
						@Override
						public String extractData(final ResultSet resultSet) throws SQLException, DataAccessException {
							String result = null;
							while (resultSet.next())
							{
								// value column of the variable row
								result = resultSet.getString(2);
								// in some cases row[1] is just "version_comment", so need to check for the next row.
								if (StringUtils.isNotEmpty(result)) break;
							}
							return result;
						}
					});
					break;
				default:
					// The edition stays null for other repository types.
					logger.warn("Unknown repository type: {}", getRepositoryDatabaseType().getString());
					break;
			}
		}
		catch (IncorrectResultSizeDataAccessException e)
		{
			// expecting one row, some versions can return more or less than one
			logger.warn("Select repository edition query failed [bad result count]: {}", e.getMessage());
		}
		catch (DataAccessException e)
		{
			// The catch above must precede this one because IncorrectResultSizeDataAccessException
			// is a subclass of DataAccessException.
			logger.warn("Select repository edition query failed: {}", e.getMessage());
		}
		return edition;
	}

	/**
	 * @param properties repository database connection properties
	 * @return repository size in bytes
	 */
	@Override
	@SuppressWarnings("ConstantConditions")
	public Long getRepositorySize(RepositoryProperties properties) {
		final DatabaseType databaseType = properties.getDatabaseType();
		try {
			final Optional<Long> size;

			switch (databaseType) {
				case ORACLE: {
					// Oracle segment owners are stored upper case, so the connecting user name is
					// upper-cased to match.
					final String owner = properties.getUser().toUpperCase();
					size = executeQueryFor(Long.class,
							"select SUM(BYTES) from DBA_SEGMENTS where OWNER = ?",
							owner
					);
					break;
				}

				case SQLSERVER:
				case AZURESQLDB: {
					// sys.database_files counts size in 8 KB pages; e.g. 1000 pages gives
					// 1000*8.0*1024 = 8,192,000 bytes.
					size = executeQueryFor(Long.class,
							"select SUM(size)*8.0*1024 from sys.database_files"
					);
					break;
				}

				case MYSQL: {
					final String scheme = properties.getDatabaseName();
					// IFNULL makes an empty or unknown schema yield 0 instead of NULL.
					size = executeQueryFor(Long.class,
							"select IFNULL(SUM(data_length+index_length), 0) from information_schema.tables where UPPER(table_schema) = UPPER(?)",
							scheme
					);
					break;
				}

				default:
					// Caught below like any RuntimeException, so an unsupported type ends as a
					// logged error and 0.
					throw new IllegalStateException("Unsupported repository database type: " + databaseType);
			}
			// An empty result also counts as size 0.
			return size.orElse(0L);
		} catch (RuntimeException e) {
			logger.error("Failed to collect repository size.", e);
			return 0L;
		}
	}

	@Override
	public List<RepositoryTable> getRepositoryTableInfos(RepositoryProperties properties) {
		// Unlike getRepositorySize there is no catch here, so data access errors and the
		// unsupported-type exception reach the caller.
		final List<RepositoryTable> list = new ArrayList<>();
		final DatabaseType type = properties.getDatabaseType();
		switch (type) {
			case ORACLE: {
				// The left join and NVL give tables with no segment a size of 0; the row count
				// comes from running a count(*) per table through dbms_xmlgen.
				getJdbcTemplate().query(
						"select TABLE_NAME, NVL(BYTES, 0) as SIZE_BYTE, to_number(extractvalue(xmltype(dbms_xmlgen.getxml('select count(*) c from '||AT.OWNER||'.'||TABLE_NAME)),'/ROWSET/ROW/C')) as TABLE_ROWS from ALL_TABLES AT left join DBA_SEGMENTS DS on DS.SEGMENT_NAME = AT.TABLE_NAME and DS.OWNER = AT.OWNER where AT.OWNER = ? order by SIZE_BYTE desc",
						ps -> ps.setString(1, properties.getUser().toUpperCase()),
						rowCallbackRepositoryTableInfo(list)
				);
				break;
			}
			case SQLSERVER:
			case AZURESQLDB: {
				// index_id <= 1 keeps only the heap or clustered index, so each table's rows and
				// pages are counted once; total_pages*8*1024 converts pages to bytes.
				getJdbcTemplate().query(
						"select t.name as TABLE_NAME, sum(a.total_pages) * 8 * 1024 as SIZE_BYTE, sum(p.rows) as TABLE_ROWS from sys.tables t inner join sys.indexes i on t.object_id = i.object_id inner join sys.partitions p on i.object_id = p.object_id and i.index_id = p.index_id inner join sys.allocation_units a on p.partition_id = a.container_id where t.name not like 'dt%' and i.object_id > 255 and i.index_id <= 1 group by t.name, i.object_id, i.index_id, i.name order by SIZE_BYTE desc",
						rowCallbackRepositoryTableInfo(list)
				);
				break;
			}
			case MYSQL: {
				// Ordered by row count, while the Oracle and SQL Server queries order by size.
				getJdbcTemplate().query(
						"select TABLE_NAME, (DATA_LENGTH + INDEX_LENGTH) as SIZE_BYTE, TABLE_ROWS from INFORMATION_SCHEMA.TABLES where UPPER(table_schema) = UPPER(?) order by TABLE_ROWS desc",
						ps -> ps.setString(1, properties.getDatabaseName()),
						rowCallbackRepositoryTableInfo(list)
				);
				break;
			}
			default: {
				throw new IllegalStateException("Unsupported repository database type: " + type);
			}
		}
		return list;
	}

	@NotNull
	private static RowCallbackHandler rowCallbackRepositoryTableInfo(List<RepositoryTable> list) {
		// Each query must alias its columns TABLE_NAME, SIZE_BYTE and TABLE_ROWS; getLong reads
		// SQL NULL as 0.
		return rs -> list.add(new RepositoryTable(
				rs.getString("TABLE_NAME"),
				rs.getLong("SIZE_BYTE"),
				rs.getLong("TABLE_ROWS")));
	}
}
