package com.zaltadex.iwc.charts.data.metrics;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;
import com.zaltadex.iwc.charts.markers.MetricEventAnnotation;
import com.zaltadex.iwc.charts.metrics.MetricChartProperties;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.events.annotations.EventAnnotationGroup;
import com.zaltadex.iwc.events.annotations.EventAnnotationUtils;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for time-series charts of metric values; adds event annotations that group nearby events
 * and builds the HTML tooltip for a metric.
 */
public abstract class MetricChartData extends TimeSeriesChartData {

	private static final int MAX_EVENTS_IN_TOOLTIP = 25;

	protected static final float AXIS_MULTIPIER_FOR_ANNOTATIONS = 1.2f;
	
	/**
	 * A SimpleDateFormat is not thread-safe, so this per-instance formatter must not be shared
	 * across threads.
	 */
	private DateFormat dailyResolutionTooltipDateFormat = new SimpleDateFormat("MMMM d, yyyy");

    public MetricChartData(ChartAttributes chartAttributes, long startTime, long endTime) {
        super(chartAttributes, startTime, endTime);
    }

	@Override
	protected DateFormat getTooltipDateFormat() {
		// Daily points carry no useful time of day, so their tooltips show only the date.
		if (getMetricResolution() == MetricResolution.DAILY) {
			return dailyResolutionTooltipDateFormat;
		}
		return super.getTooltipDateFormat();
	}

    public abstract MetricResolution getMetricResolution();

    public abstract EventRequestType getEventRequestType();

    public abstract MetricChartProperties getMetricChartProperties();

    /**
     * Adds event annotations to the chart, grouping events that lie close together in time
     * @param events the events to annotate
     */
    protected void addEventAnnotations(EventCollection<? extends Event> events) {

        // group nearby events
        List<EventAnnotationGroup> eventAnnotationGroupList = new ArrayList<EventAnnotationGroup>();
        // One group per 8 pixels of width: an 800 pixel wide chart gets 100 buckets. A width under
        // 8 gives zero, and the division below then throws ArithmeticException.
        int granularity = getChartAttributes().getChartSize().getWidth() / 8;	// TODO: constant?
        long startTime = getStartTime();
        long endTime = getEndTime();
        // Time span of one bucket; for a one-hour range on 800 pixels this is 3600000 / 100 =
        // 36000 ms.
        long timePerGranularity = (endTime - startTime) / granularity;
        EventAnnotationGroup currentGroup = null;
        List<? extends Event> eventList = events.getEvents();
        // Assumes events are sorted by time: early ones are skipped, and the loop stops at the
        // first one past the end of the range.
        for (int i = 0; i < eventList.size(); i++) {
            Event event = eventList.get(i);
            // skip events outside the date range
            long time = event.getEventTime();
            if (time < startTime)
                continue;
            if (time > endTime)
                break;
            // group together nearby events
            if (currentGroup == null) {
                currentGroup = new EventAnnotationGroup();
                eventAnnotationGroupList.add(currentGroup);
            }
            // if time difference between annotation and current event is small enough, add to current annotation and continue
            else if (event.getEventTime() - currentGroup.getAverageTime() <= timePerGranularity) {
                // do nothing
            }
            // if time difference between annotation and current event > granularity, create a new annotation and continue
            else {
                currentGroup = new EventAnnotationGroup();
                eventAnnotationGroupList.add(currentGroup);
            }
            currentGroup.addEvent(event);
        }

        for (EventAnnotationGroup eventAnnotationGroup : eventAnnotationGroupList) {
        	// Groups are only created when an event is added right after, so this guard never
        	// fires in practice.
        	if (eventAnnotationGroup.getEventCount() == 0)
        		continue;
            // create an EventAnnotation marker for this group
            long averageTime = eventAnnotationGroup.getAverageTime();
            MetricEventAnnotation eventAnnotation = new MetricEventAnnotation(averageTime, eventAnnotationGroup.isSpecificToBaseEntity());
            String toolTip;
            // for many events, have the annotation link to a popup with all the events in that window
            if (eventAnnotationGroup.getEventCount() > MAX_EVENTS_IN_TOOLTIP) {
                toolTip = EventAnnotationUtils.buildEventAnnotationTooltipHTML(eventAnnotationGroup, getEventRequestType(), false);
                // use (firstEventTime - 1) and (lastEventTime + 1) to catch all the events in this group
                eventAnnotation.setUrl("javascript:buildEventAnnotationDialog(" + getMetricChartProperties().getDatabase().getId() + "," + (eventAnnotationGroup.getFirstEventTime() - 1) + "," + (eventAnnotationGroup.getLastEventTime() + 1) + ",'" + getEventRequestType() + "',null)");
            }
            else {
                toolTip = EventAnnotationUtils.buildEventAnnotationTooltipHTML(eventAnnotationGroup, getEventRequestType(), true);
            }
            eventAnnotation.setTooltipText(toolTip);

            addChartMarker(eventAnnotation);
        }
    }

    protected String buildMetricTooltip(MetricInstance metricInstance, MetricChartProperties metricProperties, boolean showThresholds, boolean showAdditional) {
        String description = metricInstance.getDescription();
        // Nothing to show: no description, no thresholds to display and no extra rows, so no
        // tooltip at all.
        if (!StringUtils.hasText(description) && (!metricInstance.hasThresholds() || !showThresholds) && !showAdditional) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // The leading quoted arguments and the closing quote added at the end wrap the table as a
        // string literal for a client-side script; both must stay in step.
        sb.append("'0','0','");
        sb.append("<table>");
        sb.append("<tr><td colspan=2><b>").append(StringUtils.escapeTooltipValue(metricInstance.getDisplayName())).append("</b></td></tr>");
        if (StringUtils.hasText(description)) {
            // wrap the description into lines at spaces; fall back to a single line if that fails
            String[] lines;
            try {
                // Wrapped at 40 characters so long descriptions do not widen the tooltip.
                lines = StringUtils.chunkStringBySpaces(description, 40);
            } catch (Exception e2) {
                lines = new String[]{description};
            }
            for (int i = 0; i < lines.length; i++) {
                sb.append("<tr><td colspan=2>").append(StringUtils.escapeTooltipValue(lines[i])).append("</td></tr>");
            }
        }
        if (showThresholds && metricInstance.hasThresholds()) {
            sb.append(getThresholdHTMLForToolTip(metricInstance.getMetricsThresholds()));
        }
        if (showAdditional) {
            sb.append(getAdditionalHTMLForToolTip(metricInstance));
        }
        sb.append("</table>'");
        return sb.toString();
    }

    /**
     * Hook for subclasses to add more table rows; empty by default.
     */
    protected String getAdditionalHTMLForToolTip(MetricInstance metricInstance) {
    	return "";
    }
}
