package com.zaltadex.iwc.charts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.Shape;
import java.util.HashMap;
import java.util.Map;

/**
 * The class that contains the attributes that determine various rendering properties of a chart.
 */
public class ChartAttributes
{
	/**
	 * Fixed once in the static initializer from the platform, an optional system property, and the
	 * double-byte check.
	 */
	private static final String DEFAULT_FONT_NAME;
	private static final Font DEFAULT_FONT;
	/**
	 * This is the same as Color.WHITE, the same value as the chart background default.
	 */
	private static final Color DEFAULT_PLOT_BACKGROUND_COLOR = new Color(255, 255, 255);
	private static final Color DEFAULT_CHART_BACKGROUND_COLOR = Color.WHITE;
	/**
	 * Filled only in the static initializer and then only read, which is why getTextEntityFont
	 * falls back to DEFAULT_FONT for entities missing here.
	 */
	private static final Map<ChartTextEntity, Font> DEFAULT_FONT_MAP = new HashMap<ChartTextEntity, Font>();

	/**
	 * Flag used to indicate whether to render the chart with a legend, or without one.
	 */
	private boolean showLegend;

	/**
	 * The position of the legend.
	 */
	private ChartLegendPosition legendPosition;

	/**
	 * The shape to use for legend items (an entirely different shape than the default).
	 * NOTE: There might not be one set!
	 */
	private Shape legendItemShape;

	/**
	 * Flag used to indicate whether to render the chart with a title, or without one.
	 */
	private boolean showTitle;

	/**
	 * The chart title.
	 */
	private ChartTitle title;

	/**
	 * The font color for the title text.
	 */
	private Color titleTextColor;

	/**
	 * Labels used for the value axes (keyed by axis index).
	 */
	private Map<Integer, String> valueAxisLabels;

	/**
	 * Fixed minimum and maximum ranges to use for value axes (keyed by axis index, stored as a 2-item double array, [0] = min, [1] = max).
	 */
	private Map<Integer, double[]> fixedValueAxisRanges;

	/**
	 * Fixed timeAxis range - min and max at [0] and [1]
	 */
	private long[] fixedDateAxisRange;

	/**
	 * Multipliers to apply to the value axis data.
	 */
	private Map<Integer, Double> valueAxisMultipliers;

	/**
	 * Flag used to indicate whether the value axes should have tick marks and labels.
	 */
	private boolean showValueAxes;

	/**
	 * The non-value axis label to use (applies to domain or time series axis, depending on the chart).
	 */
	private String nonValueAxisLabel;

	/**
	 * Flag used to indicate whether the non-value axis should have tick labels.
	 */
	private boolean showNonValueAxisTickLabels;

	/**
	 * Flag used to indicate whether the non-value axis should have tick marks.
	 */
	private boolean showNonValueAxisTickMarks;

	/**
	 * The number of units to use between year, month, day or hour tick marks
	 * on the time series axis.
	 * <p>
	 * Use 0 for a year, 1 for a month, 2 for a day and 3 for an hour.
	 */
	private int timeSeriesAxisTickUnit;

	/**
	 * Overrides for each value axis tick unit interval on the value axis (keyed by axis index).
	 */
	private Map<Integer, Double> valueAxisTickUnits;

	/**
	 * The default chart style.
	 */
	private ChartStyle defaultChartStyle;

	/**
	 * The direction the value axis increases for bar and stacked bar charts.
	 */
	private ChartOrientation valueAxisOrientation;

	/**
	 * The desired output size when generating the chart.
	 */
	private ChartSize chartSize;

	/**
	 * The default line width for the various line-based chart types.
	 */
	private float defaultLineWidth = 1F;

	/**
	 * The date format to use for the time series axis.
	 */
	private java.text.DateFormat timeSeriesAxisDateFormat;

	/**
	 * Flag used to set 3D mode on for the chart.
	 * If not set, the default chart style decides.
	 */
	private Boolean threeDimensional;

	/**
	 * Image output format for the chart
	 */
	private ChartOutputFormat outputFormat;

	/**
	 * Flag used to indicate whether the value axis should be integer only. Default is false.
	 */
	private boolean integerOnlyValueAxis = false;

	/**
	 * User set image map tooltip format.
	 */
	private String plotAreaToolTipText;

	/**
	 * User set image map url format.
	 */
	private String plotAreaURLText;

