package org.jfree.chart.axis;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.text.TextBlock;
import org.jfree.ui.RectangleEdge;

/**
 * A category axis that draws only every n-th category label, so that labels do not overlap when
 * there are many categories. The skipped categories keep their place on the axis; their tick marks
 * can be left out as well.
 * <p>
 * The algorithm type chooses n: 0 (or less) draws every label; 1 to 9 draw every first to ninth
 * label; 10 and above choose n from the widest label, so that shown labels are at least (type - 10)
 * points apart. The shown labels may then use the room of the skipped ones.
 */
public class CategoryAxisSkipLabels extends CategoryAxis {

	private static final long serialVersionUID = 1L;

	/** Algorithm types from this value on choose the step from the label sizes. */
	static final int AUTOMATIC_ALGORITHM = 10;

	private boolean displaySkippedTickMarks = true;
	private int algorithmType = AUTOMATIC_ALGORITHM;

	public CategoryAxisSkipLabels(String label) {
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
	 * @param algorithmType how the labels to draw are chosen, see the class description
	 */
	public void setAlgorithmType(int algorithmType) {
		this.algorithmType = algorithmType;
		fireChangeEvent();
	}

	@Override
	public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
		return refreshTicks(this, algorithmType, g2, state, dataArea, edge);
	}

	@Override
	public void drawTickMarks(Graphics2D g2, double cursor, Rectangle2D dataArea, RectangleEdge edge,
			AxisState state) {
		if (displaySkippedTickMarks) {
			super.drawTickMarks(g2, cursor, dataArea, edge, state);
		} else {
			drawShownTickMarks(this, algorithmType, g2, cursor, dataArea, edge, state);
		}
	}

	/**
	 * Returns n, the step between two drawn labels: the labels of categories 0, n, 2n... are drawn.
	 */
	static int getLabelStep(CategoryAxis axis, int algorithmType, Graphics2D g2, List categories,
			Rectangle2D dataArea, RectangleEdge edge) {
		int count = categories.size();
		if (algorithmType < AUTOMATIC_ALGORITHM) {
			// A fixed step is held between 1 and the number of categories: type 0 or below gives
			// 1, and type 5 with three categories gives 3. An empty list still gives 1.
			return Math.max(1, Math.min(algorithmType, Math.max(count, 1)));
		}
		// With fewer than two categories there is no spacing to measure, so every label is drawn.
		if (count < 2) {
			return 1;
		}
		// The distance between the centres of two neighbouring categories is the room each label
		// gets.
		double spacing = Math.abs(axis.getCategoryMiddle(1, count, dataArea, edge)
				- axis.getCategoryMiddle(0, count, dataArea, edge));
		// A data area with no length leaves no room, so only the label of category 0 is drawn.
		if (spacing <= 0.0) {
			return count;
		}
		CategoryLabelPosition position = axis.getCategoryLabelPositions().getLabelPosition(edge);
		// The sine is 0 for level text and 1 for text turned a quarter turn.
		double sine = Math.abs(Math.sin(position.getAngle()));
		int lines = Math.max(1, axis.getMaximumCategoryLabelLines());
		double needed = 0.0;
		for (Object category : categories) {
			FontMetrics metrics = g2.getFontMetrics(axis.getTickLabelFont((Comparable) category));
			double width = metrics.stringWidth(String.valueOf(category));
			double height = metrics.getHeight();
			double extent;
			if (RectangleEdge.isTopOrBottom(edge)) {
				// Upright labels wrap over the allowed lines; turned labels stand side by side
				extent = (sine < 0.01) ? width / lines : Math.min(width, height / sine);
			} else {
				// On a left or right axis, labels stand one above the other: level text needs its
				// height, and turned text needs its width.
				extent = (sine > 0.99) ? width / lines : height;
			}
			needed = Math.max(needed, extent);
		}
		// Type 10 adds no gap, and type 14 adds 4 points between labels.
		needed += algorithmType - AUTOMATIC_ALGORITHM;
		if (position.getWidthType() == CategoryLabelWidthType.CATEGORY) {
			// Labels are given only this share of the room they may use
			needed /= getWidthRatio(axis, position);
		}
		// For example, a widest label of 45 points with centres 20 points apart gives ceil(2.25) =
		// 3, so labels 0, 3, 6... are drawn.
		return Math.max(1, (int) Math.ceil(needed / spacing));
	}

	/** The share of the available room that a label may take, as the plain axis uses it. */
	private static float getWidthRatio(CategoryAxis axis, CategoryLabelPosition position) {
		float r = axis.getMaximumCategoryLabelWidthRatio();
		return (r <= 0.0f) ? position.getWidthRatio() : r;
	}

