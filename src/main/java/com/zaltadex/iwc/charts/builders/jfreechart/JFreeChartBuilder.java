/*
 * Builds chart images and HTML image maps from time-series or category chart data with JFreeChart.
 * Each createChart overload builds axes, datasets and renderers through the private helpers and
 * puts them into a plot. It wraps the plot in a JFreeChart carrying this builder's own title and
 * legend, and widens the image when the legend sits at the side. It then renders either to a PNG
 * file or to an in-memory BufferedImage. Rendering fills a ChartRenderingInfo, whose entities
 * become an image map that is written to a file or returned in the ChartBuildResult. Every render
 * takes a permit from an injected Semaphore, and the tick-unit tables are built once and cached on
 * the instance.
 */
package com.zaltadex.iwc.charts.builders.jfreechart;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartLegendPosition;
import com.zaltadex.iwc.charts.ChartOrientation;
import com.zaltadex.iwc.charts.ChartOutputFormat;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.charts.ChartTitle;
import com.zaltadex.iwc.charts.ChartUtils;
import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.charts.builders.ChartBuilder;
import com.zaltadex.iwc.charts.builders.IgniteXYDataset;
import com.zaltadex.iwc.charts.data.CategoryChartData;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.charts.data.ChartData;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.charts.data.SecondaryChartData;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;
import com.zaltadex.iwc.charts.data.TimeSeriesDataBreak;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.charts.exceptions.ChartIOException;
import com.zaltadex.iwc.charts.markers.CategoryChartMarker;
import com.zaltadex.iwc.charts.markers.ChartIntervalMarker;
import com.zaltadex.iwc.charts.markers.ChartMarker;
import com.zaltadex.iwc.charts.markers.ChartMarkerAxisType;
import com.zaltadex.iwc.charts.markers.ChartMarkerType;
import com.zaltadex.iwc.charts.markers.ChartValueMarker;
import com.zaltadex.iwc.utils.NumberUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYImageAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryAxis3D;
import org.jfree.chart.axis.CategoryAxisSkipLabels;
import org.jfree.chart.axis.CategoryAxisSkipLabels3D;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.entity.TickLabelEntity;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.DpaCategoryPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.TooltipCategoryMarker;
import org.jfree.chart.plot.TooltipValueMarker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.AnomalyStackedBarRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.ShadedStackedBarRenderer3D;
import org.jfree.chart.renderer.category.StackedBarRendererWithEvents;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.IgniteXYAreaRenderer;
import org.jfree.chart.renderer.xy.IgniteXYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.IgniteLegendTitle;
import org.jfree.chart.title.ImageTextTitle;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.title.Title;
import org.jfree.data.Range;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.Size2D;
import org.jfree.ui.StandardGradientPaintTransformer;
import org.jfree.ui.TextAnchor;
import org.jfree.ui.VerticalAlignment;
import org.jfree.util.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configured through its setters after construction. The chart semaphore must be set before any
 * chart is rendered, because createImage and writeImageFile acquire and release a permit on it
 * unconditionally.
 */
