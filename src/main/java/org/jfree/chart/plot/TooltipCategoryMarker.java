package org.jfree.chart.plot;

import java.awt.Image;

/**
 * A category marker with a tool tip, a URL and an optional icon. {@link DpaCategoryPlot} draws the
 * icon at the top of the category and adds an entity with the tool tip and URL, over the icon when
 * one is shown, else over the whole category.
 */
public class TooltipCategoryMarker extends CategoryMarker {

	private static final long serialVersionUID = 1L;

	/** The band is drawn see-through, so the gridlines behind a marked category stay visible. */
	private static final float BAND_ALPHA = 0.3f;

	private String tooltipText;
	private String url;
	private boolean showMarkerIcon;
	/**
	 * The image is not serialized, so a copy read back has no image and shows no icon.
	 */
	private transient Image image;

	/**
	 * @param key the category to mark
	 */
	public TooltipCategoryMarker(Comparable key) {
		super(key);
		// The band is drawn at alpha 0.3.
		setAlpha(BAND_ALPHA);
	}

	public String getTooltipText() {
		return tooltipText;
	}

	public void setTooltipText(String tooltipText) {
		this.tooltipText = tooltipText;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return true when an icon is to be drawn: the flag is set and an image is present
	 */
	public boolean getShowMarkerIcon() {
		// Setting the flag without an image shows no icon, and the entity then covers the whole
		// category.
		return showMarkerIcon && image != null;
	}

	public void setShowMarkerIcon(boolean showMarkerIcon) {
		this.showMarkerIcon = showMarkerIcon;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}
}
