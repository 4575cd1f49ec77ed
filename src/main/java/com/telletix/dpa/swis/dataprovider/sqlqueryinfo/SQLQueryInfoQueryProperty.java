/*
 * Maps the four column names of the SQL query info entity to enum constants. DATABASE_ID and HASH
 * act as lookup parameters, and FULL_SQL_TEXT and SQL_NAME as output fields.
 */
package com.telletix.dpa.swis.dataprovider.sqlqueryinfo;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum SQLQueryInfoQueryProperty implements SwisProperty {

    DATABASE_ID("DatabaseId"),
    HASH("SqlHash"),

    FULL_SQL_TEXT("FullSqlText"),
    SQL_NAME("SQLName");

    /**
     * Built once at class initialisation and keyed by SwisName. toUnmodifiableMap throws
     * IllegalStateException if two constants share a name, and getMapping returns this same
     * unmodifiable map.
     */
    private static final Map<String, SQLQueryInfoQueryProperty> map =
            Arrays.stream(SQLQueryInfoQueryProperty.values())
                    .collect(Collectors.toUnmodifiableMap(
                            SQLQueryInfoQueryProperty::getSwisName,
                            p -> p
                    ));
    private final String swisName;

    SQLQueryInfoQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static SQLQueryInfoQueryProperty parse(String name) {
        return map.get(name);
    }

    public static Map<String, SQLQueryInfoQueryProperty> getMapping() {
        return map;
    }
}
