/*
 * Wraps a custom-event collection for a chart mail and hands out its events as a read-only list,
 * or as an empty list when the collection or its event list is null.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventCollection;

import java.util.Collections;
import java.util.List;

public class ChartMailEventData
{
	private CustomEventCollection eventCollection;
	
	public ChartMailEventData(CustomEventCollection eventCollection)
	{
		this.eventCollection = eventCollection;
	}
	
	public List<CustomEvent> getCustomEvents()
	{
		if(this.eventCollection != null && this.eventCollection.getEvents() != null)
		{
			return Collections.unmodifiableList(this.eventCollection.getEvents());
		}
		
		return Collections.emptyList();
	}
}
