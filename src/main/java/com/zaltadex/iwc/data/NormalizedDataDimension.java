package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A normalized dimension enumeration.  Each normalized dimension refers to a {@link DataDimension}, its chart
 * identifiers and the database types that support it.</p>
 *
 */
public enum NormalizedDataDimension {

	// Top Lists
	SQL(1, "SQL Statement", 2, TrendChart.TOP_SQL.getId(), DetailChart.SQL.getId(), DetailChart.TIMESLICE_SQL.getId(), DataDimension.SQL, null, true, true, true, true, true, true, true, true),
	WAIT(2, "Wait-time", 1, TrendChart.TOP_WAITS.getId(), DetailChart.WAIT.getId(), DetailChart.TIMESLICE_WAIT.getId(), DataDimension.WAIT, null, true, true, true, true, true, true, true, true),
	PROGRAM(3, "Program", 3, TrendChart.TOP_PROGRAMS.getId(), DetailChart.PROGRAM.getId(), DetailChart.TIMESLICE_PROGRAM.getId(), DataDimension.PROGRAM, null, true, true, true, true, true, true, true, true),
	DATABASE(4, "Database", 4, TrendChart.TOP_DATABASES.getId(), DetailChart.DATABASE.getId(), DetailChart.TIMESLICE_DATABASE.getId(), DataDimension.DATABASE, null, true, false, true, true, true, false, true, true),
	MACHINE(5, "Machine", 5, TrendChart.TOP_MACHINES.getId(), DetailChart.MACHINE.getId(), DetailChart.TIMESLICE_MACHINE.getId(), DataDimension.MACHINE, null, true, true, true, false, true, true, true, true),
	DB_USER(6, "Database User", 8, TrendChart.TOP_DBUSERS.getId(), DetailChart.DBUSER.getId(), DetailChart.TIMESLICE_DBUSER.getId(), DataDimension.DBUSER, null, true, true, true, true, true, true, true, true),
	OS_USER(7, "O/S User", 9, TrendChart.TOP_OSUSERS.getId(), DetailChart.OSUSER.getId(), DetailChart.TIMESLICE_OSUSER.getId(), DataDimension.OSUSER, null, false, true, false, false, false, false, false, false),
	FILE(8, "File", 10, TrendChart.TOP_FILES.getId(), DetailChart.FILE.getId(), DetailChart.TIMESLICE_FILE.getId(), DataDimension.FILE, null, true, true, false, false, true, true, true, false),
	DRIVE(9, "Drive", 11, TrendChart.TOP_DRIVES.getId(), DetailChart.DRIVE.getId(), DetailChart.TIMESLICE_DRIVE.getId(), DataDimension.DRIVE, null, true, true, false, false, false, true, true, false),
	PLAN(10, "Plan", 12, TrendChart.TOP_PLANS.getId(), DetailChart.PLAN.getId(), DetailChart.TIMESLICE_PLAN.getId(), DataDimension.PLAN, null, true, true, false, false, true, true, true, true),
	ACTION(11, "Action", 15, TrendChart.TOP_ACTIONS.getId(), DetailChart.ACTION.getId(), DetailChart.TIMESLICE_ACTION.getId(), DataDimension.ACTION, null, false, true, false, false, false, false, false, false),
	MODULE(12, "Module", 14, TrendChart.TOP_MODULES.getId(), DetailChart.MODULE.getId(), DetailChart.TIMESLICE_MODULE.getId(), DataDimension.MODULE, null, false, true, false, false, false, false, false, false),
	PARTITION(13, "Partition", 7, TrendChart.TOP_PARTITIONS.getId(), DetailChart.PARTITION.getId(), DetailChart.TIMESLICE_PARTITION.getId(), DataDimension.PARTITION, null, false, false, false, true, false, false, false, false),
	OBJECT(14, "Object", 13, TrendChart.TOP_OBJECTS.getId(), DetailChart.OBJECT.getId(), DetailChart.TIMESLICE_OBJECT.getId(), DataDimension.OBJECT, null, false, true, false, false, true, false, false, false),
	PROCEDURE(15, "Procedure", 6, TrendChart.TOP_PROCEDURES.getId(), DetailChart.PROCEDURE.getId(), DetailChart.TIMESLICE_PROCEDURE.getId(), DataDimension.PROCEDURE, null, false, false, true, false, false, false, false, false),
	OPERATION(21, "Operation", 57, TrendChart.TOP_OPERATIONS.getId(), DetailChart.OPERATION.getId(), DetailChart.TIMESLICE_OPERATION.getId(), DataDimension.OPERATION, null, false, false, false, false, true, false, false, false),
	WAIT_INSTRUMENT(22, "Wait Instrument", 58, TrendChart.TOP_WAIT_INSTRUMENTS.getId(), DetailChart.WAIT_INSTRUMENT.getId(), DetailChart.TIMESLICE_WAIT_INSTRUMENT.getId(), DataDimension.WAIT_INSTRUMENT, null, false, false, false, false, true, false, false, false),

