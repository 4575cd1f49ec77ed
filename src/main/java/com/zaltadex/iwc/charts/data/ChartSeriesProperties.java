package com.zaltadex.iwc.charts.data;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Shape;

import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.GradientPaintTransformer;
import org.jfree.ui.StandardGradientPaintTransformer;

/**
 * The Class ChartSeriesProperties.
 * <p>Holds various series properties for use by renderers, such as paint, fill paint, shape and line width.
 * Renderers may or may not use any or all of these properties. Setting the fill paint or the shape
 * triggers the fill paint transform.
 */
public class ChartSeriesProperties {
	/**
	 * One shared transformer is used for all series. It holds no per-series state and stretches
	 * gradients horizontally across the shape bounds.
	 */
	private static final GradientPaintTransformer GRADIENT_PAINT_TRANSFORMER = new StandardGradientPaintTransformer(GradientPaintTransformType.HORIZONTAL);
	
	private int index;
	private String name;
	/**
	 * Starts black, and setPaint never sets it to null, so getPaint never returns null.
	 */
	private Paint paint = Color.BLACK;
	private Paint baseFillPaint = null;
	private Paint fillPaint = null;
	private Shape shape = null;
	private boolean showShapes = true;
	private float lineWidth = 1.0f;
	
	/**
	 * Instantiates a new chart series properties for the supplied index, name, and line width.
	 *
	 * @param index the index for the series
	 * @param name the name for the series
	 * @param lineWidth the line width for the series
	 */
	public ChartSeriesProperties(int index, String name, float lineWidth) {
		this.index = index;
		this.name = name;
		// The constructor stores the width as given, without the clamp to 0 that setLineWidth
		// applies.
		this.lineWidth = lineWidth;
	}
	
	/**
	 * @return the index for the series represented by this instance.
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * @return the name for the series represented by this instance.
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Sets the paint for the series represented by this instance.
	 * If paint param is null, the old paint doesn't change.
	 *
	 * @param paint the new paint to set for this series
	 */
	public void setPaint(Paint paint) {
		if (paint != null) {
			this.paint = paint;
		}
	}
	
	/**
	 * @return the current paint for the series represented by this instance
	 */
	public Paint getPaint() {
		return this.paint;
	}

	/**
	 * @return the current <em>transformed</em> fill paint (if the base fill paint is a gradient paint, the returned paint
	 * will be a gradient transform of the base paint to the bounds of the current series' shape)
	 */
	public Paint getFillPaint() {
		return this.fillPaint;
	}
	
	/**
	 * Sets the base (un-transformed) fill paint for the series represented by this instance
	 * and transforms the fill paint (if needed) to the bounds of the current series' shape.
	 *
	 * @param baseFillPaint the fill paint that may or may not be transformed into the paint used
	 */
	public void setFillPaint(Paint baseFillPaint) {
		// The base paint is kept separately so the gradient can be refitted whenever the shape
		// changes later.
		this.baseFillPaint = baseFillPaint;
		transformFillGradientPaint();
	}
	
	/**
	 * Gets the shape for the series represented by this instance.
	 *
	 * @return the current shape of the series
	 */
	public Shape getShape() {
		return this.shape;
	}

	/**
	 * Sets the shape for the series represented by this instance
	 * and transforms the fill paint (if needed) to the bounds of the current series shape.
	 *
	 * @param shape the new shape of the series
	 */
	public void setShape(Shape shape) {
		this.shape = shape;
		transformFillGradientPaint();
	}
	
	/**
	 * Transform the fill color gradient (if needed) to current series shape
	 */
	private void transformFillGradientPaint() {
		// A gradient is fitted only when both a shape and a base paint exist. Otherwise the base
		// paint, possibly null, is used as it is, and setting a shape later refits it.
		if (this.shape != null && this.baseFillPaint != null) {
			if (this.baseFillPaint instanceof GradientPaint) {
				this.fillPaint = GRADIENT_PAINT_TRANSFORMER.transform((GradientPaint)this.baseFillPaint, this.shape);
			}
			else {
				this.fillPaint = this.baseFillPaint;
			}
		}
		else {
			this.fillPaint = this.baseFillPaint;
		}
	}
	
	/**
	 * @return whether the series represented by this instance should show shapes on the plot
	 */
	public boolean getShowShapes() {
		return this.showShapes;
	}
	
	/**
	 * @param showShapes whether the series represented by this instance should show shapes on the plot
	 */
	public void setShowShapes(boolean showShapes) {
		this.showShapes = showShapes;
	}
	
	/**
	 * @return the line width of the series represented by this instance
	 */
	public float getLineWidth() {
		return this.lineWidth;
	}
	
	/**
	 * @param width the new line width to set for the series represented by this instance (negative values become 0)
	 */
	public void setLineWidth(float width) {
		// Negative widths become 0. NaN fails the comparison and also becomes 0.
		this.lineWidth = width >= 0 ? width : 0;
	}
}
