/*
 * Lists PostgreSQL column types by their type name, and marks each with whether its declaration
 * takes a size and whether it also takes a scale. findType resolves a type name to an entry by a
 * case-insensitive search in declaration order. Only numeric is marked as taking both a size and a
 * scale, while types such as text or uuid take neither.
 */
package com.zaltadex.ignite.common.database;

import java.util.Optional;

/**
 * The enumeration that lists all supported column types in Postgres.
 *
 */
public enum PostgreSqlColumnTypes implements ColumnType {

    BYTEA("bytea", false, false),
    CHAR("character", true, false),
    VARCHAR("character varying", true, false),
    NAME("name", false, false),
    TEXT("text", false, false),
    TSQUERY("tsquery", false, false),
    TSVECTOR("tsvector", false, false),
    INT8("bigint", true, false),
    INT4("integer", true, false),
    INT2("smallint", true, false),
    SERIAL8("bigserial", false, false),
    SERIAL4("serial", false, false),
    SERIAL2("smallserial", false, false),
    DECIMAL("numeric", true, true),
    FLOAT48("double precision", true, false),
    FLOAT4("real", true, false),
    MONEY("money", false, false),
    DATE("date", false, false),
    TIME("time without time zone", true, false),
    TIMETZ("time with time zone", true, false),
    TIMESTAMP("timestamp without time zone", true, false),
    TIMESTAMPTZ("timestamp with time zone", true, false),
    BIT("bit", true, false),
    VARBIT("bit varying", true, false),
    BOOL("boolean", false, false),
    BOX("box", false, false),
    CIDR("cidr", false, false),
    CIRCLE("circle", false, false),
    INET("inet", false, false),
    INTERVAL("interval", true, false),
    JSON("json", false, false),
    JSONPATH("jsonpath", false, false),
    JSONB("jsonb", false, false),
    LINE("line", false, false),
    MACADDR("macaddr", false, false),
    MACADDR8("macaddr8", false, false),
    PATH("path", false, false),
    PG_LSN("pg_lsn", false, false),
    PG_SNAPSHOT("pg_snapshot", false, false),
    POINT("point", false, false),
    POLYGON("polygon", false, false),
    TXID_SNAPSHOT("txid_snapshot", false, false),
    UUID("uuid", false, false),
    XML("xml", false, false);

    private final String name;
    /**
     * Whether a declaration of this type carries a scale after its size, as in numeric(10,2).
     */
    private final boolean scale;
    private final boolean size;

    /**
     * Arguments come as size then scale, the reverse of the field order, so CHAR("character",
     * true, false) takes a size and no scale.
     */
    PostgreSqlColumnTypes(String name, boolean size, boolean scale) {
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
     * Finds the matching PostgreSQL column type for the given type name.
     *
     * @param typeName The name of the column type to find.
     * @return The matching column type, or {@code Optional.empty()} if no column type is found.
     */
    public static Optional<ColumnType> findType(String typeName) {
        // Every entry has a distinct name, so the first case-insensitive match is the only one:
        // "NUMERIC" resolves to DECIMAL and "double precision" to FLOAT48.
        for (PostgreSqlColumnTypes types : PostgreSqlColumnTypes.values()) {
            if (types.getName().equalsIgnoreCase(typeName)) {
                return Optional.of(types);
            }
        }

        // A null or unknown name ends here, since equalsIgnoreCase returns false for null.
        return Optional.empty();
    }

}
