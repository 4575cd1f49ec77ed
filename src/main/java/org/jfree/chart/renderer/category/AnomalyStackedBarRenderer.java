package org.jfree.chart.renderer.category;

import java.awt.Paint;
import java.text.NumberFormat;

import org.jfree.chart.LegendItem;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked bar renderer for anomaly charts, whose series are the parts of the wait time at the
 * normal, warning and critical levels. Each part is painted with its level's colour whatever its
 * series index; any other series (such as the part below the prediction) counts as normal. Normal
 * parts are left out when normal bars are not included. The legend lists each level once, with the
 * standard deviation thresholds as tool tip unless the chart gives one.
 */
public class AnomalyStackedBarRenderer extends StackedBarRendererWithEvents {

	private static final long serialVersionUID = 1L;

	private final boolean includeNormal;
	private final double warningThreshold;
	private final double criticalThreshold;
	private final String normalLabel;
	private final String warningLabel;
	private final String criticalLabel;
	private final transient Paint normalPaint;
	private final transient Paint warningPaint;
	private final transient Paint criticalPaint;

	/**
	 * @param includeNormal whether the normal parts are drawn
	 * @param warningThreshold standard deviations above the prediction where warning starts
	 * @param criticalThreshold standard deviations above the prediction where critical starts
	 * @param normalLabel the series key of the normal parts
	 * @param warningLabel the series key of the warning parts
	 * @param criticalLabel the series key of the critical parts
	 * @param normalPaint the paint of the normal parts
	 * @param warningPaint the paint of the warning parts
	 * @param criticalPaint the paint of the critical parts
	 */
	public AnomalyStackedBarRenderer(boolean includeNormal, double warningThreshold, double criticalThreshold,
			String normalLabel, String warningLabel, String criticalLabel,
			Paint normalPaint, Paint warningPaint, Paint criticalPaint) {
		super();
		this.includeNormal = includeNormal;
		this.warningThreshold = warningThreshold;
		this.criticalThreshold = criticalThreshold;
		this.normalLabel = normalLabel;
		this.warningLabel = warningLabel;
		this.criticalLabel = criticalLabel;
		this.normalPaint = normalPaint;
		this.warningPaint = warningPaint;
		this.criticalPaint = criticalPaint;
	}

	@Override
	public Paint getItemPaint(int row, int column) {
		// The level is chosen by series key, not by index. A key that matches neither label, or no
		// key at all, gets the normal paint.
		String level = getLevel(row);
		if (criticalLabel.equals(level)) {
			return criticalPaint;
		} else if (warningLabel.equals(level)) {
			return warningPaint;
		}
		return normalPaint;
	}

	/**
	 * Normal parts are hidden, and take no place in the stack, when normal bars are not included.
	 */
	@Override
	public boolean isSeriesVisible(int series) {
		String level = getLevel(series);
		boolean normal = !criticalLabel.equals(level) && !warningLabel.equals(level);
		// The visibility set on the series still applies on top of this rule.
		return (includeNormal || !normal) && super.isSeriesVisible(series);
	}

	@Override
	public LegendItem getLegendItem(int datasetIndex, int series) {
		String level = getLevel(series);
		boolean critical = criticalLabel.equals(level);
		boolean warning = warningLabel.equals(level);
		// The normal level shows once, under its own series and only when it is drawn
		if (!critical && !warning && (!includeNormal || !normalLabel.equals(level))) {
			return null;
		}
		LegendItem item = super.getLegendItem(datasetIndex, series);
		if (item == null) {
			return null;
		}
		// The colour depends only on the series key, so column 0 serves for any column.
		item.setFillPaint(getItemPaint(series, 0));
		// A tool tip given by the chart is kept.
		if (item.getToolTipText() == null) {
			NumberFormat format = NumberFormat.getNumberInstance();
			// With thresholds 1.5 and 3 the warning tip reads "1.5 to 3 standard deviations above
			// the prediction". The number format follows the default locale.
			format.setMaximumFractionDigits(2);
			String tip;
			if (critical) {
				tip = "More than " + format.format(criticalThreshold) + " standard deviations above the prediction";
			} else if (warning) {
				tip = format.format(warningThreshold) + " to " + format.format(criticalThreshold)
						+ " standard deviations above the prediction";
			} else {
				tip = "Up to " + format.format(warningThreshold) + " standard deviations above the prediction";
			}
			item.setToolTipText(tip);
		}
		return item;
	}

	/** The series key of a row, or null when there is no dataset. */
	private String getLevel(int row) {
		// The level is read from this renderer's own dataset in the plot. With no plot, no dataset
		// or a row out of range, the level is null and the part counts as normal.
		CategoryDataset dataset = (getPlot() != null) ? getPlot().getDataset(getPlot().getIndexOf(this)) : null;
		if (dataset == null || row < 0 || row >= dataset.getRowCount()) {
			return null;
		}
		// Keys are compared as text, so keys that are not strings match by their string form.
		return String.valueOf(dataset.getRowKey(row));
	}
}
