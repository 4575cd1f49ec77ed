/*
 * Lists MySQL column types for the ColumnType contract, each with flags telling whether a declared
 * size and scale go into the rendered type text. findType maps a type name back to a constant.
 */
package com.zaltadex.ignite.common.database;

import java.util.Optional;

public enum MySQLColumnTypes implements ColumnType {

	/**
	 * Arguments are name, takes-size and takes-scale; only DECIMAL takes both, so with a default
	 * unit DECIMAL with size 10 and scale 2 renders as DECIMAL(10, 2), while DATE ignores any
	 * size.
	 */
	TINYINT("TINYINT", true, false), SMALLINT("SMALLINT", true, false), MEDIUMINT("MEDIUMINT", true, false),
	INTEGER("INTEGER", true, false), INT("INT", true, false), BIGINT("BIGINT", true, false), FLOAT("FLOAT", true, false),
	DOUBLE("DOUBLE", true, false), DECIMAL("DECIMAL", true, true), BIT("BIT", true, false), BOOL("BOOL", false, false),
	BOOLEAN("BOOLEAN", false, false), DATE("DATE", false, false), TIME("TIME", true, false), DATETIME("DATETIME", true, false),
	TIMESTAMP("TIMESTAMP", true, false), YEAR("YEAR", false, false), CHAR("CHAR", true, false),
	VARCHAR("VARCHAR", true, false), BLOB("BLOB", true, false), BINARY("BINARY", true, false), VARBINARY("VARBINARY", true, false),
	TINYBLOB("TINYBLOB", false, false), TINYTEXT("TINYTEXT", false, false), TEXT("TEXT", false, false),
	MEDIUMTEXT("MEDIUMTEXT", false, false), MEDIUMBLOB("MEDIUMBLOB", false, false), LONGTEXT("LONGTEXT", false, false),
	LONGBLOB("LONGBLOB", false, false), ENUM("ENUM", false, false), SET("SET", false, false), GEOMETRY("GEOMETRY", false, false),
	POINT("POINT", false, false), POLYGON("POLYGON", false, false), LINESTRING("LINESTRING", false, false),
	GEOMETRYCOLLECTION("GEOMETRYCOLLECTION", false, false), MULTILINESTRING("MULTILINESTRING", false, false),
	MULTIPOINT("MULTIPOINT", false, false), MULTIPLYGON("MULTIPLYGON", false, false);

	private final String name;
	private final boolean scale;
	private final boolean size;

	/**
	 * Parameter order is size then scale, the reverse of the field order, so the assignments must
	 * keep matching by name.
	 */
	MySQLColumnTypes(String name, boolean size, boolean scale) {
		this.name = name;
		this.scale = scale;
		this.size = size;
	}

	@Override
	public String getName() {
		return name;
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
	 * Linear, case-insensitive match on the type name; null or unknown names give an empty
	 * Optional.
	 */
	public static Optional<ColumnType> findType(String typeName) {
		for (MySQLColumnTypes type : MySQLColumnTypes.values()) {
			if (type.getName().equalsIgnoreCase(typeName)) {
				return Optional.of(type);
			}
		}
		return Optional.empty();
	}
}
