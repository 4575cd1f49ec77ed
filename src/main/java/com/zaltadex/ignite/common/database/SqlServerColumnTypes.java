package com.zaltadex.ignite.common.database;

import java.util.Optional;

/**
 * The enumeration that lists all supported column types in Microsoft SQL Server.
 *
 */
public enum SqlServerColumnTypes implements ColumnType {

    BINARY("binary", true, false),
    CHAR("char", true, false),
    IMAGE("image", false, false),
    NCHAR("nchar", true, false),
    NTEXT("ntext", false, false),
    NVARCHAR("nvarchar", true, false),
    TEXT("text", false, false),
    VAR_BINARY("varbinary", true, false),
    VARCHAR("varchar", true, false),
    BIT("bit", false, false),
    BIG_INT("bigint", false, false),
    /**
     * "dec" and "decimal" are separate entries, so both spellings are found.
     */
    DEC("dec", true, true),
    DECIMAL("decimal", true, true),
    FLOAT("float", true, false),
    INT("int", false, false),
    MONEY("money", false, false),
    /**
     * DEC, DECIMAL and NUMERIC are the only SQL Server entries with a scale.
     */
    NUMERIC("numeric", true, true),
    REAL("real", false, false),
    SMALL_INT("smallint", false, false),
    SMALL_MONEY("smallmoney", false, false),
    TINY_INT("tinyint", false, false),
    DATE("date", false, false),
    DATETIME("datetime", false, false),
    DATETIME2("datetime2", true, false),
    DATETIME_OFFSET("datetimeoffset", true, false),
    SMALL_DATETIME("smalldatetime", false, false),
    TIME("time", true, false),
    TIMESTAMP("timestamp", false, false),
    GEOGRAPHY("geography", false, false),
    GEOMETRY("geometry", false, false),
    HIERARCHYID("hierarchyid", false, false),
    STRUCTURED("structured", false, false),
    SQL_VARIANT("sql_variant", false, false),
    UDT("udt", false, false),
    UNIQUE_IDENTIFIER("uniqueidentifier", false, false),
    XML("xml", false, false);

    /**
     * Lookup ignores case, and on duplicate names the first declared entry is returned.
     */
    private final String name;
    private final boolean scale;
    private final boolean size;

    /**
     * Constructor arguments are (name, size, scale), unlike the field order.
     */
    SqlServerColumnTypes(String name, boolean size, boolean scale) {
        this.name = name;
        this.scale = scale;
        this.size = size;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean hasScale() {
        return scale;
    }

    @Override
    public boolean hasSize() {
        return size;
    }

    /**
     * Finds the matching SQL Server column type for the given type name.
     *
     * @param typeName The name of the column type to find.
     * @return The matching column type, or {@code Optional.empty()} if no column type is found.
     */
    public static Optional<ColumnType> findType(String typeName) {
        // Declaration order scan. A null or unmatched name gives an empty result.
        for (SqlServerColumnTypes types : SqlServerColumnTypes.values()) {
            if (types.getName().equalsIgnoreCase(typeName)) {
                return Optional.of(types);
            }
        }

        return Optional.empty();
    }

}