	// Session is the only dimension which does not have a separate sub-dimension categorization for drill-downs and will
	// never be ranked (it is session details)
	SESSION(16, "Session", -1, -1, DetailChart.SESSION.getId(), DetailChart.TIMESLICE_SESSION.getId(), DataDimension.SESSION, null, true, true, true, true, true, true, true, true),

	// Special-purpose normalized dimensions
	TOP_WAIT(18, "Top Wait-time", -1, -1, -1, -1, DataDimension.SQL, null, true, true, true, true, true, true, true, true),
	TRENDING_UP_WAIT(19, "Trending-up Wait-time", -1, -1, -1, -1, null, null, true, true, true, true, true, true, true, true),
	TRENDING_DOWN_WAIT(20, "Trending-down Wait-time", -1, -1, -1, -1, null, null, true, true, true, true, true, true, true, true),
	WAITERS(23, "Top Waiters", -1, -1, DetailChart.SQL.getId(), DetailChart.TIMESLICE_SQL.getId(), DataDimension.SQL, BlockingChartFilter.BLOCKEE, true, true, true, false, true, true, true, true),
	ROOT_BLOCKERS(24, "Top Root Blockers", -1, -1, DetailChart.SQL.getId(), DetailChart.TIMESLICE_SQL.getId(), DataDimension.SQL, BlockingChartFilter.ROOT_BLOCKER_WITH_IDLE, true, true, true, false, true, true, true, true),
	DEADLOCK_COUNTS(25, "Deadlock counts", -1, TrendChart.DEADLOCK_COUNTS.getId(), DetailChart.TIMESLICE_DEADLOCK_COUNTS.getId(), DetailChart.TIMESLICE_DEADLOCK_COUNTS.getId(), DataDimension.DEADLOCK, null, true, false, false, false, false, true, true, false),

	CUMULATIVE_WAIT_TIME(26, "Cumulative Wait Time", -1, -1, -1, -1, null, null, true, true, true, true, true, true, true, true),
	HISTORIC_WAIT_TIME(27, "Historic Wait Time", -1, -1, -1, -1, null, null, true, true, true, true, true, true, true, true),
	HISTORIC_STATUS(28, "Historic Status", -1, -1, -1, -1, null, null, true, true, true, true, true, true, true, true),;

	/* CACHED ID/NAME LOOKUPS */
	private static final Map<Integer, NormalizedDataDimension> dimensionById;
	/**
	 * Both maps are filled in the static block below rather than in the constructor, because enum
	 * constants are built before static initializers run. That means values() is complete only
	 * once the block starts.
	 */
	private static final Map<String, NormalizedDataDimension> dimensionByName;

