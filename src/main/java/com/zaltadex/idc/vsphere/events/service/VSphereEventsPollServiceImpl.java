/*
 * Polls one vSphere server for new events and hands them to annotation and inventory listeners. A
 * per-server parameter stores the last checked time and the highest event id seen.
 * processLatestEvents acts only between startup and shutdown, and only once the configured check
 * frequency has elapsed. Each event's datacenter, host and VM object ids are resolved to
 * repository entity ids through a per-call thread-local cache, with one inventory check and retry
 * for unresolved events. Each listener then gets the events on its own new thread, and the
 * parameter is rewritten with the poll's start time and the highest event id.
 */
package com.zaltadex.idc.vsphere.events.service;

import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetEvent;
import com.zaltadex.idc.vsphere.dao.VSphereEventsDao;
import com.zaltadex.idc.vsphere.events.VSphereEventFactory;
import com.zaltadex.idc.vsphere.events.VSphereEventHandlerType;
import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.idc.vsphere.events.VSphereEventMetadata;
import com.zaltadex.idc.vsphere.events.listener.VSphereAnnotationEventsListener;
import com.zaltadex.idc.vsphere.events.listener.VSphereInventoryEventsListener;
import com.zaltadex.idc.vsphere.inventory.VSphereInventoryManager;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereEventsPollServiceImpl implements VSphereEventsPollService {
	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereEventsPollServiceImpl.class);
	/**
	 * Maps an object id to a resolved entity for the duration of one processLatestEvents call. It
	 * is keyed by the object id string alone, not by entity type. It is installed before lookups
	 * and removed in the finally block, so a reused thread never sees ids from an earlier poll.
	 */
	private static ThreadLocal<Hashtable<String,CacheValue>> threadLocalMobjidCache = new ThreadLocal<Hashtable<String, CacheValue>>();
	/**
	 * Gate checked at the start of every poll; startup and shutdown only flip it.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	
	private VSphereEventsDao vSphereEventsDao;
	private VSphereInventoryFromRepositoryDao vsphereInventoryFromRepositoryDao;
	private VSphereInventoryManager vSphereInventoryManager;
	private IgniteParameterService parameterService;
		
	// max days back to check events from last check
	private int maxDaysBack = 14;
	
	// flag to inactivate the filtering by last processed event
	boolean filterByLastEventId = true;
	
	/**
	 * Defaults to an empty list so notification loops do nothing until a setter supplies
	 * listeners; the same holds for the inventory list below.
	 */
	private List<VSphereAnnotationEventsListener> annotationEventListeners = new ArrayList<VSphereAnnotationEventsListener>();
	private List<VSphereInventoryEventsListener> inventoryEventListeners = new ArrayList<VSphereInventoryEventsListener>();
	
	/**
	 * Static, so clock offsets are shared by every instance, keyed by server id in milliseconds.
	 * Hashtable keeps puts from handleClockOffset and reads during polls synchronized.
	 */
	private static final Map<Integer, Long> clockMonitorOffsetMap = new Hashtable<Integer, Long>();

	/************************************************************************************
	 *  Setters
	 ***********************************************************************************/
	
	public void setVsphereEventsDao(VSphereEventsDao vSphereEventsDao) {
		this.vSphereEventsDao = vSphereEventsDao;
	}

	public void setVsphereInventoryFromRepositoryDao(
			VSphereInventoryFromRepositoryDao vsphereInventoryFromRepositoryDao) {
		this.vsphereInventoryFromRepositoryDao = vsphereInventoryFromRepositoryDao;
	}
	
	public void setAnnotationEventListeners(
			List<VSphereAnnotationEventsListener> annotationEventListeners) {
		this.annotationEventListeners = annotationEventListeners;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	public void setMaxDaysBack(int maxDaysBack) {
		this.maxDaysBack = maxDaysBack;
	}
	
	public void setFilterByLastEventId(boolean filterByLastEventId) {
		this.filterByLastEventId = filterByLastEventId;
	}	

	public void setVsphereInventoryManager(
			VSphereInventoryManager vSphereInventoryManager) {
		this.vSphereInventoryManager = vSphereInventoryManager;
	}

	public void setInventoryEventListeners(
			List<VSphereInventoryEventsListener> inventoryEventListeners) {
		this.inventoryEventListeners = inventoryEventListeners;
	}

	/************************************************************************************
	 *  Implementation
	 ***********************************************************************************/

	@Override
	public void handleClockOffset(VSphereServerClockOffsetEvent event) {
		// Only the latest offset per server is kept; a new event replaces the old value.
		clockMonitorOffsetMap.put(event.getServerId(), event.getOffset());
	}

	@Override
	public void startup() {
		running.set(true);
	}

	@Override
	public void shutdown() {
		running.set(false);
	}

	@Override
	public boolean processLatestEvents(VSphereServer server, boolean forceCheck) {
		boolean processed = false;
		
		// Returns true without reading or writing the parameter, unlike a poll that is not yet
		// due, which returns false.
		if (!running.get()) {
			LOGGER.trace("processLatestEvents returning as monitor is not running.");
			return true;
		}

		try {
			Integer serverId = server.getId();
			long currentTime = System.currentTimeMillis();

			LastCheckedInfo lastCheckedInfo = getLastCheckedInfo(server, currentTime);

			// A null result means the frequency interval has not elapsed or the parameter could
			// not be read, so nothing is queried or written.
			if (lastCheckedInfo != null) {
				Long lastCheckedTime = lastCheckedInfo.lastCheckedTime;
				// With filtering disabled, null is passed so the query is bounded only by the
				// begin time.
				Integer lastEventIdFilter = filterByLastEventId ? lastCheckedInfo.lastEventId : null;
				
				Calendar beginTime = Calendar.getInstance();
				beginTime.setTimeInMillis(lastCheckedTime);
				
				//offset time especially for esxi and vc missing time
				// we need to set the begin time but use the actual time for the parameter
				Long offset = clockMonitorOffsetMap.get(serverId);
				if (offset != null) {
					// Only the query window moves; the stored time stays the poll's start time.
					// Example: stored time 1,000,000 and offset 5,000 give a begin time of
					// 995,000; a negative offset moves it later.
					long adjustedTime = (beginTime.getTimeInMillis() - offset);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Offset={}", offset);
						LOGGER.trace("Adjusted begin time from {} ({}) to {} ({})", 
								beginTime.getTimeInMillis(), new Date(beginTime.getTimeInMillis()), 
								adjustedTime, new Date(adjustedTime));
					}
					beginTime.setTimeInMillis(adjustedTime);
				}

				// Must flush the cache to ensure that we are checking against
				//  latest inventory and not cached repository objects.
				boolean ranCheckInventories = false;
				// A forced check refreshes inventory before any lookup, which is also why the
				// retry path below is skipped when forceCheck is true.
				if (forceCheck)  {
					vSphereInventoryManager.checkInventories(serverId, false, true, true);
					ranCheckInventories = true;
				}

				// A fresh cache per poll, so ids resolved in an earlier poll are never reused.
				threadLocalMobjidCache.set(new Hashtable<String, CacheValue>());
				
				// Limit the query to only supported event types
				List<VSphereEventInfo> vsphereEvents = vSphereEventsDao.getEvents(serverId, getFilterTypes(), beginTime, lastEventIdFilter);		
				
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("processLatestEvents retrieved {} event(s) for serverId={} that occurred after {}", vsphereEvents.size(), serverId, beginTime.getTime());
					for (VSphereEventInfo event : vsphereEvents) {
						LOGGER.trace("event: {} - {}  {}", event.getVsphereEventType(), event.getVsphereEventMessage(), event);
					}
				}

				// Collects events whose non-null object ids did not resolve on the first pass.
				List<VSphereEventInfo> failedEvents = new ArrayList<VSphereEventInfo>();
				
				// update the event with the entity ids
				populateEntityIds(serverId, vsphereEvents, failedEvents);
				
				// attempt to heal inventory that doesn't contain entity that is in event
				if (!failedEvents.isEmpty() && !forceCheck) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("failed events for serverId={}", serverId);
						for (VSphereEventInfo event : vsphereEvents) {
							LOGGER.trace("event: {} - {} -- {}", event.getVsphereEventType(), event.getVsphereEventMessage(), event);
						}
					}
					ranCheckInventories = true;
					// After inventory is refreshed, the failed events are resolved again with no
					// failure list. Events that still fail keep whatever ids did resolve and are
					// still dispatched below.
					vSphereInventoryManager.checkInventories(serverId, false, true, true);
					
					// attempt to populate the failed ones again
					populateEntityIds(serverId, failedEvents, null);
				}

				// determine event list for annotation handlers and the list
				// for inventory change handlers
				List<VSphereEventInfo> annoEvents = new ArrayList<VSphereEventInfo>();
				List<VSphereEventInfo> invEvents = new ArrayList<VSphereEventInfo>();
				// Starts from the stored id, so a poll that returns no events keeps it. Example:
				// stored 40 and fetched ids 41 and 43 store 43.
				int maxEventId = lastCheckedInfo.lastEventId;
				
				for (VSphereEventInfo info : vsphereEvents) {
					
					// Computed before the exclusion check, so ignored VM events still advance the
					// stored id.
					maxEventId = Math.max(maxEventId, info.getVsphereEventId());
					
					// skip virtual machine events flagged to be ignored
					boolean excluded = info.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE &&
						info.getIgnoreEvent();
					if (excluded) {
						continue;
					}
					
					VSphereEventHandlerType handlerType = info.getEventHandlerType();
					// AI events go to both listener groups, and any other handler type is dropped.
					// A null handler type throws NullPointerException, which the outer catch logs,
					// leaving the parameter unchanged.
					switch (handlerType)
					{
					case AI:
						annoEvents.add(info);
						invEvents.add(info);
						break;
					case ANNOTATION:
						annoEvents.add(info);
						break;
					case INVENTORY:
						invEvents.add(info);
						break;
					default:
						break;
					}
				}
				
				// notify the listeners of the appropriate events
				notifyAnnotationListeners(serverId, annoEvents);
				
				// Both notify calls only start threads, so the parameter is written without
				// waiting for any listener to finish.
				notifyInventoryListeners(serverId, invEvents, ranCheckInventories);				
				
				// Set before the parameter write, so a failure during that write is logged yet the
				// method still returns true.
				processed = true;

				// write the current time as the last event processed time
				LastCheckedInfo newLastInfo = new LastCheckedInfo();
				newLastInfo.lastCheckedTime = currentTime;
				newLastInfo.lastEventId = maxEventId;
				// Stores the time captured at the start of the poll, not the completion time, so
				// events raised during processing fall inside the next window.
				updateLastCheckedParameter(server, newLastInfo);

				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("updated parameter with lastCheckedTime: {} ({}) , lastEventId={}", 
							newLastInfo.lastCheckedTime, new Date(newLastInfo.lastCheckedTime), newLastInfo.lastEventId);
				}

			}
		} catch (Exception e) {
			// An exception before the parameter write leaves the stored time and id as they were,
			// so the next due poll queries the same window again.
			LOGGER.error("Error occurred processing event on vSphere server with id ({})", server.getId(), e);
		} finally {
			// Clears the cache on every exit path.
			threadLocalMobjidCache.remove();
		}
		return processed;
	}
	
	/**
	 * Populates the entity ids of the given events; events whose entities
	 * cannot be resolved are added to failedEvents when it is not null.
	 */
	private void populateEntityIds(Integer serverId, List<VSphereEventInfo> vsphereEvents,
			List<VSphereEventInfo> failedEvents) {
		
		// A null or empty list does nothing.
		if (vsphereEvents != null && !vsphereEvents.isEmpty()) {
			for(VSphereEventInfo event : vsphereEvents) {
				try {
					populateEntityIds(serverId, event);
				} catch (EntityIdNotFoundException e) {
					// A null list, as passed on the retry pass, lets unresolved events go
					// unrecorded.
					if (failedEvents != null) {
						failedEvents.add(event);
					}
				}
			}
		}
	}

	/**
	 * All four lookups run and all four setters apply before any check, so a failing event still
	 * carries the ids that did resolve. An object id that is null is not a failure, and the first
	 * unresolved id in datacenter, host, source host, VM order names the exception.
	 */
	private void populateEntityIds(Integer serverId, VSphereEventInfo event) throws EntityIdNotFoundException {
		// get the datacenter, host and vm ids
		Long dscrId = getVsphereEntityId(serverId, event.getDatacenterMobjId(), VSphereEntityType.DATACENTER);
		Long esxiId = getVsphereEntityId(serverId, event.getHostMobjId(), VSphereEntityType.HOST);
		Long sourceHostId = getVsphereEntityId(serverId, event.getSourceHostMobjId(), VSphereEntityType.HOST);
		Long vmId = getVsphereEntityId(serverId, event.getVmMobjId(), VSphereEntityType.VIRTUAL_MACHINE);
		
		// update the event with the entity ids
		event.setDatacenterEntityId(dscrId);
		event.setHostEntityId(esxiId);
		event.setSourceHostEntityId(sourceHostId);
		event.setVmEntityId(vmId);
		
		if (dscrId == null && event.getDatacenterMobjId() != null) {
			throw new EntityIdNotFoundException("Can't find datacenterEntityId for mobjid " + event.getDatacenterMobjId());
		}
		if (esxiId == null && event.getHostMobjId() != null) {
			throw new EntityIdNotFoundException("Can't find hostEntityId for mobjid " + event.getHostMobjId());
		}
		if (sourceHostId == null && event.getSourceHostMobjId() != null) {
			throw new EntityIdNotFoundException("Can't find sourceHostEntityId for mobjid " + event.getSourceHostMobjId());
		}
		if (vmId == null && event.getVmMobjId() != null) {
			throw new EntityIdNotFoundException("Can't find vmEntityId for mobjid " + event.getVmMobjId());
		}
	}

	// utility method to call inventory listeners
	private void notifyInventoryListeners(final Integer serverId, List<VSphereEventInfo> invEvents, final boolean ranCheckInventories) {
		// Empty lists start no threads.
		if (!invEvents.isEmpty()) {
			// One read-only view is shared by all listener threads; it wraps invEvents, which this
			// class does not modify afterwards.
			final List<VSphereEventInfo> readOnlyList = Collections.unmodifiableList(invEvents);
			for (final VSphereInventoryEventsListener inventoryEventListener : inventoryEventListeners) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						LOGGER.trace("notifiying {} of inventoryEvents", inventoryEventListener.getClass().getSimpleName());
						inventoryEventListener.handleInventoryEvents(serverId, readOnlyList, ranCheckInventories);
					}
				};
				// One unjoined thread per listener per poll, named after the listener class.
				Thread thread = new Thread(r, "VSphereEventListener-" + inventoryEventListener.getClass().getSimpleName());
				thread.start();
			}
		}
	}

	// utility method to call annotation listeners
	private void notifyAnnotationListeners(final Integer serverId, List<VSphereEventInfo> annoEvents) {
		if (!annoEvents.isEmpty()) {
			// Same pattern as the inventory path: one shared read-only view and one thread per
			// listener.
			final List<VSphereEventInfo> readOnlyList = Collections.unmodifiableList(annoEvents);
			for (final VSphereAnnotationEventsListener annotationEventListener : annotationEventListeners) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("notifying {} of annotationEvents", annotationEventListener.getClass().getSimpleName());
						}
						annotationEventListener.handleAnnotationEvents(serverId, readOnlyList);
					}
				};
				Thread thread = new Thread(r, "VSphereEventListener-" + annotationEventListener.getClass().getSimpleName());
				thread.start();
			}

		}
	}
	
	/**
	 * entityId is the resolved id; currentHostId is filled only for virtual machines.
	 */
	class CacheValue
	{
		Long entityId;
		Long currentHostId;
		Integer hostCount;
	}
	
	/**
	 * Checked exception used only to report an unresolved object id back to the list-level
	 * populateEntityIds.
	 */
	class EntityIdNotFoundException extends Exception
	{
		private static final long serialVersionUID = -7932058991527622066L;

		EntityIdNotFoundException(String msg)
		{
			super(msg);
		}
	}
		
	/**
	 * Returns null for a null object id, for an entity type other than datacenter, host or VM, or
	 * when the repository has no match. Only hits are cached, so a miss is queried again on every
	 * call.
	 */
	private Long getVsphereEntityId(Integer serverId, String mobjId, VSphereEntityType entityType) {

		CacheValue cacheValue = null;
		
		if (mobjId != null) {			
			Hashtable<String,CacheValue> cache = threadLocalMobjidCache.get();
			if (cache != null) {
				cacheValue = cache.get(mobjId);
			}

			// if not found
			if (cacheValue == null) {
				if (entityType == VSphereEntityType.DATACENTER) {
					cacheValue = new CacheValue();
					cacheValue.entityId = vsphereInventoryFromRepositoryDao.getDatacenterIdByMobjId(serverId, mobjId);
				}
				else if (entityType == VSphereEntityType.HOST) {
					cacheValue = new CacheValue();
					cacheValue.entityId = vsphereInventoryFromRepositoryDao.getHostIdByMobjId(serverId, mobjId);
				}
				else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
					Long[] hostIdPair = vsphereInventoryFromRepositoryDao.getVmIdAndCurrentHostIdByMobjId(serverId, mobjId);
					// Expects exactly two elements, the VM id followed by its current host id; any
					// other shape is treated as not found.
					if (hostIdPair != null && hostIdPair.length==2) {
						cacheValue = new CacheValue();
						cacheValue.entityId = hostIdPair[0];
						cacheValue.currentHostId = hostIdPair[1];
					}
				}
				// save in the cache
				if (cacheValue != null && cacheValue.entityId != null) {
					// Skipping null ids lets the retry after checkInventories query the repository
					// again and pick up newly added entities.
					cache.put(mobjId, cacheValue);
				}
			}
		}
		return cacheValue == null ? null : cacheValue.entityId;
	}
	
	/**
	 * Get the vsphere class names for supported event types
	 */
	private String[] getFilterTypes()
	{
		// An empty array is returned when no event metadata is registered.
		String[] filterTypes = new String[0];
		Collection<VSphereEventMetadata> metadataSet = VSphereEventFactory.getEventMetadata();
		if (metadataSet != null && !metadataSet.isEmpty()) {
			filterTypes = new String[metadataSet.size()];
			int i = 0;
			for (VSphereEventMetadata metadata : metadataSet) {
				// Array order follows the metadata collection's iteration order.
				filterTypes[i++] = metadata.getVsphereClass();
			}
		}
		return filterTypes;
	}
	
	/**
	 * Get the last checked info object from the parameter.  If there is
	 * none then write a new one as the current time before proceeding.
	 * Returns null when it is not yet time to check again or on error.
	 */
	private LastCheckedInfo getLastCheckedInfo(VSphereServer server, long currentTime) {
		try {
			// get the last checked time
			LastCheckedInfo lastCheckedInfo = LastCheckedInfo.parse(
					parameterService.getVsphereServerParameterValue(
							server.getId(), Parameter.VSPHERE_EVENTS_CHECKED_DATE).getString());
			
			// A missing or unparsable parameter seeds it with the current time and id 0. Elapsed
			// time is then 0, so with a non-negative frequency this call returns null, and the
			// first poll only initializes.
			if (lastCheckedInfo == null) {

				lastCheckedInfo = new LastCheckedInfo();
				lastCheckedInfo.lastCheckedTime = currentTime;
				lastCheckedInfo.lastEventId = 0;
				
				// write the current time as the last event processed time
				updateLastCheckedParameter(server, lastCheckedInfo);
			} else {
				// make sure no more than 'n' days from now
				long maxBeginTime = currentTime - (maxDaysBack * 86400000L);
				// Example: with maxDaysBack 14, the floor is now minus 1,209,600,000 ms, and any
				// older stored time is raised to it.
				lastCheckedInfo.lastCheckedTime = Math.max(lastCheckedInfo.lastCheckedTime, maxBeginTime);
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("lastChecked time: {} - {}", lastCheckedInfo.lastCheckedTime, new Date(lastCheckedInfo.lastCheckedTime));
			}
					
			ParameterValue freqParamValue = parameterService.getVsphereServerParameterValue(
					server.getId(), Parameter.VSPHERE_EVENTS_CHECK_FREQUENCY);
			
			// An empty parameter falls back to the parameter's default, parsed as an integer.
			int minutes = freqParamValue.isEmpty() ?
					Integer.parseInt(Parameter.VSPHERE_EVENTS_CHECK_FREQUENCY.getDefaultValue()) :
					freqParamValue.getInteger();
			
			// if time elapsed from current time to last checked time is greater than minutes
			// then ok to check
			boolean okToCheck = (currentTime - lastCheckedInfo.lastCheckedTime) > (minutes * 60000L);
			
			// Elapsed time must strictly exceed the frequency. Example: 5 minutes means 300,000
			// ms, so exactly 300,000 ms since the last check is not yet due.
			LOGGER.trace("ok to check again? {}", okToCheck);
			
			return okToCheck ? lastCheckedInfo : null;
		} catch (Exception e) {
			// Any failure is logged at debug level and yields null, so the poll is skipped rather
			// than failed.
			LOGGER.debug("Error determining time to check events from parameter [{}] for vSphere server [{}]",
					Parameter.VSPHERE_EVENTS_CHECKED_DATE, server.getName());
		}
		return null;
	}

	/**
	 * Write the last checked time and the event id value
	 */
	private void updateLastCheckedParameter(VSphereServer server, LastCheckedInfo lastCheckedInfo) {
		// Overwrites the whole stored value in the form produced by toString.
		parameterService.updateVsphereServerParameterValue(server.getId(),
				Parameter.VSPHERE_EVENTS_CHECKED_DATE, new ParameterValue(lastCheckedInfo.toString()));
	}

	/**
	 * Utility object for passing around last checked info
	 */
	private static class LastCheckedInfo {
		/**
		 * Separates time and event id in the stored string.
		 */
		private static final String DELIM = "**";
		long lastCheckedTime;
		int lastEventId;
		
		/**
		 * Example: "1000**45" gives time 1000 and id 45, while "1000" gives id 0. The separator
		 * must not be at index 0, so "**45" falls to the plain parse, fails, and returns null. A
		 * number that fails to parse yields null, and the caller then reinitializes.
		 */
		public static LastCheckedInfo parse(String lastCheckedInfoStr) {
			LastCheckedInfo info = null;
			try {
				if (lastCheckedInfoStr != null) {
					info = new LastCheckedInfo();
					int indexOf = lastCheckedInfoStr.indexOf(DELIM);
					if (indexOf > 0) {
						info.lastEventId = Integer.valueOf(lastCheckedInfoStr.substring(indexOf + DELIM.length()));
						info.lastCheckedTime = Long.parseLong(lastCheckedInfoStr.substring(0,indexOf));
					} else {
						info.lastCheckedTime = Long.parseLong(lastCheckedInfoStr);
					}				
				}
			} catch (NumberFormatException e) {
				info = null;
			}
			
			return info;
		}
		
		@Override
		public String toString()
		{
			// Writes time, separator and id, the form that parse reads back.
			return "" + lastCheckedTime + DELIM + lastEventId;
		}
	}


}
