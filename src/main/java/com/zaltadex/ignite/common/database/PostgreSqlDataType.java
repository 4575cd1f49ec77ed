/*
 * Estimates how many bytes a PostgreSQL column takes, from its type name and an optional declared
 * length. Each entry holds a fixed byte count, or the 2000 used for large or variable values, or 0
 * with a function that computes bytes from the length. getDataStorageBytes looks up the entry by
 * case-insensitive name and picks among these three cases.
 */
package com.zaltadex.ignite.common.database;

import java.util.Arrays;
import java.util.function.Function;

/**
 * The enumeration that maps all PostgreSql types to specific size (bytes)
 */
public enum PostgreSqlDataType {
    BYTEA("bytea", 2000, null),
    /**
     * Length-based character entries add 4 to the declared length, so character varying(50) gives
     * 54 bytes.
     */
    CHAR("character", 0, varcharLength -> 4 + varcharLength),
    VARCHAR("character varying", 0, varcharLength -> 4 + varcharLength),
    BPCHAR("bpchar", 0, varcharLength -> 4 + varcharLength),
    NAME("name", 64, null),
    TEXT("text", 2000, null),
    TSQUERY("tsquery", 2000, null),
    TSVECTOR("tsvector", 2000, null),
    INT8("bigint", 8, null),
    INT4("integer", 4, null),
    INT2("smallint", 2, null),
    SERIAL8("bigserial", 8, null),
    SERIAL4("serial", 4, null),
    SERIAL2("smallserial", 2, null),
    /**
     * Integer division applies here, so numeric with length 10 gives 8 + (10/4)*2 = 8 + 4 = 12
     * bytes.
     */
    DECIMAL("numeric", 0, (length -> (8 + (length/4)*2))),
    FLOAT48("double precision", 8, null),
    FLOAT4("real", 4, null),
    MONEY("money", 4, null),
    DATE("date", 4, null),
    TIME("time without time zone", 8, null),
    TIMETZ("time with time zone", 12, null),
    TIMESTAMP("timestamp without time zone", 8, null),
    TIMESTAMPTZ("timestamp with time zone", 8, null),
    /**
     * bit(20) gives 8 + 20/8 = 10 bytes, because integer division drops the remainder.
     */
    BIT("bit", 0, length -> 8 + length / 8),
    VARBIT("bit varying", 0, length -> 8 + length / 8),
    BOOL("boolean", 1, null),
    BOX("box", 32, null),
    CIDR("cidr", 19, null),
    CIRCLE("circle", 24, null),
    INET("inet", 19, null),
    INTERVAL("interval", 12, null),
    JSON("json", 2000, null),
    JSONPATH("jsonpath", 2000, null),
    JSONB("jsonb", 2000, null),
    LINE("line", 32, null),
    MACADDR("macaddr", 6, null),
    MACADDR8("macaddr8", 8, null),
    PATH("path", 2000, null),
    PG_LSN("pg_lsn", 8, null),
    PG_SNAPSHOT("pg_snapshot", 2000, null),
    POINT("point", 16, null),
    POLYGON("polygon", 2000, null),
    TXID_SNAPSHOT("txid_snapshot", 2000, null),
    UUID("uuid", 16, null),
    XML("xml", 2000, null);

    private static final int BIG_DATATYPE = 2000;
    public static final int DYNAMIC_DATATYPE = 0;

    private final String name;
    private final int storageBytes;
    private final transient Function<Integer, Integer> func;

    PostgreSqlDataType(String name, int storageBytes, Function<Integer, Integer> func){
        this.name = name;
        this.storageBytes = storageBytes;
        this.func = func;
    }

    public int getStorageBytes(){
        return storageBytes;
    }

    public Function<Integer, Integer> getFunc() {
        return func;
    }

    public static int getDataStorageBytes(String dataType, Integer length){

        // A null type name returns 0, while an unknown name yields the length or 2000.
        if(dataType == null) return DYNAMIC_DATATYPE;

        final PostgreSqlDataType type = findDataType(dataType);
        if (type != null) {
            if(type.storageBytes == DYNAMIC_DATATYPE){
                // Only entries with storage 0 carry a function, so func is not null here. A null,
                // zero or negative length skips the function and gives 2000.
                if(length != null && length > 0){
                    return type.func.apply(length);
                }
                return BIG_DATATYPE;
            }else if(type.storageBytes == BIG_DATATYPE){
                return BIG_DATATYPE;
            }else {
                return type.storageBytes;
            }
        }

        // For an unknown type name, the length itself is the byte count when it is above 1, so a
        // length of 1, 0 or null gives 2000.
        if(length != null && length > 1){
            return length;
        }

        return BIG_DATATYPE;
    }

    private static PostgreSqlDataType findDataType(String dataType){
        return Arrays.stream(values()).filter(type -> type.name.equalsIgnoreCase(dataType)).findFirst().orElse(null);
    }
}
