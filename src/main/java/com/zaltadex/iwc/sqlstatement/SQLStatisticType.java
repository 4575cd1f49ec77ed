/*
 * Defines a fixed, serializable set of SQL statistic kinds, each with an integer id, a display
 * name, the database types it applies to, a column name and an optional version restriction. Every
 * constant registers itself in a static id map as it is built, and that map backs lookup by id and
 * the lists of types offered for a monitored database. Many constants are per-platform aliases
 * that point at a base type through the mapped type and reuse its column name. The MySQL/MariaDB
 * counters point at REAL_TIME_STATS and are listed separately. Equality, hashing and ordering all
 * use the id alone.
 */
package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.statspoll.SybaseStatsHelper;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * Specification for the SQL Statistics loaded into portal.  The stats are represented in this object as an
 * id, so changes to the id of any values would change their meaning and could create serialization problems.
 */
public final class SQLStatisticType implements Serializable, Comparable<SQLStatisticType> {
    private static final long serialVersionUID = -7780168179437071328L;

    /**
     * Filled by each constant's constructor; it must be declared and initialized above the
     * constants, because static initializers run in textual order and a constant built first would
     * find a null map. Ids are keys, so a repeated id would replace the earlier constant for
     * fromInt and for every type list.
     */
    private static final Map<Integer, SQLStatisticType> TYPE_MAP = new HashMap<>();

    /**
     * These ids are the stored and serialized identity of each statistic, so changing one changes
     * what saved values mean. They are grouped in ranges per platform and are all distinct.
     */
    private static final int _EXECUTIONS = 1;
    private static final int _SORTS = 2;
    private static final int _PARSES = 3;
    private static final int _DISK_READS = 4;
    private static final int _BUFFER_GETS = 5;
    private static final int _ROWS_PROCESSED = 6;

    private static final int _PHYSICAL_READS = 11;
    private static final int _LOGICAL_READS = 12;
    private static final int _LOGICAL_WRITES = 13;

    private static final int _ROWS_WRITTEN = 21;
    private static final int _ROWS_READ = 22;
    private static final int _COMPILATIONS = 23;

    private static final int _REAL_TIME_STATS = 30;
    private static final int _ROWS_SENT = 31;
    private static final int _ROWS_EXAMINED = 32;
    private static final int _CREATED_TMP_TABLES = 33;
    private static final int _SELECT_FULL_JOIN = 34;
    private static final int _SORT_ROWS = 35;
    private static final int _SUM_ERRORS = 36;
    private static final int _SUM_WARNINGS = 37;
    private static final int _SUM_SORT_MERGE_PASSES = 38;
    private static final int _SUM_CREATED_TMP_DISK_TABLES = 39;
    private static final int _SUM_NO_INDEX_USED = 40;
    private static final int _COUNT_STAR = 41;
    private static final int _SUM_ROWS_EXAMINED = 42;

    private static final int _BLKS_READ = 43;
    private static final int _BLKS_WRITTEN = 44;
    private static final int _BLKS_HIT = 45;
    private static final int _BLKS_DIRTIED = 46;

    //Stats from DB2 view SYSIBMADM.SNAPDYN_SQL and
    //Oracle view v$sqlarea
    public static final SQLStatisticType EXECUTIONS = new SQLStatisticType(_EXECUTIONS, "Executions", null, "EXECS", null);
    /**
     * Base types map to themselves and carry no restrictions; EXECUTIONS above has null database
     * types, so it applies to every database type.
     */
    public static final SQLStatisticType SORTS = new SQLStatisticType(_SORTS, "Sorts", new DatabaseType[]{DatabaseType.DB2, DatabaseType.ORACLE}, "SORTS", null);
    public static final SQLStatisticType BUFFER_GETS = new SQLStatisticType(_BUFFER_GETS, "Buffer Gets", new DatabaseType[]{DatabaseType.ORACLE}, "BGETS", null);
    public static final SQLStatisticType PARSES = new SQLStatisticType(_PARSES, "Parses", new DatabaseType[]{DatabaseType.ORACLE}, "PARSES", null);
    public static final SQLStatisticType DISK_READS = new SQLStatisticType(_DISK_READS, "Disk Reads", new DatabaseType[]{DatabaseType.ORACLE}, "DREADS", null);