public class JFreeChartBuilder
		implements ChartBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(JFreeChartBuilder.class);

	/**
	 * Caps how many charts render at once. Each render acquires one permit before drawing and
	 * releases it in a finally block, so the number of permits set up by the caller is the
	 * concurrency limit.
	 */
	private Semaphore chartCreationSemaphore;
	
	/**
	 * Turns an entity's tool tip into onMouseOver and onMouseOut attributes that call the page
	 * functions showToolTipAdvanced and nd. The tool tip text is placed verbatim between the
	 * call's parentheses, so it must already be valid as a script argument list.
	 */
	private ToolTipTagFragmentGenerator toolTipTagFragGenerator;
	/**
	 * Turns a URL into an href attribute, inserting the URL verbatim between double quotes.
	 */
	private URLTagFragmentGenerator urlTagFragGenerator;

	/**
	 * Built on first use by getExpandedIntegerTickUnits (the constructor already triggers this)
	 * and shared by every value axis this builder creates.
	 */
	private TickUnits expandedIntegerTickUnits;
	/**
	 * Built lazily by getDateTickUnits and reused for every date axis that has no explicit tick
	 * unit.
	 */
	private TickUnits dateTickUnits;

	private boolean showBarOutline = true;
	private Color barOutlineColor = Color.WHITE;
	private Stroke barOutlineStroke = new BasicStroke(1.0f);
	/**
	 * Two-unit-wide stroke for the baseline range marker that the category chart draws when the
	 * data has a baseline.
	 */
	private Stroke historicalBaselineStroke = new BasicStroke(2.0f);

	/**
	 * Passed to CategoryAxis.setCategoryMargin, so it is the fraction of the category axis length
	 * given over to gaps between categories; 0.20 leaves 20% of the axis as inter-category space.
	 */
	private float categoryMargin = 0.20f;
	
	/**
	 * This flag, gradeSideTop and darkenSides are only handed to ShadedStackedBarRenderer3D, so
	 * they affect only three-dimensional stacked bar charts.
	 */
	private boolean gradientLightSourceUp;
	private boolean gradeSideTop;
	private boolean darkenSides = true;

	/**
	 * Looked up for anomaly thresholds and for the bar outline width. getOutlineStroke calls it
	 * without a null check whenever the data has a database id and bar outlines are on.
	 */
	private IgniteParameterService parameterService;

	/**
	 * For horizontal category charts, having more categories than this threshold duplicates the
	 * value axis at the top of the plot. Zero turns the duplicate off; the setter keeps other
	 * values at 10 or more.
	 */
	private int topValueAxisCategoryThreshold = 10;
	
	/**
	 * Must be called before any chart is created. Without a semaphore, acquiring a permit in
	 * createImage or writeImageFile fails with a NullPointerException.
	 */
	public void setChartCreationSemaphore(Semaphore chartCreationSemaphore) {
		this.chartCreationSemaphore = chartCreationSemaphore;
	}

	public void setShowBarOutline(boolean showBarOutline) {
		this.showBarOutline = showBarOutline;
	}

	public void setCategoryMargin(float categoryMargin) {
		this.categoryMargin = categoryMargin;
	}

	/**
	 * BasicStroke rejects a negative width with IllegalArgumentException; the catch logs it and
	 * keeps the previous stroke.
	 */
	public void setBarOutlineWidth(float width) {
		try {
			barOutlineStroke = new BasicStroke(width);
		} catch (Exception exc) {
			LOGGER.warn("Error setting bar outline stroke (val={})", width, exc);
		}
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	public void setGradientLightSourceUp(boolean gradientLightSourceUp) {
		this.gradientLightSourceUp = gradientLightSourceUp;
	}

	public void setGradeSideTop(boolean gradeSideTop) {
		this.gradeSideTop = gradeSideTop;
	}

	public void setDarkenSides(boolean darkenSides) {
		this.darkenSides = darkenSides;
	}
	
	/**
	 * Normalises the threshold. Any negative value becomes 0, which disables the top axis. Values
	 * 1 through 9 are raised to 10 with a warning. Zero and values of 10 or more are stored
	 * unchanged. For example, -3 gives 0, 5 gives 10 and 12 stays 12.
	 */
	public void setTopValueAxisCategoryThreshold(int topValueAxisCategoryThreshold) {
		if (topValueAxisCategoryThreshold < 10 && topValueAxisCategoryThreshold != 0) {
			if (topValueAxisCategoryThreshold < 0) {
				this.topValueAxisCategoryThreshold = 0;
			} else {
				LOGGER.warn("Invalid value for TopValueAxisCategoryThreshold [{}]: Setting to 10", topValueAxisCategoryThreshold);
				this.topValueAxisCategoryThreshold = 10;
			}
		} else {
			this.topValueAxisCategoryThreshold = topValueAxisCategoryThreshold;
		}
	}
	
    /**
     * Creates the two image-map fragment generators shared by every chart. It also fills the
     * integer tick-unit cache up front, so later value axes reuse one TickUnits instance.
     */
    public JFreeChartBuilder() {
		this.toolTipTagFragGenerator = new ToolTipTagFragmentGenerator() {
			public String generateToolTipFragment(String toolTip) {
				return " onMouseOver=\"return showToolTipAdvanced(" + toolTip
						+ ");\" onMouseOut=\"return nd();\"";
			}
		};

		// Used both by ImageMapUtilities for every entity and by getImageMap for the extra
		// plot-area rectangle.
		this.urlTagFragGenerator = new URLTagFragmentGenerator() {
			public String generateURLFragment(String url) {
				return " href=\"" + url + "\"";
			}
		};
		
		getExpandedIntegerTickUnits(); // load

    }

	/**
	 * Builds a time-series chart: an XYPlot with one date axis and one range axis per value axis,
	 * and one dataset plus renderer per series group. It adds markers, title and legend, renders
	 * to a file or image, and builds the image map. A null chartData returns null without touching
	 * the files. With output format FILE the image file is written and the result's image is null;
	 * otherwise the image is held in the result.
	 */
	public ChartBuildResult createChart(TimeSeriesChartData chartData, String imageFileName, String imageMapFileName,
			String uniqueId) {

		if (chartData == null) {
			return null; // EARLY RETURN
		}

		// Create tool tip and URL generators for all data points in the series
		TimeSeriesDataPointToolTipAndURLGenerator toolTipAndUrlGenerator = new TimeSeriesDataPointToolTipAndURLGenerator(
				chartData);

		// Create tool tip generators for legend items
		TimeSeriesLegendItemToolTipGenerator legendItemToolTipGenerator = null;
		TimeSeriesLegendItemURLGenerator legendItemURLGenerator = null;
		// Legend item tool tip and URL generators are created only when a legend is shown and the
		// data asks for them. Otherwise they stay null, and getXYRenderer passes that null on to
		// the renderers.
		if (chartData.getChartAttributes().getShowLegend()) {
			if (chartData.getShowLegendItemToolTips()) {
				legendItemToolTipGenerator = new TimeSeriesLegendItemToolTipGenerator(chartData);
			}

			if (chartData.getShowLegendItemsAsHyperlinks()) {
				legendItemURLGenerator = new TimeSeriesLegendItemURLGenerator(chartData);
			}
		}
		
		ChartAttributes chartAttributes = chartData.getChartAttributes();

		// Get chart size
		ChartSize chartSize = chartAttributes.getChartSize();
		// These locals can be widened later by getAdjustedChartSize, and the result reports the
		// adjusted values.
		int chartWidth = chartSize.getWidth();
		int chartHeight = chartSize.getHeight();

		// The plot contains axes, gridlines, data series etc
		XYPlot plot = new XYPlot();
		// Domain gridlines are always off here. Range gridlines follow value-axis visibility, so
		// hiding the value axes also removes the horizontal gridlines.
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(chartAttributes.getShowValueAxes());
		plot.setBackgroundPaint(chartAttributes.getPlotBackgroundPaint());

		// Set the date (domain) axis for the chart
		plot.setDomainAxis(0, getDateAxis(chartData));

		// Create the required range axes. This may be more than one.
		for (int axisIndex = 0; axisIndex < chartData.getAxisCount(); axisIndex++) {
			// Create the axis
			plot.setRangeAxis(axisIndex, getValueAxis(axisIndex, chartAttributes,
					chartData.getMinimumValueForAxis(axisIndex), chartData.getMaximumValueForAxis(axisIndex)));

			// Now that we have the axis, associate the data series with it
			for (Integer groupId : chartData.getGroupIdsForAxis(axisIndex)) {
				// The group id serves directly as the dataset index and renderer index on the
				// plot. addChartMarkers relies on this when it looks a renderer up by group index,
				// so group ids must be distinct across all axes.
				int groupIdValue = groupId.intValue();
				plot.setDataset(groupIdValue, createTimeSeriesDataSet(chartData, groupIdValue));
				plot.mapDatasetToRangeAxis(groupIdValue, axisIndex);
				plot.setRenderer(groupIdValue,
						getXYRenderer(chartData, groupIdValue, toolTipAndUrlGenerator,
										legendItemToolTipGenerator, legendItemURLGenerator));
			}
		}

		// The chart contains the title, legend
		JFreeChart chart = new JFreeChart(null, null, plot, false);
		// The chart is created with no title and legend=false, so configureTitle and
		// configureLegend add their own. Padding is read as top, left, bottom, right, matching the
		// RectangleInsets constructor, and needs at least four entries.
		double[] chartPadding = chartAttributes.getChartPadding();
		
		if (chartPadding != null)
			chart.setPadding(new RectangleInsets(chartPadding[0], chartPadding[1], chartPadding[2], chartPadding[3]));
		chart.setBackgroundPaint(chartAttributes.getChartBackgroundPaint());

		//Configure the title
		configureTitle(chart, chartAttributes);

		//Configure the legend
		configureLegend(chart, chartData);

		// Configure and add chart markers
		addChartMarkers(chartData, plot);

		// Only a left or right legend changes the size. getAdjustedChartSize returns top and
		// bottom legend sizes unchanged, and the exact-size flag skips the adjustment entirely.
		if (chartAttributes.getShowLegend() && !chartAttributes.getUseExactChartSize()) {
			
			Size2D size2d = getAdjustedChartSize(chart, chartAttributes.getLegendPosition(), chartWidth, chartHeight);
			chartWidth = (int) size2d.getWidth();
			chartHeight = (int) size2d.getHeight();
		}

		// If the image is to be written to a file, create the image and write to file respectively
		ChartRenderingInfo renderingInfo = new ChartRenderingInfo(new StandardEntityCollection());
		BufferedImage imageObject = null;
		// Both branches render into renderingInfo. Its entity collection is what the image map
		// below is built from, so rendering must happen before the map.
		if (chartAttributes.getOutputFormat() == ChartOutputFormat.FILE) {
			writeImageFile(imageFileName, chart, chartWidth, chartHeight, renderingInfo);
		} else {
			imageObject = createImage(chart, chartWidth, chartHeight, renderingInfo);
		}

		// Now that we have the image file created, create the image map
		String imageMapName = "chart" + uniqueId;
		// This overload writes the map to a file whenever a map file name is given, whatever the
		// output format. Otherwise it keeps the map string in the result. The map name "chart"
		// plus uniqueId is what the page's usemap attribute must reference.
		String imageMap = null;
		if (imageMapFileName != null) {
			writeImageMapFile(imageMapFileName, imageMapName, renderingInfo, chartData.getPlotAreaToolTip(),
					chartData.getPlotAreaURL());
		} else {
			imageMap = getImageMap(imageMapName, renderingInfo, chartData.getPlotAreaToolTip(), chartData.getPlotAreaURL());
		}
		
		// String.valueOf turns a null uniqueId into the text "null", whereas the image map name
		// above concatenates it the same way.
		ChartBuildResult buildResult = new ChartBuildResult(String.valueOf(uniqueId));
		buildResult.setImageFileName(imageFileName);
		buildResult.setImageMapFileName(imageMapFileName);
		buildResult.setImageMapName(imageMapName);
		// The reported width and height are the values after any legend widening, which match the
		// rendered image.
		buildResult.setImageWidth(chartWidth);
		buildResult.setImageHeight(chartHeight);
		buildResult.setImage(imageObject);
		buildResult.setImageMap(imageMap);
		
		return buildResult;

	}

	/**
	 * Builds a category chart: a main plot holding the primary dataset, optionally stacked above
	 * secondary line subplots that share its category axis. It adds markers, title and legend,
	 * grows the height for subplots, many categories or wrapped labels, renders, and builds the
	 * image map. Unlike the time-series overload, the choice between map file and map string
	 * follows the output format, and the result also carries plot-area and data-area sizes.
	 */
	public ChartBuildResult createChart(CategoryChartData chartData, String imageFileName, String imageMapFileName,
			String uniqueId) {

		if (chartData == null) {
			return null; // EARLY RETURN
		}

		// Create tool tip and URL generators for all data points
	    CategoryDataPointToolTipAndURLGenerator toolTipAndURLGenerator = new CategoryDataPointToolTipAndURLGenerator(
				chartData);

		// Create tool tip generators for legend items
		CategoryLegendItemToolTipGenerator legendItemToolTipGenerator = null;
		CategoryLegendItemURLGenerator legendItemURLGenerator = null;
		// As in the time-series overload, legend generators exist only when the legend is shown
		// and the matching flag is set; null generators are passed on to the renderer.
		if (chartData.getChartAttributes().getShowLegend()) {
			if (chartData.getShowLegendItemToolTips()) {
				legendItemToolTipGenerator = new CategoryLegendItemToolTipGenerator(chartData);
			}

			if (chartData.getShowLegendItemsAsHyperlinks()) {
				legendItemURLGenerator = new CategoryLegendItemURLGenerator(chartData);
			}
		}

		ChartAttributes chartAttributes = chartData.getChartAttributes();

		// Get chart size
		ChartSize chartSize = chartAttributes.getChartSize();
		int chartWidth = chartSize.getWidth();
		int chartHeight = chartSize.getHeight();

		LOGGER.debug("Creating chart dataset");

		// The primary dataset
		CategoryChartDataset primaryDataSet = createPrimaryCategoryDataset(chartData);

		LOGGER.debug("Preparing chart graphic components");

		// The value axis is sized from the primary dataset's minimum and maximum. That sizing
		// matters for the all-zero case and the multiplier in getValueAxis.
		CategoryAxis categoryAxis = getCategoryAxis(chartData);
		ValueAxis valueAxis = getValueAxis(0, chartAttributes, primaryDataSet.getMinValue(),
				primaryDataSet.getMaxValue());

		// One renderer serves the primary dataset; its series paints are applied further down,
		// after the chart exists.
		CategoryItemRenderer renderer = getCategoryRenderer(chartData, toolTipAndURLGenerator,
				legendItemToolTipGenerator, legendItemURLGenerator);

		// Counts the main chart plus its secondary subplots. Slot 0 of subPlots always holds the
		// main plot, and secondary charts index into slots 1 and up by their chart index.
		int numberOfCharts = chartData.getNumberOfCharts();

	    CategoryPlot[] subPlots = new CategoryPlot[numberOfCharts];
	    CategoryPlot mainPlot;

        // A plain CategoryPlot is used when there is neither a baseline nor category markers.
        // Otherwise a DpaCategoryPlot is built, and the baseline and markers are attached to it.
        if (!(chartData.hasBaseLine() || chartData.hasChartMarkers())) {

           	mainPlot = new CategoryPlot(primaryDataSet, categoryAxis, valueAxis, renderer);

        } else {
        	
           	DpaCategoryPlot dpaCategoryPlot = new DpaCategoryPlot(primaryDataSet, categoryAxis, valueAxis, renderer);
           	mainPlot = dpaCategoryPlot;

           	if (chartData.hasBaseLine()) {
				// The baseline becomes a range marker at the baseline value carrying its tool tip,
				// drawn with the two-unit baseline stroke.
				TooltipValueMarker baseLineMarker = new TooltipValueMarker(chartData.getBaseLineValue(),
						chartData.getBaseLineToolTip());
				baseLineMarker.setStroke(historicalBaselineStroke);
				mainPlot.addRangeMarker(baseLineMarker);
           	}

           	if (chartData.hasChartMarkers()) {
        		// Each category marker becomes a background-layer domain marker tied to its
        		// category id. It carries the marker's tool tip, URL, icon flag and image.
        		for (CategoryChartMarker categoryChartMarker : chartData.getCategoryMarkers()) {
					TooltipCategoryMarker tcm = new TooltipCategoryMarker(categoryChartMarker.getCategoryId());
					tcm.setTooltipText(categoryChartMarker.getTooltipText());
					tcm.setUrl(categoryChartMarker.getUrl());
					tcm.setShowMarkerIcon(categoryChartMarker.getShowMarkerIcon());
					tcm.setImage(categoryChartMarker.getImage());
					mainPlot.addDomainMarker(tcm, Layer.BACKGROUND);
				}
        		// Whenever category markers exist, 7% headroom is added above the highest value on
        		// the value axis.
        		valueAxis.setUpperMargin(0.07);
        	}
        }
        
        
        subPlots[0] = mainPlot;

		//
		// The secondary plots are shown underneath the first and share the same category axis.
		// The overall plot height is increased by 40% of the original height for each sub chart
		int secondaryChartHeight = (int) ((double) chartHeight * 0.40);
		// Every secondary subplot adds the same 40% of the base height. For example, a 400-high
		// chart with three charts gets 160 per secondary, so 400 + 2 × 160 = 720. The empty plots
		// created here are filled by the loop below.
		for (int i = 1; i < numberOfCharts; i++) {
			// Create an blank plot for the time being. This will be populated later
			subPlots[i] = new CategoryPlot(null, null, null, null);
			chartHeight += secondaryChartHeight;
		}

		if (numberOfCharts > 1) {
			SecondaryChartData[] secondaryCharts = chartData.getSecondaryChartDataArray();

			for (int i = 0; i < secondaryCharts.length; i++) {
				SecondaryChartData secondaryChart = secondaryCharts[i];
				
				// The chart index picks the subplot and must be below numberOfCharts. Several
				// secondary series can share one subplot, each adding its own dataset and axis.
				int whichSubChart = secondaryChart.getChartIndex();
				CategoryPlot plot = subPlots[whichSubChart];
				
				// Finds the next free dataset slot in the subplot. A CategoryPlot built with a
				// null dataset already reports one dataset, which is null, so that case is treated
				// as empty and slot 0 is used. For example, the first series into an empty subplot
				// lands at 0 and the second at 1.
				int rangeAxisIndex = plot.getDatasetCount();
				if (rangeAxisIndex == 1 && plot.getDataset(0) == null) {
					rangeAxisIndex = 0;
				}

				// The colour is chosen by the secondary series' position i in the array, not by
				// its subplot. The axis line, labels and tick labels are painted to match the
				// line.
				ChartColor seriesColor = chartData.getSecondaryDataSetChartColor(i);
				
				NumberAxis3D secondaryRangeAxis = new NumberAxis3D();
				secondaryRangeAxis.setLabelPaint(seriesColor);
				secondaryRangeAxis.setAxisLinePaint(seriesColor);
				secondaryRangeAxis.setTickLabelPaint(seriesColor);
				
				// Each secondary series is drawn as lines with shapes. It uses the same data-point
				// tool tip generator as the primary data, but it gets no URL generator.
				CategoryItemRenderer secondaryRenderer = new LineAndShapeRenderer(true, true);
				secondaryRenderer.setPaint(seriesColor);
				secondaryRenderer.setToolTipGenerator(toolTipAndURLGenerator);

				SecondaryChartDataSet dataset = createSecondaryDataset(chartData.getCategories(), secondaryChart, i);
				
				// When every value is zero, tick labels are formatted as integers.
				if (dataset.isAllZeroValues()) {
					secondaryRangeAxis.setNumberFormatOverride(NumberFormat.getIntegerInstance());
				}
				
				// Axis, dataset and renderer all use the same index and are mapped to each other,
				// so each secondary series is scaled against its own coloured axis.
				plot.setRangeAxis(rangeAxisIndex, secondaryRangeAxis);
				plot.setDataset(rangeAxisIndex, dataset);

				plot.setRenderer(rangeAxisIndex, secondaryRenderer);
				plot.mapDatasetToRangeAxis(rangeAxisIndex, rangeAxisIndex);

				// Domain axis 1 on top exists only to show the series name as a heading, since
				// getTitleOnlyCategoryAxis hides its line, ticks and labels. It is replaced on
				// each pass, so when several series share a subplot the last one's name is shown.
				plot.setDomainAxis(1, getTitleOnlyCategoryAxis(secondaryChart.getName()));
				plot.setDomainAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
				Font font1 = chartAttributes.getTextEntityFont(ChartTextEntity.TITLE);
				// The heading uses a bold version of the chart title font at the same family and
				// size.
				Font font2 = new Font(font1.getFamily(), Font.BOLD, font1.getSize());
				plot.getDomainAxis(1).setLabelFont(font2);

				if (chartData.getNumberOfDataSetsInChart(whichSubChart) > 1) {
					if (rangeAxisIndex == 0) {
						// Once a subplot holds more than one dataset, the first axis goes on the
						// right side and any later axis on the left, so the axes don't overlap.
						// The location index is rangeAxisIndex, the axis just added.
						plot.setRangeAxisLocation(rangeAxisIndex, AxisLocation.BOTTOM_OR_RIGHT);
					} else {
						plot.setRangeAxisLocation(rangeAxisIndex, AxisLocation.BOTTOM_OR_LEFT);
					}
				}
			}
		}

		Plot rootPlot;

		// With secondary charts, a CombinedDomainCategoryPlot becomes the root so that all
		// subplots share the main category axis.
		if (numberOfCharts > 1) {
			// There is more than one plot. The main plot holds the primary dataset and renderer.
			// The sub-plots nested within the main plot hold reference to the datasets and renderers.
			CombinedDomainCategoryPlot combinedPlot = new CombinedDomainCategoryPlot(categoryAxis) {
				private static final long serialVersionUID = 295571079234905613L;

				// Uses the fixed legend items when they are set. Otherwise it takes items only
				// from the first subplot, the main chart, so secondary series never appear in the
				// legend.
				@Override
				public LegendItemCollection getLegendItems() {
					LegendItemCollection result = getFixedLegendItems();
					if (result == null) {
						result = new LegendItemCollection();
						List subplots = getSubplots();
						if (subplots != null) {
							// get legend items from first sub-chart instead of collecting from all sub-charts
							CategoryPlot plot = (CategoryPlot) subplots.get(0);
							LegendItemCollection lic = plot.getLegendItems();
							result.addAll(lic);
						}
					}
					return result;
				}
			};

			combinedPlot.setGap(5.0);

			// Weights share the combined height. The main plot has weight 3 and each secondary
			// weight 1, so with two secondaries the main plot gets 3/5 of the space and each
			// secondary 1/5.
			combinedPlot.add(subPlots[0], 3);
			for (int i = 1; i < numberOfCharts; i++) {
				combinedPlot.add(subPlots[i], 1);
			}

			//
			// Associate the category axis with the main plot as well.
			mainPlot.setDomainAxis(categoryAxis);

			rootPlot = combinedPlot;
		} else {
			rootPlot = mainPlot;
		}

		
		int topValueAxisCatetgoryThresholdThresholdSrcIdx = 0;
		
		
		// For horizontal charts with the threshold enabled, having more categories than the
		// threshold adds the same value axis object again as range axis 1 at the top. For example,
		// with the default threshold of 10, a 12-category chart gets value labels above and below.
		if (chartAttributes.getValueAxisOrientation() == ChartOrientation.HORIZONTAL && topValueAxisCategoryThreshold > 0) {
			
			int categories = chartData.getCategories().length;
			
			if (categories > topValueAxisCategoryThreshold) {
				mainPlot.setRangeAxis(1, valueAxis);
				mainPlot.setRangeAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
			}
		} 
		
		// The settings from here to the orientation are applied to the main plot only; secondary
		// subplots keep their own defaults.
		mainPlot.setBackgroundPaint(chartAttributes.getPlotBackgroundPaint());
		
		// Places range axis 0 at bottom or left. It does not move axis 1, which was placed at top
		// or right just above.
		mainPlot.setRangeAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
		mainPlot.setRangeGridlinePaint(Color.GRAY);

		// In horizontal orientation, rendering columns in descending order keeps the drawing order
		// consistent with categories running top to bottom.
		PlotOrientation orientation = getPlotOrientation(chartData);
		mainPlot.setOrientation(orientation);
		if (orientation == PlotOrientation.HORIZONTAL) {
			mainPlot.setColumnRenderingOrder(SortOrder.DESCENDING);
		}

		// The chart wraps the root plot, which is the combined plot when secondaries exist. It is
		// created without a title or automatic legend, so the calls below supply them.
		JFreeChart chart = new JFreeChart(null, null, rootPlot, false);
		chart.setBackgroundPaint(chartAttributes.getChartBackgroundPaint());

		// Configure title
		configureTitle(chart, chartAttributes);

		// Configure legend
		configureLegend(chart, chartData);

		//
		// Apply the series paints and outlines
		List seriesPropertiesList = chartData.getSeriesPropertiesList();
		// Series index i on the renderer must match entry i of the properties list.
		// createPrimaryCategoryDataset adds series in that list order, so reordering either side
		// mismatches colours.
		for (int i = 0; i < seriesPropertiesList.size(); i++) {
			renderer.setSeriesPaint(i, ((ChartSeriesProperties) seriesPropertiesList.get(i)).getPaint());
			renderer.setSeriesOutlinePaint(i, Color.black);
		}

		//
		// If the category labels are a hyperlink, add the index as a category label tool tip, otherwise
		// the label entities are not created.
		if (chartData.getShowCategoryLabelsAsHyperlinks()) {
			// Each label's tool tip is set to its index as a placeholder; otherwise the axis does
			// not produce label entities at all. After rendering, the entity loop below swaps each
			// index for the real URL and tool tip.
			String[] labels = chartData.getCategories();
			for (int i = 0; i < labels.length; i++) {
				categoryAxis.addCategoryLabelToolTip(labels[i], String.valueOf(i));
			}
		}

		if (chartAttributes.getValueAxisOrientation() == ChartOrientation.HORIZONTAL) {
			int categoryCount = chartData.getCategories().length;
			
			if (categoryCount > 5) {
				// For horizontal charts, each category beyond five adds 17.5% of the current
				// height. This height already includes any secondary subplots. For example, 400
				// high with 8 categories gives 70 × 3 = 210 more, so 610.
				int adj = (int) (chartHeight * 0.175); // 17.50% increase for each category beyond five
				int factor = categoryCount - 5;
				chartHeight += adj * factor;
			}
			
			// Multi-line labels grow the height further, by 25% per allowed label line when more
			// than three categories exist. For example, 610 with two lines gives 610 + 305 = 915;
			// the compound assignment truncates back to int.
			if (categoryAxis.getMaximumCategoryLabelLines() > 1 && categoryCount > 3) {
				
				double adjFactor = 0.25 * (double) categoryAxis.getMaximumCategoryLabelLines();
				chartHeight += chartHeight * adjFactor;
			}
		}

		// The side-legend widening runs after all height growth, so the legend is measured against
		// the final height.
		if (chartAttributes.getShowLegend() && !chartAttributes.getUseExactChartSize()) {
			Size2D size2d = getAdjustedChartSize(chart, chartAttributes.getLegendPosition(), chartWidth, chartHeight);
			chartWidth = (int) size2d.getWidth();
			chartHeight = (int) size2d.getHeight();
		}
		
		// If the image is to be written to a file, create the image and write to file respectively
		ChartRenderingInfo renderingInfo = new ChartRenderingInfo(new StandardEntityCollection());
		BufferedImage imageObject = null;
		// As in the time-series overload, rendering fills renderingInfo, whose entities drive both
		// the label fix-up and the image map.
		if (chartAttributes.getOutputFormat() == ChartOutputFormat.FILE) {
			writeImageFile(imageFileName, chart, chartWidth, chartHeight, renderingInfo);
		} else {
			imageObject = createImage(chart, chartWidth, chartHeight, renderingInfo);
		}

		// Only tick labels whose tool tip parses as an integer are rewritten, using that index for
		// the URL and tool tip lookups. Labels that fail to parse or look up keep their
		// placeholder text, and the exception is swallowed.
		if (chartData.getShowCategoryLabelsAsHyperlinks()) {
			// Replace the index placeholder with the category label URL and tool tip.
			EntityCollection entityCollection = renderingInfo.getEntityCollection();
			for (Object o : entityCollection.getEntities()) {
				if (o instanceof TickLabelEntity) {
					TickLabelEntity entity = (TickLabelEntity) o;
					try {
						int i = Integer.parseInt(entity.getToolTipText());
						entity.setURLText(chartData.getCategoryLabelURL(i));
						entity.setToolTipText(chartData.getCategoryLabelToolTip(i));
					} catch (Exception exc) {
					}
				}
			}
		}

		// Now that we have the image file created, create the image map
		String imageMapName = "chart" + uniqueId;
		String imageMap = null;
		// Unlike the time-series overload, the map goes to a file exactly when the output format
		// is FILE, so a map file name must be supplied in that case.
		if (chartAttributes.getOutputFormat() == ChartOutputFormat.FILE) {
			writeImageMapFile(imageMapFileName, imageMapName, renderingInfo, chartData.getPlotAreaToolTip(),
					chartData.getPlotAreaURL());
		} else {
			imageMap = getImageMap(imageMapName, renderingInfo, chartData.getPlotAreaToolTip(), 
								chartData.getPlotAreaURL());
		}
		
		ChartBuildResult buildResult = new ChartBuildResult(uniqueId);
		buildResult.setImageFileName(imageFileName);
		buildResult.setImageMapFileName(imageMapFileName);
		buildResult.setImageMapName(imageMapName);
		buildResult.setImageWidth(chartWidth);
		buildResult.setImageHeight(chartHeight);
		buildResult.setImage(imageObject);
		buildResult.setImageMap(imageMap);
		
		// Plot rendering info exists only after rendering. For a combined plot these figures
		// describe the whole combined area, not just the main subplot.
		PlotRenderingInfo plotRi = renderingInfo.getPlotInfo();
		
		if (plotRi != null) {
			Rectangle2D rect = plotRi.getPlotArea();
			if (rect != null) {
				buildResult.setPlotAreaWidth(rect.getWidth());
				buildResult.setPlotAreaHeight(rect.getHeight());
			}
			
			rect = plotRi.getDataArea();
			if (rect != null) {
				buildResult.setDataAreaX(rect.getX());
				buildResult.setDataAreaWidth(rect.getWidth());
			}
		}
		
		return buildResult;

	}

	/**
	 * Returns the size the image needs so that a left or right legend does not squeeze the plot.
	 * Top and bottom positions return the input size. Otherwise the legend's width is added to the
	 * chart width and the height stays the same. For example, 600 × 400 with a 30-high title and a
	 * legend that arranges 150 wide gives 750 × 400.
	 */
	private Size2D getAdjustedChartSize(JFreeChart chart, ChartLegendPosition position, int chartWidth,
			int chartHeight) {
		// Estimate size of chart

		Size2D size = new Size2D(chartWidth, chartHeight);

		// A top or bottom legend takes height rather than width, and that case is left as is.
		if (position == ChartLegendPosition.TOP || position == ChartLegendPosition.BOTTOM) {
			return size;
		}
		//
		// If chart legend is to appear to the left or right then the chart is widened by the width of the legend.
		//

		// Deduct the height of the title and subtitles, if there, to approximate the height available
		// for the legend.
		int newHeight = chartHeight;

		// chart.getTitle is null for charts built here, since titles go in as subtitles. The
		// titles that count are therefore the subtitles that configureTitle adds before the
		// legend.
		List<Title> titles = new ArrayList<Title>();
		if (chart.getTitle() != null) {
			titles.add(chart.getTitle());
		}

		// configureLegend adds the legend after the title and subtitle, so the scan stops at the
		// first LegendTitle. Only titles above the legend reduce the height left for it.
		for (int i = 0; i < chart.getSubtitleCount(); i++) {
			Title subTitle = chart.getSubtitle(i);
			if (subTitle instanceof LegendTitle) {
				break;
			} else {
				titles.add(subTitle);
			}
		}

		// Each title is measured on a scratch image of the chart's size, and its arranged height
		// is subtracted from the height left for the legend.
		for (Title title : titles) {
			BufferedImage bufferedImage = new BufferedImage(chartWidth, chartHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics2D = bufferedImage.createGraphics();
			RectangleConstraint constraint = new RectangleConstraint(new Range(0, chartWidth), new Range(0,
					chartHeight));
			Size2D size2D = title.arrange(graphics2D, constraint);
			newHeight -= (int) size2D.getHeight();

		}

		int newWidth = chartWidth;

		// Triple the chart width for the legend arrange method
		BufferedImage bufferedImage = new BufferedImage(chartWidth * 3, newHeight, BufferedImage.TYPE_INT_RGB);
		// The legend is arranged with up to triple the chart width and the remaining height fixed,
		// so its natural width is measured rather than one clipped to the chart.
		Graphics2D graphics2D = bufferedImage.createGraphics();
		RectangleConstraint constraint = new RectangleConstraint(new Range(0, chartWidth * 3), newHeight);
		Size2D size2D = chart.getLegend().arrange(graphics2D, constraint);
		
		// Only the width grows, by the legend's arranged width. The caller truncates the result to
		// whole pixels.
		newWidth += (int) size2D.getWidth();
		size.setWidth(newWidth);
		
		return size;
	}

	/**
	 * Converts each chart marker into a JFreeChart interval or value marker, and optionally an
	 * icon annotation, on the time-series plot. Must run after the axes and renderers are set,
	 * because it reads axis bounds and looks up renderers by group index.
	 */
	private void addChartMarkers(TimeSeriesChartData chartData, XYPlot plot) {

		// The cast holds because createChart always installs the DateAxis from getDateAxis as
		// domain axis 0.
		DateAxis domainAxis = (DateAxis) plot.getDomainAxis();

		for (ChartMarker chartMarker : chartData.getChartMarkers()) {

			int axisIndex = chartMarker.getAxisIndex();

			// The marker's axis index must name a range axis created from the data's axis count;
			// the bounds read below come from that axis.
			ValueAxis rangeAxis = plot.getRangeAxis(axisIndex);

			double rangeLowerBound = rangeAxis.getLowerBound();
			double rangeUpperBound = rangeAxis.getUpperBound();

			double dateLowerBound = domainAxis.getMinimumDate().getTime();
			double dateUpperBound = domainAxis.getMaximumDate().getTime();

			ChartMarkerAxisType markerAxisType = chartMarker.getAxisType();

			Range domainRange;
			Range rangeRange;

			// For RANGE markers the names swap: domainRange holds the value-axis bounds and
			// rangeRange holds the date bounds. In both cases domainRange is the axis the marker
			// value lies on.
			if (markerAxisType == ChartMarkerAxisType.DOMAIN) {
				domainRange = new Range(dateLowerBound, dateUpperBound);
				rangeRange = new Range(rangeLowerBound, rangeUpperBound);
			} else {
				domainRange = new Range(rangeLowerBound, rangeUpperBound);
				rangeRange = new Range(dateLowerBound, dateUpperBound);
			}

			XYImageAnnotation imageAnnotation = null;

			String tooltipText = chartMarker.getTooltipText();

			Marker marker = null;

			if (chartMarker.getMarkerType() == ChartMarkerType.INTERVAL) {
				ChartIntervalMarker chartIntervalMarker = (ChartIntervalMarker) chartMarker;

				// A missing lower bound becomes 0. The upper bound is clamped to the end of the
				// marker's own axis. For example, an upper bound of 5000 on an axis ending at 3000
				// becomes 3000, and a missing one becomes 3000 too.
				Double intervalLowerBound = chartIntervalMarker.getLowerBound();
				if (intervalLowerBound == null) {
					intervalLowerBound = 0.0;
				}

				Double intervalUpperBound = chartIntervalMarker.getUpperBound();
				if (intervalUpperBound == null || intervalUpperBound > domainRange.getUpperBound()) {
					intervalUpperBound = domainRange.getUpperBound();
				}

				// The interval marker has no outline paint or stroke. A GradientPaint fill is
				// given a vertical transformer so the gradient runs across the band.
				marker = new IntervalMarker(intervalLowerBound, intervalUpperBound, chartIntervalMarker.getPaint(),
						chartIntervalMarker.getStroke(), null, null, chartIntervalMarker.getAlpha());
				
				//Add the 3D effect, if wanted.
				if (chartIntervalMarker.getPaint() instanceof GradientPaint) {
					((IntervalMarker) marker).setGradientPaintTransformer(
						new StandardGradientPaintTransformer(GradientPaintTransformType.VERTICAL));
				}
			} else if (chartMarker.getMarkerType() == ChartMarkerType.VALUE) {
				ChartValueMarker valueMarker = (ChartValueMarker) chartMarker;
				double markerValue = valueMarker.getValue();
				// A value marker outside its axis range produces neither a line nor an icon, so it
				// is skipped by the check below.
				if (domainRange.contains(markerValue)) {
					
					// Icon-only markers skip the line marker entirely. A tool tip marker is used
					// only when tool tip text exists and is not meant to appear on the image
					// alone.
					if (!valueMarker.getShowIconOnly()) {
						if (tooltipText == null || valueMarker.getTooltipImageOnly()) {
							marker = new ValueMarker(markerValue);
						} else {
							marker = new TooltipValueMarker(markerValue, tooltipText);
						}
					 
						marker.setPaint(valueMarker.getPaint());
						marker.setStroke(valueMarker.getStroke());
						marker.setAlpha(valueMarker.getAlpha());
						marker.setOutlinePaint(valueMarker.getOutlinePaint());
						marker.setOutlineStroke(valueMarker.getOutlineStroke());
					}
					
					// The icon annotation is placed at the marker value on its own axis. An icon
					// position of 0 puts it at the upper end of the other axis and any other value
					// at the lower end, with the anchor on the matching side.
					if (valueMarker.getShowMarkerIcon()) {
						
						// Render an image as part of the annotation
						int iconPosition = valueMarker.getIconPosition();
						double x;
						double y;
						RectangleAnchor rectangleAnchor;

						if (markerAxisType == ChartMarkerAxisType.DOMAIN) {
							
							x = markerValue; // VALUE_MARKER: axis value
							if (iconPosition == 0) {
								y = rangeRange.getUpperBound();
								rectangleAnchor = RectangleAnchor.TOP;
							} else {
								y = rangeRange.getLowerBound();
								rectangleAnchor = RectangleAnchor.BOTTOM;
							}

							
						} else {
							
							// Non-time axis marker
							y = markerValue; // VALUE_MARKER: axis value
							// For RANGE markers rangeRange holds the date bounds, so the icon sits
							// at the latest or earliest time on the marker's value line. It is
							// anchored RIGHT or LEFT.
							if (iconPosition == 0) {
								x = rangeRange.getUpperBound();
								rectangleAnchor = RectangleAnchor.RIGHT;
							} else {
								x = rangeRange.getLowerBound();
								rectangleAnchor = RectangleAnchor.LEFT;
							}
						}

						// The annotation carries the marker's tool tip and URL when present, so
						// the icon gets its own entry in the image map.
						imageAnnotation = new XYImageAnnotation(x, y, valueMarker.getMarkerIconImage(), rectangleAnchor);
						
						if (tooltipText != null) {
							imageAnnotation.setToolTipText(tooltipText);
						}
						
						if (chartMarker.getUrl() != null) {
							imageAnnotation.setURL(chartMarker.getUrl());
						}
					}
				}
			}

			// Nothing is added for markers that produced neither a line nor an icon, such as value
			// markers outside the axis range.
			if (marker == null && imageAnnotation == null) {
				continue;
			}

			boolean markerUnderData = chartMarker.isMarkerUnderData();

			if (imageAnnotation != null) {
				
				// Under-data icons go into a renderer's background layer, so they are drawn
				// beneath the series. DOMAIN markers use renderer 0. RANGE markers use the
				// marker's group index or else the first group on its axis, relying on group ids
				// being renderer indices.
				if (markerUnderData) {
					
					int groupIndex = 0;
					if (markerAxisType == ChartMarkerAxisType.RANGE) {
						if (chartMarker.getGroupIndex() != null) {
							groupIndex = chartMarker.getGroupIndex();
						} else {
							groupIndex = chartData.getGroupIdsForAxis(axisIndex).get(0);
						}
					}

					XYItemRenderer axisRenderer = plot.getRenderer(groupIndex);
					axisRenderer.addAnnotation(imageAnnotation, Layer.BACKGROUND);
					
				} else {
					// Otherwise the icon is a plot-level annotation drawn above the data.
					plot.addAnnotation(imageAnnotation);
				}
			}

			if (marker != null) {
				// Labels are only shown on request, anchored at the marker's top right with the
				// text's bottom-right corner there.
				if (chartMarker.getShowLabel()) {
					marker.setLabel(chartMarker.getLabel());
					marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
					marker.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
				}
				// RANGE line markers are attached to a dataset index chosen by the same rule as
				// icons, so they are scaled against that group's range axis.
				Layer markerLayer = markerUnderData ? Layer.BACKGROUND : Layer.FOREGROUND;
				if (chartMarker.getAxisType() == ChartMarkerAxisType.DOMAIN) {
					plot.addDomainMarker(marker, markerLayer);
				} else {

					int groupIndex;
					if (chartMarker.getGroupIndex() != null) {
						groupIndex = chartMarker.getGroupIndex();
					} else {
						groupIndex = chartData.getGroupIdsForAxis(axisIndex).get(0);
					}
					plot.addRangeMarker(groupIndex, marker, markerLayer);
				}
			}
		}
	}

	/**
	 * Adds the title and subtitle as subtitles on the chart, doing nothing when titles are hidden.
	 * The title can be an image, text, or both joined in an ImageTextTitle. A URL switches the
	 * text to hyperlink font and colour, though a configured title colour overrides that colour.
	 * The chart title object must exist whenever titles are shown.
	 */
	private void configureTitle(JFreeChart chart, ChartAttributes chartAttributes) {
		
		if (!chartAttributes.getShowTitle()) {
			return;
		}
		
		Object chartTitle = null;
		ImageTitle imageTitle = null;
		TextTitle textTitle = null;

		ChartTitle ct = chartAttributes.getChartTitle();

		Image image = ct.getTitleImage();
		if (image != null) {
			imageTitle = new ImageTitle(image);
		}

		String titleText = ct.getTitleText();

		// Multi-line title text is reflowed by formatTitleText before the font and link styling
		// are applied.
		if (titleText != null) {
			
			titleText = formatTitleText(titleText);

			Font titleFont = chartAttributes.getTextEntityFont(ChartTextEntity.TITLE);

			String titleURL = ct.getTitleURL();
			if (StringUtils.hasText(titleURL)) {
				titleFont = ChartUtils.getHyperlinkFont(titleFont);
			}

			textTitle = new TextTitle(titleText, titleFont);

			if (StringUtils.hasText(titleURL)) {
				textTitle.setPaint(ChartUtils.getHyperlinkColor());
				textTitle.setURLText(titleURL);
			}

			String titleToolTip = ct.getTitleToolTip();
			if (StringUtils.hasText(titleToolTip)) {
				textTitle.setToolTipText(titleToolTip);
			}
			
			// This is applied after the hyperlink colour, so a configured title colour wins even
			// on linked titles.
			Color chartTitleColor = chartAttributes.getChartTitleColor();
			if (chartTitleColor != null) {
				textTitle.setPaint(chartTitleColor);
			}
		}

		// Picks the title that has content, and combines image and text when both are present.
		if (textTitle != null || imageTitle != null) {
			if (imageTitle == null) {
				chartTitle = textTitle;
			} else if (textTitle == null) {
				chartTitle = imageTitle;
			} else {
				chartTitle = new ImageTextTitle(imageTitle, textTitle);
			}
		}

		if (chartTitle != null) {

			((Title) chartTitle).setHorizontalAlignment(getHorizontalAlignment(ct.getHorizontalAlignment()));
			chart.addSubtitle((Title) chartTitle);
		}

		// Subtitle
		String subTitle = ct.getSubTitle();
		// The subtitle is added after the main title with the same alignment and the subtitle
		// font. It has no URL or tool tip.
		if (StringUtils.hasText(subTitle)) {
			Font subTitleFont = chartAttributes.getTextEntityFont(ChartTextEntity.SUBTITLE);
			TextTitle textSubTitle = new TextTitle(subTitle, subTitleFont);
			textSubTitle.setHorizontalAlignment(getHorizontalAlignment(ct.getHorizontalAlignment()));
			chart.addSubtitle(textSubTitle);
		}
		
	}

	/**
	 * Reflows a title whose pieces are separated by newlines. Text without a newline is returned
	 * as is. Each piece goes through StringUtils.ellipsis with limit 50, then pieces are joined
	 * with " | " as long as a line stays within 100 characters; past that, a new line starts.
	 */
	private String formatTitleText(String titleText) {
		final int TITLE_LINE_SIZE = 100;
		final int TITLE_ID_PHRASE_SIZE = 50;
		final String TITLE_ID_DELIMITER = " | ";
		final String NEW_LINE = "\n";

		if (!titleText.contains(NEW_LINE)) {
			return titleText;
		}

		StringBuilder sb = new StringBuilder();
		int currSize = 0;
		String[] idTokens = titleText.split(NEW_LINE);
		// Trace for pieces of length 40, 40 and 30. The first starts the line at 40. Then 40 + 3 +
		// 40 = 83 fits, giving 83. Then 83 + 3 + 30 = 116 exceeds 100, so the third piece starts a
		// new line at 30.
		for (int i = 0; i < idTokens.length; i++) {
			String ellipsisPhrase = StringUtils.ellipsis(idTokens[i], TITLE_ID_PHRASE_SIZE);

			// A size of 0 means the start of a line, so the piece is appended without a delimiter.
			if (currSize == 0) {
				sb.append(ellipsisPhrase);
				currSize = ellipsisPhrase.length();
			} else if (currSize + TITLE_ID_DELIMITER.length() + ellipsisPhrase.length() > TITLE_LINE_SIZE) {
				sb.append(NEW_LINE);
				sb.append(ellipsisPhrase);
				currSize = ellipsisPhrase.length();
			} else {
				sb.append(TITLE_ID_DELIMITER);
				sb.append(ellipsisPhrase);
				currSize += TITLE_ID_DELIMITER.length() + ellipsisPhrase.length();
			}
		}

		return sb.toString();
	}

	/**
	 * Maps this program's alignment onto JFreeChart's. LEFT and RIGHT map directly; anything else,
	 * including null, gives CENTER.
	 */
	private HorizontalAlignment getHorizontalAlignment(com.zaltadex.iwc.charts.HorizontalAlignment horizontalAlignment) {
		if (horizontalAlignment == com.zaltadex.iwc.charts.HorizontalAlignment.LEFT) {
			return HorizontalAlignment.LEFT;
		}

		if (horizontalAlignment == com.zaltadex.iwc.charts.HorizontalAlignment.RIGHT) {
			return HorizontalAlignment.RIGHT;
		}

		return HorizontalAlignment.CENTER;
	}

	/**
	 * Adds a legend built from the chart's root plot when legends are shown, at the edge that the
	 * legend position gives. Items get the legend font, and the legend is aligned to the top.
	 */
	private void configureLegend(JFreeChart chart, ChartData chartData) {
		ChartAttributes chartAttributes = chartData.getChartAttributes();
		if (!chartAttributes.getShowLegend()) {
			return;
		}

		Plot plot = chart.getPlot();

		// For combined category plots, the plot passed here is the combined one, whose
		// getLegendItems override limits items to the main subplot.
		LegendTitle legend = new IgniteLegendTitle(plot, chartData);
		legend.setPosition(chartAttributes.getLegendPosition().getEdge());

		Font itemFont = chartAttributes.getTextEntityFont(ChartTextEntity.LEGEND_ITEM);

		legend.setVerticalAlignment(VerticalAlignment.TOP);
		legend.setItemFont(itemFont);
		// Insets are top 2, left 1, bottom 2 and right 10, leaving space after each item label.
		legend.setItemLabelPadding(new RectangleInsets(2, 1, 2, 10));
		chart.addLegend(legend);

	}

	/**
	 * Builds the renderer for one series group. The group's style picks the renderer type, and
	 * per-series paint, stroke and shape are set by the series' position in the group. That
	 * position matches the order in which createTimeSeriesDataSet adds the series, so both use
	 * getSeriesIdsForGroup for ordering.
	 */
	private XYItemRenderer getXYRenderer(TimeSeriesChartData chartData, int groupId,
			TimeSeriesDataPointToolTipAndURLGenerator toolTipAndUrlGenerator,
			TimeSeriesLegendItemToolTipGenerator legendItemToolTipGenerator, 
			TimeSeriesLegendItemURLGenerator legendItemURLGenerator) {
		ChartStyle seriesGroupChartStyle = chartData.getSeriesGroupChartStyle(groupId);

		List groupSeriesList = chartData.getSeriesIdsForGroup(groupId);

		XYItemRenderer renderer;
		// SHADED_AREA gets an area renderer, STACKED_BARS an XYBarRenderer and SHADED_DIFFERENCE a
		// difference renderer. Every other style gets a line-and-shape renderer.
		if (seriesGroupChartStyle == ChartStyle.SHADED_AREA) {
			renderer = new IgniteXYAreaRenderer();
		} else if (seriesGroupChartStyle == ChartStyle.STACKED_BARS) {
			renderer = new XYBarRenderer();
		} else if (seriesGroupChartStyle == ChartStyle.SHADED_DIFFERENCE) {

			// Both the positive and negative areas use the first series' fill paint. With no
			// series or no fill paint, the difference renderer keeps its own default paints.
			Paint differencePaint = null;
			if (!groupSeriesList.isEmpty()) {
				// trust that series in difference group share same color
				differencePaint = chartData.getPropertiesForSeries((Integer) groupSeriesList.get(0)).getFillPaint();
			}

			if (differencePaint != null) {
				renderer = new XYDifferenceRenderer(differencePaint, differencePaint, false);
			} else {
				renderer = new XYDifferenceRenderer();
			}
		} else {

			// MARKERS_ONLY turns lines off and LINES_ONLY turns shapes off; all other styles draw
			// both.
			boolean drawLines = seriesGroupChartStyle != ChartStyle.MARKERS_ONLY;
			boolean drawShapes = seriesGroupChartStyle != ChartStyle.LINES_ONLY;
			Shape legendShape = chartData.getChartAttributes().getLegendItemShape();

			renderer = new IgniteXYLineAndShapeRenderer(drawLines, drawShapes, legendShape);
		}

		// Index i is the series' position within this group's dataset, not its series id.
		for (int i = 0; i < groupSeriesList.size(); i++) {

			ChartSeriesProperties seriesProperties = chartData.getPropertiesForSeries((Integer) groupSeriesList.get(i));

			// Area groups only set the fill paint, skipping the stroke, paint, shape and outline
			// handling below.
			if (seriesGroupChartStyle == ChartStyle.SHADED_AREA) {

				((AbstractXYItemRenderer) renderer).setSeriesFillPaint(i, seriesProperties.getPaint());
			} else {

				// The line width stroke applies only to the line-and-shape renderer; bar and
				// difference renderers keep their default strokes.
				if (renderer instanceof IgniteXYLineAndShapeRenderer) {

					float lineWidth = seriesProperties.getLineWidth();
					((AbstractXYItemRenderer) renderer).setSeriesStroke(i, new BasicStroke(lineWidth));

				}

				((AbstractXYItemRenderer) renderer).setSeriesPaint(i, seriesProperties.getPaint());

				// If shapes are off for this series, the shapes are hidden for the whole series on
				// line-and-shape renderers; other renderer types are unaffected.
				if (seriesProperties.getShowShapes()) {

					Shape shape = seriesProperties.getShape();
					if (shape != null) {
						((AbstractXYItemRenderer) renderer).setSeriesShape(i, shape);
					}

					Paint fillPaint = seriesProperties.getFillPaint();
					// setUseFillPaint is renderer-wide, so once any series in the group has a fill
					// paint, every series' shapes are filled with their series fill paint.
					if (fillPaint != null && (renderer instanceof XYLineAndShapeRenderer)) {
						((AbstractXYItemRenderer) renderer).setSeriesFillPaint(i, fillPaint);
						((XYLineAndShapeRenderer) renderer).setUseFillPaint(true);
					}
				} else if (renderer instanceof XYLineAndShapeRenderer) {
					// Turn off tickmarks for entire series.
					((XYLineAndShapeRenderer) renderer).setSeriesShapesVisible(i, false);
				}

				((AbstractXYItemRenderer) renderer).setSeriesOutlinePaint(i, Color.black);
			}
		}

		// Data-point tool tips are optional. The legend generators are always assigned, so a null
		// generator means no legend tool tips or links.
		if (chartData.getShowDataPointToolTip()) {
			((AbstractXYItemRenderer) renderer).setToolTipGenerator(toolTipAndUrlGenerator);
		}
		((AbstractXYItemRenderer) renderer).setLegendItemToolTipGenerator(legendItemToolTipGenerator);
		((AbstractXYItemRenderer) renderer).setLegendItemURLGenerator(legendItemURLGenerator);

		return renderer;
	}

	/**
	 * Returns the parsed value, or the default on any failure, including null. For example, "abc"
	 * with default -1 gives -1.
	 */
	private int getInt(String value, int defValue) {
		try {
			return Integer.parseInt(value);
		} catch (Exception exc) {
			return defValue;
		}
	}
	
	/**
	 * Chooses the primary category renderer from the default chart style. Non-bar styles get lines
	 * with shapes. Bar styles get 3D, anomaly, stacked or plain bars, with bar width and outline
	 * settings. The same generator supplies item URLs and tool tips, and item labels are turned on
	 * for every style.
	 */
	private CategoryItemRenderer getCategoryRenderer(CategoryChartData chartData,
			CategoryDataPointToolTipAndURLGenerator toolTipAndUrlGenerator,
			CategoryLegendItemToolTipGenerator legendItemToolTipGenerator,
			CategoryLegendItemURLGenerator legendItemURLGenerator) {

		ChartAttributes chartAttributes = chartData.getChartAttributes();

		ChartStyle chartStyle = chartAttributes.getDefaultChartStyle();

		CategoryItemRenderer renderer;

		if (chartStyle != ChartStyle.STACKED_BARS && chartStyle != ChartStyle.NONSTACKED_BARS) {
			renderer = new LineAndShapeRenderer(true, true);

		} else {
			
			boolean stacked = (chartStyle == ChartStyle.STACKED_BARS);

			// The 3D depth and height are divided by a factor, so busier or narrower charts get
			// shallower bars.
			if (chartAttributes.isThreeDimensional()) {
				// Divisor for the 3D bar depth and height
				double factor;

				int categoryCount = chartData.getCategories().length;

				//
				// For vertical orientation, scale by the number of categories and the chart width
				if (chartAttributes.getValueAxisOrientation() == ChartOrientation.VERTICAL) {

					// Vertical charts use 1 below 20 categories, 2 below 50 and 4 otherwise. This
					// is scaled by the LARGE width over the chart width. For example, 30
					// categories on a chart half the LARGE width gives 2 × 2 = 4, so the depth is
					// 3 and the height 2.
					if (categoryCount < 20) {
						factor = 1;
					} else if (categoryCount < 50) {
						factor = 2;
					} else {
						factor = 4;
					}
					
					factor = factor * ((double) ChartSize.LARGE.getWidth()) / (double) chartAttributes.getChartSize().getWidth();
					
				} else {
					factor = 1;
				}

				// Horizontal charts keep factor 1, giving depth 12 and height 8.
				double depth = 12 / factor;
				double height = 8 / factor;

				if (stacked) {
					renderer = new ShadedStackedBarRenderer3D(depth, height);
					ShadedStackedBarRenderer3D rendererIns = (ShadedStackedBarRenderer3D) renderer;
					rendererIns.setGradeSideTop(gradeSideTop);
					rendererIns.setGradientLightSourceUp(gradientLightSourceUp);
					rendererIns.setDarkenSides(darkenSides);
				} else {
					renderer = new BarRenderer3D(depth, height);
				}
			} else {
				if (stacked) {

					// Anomaly charts are flagged through additional attributes. Normal bars are
					// included unless the attribute turns them off.
					boolean  anomalyChart = chartAttributes.getAdditionalAttribute("ANOMALY_CHART", false);
					if (anomalyChart) {
						boolean  anomalyIncludeNormal = chartAttributes.getAdditionalAttribute("ANOMALY_INCLUDE_NORMAL_BARS", true);
						double warningThreshold = 0;
						double criticalThreshold = 0;
						// Thresholds stay at 0 unless both a parameter service and a database id
						// exist. A database id that does not parse is passed to the service as -1.
						if (parameterService != null && StringUtils.isNotEmpty(chartData.getDatabaseId())) {
							Integer databaseId = getInt(chartData.getDatabaseId(), -1);
							ParameterValue paramVal = parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING);
							warningThreshold = paramVal.getDouble();
							paramVal = parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL);
							criticalThreshold = paramVal.getDouble();
						}
						// Normal, warning and critical bars are labelled with the alarm levels'
						// display names and coloured by looking those names up in
						// ChartColorProvider.
						renderer = new AnomalyStackedBarRenderer(anomalyIncludeNormal, warningThreshold, criticalThreshold, 
								AnomalyAlarmLevel.NORMAL.getDisplay(), 
								AnomalyAlarmLevel.WARNING.getDisplay(), 
								AnomalyAlarmLevel.CRITICAL.getDisplay(),
								ChartColorProvider.getColor(AnomalyAlarmLevel.NORMAL.getDisplay()), 
								ChartColorProvider.getColor(AnomalyAlarmLevel.WARNING.getDisplay()), 
								ChartColorProvider.getColor(AnomalyAlarmLevel.CRITICAL.getDisplay()));
								
					} else {
						renderer = new StackedBarRendererWithEvents();
					}
				} else {
					renderer = new BarRenderer();
				}
			}

			((BarRenderer) renderer).setMaximumBarWidth(0.15);

			((BarRenderer) renderer).setDrawBarOutline(showBarOutline);

			// With outlines on, bars get a white outline whose width comes from the database's
			// item-count parameter, not from barOutlineStroke. The 0.15 maximum bar width above is
			// a fraction of the axis length.
			if (showBarOutline) {
				((BarRenderer) renderer).setOutlinePaint(Color.WHITE);
				((BarRenderer) renderer).setOutlineStroke(getOutlineStroke(chartData));
			}

		}

		((AbstractCategoryItemRenderer) renderer).setItemLabelsVisible(true);

		// URL and tool tip generators for data points
		((AbstractCategoryItemRenderer) renderer).setItemURLGenerator(toolTipAndUrlGenerator);
		((AbstractCategoryItemRenderer) renderer).setToolTipGenerator(toolTipAndUrlGenerator);

		// tool tip generator for legend items
		((AbstractCategoryItemRenderer) renderer).setLegendItemToolTipGenerator(legendItemToolTipGenerator);
		((AbstractCategoryItemRenderer) renderer).setLegendItemURLGenerator(legendItemURLGenerator);

		return renderer;
	}

	/**
	 * Builds the date axis for time-series charts. It sets the label and its font, an optional
	 * fixed range in epoch milliseconds, the tick label format and font or hidden labels, and the
	 * tick marks. It also sets the tick units, either one explicit unit in seconds or the shared
	 * standard table.
	 */
	private DateAxis getDateAxis(TimeSeriesChartData chartData) {
		ChartAttributes chartAttributes = chartData.getChartAttributes();

		DateAxis nonValueAxis = new DateAxis(chartAttributes.getNonValueAxisLabel());
		nonValueAxis.setLabelFont(chartAttributes.getTextEntityFont(ChartTextEntity.NONVALUE_AXIS_LABEL));

		// The fixed range is read as start then end, and needs two entries.
		long[] fixedValueRange = chartAttributes.getFixedDateAxisRange();
		if (fixedValueRange != null) {
			nonValueAxis.setRange(fixedValueRange[0], fixedValueRange[1]);
		}

		// Now apply the non-value axis settings
		if (chartAttributes.getShowNonValueAxisTickLabels()) {
			nonValueAxis.setDateFormatOverride(chartAttributes.getTimeSeriesAxisDateFormat());
			nonValueAxis.setTickLabelFont(chartAttributes.getTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL));
		} else {
			nonValueAxis.setTickLabelsVisible(false);
		}
		nonValueAxis.setTickMarksVisible(chartAttributes.getShowNonValueAxisTickMarks());

		// If a specific tick unit is provided, create a new TickUnits object to contain it; otherwise use the standard date tick units
		if (chartAttributes.getTimeSeriesAxisTickUnit() > 0) {
			// An explicit tick unit is in seconds and becomes the axis's only choice. For example,
			// 300 gives ticks every five minutes whatever the span.
			TickUnits tickUnits = new TickUnits();
			tickUnits.add(new DateTickUnit(DateTickUnit.SECOND, chartAttributes.getTimeSeriesAxisTickUnit()));
			nonValueAxis.setStandardTickUnits(tickUnits);
		} else {
			nonValueAxis.setStandardTickUnits(getDateTickUnits());
		}

		return nonValueAxis;
	}

	/**
	 * Builds a numeric value axis, 3D when the chart is 3D. It applies the range rules and picks
	 * tick units from the data's minimum and maximum. A hidden axis is made invisible instead of
	 * styled.
	 */
	private ValueAxis getValueAxis(int axisIndex, ChartAttributes chartAttributes, double minValue, double maxValue) {
		ValueAxis valueAxis;

		String valueAxisLabel = chartAttributes.getValueAxisLabel(axisIndex);
		
		if (chartAttributes.isThreeDimensional()) {
			valueAxis = new NumberAxis3D(valueAxisLabel);
		} else {
			valueAxis = new NumberAxis(valueAxisLabel);
		}

		// A fixed range takes precedence over the all-zero default. When the data is 0 to 0 with
		// no fixed range, the axis runs from 0 to 1 so it still has a span.
		double[] fixedValueRange = chartAttributes.getFixedValueAxisRange(axisIndex);
		if (fixedValueRange != null) {
			valueAxis.setLowerBound(fixedValueRange[0]);
			valueAxis.setUpperBound(fixedValueRange[1]);
		} else if (minValue == 0 && maxValue == 0) {
			
			//
			// The data set is 0-0: set the upper bound to 1.
			valueAxis.setLowerBound(0.0d);
			valueAxis.setUpperBound(1.0d);
		}
		
		Double multiplier = chartAttributes.getValueAxisMultiplier(axisIndex);
		if (multiplier != null) {
			// A positive multiplier sets the axis to 0 through the maximum times the multiplier,
			// replacing any fixed range set above. For example, a maximum of 80 with multiplier
			// 1.25 gives 0 to 100. Zero or negative multipliers are ignored.
			if (multiplier > 0) {
				//
				// Scale the upper limit by the multiplier.
				valueAxis.setLowerBound(0.0d);
				valueAxis.setUpperBound(maxValue * multiplier);
			}
		}

		
		
		// Now apply the value axis settings
		if (chartAttributes.getShowValueAxes()) {
			// If a tick unit is provided, create a new TickUnits object to contain it; otherwise use the expanded integer tick units where applicable
			if (chartAttributes.getValueAxisTickUnit(axisIndex) > 0) {
				// An explicit tick unit becomes the axis's only tick size.
				TickUnits tickUnits = new TickUnits();
				tickUnits.add(new NumberTickUnit(chartAttributes.getValueAxisTickUnit(axisIndex)));
				valueAxis.setStandardTickUnits(tickUnits);
			} else if (chartAttributes.isIntegerOnlyValueAxis()) {
				valueAxis.setStandardTickUnits(getExpandedIntegerTickUnits());
			} else {
				// Integer tick units are used for all-zero data and for any maximum above 1. Data
				// that peaks at 1 or below keeps the axis's default units, so fractional ticks can
				// appear.
				if (minValue == 0 && maxValue == 0) {
					valueAxis.setStandardTickUnits(getExpandedIntegerTickUnits());
				} else {
					if (maxValue > 1) {
						valueAxis.setStandardTickUnits(getExpandedIntegerTickUnits());
					}
				}
			}

			valueAxis.setLabelFont(chartAttributes.getTextEntityFont(ChartTextEntity.VALUE_AXIS_LABEL));
			valueAxis.setTickLabelFont(chartAttributes.getTextEntityFont(ChartTextEntity.VALUE_AXIS_TICK_LABEL));
		} else {
			// Hiding the axis leaves the range set above in force; only its line and labels
			// disappear.
			valueAxis.setVisible(false);
		}

		return valueAxis;
	}

	/**
	 * Builds the category axis. Vertical charts with more than one category get a label-skipping
	 * axis, 3D or flat. Other cases get a plain or 3D axis with tick marks as configured. Every
	 * axis then gets label wrapping, fonts, hyperlink styling, margins and label visibility.
	 */
	private CategoryAxis getCategoryAxis(CategoryChartData chartData) {

		ChartAttributes chartAttributes = chartData.getChartAttributes();

		CategoryAxis categoryAxis;

		if (chartAttributes.getValueAxisOrientation() == ChartOrientation.VERTICAL) {

			// Use label-skipping axes when using vertical orientation (and more than one category)
			if (chartData.getCategories().length > 1) {

				if (chartAttributes.isThreeDimensional()) {
					categoryAxis = new CategoryAxisSkipLabels3D(chartAttributes.getNonValueAxisLabel());
					CategoryAxisSkipLabels3D categoryAxisIns = ((CategoryAxisSkipLabels3D) categoryAxis);
					categoryAxisIns.setDisplaySkippedTickMarks(false);
					// Both skip-label variants are set the same way: skipped tick marks hidden,
					// algorithm type 11, and the outside tick mark length doubled. Their tick mark
					// visibility is not taken from the attributes, unlike the other branches.
					categoryAxisIns.setAlgorithmType(11);
					double adj = categoryAxisIns.getTickMarkOutsideLength() * 2;
					categoryAxisIns.setTickMarkOutsideLength((float) adj);
				} else {
					categoryAxis = new CategoryAxisSkipLabels(chartAttributes.getNonValueAxisLabel());
					CategoryAxisSkipLabels categoryAxisIns = ((CategoryAxisSkipLabels) categoryAxis);
					categoryAxisIns.setDisplaySkippedTickMarks(false);
					categoryAxisIns.setAlgorithmType(11);
					double adj = categoryAxisIns.getTickMarkOutsideLength() * 2;
					categoryAxisIns.setTickMarkOutsideLength((float) adj);
				}

			} else {

				if (chartAttributes.isThreeDimensional()) {
					categoryAxis = new CategoryAxis3D(chartAttributes.getNonValueAxisLabel());
				} else {
					categoryAxis = new CategoryAxis(chartAttributes.getNonValueAxisLabel());
				}

				categoryAxis.setTickMarksVisible(chartAttributes.getShowNonValueAxisTickMarks());

			}

		} else {

			if (chartAttributes.isThreeDimensional()) {
				categoryAxis = new CategoryAxis3D(chartAttributes.getNonValueAxisLabel());
			} else {
				categoryAxis = new CategoryAxis(chartAttributes.getNonValueAxisLabel());
			}

			categoryAxis.setTickMarksVisible(chartAttributes.getShowNonValueAxisTickMarks());
		}

		// Set the word wrap of each category label
		categoryAxis.setMaximumCategoryLabelLines(chartData.getMaximumNumberOfCategoryAxisLabelLines());

		categoryAxis.setLabelFont(chartAttributes.getTextEntityFont(ChartTextEntity.NONVALUE_AXIS_LABEL));

		Font tickLabelFont = chartAttributes.getTextEntityFont(ChartTextEntity.NONVALUE_AXIS_TICK_LABEL);

		if (chartData.getShowCategoryLabelsAsHyperlinks()) {
			categoryAxis.setTickLabelPaint(ChartUtils.getHyperlinkColor());
			tickLabelFont = ChartUtils.getHyperlinkFont(tickLabelFont);
		}

		categoryAxis.setTickLabelFont(tickLabelFont);

		// Vertical charts use a 1% margin at each end of the axis.
		double margin = 0.01;

		// Horizontal orientation: margins depend on the number of categories
		if (chartAttributes.getValueAxisOrientation() == ChartOrientation.HORIZONTAL) {
			
			int categoryCount = chartData.getCategories().length;
			
			// Horizontal charts with more than 25 categories use 0.5 divided by the count at each
			// end, so the two ends together take about one category's share. For example, 50
			// categories gives 0.01. Smaller charts use 0.02.
			if (categoryCount > 25) {
				margin = 0.5 / categoryCount;
			} else {
				margin = 0.02;
			}
			
		}

		categoryAxis.setLowerMargin(margin);
		categoryAxis.setUpperMargin(margin);
		// The gaps between categories come from the builder-wide categoryMargin.
		categoryAxis.setCategoryMargin(categoryMargin);

		categoryAxis.setTickLabelsVisible(chartAttributes.getShowNonValueAxisTickLabels());

		return categoryAxis;
	}

	/**
	 * Creates a 3D category axis that shows only its label, with no line, tick marks or tick
	 * labels. It is used as a heading above secondary subplots.
	 */
	private CategoryAxis getTitleOnlyCategoryAxis(String title) {
		CategoryAxis3D categoryAxis3D = new CategoryAxis3D(title);
		categoryAxis3D.setAxisLineVisible(false);
		categoryAxis3D.setTickMarksVisible(false);
		categoryAxis3D.setTickLabelsVisible(false);
		return categoryAxis3D;
	}

	/**
	 * Returns the image map produced by ImageMapUtilities from the rendered entities. When a
	 * plot-area tool tip or URL is given, a rectangle covering the data area is appended just
	 * before the closing tag. In HTML image maps the first matching area wins, so the entity areas
	 * listed earlier take precedence over this rectangle.
	 */
	private String getImageMap(String imageMapName, ChartRenderingInfo renderingInfo, 
			String plotAreaToolTip, String plotAreaURL) {

		LOGGER.debug("Creating image map...");

		String imageMap = ImageMapUtilities.getImageMap(imageMapName, renderingInfo, this.toolTipTagFragGenerator,
				this.urlTagFragGenerator);

		if (StringUtils.hasText(imageMap) && (StringUtils.hasText(plotAreaToolTip) || StringUtils.hasText(plotAreaURL))) {
			
			// Drops the last six characters, the length of "</map>", so the closing tag can be
			// written again after the new area. This relies on the generated map ending exactly
			// with that tag.
			String newImageMap = imageMap.substring(0, imageMap.length() - 6);
			
			// Rendering must already have happened, because plot info and its data area only exist
			// after the chart is drawn.
			Rectangle2D da = renderingInfo.getPlotInfo().getDataArea();

			int x1 = (int) da.getX();
			int y1 = (int) da.getY();
            
			int x2 = x1 + (int) da.getWidth();
			int y2 = y1 + (int) da.getHeight();

            // Coordinates are truncated to whole pixels, and an empty width or height is raised to
            // 1. For example, x 50.7, y 10.2, width 400.9, height 300.4 give 50,10,450,310.
            if (x2 == x1) {
            	x2++;
            }
            if (y2 == y1) {
            	y2++;
            }
            
            String coords = x1 + "," + y1 + "," + x2 + "," + y2;
            
            // The area attributes come from the same tool tip and URL generators as the entity
            // areas.
            newImageMap = newImageMap +"<area shape=\"rect\" coords=\"" + coords + "\" ";
			
			if (StringUtils.hasText(plotAreaToolTip)) {
				newImageMap += this.toolTipTagFragGenerator.generateToolTipFragment(plotAreaToolTip);
			}
			
			if (StringUtils.hasText(plotAreaURL)) {
				newImageMap += this.urlTagFragGenerator.generateURLFragment(plotAreaURL);
			}
			
			newImageMap += "/>\n</map>";
			
			imageMap = newImageMap;
			
		}

		return imageMap;
	}

	/**
	 * Writes the map string from getImageMap to the named file, with timing when debug logging is
	 * on. A failure to open the file is logged and rethrown as ChartIOException, and
	 * try-with-resources closes the writer in every case.
	 */
	private void writeImageMapFile(String imageMapFileName, String imageMapName, ChartRenderingInfo ri,
			String plotAreaToolTip, String plotAreaURL) {
		
		boolean debugEnabled = LOGGER.isDebugEnabled();

		LOGGER.debug("Creating image map file [{}] ...", imageMapFileName);
		long t = 0;
		if (debugEnabled) {
			t = System.currentTimeMillis();
		}
		
		try (PrintWriter imF = new PrintWriter(new FileOutputStream(imageMapFileName))) {
			String imageMap = getImageMap(imageMapName, ri, plotAreaToolTip, plotAreaURL);
			imF.println(imageMap);
			
			if (debugEnabled) {
				LOGGER.debug("Time to create image map file: {} ms", System.currentTimeMillis() - t);
			}
		} catch (IOException e) {
			LOGGER.error("An error occurred writing the image map file [{}]", imageMapFileName, e);
			throw new ChartIOException(imageMapFileName, e);
		}
	}


	/**
	 * Renders the chart into a BufferedImage of the given size while holding a semaphore permit,
	 * and fills renderingInfo with entities for the image map. With debug logging on it reports
	 * waits of over 100 ms for a permit and the render time.
	 */
	private BufferedImage createImage(JFreeChart chart, int width, int height, ChartRenderingInfo renderingInfo) {

		boolean debugEnabled = LOGGER.isDebugEnabled();
		if (debugEnabled) {
			LOGGER.debug("Creating chart image...");
		}
		
		long t = 0;
		if (debugEnabled) {
			t = System.currentTimeMillis();
		};

		// Acquired before the try, so the finally releases only a permit that was actually taken;
		// acquireChartCreationPermit always ends holding one.
		acquireChartCreationPermit();

		try {
			if (debugEnabled) {
				final long MAX_WAIT_TIME = 100;
				long blockTime = System.currentTimeMillis() - t;
				if (blockTime > MAX_WAIT_TIME) {
					LOGGER.debug("Blocked on creating chart image for {} ms", blockTime);
				}
				t = System.currentTimeMillis();
			}

			BufferedImage imageObject = chart.createBufferedImage(width, height, renderingInfo);
			
			if (debugEnabled) {
				LOGGER.debug("Time to create chart image: {} ms", System.currentTimeMillis() - t);
			}
			return imageObject;

		} finally {
			// Releasing in finally returns the permit even when rendering throws, so other threads
			// are not starved.
			chartCreationSemaphore.release();
		}
	}
	
	/**
	 * Same permit and timing pattern as createImage, but it saves the chart as PNG to the named
	 * file. IOException is logged and rethrown as ChartIOException, and the permit is still
	 * released.
	 */
	private void writeImageFile(String imageFileName, JFreeChart chart, int width, int height,
			ChartRenderingInfo renderingInfo) {

		boolean debugEnabled = LOGGER.isDebugEnabled();
		if (debugEnabled) {
			LOGGER.debug("Creating image file [{}] ...", imageFileName);
		};
		
		long t = 0;
		if (debugEnabled) {
			t = System.currentTimeMillis();
		};

		acquireChartCreationPermit();
		try {

			if (debugEnabled) {
				final long MAX_WAIT_TIME = 100;
				long blockTime = System.currentTimeMillis() - t;
				if (blockTime > MAX_WAIT_TIME) {
					LOGGER.debug("Blocked on creating chart image for {} ms", blockTime);
				}
				t = System.currentTimeMillis();
			}
				
			// saveChartAsPNG also fills renderingInfo, so the image map built afterwards matches
			// the saved file.
			ChartUtilities.saveChartAsPNG(new File(imageFileName), chart, width, height, renderingInfo);

			if (debugEnabled) {
				LOGGER.debug("Time to create image file: {} ms", System.currentTimeMillis() - t);
			}
			
		} catch (IOException e) {
			LOGGER.error("An error occurred writing the image file [{}]", imageFileName, e);
			throw new ChartIOException(imageFileName, e);
		} finally {
			chartCreationSemaphore.release();
		}
	}

	/**
	 * Blocks until a permit is held.
	 */
	private void acquireChartCreationPermit() {
		try {
			// On an interrupt, a permit is still acquired and the interrupt status is restored,
			// so the finally block always releases a permit that is held.
			chartCreationSemaphore.acquire();
		} catch (InterruptedException e) {
			chartCreationSemaphore.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Builds one secondary series. The i-th value is paired with the i-th category under the
	 * secondary chart's name. The values array needs at least as many entries as there are
	 * categories.
	 */
	private SecondaryChartDataSet createSecondaryDataset(String[] categoryValues, SecondaryChartData secondaryChart,
			int seriesIndex) {
		SecondaryChartDataSet secondaryDataSet = new SecondaryChartDataSet(seriesIndex);

		String seriesName = secondaryChart.getName();
		Float[] dataValues = secondaryChart.getValues();

		for (int i = 0; i < categoryValues.length; i++) {
			secondaryDataSet.addDataPoint(dataValues[i], seriesName, categoryValues[i]);
		}

		return secondaryDataSet;
	}

	/**
	 * Builds the primary dataset from the values matrix, indexed first by series and then by
	 * category. Series names come from the properties list in order.
	 */
	private CategoryChartDataset createPrimaryCategoryDataset(CategoryChartData chartData) {
		CategoryChartDataset dataset = new CategoryChartDataset();
		
		String[] categoryValues = chartData.getCategories();

		List seriesPropertiesList = chartData.getSeriesPropertiesList();
		Float[][] dataValues = chartData.getValues();

		// Points are added category by category. With two series and three categories the order is
		// (c0,s0), (c0,s1), (c1,s0) and so on, so series are first met in list order.
		for (int i = 0; i < categoryValues.length; i++) {
			for (int j = 0; j < seriesPropertiesList.size(); j++) {
				Float dataValue = dataValues[j][i];
				String seriesName = ((ChartSeriesProperties) seriesPropertiesList.get(j)).getName();
				String categoryValue = categoryValues[i];
				dataset.addDataPoint(dataValue, seriesName, categoryValue);
			}
		}
		return dataset;
	}

	/**
	 * HORIZONTAL maps to a horizontal plot; every other value, including null, gives vertical.
	 */
	private PlotOrientation getPlotOrientation(ChartData chartData) {
		PlotOrientation orientation;
		if (chartData.getChartAttributes().getValueAxisOrientation() == ChartOrientation.HORIZONTAL) {
			orientation = PlotOrientation.HORIZONTAL;
		} else {
			orientation = PlotOrientation.VERTICAL;
		}

		return orientation;
	}

	/**
	 * Builds one dataset per series group, with one TimeSeries per series id in group order. It
	 * tracks the group's smallest and largest values and the smallest gap between consecutive
	 * timestamps, and stores them on the dataset. Stacked-bar groups are wrapped for bar
	 * rendering.
	 */
	private IgniteXYDataset createTimeSeriesDataSet(TimeSeriesChartData chartData, int groupId) {
		// Each series in the group is added to the dataset

		List groupSeriesList = chartData.getSeriesIdsForGroup(groupId);
		TimeSeriesChartDataset dataset = new TimeSeriesChartDataset(groupId, groupSeriesList);

		long minimumTimeGap = 0;

		double groupMinYVal = Double.MAX_VALUE;
		// A group with no points keeps MAX_VALUE as its minimum and -MAX_VALUE as its maximum.
		double groupMaxYVal = -Double.MAX_VALUE;

		// A group with no points keeps Double.MAX_VALUE as its minimum and -Double.MAX_VALUE as
		// its maximum.
		for (Iterator i = groupSeriesList.iterator(); i.hasNext();) {
			int seriesId = ((Integer) i.next()).intValue();
			// FixedMillisecond periods keep every point at its exact millisecond time.
			TimeSeries timeSeries = new TimeSeries(chartData.getSeriesName(seriesId), FixedMillisecond.class);
			List timesSeriesDataPoints = chartData.getTimesSeriesDataPoints(seriesId);

			long lastTimestamp = 0;
			long minGap = 0;

			for (Iterator ij = timesSeriesDataPoints.iterator(); ij.hasNext();) {
				TimeSeriesDataPoint timeSeriesDataPoint = (TimeSeriesDataPoint) ij.next();
				// A break adds a null-valued item at its time, which leaves a gap in the drawn
				// line. It resets lastTimestamp, so the time across the break is not counted as a
				// gap. TimeSeries.add throws if that period already exists.
				if (timeSeriesDataPoint instanceof TimeSeriesDataBreak) {
					timeSeries.add(new TimeSeriesDataItem(new FixedMillisecond(timeSeriesDataPoint.getTime()), null));
					lastTimestamp = 0;
					continue;
				}

				long time = timeSeriesDataPoint.getTime();
				double value = timeSeriesDataPoint.getValue();

				// Trace for points at 1000, 3000 and 4000: the first only records its time, then
				// the gaps are 2000 and 1000, so minGap is 1000. A series with fewer than two
				// points keeps minGap at 0.
				if (lastTimestamp == 0) {
					lastTimestamp = time;
				} else {
					long gap = time - lastTimestamp;
					if (minGap == 0 || gap < minGap) {
						minGap = gap;
					}
				}

				groupMinYVal = value < groupMinYVal ? value : groupMinYVal;
				groupMaxYVal = value > groupMaxYVal ? value : groupMaxYVal;

				// addOrUpdate lets a later point at the same millisecond replace an earlier value
				// instead of failing.
				timeSeries.addOrUpdate(new FixedMillisecond(time), value);
			}

			dataset.addSeries(timeSeries);

			// A series with minGap 0 resets the running value to 0, so the next series' gap
			// replaces it. For example, gaps of 1000, then 0, then 500 end at 500.
			if (minimumTimeGap == 0 || minGap < minimumTimeGap) {
				minimumTimeGap = minGap;
			}
		}

		dataset.setMinimumYValue(groupMinYVal);
		dataset.setMaximumYValue(groupMaxYVal);
		dataset.setMinimumTimeGap(minimumTimeGap);

		// STACKED_BARS groups are wrapped in TimeSeriesBarChartDataset, matching the XYBarRenderer
		// chosen by getXYRenderer.
		if (chartData.getSeriesGroupChartStyle(groupId) == ChartStyle.STACKED_BARS) {
			return new TimeSeriesBarChartDataset(dataset, chartData);
		} else {
			return dataset;
		}
	}

	/**
	 * Returns the cached integer tick units, building them once. They are JFreeChart's standard
	 * integer units plus steps from 2×10^10 to 10^15, so very large values still get readable tick
	 * sizes.
	 */
	private TickUnits getExpandedIntegerTickUnits() {
		if (expandedIntegerTickUnits == null) {
			expandedIntegerTickUnits = (TickUnits) NumberAxis.createIntegerTickUnits();
			DecimalFormat df = new DecimalFormat("#,##0");
			// The grouping format "#,##0" shows these large steps with thousands separators, such
			// as 20,000,000,000.
			expandedIntegerTickUnits.add(new NumberTickUnit(20000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(50000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(100000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(200000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(500000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(1000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(2000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(5000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(10000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(20000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(50000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(100000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(200000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(500000000000000d, df));
			expandedIntegerTickUnits.add(new NumberTickUnit(1000000000000000d, df));
		}
		return expandedIntegerTickUnits;
	}

	/**
	 * Returns the cached date tick table, building it once. Units run from 1 millisecond to 100
	 * years, and the axis picks the smallest unit whose labels fit. Each unit has a minor tick
	 * unit and a label format suited to its scale.
	 */
	private TickUnits getDateTickUnits() {
		if (dateTickUnits == null) {
			TickUnits tickUnits = new TickUnits();

			SimpleDateFormat secondMillis = new SimpleDateFormat(" h:mm:ss.SSS a ");
			SimpleDateFormat seconds = new SimpleDateFormat(" h:mm:ss a ");
			SimpleDateFormat minutes = new SimpleDateFormat(" h:mm a ");
			SimpleDateFormat hours = new SimpleDateFormat(" MMM d-ha ");
			SimpleDateFormat days = new SimpleDateFormat(" MMM d ");
			SimpleDateFormat months = new SimpleDateFormat(" MMM yyyy ");
			SimpleDateFormat years = new SimpleDateFormat(" yyyy ");

			// Each entry gives the major unit and count, then the minor unit and count, then the
			// format. For example, HOUR 6 with minor HOUR 1 puts a minor tick each hour between
			// six-hour labels shown as " h:mm a ".
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 1, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 5, DateTickUnit.MILLISECOND, 1, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 10, DateTickUnit.MILLISECOND, 1, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 25, DateTickUnit.MILLISECOND, 5, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 50, DateTickUnit.MILLISECOND, 10, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 100, DateTickUnit.MILLISECOND, 10, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 250, DateTickUnit.MILLISECOND, 10, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.MILLISECOND, 500, DateTickUnit.MILLISECOND, 50, secondMillis));
			tickUnits.add(new DateTickUnit(DateTickUnit.SECOND, 1, DateTickUnit.MILLISECOND, 50, seconds));
			tickUnits.add(new DateTickUnit(DateTickUnit.SECOND, 5, DateTickUnit.SECOND, 1, seconds));
			tickUnits.add(new DateTickUnit(DateTickUnit.SECOND, 10, DateTickUnit.SECOND, 1, seconds));
			tickUnits.add(new DateTickUnit(DateTickUnit.SECOND, 30, DateTickUnit.SECOND, 5, seconds));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 1, DateTickUnit.SECOND, 5, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 2, DateTickUnit.SECOND, 10, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 5, DateTickUnit.MINUTE, 1, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 10, DateTickUnit.MINUTE, 1, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 15, DateTickUnit.MINUTE, 5, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 20, DateTickUnit.MINUTE, 5, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.MINUTE, 30, DateTickUnit.MINUTE, 5, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.HOUR, 1, DateTickUnit.MINUTE, 5, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.HOUR, 2, DateTickUnit.MINUTE, 10, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.HOUR, 4, DateTickUnit.MINUTE, 30, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.HOUR, 6, DateTickUnit.HOUR, 1, minutes));
			tickUnits.add(new DateTickUnit(DateTickUnit.HOUR, 12, DateTickUnit.HOUR, 1, hours));
			tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 1, DateTickUnit.HOUR, 1, days));
			tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 2, DateTickUnit.HOUR, 1, days));
			tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 7, DateTickUnit.DAY, 1, days));
			tickUnits.add(new DateTickUnit(DateTickUnit.DAY, 15, DateTickUnit.DAY, 1, days));
			tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 1, DateTickUnit.DAY, 1, months));
			tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 2, DateTickUnit.DAY, 1, months));
			tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 3, DateTickUnit.MONTH, 1, months));
			tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 4, DateTickUnit.MONTH, 1, months));
			tickUnits.add(new DateTickUnit(DateTickUnit.MONTH, 6, DateTickUnit.MONTH, 1, months));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 1, DateTickUnit.MONTH, 1, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 2, DateTickUnit.MONTH, 3, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 5, DateTickUnit.YEAR, 1, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 10, DateTickUnit.YEAR, 1, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 25, DateTickUnit.YEAR, 5, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 50, DateTickUnit.YEAR, 10, years));
			tickUnits.add(new DateTickUnit(DateTickUnit.YEAR, 100, DateTickUnit.YEAR, 20, years));

			dateTickUnits = tickUnits;
		}

		return dateTickUnits;
	}
	
	/**
	 * Picks the bar outline width from the database's time-series item-count parameter. Up to 30
	 * items gives 0.5, up to 60 gives 0.1, and more gives 0.0, JFreeChart's thinnest line. For
	 * example, 45 gives 0.1.
	 */
	private BasicStroke getOutlineStroke(CategoryChartData chartData) {
		String databaseId = chartData.getDatabaseId();
		
		// A database id makes this call the parameter service, which must then be set; the id is
		// parsed with NumberUtils.tryParseInt.
		if (StringUtils.isNotEmpty(databaseId)) {
			Integer databaseIdValue = NumberUtils.tryParseInt(databaseId);
			
			ParameterValue numsOfItemsToDisplayParam = parameterService.getDatabaseParameterValue(databaseIdValue,
					Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS);
			
			if (numsOfItemsToDisplayParam != null && !numsOfItemsToDisplayParam.isEmpty()) {
				int maxNumsOfItemsToDisplay = numsOfItemsToDisplayParam.getInteger();
				
				if (maxNumsOfItemsToDisplay <= 30) {
					return new BasicStroke(0.5f);
				} else if (maxNumsOfItemsToDisplay <= 60) {
					return new BasicStroke(0.1f);
				} else {
					return new BasicStroke(0.0f);
				}
			}
		}
		// With no database id, or a missing or empty parameter, the width defaults to 0.5.
		return new BasicStroke(0.5f);
	}
}
