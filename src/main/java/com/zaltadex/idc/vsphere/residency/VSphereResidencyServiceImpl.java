package com.zaltadex.idc.vsphere.residency;

import com.zaltadex.idc.vsphere.VSphereLinkedDatabase;
import com.zaltadex.idc.vsphere.events.ConvEvent;
import com.zaltadex.idc.vsphere.events.listener.VSphereEventPersistor;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.idc.vsphere.residency.dao.DatabaseResidencyDao;
import com.zaltadex.idc.vsphere.residency.dao.VirtualMachineResidencyDao;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidency;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidencyTimeline;
import com.zaltadex.idc.vsphere.residency.database.DatabaseResidencyUpdateResult;
import com.zaltadex.idc.vsphere.residency.events.DatabaseResidencyUpdateEvent;
import com.zaltadex.idc.vsphere.residency.events.DatabaseResidencyUpdateListener;
import com.zaltadex.idc.vsphere.residency.events.VirtualMachineResidencyUpdateListener;
import com.zaltadex.idc.vsphere.residency.vm.VirtualMachineResidency;
import com.zaltadex.idc.vsphere.residency.vm.VirtualMachineResidencyTimeline;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.core.AbstractRepositoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of residency service.
 */
public class VSphereResidencyServiceImpl extends AbstractRepositoryService implements VSphereResidencyService {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereResidencyServiceImpl.class);


	/**
	 * VM Residency DAO
	 */
	private VirtualMachineResidencyDao vmResidencyDao;

	/**
	 * Database residency DAO
	 */
	private DatabaseResidencyDao dbResidencyDao;

	/**
	 * Event persistor.
	 */
	private VSphereEventPersistor vsphereEventPersistor;

	/**
	 * Inventory service.
	 */
	private VSphereInventoryService vsphereInventoryService;

	/**
	 * Cache of virtual machine residency.
	 */
	private Map<Long, VirtualMachineResidency> vmResidencyCache = new TimeoutHashMap<>(1800000L, 300000L);

	/**
	 * Cache of database residency.
	 */
	private Map<Integer, DatabaseResidency> dbResidencyCache = new TimeoutHashMap<>(1800000L, 300000L);

	/**
	 * List of listeners for virtual machine residency updates.
	 */
	private List<VirtualMachineResidencyUpdateListener> vmResidencyUpdateListeners;

	/**
	 * List of listeners for database residency updates.
	 */
	private List<DatabaseResidencyUpdateListener> dbResidencyUpdateListeners;

	/**
	 * Set the vm residency DAO.
	 *
	 * @param vmResidencyDao the vm residency DAO.
	 */
	public void setVirtualMachineResidencyDao(VirtualMachineResidencyDao vmResidencyDao) {
		this.vmResidencyDao = vmResidencyDao;
	}

	/**
	 * Set the database residency DAO.
	 *
	 * @param dbResidencyDao the database residency DAO.
	 */
	public void setDatabaseResidencyDao(DatabaseResidencyDao dbResidencyDao) {
		this.dbResidencyDao = dbResidencyDao;
	}

	/**
	 * Set the event persistor.
	 * @param vsphereEventPersistor the event persistor.
	 */
	public void setVsphereEventPersistor(VSphereEventPersistor vsphereEventPersistor) {
		this.vsphereEventPersistor = vsphereEventPersistor;
	}

	/**
	 * Set the inventory service.
	 *
	 * @param vsphereInventoryService the inventory service.
	 */
	public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
		this.vsphereInventoryService = vsphereInventoryService;
	}

	/**
	 * Set virtual machine residency update listeners.
	 *
	 * @param vmResidencyUpdateListeners virtual machine residency update listeners.
	 */
	public void setVirtualMachineResidencyUpdateListeners(
			List<VirtualMachineResidencyUpdateListener> vmResidencyUpdateListeners) {
		this.vmResidencyUpdateListeners = vmResidencyUpdateListeners;
	}

	/**
	 * Set database residency update listeners.
	 *
	 * @param dbResidencyUpdateListeners database residency update listeners.
	 */
	public void setDatabaseResidencyUpdateListeners(List<DatabaseResidencyUpdateListener> dbResidencyUpdateListeners) {
		this.dbResidencyUpdateListeners = dbResidencyUpdateListeners;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#getVirtualMachineResidencyTimeline(java.lang.Long, long, long)
	 */
	@Override
	public VirtualMachineResidencyTimeline getVirtualMachineResidencyTimeline(Long vmId, long startTime, long endTime) {
		VirtualMachineResidency residency = getVirtualMachineResidency(vmId);
		return residency != null ? residency.getResidencyTimeline(startTime, endTime)
				: new VirtualMachineResidencyTimeline(vmId, startTime, endTime, new ArrayList<>());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#getCurrentHostFromTimeline(java.lang.Long)
	 */
	@Override
	public Long getCurrentHostFromTimeline(Long vmId) {
		return vmResidencyDao.getCurrentHostFromTimeline(vmId);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#getHostAtSpecifiedTime(java.lang.Long, long)
	 */
	@Override
	public Long getHostAtSpecifiedTime(Long vmId, long time) {
		Long hostId = null;
		VirtualMachineResidency virtualMachineResidency = getVirtualMachineResidency(vmId);
		if (virtualMachineResidency != null) {
			hostId = virtualMachineResidency.getHostAtTime(time);
		}
		return hostId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#updateVirtualMachineResidency(com.zaltadex.idc.vsphere.inventory
	 * .VirtualMachineMigration)
	 */
	@Override
	public void updateVirtualMachineResidency(VirtualMachineMigration migration) {
		vmResidencyDao.updateResidencyTimeline(migration);
		// The cache entry is evicted after the DAO write, so the next read reloads the new
		// timeline; evicting before the write could let a concurrent reader re-cache the old data.
		vmResidencyCache.remove(migration.getVmId());
		// Listeners run last, so any that read residency back see the updated timeline.
		notifyVmResidencyUpdateListeners(migration);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#getDatabaseResidencyTimeline(java.lang.Integer, long, long)
	 */
	@Override
	public DatabaseResidencyTimeline getDatabaseResidencyTimeline(Integer databaseId, long startTime, long endTime) {
		// Returns an empty timeline if the DAO returns null for an unknown database.
		DatabaseResidency residency = getDatabaseResidency(databaseId);
		return residency != null ? residency.getResidencyTimeline(startTime, endTime)
				: new DatabaseResidencyTimeline(databaseId, startTime, endTime, new ArrayList<>());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zaltadex.idc.vsphere.residency.VSphereResidencyService#updateDatabaseResidency(java.lang.Integer,
	 * java.lang.String, java.lang.Long, java.lang.String, boolean)
	 */
	@Override
	public void updateDatabaseResidency(Integer databaseId, String databaseName, Long vmId, String vmName, boolean manual) {

		if (databaseId == null) {
			throw new IllegalArgumentException("databaseId argument is null");
		}

		if (vmId == null) {
			throw new IllegalArgumentException("virtualMachineId argument is null");
		}

		// Update residency timeline
		DatabaseResidencyUpdateResult result = dbResidencyDao.updateDatabaseResidency(databaseId, vmId, vmName);

		// If an update was performed, invalidate cache.
		if (result.getUpdatePerformed()) {

			// The cache is only invalidated when the DAO reports a change; a no-op relink keeps
			// the cached timeline and sends no notification or event.
			dbResidencyCache.remove(databaseId);

			// Register update and notify listeners
			notifyDatabaseResidencyUpdateListeners(DatabaseResidencyUpdateEvent.createLinkEvent(databaseId, databaseName,
					manual, vmId, vmName));

			// Create and persist events
			try {
				// From here on, failures only log a warning: the residency change and listener
				// notifications have already happened, so a missing VM or persistor error loses
				// just the audit events.
				VSphereVirtualMachine virtualMachine = vsphereInventoryService.getVirtualMachine(vmId);

				if (virtualMachine == null) {
					throw new IllegalStateException("Could not build object for VM [id=" + vmId + ", name=" + vmName + "]");
				}

				VSphereVirtualMachine previousVM = null;
				if (result.getPreviousVmId() != null) {
					previousVM = vsphereInventoryService.getVirtualMachine(result.getPreviousVmId());
				}

                String previousServerName = null;
                String newServerName = null;

                // Server names are added only when the old and new VM share a name, e.g. "from VM
                // 'db1' on server 'A' to VM 'db1' on server 'B'"; otherwise the bare VM names are
                // unambiguous.
                if (previousVM != null && previousVM.getName().equals(virtualMachine.getName())) {
                    // The previous VM system linked database to has same name as the new one, so to
                    // be specific use server names as well.
                    previousServerName = vsphereInventoryService.getVsphereServerNameByVirtualMachineId(previousVM.getId());
                    newServerName = vsphereInventoryService.getVsphereServerNameByVirtualMachineId(virtualMachine.getId());
                }

				List<ConvEvent> events = new ArrayList<>();

				// Update the previous vm the database was moving from
				if (previousVM != null) {

                    // use server names if the VM names are the same
                    StringBuilder eventDescription = new StringBuilder();
                    eventDescription.append("Database '").append(databaseName).append("' was moved from VM '");
                    eventDescription.append(previousVM.getName()).append("'");
                    if (previousServerName != null && newServerName != null) {
                        eventDescription.append(" on server '").append(previousServerName).append("'");
                    }
                    eventDescription.append(" to VM '").append(virtualMachine.getName()).append("'");
                    if (previousServerName != null && newServerName != null) {
                        eventDescription.append(" on server '").append(newServerName).append("'");
                    }

					ConvEvent previousVmEvent = new ConvEvent();
					previousVmEvent.setEntityId(previousVM.getId());
					previousVmEvent.setServerId(previousVM.getServerId());
					previousVmEvent.setEventDate(result.getUpdateTimestamp());
					previousVmEvent.setEventDescription(eventDescription.toString());
					events.add(previousVmEvent);
				}

				// Only record an event on the new vm if there was a previous vm
				// OR if the change was manually performed.
				if (previousVM != null || manual) {

					StringBuilder eventDescription = new StringBuilder();
                    if (previousVM != null) {
                        eventDescription.append("Database '").append(databaseName).append("' was moved from VM '");
                        eventDescription.append(previousVM.getName()).append("'");
                        if (previousServerName != null && newServerName != null) {
                            eventDescription.append(" on server '").append(previousServerName).append("'");
                        }
                        eventDescription.append(" to VM '").append(virtualMachine.getName()).append("'");
                        if (previousServerName != null && newServerName != null) {
                            eventDescription.append(" on server '").append(newServerName).append("'");
                        }
                    } else {
                        eventDescription.append("Database '").append(databaseName);
                        eventDescription.append("' was manually linked to VM '").append(virtualMachine.getName()).append("'");
                    }


					ConvEvent newVmEvent = new ConvEvent();
					newVmEvent.setEntityId(virtualMachine.getId());
					newVmEvent.setServerId(virtualMachine.getServerId());
					newVmEvent.setEventDate(result.getUpdateTimestamp());
					newVmEvent.setEventDescription(eventDescription.toString());
					events.add(newVmEvent);
				}

				// Persist events if there is any.
				if (!events.isEmpty()) {
					vsphereEventPersistor.persistEvents(events);
				}
			} catch (Exception e) {
				LOGGER.warn("Error creating link event(s) for database [{},{}] and VM [{},{}]", databaseId, databaseName, vmId,
						vmName, e);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zaltadex.idc.vsphere.residency.VSphereResidencyService#clearDatabaseResidency(java.lang.Integer, java.lang.String,
	 * boolean)
	 */
	@Override
	public void clearDatabaseResidency(Integer databaseId, String databaseName, boolean manual) {

		if (databaseId == null) {
			throw new IllegalArgumentException("databaseId argument is null");
		}

		// Update residency timeline
		DatabaseResidencyUpdateResult result = dbResidencyDao.deleteDatabaseResidency(databaseId);

		// If an update was performed, invalidate cache.
		if (result.getUpdatePerformed()) {
			// As with linking, cache eviction, notification and events all depend on the DAO
			// reporting that a row was actually deleted.
			dbResidencyCache.remove(databaseId);

			// Register update and notify listeners
			notifyDatabaseResidencyUpdateListeners(DatabaseResidencyUpdateEvent.createUnlinkEvent(databaseId, databaseName,
					manual));

			// Create and persist events if there was a previous vm
			if (result.getPreviousVmId() != null) {
				try {

					VSphereVirtualMachine virtualMachine = vsphereInventoryService.getVirtualMachine(result.getPreviousVmId());

					// A previous VM that no longer exists in inventory is skipped silently, unlike
					// the link path, which throws and logs.
					if (virtualMachine != null) {

						String message = "Database '" + databaseName + "' was";

						if (manual) {
							message += " manually";
						}
						message += " unlinked from VM '" + virtualMachine.getName() + "'";

						List<ConvEvent> events = new ArrayList<>();

						ConvEvent event = new ConvEvent();
						event.setEntityId(virtualMachine.getId());
						event.setServerId(virtualMachine.getServerId());
						event.setEventDate(result.getUpdateTimestamp());
						event.setEventDescription(message);
						events.add(event);

						vsphereEventPersistor.persistEvents(events);
					}

				} catch (Exception e) {
					// The message reads "link event(s)" here too, although this path creates an
					// unlink event.
					LOGGER.warn("Error creating link event(s) for database [{},{}]", databaseId, databaseName, e);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.zaltadex.idc.vsphere.residency.VSphereResidencyService#deleteDatabaseResidencyForServer(java.lang.Integer)
	 */
	@Override
	public void deleteDatabaseResidencyForServer(Integer serverId) {
		if (serverId == null) {
			throw new IllegalArgumentException("serverId argument is null");
		}
		dbResidencyDao.clearDatabaseResidencyForServer(serverId);
		// The whole database cache is cleared because the cache is keyed by database id, not
		// server id, so the affected entries cannot be picked out.
		dbResidencyCache.clear();
	}

    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#getLinkedDatabases()
     */
    @Override
    public List<VSphereLinkedDatabase> getLinkedDatabases() {
        return dbResidencyDao.getLinkedDatabases();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.idc.vsphere.residency.VSphereResidencyService#isVmMetricTablesCreated(java.lang.Long)
     */
    @Override
    public boolean isVmMetricTablesCreated(Long vmId) {
        return dbResidencyDao.isVmMetricDetailTableCreated(vmId);
    }


    /**
	 * Get {@link VirtualMachineResidency} by vm ID, using cache if available, otherwise load
	 *
	 * @param vmId the vm id
	 * @return residency
	 */
	private VirtualMachineResidency getVirtualMachineResidency(Long vmId) {
		// The cache keeps entries for 1800000 ms (30 min), and TimeoutHashMap is given 300000 ms
		// (5 min) as its second parameter.
		VirtualMachineResidency residency = vmResidencyCache.get(vmId);
		// A null from the DAO is put in the cache too, but a cached null looks like a miss, so it
		// is looked up again each time.
		if (residency == null) {
			residency = vmResidencyDao.getResidency(vmId);
			vmResidencyCache.put(vmId, residency);
		}
		return residency;
	}

	/**
	 * Get {@link DatabaseResidency} by database id, using cache if available, otherwise load.
	 *
	 * @param databaseId the database id
	 * @return residency
	 */
	private DatabaseResidency getDatabaseResidency(Integer databaseId) {
		DatabaseResidency residency = dbResidencyCache.get(databaseId);
		// The same null handling applies here: an unknown database is fetched from the DAO on
		// every call.
		if (residency == null) {
			residency = dbResidencyDao.getResidency(databaseId);
			dbResidencyCache.put(databaseId, residency);
		}
		return residency;
	}

	/**
	 * Notify all listeners database residency update has completed for a database.
	 */
	private void notifyDatabaseResidencyUpdateListeners(DatabaseResidencyUpdateEvent event) {
		// A null listener list means no listeners were injected; notification is then skipped.
		if (dbResidencyUpdateListeners != null) {
			for (DatabaseResidencyUpdateListener listener : dbResidencyUpdateListeners) {
				// Each listener is isolated: an exception is logged at debug level and the
				// remaining listeners are still notified, so one failing listener cannot undo or
				// block the update.
				try {
					listener.onDatabaseResidencyUpdate(event);
				} catch (Exception e) {
					LOGGER.debug("Error broadcasting database residency update for databsae [{}] to listener [{}]",
							event.getDatabaseName(), listener.getClass().getName(), e);
				}
			}
		}
	}

	/**
	 * Notify all listeners the virtual machine residency update has completed.
	 */
	private void notifyVmResidencyUpdateListeners(VirtualMachineMigration migration) {
		// The same rules apply as for database listeners: a null list is skipped and per-listener
		// failures are only logged at debug level.
		if (vmResidencyUpdateListeners != null) {
			for (VirtualMachineResidencyUpdateListener listener : vmResidencyUpdateListeners) {
				try {
					listener.onVirtualMachineResidencyUpdate(migration);
				} catch (Exception e) {
					LOGGER.debug("Error broadcasting virtual machine residency update for virtual machine [{}] to listener [{}]",
							migration.getVmName(), listener.getClass().getName(), e);
				}
			}
		}
	}
}