	/**
	 * Font overrides.
	 * There is usually no reason to provide these overrides - the default fonts are sufficient for most implementations.
	 */
	private Map<ChartTextEntity, Font> fontOverrideMap;

	/**
	 * Paint used for the plot area background.
	 */
	private Paint plotBackgroundPaint;

	/**
	 * Paint used for the chart (image) background.
	 */
	private Paint chartBackgroundPaint;

	/**
	 * If true, then the exact chart size will be used for the width and height.
	 * Otherwise, the width/height represents the base size, with the user
	 * being able to switch between small, medium, and large within the UI.
	 * Default is false.
	 */
	private boolean useExactChartSize = false;


	/**
	 * An array of 4 doubles containing the padding spaces which can be added on the top, left,
	 * bottom and right of the chart.
	 */
	private double[] chartPadding = null;

	/**
	 * Map of any additional attributes.
	 */
	private Map<String, String> additionalAttributes = new HashMap<>();

	/**
	 * Font choice: a system property override takes priority, then Helvetica for double-byte
	 * locales, otherwise an OS-based default.
	 */
	static
	{
		String fontName = ServerInfoUtils.isWindowsOS() ? "Tahoma" : "Arial";

		// Any failure while reading the property or checking the locale keeps the OS-based default
		// name.
		try
		{
			String nameOverride = System.getProperty("com.zaltadex.iwc.charts.fontName");
			if (nameOverride != null)
				fontName = nameOverride;
			else if ((ServerInfoUtils.isUsingDoubleByteCharacters()))
				fontName = "Helvetica";
		}
		catch (Exception ex)
		{
			// no-op
		}

		DEFAULT_FONT_NAME = fontName;
		// Base 12pt plain font used for text entities with no entry in the default map.
		DEFAULT_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 12);
		DEFAULT_FONT_MAP.put(ChartTextEntity.TITLE, new Font(DEFAULT_FONT_NAME, Font.BOLD, 14));
		DEFAULT_FONT_MAP.put(ChartTextEntity.SUBTITLE, new Font(DEFAULT_FONT_NAME, Font.PLAIN, 12));
		DEFAULT_FONT_MAP.put(ChartTextEntity.VALUE_AXIS_TICK_LABEL, new Font(DEFAULT_FONT_NAME, Font.PLAIN, 10));
		DEFAULT_FONT_MAP.put(ChartTextEntity.LEGEND_TITLE, new Font(DEFAULT_FONT_NAME, Font.BOLD, 12));
		DEFAULT_FONT_MAP.put(ChartTextEntity.LEGEND_ITEM, new Font(DEFAULT_FONT_NAME, Font.PLAIN, 11));
	}

	/**
	 * Creates the attributes with their default values.
	 */
	public ChartAttributes()
	{
		// These defaults are what every new chart uses until a caller overrides them.
		this.showLegend = true;
		this.legendPosition = ChartLegendPosition.RIGHT;
		this.legendItemShape = null;
		this.showTitle = true;
		// A title object is always present, so getChartTitle never returns null for a fresh
		// instance.
		this.title = new ChartTitle();
		this.titleTextColor = ChartColor.MEDIUM_GRAY;
		this.valueAxisLabels = new HashMap<>();
		this.fixedValueAxisRanges = new HashMap<>();
		this.fixedDateAxisRange = null;
		this.valueAxisMultipliers = new HashMap<>();
		this.showValueAxes = true;
		this.nonValueAxisLabel = null;
		this.showNonValueAxisTickLabels = true;
		this.showNonValueAxisTickMarks = true;
		// Defaults to 0, which the field docs describe as the year unit.
		this.timeSeriesAxisTickUnit = 0;
		this.valueAxisTickUnits = new HashMap<>();
		// Stays null until set; isThreeDimensional dereferences it when no explicit 3D flag has
		// been set.
		this.defaultChartStyle = null;
		this.valueAxisOrientation = null;
		this.chartSize = ChartSize.LARGE;
		this.defaultLineWidth = 1F;
		this.timeSeriesAxisDateFormat = null;
		this.threeDimensional = null;
		this.outputFormat = ChartOutputFormat.FILE;
		this.integerOnlyValueAxis = false;
		this.plotAreaToolTipText = null;
		this.plotAreaURLText = null;
		this.chartBackgroundPaint = null;
		this.plotBackgroundPaint = null;
		this.useExactChartSize = false;
	}

	/**
	 * Add the given padding values to the top, left, bottom and right of the chart.
	 *
	 * @param top    Extra space on the top.
	 * @param left   Extra space on the left.
	 * @param bottom Extra space on the bottom.
	 * @param right  Extra space on the right.
	 */
	public void setChartPadding(double top, double left, double bottom, double right)
	{
		// Order is top, left, bottom, right. The value is null until this is called, so readers
		// must handle null.
		chartPadding = new double[]{top, left, bottom, right};
	}

	/**
	 * @return Extra space on the top, left, bottom and right of the chart respectively.
	 */
	public double[] getChartPadding()
	{
		// Returns the internal array itself, so changes a caller makes to it change this object's
		// padding.
		return chartPadding;
	}

	/**
	 * @return Whether to use the exact chart size.
	 */
	public boolean getUseExactChartSize()
	{
		return useExactChartSize;
	}

	/**
	 * Whether the exact chart size will be used for the width and height.
	 * Otherwise, the width/height represents the base size, with the user
	 * being able to switch between small, medium, and large within the UI.
	 *
	 * @param value The desired state.
	 */
	public void setUseExactChartSize(boolean value)
	{
		this.useExactChartSize = value;
	}

	/**
	 * Gets the flag used to indicate whether to render the chart with a legend, or without one.
	 *
	 * @return The desired state for showing a legend on the chart.
	 * @see #setShowLegend(boolean)
	 */
	public boolean getShowLegend()
	{
		return showLegend;
	}

	/**
	 * Sets the flag used to indicate whether to render the chart with a legend, or without one.
	 *
	 * @param value The desired state for showing a legend on the chart.
	 */
	public void setShowLegend(boolean value)
	{
		this.showLegend = value;
	}

	/**
	 * Gets the position of the chart legend.
	 *
	 * @return The desired position of the chart legend.
	 * @see #setLegendPositition(ChartLegendPosition)
	 */
	public ChartLegendPosition getLegendPosition()
	{
		return legendPosition;
	}

	/**
	 * Sets the position of the chart legend.
	 *
	 * @param position The desired position of the chart legend.
	 * @see #getLegendPosition()
	 */
	public void setLegendPositition(ChartLegendPosition position)
	{
		legendPosition = position;
	}

	/**
	 * Gets the flag used to indicate whether to render the chart with a title, or without one.
	 *
	 * @return The desired state for showing a title on the chart.
	 * @see #setShowTitle(boolean)
	 */
	public boolean getShowTitle()
	{
		return showTitle;
	}

	/**
	 * Sets the flag used to indicate whether to render the chart with a title, or without one.
	 *
	 * @param value The desired state for showing a title on the chart.
	 * @see #getShowTitle()
	 */
	public void setShowTitle(boolean value)
	{
		this.showTitle = value;
	}

	/**
	 * Gets the title color.
	 *
	 * @return The title color.
	 */
	public Color getChartTitleColor()
	{
		return this.titleTextColor;
	}

	/**
	 * Sets the title color.
	 *
	 * @param color The title color.
	 */
	public void setChartTitleColor(Color color)
	{
		this.titleTextColor = color;
	}

	/**
	 * Gets the chart title.
	 *
	 * @return The chart title.
	 */
	public ChartTitle getChartTitle()
	{
		return this.title;
	}

	/**
	 * Gets the label for the indexed value axis.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @return The label for the indexed axis.
	 * @see #setValueAxisLabel(int, String)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties
	 */
	public String getValueAxisLabel(int index)
	{
		// Returns null for an index with no label; indices start at 1.
		return valueAxisLabels.get(index);
	}

	/**
	 * Sets the label for the indexed value axis.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @param value The label, or {@code null} to not use a label.
	 * @see #getValueAxisLabel(int)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties
	 */
	public void setValueAxisLabel(int index, String value)
	{
		valueAxisLabels.put(index, value);
	}

	/**
	 * Gets the non-value axis label to use.
	 * <p>A non-value axis is a domain axis or a time series axis, depending on the chart type.
	 *
	 * @return The non-value axis label to use.
	 * @see #setNonValueAxisLabel(String)
	 * @see #getShowNonValueAxisTickLabels()
	 * @see #setShowNonValueAxisTickLabels(boolean)
	 * @see #getShowNonValueAxisTickMarks()
	 * @see #setShowNonValueAxisTickMarks(boolean)
	 */
	public String getNonValueAxisLabel()
	{
		return nonValueAxisLabel;
	}

	/**
	 * Sets the non-value axis label to use.
	 * <p>A non-value axis is a domain axis or a time series axis, depending on the chart type.
	 *
	 * @param label The non-value axis label to use.
	 * @see #getNonValueAxisLabel()
	 * @see #getShowNonValueAxisTickLabels()
	 * @see #setShowNonValueAxisTickLabels(boolean)
	 * @see #getShowNonValueAxisTickMarks()
	 * @see #setShowNonValueAxisTickMarks(boolean)
	 */
	public void setNonValueAxisLabel(String label)
	{
		nonValueAxisLabel = label;
	}

	/**
	 * Gets the flag used to indicate whether the non-value axis should have tick labels.
	 *
	 * @return The flag used to indicate whether the non-value axis should have tick labels.
	 * @see #getNonValueAxisLabel()
	 * @see #setNonValueAxisLabel(String)
	 * @see #setShowNonValueAxisTickLabels(boolean)
	 * @see #getShowNonValueAxisTickMarks()
	 * @see #setShowNonValueAxisTickMarks(boolean)
	 */
	public boolean getShowNonValueAxisTickLabels()
	{
		return showNonValueAxisTickLabels;
	}

	/**
	 * Sets the flag used to indicate whether the non-value axis should have tick labels.
	 *
	 * @param value The flag used to indicate whether the non-value axis should have tick labels.
	 * @see #getNonValueAxisLabel()
	 * @see #setNonValueAxisLabel(String)
	 * @see #getShowNonValueAxisTickLabels()
	 * @see #getShowNonValueAxisTickMarks()
	 * @see #setShowNonValueAxisTickMarks(boolean)
	 */
	public void setShowNonValueAxisTickLabels(boolean value)
	{
		this.showNonValueAxisTickLabels = value;
	}

	/**
	 * Gets the flag used to indicate whether the non-value axis should have tick marks.
	 *
	 * @return The flag used to indicate whether the non-value axis should have tick marks.
	 * @see #getNonValueAxisLabel()
	 * @see #setNonValueAxisLabel(String)
	 * @see #getShowNonValueAxisTickLabels()
	 * @see #setShowNonValueAxisTickLabels(boolean)
	 * @see #setShowNonValueAxisTickMarks(boolean)
	 */
	public boolean getShowNonValueAxisTickMarks()
	{
		return showNonValueAxisTickMarks;
	}

	/**
	 * Sets the flag used to indicate whether the non-value axis should have tick marks.
	 *
	 * @param value The flag used to indicate whether the non-value axis should have tick marks.
	 * @see #getNonValueAxisLabel()
	 * @see #setNonValueAxisLabel(String)
	 * @see #getShowNonValueAxisTickLabels()
	 * @see #setShowNonValueAxisTickLabels(boolean)
	 * @see #getShowNonValueAxisTickMarks()
	 */
	public void setShowNonValueAxisTickMarks(boolean value)
	{
		this.showNonValueAxisTickMarks = value;
	}

	/**
	 * Gets the default chart style.
	 *
	 * @return The default chart style.
	 * @see #setDefaultChartStyle(ChartStyle)
	 */
	public ChartStyle getDefaultChartStyle()
	{
		return defaultChartStyle;
	}

	/**
	 * Sets the default chart style.
	 *
	 * @param value The default chart style.
	 * @see #getDefaultChartStyle()
	 */
	public void setDefaultChartStyle(ChartStyle value)
	{
		this.defaultChartStyle = value;
	}

	/**
	 * Gets the direction the value axis increases for bar and stacked bar charts.
	 *
	 * @return The direction the value axis increases for bar and stacked bar charts.
	 * @see #setValueAxisOrientation(ChartOrientation)
	 */
	public ChartOrientation getValueAxisOrientation()
	{
		return valueAxisOrientation;
	}

	/**
	 * Sets the direction the value axis increases for bar and stacked bar charts.
	 *
	 * @param value The direction the value axis increases for bar and stacked bar charts.
	 * @see #getValueAxisOrientation()
	 */
	public void setValueAxisOrientation(ChartOrientation value)
	{
		this.valueAxisOrientation = value;
	}

	/**
	 * Gets the desired output size when generating the chart.
	 *
	 * @return The desired output size when generating the chart.
	 * @see #setChartSize(ChartSize)
	 */
	public ChartSize getChartSize()
	{
		return chartSize;
	}

	/**
	 * Sets the desired output size when generating the chart.
	 *
	 * @param value The desired output size when generating the chart.
	 * @see #getChartSize()
	 */
	public void setChartSize(ChartSize value)
	{
		this.chartSize = value;
	}

	/**
	 * Gets the date format to use for the time series axis.
	 *
	 * @return The date format to use for the time series axis.
	 * @see #setTimeSeriesAxisDateFormat(java.text.DateFormat)
	 */
	public java.text.DateFormat getTimeSeriesAxisDateFormat()
	{
		return timeSeriesAxisDateFormat;
	}

	/**
	 * Sets the date format to use for the time series axis.
	 *
	 * @param format The date format to use for the time series axis.
	 * @see #getTimeSeriesAxisDateFormat()
	 */
	public void setTimeSeriesAxisDateFormat(java.text.DateFormat format)
	{
		timeSeriesAxisDateFormat = format;
	}

	/**
	 * Gets the fixed minimum and maximum ranges to use for the indexed value axis.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @return The fixed minimum and maximum ranges to use for the indexed value axis as a 2-item double array , or
	 * {@code null} if no fixed range has been set for the indexed axis.
	 * <p>
	 * {@code [0]} = min
	 * {@code [1]} = max
	 * @see #setFixedValueAxisRange(int, double, double)
	 * @see #getValueAxisMultiplier(int)
	 * @see #setValueAxisMultiplier(int, double)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 */
	public double[] getFixedValueAxisRange(int index)
	{
		// Returns the stored array itself, where index 0 is min and index 1 is max; min and max
		// are not checked against each other.
		return fixedValueAxisRanges.get(index);
	}

	/**
	 * Sets the fixed minimum and maximum ranges to use for the indexed value axis.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @param min   The minimum value for the indexed axis.
	 * @param max   The maximum value for the indexed axis.
	 * @see #getFixedValueAxisRange(int)
	 * @see #getValueAxisMultiplier(int)
	 * @see #setValueAxisMultiplier(int, double)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 */
	public void setFixedValueAxisRange(int index, double min, double max)
	{
		// Replaces any range already set for this index.
		fixedValueAxisRanges.put(index, new double[]{min, max});
	}

	/**
	 * Gets the fixed range to use for the time axis
	 *
	 * @return fixed time axis range to use for a time axis
	 * @see #setFixedDateAxisRange(long[])
	 */
	public long[] getFixedDateAxisRange()
	{
		return fixedDateAxisRange;
	}

	/**
	 * Sets the fixed range to use for a time axis
	 *
	 * @param range fixed time axis range to use
	 * @see #getFixedDateAxisRange()
	 */
	public void setFixedDateAxisRange(long[] range)
	{
		// The array is stored as given, and its length and order are not checked.
		this.fixedDateAxisRange = range;
	}


	/**
	 * Sets the fixed range to use for a time axis
	 *
	 * @param minimum lower limit of the range
	 * @param maximum upper limit of the range
	 */
	public void setFixedDateAxisRange(long minimum, long maximum)
	{
		// For example, passing (1000, 5000) stores {1000, 5000}, with the minimum at index 0.
		this.fixedDateAxisRange = new long[]{minimum, maximum};
	}


	/**
	 * Gets the multiplier to apply to the indexed value axis data.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @return The multiplier to apply to the indexed value axis data, or
	 * {@code null} if a multiplier has not been set for the indexed axis.
	 * @see #setValueAxisMultiplier(int, double)
	 * @see #getFixedValueAxisRange(int)
	 * @see #setFixedValueAxisRange(int, double, double)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 */
	public Double getValueAxisMultiplier(int index)
	{
		return valueAxisMultipliers.get(index);
	}

	/**
	 * Sets the multiplier to apply to the indexed value axis data.
	 *
	 * @param index      The index of the value axis.
	 *                   The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @param multiplier The multiplier to apply to the data for the indexed axis.
	 * @see #getValueAxisMultiplier(int)
	 * @see #getFixedValueAxisRange(int)
	 * @see #setFixedValueAxisRange(int, double, double)
	 * @see com.zaltadex.iwc.charts.charts.XYChartProperties#getValueAxisLabelIndexDescription()
	 */
	public void setValueAxisMultiplier(int index, double multiplier)
	{
		valueAxisMultipliers.put(index, multiplier);
	}

	/**
	 * Gets the format to use for the generated image.
	 *
	 * @return The format to use for the generated image.
	 * @see #setOutputFormat(ChartOutputFormat)
	 */

	public ChartOutputFormat getOutputFormat()
	{
		return outputFormat;
	}

	/**
	 * Sets the format to use for the generated image.
	 *
	 * @param outputFormat The format to use for the generated image.
	 * @see #getOutputFormat()
	 */
	public void setOutputFormat(ChartOutputFormat outputFormat)
	{
		this.outputFormat = outputFormat;
	}

	/**
	 * Normally, charts should just use the default font - only override it in extreme cases.
	 *
	 * @param entity The text entity to override.
	 * @param font   The desired font.
	 */
	public void setTextEntityFont(ChartTextEntity entity, Font font)
	{
		// The override map is created on first use, so getTextEntityFont has to allow for it being
		// null.
		if (fontOverrideMap == null)
		{
			fontOverrideMap = new HashMap<ChartTextEntity, Font>();
		}

		fontOverrideMap.put(entity, font);
	}

	/**
	 * Gets the font to use for the given entity: the override if set, else the entity default, else the base default.
	 *
	 * @param entity The text entity.
	 * @return Font for entity.
	 */
	public Font getTextEntityFont(ChartTextEntity entity)
	{
		// Lookup order: per-instance override, then the per-entity default, then the base default;
		// the result is never null.
		Font font = null;

		if (fontOverrideMap != null)
		{
			font = fontOverrideMap.get(entity);
		}

		if (font == null)
		{
			font = DEFAULT_FONT_MAP.get(entity);

			if (font == null)
			{
				font = DEFAULT_FONT;
			}
		}

		return font;
	}

	/**
	 * Get the default/base font name.
	 *
	 * @return Name of the default font.
	 */
	public static String getDefaultFontName()
	{
		return DEFAULT_FONT_NAME;
	}

	/**
	 * Specifies to use a custom paint for the plot area background.
	 * The default is {@link #DEFAULT_PLOT_BACKGROUND_COLOR}.
	 *
	 * @param paint The custom paint.
	 */
	public void setPlotBackgroundPaint(Paint paint)
	{
		plotBackgroundPaint = paint;
	}

	/**
	 * Gets the paint used for the plot area background.
	 *
	 * @return The paint used for the plot area background.
	 */
	public Paint getPlotBackgroundPaint()
	{
		// Null means no custom paint, so the default plot colour is returned.
		return plotBackgroundPaint != null ? plotBackgroundPaint : DEFAULT_PLOT_BACKGROUND_COLOR;
	}

	/**
	 * Specifies to use a custom paint for the chart (image) background.
	 * The default is {@link #DEFAULT_CHART_BACKGROUND_COLOR}.
	 *
	 * @param paint The custom paint.
	 */
	public void setChartBackgroundPaint(Paint paint)
	{
		chartBackgroundPaint = paint;
	}

	/**
	 * Gets the paint used for the chart (image) background.
	 *
	 * @return The paint used for the chart (image) background.
	 */
	public Paint getChartBackgroundPaint()
	{
		return chartBackgroundPaint != null ? chartBackgroundPaint : DEFAULT_CHART_BACKGROUND_COLOR;
	}

	/**
	 * Gets the tooltip text format to use for chart image map plot areas.
	 * <p>
	 * See: com.zaltadex.iwc.charts.charts.CategoryURLTagGenerator,
	 * com.zaltadex.iwc.charts.charts.XYURLTagGenerator and
	 * com.zaltadex.iwc.charts.charts.TimeSeriesURLTagGenerator for details on the format specifiers
	 * and tokens for specific chart types.
	 */
	public String getPlotAreaToolTipText()
	{
		return plotAreaToolTipText;
	}

	/**
	 * Sets the tooltip text format to use for chart image map plot areas.
	 * <p>
	 * See: com.zaltadex.iwc.charts.charts.CategoryURLTagGenerator,
	 * com.zaltadex.iwc.charts.charts.XYURLTagGenerator and
	 * com.zaltadex.iwc.charts.charts.TimeSeriesURLTagGenerator for details on the format specifiers
	 * and tokens for specific chart types.
	 * <p/>
	 * Set to {@code null} or an empty string to not use a tool tip.
	 */
	public void setPlotAreaToolTipText(String text)
	{
		// Null and blank text are both stored as null, so getters return either null or non-blank
		// text.
		plotAreaToolTipText = StringUtils.hasText(text) ? text : null;
	}

	/**
	 * Gets the hot-spot URL format to use for chart image map plot areas.
	 * <br>
	 * See: com.zaltadex.iwc.charts.charts.CategoryURLTagGenerator,
	 * com.zaltadex.iwc.charts.charts.XYURLTagGenerator and
	 * com.zaltadex.iwc.charts.charts.TimeSeriesURLTagGenerator for details on the format specifiers
	 * and tokens for specific chart types.
	 * <br>
	 */
	public String getPlotAreaURLText()
	{
		return plotAreaURLText;
	}

	/**
	 * Sets the hot-spot URL format to use for chart image map plot areas.
	 * <br>
	 * See: com.zaltadex.iwc.charts.charts.CategoryURLTagGenerator,
	 * com.zaltadex.iwc.charts.charts.XYURLTagGenerator and
	 * com.zaltadex.iwc.charts.charts.TimeSeriesURLTagGenerator for details on the format specifiers
	 * and tokens for specific chart types.
	 */
	public void setPlotAreaURLText(String text)
	{
		// Normalised the same way as the tooltip text: blank becomes null.
		plotAreaURLText = StringUtils.hasText(text) ? text : null;
	}

	/**
	 * Gets whether the mode is 3D.
	 *
	 * @return Whether the mode is 3D.
	 * @see #setThreeDimensional(boolean)
	 * @see #getDefaultChartStyle()
	 * @see #setDefaultChartStyle(ChartStyle)
	 * @see ChartStyle#is3dByDefault()
	 */
	public boolean isThreeDimensional()
	{
		// An explicit setting wins; otherwise the default chart style decides.
		if (threeDimensional != null)
		{
			return threeDimensional.booleanValue();
		}
		else
		{
			// Throws a NullPointerException if neither setThreeDimensional nor
			// setDefaultChartStyle has been called.
			return getDefaultChartStyle().is3dByDefault();
		}
	}

	/**
	 * Sets whether the mode is 3D.
	 * <p/>
	 * Only set this value if you must override the chart style.
	 *
	 * @param value The desired 3D state.
	 * @see #isThreeDimensional()
	 * @see #getDefaultChartStyle()
	 * @see #setDefaultChartStyle(ChartStyle)
	 * @see ChartStyle#is3dByDefault()
	 */
	public void setThreeDimensional(boolean value)
	{
		// Once called, the explicit flag stays set and the chart style is no longer consulted.
		threeDimensional = value ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Gets the number units to use between year, month, day or hour tick marks
	 * on the time series axis.
	 *
	 * @return The number units to use between year, month, day or hour tick marks
	 * on the time series axis, or the function should return -1 if no tick unit is desired.
	 * The function should return 0 for a year unit, 1 for a month unit, 2 for a day unit or 3 for an hour unit.
	 * @see #setTimeSeriesAxisTickUnit(int)
	 */
	public int getTimeSeriesAxisTickUnit()
	{
		return timeSeriesAxisTickUnit;
	}

	/**
	 * Sets the number units to use between year, month, day or hour tick marks
	 * on the time series axis.
	 *
	 * @param value The number units to use between year, month, day or hour tick marks
	 *              on the time series axis, or -1 if no tick unit is desired.
	 *              The function should return 0 for a year unit, 1 for a month unit, 2 for a day unit or 3 for an hour unit.
	 * @see #getTimeSeriesAxisTickUnit()
	 */
	public void setTimeSeriesAxisTickUnit(int value)
	{
		timeSeriesAxisTickUnit = value;
	}

	/**
	 * Gets the tick unit for the indexed value axis.
	 *
	 * @param index The index of the value axis.
	 *              The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @return The tick unit for the value axis specified by the index, or 0 if none is set.
	 * @see #setValueAxisTickUnit(int, double)
	 * @see #getTimeSeriesAxisTickUnit()
	 */
	public double getValueAxisTickUnit(int index)
	{
		Double result = valueAxisTickUnits.get(index);
		// Unboxes the stored value; 0 is returned when no tick unit has been set for this index.
		return result != null ? result : 0;
	}

	/**
	 * Sets the tick unit (interval size) for the indexed value axis.
	 *
	 * @param index    The index of the value axis.
	 *                 The first value axis will have an index of {@code 1}, the second {@code 2}, etc.
	 * @param interval The value of the tick unit to use as the interval size
	 * @see #getValueAxisTickUnit(int)
	 * @see #setTimeSeriesAxisTickUnit(int)
	 */
	public void setValueAxisTickUnit(int index, double interval)
	{
		valueAxisTickUnits.put(index, interval);
	}

	/**
	 * Gets the default line width for the various line-based chart types.
	 * <p/>
	 * Note: if this value is 0, then the default Java2D options are used.
	 *
	 * @return The default line width for the various line-based chart types.
	 * @see #setDefaultLineWidth(float)
	 */
	public float getDefaultLineWidth()
	{
		return defaultLineWidth;
	}

	/**
	 * Sets the default line width for the various line-based chart types.
	 * Negative values are stored as 0.
	 * <p/>
	 * Note: if this value is 0, then the default Java2D options are used.
	 *
	 * @param value The desired line width.
	 * @see #getDefaultLineWidth()
	 */
	public void setDefaultLineWidth(float value)
	{
		// Negative widths are clamped, so -2 is stored as 0, and 0 means the Java2D default stroke
		// is used.
		defaultLineWidth = value >= 0 ? value : 0;
	}

	/**
	 * Determines whether the value axis should by integer-only.
	 *
	 * @return Whether the value axis should be integer-only.
	 */
	public boolean isIntegerOnlyValueAxis()
	{
		return integerOnlyValueAxis;
	}

	/**
	 * Sets the flag used to indicate whether the value axis should be integer only.
	 *
	 * @param value The desired state.
	 */
	public void setIntegerOnlyValueAxis(boolean value)
	{
		this.integerOnlyValueAxis = value;
	}

	/**
	 * Gets the flag used to indicate whether the value axes should be shown.
	 *
	 * @return The desired state for showing the value axes on the chart.
	 */
	public boolean getShowValueAxes()
	{
		return showValueAxes;
	}

	/**
	 * Sets the flag used to indicate whether the value axes should be shown.
	 *
	 * @param value The desired state for showing the value axes on the chart.
	 */
	public void setShowValueAxes(boolean value)
	{
		this.showValueAxes = value;
	}

	public Shape getLegendItemShape()
	{
		return this.legendItemShape;
	}

	public void setLegendItemShape(Shape s)
	{
		this.legendItemShape = s;
	}

	/**
	 * Add an additional attribute.
	 *
	 * @param name  The name of the attribute.
	 * @param value The value of the attribute.
	 */
	public void addAdditionalAttribute(String name, String value)
	{
		// A second value for the same name replaces the first.
		additionalAttributes.put(name, value);
	}

	/**
	 * Add an additional attribute.
	 *
	 * @param name  The name of the attribute.
	 * @param value The value of the attribute.
	 */
	public void addAdditionalAttribute(String name, boolean value)
	{
		addAdditionalAttribute(name, String.valueOf(value));
	}

	/**
	 * Gets the value of the named attribute.
	 *
	 * @param name   The name of the attribute.
	 * @param defVal The default value, if the value is not set.
	 * @return The value of the named attribute, or the default value if not set.
	 */
	public String getAdditionalAttribute(String name, String defVal)
	{
		// The map is created at field initialisation, so this null check only matters if that
		// changes.
		return (additionalAttributes != null) ? additionalAttributes.getOrDefault(name, defVal) : defVal;
	}

	/**
	 * Gets the value of the named attribute.
	 *
	 * @param name   The name of the attribute.
	 * @param defVal The default value, if the value is not set.
	 * @return The value of the named attribute, or the default value if not set.
	 */
	public boolean getAdditionalAttribute(String name, boolean defVal)
	{
		// The boolean is stored as a string, so any stored value other than "true"
		// (case-insensitive) reads as false.
		return Boolean.parseBoolean(getAdditionalAttribute(name, String.valueOf(defVal)));
	}
}
