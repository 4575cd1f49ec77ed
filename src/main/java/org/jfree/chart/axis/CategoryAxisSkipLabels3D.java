package org.jfree.chart.axis;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.ui.RectangleEdge;

/**
 * The 3D form of {@link CategoryAxisSkipLabels}: a 3D category axis that draws only every n-th
 * category label, chosen the same way.
 */
public class CategoryAxisSkipLabels3D extends CategoryAxis3D {

	private static final long serialVersionUID = 1L;

	private boolean displaySkippedTickMarks = true;
	/**
	 * The same default as the flat axis: the step is chosen from the label sizes, with no extra
	 * gap.
	 */
	private int algorithmType = CategoryAxisSkipLabels.AUTOMATIC_ALGORITHM;

	public CategoryAxisSkipLabels3D(String label) {
		super(label);
	}

	/**
	 * @param displaySkippedTickMarks false to draw tick marks only for the categories whose label is
	 *        drawn
	 */
	public void setDisplaySkippedTickMarks(boolean displaySkippedTickMarks) {
		this.displaySkippedTickMarks = displaySkippedTickMarks;
		fireChangeEvent();
	}

	/**
	 * @param algorithmType how the labels to draw are chosen, see {@link CategoryAxisSkipLabels}
	 */
	public void setAlgorithmType(int algorithmType) {
		this.algorithmType = algorithmType;
		fireChangeEvent();
	}

	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		// This shares the logic of the flat axis, so the 3D axis skips the same labels.
		return CategoryAxisSkipLabels.refreshTicks(this, algorithmType, g2, state, dataArea, edge);
	}

	@Override
	public void drawTickMarks(Graphics2D g2, double cursor, Rectangle2D dataArea, RectangleEdge edge,
			AxisState state) {
		if (displaySkippedTickMarks) {
			super.drawTickMarks(g2, cursor, dataArea, edge, state);
		} else {
			// Only the categories whose label is drawn get a mark, using the same step.
			CategoryAxisSkipLabels.drawShownTickMarks(this, algorithmType, g2, cursor, dataArea, edge, state);
		}
	}
}
