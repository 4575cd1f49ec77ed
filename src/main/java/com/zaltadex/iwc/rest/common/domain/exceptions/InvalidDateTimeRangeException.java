/*
 * Unchecked exception for a start and end value that fail a range check. It keeps both parameter
 * names and both times so getMessage can name them. LocalDate inputs are turned into
 * OffsetDateTime first.
 */
package com.zaltadex.iwc.rest.common.domain.exceptions;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;

public class InvalidDateTimeRangeException extends RuntimeException {

    private static final long serialVersionUID = 5797871118035793027L;

    private final OffsetDateTime startTime;
    private final OffsetDateTime endTime;
    private final String startParamName;
    private final String endParamName;

    public InvalidDateTimeRangeException(String startParamName, OffsetDateTime startTime, String endParamName, OffsetDateTime endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startParamName = startParamName;
        this.endParamName = endParamName;
    }

    public InvalidDateTimeRangeException(String startParamName, LocalDate startTime, String endParamName, LocalDate endTime) {
        // Each date becomes midnight in the JVM's default zone, so the offset shown in the message
        // depends on the server's zone setting.
        this(
            startParamName,
            startTime.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime(),
            endParamName,
            endTime.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime());

    }

    @Override
    public String getMessage() {
        // The text is built from the stored fields on each call instead of being passed to the
        // superclass.
        return "Invalid datetime range: " + startParamName + '[' + startTime + "] must be before " + endParamName + '[' + endTime + "].";
    }

}