	/* ATTRIBUTES */
	private final int id;
	/**
	 * The name is persistent and is the key for fromName, so it must stay unique and unchanged. A
	 * duplicate name would make the later constant shadow the earlier one in the lookup.
	 */
	private final String name;
	private final int trendChartTabId;
	private final int trendChartId;
	private final int detailChartId;
	private final int detailTimesliceChartId;
	private final DataDimension dataDimension;
	private final BlockingChartFilter blockingFilter;
	private final boolean mssqlSup;
	private final boolean oracleSup;
	private final boolean sybaseSup;
	private final boolean db2Sup;
	private final boolean mysqlSup;
	private final boolean azureSqlDbSup;
	private final boolean azureSqlMISup;
	private final boolean postgreSqlSup;

	static {

		// Load the dimension-by-id map
		dimensionById = Collections.unmodifiableMap(initializeIdMapping());

		// Load the dimension-by-name map
		dimensionByName = Collections.unmodifiableMap(initializeNameMapping());
	}

	/**
	 * Creates a new normalized data dimension using the ID and name.
	 *
	 * @param id a unique identifier for the dimension (persistent)
	 * @param name a friendly name for the dimension (persistent)
	 */
	private NormalizedDataDimension(final int id, final String name, final int trendChartTabId, final int trendChartId, final int detailChartId, final int detailTimesliceChartId, final DataDimension dataDimension, final BlockingChartFilter blockingFilter, final boolean mssqlSup, final boolean oracleSup, final boolean sybaseSup, final boolean db2Sup, final boolean mysqlSup, final boolean azureSqlDbSup, final boolean azureSqlMISup, final boolean postgreSqlSup) {
		// Flag arguments run in the order SQL Server, Oracle, Sybase, DB2, MySQL (also used for
		// MariaDB), Azure SQL Database, Azure SQL Managed Instance, PostgreSQL. A new database
		// column must be added here, in every constant and in supportsDatabaseType. A value of -1
		// for a chart or tab ID marks a dimension that has no such chart.
		this.id = id;
		this.name = name;
		this.trendChartTabId = trendChartTabId;
		this.trendChartId = trendChartId;
		this.detailChartId = detailChartId;
		this.detailTimesliceChartId = detailTimesliceChartId;
		this.dataDimension = dataDimension;
		this.blockingFilter = blockingFilter;
		this.mssqlSup = mssqlSup;
		this.oracleSup = oracleSup;
		this.sybaseSup = sybaseSup;
		this.db2Sup = db2Sup;
		this.mysqlSup = mysqlSup;
		this.azureSqlDbSup = azureSqlDbSup;
		this.azureSqlMISup = azureSqlMISup;
		this.postgreSqlSup = postgreSqlSup;
	}

	/**
	 * Gets the unique identifier for this normalized data dimension.
	 *
	 * @return the dimension ID (persistent)
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Gets a friendly name for this normalized data dimension.
	 *
	 * @return the name (persistent)
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Strips punctuation and spaces from the name, so "Wait-time" becomes "Waittime" and "O/S
	 * User" becomes "OSUser". fromAlphanumericName matches against this form.
	 */
	public String getAlphanumericName() {
		// Remove all non-alphanumeric characters 
		return name.replaceAll("[^a-zA-z0-9]", "");
	}

	public int getTrendChartTabId() {
		return this.trendChartTabId;
	}

	public int getTrendChartId() {
		return this.trendChartId;
	}

	public int getDetailChartId() {
		return this.detailChartId;
	}

	public int getDetailTimesliceChartId() {
		return this.detailTimesliceChartId;
	}

	public DataDimension getDataDimension() {
		return this.dataDimension;
	}

	public BlockingChartFilter getBlockingFilter() {
		return this.blockingFilter;
	}

	/**
	 * Gets the normalized data dimension with the given name.
	 *
	 * @param name a friendly name for the dimension (persistent)
	 * @throws IllegalArgumentException if the <code>name</code> is
	 * <code>null</code> or unknown
	 */
	public static final NormalizedDataDimension fromName(final String name) {
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (NormalizedDataDimension.dimensionByName.containsKey(name)) {
			return NormalizedDataDimension.dimensionByName.get(name);
		}
		throw new IllegalArgumentException("Unknown "+NormalizedDataDimension.class.getSimpleName()+": " + name);
	}
	
