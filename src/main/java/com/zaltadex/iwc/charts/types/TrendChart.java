package com.zaltadex.iwc.charts.types;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Enumerated type for the kinds of trend charts created by the application.
 *  Charts are time-series over a trend period, e.g. 'Top Waits' shows the top-valued
 *  waiting wait-types over that period.
 */

public final class TrendChart implements DataDimensionChart, Comparable<TrendChart> {

	// Map to roundtrip IDs to chart types.
	private static final Map<Integer, TrendChart> TYPE_MAP = new HashMap<>();

	// Enumerated types... first define the static constant TrendChartTypes.
	public static final TrendChart TOP_SQL = createSingleDimensionType(2, DataDimension.SQL, "Top SQLs", 1, true);
	/**
	 * Fixed-dimension types need a record of the fixed dimension, here SQL, before the series can
	 * be built.
	 */
	public static final TrendChart TOP_WAITS_FOR_SQL = createFixedDimensionType(1, "Top Waits for single SQL", DataDimension.WAIT, DataDimension.SQL, 2, null);
	public static final TrendChart TOP_SQLS_FOR_WAIT = createFixedDimensionType(3,"Top SQLs for single Wait",  DataDimension.SQL, DataDimension.WAIT, 3, null);
	/**
	 * The null types array means this type applies to every database type. It still requires
	 * statistics to be collected, as enforced by usesStatistics.
	 */
	public static final TrendChart TOP_SQL_AVERAGE = createSingleDimensionType(15, DataDimension.SQL, "Average Wait for Top SQLs", null, 10, true);

	public static final TrendChart ONE_SQL_AVERAGE = createFixedDimensionType(106, "Average Wait for single SQL", DataDimension.WAIT, DataDimension.SQL, 11, null);
	// Tell us what SQLs ran at what time for the database instance
	public static final TrendChart SQL_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(100, "Typical Day of SQL Wait", DataDimension.SQL, null, null, 20);
	// How do the waits for a single SQL distribute by hour?
	public static final TrendChart WAIT_DISTRIBUTION_FOR_SQL = createHourlyDistributionType(7, "Typical Day of Wait for single SQL", DataDimension.WAIT, DataDimension.SQL, null, 21);
	// Flip it, series is SQL for single Wait how SQLs distributed
	public static final TrendChart SQL_DISTRIBUTION_FOR_WAIT = createHourlyDistributionType(107, "Typical Day of SQL for single Wait", DataDimension.SQL, DataDimension.WAIT, null, 22);

	// Relative overhead of Top Waits for the Database Instance
	public static final TrendChart TOP_WAITS = createSingleDimensionType(0, DataDimension.WAIT, "Top Waits", 100, true);
	public static final TrendChart TOP_WAITS_IN_CATEGORY = createSingleDimensionType(112, DataDimension.WAIT, "Top Waits in Category", 110, true);
	/**
	 * Integer.MAX_VALUE sorts this type after all types with explicit order numbers. Ties among
	 * such types are broken by description in compareTo.
	 */
	public static final TrendChart ALL_WAITS_IN_CATEGORY = createSingleDimensionType(160, DataDimension.WAIT_TYPE, "All Wait in Category", Integer.MAX_VALUE, true);
	
	// How does various waits for the instance distribute by hour?  
	public static final TrendChart WAIT_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(8, "Typical Day of Wait", DataDimension.WAIT, null, null, 115);

