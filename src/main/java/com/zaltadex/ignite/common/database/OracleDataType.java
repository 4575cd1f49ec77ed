/*
 * Estimates how many bytes an Oracle column takes, given its type name and declared size. Fixed
 * types carry a byte count, such as 7 for DATE or 22 for NUMBER, and size-dependent character and
 * raw types carry an identity function of the size. Large objects carry 2,000, which is also the
 * fallback for unknown names.
 */
package com.zaltadex.ignite.common.database;

import java.util.Arrays;
import java.util.function.Function;

public enum OracleDataType {

	/**
	 * Each size-dependent entry returns the size unchanged, so VARCHAR2 of size 100 gives 100.
	 */
	CHAR("CHAR", OracleDataType.DYNAMIC_DATATYPE, (size) -> size), CLOB("CLOB", OracleDataType.BIG_DATATYPE, null),
	DB_URI_TYPE("DBURITYPE", OracleDataType.BIG_DATATYPE, null), HTTP_URI_TYPE("HTTPURITYPE", OracleDataType.BIG_DATATYPE, null),
	NCHAR("NCHAR", OracleDataType.DYNAMIC_DATATYPE, (size) -> size), NCLOB("NCLOB", OracleDataType.BIG_DATATYPE, null),
	NVARCHAR2("NVARCHAR2", OracleDataType.DYNAMIC_DATATYPE, (size) -> size), ROW_ID("ROWID", 10, null), URI_TYPE("URITYPE", 256, null),
	U_ROW_ID("UROWID", OracleDataType.DYNAMIC_DATATYPE, (size) -> size), VARCHAR2("VARCHAR2", OracleDataType.DYNAMIC_DATATYPE, (size) -> size),
	XDB_URI_TYPE("XDBURITYPE", OracleDataType.BIG_DATATYPE, null), XML_TYPE("XMLTYPE", OracleDataType.BIG_DATATYPE, null),
	BINARY_DOUBLE("BINARY_DOUBLE", 8, null), BINARY_FLOAT("BINARY_FLOAT", 4, null), FLOAT("FLOAT", 22, null),
	INTEGER("INTEGER", 22, null), LONG("LONG", OracleDataType.BIG_DATATYPE, null), LONG_RAW("LONG_RAW", OracleDataType.BIG_DATATYPE, null),
	NUMBER("NUMBER", 22, null), REAL("REAL", 22, null), SMALL_INT("SMALLINT", 22, null),
	DATE("DATE", 7, null),
	ORDSYS_ORD_AUDIO("ORDAUDIO", OracleDataType.BIG_DATATYPE, null), ORDSYS_ORD_DOC("ORDDOC", OracleDataType.BIG_DATATYPE, null),
	ORDSYS_ORD_IMAGE("ORDIMAGE", OracleDataType.BIG_DATATYPE, null),
	ORDSYS_ORD_IMAGE_SIGNATURE("ORDIMAGESIGNATURE", OracleDataType.BIG_DATATYPE, null), ORDSYS_ORD_VIDEO("ORDVIDEO", OracleDataType.BIG_DATATYPE, null),
	BFILE("BFILE", OracleDataType.BIG_DATATYPE, null),
	BLOB("BLOB", OracleDataType.BIG_DATATYPE, null), RAW("RAW", OracleDataType.DYNAMIC_DATATYPE, (size) -> size), SYS_ANY_DATA("ANYDATA", OracleDataType.BIG_DATATYPE, null),
	SYS_ANY_DATASET("ANYDATASET", OracleDataType.BIG_DATATYPE, null), SYS_ANY_TYPE("ANYTYPE", OracleDataType.BIG_DATATYPE, null),
	UNKNOWN("UNKNOWN", OracleDataType.BIG_DATATYPE, null);

	/**
	 * Stored as the byte count of large types and returned for unknown names without a usable
	 * size.
	 */
	private static final int BIG_DATATYPE = 2_000;

	/**
	 * Marks entries whose bytes come from func; only those entries have a non-null func.
	 */
	public static final int DYNAMIC_DATATYPE = 0;

	private final String name;
	private final int storageBytes;
	private final transient Function<Integer, Integer> func;

	OracleDataType(String name, int storageBytes, Function<Integer, Integer> func) {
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
	 * A null name gives 0; known types take the branches below, and unknown ones fall back on
	 * their size.
	 */
	public static int getDataStorageBytes(String typeName, Integer size) {
		if (typeName == null) {
			return 0;
		}

		OracleDataType type = findDataType(typeName);

		if (type != null) {
			// Unlike the MySQL variant, a size of 0 or less still goes through func, so VARCHAR2
			// of size 0 gives 0. A null size returns storageBytes, which is 0 for size-dependent
			// types.
			if (size != null && type.storageBytes == DYNAMIC_DATATYPE) {
				return type.func.apply(size);
			} else {
				return type.storageBytes;
			}
		} else {
			// Unknown names use a size above 1 as is, otherwise 2,000; "UNKNOWN" itself is a
			// constant and also gives 2,000.
			return size != null && size > 1 ? size : BIG_DATATYPE;
		}
	}

	private static OracleDataType findDataType(String typeName) {
		return Arrays.stream(OracleDataType.values())
				.filter(t -> t.name.equalsIgnoreCase(typeName))
				.findFirst()
				.orElse(null);
	}
}
