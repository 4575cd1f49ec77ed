package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.ChartAttributes;

import java.awt.Image;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.title.LegendItemImageSource;

/**
 * The Class ChartData.
 * <p>It is the source of series names and series properties. However, it holds no actual data;
 *  instead it relies on implementations to supply data.
 */
public abstract class ChartData implements LegendItemImageSource {

	/**
	 * Defaults to plain legend text until a caller turns on hyperlinks.
	 */
	private boolean hyperlinkLegendItems = false;
	
	/**
	 * @return whether legend items should be hyperlinked
	 */
	public boolean getShowLegendItemsAsHyperlinks() {
		return hyperlinkLegendItems;
	}
	
	/**
	 * Sets whether legend items should be hyperlinked. It's up to implementations to actually provide the hyperlinks.
	 *
	 * @param hyperlinkLegendItems whether legend items should be hyperlinked
	 * @see #getLegendItemURL(int)
	 */
	public void setShowLegendItemsAsHyperlinks(boolean hyperlinkLegendItems) {
		this.hyperlinkLegendItems = hyperlinkLegendItems;
	}
	
	private boolean showLegendToolTips = true;		// default to always show tool tips
	
	/**
	 * Should legend items show tool tips
	 *
	 * @return whether legend items show tool tips
	 */
	public boolean getShowLegendItemToolTips() {
		return showLegendToolTips;
	}
	
	/**
	 * Sets whether legend items should show tool tips. It's up to implementations to actually provide the tool tips
	 *
	 * @param showLegendToolTips the show legend tool tips
	 * @see #getLegendItemToolTip(int)
	 */
	public void setShowLegendItemToolTips(boolean showLegendToolTips) {
		this.showLegendToolTips = showLegendToolTips;
	}

	/**
	 * The series description. Used for accessibility.
	 */
	private String seriesDescription;
	
	/** The series list used by this chart data. */
	private List<ChartSeriesProperties> seriesList = new ArrayList<ChartSeriesProperties>();
	
	/** The chart attributes used by this chart data. */
	private ChartAttributes chartAttributes;
	
	/**
	 * Instantiates a new chart data with the given chart attributes.
	 *
	 * @param chartAttributes the chart attributes
	 */
	public ChartData(ChartAttributes chartAttributes) {
		this.chartAttributes = chartAttributes;
	}
	
	/**
	 * @return the chart attributes for this chart data
	 */
	public ChartAttributes getChartAttributes() {
		return this.chartAttributes;
	}
	
	/**
	 * Adds a series of given name and returns the series index.
	 *
	 * @param name the series name to add
	 * @return the series index for the new series
	 */
	public Integer addSeries(String name) {
		// The new series index is its list position, so indexes stay dense from 0 and line up with
		// the order series were added.
		int index = this.seriesList.size();
		// The line width comes from the chart attributes at the moment of adding. Changing the
		// attributes later does not update series already added.
		this.seriesList.add(new ChartSeriesProperties(index, name, this.chartAttributes.getDefaultLineWidth()));
		
		return index;
	}
	
	/**
	 * @return the number of series in this chart data (like {@link org.jfree.data.general.SeriesDataset#getSeriesCount()})
	 */
	public int getSeriesCount() {
		return this.seriesList.size();
	}
	
	/**
	 * Validate series index. Throws an {@link IllegalArgumentException} if the given index is invalid.
	 *
	 * @param index the index to validate
	 */
	private void validateSeriesIndex(int index) {
		// Only the upper bound is checked here. A negative index reaches List.get, which throws
		// IndexOutOfBoundsException instead.
		if (index >= this.seriesList.size()) {
			throw new IllegalArgumentException("No series with index [" + index + "] exists");
		}
	}
	
	/**
	 * Gets a particular series from the series list.
	 *
	 * @param index the index for the series to get
	 * @return the chart series properties
	 */
	public ChartSeriesProperties getPropertiesForSeries(int index) {
		validateSeriesIndex(index);
		return this.seriesList.get(index);
	}

	/**
	 * @return series properties as an unmodifiable list
	 */
	public List<ChartSeriesProperties> getSeriesPropertiesList() {
		// This is a read-only view of the live list, so series added later appear in it.
		// Properties inside it can still be changed.
		return Collections.unmodifiableList(this.seriesList);
	}
	
	/**
	 * @return the series names as an array of strings.
	 */
	public String[] getSeries() {
		// The names come back in index order, so position i in the array is series i.
		String[] seriesNames = new String[this.seriesList.size()];
		
		for (int i = 0; i < this.seriesList.size(); i++) {
			seriesNames[i] = this.seriesList.get(i).getName();
		}
		
		return seriesNames;
	}
	
	/**
	 * Default URL for the legend item. It will be empty because only implementations know if they have URLs.
	 *
	 * @param series the series
	 * @return the legend item url
	 * 
	 * @see LegendItem#getURLText()
	 */
	public String getLegendItemURL(int series) {
		// An empty string rather than null, so callers can use the result without a null check.
		return "";
	}
	
	/**
	 * Gets the legend item image. It will be null because only implementations know if they have images.
	 * The image is a small picture used for the legend item icon.
	 *
	 * @param item the legend item to generate an image for
	 * @return the image for the legend item
	 */
	@Override
	public Image getLegendItemImage(LegendItem item) {
		return null;
	}
	
	/**
	 * Default tool tip for the legend item. It will be empty because only implementations know if they have tool tips.
	 *
	 * @param series the series
	 * @return the legend item tool tip
	 */
	public String getLegendItemToolTip(int series) {
		return "";
	}
	
	/**
	 * Returns the series description. Used for accessibility.
	 *
	 * @return the series description (usually only used for accessibility)
	 */
	public String getSeriesDescription() {
		return this.seriesDescription;
	}
	
	/**
	 * Sets the series description. Used for accessibility.
	 *
	 * @param seriesDescription the series description to set (usually only used for accessibility)
	 */
	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}
	
	/**
	 * @return the tool tip text for the plot area
	 */
	public String getPlotAreaToolTip() {
		return getChartAttributes().getPlotAreaToolTipText();
	}
	
	/**
	 * @return the URL for the plot area
	 */
	public String getPlotAreaURL() {
		return getChartAttributes().getPlotAreaURLText();
	}
	
	
	/**
	 * Gets a particular series paint from the series list.
	 *
	 * @param index the index for the series to get
	 * @return the series paint
	 * 
	 * @see org.jfree.chart.renderer.AbstractRenderer#getSeriesPaint(int)
	 */
	public Paint getSeriesPaint(int index) {
		return getPropertiesForSeries(index).getPaint();
	}
	
	/**
	 * Sets a particular series paint in the series list.
	 *
	 * @param index the index for the series to set paint
	 * @param paint the paint to set for the series
	 * 
	 * @see org.jfree.chart.renderer.AbstractRenderer#setSeriesPaint(int, java.awt.Paint)
	 */
	public void setSeriesPaint(int index, Paint paint) {
		// This delegates so that setting by paint and by color share one path, including ignoring
		// a null paint.
		setSeriesColor(index, paint);
	}
	
	/**
	 * Sets a particular series paint in the series list.
	 *
	 * @param index the index for the series to set paint
	 * @param paint the paint to set for the series
	 */
	public void setSeriesColor(int index, Paint paint) {
		getPropertiesForSeries(index).setPaint(paint);
	}
	
	/**
	 * Gets a particular series name from the series list.
	 *
	 * @param index the index for the series to get name
	 * 
	 * @return the series name
	 */
	public String getSeriesName(int index) {
		return getPropertiesForSeries(index).getName();
	}
}
