package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.monitor.Monitor;
import com.zaltadex.idc.monitor.MonitorFactory;
import com.zaltadex.idc.monitor.MonitorManager;
import com.zaltadex.idc.monitor.MonitoredObject;
import com.zaltadex.idc.monitor.domain.MonitorObjectStatus;
import com.zaltadex.idc.vsphere.job.VsphereMonitorLifecycleJob;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationEvent;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class VsphereManager implements MonitorManager, VsphereManagerMBean {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private Scheduler quartzScheduler;
    /**
     * Factory to create concrete vsphere monitor
     */
    private MonitorFactory monitorFactory;

    /**
     * The database manager.
     */
    private DatabaseManager databaseManager;

    /**
     * The vSphere inventory service
     */
    private VSphereInventoryService inventoryService;

    /**
     * The license state service.
     */
    private LicenseStateService licenseStateService;

    /**
     * Set the database manager.
     *
     * @param databaseManager the database manager.
     */
    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Sets the vSphere inventory service
     *
     * @param inventoryService the vSphere inventory service
     */
    public void setInventoryService(VSphereInventoryService inventoryService) {
        this.inventoryService = inventoryService;
    }

    /**
     * Set the license state service.
     *
     * @param licenseStateService the license state service.
     */
    public void setLicenseStateService(LicenseStateService licenseStateService) {
        this.licenseStateService = licenseStateService;
    }

    /**
     * Map of monitors for all the vSphere servers we manage. This is keyed off the server id.
     */
    private final Map vSphereMonitorMap = new ConcurrentHashMap();

    /**
     * {@inheritDoc}
     */
    public void start() {
        logger.trace("VsphereManager start");
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown() {
        logger.trace("VsphereManager shutdown");
        // for each of the vSphere monitors
        for (Monitor monitor : (Collection<Monitor>) vSphereMonitorMap.values()) {
            // Each monitor's name goes in the logging context, so messages from destroy are tagged
            // with that server. It is cleared afterwards so the name does not leak into later log
            // lines on this thread.
            MDC.clear();
            MDC.put("name", monitor.getName());
            try {
                // destroy the monitor
                monitor.destroy();
            } catch (Throwable t) {
                // ignore
                logger.trace("Exception occurred destroying monitor for vSphere server [{}].  You can safely ignore this error.", monitor.getName(), t);
            } finally {
                MDC.clear();
            }
        }
        // clear the vSphere monitor map
        vSphereMonitorMap.clear();

        logger.trace("Destroyed all the Vsphere monitors.");
    }

    /**
     * Update the monitors with a new set of monitored objects. Iterate through the existing set of monitors and either
     * update them if the monitored object is in the list, or destroy them if the monitored objected is not in the list.
     *
     * @param monitoredObjects a list of monitored objects.
     */
    @SuppressWarnings("unchecked")
    public void updateMonitors(List monitoredObjects, List monitoredDatabaseList) {
        // Keyed by vSphere server id. Each value is the list of VMs first, then hosts, that the
        // server manages.
        Map entitiesByServerId = new HashMap();

        // Generate a list of unique VM IDs
        ArrayList vmids = new ArrayList();
        for (int i = 0; i < monitoredDatabaseList.size(); ++i) {
            MonitoredDatabaseProperties mdp = (MonitoredDatabaseProperties)monitoredDatabaseList.get(i);
            // If it has a vmID, the database might be monitored on a VM session
            if (StringUtils.hasText(mdp.getVmID())) {
                // Check to see whether it's actually being monitored as a VM or if it's being monitored as a dedicated source
                DatabaseMonitor dm = databaseManager.getDatabaseMonitorByID(mdp.getId());
                // Only databases whose own monitor is running, and whose license allows
                // virtualization, contribute a VM id.
                if (dm != null && dm.isRunning()) {
                    if (licenseStateService.getDatabaseLicenseStatus(mdp).getLicenseState().isLicensedForVirtualization()) {
                        // A vmID that is not numeric throws NumberFormatException here. That ends
                        // the whole update before any monitor is touched.
                        Long id = Long.valueOf(mdp.getVmID());
                        // Keeps the id list unique. Two databases on one VM yield one id.
                        if (!vmids.contains(id))
                            vmids.add(id);
                    }
                }
            }
        }

        // Get a list of all the registered VMs and hosts...
        List registeredVMs = inventoryService.getVirtualMachines(vmids, false);
        // Hosts of the registered VMs are grouped by server too, so a server with hosts but no VMs
        // still gets a list.
        List hostVMs = inventoryService.getCurrentHosts(registeredVMs, false);

        // Sort the VSphereEntities by the ids of the servers that are managing them...
        for (int i = 0; i < registeredVMs.size(); ++i) {
            VSphereEntity vse = (VSphereEntity)registeredVMs.get(i);
            if (entitiesByServerId.containsKey(vse.getServerId())) {
                // the server already has a list entry, so add it
                List list = (List)entitiesByServerId.get(vse.getServerId());
                list.add(vse);
            } else {
                // create the new list for this vSphere server and add it to its map entry
                List list = new ArrayList();
                list.add(vse);
                entitiesByServerId.put(vse.getServerId(), list);
            }
        }

        for (int i = 0; i < hostVMs.size(); ++i) {
            VSphereEntity vse = (VSphereEntity)hostVMs.get(i);
            if (entitiesByServerId.containsKey(vse.getServerId())) {
                // the server already has a list entry, so add it
                List list = (List)entitiesByServerId.get(vse.getServerId());
                list.add(vse);
            } else {
                // create the new list for this vSphere server and add it to its map entry
                List list = new ArrayList();
                list.add(vse);
                entitiesByServerId.put(vse.getServerId(), list);
            }
        }

        for (int i = 0; i < monitoredObjects.size(); i++) {
            try {

                // look for this monitor in our already initialized monitor map
                MonitoredObject monitoredObject = (MonitoredObject)monitoredObjects.get(i);

                // The per-object log context is set before anything else, so a failure for one
                // server is logged under its name. The finally block clears it even when a cast or
                // call throws.
                MDC.clear();
                MDC.put("name", monitoredObject.getName());

                // Get the list of monitored entities on this server and store it on the monitored object
                VsphereMonitorObject VsphereMonitorObject =
                        (VsphereMonitorObject)monitoredObject;
                // This is null when no licensed VM or host on this server was found.
                List monitoredEntities = (List)entitiesByServerId.get(monitoredObject.getId());
                VsphereMonitorObject.updateMonitoredEntities(monitoredEntities);

                // Start the regular monitor...
                Monitor monitor = getMonitorByID(monitoredObject.getId());
                if (monitor != null) {
                    // update the monitored object in the monitor
                    monitor.updateMonitoredObject(monitoredObject);
                    // A monitor runs only when its object is set to run and at least one licensed
                    // VM or host on that server was found. Otherwise it is stopped below.
                    if (monitoredObject.isMonitorSetToRun() && entitiesByServerId.containsKey(monitoredObject.getId())) {
                        if (monitor.isRunning()) {
                            // check to see if the monitor is healthy
                            if (!monitor.isHealthy()) {
                                // one or more jobs are not running, so destroy the monitor
                                logger.warn("Stopping monitor for vsphere server [{}] because one or more jobs are not running.  Attemtping to retry...",
                                        monitoredObject.getName(), new Throwable());
                                // Only a destroy is scheduled here. Once the destroyed event
                                // removes the monitor, a later update finds no monitor and re-adds
                                // it through addMonitor. That is the retry the log message refers
                                // to.
                                destroyMonitor(monitor);
                            }
                        } else {
                            startMonitor(monitor);
                        }
                    } else {
                        // Generally, the monitor is running or stopping.
                        // but it could have exceed max errors...
                        if (monitor.isRunning() || monitor.isStarting() || monitor.isErrored()) {
                            stopMonitor(monitor);
                        }
                    }
                } else if (entitiesByServerId.containsKey(monitoredObject.getId())) {
                    // the server has monitored entities but no monitor yet, so add one
                    addMonitor(monitoredObject);
                }
            } finally {
                MDC.clear();
            }
        }

        // For each existing monitor, verify its server is still in the monitoredObject list;
        // otherwise destroy the monitor.
        for (Iterator iterator = vSphereMonitorMap.values().iterator(); iterator.hasNext();) {
            Monitor monitor = (Monitor)iterator.next();

            // if monitor found, then flag it
            boolean monitorFound = false;
            for (int i = 0; i < monitoredObjects.size(); i++) {
                // Monitors are matched by numeric id value, not by object identity.
                if (monitor.getId().intValue() == ((MonitoredObject)monitoredObjects.get(i)).getId()) {
                    monitorFound = true;
                    break;
                }
            }

            // destroy the monitor since its server is no longer in the monitored object list
            if (!monitorFound) {
                destroyMonitor(monitor);
            }
        }
    }

    /**
     * Destroy a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void destroyMonitor(Integer id) {
        Monitor monitor = getMonitorByID(id);
        if (monitor != null) {
            destroyMonitor(monitor);
        }
    }

    /**
     * maxWaits is compared against elapsed milliseconds. The map is polled every 250 ms until the
     * destroyed event removes the monitor. For example, maxWaits 1000 allows about five polls
     * before false is returned. True means the monitor left the map, or was never there.
     */
    public boolean destroyMonitorAndWait(Integer id, int maxWaits) {
        destroyMonitor(id);
        Monitor monitor = getMonitorByID(id);
        long baseTime = System.currentTimeMillis();
        while (monitor != null) {
            try {
                if (System.currentTimeMillis() - baseTime <= maxWaits) {
                    Thread.sleep(250);
                    monitor = getMonitorByID(id);
                } else
                    return false;
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * Start a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void startMonitor(Integer id) {
        Monitor monitor = getMonitorByID(id);
        if (monitor != null) {
            startMonitor(monitor);
        }
    }

    /**
     * Stop a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void stopMonitor(Integer id) {
        Monitor monitor = getMonitorByID(id);
        if (monitor != null) {
            stopMonitor(monitor);
        }
    }

    /**
     * Return true if there are monitors.
     *
     * @return true if there are monitors.
     */
    public boolean containsMonitors() {
        return !vSphereMonitorMap.isEmpty();
    }

    /**
     * Return the monitor for the vsphere server with the given id.
     *
     * @param id the id of the vsphere server.
     * @return the Monitor.
     */
    public Monitor getMonitorByID(Integer id) {
        return (Monitor)vSphereMonitorMap.get(id);
    }

    /**
     * Return the vsphere monitors.
     *
     * @return the vsphere monitors.
     */
    public Monitor[] getMonitors() {
        Monitor[] monitors = new Monitor[vSphereMonitorMap.size()];
        vSphereMonitorMap.values().toArray(monitors);
        return monitors;
    }

    public Scheduler getQuartzScheduler() {
        return quartzScheduler;
    }

    public void setQuartzScheduler(Scheduler quartzScheduler) {
        this.quartzScheduler = quartzScheduler;
    }

    public void setMonitorFactory(MonitorFactory monitorFactory) {
        this.monitorFactory = monitorFactory;
    }

    /**
     * Handle a monitor events, note the monitor may have been destroyed.
     *
     * @param event the monitor event.
     */
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof VsphereMonitorEvent) {
            Monitor monitor = (Monitor)event.getSource();
            VsphereMonitorEvent vsphereMonitorEvent = (VsphereMonitorEvent)event;

            if (vsphereMonitorEvent.isInit()) {
                // init and created so it has not been destroyed
                Monitor vsphereMonitor = (Monitor)vSphereMonitorMap.put(monitor.getId(), monitor);
                // A second init for the same server id throws IllegalArgumentException. The new
                // monitor has still replaced the old one in the map by then.
                Assert.isNull(vsphereMonitor, "Internal error: created new monitor when one already in the map.");
            } else if (vsphereMonitorEvent.isDestroyed()) {
                // remove the vsphere monitor
                Monitor vsphereMonitor = (Monitor)vSphereMonitorMap.remove(monitor.getId());
                // Throws IllegalStateException when the destroyed event is for an id that is no
                // longer in the map.
                Assert.state(vsphereMonitor != null, "Internal error: destroyed a monitor that was not in the map.");
            } else if (vsphereMonitorEvent.isStarted()) {
                // update the monitor status
                monitor.getMonitoredObject().updateStatus(MonitorObjectStatus.STARTED);
            } else if (vsphereMonitorEvent.isStopped()) {
                // update the monitor status
                monitor.getMonitoredObject().updateStatus(MonitorObjectStatus.STOPPED);
            }
        }
    }

    /**
     * Returns a list of all monitored entities on all servers being managed
     *
     */
    public List getAllMonitoredEntities() {
        List monitoredEntities = new ArrayList();

        Monitor[] monitors = getMonitors();
        for (int i=0; i<monitors.length; ++i) {
            // Only VsphereMonitor instances contribute entities. Any other monitor type in the map
            // is skipped.
            if (monitors[i] instanceof VsphereMonitor) {
                monitoredEntities.addAll(((VsphereMonitorObject)((VsphereMonitor)monitors[i]).getMonitoredObject()).getMonitoredEntities());
            }
        }

        return monitoredEntities;
    }

    /**
     * Schedule a job to destroy the monitor. Note the monitor will not be destroyed until the job is executed.
     *
     * @param monitor the monitor.
     */
    private void destroyMonitor(Monitor monitor) {
        // Destroy skips the lock and the executing-job check, so it is scheduled even while
        // another lifecycle job runs.
        scheduleMonitorLifecycleJobNoWait(monitor, "destroy");
    }

    /**
     * Schedule a job to start the monitor.
     *
     * @param monitor the monitor.
     */
    private void startMonitor(Monitor monitor) {
        scheduleMonitorLifecycleJob(monitor, "start");
    }

    /**
     * Schedule a job to stop the monitor.
     *
     * @param monitor the monitor.
     */
    private void stopMonitor(Monitor monitor) {
        scheduleMonitorLifecycleJob(monitor, "stop");
    }

    /**
     * Schedule a monitor lifecycle job (start/stop/destroy) for the given monitor. Note, if the monitor
     * is currently locked then no job will be scheduled.
     *
     * @param monitor the monitor.
     * @param action  the action (start/stop/destroy) to perform on the monitor.
     */
    private void scheduleMonitorLifecycleJob(Monitor monitor, String action) {
        String jobName = VsphereMonitorLifecycleJob.getJobName(monitor);

        // try to lock the monitor, if we can't then some other thread is managing it.
        if (monitor.tryLock()) {
            try {
                // see if a lifecycle job for this monitor is currently executing...
                if (findCurrentlyExecutingJob(jobName) == null) {
                    // it's not running so schedule it
                    scheduleMonitorLifecycleJobNoWait(monitor, action);
                }
            } catch (Exception e) {
                // Scheduling failures are logged at debug only. The caller is not told the action
                // did not happen.
                logger.debug("Unable to schedule {} job for monitor [{}]", new Object[] {action, monitor.getName(), e});
            } finally {
                monitor.unlock();
            }
        }
    }

    /**
     * Schedule a monitor lifecycle (start/stop/destroy).
     *
     * @param monitor the monitor.
     * @param action  the action (start/stop/destroy) to perform on the monitor.
     */
    private void scheduleMonitorLifecycleJobNoWait(Monitor monitor, String action) {
        logger.trace("Scheduling {} job for monitor [{}]", action, monitor.getName());
        try {
            VsphereMonitorLifecycleJob.scheduleJob(getQuartzScheduler(), monitor, action);
        } catch (Exception e) {
            // A failed schedule is logged and swallowed, so destroy can leave the monitor in the
            // map.
            logger.debug("Unable to schedule {} job for monitor [{}]", new Object[] {action, monitor.getName(), e});
        }
    }

    /**
     * Find the job execution context for the job with the given job name.
     *
     * @param jobName the job name.
     * @return the job execution context for the job or null if the job was not found.
     * @throws SchedulerException on error.
     */
    private JobExecutionContext findCurrentlyExecutingJob(String jobName) throws SchedulerException {
        List executingJobs = getQuartzScheduler().getCurrentlyExecutingJobs();
        for (int i = 0; i < executingJobs.size(); i++) {
            JobExecutionContext context = (JobExecutionContext)executingJobs.get(i);
            // Running jobs are matched by job name only, which getJobName derives from the
            // monitor.
            if (jobName.equals(context.getJobDetail().getKey().getName())) {
                return context;
            }
        }

        // job not found
        return null;
    }

    /**
     * Add a new vSphere server to monitor, if it is not already monitored. If it is already monitored then ignore the
     * request.
     *
     * @param monitoredObject the monitored object.
     * @return true if the server was added, false otherwise.
     */
    private synchronized boolean addMonitor(MonitoredObject monitoredObject) {
        // never double registers
        if (!vSphereMonitorMap.containsKey(monitoredObject.getId())) {
            try {
                logger.trace("Adding vSphere Server {} to application", monitoredObject.getName());

                // createMonitor is expected to fire the init event that registers the monitor.
                // This method never puts it in the map itself.
                Monitor monitor = monitorFactory.createMonitor(monitoredObject);

                // initialize the monitor
                monitor.getMonitoredObject().updateStatus(MonitorObjectStatus.STOPPED);

                // An object not set to run gets a stopped monitor that sits in the map until a
                // later update or a manual start.
                if (monitoredObject.isMonitorSetToRun()) {
                    // if the monitor is active then start it
                    startMonitor(monitor);
                }

                return true;
            } catch (Exception e) {
                logger.error("Error adding vSphere Server", e);
                // it is possible that an exception occurred before the monitor event was fired and thus the monitor
                // was placed in the map. this exception does indicate we NEVER want the monitor in the map.
                vSphereMonitorMap.remove(monitoredObject.getId());
            }
        } else {
            logger.warn("Attempt to add vSphere Server {} when already registered", monitoredObject.getName());
        }

        return false;
    }

}
