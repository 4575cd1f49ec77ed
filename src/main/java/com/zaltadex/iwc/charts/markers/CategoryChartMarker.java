package com.zaltadex.iwc.charts.markers;

import java.awt.Image;

/**
 * The main class from which category chart markers inherit.
 * 
 * <p>
 * A marker contains a category id, a tooltip, a URL and marker icon information.
 */

public abstract class CategoryChartMarker {

    private String categoryId = null;
    private String tooltipText = null;
    private String url = null;

    /**
     * Both this flag and a non-null image are needed before the icon is drawn; see
     * getShowMarkerIcon().
     */
    private boolean showMarkerIcon = false;
    private Image markerIconImage;


    /**
     * Main constructor.
     * @param categoryId the category the marker belongs to
     */
    public CategoryChartMarker(String categoryId) {
        // Goes through the public setter, so a subclass that overrides setCategoryId runs it
        // before its own fields are set.
        setCategoryId(categoryId);
    }

    /**
     * Set the Image for the marker.
     */
    public void setImage(Image img) {
        this.markerIconImage = img;
    }

    /**
     * Return Image.
     * 
     * @return the image or null if none has been set
     */
    public Image getImage() {
       return this.markerIconImage;
    }

    /**
     * Set to false to hide the set image. 
     */
    public void setShowMarkerIcon(boolean show) {
        this.showMarkerIcon = show;
    }

    /**
     * Returns true if image should be displayed on the chart.
     * 
     * @return true if the icon is enabled and an image has been set
     */
    public boolean getShowMarkerIcon() {
        // Returns false while no image is set, even when showing was requested, so callers need
        // not check for null.
        return this.showMarkerIcon && markerIconImage != null;
    }

    public String getTooltipText() {
        return this.tooltipText;
    }


    public void setTooltipText(String text) {
        this.tooltipText = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }
}
