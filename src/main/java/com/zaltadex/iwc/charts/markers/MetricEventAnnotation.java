package com.zaltadex.iwc.charts.markers;

import com.zaltadex.iwc.icons.Icon;
import com.zaltadex.iwc.icons.IconImageProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Stroke;

/**
 * Specifies a single event point for a metric. The marker is located
 * on the domain axis at the given start time and is drawn either blue
 * or gray.
 */
public class MetricEventAnnotation extends ChartValueMarker{
  private static final Image ANNOTATION_BLUE_ICON = IconImageProvider.getIconImage(Icon.ANNOTATE_ARROW_BLUE_16);
  private static final Image ANNOTATION_GRAY_ICON = IconImageProvider.getIconImage(Icon.ANNOTATE_ARROW_GRAY_16);
  private static final Color ANNOTATION_BLUE_LINE_COLOR = new Color(4,146,239);
  private static final Color ANNOTATION_GRAY_LINE_COLOR = Color.GRAY;
  private static final Stroke ANNOTATION_LINE = new BasicStroke(1f);

  public MetricEventAnnotation(long startTime, boolean blue){
    // The long time widens to double; millisecond epoch values stay exact below 2^53.
    super(ChartMarkerAxisType.DOMAIN, startTime);

    // Drawn above the data so the event line is not hidden by series.
    setMarkerUnderData(false);
    // Always shown, since an image is assigned in both branches below.
    setShowMarkerIcon(true);
    if (blue) {
      setMarkerIconImage(ANNOTATION_BLUE_ICON);
      setPaint(ANNOTATION_BLUE_LINE_COLOR);
    } else {
      setMarkerIconImage(ANNOTATION_GRAY_ICON);
      setPaint(ANNOTATION_GRAY_LINE_COLOR);
    }
    setStroke(ANNOTATION_LINE);
  }
}
