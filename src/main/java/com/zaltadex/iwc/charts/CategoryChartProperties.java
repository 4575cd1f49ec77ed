package com.zaltadex.iwc.charts;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Base class for properties that can be used to generate charts where there is category data.
 * Specific chart-property classes will extend from this base in order to
 * support the various ways data can be collected and represented on the
 * different types of charts.
 */
public abstract class CategoryChartProperties extends AbstractChartProperties
{
	/**
	 * Action to take when the user clicks on a category label.
	 */
	private ChartItemClickAction categoryLabelClickAction;

	/**
	 * Action to take when the user clicks on a chart marker.
	 */
	private ChartItemClickAction chartMarkerClickAction;

	/**
	 * Action to take when the user clicks on a chart legend item.
	 */
	private ChartItemClickAction legendItemClickAction;

	/**
	 * All three click actions start as NO_ACTION, so no click behaviour exists until a setter
	 * enables one.
	 */
	protected CategoryChartProperties(Repository repository, MonitoredDatabase database)
	{
		super(repository, database);
		categoryLabelClickAction = ChartItemClickAction.NO_ACTION;
		chartMarkerClickAction = ChartItemClickAction.NO_ACTION;
		legendItemClickAction = ChartItemClickAction.NO_ACTION;
	}

	/**
	 * Subclasses must return a hash that changes whenever any property affecting the chart output
	 * changes.
	 */
	@Override
	public abstract String getPropertyHash();

	/**
	 * Gets the time the last set of data was published in the digest for the
	 * data set on which this chart will be based.
	 *
	 * @return A long value in milliseconds to indicate the time the last set of
	 * data was published in the digest.
	 */
	public abstract long getTimeOfLastDataPublish();

	/**
	 * Gets whether to use the values returned from the query as-is, or
	 * average them over some time period.
	 *
	 * @return The desired state.
	 */
	public abstract boolean valueIsAverage();

	/**
	 * The click action for the category label.
	 *
	 * @return The click action.
	 */
	public ChartItemClickAction getCategoryLabelClickAction()
	{
		return categoryLabelClickAction;
	}

	/**
	 * Set the click action for the category labels. Default is NO_ACTION.
	 *
	 * @param value The desired state.
	 */
	public void setCategoryLabelClickAction(ChartItemClickAction value)
	{
		this.categoryLabelClickAction = value;
	}

	/**
	 * The click action for the chart markers.
	 *
	 * @return The click action.
	 */
	public ChartItemClickAction getChartMarkerClickAction()
	{
		return chartMarkerClickAction;
	}

	/**
	 * Set the click action for the chart markers (e.g., bars on a bar chart, wedges on a pie chart). Default is NO_ACTION.
	 *
	 * @param value The desired state.
	 */
	public void setChartMarkerClickAction(ChartItemClickAction value)
	{
		this.chartMarkerClickAction = value;
	}

	/**
	 * The click action for the legend items.
	 *
	 * @return The click action.
	 */
	public ChartItemClickAction getLegendItemClickAction()
	{
		return legendItemClickAction;
	}

	/**
	 * Set the click action for the chart legend items. Default is NO_ACTION.
	 *
	 * @param value The desired state.
	 */
	public void setLegendItemClickAction(ChartItemClickAction value)
	{
		this.legendItemClickAction = value;
	}

	/**
	 * Remove all click actions.
	 */
	public void removeAllClickActions()
	{
		// Resets the same defaults that the constructor sets.
		categoryLabelClickAction = ChartItemClickAction.NO_ACTION;
		chartMarkerClickAction = ChartItemClickAction.NO_ACTION;
		legendItemClickAction = ChartItemClickAction.NO_ACTION;
	}
}