	/**
	 * Builds the ticks as the plain axis does, with an empty label for each skipped category.
	 */
	static List refreshTicks(CategoryAxis axis, int algorithmType, Graphics2D g2, AxisState state,
			Rectangle2D dataArea, RectangleEdge edge) {
		List ticks = new ArrayList();
		// A data area with no size gives no ticks and leaves the state's max as it is.
		if (dataArea.getHeight() <= 0.0 || dataArea.getWidth() < 0.0) {
			return ticks;
		}
		List categories = ((CategoryPlot) axis.getPlot()).getCategoriesForAxis(axis);
		double max = 0.0;
		if (categories != null) {
			// This uses the same step as drawShownTickMarks, so the tick marks line up with the
			// drawn labels.
			int step = getLabelStep(axis, algorithmType, g2, categories, dataArea, edge);
			CategoryLabelPosition position = axis.getCategoryLabelPositions().getLabelPosition(edge);
			float r = getWidthRatio(axis, position);
			float l;
			if (position.getWidthType() == CategoryLabelWidthType.CATEGORY) {
				// A drawn label may spread over the categories whose labels are skipped
				l = (float) (step == 1 || categories.size() < 2
						? axis.calculateCategorySize(categories.size(), dataArea, edge)
						: Math.abs(axis.getCategoryMiddle(step, categories.size(), dataArea, edge)
								- axis.getCategoryMiddle(0, categories.size(), dataArea, edge)));
			} else if (RectangleEdge.isLeftOrRight(edge)) {
				// As on the plain axis, the room is measured across the data area.
				l = (float) dataArea.getWidth();
			} else {
				l = (float) dataArea.getHeight();
			}
			for (int i = 0; i < categories.size(); i++) {
				Comparable category = (Comparable) categories.get(i);
				TextBlock label;
				// Skipped categories still get a tick with an empty label, so there is one tick
				// per category and each keeps its position.
				if (i % step == 0) {
					// Each category may have its own font, and the label is measured with the font
					// set on g2.
					g2.setFont(axis.getTickLabelFont(category));
					label = axis.createLabel(category, l * r, edge, g2);
					if (RectangleEdge.isTopOrBottom(edge)) {
						// Only drawn labels count towards max, so the axis reserves room only for
						// them.
						max = Math.max(max, axis.calculateTextBlockHeight(label, position, g2));
					} else {
						max = Math.max(max, axis.calculateTextBlockWidth(label, position, g2));
					}
				} else {
					label = new TextBlock();
				}
				ticks.add(new CategoryTick(category, label, position.getLabelAnchor(),
						position.getRotationAnchor(), position.getAngle()));
			}
		}
		state.setMax(max);
		return ticks;
	}

	/**
	 * Draws the tick marks of the categories whose label is drawn, moving the cursor as the plain
	 * axis does.
	 */
	static void drawShownTickMarks(CategoryAxis axis, int algorithmType, Graphics2D g2, double cursor,
			Rectangle2D dataArea, RectangleEdge edge, AxisState state) {
		// With no plot there is nothing to draw, and the cursor is not moved.
		if (axis.getPlot() == null) {
			return;
		}
		List categories = ((CategoryPlot) axis.getPlot()).getCategoriesForAxis(axis);
		int step = getLabelStep(axis, algorithmType, g2, categories, dataArea, edge);
		double il = axis.getTickMarkInsideLength();
		double ol = axis.getTickMarkOutsideLength();
		Line2D line = new Line2D.Double();
		g2.setPaint(axis.getTickMarkPaint());
		g2.setStroke(axis.getTickMarkStroke());
		// The stroke hint is saved here and restored after the loop, so g2 keeps its setting.
		Object saved = g2.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
		// Category 0 always gets a mark, followed by every step-th category.
		for (int i = 0; i < categories.size(); i += step) {
			double v = axis.getCategoryMiddle(i, categories.size(), dataArea, edge);
			if (edge == RectangleEdge.TOP) {
				line.setLine(v, cursor, v, cursor + il);
				g2.draw(line);
				line.setLine(v, cursor, v, cursor - ol);
				g2.draw(line);
			} else if (edge == RectangleEdge.BOTTOM) {
				line.setLine(v, cursor, v, cursor - il);
				g2.draw(line);
				line.setLine(v, cursor, v, cursor + ol);
				g2.draw(line);
			} else if (edge == RectangleEdge.LEFT) {
				line.setLine(cursor, v, cursor + il, v);
				g2.draw(line);
				line.setLine(cursor, v, cursor - ol, v);
				g2.draw(line);
			} else if (edge == RectangleEdge.RIGHT) {
				line.setLine(cursor, v, cursor - il, v);
				g2.draw(line);
				line.setLine(cursor, v, cursor + ol, v);
				g2.draw(line);
			}
		}
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, saved);
		// The cursor moves by the outside length, as on the plain axis, even when no mark was
		// drawn.
		if (edge == RectangleEdge.TOP) {
			state.cursorUp(ol);
		} else if (edge == RectangleEdge.BOTTOM) {
			state.cursorDown(ol);
		} else if (edge == RectangleEdge.LEFT) {
			state.cursorLeft(ol);
		} else if (edge == RectangleEdge.RIGHT) {
			state.cursorRight(ol);
		}
	}
}
