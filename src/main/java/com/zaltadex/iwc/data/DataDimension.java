package com.zaltadex.iwc.data;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <p>The dimensions wait-time data is recorded and charted by. Each dimension knows where its
 * items live in the repository: the column of the detail table (<code>CONSW_&lt;dbid&gt;</code>),
 * the per-database lookup table holding item names, and the ten-minute and hourly summary tables
 * the summarizer fills.</p>
 *
 * <p>Some collectors store a dimension in the column of another one: the database name (and the
 * DB2 partition) goes into the O/S user column, the DB2 database, Sybase procedure and MySQL
 * operation into the module column, and the MySQL wait instrument into the action column. This is
 * why several lookups take the monitored database type.</p>
 *
 * <p>The ID is persistent (charts, reports, bread crumbs, analysis results) and must stay
 * unique.</p>
 */
public enum DataDimension
{
	/**
	 * IDs have gaps and need not be in order, but each must be unique; on a duplicate, fromInt
	 * silently returns the later constant. The third argument marks a virtual dimension.
	 */
	TIMESLICE(0, "Time Slice", true),
	SQL(1, "SQL", false),
	WAIT(2, "Wait", false),
	OSUSER(3, "O/S User", false),
	DBUSER(4, "Database User", false),
	SESSION(5, "Session", false),
	MACHINE(6, "Machine", false),
	PROGRAM(7, "Program", false),
	TIME_PERIOD(8, "Time Period", true),
	DATABASE(9, "Database", false),
	HOUR_OF_DAY(10, "Hour of Day", true),
	WAIT_TYPE(11, "Wait Category", true),
	SQL_STATISTIC(12, "SQL Statistic", true),
	DATABASE_INSTANCE(13, "Database Instance", false),
	BLOCKING_SQL(14, "Blocking SQL", true),
	BLOCKING_SESSION(15, "Blocking Session", true),
	PARTITION(16, "Partition", false),
	MODULE(18, "Module", false),
	ACTION(20, "Action", false),
	FILE(22, "File", false),
	OBJECT(24, "Object", false),
	PLAN(26, "Plan", false),
	PROCEDURE(28, "Procedure", false),
	OPERATION(30, "Operation", false),
	WAIT_INSTRUMENT(31, "Wait Instrument", false),
	DRIVE(32, "Drive", false),
	DEADLOCK(60, "Deadlock", false),
	ANOMALY(70, "Anomaly", false);

	/**
	 * Name the Oracle collector stores when the session leaves a value empty.
	 */
	private static final String NOT_SET_BY_SESSION = "Not Set by Session";

	/**
	 * Hash values that stand for "no SQL" or "no plan" rather than a real item.
	 */
	private static final Set<String> EXCLUDED_HASHES = Collections.singleton("0");

	/**
	 * Filled once during class initialization and only read after that.
	 */
	private static final Map<Integer, DataDimension> dimensionById = new HashMap<Integer, DataDimension>();

	static {
		for (DataDimension dimension : values()) {
			dimensionById.put(dimension.id, dimension);
		}
	}

	private final int id;
	private final String description;
	private final boolean virtualDimension;

	private DataDimension(int id, String description, boolean virtualDimension)
	{
		this.id = id;
		this.description = description;
		this.virtualDimension = virtualDimension;
	}

	public int getId()
	{
		return this.id;
	}

	public int toInt()
	{
		return this.id;
	}

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the dimension with the given ID.
	 *
	 * @return the dimension, or <code>null</code> if the ID is unknown
	 */
	public static DataDimension fromInt(int id)
	{
		return dimensionById.get(id);
	}

