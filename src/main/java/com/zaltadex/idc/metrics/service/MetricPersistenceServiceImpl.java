/*
 * Persists one entity's MetricData through the DAO, then notifies each registered listener whose
 * entity-type filter accepts that entity. Registration and notification synchronize on the same
 * lock object, so the listener list cannot change while a notification is running. Errors are
 * logged rather than thrown at three levels. A failed insert is logged with its sample-time range
 * and no listener is told. A failing listener is logged and skipped. Any other notification error
 * is logged.
 */
package com.zaltadex.idc.metrics.service;

import com.zaltadex.idc.metrics.dao.MetricDataPersistenceDao;
import com.zaltadex.idc.metrics.domain.MetricData;
import com.zaltadex.idc.metrics.events.MetricDataPersistedEvent;
import com.zaltadex.idc.metrics.events.MetricDataPersistenceListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricPersistenceServiceImpl implements MetricPersistenceService
{
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private MetricDataPersistenceDao dataPersistenceDao;
	private List<MetricDataPersistenceListener> listeners = new ArrayList<MetricDataPersistenceListener>();
	/**
	 * Dedicated lock for the listener list; every method that reads or changes the list
	 * synchronizes on it.
	 */
	private Object listenersMonitor = new Object();
	
	/**
	 * @param dao the dao to set
	 */
	public void setMetricDataPersistenceDao(MetricDataPersistenceDao dao)
	{
		dataPersistenceDao = dao;
	}
	
	/**
	 * Adds each given listener through addListener, so duplicates are skipped and existing
	 * registrations are kept rather than replaced.
	 */
	public void setListeners(List<MetricDataPersistenceListener> listeners)
	{
		synchronized(listenersMonitor)
		{
			for(int i=0; i<listeners.size();i++)
			{
				if(listeners.get(i) instanceof MetricDataPersistenceListener) addListener(listeners.get(i));
			}
		}
	}
	
	public void addListener(MetricDataPersistenceListener listener)
	{
		synchronized(listenersMonitor)
		{
			// contains uses equals, so registering an equal listener twice leaves a single entry.
			if(!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public void removeListener(MetricDataPersistenceListener listener)
	{
		synchronized(listenersMonitor)
		{
			listeners.remove(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.metrics.service.MetricPersistenceService#persist(com.zaltadex.idc.metrics.domain.MetricData)
	 */
	public void persist(MetricData metricData) {
		try {
			dataPersistenceDao.insertMetricData(metricData.getMonitoredEntity(), metricData.getAllDataPoints());
			// Listeners are notified only after the insert returns without an exception.
			notify(metricData);
		} catch (Exception e) {
			// Sample times come back in ascending order. One time logs just that date, two or more
			// log "first to last", and none leaves "unknown".
			Long[] timeRanges = metricData.getSampleTimes();
			int tlen = timeRanges.length;
			String times = "unknown";
			if(tlen > 0){
				times = String.valueOf(new Date(timeRanges[0].longValue()));
				if(tlen > 1){
					times += " to " + new Date(timeRanges[tlen - 1].longValue());
				}
			}
			logger.warn("Error persisting metric data from {} for time range [{}]", metricData.getMonitoredEntity(), times, e);
		}
	}

	/**
	 * Notify listeners of data that has been persisted
	 * @param metricData The data that was persisted
	 */
	private void notify(MetricData metricData)
	{
		try
		{
			// One event instance is shared by all listeners that accept it.
			MetricDataPersistedEvent metricDataPersistedEvent = new MetricDataPersistedEvent(this, metricData);
			synchronized(listenersMonitor)
			{
				for(int i=0; i<listeners.size(); i++)
				{
					try {
						MetricDataPersistenceListener listener = listeners.get(i);
						
						// Each listener decides by the entity's type whether it receives this
						// event.
						if(listener.receiveEventsForType(metricData.getMonitoredEntity().getEntityType()))
						{
							listener.dataPersisted(metricDataPersistedEvent);
						}
					} catch (Exception e){
						//Catch any exception so one failing listener does not keep the others from receiving this event
						logger.warn("Error during MetricDataPersistedEvent notification for listener [{}]", listeners.get(i).getClass().getName(), e);
					}
				}
			}
		} catch (Exception e){
			//catch any exception so notification failures do not reach the caller
			logger.warn("Error notifying MetricPersistenceListeners", e);
		}
	}
}
