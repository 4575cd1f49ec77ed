/*
 * Estimates how many bytes a SQL Server column takes, from its type name and a length or
 * precision. One name may map to several entries: some hold a precision range with a fixed size,
 * some hold only a fixed size, and length-based ones hold 0 and a function. getDataStorageBytes
 * walks the matching entries in declaration order and returns the first that applies, falling back
 * to 2000.
 */
package com.zaltadex.ignite.common.database;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Range;

/**
 * The enumeration that maps all SqlServer types to specific size (bytes)
 */
public enum SqlServerDataType {
    BIT("bit", null, 1, null),
    BIG_INT("bigint", null, 8, null),
    /**
     * Decimal precision is split into four ranges. decimal(12) skips 1..9 and matches 10..19,
     * giving 9 bytes, while a precision outside 1..38, or a null one, gives 2000.
     */
    DECIMAL5("decimal", Range.between(1, 9), 5, null),
    DECIMAL9("decimal", Range.between(10, 19), 9, null),
    DECIMAL13("decimal", Range.between(20, 28), 13, null),
    DECIMAL17("decimal", Range.between(29, 38), 17, null),
    FLOAT4("float", Range.between(1, 24), 4, null),
    FLOAT8("float", Range.between(25, 53), 8, null),
    INT("int", null, 4, null),
    MONEY("money", null, 8, null),
    NUMERIC5("numeric", Range.between(1, 9), 5, null),
    NUMERIC9("numeric", Range.between(10, 19), 9, null),
    NUMERIC13("numeric", Range.between(20, 28), 13, null),
    NUMERIC17("numeric", Range.between(29, 38), 17, null),
    REAL("real", null, 4, null),
    SMALL_MONEY("smallmoney", null, 4, null),
    SMALL_INT("smallint", null, 2, null),
    TINY_INT("tinyint", null, 1, null),
    DATE("date", null, 3, null),
    DATETIME("datetime", null, 8, null),
    /**
     * datetime2 with precision 0..2 gives 6 bytes and 3..4 gives 7. Any other value, null
     * included, reaches the range-less entry and gives 8.
     */
    DATETIME2_6("datetime2", Range.between(0, 2), 6, null),
    DATETIME2_7("datetime2", Range.between(3, 4), 7, null),
    DATETIME2_8("datetime2", null, 8, null),
    DATETIME_OFFSET("datetimeoffset", null, 10, null),
    SMALL_DATETIME("smalldatetime", null, 4, null),
    /**
     * Time precisions 0..7 map to 3, 4 or 5 bytes. A null or larger precision has no range-less
     * entry to fall back on, so it ends at 2000.
     */
    TIME3("time", Range.between(0, 2), 3, null),
    TIME4("time", Range.between(3, 4), 4, null),
    TIME5("time", Range.between(5, 7), 5, null),
    TIMESTAMP("timestamp", null, 8, null),
    BINARY("binary", null, 0, size -> size),
    CHAR("char", null, 0, size -> size),
    IMAGE("image", null, 2000, null),
    NCHAR("nchar", null, 0, size -> 2*size),
    NTEXT("ntext", null, 2000, null),
    /**
     * nvarchar(10) gives 2*(10+1) = 22 bytes.
     */
    NVARCHAR("nvarchar", null, 0, size -> 2*(size+1)),
    /**
     * Lengths -1 and 0 reach this entry because the nvarchar entry above applies its function only
     * to positive lengths, so nvarchar with length -1 gives 2000.
     */
    NVARCHAR_MAX("nvarchar", Range.between(-1, 0), 2000, null),
    TEXT("text", null, 2000, null),
    VAR_BINARY("varbinary", null, 0, size -> size+2),
    VAR_BINARY_MAX("varbinary", Range.between(-1, 0), 2000, null),
    VARCHAR("varchar", null, 0, size -> size+2),
    VARCHAR_MAX("varchar", Range.between(-1, 0), 2000, null),
    GEOGRAPHY("geography", null, 2000, null),
    GEOMETRY("geometry", null, 2000, null),
    HIERARCHYID("hierarchyid", null, 2000, null),
    SQL_VARIANT("sql_variant", null, 2000, null),
    UNIQUE_IDENTIFIER("uniqueidentifier", null, 16, null),
    XML("xml", null, 2000, null);

    private static final int BIG_DATATYPE = 2000;
    public static final int DYNAMIC_DATATYPE = 0;

    private final String name;
    private final Range<Integer> range;
    private final int storageBytes;
    private final transient Function<Integer, Integer> func;

    SqlServerDataType(String name, Range<Integer> range, int storageBytes, Function<Integer, Integer> func){
        this.name = name;
        this.range = range;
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

        // The first check ignores the range, so for varchar(50) the VARCHAR entry answers 52
        // before VARCHAR_MAX is reached.
        for (final SqlServerDataType type : findDataType(dataType)){
            if(length != null && length > 0 && type.storageBytes == DYNAMIC_DATATYPE){
                return type.func.apply(length);
            }
            // A ranged entry matches only when the length lies in its range, and Range.contains
            // returns false for null. A range-less entry matches only when it has a fixed size, so
            // a length-based entry with no positive length is skipped.
            if(type.hasPrecisionRange() ? type.range.contains(length): type.storageBytes != DYNAMIC_DATATYPE) {
                return type.storageBytes;
            }
        }
        // Reached for an unknown or null name, for an out-of-range precision, or for a
        // length-based type such as char with no positive length.
        return BIG_DATATYPE;
    }

    private boolean hasPrecisionRange(){
        return range != null;
    }

    // Declaration order keeps the ranged entries ahead of their range-less fallback
    private static Set<SqlServerDataType> findDataType(String dataType){
        return Arrays.stream(values()).filter(type -> type.name.equalsIgnoreCase(dataType))
                .collect(Collectors.toCollection(() -> EnumSet.noneOf(SqlServerDataType.class)));
    }
}
