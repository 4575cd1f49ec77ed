/*
 * Names the columns of the problem-summary entity and maps each SWIS column name back to its
 * constant, so the data provider and the param handler can translate requested property names.
 */
package com.telletix.dpa.swis.dataprovider.problemsummary;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum ProblemSummaryQueryProperty implements SwisProperty {
    PROBLEM_ID("ProblemId"),
    ANALYSIS_ID("AnalysisId"),
    DATABASE_ID("DatabaseId"),
    CATEGORY("Category"),
    ALARM_LEVEL("AlarmLevel"),
    SCORE("Score"),
    ITEM("Item"),
    ITEM_DESCRIPTION("ItemDescription"),
    SUMMARY("Summary"),
    RUN_TIME("RunTime"),
    START_TIME("StartTime"),
    END_TIME("EndTime");

    /**
     * Built when the class is initialized; toUnmodifiableMap throws on a duplicate swisName, so
     * every name must be unique.
     */
    private static final Map<String, ProblemSummaryQueryProperty> map = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(ProblemSummaryQueryProperty::getSwisName, item -> item));

    private final String swisName;

    ProblemSummaryQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static ProblemSummaryQueryProperty parse(String swisName) {
        // The lookup is exact and case-sensitive; an unknown name returns null.
        return map.get(swisName);
    }

    public static Map<String, ProblemSummaryQueryProperty> getMapping() {
        return map;
    }

}
