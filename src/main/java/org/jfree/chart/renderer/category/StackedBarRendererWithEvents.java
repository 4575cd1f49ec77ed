package org.jfree.chart.renderer.category;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.data.category.CategoryDataset;

/**
 * A stacked bar renderer whose every bar segment takes mouse events: the tool tip and click area
 * of a segment too thin to point at is widened along the value axis to a minimum size, centred on
 * the segment.
 */
public class StackedBarRendererWithEvents extends StackedBarRenderer {

	private static final long serialVersionUID = 1L;

	/** The smallest extent, in points, of a segment's tool tip and click area. */
	private static final double MIN_HOTSPOT_SIZE = 4.0;

	public StackedBarRendererWithEvents() {
		super();
	}

	@Override
	protected void addItemEntity(EntityCollection entities, CategoryDataset dataset, int row, int column,
			Shape hotspot) {
		Rectangle2D bounds = hotspot.getBounds2D();
		Shape area = hotspot;
		// Only a side thinner than the minimum is widened, and only when the other side is not
		// thin as well; a segment thin in both directions keeps its own hotspot. For example, a 30
		// x 1 bar gets a 30 x 4 area centred on its middle.
		if (bounds.getHeight() < MIN_HOTSPOT_SIZE && bounds.getWidth() >= MIN_HOTSPOT_SIZE) {
			area = new Rectangle2D.Double(bounds.getX(), bounds.getCenterY() - MIN_HOTSPOT_SIZE / 2,
					bounds.getWidth(), MIN_HOTSPOT_SIZE);
		} else if (bounds.getWidth() < MIN_HOTSPOT_SIZE && bounds.getHeight() >= MIN_HOTSPOT_SIZE) {
			area = new Rectangle2D.Double(bounds.getCenterX() - MIN_HOTSPOT_SIZE / 2, bounds.getY(),
					MIN_HOTSPOT_SIZE, bounds.getHeight());
		}
		super.addItemEntity(entities, dataset, row, column, area);
	}
}
