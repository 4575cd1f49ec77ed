package com.zaltadex.iwc.charts.markers;

import com.zaltadex.iwc.icons.Icon;
import com.zaltadex.iwc.icons.IconImageProvider;

import java.awt.Image;

/**
 * Marker for a category event, shown with the custom flag icon.
 */
public class CategoryEventChartMarker extends CategoryChartMarker {

    /**
     * Loaded once per class and shared by every instance; all markers of this type reference the
     * same Image.
     */
    private static final Image ANNOTATE_CUSTOM_FLAG_16 = IconImageProvider.getIconImage(Icon.ANNOTATE_CUSTOM_FLAG_16);

    public CategoryEventChartMarker(String categoryId) {
        super(categoryId);
        // The image is set, but showMarkerIcon stays false until a caller enables it, so the icon
        // is hidden by default.
        setImage(ANNOTATE_CUSTOM_FLAG_16);
    }

}
