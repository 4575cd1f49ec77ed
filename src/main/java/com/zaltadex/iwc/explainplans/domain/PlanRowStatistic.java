/*
 * Defines a fixed catalogue of per-database plan statistics as constants and indexes them in three
 * static maps: by database type, by numeric id and by relational-operator attribute name. Each
 * constant registers itself from its constructor, so the maps fill as class initialization runs
 * the declarations in textual order. Within a database type, statistics sort by their order value,
 * which the TreeSets use for both iteration and duplicate detection. The static finders look
 * statistics up by short name, id or attribute name, and return null when nothing matches.
 */
package com.zaltadex.iwc.explainplans.domain;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Typed plan row statistic.
 */
@SuppressWarnings("unused")
public class PlanRowStatistic implements Comparable<PlanRowStatistic> {
    // A map used by other methods
    private static final Map<DatabaseType, Set<PlanRowStatistic>> typeSetByDbTypeMap = new HashMap<>();
    /**
     * Ids are shared across databases, and a later put replaces an earlier one, so fromId(0)
     * returns MYSQL_COST, the last constant declared with id 0.
     */
    private static final Map<Integer, PlanRowStatistic> typeByIdMap = new HashMap<>();
    /**
     * Filled only when the six-argument constructor gets a non-null attribute name, which only SQL
     * Server constants pass.
     */
    private static final Map<String, PlanRowStatistic> typeByRelOpAttribute = new HashMap<>();

    static {
        // These sets must exist before the constants below are built, because each constructor
        // adds itself to its type's set; moving the block or the maps after the constants would
        // make class initialization fail.
        typeSetByDbTypeMap.put(DatabaseType.ORACLE, new TreeSet<>());
        typeSetByDbTypeMap.put(DatabaseType.SQLSERVER, new TreeSet<>());
        typeSetByDbTypeMap.put(DatabaseType.SYBASE, new TreeSet<>());
        typeSetByDbTypeMap.put(DatabaseType.DB2, new TreeSet<>());
        typeSetByDbTypeMap.put(DatabaseType.POSTGRESQL, new TreeSet<>());
        typeSetByDbTypeMap.put(DatabaseType.MYSQL, new TreeSet<>());
    }

    /**
     * Their display names are the strings OraclePlanRow.getPlanRowAsText switches on, and orders 0
     * to 3 fix the set's iteration order.
     */
    public static final PlanRowStatistic ORACLE_COST = new PlanRowStatistic(0, "COST", "Cost", 0, DatabaseType.ORACLE);
    public static final PlanRowStatistic ORACLE_CARDINALITY = new PlanRowStatistic(1, "CARD", "Cardinality", 1,
            DatabaseType.ORACLE);
    public static final PlanRowStatistic ORACLE_BYTES = new PlanRowStatistic(2, "BYTES", "Bytes", 2, DatabaseType.ORACLE);
    public static final PlanRowStatistic ORACLE_TIME = new PlanRowStatistic(3, "TIME", "Time", 3, DatabaseType.ORACLE);

    public static final PlanRowStatistic POSTGRES_COST = new PlanRowStatistic(0, "COST", "Cost", 0, DatabaseType.POSTGRESQL);
    public static final PlanRowStatistic POSTGRES_NO_OF_ROWS = new PlanRowStatistic(1, "ROWS", "NoOfRows", 1,
            DatabaseType.POSTGRESQL);
    public static final PlanRowStatistic POSTGRES_BYTES = new PlanRowStatistic(2, "BYTES", "Bytes", 2, DatabaseType.POSTGRESQL);

    public static final PlanRowStatistic MYSQL_COST = new PlanRowStatistic(0, "COST", "Cost", 0, DatabaseType.MYSQL);
    public static final PlanRowStatistic MYSQL_NO_OF_ROWS = new PlanRowStatistic(1, "ROWS", "NoOfRows", 1, DatabaseType.MYSQL);

    /**
     * DB2 ids start at 100 and SQL Server ids at 200, so neither collides with the 0 to 3 range
     * used by the other databases.
     */
    public static final PlanRowStatistic DB2_TOTAL_COST = new PlanRowStatistic(100, "COST", "TotalCost", 0, DatabaseType.DB2);
    public static final PlanRowStatistic DB2_CPUCOST = new PlanRowStatistic(101, "CPUCOST", "CPUCost", 1, DatabaseType.DB2);
    public static final PlanRowStatistic DB2_IOCOST = new PlanRowStatistic(102, "IOCOST", "IOCost", 2, DatabaseType.DB2);
    public static final PlanRowStatistic DB2_FIRSTROW_COST = new PlanRowStatistic(103, "FRCOST", "FirstRowCost", 3,
            DatabaseType.DB2);
    public static final PlanRowStatistic DB2_REMOTE_TOTAL_COST = new PlanRowStatistic(104, "RTCOST", "RemoteTotalCost", 4,
            DatabaseType.DB2);
    public static final PlanRowStatistic DB2_BUFFERS = new PlanRowStatistic(105, "BUFFERS", "Buffers", 5, DatabaseType.DB2);
    public static final PlanRowStatistic DB2_PREDICATE = new PlanRowStatistic(106, "PRED", "Predicate", 6, DatabaseType.DB2);
    public static final PlanRowStatistic DB2_PREDICATE_FILTER_FACTOR = new PlanRowStatistic(107, "PREDFF",
            "PredicateFilterFactor", 7, DatabaseType.DB2);

