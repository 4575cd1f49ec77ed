package org.jfree.chart.plot;

/**
 * A value marker that carries a tool tip. {@link DpaCategoryPlot} adds an entity with that tool
 * tip along the marker line, so the chart's image map shows it.
 */
public class TooltipValueMarker extends ValueMarker {

	private static final long serialVersionUID = 1L;

	/**
	 * The text is fixed when the marker is built. A null text adds no entity.
	 */
	private final String tooltipText;

	/**
	 * @param value the value the marker line is drawn at
	 * @param tooltipText the tool tip shown over the line, may be null
	 */
	public TooltipValueMarker(double value, String tooltipText) {
		super(value);
		this.tooltipText = tooltipText;
	}

	public String getTooltipText() {
		return tooltipText;
	}
}
