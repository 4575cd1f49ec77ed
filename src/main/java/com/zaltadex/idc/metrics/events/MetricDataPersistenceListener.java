package com.zaltadex.idc.metrics.events;

import com.zaltadex.idc.domain.MonitoredEntityType;

import java.util.EventListener;

/**
 * Interface for classes that want to be notified when {@link MetricData} is persisted.  
 * If interested in persisting metrics for <b>any</b> entity type, return true for 
 * <code>receiveEventsForType()</code>
 *
 */
public interface MetricDataPersistenceListener extends EventListener
{
	/**
	 * Returns true if this listener wants to receive events when metrics for the 
	 * specified entity type have been persisted.
	 * @param entityType
	 * @return true if this listener wants to receive events for events of this type
	 */
	boolean receiveEventsForType(MonitoredEntityType entityType);
	
	/**
	 * Called when <code>MetricData</code> of one or more types has been persisted.
	 * @param dataPersistedEvent The event
	 */
	void dataPersisted(MetricDataPersistedEvent dataPersistedEvent);
}