    //Stats from general sqlstatement table, limited by version in DatabaseRestrictions
    public static final SQLStatisticType ROWS_PROCESSED = new SQLStatisticType(_ROWS_PROCESSED, "Rows Processed", new DatabaseType[]{DatabaseType.ORACLE, DatabaseType.SYBASE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
            DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL}, "ROW_COUNT", new RowsProcessedRestrictions());

    //SQL Server and Sybase specific stats
    public static final SQLStatisticType LOGICAL_READS = new SQLStatisticType(_LOGICAL_READS, "Logical Reads", new DatabaseType[]{DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI}, "BGETS", BUFFER_GETS, null);
    /**
     * Alias of DISK_READS: it shares the DREADS column, and getMappedType returns DISK_READS, so
     * these platforms report physical reads where Oracle reports disk reads.
     */
    public static final SQLStatisticType PHYSICAL_READS = new SQLStatisticType(_PHYSICAL_READS, "Physical Reads", new DatabaseType[]{DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI}, "DREADS", DISK_READS, null);
    public static final SQLStatisticType LOGICAL_WRITES = new SQLStatisticType(_LOGICAL_WRITES, "Logical Writes", new DatabaseType[]{DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI}, "PARSES", PARSES, null);


    //DB2 cumulative stats
    public static final SQLStatisticType ROWS_WRITTEN = new SQLStatisticType(_ROWS_WRITTEN, "Rows Written", new DatabaseType[]{DatabaseType.DB2}, "BGETS", BUFFER_GETS, null);
    /**
     * The DB2 aliases follow the same rule: each uses the column name of the type it maps to
     * (BGETS, DREADS, PARSES).
     */
    public static final SQLStatisticType ROWS_READ = new SQLStatisticType(_ROWS_READ, "Rows Read", new DatabaseType[]{DatabaseType.DB2}, "DREADS", DISK_READS, null);
    public static final SQLStatisticType COMPILATIONS = new SQLStatisticType(_COMPILATIONS, "Compilations", new DatabaseType[]{DatabaseType.DB2}, "PARSES", PARSES, null);

    //block reads and writes from pg_stat_statements
    public static final SQLStatisticType BLKS_READ = new SQLStatisticType(_BLKS_READ, "Blocks Read", new DatabaseType[]{DatabaseType.POSTGRESQL}, "DREADS", DISK_READS, null);
    public static final SQLStatisticType BLKS_WRITTEN = new SQLStatisticType(_BLKS_WRITTEN, "Blocks Written", new DatabaseType[]{DatabaseType.POSTGRESQL}, "PARSES", PARSES, null);
    public static final SQLStatisticType BLKS_HIT = new SQLStatisticType(_BLKS_HIT, "Block hits", new DatabaseType[]{DatabaseType.POSTGRESQL}, "BGETS", BUFFER_GETS, null);
    /**
     * Reuses the SORTS column; SORTS itself applies only to DB2 and Oracle, so on PostgreSQL this
     * type is the only one claiming that column.
     */
    public static final SQLStatisticType BLKS_DIRTIED = new SQLStatisticType(_BLKS_DIRTIED, "Blocks dirtied", new DatabaseType[]{DatabaseType.POSTGRESQL}, "SORTS", SORTS, null);


