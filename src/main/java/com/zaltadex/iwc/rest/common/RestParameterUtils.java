package com.zaltadex.iwc.rest.common;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.Collection;

public final class RestParameterUtils {

    private RestParameterUtils() {
    }

    /**
     * Both ends are required and the range must be strictly increasing; equal start and end are
     * rejected.
     */
    public static boolean isDateTimeRangeValid(OffsetDateTime startTime, OffsetDateTime endTime) {
        return startTime != null && endTime != null && startTime.isBefore(endTime);
    }

    /**
     * Same rule for dates: equal start and end dates count as invalid.
     */
    public static boolean isDateTimeRangeValid(LocalDate startDate, LocalDate endDate) {
        return startDate != null && endDate != null && startDate.isBefore(endDate);
    }
    
    /**
     * This method checks if a field is included from the list of fields.
     * This is needed because endpoint users may specify a list of fields to be returned
     * to only asked for fields.
     * 
     * The method will return true if either:
     *  - The list of fields is not defined
     *  - The list of fields is empty
     *  - The list of fields contains the provided field.
     * 
     * @param fields the list of fields that the response should contain based on the parameter
     * @param field the field that we should check.
     * @return boolean which indicates if the field is should be included in the response
     */
    public static boolean isFieldIncluded(Collection<String> fields, String field){
        // A null or empty selection means all fields are included; otherwise the match is exact
        // and case-sensitive.
        return fields == null || fields.isEmpty() || fields.contains(field);
    }
}