	/**
	 * This is a linear scan that computes each name on every call, and the first constant in
	 * declaration order wins. Two names that reduce to the same string would make the later
	 * constant unreachable here.
	 */
	public static NormalizedDataDimension fromAlphanumericName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Dimension name cannot be null");
		}
		for (NormalizedDataDimension dimension : NormalizedDataDimension.values()) {
			if (dimension.getAlphanumericName().equals(name)) {
				return dimension;
			}
		}
		throw new IllegalArgumentException("Unknown "+NormalizedDataDimension.class.getSimpleName()+": " + name);
	}

	/**
	 * Gets the normalized data dimension with the given ID.
	 *
	 * @param id a unique identifier for the dimension (persistent)
	 * @throws IllegalArgumentException if the specified <code>id</code> is
	 * less than one or an unknown value
	 */
	public static final NormalizedDataDimension fromId(final int id) {
		// IDs are persistent and start at 1; they need not be contiguous.
		if (id < 1) {
			throw new IllegalArgumentException("Id is less than one: " + id);
		}
		if (NormalizedDataDimension.dimensionById.containsKey(id)) {
			return NormalizedDataDimension.dimensionById.get(id);
		}
		throw new IllegalArgumentException("Unknown "+NormalizedDataDimension.class.getSimpleName()+": " + id);
	}

	/**
	 * Indicates if this dimension is supported by the provided
	 * database type.
	 *
	 * @param databaseType the database type for which to check
	 * @return <code>true</code> if supported; <code>false</code> otherwise
	 * @throws IllegalArgumentException if the <code>databaseType</code> is
	 * not handled
	 */
        public final boolean supportsDatabaseType(final DatabaseType databaseType) {
		// A null databaseType makes the switch throw NullPointerException before any case is
		// reached. A DatabaseType value with no case here falls through to the
		// IllegalArgumentException below.
		switch (databaseType) {
			case SQLSERVER:
				return this.mssqlSup;
			case ORACLE:
				return this.oracleSup;
			case SYBASE:
				return this.sybaseSup;
			case DB2:
				return this.db2Sup;
			case MYSQL:
			// MariaDB shares the MySQL flag, so no constant can support one without the other.
			case MARIADB:
				return this.mysqlSup;
			case AZURESQLDB:
				return this.azureSqlDbSup;
			case AZURESQLMI:
				return this.azureSqlMISup;
			case POSTGRESQL:
				return this.postgreSqlSup;
		}

		throw new IllegalArgumentException("Unknown database type: " + databaseType);
	}

	/**
	 * Builds the mapping from ID to normalized data dimension.
	 *
	 * @return the mapping of normalized data dimension IDs
	 */
	private static Map<Integer, NormalizedDataDimension> initializeIdMapping() {
		final Map<Integer, NormalizedDataDimension> map
			= new HashMap<Integer, NormalizedDataDimension>();

		// A duplicate ID is not rejected: the later constant silently replaces the earlier one.
		// Every ID must therefore stay unique.
		for (NormalizedDataDimension ndd : NormalizedDataDimension.values()) {
			map.put(ndd.getId(), ndd);
		}

		return map;
	}

	/**
	 * Builds the mapping from name to normalized data dimension.
	 *
	 * @return the mapping of normalized data dimension names
	 */
	private static Map<String, NormalizedDataDimension> initializeNameMapping() {
		final Map<String, NormalizedDataDimension> map
			= new HashMap<String, NormalizedDataDimension>();

		// A duplicate name is not rejected either; the later constant replaces the earlier one in
		// the map.
		for (NormalizedDataDimension ndd : NormalizedDataDimension.values()) {
			map.put(ndd.getName(), ndd);
		}

		return map;
	}
}
