package org.jfree.chart.renderer.category;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.util.PaintAlpha;
import org.jfree.data.category.CategoryDataset;

/**
 * A 3D stacked bar renderer that shades the blocks of upright bars: the front face runs from a
 * lighter shade of the series colour at the lit end to the plain colour at the other, the light
 * coming from above or from below. The sides and top can be graded the same way, and can be drawn
 * darker than the front or in the front's colours. Horizontal bars are drawn as by the plain 3D
 * stacked renderer.
 */
public class ShadedStackedBarRenderer3D extends StackedBarRenderer3D {

	private static final long serialVersionUID = 1L;

	/** Faces of a block, in drawing order, as indexes into the array of face shapes. */
	private static final int BOTTOM = 0;
	private static final int BACK = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;
	private static final int TOP = 4;
	private static final int FRONT = 5;

	private boolean gradeSideTop;
	private boolean gradientLightSourceUp = true;
	private boolean darkenSides = true;

	/**
	 * @param xOffset the 3D depth of the bars
	 * @param yOffset the 3D height of the bars
	 */
	public ShadedStackedBarRenderer3D(double xOffset, double yOffset) {
		super(xOffset, yOffset);
	}

	/**
	 * @param gradeSideTop true to grade the sides and top like the front; false paints them plain
	 */
	public void setGradeSideTop(boolean gradeSideTop) {
		this.gradeSideTop = gradeSideTop;
		fireChangeEvent();
	}

	/**
	 * @param gradientLightSourceUp true when the light comes from above, so the upper end of a block
	 *        is the lighter one
	 */
	public void setGradientLightSourceUp(boolean gradientLightSourceUp) {
		this.gradientLightSourceUp = gradientLightSourceUp;
		fireChangeEvent();
	}

	/**
	 * @param darkenSides true to draw the sides and top darker than the front
	 */
	public void setDarkenSides(boolean darkenSides) {
		this.darkenSides = darkenSides;
		fireChangeEvent();
	}

	/**
	 * Draws the blocks of one upright stack as the plain renderer does, with shaded paints.
	 */
	@Override
	protected void drawStackVertical(List values, Comparable category, Graphics2D g2,
			CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset) {
		int column = dataset.getColumnIndex(category);
		double barX0 = domainAxis.getCategoryMiddle(column, dataset.getColumnCount(), dataArea,
				plot.getDomainAxisEdge()) - state.getBarWidth() / 2.0;
		double barW = state.getBarWidth();
		List<Object[]> itemLabels = new ArrayList<Object[]>();
		boolean inverted = rangeAxis.isInverted();
		// The values list holds the boundaries of the blocks: n + 1 entries of [series or null,
		// value] give n blocks.
		int blockCount = values.size() - 1;
		for (int k = 0; k < blockCount; k++) {
			// On an inverted axis the blocks are walked from the far end.
			int index = inverted ? blockCount - k - 1 : k;
			Object[] prev = (Object[]) values.get(index);
			Object[] curr = (Object[]) values.get(index + 1);
			int series;
			// Here the series is read from the previous entry, which stores -(series + 1); for
			// example, -3 stands for series 2.
			if (curr[0] == null) {
				series = -((Integer) prev[0]).intValue() - 1;
			} else {
				series = ((Integer) curr[0]).intValue();
				if (series < 0) {
					series = -((Integer) prev[0]).intValue() - 1;
				}
			}
			double v0 = ((Double) prev[1]).doubleValue();
			double vv0 = rangeAxis.valueToJava2D(v0, dataArea, plot.getRangeAxisEdge());
			double v1 = ((Double) curr[1]).doubleValue();
			double vv1 = rangeAxis.valueToJava2D(v1, dataArea, plot.getRangeAxisEdge());

			Shape[] faces = createBlock(barX0, barW, vv0, vv1, inverted);
			Paint fillPaint = getItemPaint(series, column);
			// The gradient spans this block only, so every block runs from the light shade to the
			// plain colour.
			Paint frontPaint = shade(fillPaint, vv0, vv1);
			Paint sidePaint = gradeSideTop ? frontPaint : fillPaint;
			if (darkenSides) {
				// Darkening is applied after the choice, so graded sides are darkened as well.
				sidePaint = PaintAlpha.darker(sidePaint);
			}
			boolean drawOutlines = isDrawBarOutline();
			Paint outlinePaint = fillPaint;
			if (drawOutlines) {
				outlinePaint = getItemOutlinePaint(series, column);
				g2.setStroke(getItemOutlineStroke(series, column));
			}
			for (int f = 0; f < faces.length; f++) {
				g2.setPaint(f == FRONT ? frontPaint : sidePaint);
				g2.fill(faces[f]);
				if (drawOutlines) {
					g2.setPaint(outlinePaint);
					g2.draw(faces[f]);
				}
			}
			// Labels are drawn after all blocks, so a later block cannot cover them.
			itemLabels.add(new Object[] { Integer.valueOf(series), faces[FRONT].getBounds2D(),
					Boolean.valueOf(v0 < getBase()) });
			EntityCollection entities = state.getEntityCollection();
			if (entities != null) {
				// The entity covers the front face only.
				addItemEntity(entities, dataset, series, column, faces[FRONT]);
			}
		}
		for (Object[] record : itemLabels) {
			int series = ((Integer) record[0]).intValue();
			CategoryItemLabelGenerator generator = getItemLabelGenerator(series, column);
			if (generator != null && isItemLabelVisible(series, column)) {
				drawItemLabel(g2, dataset, series, column, plot, generator, (Rectangle2D) record[1],
						((Boolean) record[2]).booleanValue());
			}
		}
	}

