package org.jfree.chart.title;

import java.awt.Image;

import org.jfree.chart.LegendItem;

/**
 * A source of small images shown beside legend items, such as an alarm level icon.
 */
public interface LegendItemImageSource {

	/**
	 * Returns the image to show beside a legend item.
	 *
	 * @param item the legend item
	 * @return the image, or null when the item has none
	 */
	Image getLegendItemImage(LegendItem item);
}