	public static final TrendChart TOP_WAIT_INSTRUMENTS = createSingleDimensionType(114, DataDimension.WAIT_INSTRUMENT, "Top Wait Instruments", 
			new DatabaseType[] { DatabaseType.MYSQL,  DatabaseType.MARIADB}, 120, true);
	public static final TrendChart TOP_OPERATIONS = createSingleDimensionType(113, DataDimension.OPERATION, "Top Operations", 
			new DatabaseType[] { DatabaseType.MYSQL,  DatabaseType.MARIADB }, 130, true);
	public static final TrendChart TOP_PLANS = createSingleDimensionType(48, DataDimension.PLAN, "Top Plans", 
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL },
			200, true);
	public static final TrendChart TOP_PLANS_FOR_SQL = createFixedDimensionType(16, "Top Plans for single SQL", DataDimension.PLAN, DataDimension.SQL, 210, new DatabaseType[]{DatabaseType.ORACLE,DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL});
	public static final TrendChart TOP_SQLS_FOR_PLAN = createFixedDimensionType(111, "Top SQLs for single Plan", DataDimension.SQL, DataDimension.PLAN, 220,  new DatabaseType[]{DatabaseType.ORACLE,DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL});
	public static final TrendChart TOP_PARTITIONS = createSingleDimensionType(46, DataDimension.PARTITION, "Top Partitions",
			new DatabaseType[] { DatabaseType.DB2 }, 300, true);
	public static final TrendChart TOP_PROGRAMS = createSingleDimensionType(4, DataDimension.PROGRAM, "Top Programs", 310, true);
	public static final TrendChart TOP_DATABASES = createSingleDimensionType(45, DataDimension.DATABASE, "Top Databases in Instance",
						new DatabaseType[] { DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.DB2, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL }, 320, true);
	public static final TrendChart TOP_MACHINES = createSingleDimensionType(44, DataDimension.MACHINE, "Top Machines",
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL }, 330, true);
	public static final TrendChart TOP_DBUSERS = createSingleDimensionType(43, DataDimension.DBUSER, "Top Database Users",
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.DB2, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL}, 340, true);
	public static final TrendChart TOP_OSUSERS = createSingleDimensionType(42, DataDimension.OSUSER, "Top Operating System Users",
			new DatabaseType[] { DatabaseType.ORACLE }, 350, true);
	public static final TrendChart TOP_PROCEDURES = createSingleDimensionType(110, DataDimension.PROCEDURE, "Top Procedures",
			new DatabaseType[] { DatabaseType.SYBASE }, 360, true);
	public static final TrendChart TOP_OBJECTS = createSingleDimensionType(47, DataDimension.OBJECT, "Top Objects", 
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.MYSQL, DatabaseType.MARIADB }, 370, true);	
	public static final TrendChart TOP_FILES = createSingleDimensionType(6, DataDimension.FILE, "Top Files", 
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI}, 380, true);
	public static final TrendChart TOP_DRIVES = createSingleDimensionType(210, DataDimension.DRIVE, "Top Drives",
			new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI }, 390, true);
	// Oracle specific.
	public static final TrendChart TOP_MODULES = createSingleDimensionType(40, DataDimension.MODULE, "Top Modules",
			new DatabaseType[] { DatabaseType.ORACLE }, 400, true);		
	public static final TrendChart TOP_ACTIONS = createSingleDimensionType(41, DataDimension.ACTION, "Top Actions",
			new DatabaseType[] { DatabaseType.ORACLE }, 410, true);
	
	// Distributions by hour of wait values for the various WAIT dimensions.
	public static final TrendChart OPERATION_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(108, "Typical Day of Operation Wait", DataDimension.OPERATION, null, new DatabaseType[]{ DatabaseType.MYSQL, DatabaseType.MARIADB }, 1000);
	public static final TrendChart PARTITIONS_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(109,"Typical Day of Partition Wait", DataDimension.PARTITION, null, new DatabaseType[] { DatabaseType.DB2 }, 1001);
	public static final TrendChart PROGRAM_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(101,"Typical Day of Program Wait", DataDimension.PROGRAM, null, null, 1002);
	public static final TrendChart DATABASES_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(105,"Typical Day of Database Wait", DataDimension.DATABASE, null, new DatabaseType[] { DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.DB2, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL }, 1003);
	public static final TrendChart MACHINE_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(102,"Typical Day of Machine Wait", DataDimension.MACHINE, null, 
																									new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL }, 1004);
	public static final TrendChart WAIT_INSTRUMENT_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(115,"Typical Day of Wait Instrument Wait", DataDimension.WAIT_INSTRUMENT, null, new DatabaseType[] { DatabaseType.MYSQL, DatabaseType.MARIADB }, 1005);
	public static final TrendChart DBUSERS_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(103,"Typical Day of Database Users Wait", DataDimension.DBUSER, null, new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.DB2, DatabaseType.SYBASE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL }, 1006);	
	public static final TrendChart OBJECTS_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(116,"Typical Day of Objects Wait", DataDimension.OBJECT, null, new DatabaseType[] { DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.ORACLE }, 1007);	
	public static final TrendChart FILES_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(117,"Typical Day of Files Wait", DataDimension.FILE, null, new DatabaseType[] { DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.SQLSERVER, DatabaseType.ORACLE, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI}, 1008);	
	public static final TrendChart OSUSERS_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(104,"Typical Day of OS Users Wait", DataDimension.OSUSER, null, new DatabaseType[] { DatabaseType.ORACLE }, 1009);	
	public static final TrendChart PLANS_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(119,"Typical Day of Plans Wait", DataDimension.PLAN, null, 
																									new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL }, 1011);		
	public static final TrendChart PROCEDURES_DISTRIBUTION_FOR_INSTANCE = createHourlyDistributionType(123,"Typical Day of Procedures Wait", DataDimension.PROCEDURE, null, new DatabaseType[] { DatabaseType.SYBASE }, 1012);	

	
	// Chart types spanning multiple database instances; not database specific.
	public static final TrendChart TOP_INSTANCES = createSingleDimensionType(9, DataDimension.DATABASE_INSTANCE, "Top Database Instances", 1200, false, true);
	public static final TrendChart TOP_WAITS_ACROSS_INSTANCES = createSingleDimensionType(130, DataDimension.WAIT, "Top Waits across Database Instances", 1201, false, false);
	public static final TrendChart TOP_SQL_ACROSS_INSTANCES = createSingleDimensionType(131, DataDimension.SQL, "Top SQLs across Database Instances", 1202, false, false);	
	
	// Series is Statistics for a single SQL Statement
	public static final TrendChart ONE_SQL_STATISTIC = createFixedDimensionType(150, "Statistic Values for Single SQL", DataDimension.SQL_STATISTIC, DataDimension.SQL, Integer.MAX_VALUE, 
											new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.DB2, DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI });	
	// Statistics per execution for a single SQL Statement
	public static final TrendChart ONE_SQL_PER_EXEC_STATISTIC = createFixedDimensionType(162, "Statistic Values for Single SQL per Execution", 
					DataDimension.SQL_STATISTIC, DataDimension.SQL, Integer.MAX_VALUE, 
					new DatabaseType[] { DatabaseType.ORACLE, DatabaseType.DB2, DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI });
	
	// Oracle RAC
	public static final TrendChart TOP_INSTANCES_BY_RAC_WAIT = createSingleDimensionType(120, DataDimension.DATABASE_INSTANCE, "RAC Overhead Wait across Nodes", 1100, false, false);
	public static final TrendChart RAC_OVERHEAD_FOR_CLUSTER = createSingleDimensionType(121, DataDimension.WAIT_TYPE, "Total RAC Overhead Wait", 1101, false, false);
	/**
	 * Uses the types-array overload, so unlike the two RAC types above it stays databaseSpecific
	 * and is limited to Oracle.
	 */
	public static final TrendChart RAC_OVERHEAD_FOR_NODE = createSingleDimensionType(122, DataDimension.WAIT_TYPE, "RAC Overhead Wait", new DatabaseType[] { DatabaseType.ORACLE }, 1102, false);

	// Resource Metric
	public static final TrendChart RESOURCE_METRIC = new TrendChart(200, null, "Resource Metric", Integer.MAX_VALUE);

	// I/O performance rating for files.
	public static final TrendChart TOP_FILES_BY_READ_SCORE = createSingleDimensionType(300, DataDimension.FILE, "Read I/O Rating",
									new DatabaseType[] { DatabaseType.ORACLE,  DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI }, Integer.MAX_VALUE, false);
	public static final TrendChart TOP_FILES_BY_WRITE_SCORE = createSingleDimensionType(301, DataDimension.FILE, "Write I/O Rating", 
									new DatabaseType[] { DatabaseType.ORACLE,  DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI }, Integer.MAX_VALUE, false);
	public static final TrendChart FILE_VS_OTHER_WAITS = createSingleDimensionType(161, DataDimension.WAIT_TYPE, "File Waits", Integer.MAX_VALUE, true);

	public static final TrendChart DEADLOCK_COUNTS = createSingleDimensionType(400, DataDimension.DEADLOCK, "Deadlock Counts", 
																	new DatabaseType[] { DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI }, Integer.MAX_VALUE, false);
	/**
	 * Like RESOURCE_METRIC, this is built with the constructor directly and keeps the defaults. It
	 * is removed from the per-database list in getTypes.
	 */
	public static final TrendChart ANOMALY = new TrendChart(500, DataDimension.ANOMALY, "Anomaly Detection", Integer.MAX_VALUE);
	
	
	// Helpers for consistent construction, show over time by hour of day for a series and category dimension.
	// Single and fixed dimension show distribution over time for the series dimension (i.e. SQL, wait), and time period for datasets.
	private static TrendChart createHourlyDistributionType(int id, String description, DataDimension dimension, DataDimension fixedDimension, 
															DatabaseType[] types, int orderNum) {
		// Hourly distribution charts never set supportsCustomEvents, so it stays false for them.
		final TrendChart result = new TrendChart(id, dimension, description, orderNum);
		result.fixedDimension = fixedDimension;
		result.hourlyDistribution = true;
		if (types != null) {
			result.supportedDatabaseTypes = Arrays.asList(types);
		}
		return result;
	}

	private static TrendChart createSingleDimensionType(int id, DataDimension dimension, String description, int orderNum, boolean supportsCustomEvents) {
		// Defaults databaseSpecific to true. Only the cross-instance and RAC types pass false,
		// through the six-argument overload.
		return createSingleDimensionType(id, dimension, description, orderNum, true, supportsCustomEvents);
	}
	
	private static TrendChart createSingleDimensionType(int id, DataDimension dimension, String description, int orderNum, boolean databaseSpecific, boolean supportsCustomEvents) {
		final TrendChart result = new TrendChart(id, dimension, description, orderNum);
		// Repeats the constructor's assignment of orderNum and has no further effect.
		result.orderNum = orderNum;
		result.databaseSpecific = databaseSpecific;
		result.supportsCustomEvents = supportsCustomEvents;
		return result;
	}
	/**
	 * Leaves databaseSpecific at its field default of true. A null types array leaves
	 * supportedDatabaseTypes null, which means every database type is supported.
	 */
	private static TrendChart createSingleDimensionType(int id, DataDimension dimension, String description, DatabaseType[] types, int orderNum, boolean supportsCustomEvents) {
		final TrendChart result = new TrendChart(id, dimension, description, orderNum);
		if (types != null) {
			result.supportedDatabaseTypes = Arrays.asList(types);
		}
		result.supportsCustomEvents = supportsCustomEvents;
		return result;
	}

	private static TrendChart createFixedDimensionType(int id, String description, DataDimension dimension, DataDimension fixedDimension, int orderNum, DatabaseType[] types) {
		final TrendChart result = new TrendChart(id, dimension, description, orderNum);
		result.fixedDimension = fixedDimension;
		if (types != null) {
			result.supportedDatabaseTypes = Arrays.asList(types);
		}
		return result;
	}
	
	/** True if this kind of chart is database-specific, false it it's instance-wide */
	private boolean databaseSpecific = true;
	/**
	 * Only set by the single-dimension factories. It stays false for all fixed-dimension and
	 * hourly types.
	 */
	private boolean supportsCustomEvents;
	private int orderNum;
	
	/** The id of the chart type */
	private final int id;
	
	/** The dimension used for the series */
	private final DataDimension seriesDimension;
	
	/** In some cases the series is intended to be over some fixed dimension (SQL ID for instance) */
	private DataDimension fixedDimension;
	
	/** Human readable description of the chart type */
	private final String description;
	
	/** If non-null indicates which database types support this type of chart */
	private List<DatabaseType> supportedDatabaseTypes;
	
	/**
	 * Set only by createHourlyDistributionType. It selects HOUR_OF_DAY as the category dimension.
	 */
	private boolean hourlyDistribution;

	/** Creates the chart type and registers it in the ID map */
	private TrendChart(int id, DataDimension seriesDimension, String description, int orderNum) {
		this.id = id;
		this.seriesDimension = seriesDimension;
		this.description = description;
		this.orderNum = orderNum;
		// Every construction registers itself here, so each static constant below becomes
		// reachable by fromInt and getTypes. TYPE_MAP must be declared before the constants, or it
		// would still be null when they are built. A duplicate id silently replaces the earlier
		// entry in the map.
		TYPE_MAP.put(id, this);
	}
	
	public int toInt() {
		return this.id;
	}
	
	public int getInt() {
		return this.id;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public String toString() {
		// Returns the numeric id, so a string produced here round-trips through fromString.
		return Integer.toString(id);
	}
	
	/** Returns the chart family grouping for this chart type */
	@Override
	public DataDimensionChartFamily getChartFamily() {
		return DataDimensionChartFamily.TREND;
	}
	
	/** Returns true for the chart types that show averages rather than totals */
	public boolean showsAverages() {
		// Only the two SQL average types return true here.
		return (this == ONE_SQL_AVERAGE || this == TOP_SQL_AVERAGE);
	}
	
	/** Returns the category dimension as either time period or hour of day (based on hourlyDistribution flag). */
	public DataDimension getCategoryDimension() {
		// Distribution charts categorise by hour of day. All other charts categorise by time
		// period.
		return hourlyDistribution ? DataDimension.HOUR_OF_DAY : DataDimension.TIME_PERIOD;
	}

	/** Returns true if we need a fixed record of the secondary dimension */
	public boolean requiresFixedDimension() {
		return fixedDimension != null;
	}
	
	/** 
	 * Return true if the chart type shows an "Other" dataset by default.
	 */
	public boolean defaultToShowAllOthers() {
		// These types show an "Other" dataset by default.
		return (this == TOP_WAITS_FOR_SQL ||  this == WAIT_DISTRIBUTION_FOR_SQL 
				|| this == WAIT_DISTRIBUTION_FOR_INSTANCE || this == ALL_WAITS_IN_CATEGORY || this == FILE_VS_OTHER_WAITS);
	}

	/** Returns true if this is a time of day distribution chart */
	public boolean isHourlyDistribution() {
		return hourlyDistribution;
	}

	public boolean isDistributionChart() {
		return hourlyDistribution;
	}

	/** Returns true if this chart type uses statistic data */
	public boolean usesStatistics() {
		// These types are hidden in supportsDatabase when statistics are not collected for the
		// database.
		return this == TrendChart.TOP_SQL_AVERAGE  || this == TrendChart.ONE_SQL_AVERAGE || this == ONE_SQL_STATISTIC || this == ONE_SQL_PER_EXEC_STATISTIC;
	}

	
	/** Returns the fixed dimension for this dimension (makes sense mostly for distribution charts) */
	public DataDimension getFixedDimension() {
		return fixedDimension;
	}
	
	/** Returns the series dimension for this chart type which is usually seen in the legend of the chart */
	public DataDimension getSeriesDimension() {
		return seriesDimension;
	}
	
	/** Returns a description of the series, suitable for use as a label */
	public String getSeriesDescription() {
		// Throws NullPointerException for types built with a null series dimension, such as
		// RESOURCE_METRIC.
		return seriesDimension.getDescription();
	}
	
	/** Returns a human readable description of the trend chart type, suitable for creating new charts. */
	@Override
	public String getDescription() {
		return description;
	}
	
	/** Return true if this chart type is valid and has the required data for the given database. */
	public boolean supportsDatabase(MonitoredDatabase database) {
		// A null database is treated as supported, so callers checking a type without a database
		// context are not blocked. getTypes handles null separately before reaching this point.
		if (database == null) {
			return true;
			
		// No repository yet.
		} else if (database.getRepository() == null) {
			return false;
			
		// Another quick check of supported database types.
		} else if (this.supportedDatabaseTypes != null && !supportedDatabaseTypes.contains(database.getDatabaseType())) {
			return false;
		
		// Extended statistic require the database to be collected for that database.
		} else if (this.usesStatistics() && database.isStatisticsCollected()==false) {
			return false;
			
		// Check for version specific charts.
		} else if (!validDatabaseVersion(database)) {
			return false;
			
		}

		return true;
	}
	
	/** Return true if the given database's type and version support this chart type. */
	private boolean validDatabaseVersion(MonitoredDatabase database) {
		// The I/O rating types are gated on version for every database type. The database type
		// checks below are skipped for them.
		if (this == TOP_FILES_BY_READ_SCORE || this == TOP_FILES_BY_WRITE_SCORE) {
			return IOStatsUtils.supportedVersion(database.getDatabaseVersion());
			
		// Subset of Oracle versions support different details.
		} else if (database.getDatabaseType() == DatabaseType.ORACLE) {
			if (this == TOP_PLANS_FOR_SQL || this == TOP_PLANS || this == TOP_SQLS_FOR_PLAN) {
				return database.supportsPolledPlanCollection();
			} else if (this == TOP_OBJECTS) {
				DatabaseVersion databaseVersion = database.getDatabaseVersion();
				// An unknown Oracle version hides TOP_OBJECTS. Only a major version of 9 or above
				// is accepted, so for example 8 returns false and 9 returns true.
				if (databaseVersion != null) {
					return (databaseVersion.getMajorVersionNumber() >= 9);
				}
				return false;
			}
		// Subset of SQL Server versions support different details.
		} else if (database.getDatabaseType() == DatabaseType.SQLSERVER || 
				database.getDatabaseType() == DatabaseType.AZURESQLDB || 
				database.getDatabaseType() == DatabaseType.AZURESQLMI ) {
			if (this == TOP_PLANS_FOR_SQL || this == TOP_PLANS || this == TOP_SQLS_FOR_PLAN) {
				return database.supportsPolledPlanCollection();
			} else if (this == TOP_FILES) {
				return database.supportsFileCollection();
			} else if (this == TOP_DRIVES) {
				return database.supportsDriveCollection();
			} else if (this == ONE_SQL_STATISTIC || this == ONE_SQL_PER_EXEC_STATISTIC) {
				// Azure variants skip the version check and always return true for the statistic
				// types.
				if (database.getDatabaseType() == DatabaseType.SQLSERVER) {
					DatabaseVersion databaseVersion = database.getDatabaseVersion();
					// For SQL Server statistics, an unknown version is accepted, which is the
					// opposite of the Oracle TOP_OBJECTS case. A known version must have a major
					// number of 9 or above.
					if (databaseVersion != null) {
						return (databaseVersion.getMajorVersionNumber() >= 9);
					}
					return true;	
				}
			}
		}
		return true;
	}
	

	/** 
	 * Static helper for UI to know which chart types are valid for a polled database.
	 * 
	 * @param database if null only the database instances chart is returned
	 */
	public static TrendChart[] getTypes(MonitoredDatabase database) {
		
		if (database == null) {
			return new TrendChart[] { TOP_INSTANCES };
		}
		
		// TYPE_MAP is a HashMap, so this list arrives in no particular order. The Arrays.sort
		// below is what gives the UI a stable order.
		List<TrendChart> resultList = TYPE_MAP.values().stream().filter(x -> x.supportsDatabase(database)).collect(Collectors.toList());

		// DB2 monitoring a single database has no per-database breakdown.
		if (database.getDatabaseType() == DatabaseType.DB2 && database.isDb2MonitorSingleDatabase()) {
			resultList.remove(TOP_DATABASES);
			resultList.remove(DATABASES_DISTRIBUTION_FOR_INSTANCE);
		}
		
		// Don't show these for single polled database.
		resultList.remove(TOP_INSTANCES);
		resultList.remove(TOP_INSTANCES_BY_RAC_WAIT);
		resultList.remove(TrendChart.RAC_OVERHEAD_FOR_CLUSTER);
		resultList.remove(TrendChart.TOP_WAITS_ACROSS_INSTANCES);
		resultList.remove(TrendChart.TOP_SQL_ACROSS_INSTANCES);
		resultList.remove(TrendChart.ONE_SQL_STATISTIC);
		resultList.remove(TrendChart.ONE_SQL_PER_EXEC_STATISTIC);
		resultList.remove(TrendChart.TOP_WAITS_IN_CATEGORY);
		resultList.remove(TrendChart.ALL_WAITS_IN_CATEGORY);
		resultList.remove(TrendChart.TOP_FILES_BY_READ_SCORE);
		resultList.remove(TrendChart.TOP_FILES_BY_WRITE_SCORE);
		resultList.remove(TrendChart.FILE_VS_OTHER_WAITS);
		resultList.remove(TrendChart.RESOURCE_METRIC);
		resultList.remove(TrendChart.DEADLOCK_COUNTS);

		resultList.remove(TrendChart.ANOMALY);

		// Convert to array sorted by order number, then description.
		TrendChart[] resultArray = resultList.toArray(new TrendChart[0]);
		Arrays.sort(resultArray);

		return  resultArray;
	}
	
	/** Accessor for databaseSpecific attr */
	public boolean isDatabaseSpecific() {
		return this.databaseSpecific;
	}

	/** Return true if the given chart type ID maps to a valid trend chart type */
	public static boolean isValidChartTypeId(int id) {
		// The TOP_INSTANCES id is registered in TYPE_MAP but is rejected here on purpose.
		return TYPE_MAP.get(id) != null  && id != TOP_INSTANCES.id;// not for rac instances.
	}

	/**
	 * Accessor for whether the chart's legend should be shown by default.
	 */
	public boolean getShowLegendByDefault() {
		// The legend is hidden by default only for the two per-SQL statistic types.
		return this != ONE_SQL_STATISTIC && this != ONE_SQL_PER_EXEC_STATISTIC;
	}

	/** True if the trend chart normally produces a dataset for each database in the instance vs single database */
	public boolean supportsMultipleDatabases() {
		// Compares by id rather than by reference. With unique ids registered, the two forms give
		// the same result.
		return id == TOP_WAITS_ACROSS_INSTANCES.id || id == TOP_SQL_ACROSS_INSTANCES.id || id == RAC_OVERHEAD_FOR_CLUSTER.id;
	}

	/** True if the chart type can (potentially) generate significant event markers for a non-other dataset */
	public boolean supportsCustomEvents() {
		return this.supportsCustomEvents;
	}
	
	/**
	 * Returns the DataValueType that maps to the trend chart type.
	 */
	public DataValueType getDataValueType() {
		if (this == RESOURCE_METRIC) {
			return DataValueType.METRIC;
		} else if (this == TrendChart.TOP_FILES_BY_READ_SCORE || this == TrendChart.TOP_FILES_BY_WRITE_SCORE) {
			return DataValueType.IO_PERFORMANCE;
		} else if (this == TrendChart.ONE_SQL_STATISTIC || this == TrendChart.ONE_SQL_PER_EXEC_STATISTIC) {
			return DataValueType.SQL_STATISTIC;
		} else if (this == TrendChart.DEADLOCK_COUNTS) {
			return DataValueType.DEADLOCK_COUNTS;
		} else if (this == TrendChart.ANOMALY) {
			return DataValueType.ANOMALY_DAILY;
		}

		// Every type not listed above charts wait time.
		return DataValueType.WAIT_TIME;
	}
	
	public boolean supportsStatsDaySummaryTable() {
		// Only these two SQL types are served from the daily statistics summary.
		return (this == TrendChart.TOP_SQL || this == TrendChart.TOP_SQL_AVERAGE);
	}

	/** Map an integer ID to a type value or throw IAE */
	public static TrendChart fromInt(int typeId) {
		// The int is boxed to look up the Integer key. An unregistered id throws rather than
		// returning null.
		TrendChart result = TYPE_MAP.get(Integer.valueOf(typeId));
		if (result != null) return result;
		throw new IllegalArgumentException("Unknown TrendChartType ID [" + typeId + "]");
	}

	/** Unmarshal this enum from a string holding the integer id or throw IAE */
	public static TrendChart fromString(String id) {
		// Catches everything, including NumberFormatException for null, empty or non-numeric input
		// and the IllegalArgumentException from fromInt. Both are rethrown as one
		// IllegalArgumentException carrying the raw string.
		try {
			int typeID = Integer.parseInt(id);
			return fromInt(typeID);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid TrendChartType ID [" + id + "]");
		}
	}

	@Override
	public int compareTo(TrendChart o) {
		
		// Sorts by orderNum, then by description. Types with equal orderNum (several use
		// Integer.MAX_VALUE) fall back to description order, so getTypes output stays stable. The
		// subtraction cannot overflow for the orderNum values in use, which are all non-negative.
		if (this.orderNum != o.orderNum) {
			return this.orderNum - o.orderNum;
		} else {
			return this.description.compareTo(o.getDescription());
		}
	}

}
