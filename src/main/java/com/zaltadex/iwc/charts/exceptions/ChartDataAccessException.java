package com.zaltadex.iwc.charts.exceptions;

import com.zaltadex.iwc.charts.CategoryChartProperties;

/**
 * The {@code ChartDataAccessException} indicates that a data access error occurred
 * while creating a chart.
 * 
 * @see com.zaltadex.iwc.charts.exceptions.ChartingException
 */
public class ChartDataAccessException extends ChartingException {

    private static final long serialVersionUID = -4366821237815583880L;

    /**
     * The message is fixed, so the cause and the chart properties are the only details passed on;
     * the properties may be null.
     */
    public ChartDataAccessException(CategoryChartProperties chartProperties, Throwable cause) {
        super(chartProperties, "An data access error occurred while creating an Ignite chart", cause);
    }
}
