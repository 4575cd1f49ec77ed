/*
 * Names the columns of the SQL statement problem relation, pairing each constant with its SWIS
 * property name. A static map built once at class load turns names back into constants. The param
 * handler uses parse to decode filter property names, and the data provider uses getMapping to
 * line columns up with constants.
 */
package com.telletix.dpa.swis.dataprovider.problem;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum ProblemSQLStatementQueryProperty implements SwisProperty {
    PROBLEM_ID("ProblemId"),
    DATABASE_ID("DatabaseId"),
    CATEGORY("Category"),
    SQL_HASH("SqlHash"),
    SQL_TEXT("SqlText"),
    TOTAL_SQL_WAIT_TIME("TotalSqlWaitTime"),
    PERCENT_OF_TOTAL_DATABASE_WAIT_TIME("PercentOfTotalDatabaseWaitTime");


    private final String swisName;
    private static final Map<String, ProblemSQLStatementQueryProperty> map;

    static {
        // A duplicate SWIS name would make toUnmodifiableMap throw and class initialisation fail.
        map = Arrays.stream(ProblemSQLStatementQueryProperty.values())
                .collect(Collectors.toUnmodifiableMap(prop -> prop.getSwisName(), prop -> prop));
    }

    ProblemSQLStatementQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    /**
     * Returns null when no constant has this SWIS name.
     */
    public static ProblemSQLStatementQueryProperty parse(String swisPropertyName) {
        return map.get(swisPropertyName);
    }

    /**
     * Returns the shared unmodifiable map, so callers cannot alter the lookup.
     */
    public static Map<String, ProblemSQLStatementQueryProperty> getMapping(){
        return map;
    }
}