	/**
	 * Gets the dimension whose ID is the given text, e.g. "1" for {@link #SQL}.
	 *
	 * @return the dimension, or <code>null</code> if the text is not a known ID
	 */
	public static DataDimension fromString(String id)
	{
		if (id == null) {
			return null;
		}
		try {
			// Trimming lets " 1 " parse. Text that is not a number or not a known ID gives null,
			// so this never throws.
			return fromInt(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * A virtual dimension (time, wait category, statistic, blocking filter) has no items of its
	 * own in the collected data, so it cannot be searched or named.
	 */
	public boolean isVirtualDimension()
	{
		return this.virtualDimension;
	}

	/**
	 * Session IDs are kept as text; every other dimension item is a number.
	 */
	public boolean isStringData()
	{
		// BLOCKING_SESSION shares the session column VDSI.
		return this == SESSION || this == BLOCKING_SESSION;
	}

	/**
	 * Gets the column of the detail table (<code>CONSW_&lt;dbid&gt;</code>) that holds this
	 * dimension's item IDs.
	 *
	 * @return the column, or <code>null</code> if the dimension is not recorded at detail level
	 */
	public String getDataColumn(DatabaseType databaseType)
	{
		// Dimensions that share a column here share their lookup, summary and blocking tables too.
		// For example, DATABASE on DB2 uses DBML, CONMOD and CON_MODULE, and elsewhere IXOY, CONO
		// and CON_OSUSER; the switches must stay in step. DATABASE_INSTANCE and DRIVE have a
		// lookup table but no column, and PLAN has a column but no lookup table.
		switch (this) {
			case SQL:
				return "IZHO";
			case WAIT:
				return "KEEQ";
			case PROGRAM:
				return "UDPW";
			case MACHINE:
				return "PWMY";
			case DBUSER:
				return "XCUW";
			case OSUSER:
			case PARTITION:
				return "IXOY";
			case DATABASE:
				return databaseType == DatabaseType.DB2 ? "DBML" : "IXOY";
			case MODULE:
			case PROCEDURE:
			case OPERATION:
				return "DBML";
			case ACTION:
			case WAIT_INSTRUMENT:
				return "RMAL";
			case OBJECT:
				return "HGOB";
			case FILE:
				return "CTFL";
			case PLAN:
				return "ORPH";
			case SESSION:
			case BLOCKING_SESSION:
				return "VDSI";
			default:
				return null;
		}
	}

	/**
	 * Gets the table holding the names of this dimension's items for a monitored database.
	 *
	 * @param databaseId the monitored database ID (or a placeholder to be replaced later)
	 * @return the table name, or <code>null</code> if the dimension has no lookup table
	 */
	public String getLookupTable(String databaseId, DatabaseType databaseType)
	{
		String prefix = getLookupTablePrefix(databaseType);
		if (prefix == null) {
			return null;
		}
		// databaseId is ignored for these: SQL always gives "CON_SQL_NAME", while WAIT with "5"
		// gives "CONEV_5".
		if (this == SQL || this == DATABASE_INSTANCE) {
			// These name tables are shared by all monitored databases
			return prefix;
		}
		return prefix + "_" + databaseId;
	}

	private String getLookupTablePrefix(DatabaseType databaseType)
	{
		switch (this) {
			case SQL:
				return "CON_SQL_NAME";
			case DATABASE_INSTANCE:
				return "COND";
			case WAIT:
				return "CONEV";
			case PROGRAM:
				return "CONPR";
			case MACHINE:
				return "CONM";
			case DBUSER:
				return "CONU";
			case OSUSER:
			case PARTITION:
				return "CONO";
			case DATABASE:
				return databaseType == DatabaseType.DB2 ? "CONMOD" : "CONO";
			case MODULE:
			case PROCEDURE:
			case OPERATION:
				return "CONMOD";
			case ACTION:
			case WAIT_INSTRUMENT:
				return "CONACT";
			case OBJECT:
				return "CONOBJ";
			case FILE:
				return "CONF";
			case DRIVE:
				return "CONF_DRIVE";
			default:
				return null;
		}
	}

	public boolean hasLookupTable(DatabaseType databaseType)
	{
		return getLookupTablePrefix(databaseType) != null;
	}

	/**
	 * A named dimension shows the names of its lookup table instead of its raw IDs.
	 */
	public boolean isNamedDimension(DatabaseType databaseType)
	{
		return hasLookupTable(databaseType);
	}

	/**
	 * SQL names are keyed by hash; all other lookup tables by ID.
	 */
	public String getLookupIdColumn()
	{
		// DRIVE names are keyed by ID as well.
		return this == SQL ? "HASH" : "ID";
	}

	/**
	 * Indicates if the names in the lookup table come from the monitored database and so may hold
	 * characters outside the single-byte range.
	 */
	public boolean isUnicodeNameColumn()
	{
		switch (this) {
			case SQL:
			case PROGRAM:
			case MACHINE:
			case DBUSER:
			case OSUSER:
			case DATABASE:
			case PARTITION:
			case MODULE:
			case ACTION:
			case PROCEDURE:
			case OBJECT:
			case FILE:
			case DRIVE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Gets the prefix of the summary tables (before "_TEN_MINUTE_" or "_SUM_") and their ID
	 * column, or <code>null</code> if the dimension is not summarized.
	 */
	private String[] getSummaryTableInfo(DatabaseType databaseType)
	{
		// Element 0 is the table prefix and element 1 the ID column. For example, WAIT with
		// database "5" gives "CON_EVENT_SUM_5", "CON_EVENT_TEN_MINUTE_5" and EVENTID.
		switch (this) {
			case SQL:
				return new String[] {"CON_SQL", "SQLHASH"};
			case PLAN:
				return new String[] {"CON_PLAN", "PLANHASH"};
			case WAIT:
				return new String[] {"CON_EVENT", "EVENTID"};
			case PROGRAM:
				return new String[] {"CON_PROGRAM", "PROGRAMID"};
			case MACHINE:
				return new String[] {"CON_MACHINE", "MACHINEID"};
			case DBUSER:
				return new String[] {"CON_DBUSER", "DBUSERID"};
			case OSUSER:
			case PARTITION:
				return new String[] {"CON_OSUSER", "OSUSERID"};
			case DATABASE:
				return databaseType == DatabaseType.DB2
						? new String[] {"CON_MODULE", "MODULEID"}
						: new String[] {"CON_OSUSER", "OSUSERID"};
			case MODULE:
			case PROCEDURE:
			case OPERATION:
				return new String[] {"CON_MODULE", "MODULEID"};
			case ACTION:
			case WAIT_INSTRUMENT:
				return new String[] {"CON_ACTION", "ACTIONID"};
			case OBJECT:
				return new String[] {"CON_OBJECT", "OBJECTID"};
			case FILE:
				return new String[] {"CON_FILE", "FILEID"};
			default:
				return null;
		}
	}

	/**
	 * Indicates if ten-minute and hourly summaries exist for this dimension; an aggregate
	 * dimension is summarized through its base dimension.
	 */
	public boolean hasSummaryData(DatabaseType databaseType)
	{
		// For DRIVE this is true whenever FILE is summarized, yet the table name methods return
		// null for DRIVE. Callers reach its summaries through getBaseDimensionForAggregrate and
		// the mapping table.
		if (isAggregateDimension()) {
			return getBaseDimensionForAggregrate().hasSummaryData(databaseType);
		}
		return getSummaryTableInfo(databaseType) != null;
	}

	/**
	 * @return the hourly (and daily) summary table, or <code>null</code> if there is none
	 */
	public String getHourlySummaryTableName(String databaseId, DatabaseType databaseType)
	{
		String[] info = getSummaryTableInfo(databaseType);
		return info == null ? null : info[0] + "_SUM_" + databaseId;
	}

	/**
	 * @return the ten-minute summary table, or <code>null</code> if there is none
	 */
	public String getTenMinuteSummaryTableName(String databaseId, DatabaseType databaseType)
	{
		String[] info = getSummaryTableInfo(databaseType);
		return info == null ? null : info[0] + "_TEN_MINUTE_" + databaseId;
	}

	/**
	 * @return the column of the summary tables holding the item IDs, or <code>null</code>
	 */
	public String getSummaryTableIDColumn(DatabaseType databaseType)
	{
		String[] info = getSummaryTableInfo(databaseType);
		return info == null ? null : info[1];
	}

	/**
	 * An aggregate dimension groups the items of a base dimension through a mapping table (drives
	 * group files).
	 */
	public boolean isAggregateDimension()
	{
		return this == DRIVE;
	}

	/**
	 * @return the base dimension, or <code>null</code> if this is not an aggregate dimension
	 */
	public DataDimension getBaseDimensionForAggregrate()
	{
		return this == DRIVE ? FILE : null;
	}

	/**
	 * For example, "CONF_DRIVE_MAP_5" maps FILEID to DRIVEID for database "5".
	 */
	public String getAggregateDimensionMappingTable(String databaseId)
	{
		return this == DRIVE ? "CONF_DRIVE_MAP_" + databaseId : null;
	}

	public String getBaseDimensionMappingTableColumn()
	{
		return this == DRIVE ? "FILEID" : null;
	}

	public String getAggregateDimensionMappingTableColumn()
	{
		return this == DRIVE ? "DRIVEID" : null;
	}

	/**
	 * Only SQL statements can be excluded by users for all repository types (CON_EXCLUDED_SQL).
	 */
	public boolean hasGlobalExclusionTable(DatabaseType databaseType)
	{
		// databaseType is not used; the answer is the same for every type.
		return this == SQL;
	}

	public String getGlobalExclusionTableName(DatabaseType databaseType)
	{
		return hasGlobalExclusionTable(databaseType) ? "CON_EXCLUDED_SQL" : null;
	}

	public String getGlobalExclusionTableIDColumn(DatabaseType databaseType)
	{
		return hasGlobalExclusionTable(databaseType) ? "SQLHASH" : null;
	}

	/**
	 * Indicates if some IDs of this dimension are markers (no SQL, no plan) that are left out of
	 * rankings.
	 */
	public boolean hasExcludedIds()
	{
		return this == SQL || this == PLAN;
	}

	public boolean isExcludedId(String id)
	{
		// Trimming makes " 0" count as excluded. null is never excluded.
		return hasExcludedIds() && id != null && EXCLUDED_HASHES.contains(id.trim());
	}

	/**
	 * Gets the condition to append after an ID column to leave out the excluded IDs, e.g.
	 * " not in (0)".
	 *
	 * @return the condition, or <code>null</code> if the dimension has no excluded IDs
	 */
	public String getExcludedIdClause()
	{
		if (!hasExcludedIds()) {
			return null;
		}
		// The values are joined unquoted, so every excluded hash must be a numeric literal.
		return " not in (" + String.join(",", EXCLUDED_HASHES) + ")";
	}

	/**
	 * Indicates if the name is the placeholder a collector stores when the monitored database
	 * reports no value (e.g. "No Program Name").
	 */
	public boolean isNoItemName(String name)
	{
		if (name == null) {
			return false;
		}
		// Names are compared exactly, including case.
		switch (this) {
			case PROGRAM:
				return name.equals("No Program Name") || name.equals(NOT_SET_BY_SESSION);
			case MACHINE:
				return name.equals("No Host Name") || name.equals(NOT_SET_BY_SESSION);
			case DBUSER:
				return name.equals("No Login") || name.equals(NOT_SET_BY_SESSION);
			case DATABASE:
				return name.equals("No Database");
			case PARTITION:
				return name.equals("No Partition");
			case OSUSER:
			case MODULE:
			case ACTION:
				return name.equals(NOT_SET_BY_SESSION);
			default:
				return false;
		}
	}

	/**
	 * Gets the blocking summary type whose rows hold this dimension's items, following the detail
	 * column the item is stored in.
	 *
	 * @return the type, or <code>null</code> if the dimension is not summarized for blocking
	 */
	public BlockingDimensionType getBlockingDimensionType()
	{
		// SESSION, BLOCKING_SESSION, DRIVE and the virtual dimensions give null.
		switch (this) {
			case SQL:
				return BlockingDimensionType.SQL;
			case PLAN:
				return BlockingDimensionType.PLAN;
			case WAIT:
				return BlockingDimensionType.EVENT;
			case PROGRAM:
				return BlockingDimensionType.PROGRAM;
			case MACHINE:
				return BlockingDimensionType.MACHINE;
			case DBUSER:
				return BlockingDimensionType.DBUSER;
			case OSUSER:
			case DATABASE:
			case PARTITION:
				return BlockingDimensionType.OSUSER;
			case MODULE:
			case PROCEDURE:
			case OPERATION:
				return BlockingDimensionType.MODULE;
			case ACTION:
			case WAIT_INSTRUMENT:
				return BlockingDimensionType.ACTION;
			case OBJECT:
				return BlockingDimensionType.OBJECT;
			case FILE:
				return BlockingDimensionType.FILE;
			default:
				return null;
		}
	}

	public boolean isSummarizedForBlocking()
	{
		return getBlockingDimensionType() != null;
	}

	@Override
	public String toString()
	{
		// Gives the description, not the constant name, so valueOf(toString()) fails; the ID is
		// the value to persist.
		return this.description;
	}
}
