package com.zaltadex.idc.vsphere.events;

import java.util.List;

/**
 * A listener interface where services may receive notifications when a bunch of
 * events are added.
 * 
 */
public interface ConvEventAddedListener {

	/**
	 * Post processes a bunch of {@link ConvEvent}. The list of added events is
	 * passed to this method.
	 * 
	 * @param convEvents
	 *            The list of added events.
	 */
	public void handleConvEvents(List<ConvEvent> convEvents);

}
