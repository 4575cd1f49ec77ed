/*
 * Estimates how many bytes a MySQL column takes, given its type name and declared size. Fixed
 * types carry a byte count, and size-dependent types carry a function of the size. Large types
 * carry the 2,000 cap, which also serves as the fallback.
 */
package com.zaltadex.ignite.common.database;

import java.util.Arrays;
import java.util.function.Function;

public enum MySQLDataType {

	TINYINT("TINYINT", 1, null), SMALLINT("SMALLINT", 2, null), MEDIUMINT("MEDIUMINT", 3, null),
	INTEGER("INTEGER", 4, null), INT("INT", 4, null), BIGINT("BIGINT", 8, null), FLOAT("FLOAT", 8, null),
	/**
	 * Size-dependent entries compute bytes from the size: DECIMAL of size 10 gives 13, and BIT of
	 * size 10 gives (10 + 7) / 8 = 2.
	 */
	DOUBLE("DOUBLE", 8, null), DECIMAL("DECIMAL", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size + 3), BIT("BIT", MySQLDataType.DYNAMIC_DATATYPE, (size) -> (size + 7) / 8),
	BOOL("BOOL", 1, null), BOOLEAN("BOOLEAN", 1, null), DATE("DATE", 3, null), TIME("TIME", 3, null),
	DATETIME("DATETIME", 8, null), TIMESTAMP("TIMESTAMP", 7, null), YEAR("YEAR", 1, null),
	CHAR("CHAR", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size),
	VARCHAR("VARCHAR", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size + 1), BLOB("BLOB", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size + 2),
	BINARY("BINARY", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size),
	VARBINARY("VARBINARY", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size + 2), TINYBLOB("TINYBLOB", MySQLDataType.DYNAMIC_DATATYPE, (size) -> size + 1),
	TINYTEXT("TINYTEXT", MySQLDataType.BIG_DATATYPE, null), TEXT("TEXT", MySQLDataType.BIG_DATATYPE, null), MEDIUMTEXT("MEDIUMTEXT", MySQLDataType.BIG_DATATYPE, null),
	MEDIUMBLOB("MEDIUMBLOB", MySQLDataType.BIG_DATATYPE, null), LONGTEXT("LONGTEXT", MySQLDataType.BIG_DATATYPE, null), LONGBLOB("LONGBLOB", MySQLDataType.BIG_DATATYPE, null),
	ENUM("ENUM", 2, null), SET("SET", 8, null), GEOMETRY("GEOMETRY", 4, null), POINT("POINT", 4, null),
	POLYGON("POLYGON", 4, null), LINESTRING("LINESTRING", 4, null), GEOMETRYCOLLECTION("GEOMETRYCOLLECTION", 4, null),
	MULTILINESTRING("MULTILINESTRING", 4, null), MULTIPOINT("MULTIPOINT", 4, null), MULTIPLYGON("MULTIPLYGON", 4, null);

	/**
	 * Marks large types and is the value returned whenever no better estimate exists.
	 */
	private static final int BIG_DATATYPE = 2_000;

	/**
	 * Marks entries whose bytes come from func; every such entry supplies one, and the rest pass
	 * null.
	 */
	public static final int DYNAMIC_DATATYPE = 0;

	private final String name;
	private final int storageBytes;
	private final transient Function<Integer, Integer> func;

	MySQLDataType(String name, int storageBytes, Function<Integer, Integer> func) {
		this.name = name;
		this.storageBytes = storageBytes;
		this.func = func;
	}

	public int getStorageBytes() {
		return storageBytes;
	}

	public Function<Integer, Integer> getFunc() {
		return func;
	}

	/**
	 * A null name gives 0; a known type is resolved by the branches below, and an unknown one by
	 * its size.
	 */
	public static int getDataStorageBytes(String typeName, Integer size) {
		if (typeName == null) {
			return 0;
		}

		MySQLDataType type = findDataType(typeName);

		if (type != null) {
			if (type.storageBytes == DYNAMIC_DATATYPE) {
				// A null, zero or negative size skips func and yields 2,000; VARCHAR of size 100
				// gives 101.
				return size != null && size > 0 ? type.func.apply(size) : BIG_DATATYPE;
			} else if (type.storageBytes == BIG_DATATYPE) {
				return BIG_DATATYPE;
			} else {
				return type.storageBytes;
			}
		} else {
			// Unknown names trust a size above 1, so size 50 gives 50 but size 1 gives 2,000.
			return size != null && size > 1 ? size : BIG_DATATYPE;
		}
	}

	private static MySQLDataType findDataType(String typeName) {
		return Arrays.stream(MySQLDataType.values())
				.filter(t -> t.name.equalsIgnoreCase(typeName))
				.findFirst()
				.orElse(null);
	}
}