    /**
     * The fourth argument is the attribute name indexed for lookup, which can differ from the
     * display name, e.g. AvgRowSize for MSSQL_AVERAGE_ROW_SIZE.
     */
    public static final PlanRowStatistic MSSQL_ESTIMATE_ROWS = new PlanRowStatistic(200, "ESTROWS", "EstimateRows",
            "EstimateRows", 1, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_ESTIMATE_IO = new PlanRowStatistic(201, "ESTIO", "EstimateIO", "EstimateIO", 2,
            DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_ESTIMATE_CPU = new PlanRowStatistic(202, "ESTCPU", "EstimateCPU", "EstimateCPU", 3,
            DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_AVERAGE_ROW_SIZE = new PlanRowStatistic(203, "AVGROWSIZE", "AverageRowSize",
            "AvgRowSize", 4, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_TOTAL_SUBTREE_COST = new PlanRowStatistic(204, "SUBTREECOST", "TotalSubtreeCost",
            "EstimateTotalSubtreeCost", 5, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_PARALLEL = new PlanRowStatistic(205, "PARALLEL", "Parallel", "Parallel", 6,
            DatabaseType.SQLSERVER);
    /**
     * Built with the five-argument constructor, so EstimateExecutions gets no attribute-name entry
     * and the attribute lookup returns null for it.
     */
    public static final PlanRowStatistic MSSQL_ESTIMATE_EXECUTIONS = new PlanRowStatistic(206, "ESTEXECS",
            "EstimateExecutions", 7, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_ESTIMATE_REBINDS = new PlanRowStatistic(207, "ESTREBINDS", "EstimateRebinds",
            "EstimateRebinds", 8, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_ESTIMATE_REWINDS = new PlanRowStatistic(208, "ESTREWINDS", "EstimateRewinds",
            "EstimateRewinds", 9, DatabaseType.SQLSERVER);
    public static final PlanRowStatistic MSSQL_TABLE_CARDINALITY = new PlanRowStatistic(209, "TABCARD", "TableCardinality",
            "TableCardinality", 10, DatabaseType.SQLSERVER);


    private final int id;
    private final String shortName;
    private final String displayName;
    private final DatabaseType databaseType;
    /**
     * Sort key within a database type; it must be unique per type, because TreeSet treats an equal
     * compareTo result as the same element and keeps only the first.
     */
    private final int order;

    /**
     * Constructor.
     *
     * @param id
     *            authoritative id.
     * @param shortName
     *            short name.
     * @param displayName
     *            display name.
     * @param order
     *            an order of preference.
     * @param databaseType
     *            corresponding database type.
     */
    private PlanRowStatistic(int id, String shortName, String displayName, int order, DatabaseType databaseType) {
        // Delegates with a null attribute name, so the statistic is not indexed by attribute.
        this(id, shortName, displayName, null, order, databaseType);
    }

    private PlanRowStatistic(int id, String shortName, String displayName, String relOpAttribute, int order,
            DatabaseType databaseType) {
        this.id = id;
        this.shortName = shortName;
        this.displayName = displayName;
        this.order = order;
        this.databaseType = databaseType;
        // Runs while each constant is initialized; the map must already hold a set for
        // databaseType.
        typeSetByDbTypeMap.get(databaseType).add(this);
        typeByIdMap.put(id, this);
        if (relOpAttribute != null) {
            typeByRelOpAttribute.put(relOpAttribute, this);
        }
    }

    public int getId() {
        return id;
    }

    public int toInt() {
        return id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        String res = "PlanRowStatistic" + " [databaseType=" + databaseType + ",id=" + id + ",shortName=" + shortName
                + ",displayName=" + displayName + ",order=" + order + "]";
        return res;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Compares order only and ignores database type, so statistics of different databases with
     * equal order compare as equal; with the small order values used, the subtraction cannot
     * overflow.
     */
    @Override
    public int compareTo(PlanRowStatistic obj) {
        return (this.order - obj.order);
    }

    /**
     * Searches only the given type's set, in ascending order, and returns the first short-name
     * match or null; a type with no registered set makes get return null and the stream call fail.
     */
    public static PlanRowStatistic getPlanStatisticFromShortName(DatabaseType dbType, String actualShortName) {
        return typeSetByDbTypeMap.get(dbType).stream().filter(t -> t.getShortName().equals(actualShortName)).findFirst()
                .orElse(null);
    }

    /**
     * Returns null for an unknown id.
     */
    public static PlanRowStatistic fromId(int statisticId) {
        return typeByIdMap.get(statisticId);
    }

    /**
     * Exact, case-sensitive lookup by attribute name; returns null when absent.
     */
    public static PlanRowStatistic getPlanStatisticFromRelOpAttributeName(String actualRelOpName) {
        return typeByRelOpAttribute.get(actualRelOpName);
    }
}
