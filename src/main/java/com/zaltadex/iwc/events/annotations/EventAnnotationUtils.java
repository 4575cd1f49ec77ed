/*
 * Builds the HTML shown for event annotation markers from an EventAnnotationGroup.
 * buildEventAnnotationTooltipHTML returns one string: either a header, the full event list and a
 * footer, or, when tooltip is false, a short summary of the day range and event count.
 * buildEventAnnotationDialogHTML returns four parts: header, event table, footer and request type
 * name. Both methods share buildHeader for the header wording and buildEventList, which appends
 * rows to the caller's StringBuilder, so the caller opens and closes the table around it.
 * Custom-annotation columns are chosen by whether the group's first event is a CustomEvent.
 */
package com.zaltadex.iwc.events.annotations;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.events.Event;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

public class EventAnnotationUtils
{
	/**
	 * The spacer row used between day groups and before the "Click icon" line in the summary.
	 */
	private final static String BLANK_ROW = "<tr><td colspan=2>&nbsp;</td></tr>";
	private final static String EVENT_ANNOTATION_HEADER_ALL_VMS = "<span>List of VMware events for the host and all VMs on the host.&nbsp;&nbsp;</span>";
	private final static String EVENT_ANNOTATION_HEADER_ALL_VMS_INCLUDING_THIS_VM = "<span>List of VMware events for the host and all VMs on the host.&nbsp;&nbsp;<br/>Events for this DB Instance&aposAcmeco;s VM are highlighted in <b style=color:#3A87AD;>blue.</b>&nbsp;&nbsp;</span>";
	private final static String EVENT_ANNOTATION_HEADER_THIS_VM = "<span>List of VMware events for this DB Instance&aposAcmeco;s VM.&nbsp;&nbsp;</span>";
	/**
	 * The {0} placeholder is filled by buildHeader with either "." or a phrase naming the time
	 * period.
	 */
	private final static String CUSTOM_EVENT_ANNOTATION_HEADER = "<span>List of annotations for this DB Instance{0}&nbsp;&nbsp;</span>";
	private final static String EVENT_ANNOTATION_FOOTER = "<span>Events may explain changes in resource behavior.&nbsp;&nbsp;</span>";
	private final static String CUSTOM_EVENT_ANNOTATION_FOOTER_TOOL_TIP = "<span>Click the icon for more details.&nbsp;&nbsp;</span>";
	
	/**
	 * Title and description text longer than these limits is cut to limit minus 3 characters plus
	 * "...", so the result is exactly the limit.
	 */
	private final static int MAX_CHARS_PER_EVENT_TOOLTIP_DESC = 500;
	private final static int MAX_CHARS_PER_EVENT_DIALOG_DESC = 1000;
	
	public static String buildEventAnnotationTooltipHTML(EventAnnotationGroup eventAnnotationGroup, EventRequestType requestType, boolean tooltip) {
		
		StringBuilder html = new StringBuilder();
		// The whole result is wrapped after the 0,0,' prefix and closed by the single quote
		// appended at the end.
		html.append("0,0,'<table class=annotationTable>");
		html.append("<tr><td class=antTitle colspan=2><b>");
		
		if (requestType == EventRequestType.CUSTOM) {
		    html.append("Annotations");
		}
		else {
		    html.append("Events");
		}
		
		html.append("</b></td></tr>");
		
		// In tooltip mode the list uses bold timestamps and is never editable, and the custom
		// detail columns are left out.
		if (tooltip) {
			String header = buildHeader(eventAnnotationGroup, requestType, null);
			
			html.append("<tr><td colspan=2 class=antSubtitle>")
				.append(header)
				.append("</td></tr>")
				.append("<tr><td colspan=2 >&nbsp;</td></tr>");
			
			buildEventList(html, eventAnnotationGroup, requestType, MAX_CHARS_PER_EVENT_TOOLTIP_DESC, true, false);
			
			html.append("<tr><td>&nbsp;</td></tr><tr><td colspan=2 class=antFooter>");
			
            if (requestType == EventRequestType.CUSTOM) {
                html.append(CUSTOM_EVENT_ANNOTATION_FOOTER_TOOL_TIP);
            }
            else {
                html.append(EVENT_ANNOTATION_FOOTER);
            }
			
			html.append("</td></tr>");
		}
		else {
			
			// In summary mode, a single day is shown when the first and last times share a day,
			// and a "first - last" range is shown otherwise.
			html.append("<tr><td><b>");
			
			DateFormat dayFormat = getDayFormat();
			
			if (eventAnnotationGroup.eventsAllInSameDay()) {
				html.append(dayFormat.format(eventAnnotationGroup.getFirstEventTime()));
			}
			else {
				html.append(dayFormat.format(eventAnnotationGroup.getFirstEventTime()))
					.append(" - ")
					.append(dayFormat.format(eventAnnotationGroup.getLastEventTime()));
			}
			html.append("&nbsp;&nbsp;</b></td></tr>");
			
			// The count includes every event in the group, whatever its day.
			html.append("<tr><td>").append(eventAnnotationGroup.getEventCount()).append(" events were recorded.</td></tr>");
			html.append(BLANK_ROW);
			html.append("<tr><td><b>Click icon to view all events</b></td></tr>");
		}
		
		html.append("</table>'");
		
		return html.toString();
	}
	
