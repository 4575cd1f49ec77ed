/*
 * Exposes the event entries attached to a thread-level consumer, as
 * PSConsumerThreadInstrumentationImpl does.
 */
package com.zaltadex.idc.database.service.psdigester.consumer;

import java.util.List;

public interface PSThread {

	List<PSConsumerThreadEvent> getEvents();
}
