/*
 * Enumerates the analysis kinds that can run for a problem, each with a numeric id, a display name
 * and a problem category. Every constant listed here is in the SQL category, with ids 0 to 16 in
 * declaration order. fromInt maps a stored id back to its constant by linear search. toString
 * returns the display name, so logs and string concatenation show text such as "SQL Wait Events"
 * rather than the constant name.
 */
package com.zaltadex.iwc.analysis;

import com.zaltadex.iwc.analysis.problem.ProblemCategory;

/**
 * Analysis implementations that get run for a problem.
 */
public enum AnalysisType {

    /**
     * These ids are what fromInt matches on. They must stay unique, because fromInt returns the
     * first constant whose id matches.
     */
    SQL_WAITEVENTS(0, "SQL Wait Events", ProblemCategory.SQL),
    SQL_TIMEPERIODS(1, "SQL Time Periods", ProblemCategory.SQL),
    SQL_EXECUTIONS(2, "SQL Executions", ProblemCategory.SQL),
    SQL_JOINS(3, "SQL Join Clause", ProblemCategory.SQL),
    SQL_INCREASED_WAITEVENTS(4, "SQL Increased Wait Events Contributions", ProblemCategory.SQL),
    SQL_PLAN_STABILITY(5, "SQL Plan Stability", ProblemCategory.SQL),
    SQL_BLOCKING(6, "SQL Blocking", ProblemCategory.SQL),
    SQL_TABLE_SCAN(7, "SQL Table Scan", ProblemCategory.SQL),
    SQL_AVERAGE_WAITTIME(8, "SQL Average Wait Time", ProblemCategory.SQL),
    SQL_PLAN_ADVICE(9, "SQL Plan Advice", ProblemCategory.SQL),
    SQL_ROWS_EXAMINED_RATIO(10, "SQL Rows Examined Ratio Advice", ProblemCategory.SQL),
    SQL_TEMP_TABLES_CREATED(11, "SQL Temp Tables Create Advice", ProblemCategory.SQL),
    SQL_FULL_JOIN(12, "SQL Full Table Join Advice", ProblemCategory.SQL),
    SQL_EXECUTION_ERRORS(13, "SQL Execution Errors Advice", ProblemCategory.SQL),
    SQL_SORT_MERGE_PASSES(14, "SQL Sort Merge Passes Advice", ProblemCategory.SQL),
    SQL_CREATED_TMP_DISK_TABLES(15, "SQL Created Tmp Tables to Disk", ProblemCategory.SQL),
    SQL_NO_INDEX_USED(16, "SQL No Index Used", ProblemCategory.SQL);


    private final int id;
    private final String name;
    private final ProblemCategory category;

    AnalysisType(int id, String name, ProblemCategory category) {
        this.id = id;
        this.name = name;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public int toInt() {
        return getId();
    }

    public String getName() {
        return name;
    }

    public ProblemCategory getProblemCategory() {
        return category;
    }

    /**
     * name() still returns the constant identifier, such as SQL_WAITEVENTS. Only toString is
     * changed to the display name.
     */
    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Attempts to find the enum for the specified type based on the supplied id. No match returns null.
     *
     * @param type the id of the type to find
     * @return the enum or <code>null</code> if not found
     */
    public static AnalysisType fromInt(int type) {
        // For example, fromInt(3) returns SQL_JOINS, while fromInt(17) finds no match and returns
        // null, so callers must check the result.
        for (AnalysisType analysisType : AnalysisType.values()) {
            if (analysisType.getId() == type) {
                return analysisType;
            }
        }
        return null;
    }
}