	/**
	 * Chunk 0 is the header, chunk 1 the event table, chunk 2 the footer (empty for CUSTOM) and
	 * chunk 3 the enum constant's name, not its display text.
	 */
	public static String[] buildEventAnnotationDialogHTML(EventAnnotationGroup eventAnnotationGroup, EventRequestType requestType, boolean editable, String timeRangeDisplay) {
		String[] chunks = new String[4];
		
		chunks[0] = buildHeader(eventAnnotationGroup, requestType, timeRangeDisplay);
		
		if (requestType == EventRequestType.CUSTOM) { 
		    chunks[2] = ""; 
        }
        else { 
            chunks[2] = EVENT_ANNOTATION_FOOTER;
        }
		
		StringBuilder html = new StringBuilder();

		html.append("<table id='fileDriveTable' width='100%' border='0' cellpadding='0' cellspacing='0' class='styledTable'>");
		
		// Passing withTimestamp as false adds the column header row and, for custom events, the
		// Details, Created By and optional Delete columns.
		buildEventList(html, eventAnnotationGroup, requestType, MAX_CHARS_PER_EVENT_DIALOG_DESC, false, editable);
		
		html.append("</table>");	
				
		chunks[1] = html.toString();
		chunks[3] = requestType.toString();
		
		return chunks;		
	}

	/**
	 * The timeRangeDisplay argument is used only in the CUSTOM branch; the tooltip passes null,
	 * which ends the sentence with a plain period.
	 */
	private static String buildHeader(EventAnnotationGroup eventAnnotationGroup, EventRequestType requestType, String timeRangeDisplay) {
		String header = null;
		
		if (requestType == EventRequestType.VM) {
			header = EVENT_ANNOTATION_HEADER_THIS_VM;
		}
		else if (requestType == EventRequestType.CUSTOM) {
            // For example, "Last 24 Hours" becomes " for the 'Last 24 Hours' time period.";
            // MessageFormat parses quotes only in the pattern, so the quotes in this argument are
            // kept as they are.
            String timeRangeInfo = (timeRangeDisplay == null ? "." : 
                " for the '" + timeRangeDisplay + "' time period.");
		    header = MessageFormat.format(CUSTOM_EVENT_ANNOTATION_HEADER, timeRangeInfo);
        }
        else {
			// NONE and VM_AND_HOST both reach this branch; the wording depends on whether any
			// added event was primary.
			if (eventAnnotationGroup.isSpecificToBaseEntity()){
				header = EVENT_ANNOTATION_HEADER_ALL_VMS_INCLUDING_THIS_VM;				
			}
			else {
				header = EVENT_ANNOTATION_HEADER_ALL_VMS;
			}
		}
		return header;
	}

    private static DateFormat getDayFormat() {
        return DateFormatFactory.getEventAnnotationDayFormat();
    }

    private static DateFormat getTimeFormat() {
        return DateFormatFactory.getEventAnnotationTimeFormat();
    }
	