    //MySQL/Maria real-time stats table records
    public static final SQLStatisticType REAL_TIME_STATS = new SQLStatisticType(_REAL_TIME_STATS, "Real Time Stats", null, "RTSTATS", null);
    //aliasing of MySQL stats to more common names
    public static final SQLStatisticType ROWS_SENT = new SQLStatisticType(_ROWS_SENT, "Rows Affected or Sent", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "ROW_COUNT", ROWS_PROCESSED, null);
    /**
     * ROWS_EXAMINED and SUM_ROWS_EXAMINED share a display name but have different ids, columns and
     * mapped types, so they are unequal and are listed by different methods.
     */
    public static final SQLStatisticType ROWS_EXAMINED = new SQLStatisticType(_ROWS_EXAMINED, "Rows Examined", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "DREADS", DISK_READS, null);
    public static final SQLStatisticType CREATED_TMP_TABLES = new SQLStatisticType(_CREATED_TMP_TABLES, "Temp Tables Created", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "BGETS", BUFFER_GETS, null);
    public static final SQLStatisticType SELECT_FULL_JOIN = new SQLStatisticType(_SELECT_FULL_JOIN, "Full Table Scan Joins", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "PARSES", PARSES, null);
    public static final SQLStatisticType SORT_ROWS = new SQLStatisticType(_SORT_ROWS, "Rows Sorted", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SORTS", SORTS, null);
    /**
     * From here each type maps to REAL_TIME_STATS and names its own column, so getTypes skips it
     * and only getRealTimeTypes returns it.
     */
    public static final SQLStatisticType SUM_ERRORS = new SQLStatisticType(_SUM_ERRORS, "Sum Errors", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_ERRORS", REAL_TIME_STATS, null);
    public static final SQLStatisticType SUM_WARNINGS = new SQLStatisticType(_SUM_WARNINGS, "Sum Warnings", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_WARNINGS", REAL_TIME_STATS, null);
    public static final SQLStatisticType SUM_SORT_MERGE_PASSES = new SQLStatisticType(_SUM_SORT_MERGE_PASSES, "Sort Merge Passes", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_SORT_MERGE_PASSES", REAL_TIME_STATS, null);
    public static final SQLStatisticType SUM_CREATED_TMP_DISK_TABLES = new SQLStatisticType(_SUM_CREATED_TMP_DISK_TABLES, "Tmp Disk Tables Created", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_CREATED_TMP_DISK_TABLES", REAL_TIME_STATS, null);
    public static final SQLStatisticType SUM_NO_INDEX_USED = new SQLStatisticType(_SUM_NO_INDEX_USED, "No Index Used", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_NO_INDEX_USED", REAL_TIME_STATS, null);
    /**
     * Shares the display name "Executions" with EXECUTIONS; toString returns the name, so the two
     * print alike though they are unequal.
     */
    public static final SQLStatisticType COUNT_STAR = new SQLStatisticType(_COUNT_STAR, "Executions", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "COUNT_STAR", REAL_TIME_STATS, null);
    public static final SQLStatisticType SUM_ROWS_EXAMINED = new SQLStatisticType(_SUM_ROWS_EXAMINED, "Rows Examined", new DatabaseType[]{DatabaseType.MYSQL, DatabaseType.MARIADB}, "SUM_ROWS_EXAMINED", REAL_TIME_STATS, null);

    /**
     * The identity used by equals, hashCode, compareTo and TYPE_MAP.
     */
    private final int id;
    /**
     * Null means the type applies to every database type, and appliesTo then skips any restriction
     * check.
     */
    @Nullable
    private final List<DatabaseType> dbTypes;
    private final String name;
    private final String columnName;
    /**
     * Never null: a type built without a target maps to itself, so base types return themselves
     * here.
     */
    private final SQLStatisticType mappedType;
    /**
     * Null for every constant except ROWS_PROCESSED, whose version minimums come from
     * RowsProcessedRestrictions.
     */
    private final DatabaseRestrictions databaseRestrictions;

    private SQLStatisticType(int id, String name, DatabaseType[] dbTypes, String columnName, DatabaseRestrictions restrictions) {
        this(id, name, dbTypes, columnName, null, restrictions);
    }

    private SQLStatisticType(int id, String name, DatabaseType[] dbTypes, String columnName, SQLStatisticType mappedTo, DatabaseRestrictions databaseRestrictions) {
        this.id = id;
        this.name = name;
        // Keeps null as the all-types marker; otherwise wraps the array as a fixed-size list for
        // contains checks.
        this.dbTypes = dbTypes == null ? null : Arrays.asList(dbTypes);
        this.columnName = columnName;
        this.mappedType = mappedTo != null ? mappedTo : this;
        this.databaseRestrictions = databaseRestrictions;
        // Runs inside the static initializer of each constant, which is why TYPE_MAP must already
        // exist.
        TYPE_MAP.put(id, this);
    }

    public int getId() {
        return id;
    }

    public int toInt() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Indicates whether this Statistic Type applies to the given DatabaseType
     *
     * @param dbType The Database Type to check
     * @param dbVersion The Database Version to check against the type's restrictions
     * @return true if this type applies to all db types, or if it applies to the given database type
     * and the db version is supported by the type (if there are defined database restrictions)
     */
    public boolean appliesTo(DatabaseType dbType, DatabaseVersion dbVersion) {
        // Example: ROWS_PROCESSED on Oracle matches the type list, and isSupported finds no Oracle
        // entry, so it returns true; on SQL Server the build minimums decide. isSupported looks up
        // the version's own database type, not the dbType argument.
        return dbTypes == null || (dbTypes.contains(dbType) && ((databaseRestrictions == null) || databaseRestrictions.isSupported(dbVersion)));
    }

    public String getColumnName() {
        return columnName;
    }

    public SQLStatisticType getMappedType() {
        return mappedType;
    }

    @Override
    public int compareTo(SQLStatisticType type) {
        // Ordering by id agrees with equals, so the TreeSets below sort and de-duplicate by id.
        return Integer.compare(this.id, type.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SQLStatisticType type = (SQLStatisticType) o;
        // Comparing ids rather than references lets a deserialized copy, which is a new object,
        // equal its constant.
        return id == type.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public boolean isRealTimeStatisticType() {
        // Also true for REAL_TIME_STATS itself, because it maps to itself.
        return REAL_TIME_STATS.equals(mappedType);
    }

    public static SQLStatisticType fromInt(int id) {
        // Returns null for an id that no constant registered.
        return TYPE_MAP.get(id);
    }

    public static SQLStatisticType[] getSummarizedTypes(MonitoredDatabase database) {
        return getTypes(database);
    }

    /**
     * Returns a array of all SQLStatisticType, except for those that aren't valid for end user use, mainly {@link SQLStatisticType#REAL_TIME_STATS}
     *
     * @return a array of SQLStatisticType
     */
    public static SQLStatisticType[] getTypes() {
        // Drops REAL_TIME_STATS and every type mapped to it, but keeps types for all platforms.
        // Order follows HashMap iteration, so unlike getTypes(database) the result is not sorted
        // by id.
        return TYPE_MAP.values().stream().filter(t -> !t.getMappedType().equals(REAL_TIME_STATS)).distinct().toArray(SQLStatisticType[]::new);
    }

    /**
     * Returns a array of SQLStatisticType that are valid for the give MonitoredDatabase, except for those
     * that aren't valid for end user use, mainly {@link SQLStatisticType#REAL_TIME_STATS}
     *
     * @param database -- the database to check
     * @return a array of SQLStatisticType
     */
    public static SQLStatisticType[] getTypes(MonitoredDatabase database) {
        DatabaseType dbType = database.getDatabaseType();
        DatabaseVersion dbVersion = database.getDatabaseVersion();
        Set<SQLStatisticType> types = new TreeSet<>();
        for (SQLStatisticType type : TYPE_MAP.values()) {
            // A type survives only if it is not tied to real-time stats and applies to this type
            // and version; on MySQL that leaves EXECUTIONS, ROWS_SENT, ROWS_EXAMINED,
            // CREATED_TMP_TABLES, SELECT_FULL_JOIN and SORT_ROWS.
            if (!REAL_TIME_STATS.equals(type.getMappedType()) && type.appliesTo(dbType, dbVersion)) {
                // For Sybase, ROWS_PROCESSED is kept only when SybaseStatsHelper reports
                // rows-affected data for this database id; the check is made on every call.
                if (dbType == DatabaseType.SYBASE && ROWS_PROCESSED.equals(type)) {
                    if (SybaseStatsHelper.rowsAffectedExists(database.getId())) {
                        types.add(type);
                    }
                } else {
                    types.add(type);
                }
            }
        }
        // The TreeSet yields the types in ascending id order.
        return types.toArray(new SQLStatisticType[types.size()]);
    }

    /**
     * Returns a array of SQLStatisticType that are valid for the give MonitoredDatabase and
     * are mapped to {@link SQLStatisticType#REAL_TIME_STATS}
     *
     * @param database -- the database to check
     * @return a array of SQLStatisticType
     */
    public static SQLStatisticType[] getRealTimeTypes(MonitoredDatabase database) {
        DatabaseType dbType = database.getDatabaseType();
        DatabaseVersion dbVersion = database.getDatabaseVersion();
        Set<SQLStatisticType> types = new TreeSet<>();
        for (SQLStatisticType type : TYPE_MAP.values()) {
            // Excludes REAL_TIME_STATS itself, which maps to itself and has null types so it would
            // otherwise pass, and keeps applicable types mapped to it; on MySQL or MariaDB this
            // gives the seven counters SUM_ERRORS through SUM_ROWS_EXAMINED in id order.
            if (!REAL_TIME_STATS.equals(type) && type.appliesTo(dbType, dbVersion) && REAL_TIME_STATS.equals(type.getMappedType())) {
                types.add(type);
            }
        }
        return types.toArray(new SQLStatisticType[types.size()]);
    }

    private static class RowsProcessedRestrictions extends DatabaseRestrictions {
        private static final long serialVersionUID = -8480801146469077945L;

        @Override
        protected void initializeRestrictions() {
            //rows processed field requires a minimum build per major version
            addSupportedDatabaseVersions(DatabaseType.SQLSERVER, new int[][]{{10, 50, 2500}, {11, 0, 2100, 60}});
            // Each row begins with the major version its minimum applies from and is checked with
            // equalsOrGreater. A SQL Server below major 10, or an Azure SQL MI below major 12,
            // matches no row and is unsupported. Types without an entry, such as Oracle or Sybase,
            // are unrestricted.
            addSupportedDatabaseVersions(DatabaseType.AZURESQLMI, new int[][]{{12, 0, 2000, 8}});

        }
    }

    private static abstract class DatabaseRestrictions implements Serializable {
        private static final long serialVersionUID = -847070188399981144L;

        /**
         * Keyed by database type and filled only during construction, through
         * initializeRestrictions.
         */
        private final Map<DatabaseType, int[][]> supportedVersionMap = new EnumMap<>(DatabaseType.class);

        DatabaseRestrictions() {
            // Called from the base constructor before any subclass field initializer runs; it
            // works because supportedVersionMap belongs to this class and is already set, but an
            // override must not rely on fields of its own class.
            initializeRestrictions();
        }

        protected abstract void initializeRestrictions();

        void addSupportedDatabaseVersions(DatabaseType dbType, int[][] versions) {
            supportedVersionMap.put(dbType, versions);
        }

        boolean isSupported(DatabaseVersion dbVersion) {
            // A database type with no entry is unrestricted and returns true.
            int[][] supportedVersions = supportedVersionMap.get(dbVersion.getDatabaseType());
            if (supportedVersions == null) {
                return true;
            }

            // the highest listed major version not above the database's decides
            boolean isSupported = false;
            int supportedMajorVersion = -1;
            int dbMajorVersion = dbVersion.getMajorVersionNumber();
            for (int[] supportedVersion : supportedVersions) {
                int majorVersion = supportedVersion[0];

                // Picks the highest listed major not above the database's major, whatever the row
                // order. Example for SQL Server 12.x: the row for 10 matches first, then the row
                // for 11 replaces it, so the answer is equalsOrGreater against 11.0.2100.60. For
                // 10.x only the first row matches; for 9.x none match and the result stays false.
                if (dbMajorVersion >= majorVersion && majorVersion > supportedMajorVersion) {
                    isSupported = dbVersion.equalsOrGreater(supportedVersion);
                    // Records the chosen major so a lower row met later cannot replace the
                    // decision.
                    supportedMajorVersion = Math.max(majorVersion, majorVersion);
                }
            }

            return isSupported;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            DatabaseRestrictions that = (DatabaseRestrictions) obj;
            return Objects.equals(supportedVersionMap, that.supportedVersionMap);
        }

        @Override
        public int hashCode() {
            return Objects.hash(supportedVersionMap);
        }
    }
}
