package com.zaltadex.idc.vsphere.inventory;

import com.zaltadex.idc.vsphere.events.VSphereEventFactory;
import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.idc.vsphere.events.listener.VSphereEventPersistor;
import com.zaltadex.idc.vsphere.inventory.dao.repository.VSphereInventoryUpdateDao;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Responsible for managing the updating of the residency timeline and current host for a Virtual
 * Machine after a migration occurs.  Migration events are processed by
 * {@link #processMigrationEvents(Integer, List)}; migrations that could not be handled are passed
 * to {@link #migrationsDetected(Integer, List)} and processed periodically by a timer.
 * <p/>
 * Each time the timer fires, this class will process the list of unhandled migrations and
 * will do the following:
 * <ul>
 * <li>Only those migrations that occur earlier than the last processed event date/time minus
 *   60 seconds will be considered; the other migrations stay in the map to be processed on a
 *   later run.</li>
 * <li>For each considered migration, the current host will be retrieved from the timeline and
 *   will be compared to the destination host of the migration; if they don't match, the
 *   residency timeline will be updated due to the migration and an Inventory Migrated event will
 *   be created.  Unless an error occurs, the processed migration entry will be removed from the
 *   map to be processed.</li>
 * </ul>
 */
public class VirtualMachineMigrationManager {

    /**
     * {@link Logger} used to write log messages for the {@link VirtualMachineMigrationManager}
     */
    private static final Logger LOGGER =
        LoggerFactory.getLogger(VirtualMachineMigrationManager.class);

    /**
     * {@link VSphereInventoryFromRepositoryDao} used to retrieve vCenter data
     */
    private VSphereInventoryFromRepositoryDao inventoryDao;

    /**
     * {@link VSphereInventoryUpdateDao} used to update vCenter inventory data
     */
    private VSphereInventoryUpdateDao inventoryUpdateDao;

    /**
     * {@link VSphereResidencyService} used to access and modify residency timeline data
     */
    private VSphereResidencyService residencyService;

    /**
     * {@link IgniteParameterService} used to retrieve parameter values
     */
    private IgniteParameterService parameterService;

    /**
     * {@link TransactionTemplate} used to create business transactions
     */
    private TransactionTemplate transactionTemplate;

    /**
     * {@link VSphereEventPersistor} used to create Inventory Migrated events
     */
    private VSphereEventPersistor vSphereEventPersistor;

    /**
     * {@link Map} holding {@link Map}s of {@link VirtualMachineMigration}s that could not be
     * persisted yet; the key of the top-level map will be the vSphere server id and the
     * key of the lower-level map will be the identifier of the Virtual Machine on which the
     * migration took place; entries will be processed only after the last event checked
     * date/time has passed the migration time by 60 seconds
     */
    private Map<Integer, Map<Long, VirtualMachineMigration>> unhandledMigrationsMap = new HashMap();

    /**
     * {@link Timer} used to periodically process unhandled migrations
     */
    private Timer unhandledMigrationProcessTimer;

    /**
     * {@link ReentrantLock} used to lock access to the unhandled migration processing
     * so only 1 thread at a time can process unhandled migrations
     */
    private ReentrantLock unhandledMigrationProcessLock = new ReentrantLock();

    /**
     * This method will be used by the spring context to set the transaction template
     *
     * @param transactionTemplate transaction template to set
     */
    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * This method will be used by the spring context to set the event persistor
     *
     * @param vSphereEventPersistor {@link VSphereEventPersistor} to use to create Inventory Migrated
     *         events
     */
    public void setVsphereEventPersistor(VSphereEventPersistor vSphereEventPersistor) {
        this.vSphereEventPersistor = vSphereEventPersistor;
    }

    /**
     * This method will be used by the spring context to set the inventory dao
     *
     * @param inventoryDao dao used to retrieve vCenter inventory
     */
    public void setInventoryDao(VSphereInventoryFromRepositoryDao inventoryDao) {
        this.inventoryDao = inventoryDao;
    }

    /**
     * This method will be used by the spring context to set the inventory update dao
     *
     * @param inventoryUpdateDao dao used to update vCenter inventory
     */
    public void setInventoryUpdateDao(VSphereInventoryUpdateDao inventoryUpdateDao) {
        this.inventoryUpdateDao = inventoryUpdateDao;
    }

    /**
     * This method will be used by the spring context to set the residency service
     *
     * @param residencyService service used to access and modify residency timeline data
     */
    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }

    /**
     * This method will be used by the spring context to set the parameter service
     *
     * @param parameterService service used to retrieve parameters
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Processes the migration events found in vCenter and persists them
     *
     * @param serverId vCenter server id that is being processed
     * @param vSphereEventInfoList {@link List} of {@link VSphereEventInfo} objects representing
     *         vCenter events for which to persist the changes
     * @return <code>boolean</code> indicating whether all migration events were successfully
     *         persisted
     */
    public boolean processMigrationEvents(Integer serverId,
        List<VSphereEventInfo> vSphereEventInfoList) {
        // Iterate over each of the event entries, create new VirtualMachineMigration objects and
        // send them to updateVirtualMachineResidency (which is in a transaction)
        boolean allUpdated = true;
        // Events without a virtual machine id are skipped and do not make the result false.
        for (VSphereEventInfo vSphereEventInfo : vSphereEventInfoList) {
            // Skip the event if the virtual machine entity ID is null
            if (vSphereEventInfo.getVmEntityId() != null) {
                // The constructor throws IllegalArgumentException for any event that is not of the
                // migrated type, which aborts the whole loop rather than marking just this event
                // as failed.
                VirtualMachineMigration vmMigration = new VirtualMachineMigration(vSphereEventInfo);
                // For each migration, we need to update the residency timeline
                if (!updateVirtualMachineResidency(vmMigration)) {
                    allUpdated = false;
                }
            }
        }
        return allUpdated;
    }

    /**
     * Begins the process of updating the residency timeline and Virtual Machine current host due to
     * a migration
     *
     * @param vmMigration {@link VirtualMachineMigration} that will be processed
     * @return <code>boolean</code> indicating whether the update was successfully processed
     */
    private boolean updateVirtualMachineResidency(final VirtualMachineMigration vmMigration) {
        // In order to do this in a transaction, execute within the TransactionTemplate
        try {
            // The residency timeline and current host are changed in one transaction so both apply
            // or neither does.
            transactionTemplate.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction(TransactionStatus status) {
                    try {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Updating virtual machine residency timeline due to " +
                                "migration event [vmId={}, oldHostId={}, newHostId={}, " +
                                "migrationTime={}]", vmMigration.getVmId(),
                                vmMigration.getSourceHostId(), vmMigration.getDestinationHostId(),
                                new Date(vmMigration.getMigrationTime()));
                        }

                        // First, update the residency timeline
                        residencyService.updateVirtualMachineResidency(vmMigration);

                        // The host update runs after the timeline update, so a failure in either
                        // rolls back both.
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Updating virtual machine current host due to migration " +
                                "event [vmId={}, hostId={}]", vmMigration.getVmId(),
                                vmMigration.getDestinationHostId());
                        }

                        // Next, update the Virtual Machine's current host
                        inventoryUpdateDao.updateVirtualMachineHost(vmMigration.getVmId(),
                            vmMigration.getDestinationHostId());
                    } catch (RuntimeException runtimeException) {
                        // Set the transaction status to rollback
                        status.setRollbackOnly();
                        throw runtimeException;
                    }
                    // A runtime exception is rethrown after marking rollback, so the template
                    // raises it and false is returned.
                    return null;
                }
            });
        } catch (Exception ex) {
            // The cause is logged at debug level only, so failed persistence is invisible at
            // default log levels.
            LOGGER.debug("Virtual Machine migration persistence failed [vmId={}]",
                vmMigration.getVmId(), ex);

            // If we get an exception here, we did not successfully persist the migration
            return false;
        }

        // True only means the template did not throw.
        return true;
    }

    /**
     * This method will be used to indicate there are some migrations that could not be persisted
     *
     * @param serverId server id on which the migrations occurred
     * @param unhandledMigrations {@link List} of {@link VirtualMachineMigration}s to add to the
     *         unhandled migrations processing
     */
    public void migrationsDetected(Integer serverId,
        List<VirtualMachineMigration> unhandledMigrations) {
        // If there are no migrations that could not be processed/persisted, just return
        if (unhandledMigrations == null || unhandledMigrations.isEmpty()) {
            return;
        }

        // Get the map holding the unhandled migrations for this server, and add all of the migrations
        // that could not be persisted into the unhandled migrations map for this server, keyed by
        // the virtual machine id
        unhandledMigrationProcessLock.lock();
        try {
        Map<Long, VirtualMachineMigration> vmMigrationMap = unhandledMigrationsMap.get(serverId);
        if (vmMigrationMap == null) {
            // The maps are plain HashMaps, so they are changed here only while holding the same
            // lock the timer thread holds while it reads and changes them.
            vmMigrationMap = new HashMap();
            unhandledMigrationsMap.put(serverId, vmMigrationMap);
        }
        for (VirtualMachineMigration unhandledMigration : unhandledMigrations) {
            // Keyed by machine id, so a later migration for the same machine replaces the earlier
            // pending one, and a null id becomes one shared key.
            vmMigrationMap.put(unhandledMigration.getVmId(), unhandledMigration);
        }

        // Start the timer to asynchronously process the unhandled migrations
        startUnhandledMigrationProcessTimer();
        } finally {
            unhandledMigrationProcessLock.unlock();
        }
    }

    /**
     * This method will be used to process any unhandled migrations
     */
    private void processUnhandledMigrations() {
        // Get the lock which determines whether the unhandled migrations should be processed; if
        // another thread is currently processing the unhandled migrations, this thread can just
        // return
        if (!unhandledMigrationProcessLock.tryLock()) {
            // tryLock lets an overlapping timer run return at once instead of waiting, since the
            // next run will pick up any remaining work.
            return;
        }

        try {
            // Iterate over the unhandled migrations, processing them as necessary
            for (Integer serverId : unhandledMigrationsMap.keySet().toArray(
                new Integer[unhandledMigrationsMap.size()])) {
                // If there is a last event checked time, and it is not zero, proceed; otherwise
                // don't process any of the unhandled migrations for the server yet
                Long eventsLastChecked = getLastEventCheckedTime(serverId);
                if (eventsLastChecked == null || eventsLastChecked == 0L) {
                    // Without a usable checked time there is no threshold, so this server's
                    // migrations wait for a later run.
                    continue;
                }

                // Get the map of unhandled migrations for the current server; if there are no
                // migrations to process, remove the entry from the map
                Map<Long, VirtualMachineMigration> vmMigrationMap =
                    unhandledMigrationsMap.get(serverId);
                if (vmMigrationMap == null) {
                    unhandledMigrationsMap.remove(serverId);
                    continue;
                }

                // Iterate over the migrations, comparing the migration time to the last event
                // checked time minus 60 seconds; only migrations earlier than that are processed
                // as possible migrations which were not handled, the others are kept for later
                Long unhandledMigrationThreshold = eventsLastChecked - 60000L;
                for (Iterator<Map.Entry<Long, VirtualMachineMigration>> vmMigrationMapEntryIterator =
                         vmMigrationMap.entrySet().iterator();
                     vmMigrationMapEntryIterator.hasNext(); ) {
                    Map.Entry<Long, VirtualMachineMigration> vmMigrationMapEntry =
                        vmMigrationMapEntryIterator.next();
                    VirtualMachineMigration unhandledMigration = vmMigrationMapEntry.getValue();

                    // If the migration is beyond the threshold, we can proceed
                    if (unhandledMigration.getMigrationTime() < unhandledMigrationThreshold) {
                        boolean removeFromList = true;
                        boolean updateTimeline = false;
                        Long hostId = null;

                        try {
                            // Get the host on which the virtual machine currently resides
                            Long currentDownloadTimelineHostId =
                                residencyService.getCurrentHostFromTimeline(
                                    unhandledMigration.getVmId());

                            // Get the destination host id for the migration, we may have to get it
                            // using the mobj id if it is not known
                            hostId = unhandledMigration.getDestinationHostId();
                            // The resolved id is stored back on the migration so later runs and
                            // the timeline update use it without another lookup.
                            if (hostId == null &&
                                unhandledMigration.getDestinationHostMobjId() != null) {
                                hostId = inventoryDao.getHostIdByMobjId(serverId,
                                    unhandledMigration.getDestinationHostMobjId());
                                unhandledMigration.setDestinationHostInformation(hostId,
                                    unhandledMigration.getDestinationHostMobjId(),
                                    unhandledMigration.getDestinationHostName());
                            }

                            // If the destination for the migration does not match the current host,
                            // we will have to add the migration to the residency timeline; otherwise
                            // we can just remove it from the list because it already has been
                            // handled
                            if (hostId != null &&
                                !hostId.equals(currentDownloadTimelineHostId)) {
                                updateTimeline = true;
                            }
                        } catch (Exception exception) {
                            LOGGER.debug("Error retrieving current host id for virtual machine [" +
                                unhandledMigration.getVmId() + "]", exception);
                            updateTimeline = false;
                            // A lookup failure keeps the entry so the next run retries it.
                            removeFromList = false;
                        }

                        // If we are updating the timeline, do this in a try/catch and if an error
                        // occurs, keep it in the unhandled migrations list so we can try again
                        // later; otherwise, remove the migration from the list since we've handled
                        // it
                        if (updateTimeline) {
                            try {
                                // Print out the migration message
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Updating virtual machine residency timeline for " +
                                        "unhandled migration [vmId={}, oldHostId={}, newHostId={}, " +
                                        "migrationTime={}]", unhandledMigration.getVmId(),
                                        unhandledMigration.getSourceHostId(),
                                        unhandledMigration.getDestinationHostId(),
                                        new Date(unhandledMigration.getMigrationTime()));
                                }

                                // Add the new residency timeline entry for the virtual machine
                                residencyService.updateVirtualMachineResidency(unhandledMigration);

                                // Create an Inventory Migrated event
                                List<VSphereEventInfo> eventInfoList =
                                    Collections.singletonList(VSphereEventFactory.
                                        createVSphereEventInfo(unhandledMigration,
                                            "VmMigratedEvent", getMaxDescriptionLength()));
                                // The migrated event is only created after the timeline update
                                // succeeds; if it fails, the entry stays and the timeline update
                                // is retried next run.
                                vSphereEventPersistor.handleAnnotationEvents(serverId,
                                    eventInfoList);
                            } catch (Exception exception) {
                                LOGGER.debug("Error updating residency timeline for virtual " +
                                    "machine [" + unhandledMigration.getVmId() + "]", exception);

                                // Something bad happened, keep it on the list so it is updated
                                // again later
                                removeFromList = false;
                            }
                        }

                        // If need be, remove the migration from the unhandled migrations list
                        if (removeFromList) {
                            // Removal goes through the iterator so the map can be changed mid-loop
                            // without ConcurrentModificationException.
                            vmMigrationMapEntryIterator.remove();
                        }
                    }
                }

                // If the map is empty, remove it from the top-level map
                if (vmMigrationMap.isEmpty()) {
                    // Dropping empty server maps lets the top-level map become empty, which is
                    // what stops the timer.
                    unhandledMigrationsMap.remove(serverId);
                }
            }

            // If the top-level map is empty, we can stop the timer
            if (unhandledMigrationsMap.isEmpty()) {
                // A later migrationsDetected call creates a new timer, since this one is cancelled
                // and cleared.
                stopUnhandledMigrationProcessTimer();
            }
        } catch (Exception exception) {
            // Ignore the error
            return;
        } finally {
            // Release the lock
            unhandledMigrationProcessLock.unlock();
        }
    }

    /**
     * This method will be used to get the date/time at which the last event used to update the
     * unprocessed Virtual Machine migrations was checked
     *
     * @return {@link Long} containing the last event checked time, can be null if it has not been
     *         determined yet
     */
    private Long getLastEventCheckedTime(Integer serverId) {
        // Any failure here yields null, which only postpones processing for that server.
        try {
            // Pull the parameter value from the database and parse from it the date/time the
            // events were last checked (the parameter contains two values separated by **, the
            // first of which is the last event checked time)
            ParameterValue parameterValue = parameterService.
                getVsphereServerParameterValue(serverId, Parameter.VSPHERE_EVENTS_CHECKED_DATE);
            if (parameterValue.isEmpty()) {
                return null;
            }
            // The value must have exactly two parts around "**"; the first part is parsed as
            // milliseconds and a non-numeric value ends in the catch.
            String[] eventCheckedData = parameterValue.getString().split("\\*\\*");
            if (eventCheckedData.length != 2) {
                return null;
            }
            return Long.valueOf(eventCheckedData[0]);
        } catch (Exception ex) {
            LOGGER.debug("Error determining last time events were checked [" +
                Parameter.VSPHERE_EVENTS_CHECKED_DATE + "] for vSphere server [" +  serverId + "]: " +
                ex);
            return null;
        }
    }

    /**
     * This method will be used to stop the unhandled migration process timer
     */
    private void stopUnhandledMigrationProcessTimer() {
        // If the timer is still running, stop it
        if (unhandledMigrationProcessTimer != null) {
            unhandledMigrationProcessTimer.cancel();
        }
        // Clear out the instance variable
        unhandledMigrationProcessTimer = null;
    }

    /**
     * This method will be used to start the unhandled migration process timer
     */
    private void startUnhandledMigrationProcessTimer() {
        // If the timer is already running, just return; otherwise, create the timer and tell it
        // to process the unhandled migrations every 2 minutes starting in 60 seconds
        if (unhandledMigrationProcessTimer != null) {
            return;
        }
        // A daemon timer does not keep the JVM alive at shutdown.
        unhandledMigrationProcessTimer = new Timer("Unhandled VM Migration Timer", true);
        unhandledMigrationProcessTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                processUnhandledMigrations();
            }
        }, 60 * 1000L, 60 * 1000L * 2);
    }

    /**
     * Retrieves the maximum length of a description, depending on whether or not the server is
     * using double byte characters
     *
     * @return <code>int</code> value indicating the maximum length, as a number of characters, for
     *         a description entity
     */
    private int getMaxDescriptionLength() {
        // The description limit is read from the repository parameters on each call, so parameter
        // changes take effect without a restart.
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return parameterService.getRepositoryParameterValue(Parameter.
                DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
        return parameterService.getRepositoryParameterValue(Parameter.
            NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
    }

}
