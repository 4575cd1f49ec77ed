package org.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.Size2D;
import org.jfree.ui.VerticalAlignment;

/**
 * A chart title made of an image followed by a text, on one line. The text keeps its own font,
 * paint, tool tip and URL.
 */
public class ImageTextTitle extends Title {

	private static final long serialVersionUID = 1L;

	/** Gap in points between the image and the text. */
	private static final double IMAGE_GAP = 4.0;

	/**
	 * Holds the image block first and the text block second; layout and drawing are delegated to
	 * it.
	 */
	private final BlockContainer content;

	/**
	 * @param imageTitle the image, shown first
	 * @param textTitle the text, shown after the image
	 */
	public ImageTextTitle(ImageTitle imageTitle, TextTitle textTitle) {
		content = new BlockContainer(
				new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, IMAGE_GAP, 0.0));
		content.add(imageTitle);
		content.add(textTitle);
	}

	@Override
	public Size2D arrange(Graphics2D g2, RectangleConstraint constraint) {
		// The constraint is shrunk by margin, border and padding before the content is arranged,
		// and the returned size adds them back. For example, content 100 wide with 2-point left
		// and right margins gives 104.
		Size2D contentSize = content.arrange(g2, toContentConstraint(constraint));
		return new Size2D(calculateTotalWidth(contentSize.getWidth()),
				calculateTotalHeight(contentSize.getHeight()));
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area) {
		// Entities are not asked for here, so params is null.
		draw(g2, area, null);
	}

	/**
	 * Draws the image and the text; the result carries the text's entity when entities are asked
	 * for.
	 */
	@Override
	public Object draw(Graphics2D g2, Rectangle2D area, Object params) {
		// Margin, border and padding are trimmed in this order so the content gets the area it was
		// measured for in arrange. The border is drawn inside the margin, before it is trimmed.
		Rectangle2D contentArea = trimMargin(area);
		drawBorder(g2, contentArea);
		contentArea = trimBorder(contentArea);
		contentArea = trimPadding(contentArea);
		return content.draw(g2, contentArea, params);
	}
}
