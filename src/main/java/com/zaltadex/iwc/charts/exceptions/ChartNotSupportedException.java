package com.zaltadex.iwc.charts.exceptions;

/**
 * The {@code ChartNotSupportedException} is thrown when chart creation is attempted
 * for a chartType that is not supported.
 */

public class ChartNotSupportedException extends RuntimeException {

    private static final long serialVersionUID = 1081087954903317600L;

    /**
     * Unchecked and outside the ChartingException hierarchy, so it carries no chart properties and
     * handlers of ChartingException do not catch it.
     */
    public ChartNotSupportedException(String message) {
        super(message);
    }

}
