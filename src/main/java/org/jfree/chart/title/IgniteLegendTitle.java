package org.jfree.chart.title;

import java.awt.Image;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.block.Block;
import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.FlowArrangement;
import org.jfree.ui.HorizontalAlignment;
import org.jfree.ui.VerticalAlignment;

/**
 * A legend that shows, after the label of each legend item, the image its image source gives for
 * that item. Items without an image are shown as in a plain legend.
 */
public class IgniteLegendTitle extends LegendTitle {

	private static final long serialVersionUID = 1L;

	/** Gap in points between a legend item and its image. */
	private static final double IMAGE_GAP = 3.0;

	/**
	 * Transient, so after deserialization this is null and every item falls back to the plain
	 * legend block.
	 */
	private final transient LegendItemImageSource imageSource;

	/**
	 * @param source the source of the legend items, usually the plot
	 * @param imageSource the source of the images shown beside the items
	 */
	public IgniteLegendTitle(LegendItemSource source, LegendItemImageSource imageSource) {
		super(source);
		this.imageSource = imageSource;
	}

	@Override
	protected Block createLegendItemBlock(LegendItem item) {
		Block block = super.createLegendItemBlock(item);
		// A missing image source or a null image both give the unchanged item block.
		Image image = (imageSource != null) ? imageSource.getLegendItemImage(item) : null;
		if (image == null) {
			return block;
		}
		// The item keeps its own block, so its tool tip and URL entity are still created.
		BlockContainer container = new BlockContainer(
				new FlowArrangement(HorizontalAlignment.LEFT, VerticalAlignment.CENTER, IMAGE_GAP, 0.0));
		// The item block goes first, so the image follows the label, separated by IMAGE_GAP.
		container.add(block);
		container.add(new ImageTitle(image));
		return container;
	}
}