	/**
	 * Appends the rows of the group's events to html in the group's order, starting a new bold day
	 * row whenever the formatted day differs from the previous event's day. Only consecutive
	 * events on the same day are grouped. The column count and the extra columns depend on
	 * withTimestamp, on whether the first event is a CustomEvent and on editable.
	 */
	private static void buildEventList(StringBuilder html, EventAnnotationGroup eventAnnotationGroup, 
		EventRequestType requestType, int maxChars, boolean withTimestamp, boolean editable) {
	    
        boolean isCustomEvent = isCustomEvent(eventAnnotationGroup);
	    // The colspan makes day rows span the full table: 2 columns normally, 4 for custom events
	    // in the dialog, or 5 when the Delete column is added.
	    int colspan = 2;
		
		if (!withTimestamp) {
		    html.append("<thead><tr>");

            if (isCustomEvent) {
                html.append("<th>Occurred At</th>");
                html.append("<th>Annotation</th>");
                html.append("<th>Details</th>");
                html.append("<th>Created By</th>");
                if (editable) {
                    html.append("<th></th>");
                    colspan = 5;
                }
                else {
                    colspan = 4;
                }
            }
            else {
                html.append("<th>Time</th>");
                html.append("<th>Description</th>");
            }
            html.append("</tr></thead>");
		}
		
		DateFormat dayFormat = getDayFormat();
        DateFormat timeFormat = getTimeFormat();
		
		String lastDay = null;
		
        for (Event event : eventAnnotationGroup.getEvents()){
			Date eventDateTime = new Date(event.getEventTime());
			
			String eventDay = dayFormat.format(eventDateTime);
			if (!eventDay.equals(lastDay)){
				if (lastDay != null) {
					html.append(BLANK_ROW);
				}
				html.append("<tr class=antDay><td colspan=").append(colspan).append("><b>")
					.append(eventDay)
					.append("</b></td></tr>");
				lastDay = eventDay;
			}
			
            String style = "";

			// Primary events are highlighted except for VM requests, where every listed event
			// already belongs to this VM.
			if (event.isPrimaryEntityEvent() && requestType != EventRequestType.VM) {
                style = "font-weight:bold;color:#3A87AD !important;";
			}
						
			html.append("<tr class=antLine>");
			
			String eventTime = timeFormat.format(eventDateTime);
			
			html.append("<td valign=top style=min-width:90px;").append(style).append(">");
			
			if (withTimestamp) {
			    html.append("<b>");
			}
			
			html.append(eventTime);
			
			if (withTimestamp) {
			    html.append("&nbsp;&nbsp;</b>");
            }
			
			html.append("</td>");
			
			html.append("<td class=antDescription valign=top style=text-align:left;")
				.append(style)
				.append("><div>");
			
            String displayText = null;

            // Custom events show their title in this column and keep their description for the
            // Details column; other events show their description.
            if (event instanceof CustomEvent) {
                displayText = ((CustomEvent)event).getEventTitle();
            }
            else {
                displayText = event.getDescription();
            }
            
            // The text is truncated before escaping, so the escaped output can be longer than
            // maxChars.
            if (displayText.length() > maxChars) {
                displayText = displayText.substring(0, maxChars - 3) + "...";
            }
            
			displayText = StringUtils.escapeTooltipValue(displayText);
			
            // The edit link appears only in the editable dialog list of custom events and passes
            // the entity id to showEditEvent.
            if (!withTimestamp && isCustomEvent && editable) {
                displayText = "<a style=text-decoration:underline; href='#' onclick=\"closeEventAnnotationPanel();showEditEvent('" +
                        event.getEntityId() + "');return false;\">" + displayText + "</a>";
            }
                        
			html.append(displayText).append("</div>").append("</td>");
			
            // If this is a custom event, then the custom event details
            // can be displayed in the grid dialog.
            if (isCustomEvent && !withTimestamp) {
                // This cast relies on every event being a CustomEvent whenever the first one is; a
                // mixed group would throw ClassCastException here.
                CustomEvent cEvent = (CustomEvent)event;
                
                displayText = cEvent.getDescription();
                
                if (displayText == null) {
                    displayText = "";
                }
                else {
                    displayText = StringUtils.escapeTooltipValue(displayText);
                }
                
                // Here the length check runs after escaping, so it counts the escaped characters.
                if (displayText.length() > maxChars) {
                    displayText = displayText.substring(0, maxChars - 3) + "...";
                }
                
                html.append("<td valign=top style=min-width:200px;>");
                
                // Add the View Activities link if this is an Idle Blocker event type
                if (cEvent.getEventType() == CustomEventType.IDLE) {
                    displayText += "<br><a style=text-decoration:underline; href='#' onclick=\"closeEventAnnotationPanel();goToUrl('" +
                        escapeJavaScriptString(cEvent.getUrl()) + "');return false;\">View Activity</a>";
                }
                
                html.append(displayText).append("</td>");

                // A missing creator renders as an empty cell rather than the text "null".
                displayText = cEvent.getCreatedBy();
                
                if (displayText == null) {
                    displayText = "";
                }
                else {
                    displayText = StringUtils.escapeTooltipValue(displayText);
                }
                
                html.append("<td valign=top style=min-width:100px;>")
                        .append(displayText)
                        .append("</td>");
                
                // The Delete button matches the fifth header column added when editable is true.
                if (editable) {
                    html.append("<td valign=top style=width:40px;>")
                            .append("<a href=\"#\" class=\"btn btn-mini\" onclick=\"deleteEvent('")
                            .append(cEvent.getEntityId())
                            .append("');return false;\">Delete</a>")
                            .append("</td>");
                }
            }
			
			html.append("</tr>");
		}
	}

    private static String escapeJavaScriptString(String value) {
        String text = String.valueOf(value);
        StringBuilder escaped = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 128 && (Character.isLetterOrDigit(ch) || " ,-_./:?=%#+".indexOf(ch) >= 0)) {
                escaped.append(ch);
            }
            else {
                escaped.append(String.format("\\u%04x", (int) ch));
            }
        }
        return escaped.toString();
    }

    /**
     * Decides from the first event alone; an empty group counts as not custom, so buildEventList
     * uses the two-column layout.
     */
    private static boolean isCustomEvent(EventAnnotationGroup eventAnnotationGroup) {
        boolean result = false;
        
        if (!eventAnnotationGroup.getEvents().isEmpty()) {
            result = eventAnnotationGroup.getEvents().get(0) instanceof CustomEvent;
        }
        
        return result;
    }
}
