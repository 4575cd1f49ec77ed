package com.zaltadex.iwc.charts.exceptions;

import com.zaltadex.iwc.charts.CategoryChartProperties;
import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Indicates that a problem occurred while attempting to create and render a
 * chart.
 * <p>
 * The <code>ChartingException</code> carries the 'properties' object that
 * initialized the chart being rendered, if any.
 */
public abstract class ChartingException extends IgniteRuntimeException {

    private CategoryChartProperties chartProperties;

    /**
     * chartProperties may be null, as ChartIOException passes it; getChartProperties() then
     * returns null.
     */
    public ChartingException(CategoryChartProperties chartProperties, Throwable cause) {
        super(cause);
        this.chartProperties = chartProperties;
    }

    /**
     * The message given here replaces any message derived from the cause.
     */
    public ChartingException(CategoryChartProperties chartProperties, String message, Throwable cause) {
        super(message, cause);
        this.chartProperties = chartProperties;
    }

    /**
     * @return the {@link CategoryChartProperties} used to render chart.
     */
    public CategoryChartProperties getChartProperties() {
        return this.chartProperties;
    }

}