	/**
	 * A vertical gradient from a lighter shade of the colour at the lit end of the block to the
	 * colour itself. Paints that are not plain colours are used as they are.
	 */
	private Paint shade(Paint paint, double y0, double y1) {
		if (!(paint instanceof Color)) {
			return paint;
		}
		Color color = (Color) paint;
		// The alpha is kept; for example, a red component of 100 becomes 177.
		Color light = new Color(lighten(color.getRed()), lighten(color.getGreen()), lighten(color.getBlue()),
				color.getAlpha());
		// The gradient runs from the upper to the lower edge whatever the order of y0 and y1.
		float top = (float) Math.min(y0, y1);
		float bottom = (float) Math.max(y0, y1);
		if (gradientLightSourceUp) {
			return new GradientPaint(0f, top, light, 0f, bottom, color);
		}
		return new GradientPaint(0f, top, color, 0f, bottom, light);
	}

	/** Moves a colour component halfway towards white. */
	private static int lighten(int component) {
		// This uses integer division: 100 + 155 / 2 = 177, and 255 stays 255.
		return component + (255 - component) / 2;
	}

	/**
	 * The six faces of a block from y0 to y1 (Java2D), with the depth of the 3D offsets.
	 */
	private Shape[] createBlock(double x0, double width, double y0, double y1, boolean inverted) {
		double dx = getXOffset();
		double dy = getYOffset();
		double x1 = x0 + width;
		// The depth runs to the right and upwards: x grows by dx, and y falls by dy.
		Shape right = polygon(x1, y1, x1, y0, x1 + dx, y0 - dy, x1 + dx, y1 - dy);
		Shape left = polygon(x0, y1, x0, y0, x0 + dx, y0 - dy, x0 + dx, y1 - dy);
		Shape back = polygon(x1 + dx, y1 - dy, x1 + dx, y0 - dy, x0 + dx, y0 - dy, x0 + dx, y1 - dy);
		Shape front = polygon(x0, y1, x1, y1, x1, y0, x0, y0);
		Shape top = polygon(x0, y1, x1, y1, x1 + dx, y1 - dy, x0 + dx, y1 - dy);
		Shape bottom = polygon(x0, y0, x1, y0, x1 + dx, y0 - dy, x0 + dx, y0 - dy);
		Shape[] faces = new Shape[6];
		// On an inverted axis y0 lies above y1, so the two caps swap roles; the lower one is still
		// drawn first and the upper one after the sides.
		faces[BOTTOM] = inverted ? top : bottom;
		faces[BACK] = back;
		faces[LEFT] = left;
		faces[RIGHT] = right;
		faces[TOP] = inverted ? bottom : top;
		faces[FRONT] = front;
		return faces;
	}

	private static Shape polygon(double... xy) {
		GeneralPath path = new GeneralPath();
		// GeneralPath takes float coordinates, so the points are rounded to float.
		path.moveTo((float) xy[0], (float) xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			path.lineTo((float) xy[i], (float) xy[i + 1]);
		}
		path.closePath();
		return path;
	}
}
