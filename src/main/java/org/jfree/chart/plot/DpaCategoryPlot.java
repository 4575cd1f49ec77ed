package org.jfree.chart.plot;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.ui.Layer;

/**
 * A category plot that shows the tool tips of its {@link TooltipValueMarker}s and
 * {@link TooltipCategoryMarker}s, and draws the icons of its category markers at the top of the
 * data area, above the bars.
 */
public class DpaCategoryPlot extends CategoryPlot {

	private static final long serialVersionUID = 1L;

	/** Half the thickness, in points, of the tool tip area along a value marker line. */
	private static final double LINE_HIT_HALF_WIDTH = 3.0;

	/** Space in points between the top of the data area and a marker icon. */
	private static final double ICON_TOP_GAP = 1.0;

	public DpaCategoryPlot(CategoryDataset dataset, CategoryAxis domainAxis, ValueAxis rangeAxis,
			CategoryItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	/**
	 * Draws the plot, then adds the marker entities when entities are being collected.
	 */
	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState,
			PlotRenderingInfo state) {
		// The plot is drawn first, because the data area in the state is set while drawing and the
		// marker areas are computed from it.
		super.draw(g2, area, anchor, parentState, state);
		// Entities are added only when the rendering info leads to an entity collection; otherwise
		// the plot is just drawn.
		if (state == null || state.getOwner() == null || state.getOwner().getEntityCollection() == null) {
			return;
		}
		EntityCollection entities = state.getOwner().getEntityCollection();
		Rectangle2D dataArea = state.getDataArea();
		// Range markers of both layers are checked, and a marker without tool tip text gets no
		// entity.
		for (Marker marker : getMarkers(getRangeMarkers(Layer.BACKGROUND), getRangeMarkers(Layer.FOREGROUND))) {
			if (marker instanceof TooltipValueMarker && ((TooltipValueMarker) marker).getTooltipText() != null) {
				entities.add(new ChartEntity(getValueMarkerArea((ValueMarker) marker, dataArea),
						((TooltipValueMarker) marker).getTooltipText()));
			}
		}
		for (Marker marker : getMarkers(getDomainMarkers(Layer.BACKGROUND), getDomainMarkers(Layer.FOREGROUND))) {
			if (marker instanceof TooltipCategoryMarker) {
				TooltipCategoryMarker tcm = (TooltipCategoryMarker) marker;
				// The area is null when the category is not on the axis, and such a marker gets no
				// entity.
				Shape markerArea = tcm.getShowMarkerIcon() ? getIconArea(tcm, dataArea) : getCategoryArea(tcm, dataArea);
				if (markerArea != null && (tcm.getTooltipText() != null || tcm.getUrl() != null)) {
					entities.add(new ChartEntity(markerArea, tcm.getTooltipText(), tcm.getUrl()));
				}
			}
		}
	}

	/**
	 * Draws the markers as the plain plot does; with the foreground markers it also draws the icons
	 * of the category markers, so the icons sit above the bars.
	 */
	@Override
	protected void drawDomainMarkers(Graphics2D g2, Rectangle2D dataArea, int index, Layer layer) {
		super.drawDomainMarkers(g2, dataArea, index, layer);
		// Icons are drawn once, during the foreground pass for the first domain axis, which comes
		// after the bars.
		if (index != 0 || layer != Layer.FOREGROUND) {
			return;
		}
		// Background category markers get their icons on top as well.
		for (Marker marker : getMarkers(getDomainMarkers(Layer.BACKGROUND), getDomainMarkers(Layer.FOREGROUND))) {
			if (marker instanceof TooltipCategoryMarker && ((TooltipCategoryMarker) marker).getShowMarkerIcon()) {
				TooltipCategoryMarker tcm = (TooltipCategoryMarker) marker;
				Rectangle2D iconArea = getIconArea(tcm, dataArea);
				if (iconArea != null) {
					// The icon is placed on whole pixels, rounded from the computed area.
					g2.drawImage(tcm.getImage(), (int) Math.round(iconArea.getX()), (int) Math.round(iconArea.getY()), null);
				}
			}
		}
	}

	/**
	 * Background markers come first, and a layer without markers (null) is skipped.
	 */
	private static List<Marker> getMarkers(Collection<?> background, Collection<?> foreground) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Collection<?> layer : new Collection<?>[] { background, foreground }) {
			if (layer != null) {
				for (Object marker : layer) {
					markers.add((Marker) marker);
				}
			}
		}
		return markers;
	}

	private Shape getValueMarkerArea(ValueMarker marker, Rectangle2D dataArea) {
		// For example, a line at y = 120 on a vertical plot gets a band from y = 117 to 123 across
		// the whole width.
		double v = getRangeAxis().valueToJava2D(marker.getValue(), dataArea, getRangeAxisEdge());
		if (getOrientation() == PlotOrientation.VERTICAL) {
			return new Rectangle2D.Double(dataArea.getMinX(), v - LINE_HIT_HALF_WIDTH, dataArea.getWidth(),
					2 * LINE_HIT_HALF_WIDTH);
		}
		return new Rectangle2D.Double(v - LINE_HIT_HALF_WIDTH, dataArea.getMinY(), 2 * LINE_HIT_HALF_WIDTH,
				dataArea.getHeight());
	}

	/**
	 * The band of the marked category across the data area, or null when the category is not on
	 * the axis.
	 */
	private Rectangle2D getCategoryArea(CategoryMarker marker, Rectangle2D dataArea) {
		List<?> categories = getCategoriesForAxis(getDomainAxis());
		// The marker key is matched to a category by equals.
		int index = categories.indexOf(marker.getKey());
		if (index < 0) {
			return null;
		}
		double start = getDomainAxis().getCategoryStart(index, categories.size(), dataArea, getDomainAxisEdge());
		double end = getDomainAxis().getCategoryEnd(index, categories.size(), dataArea, getDomainAxisEdge());
		if (getOrientation() == PlotOrientation.VERTICAL) {
			return new Rectangle2D.Double(start, dataArea.getMinY(), end - start, dataArea.getHeight());
		}
		return new Rectangle2D.Double(dataArea.getMinX(), start, dataArea.getWidth(), end - start);
	}

	/**
	 * The area of the marker's icon: centred on the category, at the top of the data area (at the
	 * right end when the plot is horizontal).
	 */
	private Rectangle2D getIconArea(TooltipCategoryMarker marker, Rectangle2D dataArea) {
		Rectangle2D band = getCategoryArea(marker, dataArea);
		Image image = marker.getImage();
		if (band == null || image == null) {
			return null;
		}
		// An image that is not yet loaded reports a negative size, which is taken as 0 here.
		double w = Math.max(image.getWidth(null), 0);
		double h = Math.max(image.getHeight(null), 0);
		if (getOrientation() == PlotOrientation.VERTICAL) {
			// For example, a band centre at x = 200 and a 16-point-wide icon give x = 192, one
			// point below the top.
			return new Rectangle2D.Double(band.getCenterX() - w / 2, dataArea.getMinY() + ICON_TOP_GAP, w, h);
		}
		return new Rectangle2D.Double(dataArea.getMaxX() - ICON_TOP_GAP - w, band.getCenterY() - h / 2, w, h);
	}
}
