/*
 * Turns raw vSphere SDK events, or VM migrations detected some other way, into VSphereEventInfo
 * records. It uses metadata keyed by event class name, loaded once from XML when the class
 * initializes. As a clock offset listener it records each server's reported offset, and converting
 * an SDK event later adds that offset to the event's creation time. Both maps are static, so every
 * caller and the single instance share them.
 */
package com.zaltadex.idc.vsphere.events;

import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetEvent;
import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetListener;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.ignite.vsphere.exceptions.VSphereServiceException;
import com.vmware.vim25.Event;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VSphereEventFactory implements VSphereServerClockOffsetListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereEventFactory.class);

	private static final String VSPHERE_EVENTS_XML = "resources/vsphere/vsphere-event-metadata.xml";
	/**
	 * Keyed by the metadata's vsphereClass value, which the first createVSphereEventInfo matches
	 * against the SDK class simple name, e.g. "VmRenamedEvent". A later entry with the same key
	 * replaces an earlier one.
	 */
	private static final Map<String, VSphereEventMetadata> eventMetadataMap = new HashMap<String, VSphereEventMetadata>();
	/**
	 * Offsets in milliseconds per server id. The map is concurrent so offset updates from the
	 * listener can run alongside lookups during conversion.
	 */
	private static final Map<Integer, Long> clockMonitorOffsetMap = new ConcurrentHashMap<Integer, Long>();

	/**
	 * Meta data is loaded in a static block so it is not reloaded with every
	 * instance creation.
	 */
	static {
		loadEventMetaData(VSPHERE_EVENTS_XML);
	}

	private static VSphereEventFactory instance;

	public static VSphereEventFactory getInstance() {
		if (instance == null) {
			instance = new VSphereEventFactory();
		}
		return instance;
	}

	private VSphereEventFactory() {
	}

	@Override
	public void handleClockOffset(VSphereServerClockOffsetEvent event) {
		// A newer offset for the same server overwrites the older one.
		clockMonitorOffsetMap.put(event.getServerId(), event.getOffset());
	}

	public static Collection<VSphereEventMetadata> getEventMetadata() {
		// Returns the live values view of the map, not a copy.
		return eventMetadataMap.values();
	}

	public static VSphereEventInfo createVSphereEventInfo(final Integer serverId, final Event event,
			int maxDescriptionLength) throws VSphereServiceException {
		// Lookup uses the runtime class's simple name, so a subclass of a known event needs its
		// own metadata entry.
		VSphereEventMetadata metadata = eventMetadataMap.get(event.getClass().getSimpleName());
		if (metadata == null) {
			throw new VSphereEventException("Can't find metadata information for event "
					+ event.getClass().getSimpleName());
		}

		try {
			VSphereEventInfo info = new VSphereEventInfo(event, metadata, maxDescriptionLength);
			// get the clock offset for this server
			Long offset = clockMonitorOffsetMap.get(serverId);
			if (offset != null) {
				// shift the created timestamp by the server's clock offset;
				// without a known offset it is left as is
				long adjustedTime = info.getCreated().getTimeInMillis() + offset;
				info.getCreated().setTimeInMillis(adjustedTime);
			}
			return info;
		}
		catch (Exception e) {
			throw new VSphereEventException("Error occurred creating VSphereEventInfo for event "
					+ event.getClass().getSimpleName(), e);
		}
	}

	public static VSphereEventInfo createVSphereEventInfo(final VirtualMachineMigration migration,
			final String eventType, int maxDescriptionLength) throws VSphereServiceException {
		// Here the metadata key is the caller's event type string rather than an SDK class name,
		// and no clock offset is applied.
		VSphereEventMetadata metadata = eventMetadataMap.get(eventType);
		if (metadata == null) {
			throw new VSphereEventException("Can't find metadata information for event " + eventType);
		}

		return new VSphereEventInfo(migration, metadata, eventType, maxDescriptionLength);
	}

	private static void loadEventMetaData(final String fileName) {
		try {
			// Loads only while the map is empty, so a repeated call does nothing.
			if (eventMetadataMap == null || eventMetadataMap.isEmpty()) {
				List<VSphereEventMetadata> list = VSphereEventMetadata.getListFromXml(fileName);
				for (VSphereEventMetadata data : list) {
					eventMetadataMap.put(data.getVsphereClass(), data);
				}
			}
		}
		catch (Exception e) {
			final String message = "Unable to load VSphereEventMetadata [" + fileName + "]";
			LOGGER.error(message, e);
			// This runs from the static initializer, so a load failure makes class initialization
			// fail and every later use of the class fails too.
			throw new IllegalStateException(message, e);
		}
	}
}
