/*
 * Keeps one metric collection task per monitored vSphere entity and hands due tasks to a thread
 * pool. setMonitoredEntities compares a full entity list with taskMap and stops tasks for entities
 * that are no longer eligible. For new entities it starts an EntityAdditionThread, which prepares
 * storage, builds a task from the performance manager's counters and refresh rate, and stores it;
 * build failures go into initFailureMap so the entity can be retried later. processCollectionTasks
 * queues each ready task on the executor, with an optional cap. taskMapMonitor guards the shared
 * maps and lists, entityAdditionLock keeps reconciliation and addition from overlapping, and
 * startup must run before setMonitoredEntities, which otherwise throws.
 */
package com.zaltadex.idc.vsphere.metrics;

import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetEvent;
import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetListener;
import com.zaltadex.idc.vsphere.metrics.dao.VSpherePerformanceManagerDao;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricCollectionProperties;
import com.zaltadex.idc.vsphere.metrics.domain.VSpherePerformanceCounterProperties;
import com.zaltadex.idc.vsphere.metrics.service.VSphereMetricCollectionService;
import com.zaltadex.idc.vsphere.metrics.service.VSphereMetricMappingService;
import com.zaltadex.ignite.common.utils.FailureRetryHelper;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.PerfMetricId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class VSphereMetricCollectionManager implements VSphereServerClockOffsetListener {
    
    private static final Logger LOGGER = LoggerFactory
        .getLogger(VSphereMetricCollectionManager.class);
    
    /**
     * Instance value set on a PerfMetricId when a counter's properties ask for device-level data,
     * so that every instance of the counter is requested.
     */
    private static final String ALL_INSTANCES = "*";
    
    /**
     * Instance value used for counters whose properties do not ask for device-level data.
     */
    private static final String NO_INSTANCES = "";
    
    private VSphereEntityMonitoringInitializer monitoringInitializer = null;
    
    private VSphereMetricMappingService metricMappingService = null;
    
    private VSpherePerformanceManagerDao perfMgrDao = null;
    
    private VSphereMetricCollectionService collectionService = null;
    
    private ThreadPoolTaskExecutor collectionTaskExecutor = null;
    
    /**
     * Shared across sorts; this works only because sorting happens inside taskMapMonitor and its
     * cache is cleared after each sort.
     */
    private TaskPriorityComparator taskPriorityComparator = 
        new TaskPriorityComparator();

    private VSphereServer server = null;
    
    /**
     * Volatile so that a shutdown on one thread is seen by processCollectionTasks and
     * setMonitoredEntities running on other threads.
     */
    private volatile boolean running = false;

    /**
     * Latest offset from handleClockOffset. It is passed into a task's collection properties only
     * when the task is built, so tasks built earlier keep the value they were given.
     */
    private long clockOffSetInMillis = 0;
    
    /**
     * Cap on the tasks queued in one processCollectionTasks pass; zero or less means there is no
     * cap.
     */
    private int maxTasksToQueue = 0;

    /**
     * Cached smallest enabled historic sampling period. Null means it has not been looked up yet;
     * shutdown sets it back to null.
     */
    private Integer minimumHistoricSamplingPeriod = null;
    
    /** 
     * This hashmap holds the collection of metric collection tasks
     * keyed by the id of the related vsphere entity.
     */
    private Map<Long, VSphereMetricCollectionTask> taskMap = 
        new HashMap<Long, VSphereMetricCollectionTask>();

    /**
     * Guards taskMap, initFailureMap, invisibleEntityList and tasksToRunList, which are read and
     * changed from the caller thread, the addition thread and the scheduling pass.
     */
    private Object taskMapMonitor = new Object();
    
    /**
     * Held by setMonitoredEntities while it reconciles and by EntityAdditionThread while it adds.
     * Both take it with tryLock, so an overlapping caller gives up instead of waiting.
     */
    private ReentrantLock entityAdditionLock = new ReentrantLock();

    /**
     * Scratch list reused by each processCollectionTasks pass and touched only under
     * taskMapMonitor.
     */
    private List<VSphereMetricCollectionTask> tasksToRunList = 
        new ArrayList<VSphereMetricCollectionTask>();

    /**
     * This map holds information about failures encountered during 
     * initialization of metric collection tasks related to certain vsphere 
     * entities.  It is used for holding failure information about entities
     * so that retries can be attempted.  Once the time associated with the
     * retries is met, the entity is reprocessed for possible addition to 
     * the taskMap for collection.  The map contains the entity id as
     * the map key and an instance of InitializationFailure as the 
     * map value.
     */
    private Map<Long, InitializationFailure> initFailureMap = 
        new TimeoutHashMap<Long, InitializationFailure>(3600000, 900000);
    
    /**
     * This list holds information about the entities that have not been added
     * to the taskMap for collection because they are not visible to the user.
     */
    private List<Long> invisibleEntityList = new ArrayList<Long>();
    
    public void setMonitoringInitializer(VSphereEntityMonitoringInitializer monitoringInitializer) {
        this.monitoringInitializer = monitoringInitializer;
    }
    
    public void setMetricMappingService(VSphereMetricMappingService metricMappingService) {
        this.metricMappingService = metricMappingService;
    }
    
    public void setPerformanceManagerDao(VSpherePerformanceManagerDao perfMgrDao) {
        this.perfMgrDao = perfMgrDao;
    }
    
    public void setCollectionService(VSphereMetricCollectionService collectionService) {
        this.collectionService = collectionService;
    }
    
    public void setCollectionTaskExecutor(ThreadPoolTaskExecutor collectionTaskExecutor) {
        this.collectionTaskExecutor = collectionTaskExecutor;
    }
    
    public void setMaximumTasksToQueue(int maxTasksToQueue) {
        this.maxTasksToQueue = maxTasksToQueue;
    }
    
    /**
     * Clears state left from an earlier run and starts both services before running is set. Until
     * then, setMonitoredEntities throws and processCollectionTasks returns at once. If a service's
     * startup throws, running stays false.
     */
    public void startup(VSphereServer server) throws Exception {
        
        this.server = server;
        
        this.clearCollectionTasks();
        metricMappingService.startup();
        collectionService.startup();        
        running = true;
    }
    
    public void shutdown() {
        
        // Cleared first so that passes starting from now on return early. The server and the
        // cached sampling period are then reset so the next startup looks them up again.
        running = false;
        this.server = null;
        this.minimumHistoricSamplingPeriod = null;
        
        this.clearCollectionTasks();
        collectionService.shutdown();
        metricMappingService.shutdown();
    }
    
    public void destroy() {
        this.shutdown();
    }
    
    private void clearCollectionTasks() {
        
        synchronized (taskMapMonitor) {
            taskMap.clear();
            this.initFailureMap.clear();
            this.invisibleEntityList.clear();
        }
    }
    
    public VSphereServerType getServerType() {
        return this.server != null ? this.server.getServerType() : null;
    }

    /**
     * Only vCenter servers are queried; every other server type gets null. Example: enabled
     * intervals of 300 and 1800 seconds give 300. If no interval is enabled, or the lookup throws,
     * 0 is cached and null is returned, and the lookup is not repeated until shutdown clears the
     * cache.
     */
    private Integer getMinimumHistoricalSamplingPeriod() {
        
        if (this.getServerType() == VSphereServerType.VCENTER) {
            
            if (this.minimumHistoricSamplingPeriod == null) {
                int minPeriod = 0;
                
                try {
                    PerfInterval[] historicIntervals = 
                        perfMgrDao.getHistoricIntervals();
    
                    if (historicIntervals != null) {
                        for (int i = 0; i < historicIntervals.length; i++) {
                            
                            if (historicIntervals[i].isEnabled()) {
                                int samplingPeriod = 
                                    historicIntervals[i].getSamplingPeriod();
                                
                                // A minPeriod of 0 means nothing has been found yet, so the first
                                // enabled interval always sets it.
                                if (minPeriod == 0 || samplingPeriod < minPeriod) {
                                    minPeriod = samplingPeriod;
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    /*
                     * Historical intervals are optional, so an error here
                     * is only logged at debug level.
                     */
                    
                    LOGGER.debug("Error retrieving minimum historical sampling period", e);
                    minPeriod = 0;
                }
                
                this.minimumHistoricSamplingPeriod = minPeriod;
            }
            
            return minimumHistoricSamplingPeriod > 0 ? minimumHistoricSamplingPeriod : null;
        }
        else {
            return null;
        }
    }
    
    private void removeEntities(List<Long> list) {
        
        // setMonitoredEntities calls this while already holding taskMapMonitor. Java monitors are
        // re-entrant, so this nested lock does not block. Ids with no task are skipped.
        synchronized (taskMapMonitor) {
            for (int i = 0; i < list.size(); i++) {
                Long taskId = list.get(i);
                VSphereMetricCollectionTask task = taskMap.get(taskId);

                if (task != null) {
                    VSphereEntity entity = task.getEntity();
                    
                    LOGGER.info("Stopping metric collection for VMware {} [{}]", 
                       entity.getEntityType(), entity.getName());
                    
                    taskMap.remove(taskId);
                }
            }
        }
    }
    
    /**
     * Copies the entities while holding the lock and returns a read-only snapshot, so later
     * changes to taskMap do not show up in the returned list.
     */
    public List<VSphereEntity> getMonitoredEntities() {
        
        List<VSphereEntity> list = new ArrayList<VSphereEntity>();
        
        synchronized (taskMapMonitor) {
            
            Iterator<VSphereMetricCollectionTask> iter = taskMap.values().iterator();
            
            while (iter.hasNext()) {
                VSphereMetricCollectionTask task = iter.next();
                list.add(task.getEntity());
            }
        }
        
        return Collections.unmodifiableList(list);
    }
    
    /**
     * The given list is treated as the complete set of entities to monitor. Tasks for entities
     * missing from it, or no longer eligible, are stopped, and new entities are added on a
     * separate thread.
     */
    public void setMonitoredEntities(List<VSphereEntity> list) {
        
        if (!running) {
            throw new IllegalStateException("vSphere Metric Collection Manager "
                + "has not been properly started");
        }
        
        Thread entityAdditionThread = null;
        
        // If an EntityAdditionThread from an earlier call still holds the lock, the whole call is
        // skipped. Nothing is recorded about the skipped entities, so a later call picks them up
        // again.
        if (!entityAdditionLock.tryLock()) {
            LOGGER.debug("Could not add monitored entities due to addition running "
                + "from prior invocation [re-entrant lock could not be obtained].");
            return;
        }
        
        try {
            List<VSphereEntity> entitiesToAdd = new ArrayList<VSphereEntity>();
            
            synchronized (taskMapMonitor) {
                
                // Starts as every id in taskMap. Ids matched by an eligible entity are removed
                // below, and any id left over is stopped. An entity that is unsupported, disabled
                // or invisible hits a continue before that removal, so an existing task for it is
                // dropped.
                List<Long> staleIdList = new ArrayList<Long>(taskMap.keySet());
                
                for (int i = 0; i < list.size(); i++) {
                    VSphereEntity entity = list.get(i);
                    Long entityId = entity.getId();
                    
                    if (!entity.getEntityType().supportsMetricMonitoring()) {
                        LOGGER.debug("Metric collection is not supported for entity type [{}]. "
                            + "Metrics will not be collected for [{}].", 
                            entity.getEntityType().getDescription(), entity.getName());
                        continue;
                    }
                    
                    if (!entity.isMonitoringEnabled()) {
                        continue;
                    }
                    
                    /*
                     * If the user does not have visibility into this entity, it is
                     * not added to the task map.  A warning is logged only once per
                     * entity to avoid needless clutter in the logs.  Once permissions
                     * are changed to allow viewing, the entity will then be added to
                     * the task map.
                     */
                    if (!entity.isVisible()) {
                       if (!invisibleEntityList.contains(entity.getId())) {
                           LOGGER.warn("Metric collection for {} [{}] will not run "
                              + "as this entity is not visible to the current user.",
                              entity.getEntityType(), entity.getName());
                           
                           invisibleEntityList.add(entity.getId());
                       }
                       continue;
                    }
                    
                    /*
                     * Remove the entity id from the invisibleEntityList if it exists 
                     * since it is now visible.
                     */
                    invisibleEntityList.remove(entity.getId());
                    
                    // An entity that failed to get a task is reconsidered only once its retry
                    // helper says the next attempt is due. The exception is a changed managed
                    // object id, which discards the failure record and lets the entity be added at
                    // once.
                    InitializationFailure initFailure = this.initFailureMap.get(entityId);

                    if (initFailure != null) {
                        
                        // Clear failure if identifier has changed
                        if (!initFailure.getManagedObjectId().equals(entity.getManagedObjectId())) {
                            LOGGER.info("Attempting to re-initialize metric collection for "
                                + "{} [{}]. Managed Object ID has changed.", 
                                entity.getEntityType(), entity.getName());
                            
                            initFailureMap.remove(entityId);
                        }
                        // Only retry if ready
                        else if (!initFailure.readyToRetry()) {
                            continue;
                        }
                    }
                    
                    // A task that keeps failing is rebuilt when the entity's managed object id
                    // changes: removing it here makes the containsKey check below queue the entity
                    // for addition again. A task that is not in failure retry mode keeps running
                    // even if the id has changed.
                    VSphereMetricCollectionTask task = this.taskMap.get(entityId);
                    
                    if (task != null && task.isInFailureRetryMode() &&
                            !task.getEntity().getManagedObjectId().equals(entity.getManagedObjectId())) {
                        LOGGER.info("Attempting to restart metric collection for "
                            + "{} [{}]. Managed Object ID has changed.", 
                            entity.getEntityType(), entity.getName());
                        
                        taskMap.remove(entityId);
                    }
                    
                    /*
                     * Task is still active.  Remove from the
                     * list of stale task ids so that it does not
                     * get removed from the list of tasks.
                     */
                    staleIdList.remove(entityId);
                    
                    // Entities that already have a task are left alone. The rest are handed to a
                    // new thread once the locks are released, because their initialization may be
                    // slow.
                    if (!taskMap.containsKey(entityId)) {
                        entitiesToAdd.add(entity);
                    }
                }
                
                /*
                 * Remove any ids which were not found as valid ids
                 * in the monitored entity list.
                 */
                if (!staleIdList.isEmpty()) {
                    this.removeEntities(staleIdList);
                }
            }
            
            if (!entitiesToAdd.isEmpty()) {
                entityAdditionThread = new EntityAdditionThread(entitiesToAdd);
            }
        }
        finally {
            entityAdditionLock.unlock();
        }
        
        // Started only after the unlock, because the thread itself must tryLock
        // entityAdditionLock. If another setMonitoredEntities call takes the lock first, the
        // thread adds nothing and those entities are tried again on a later call.
        if (entityAdditionThread != null) {
            entityAdditionThread.start();
        }
    }
    
    /**
     * Runs on the EntityAdditionThread without holding taskMapMonitor during the slow
     * initialization and task building. An initialization failure is only logged and is not
     * recorded in initFailureMap, so the entity is tried again on the next setMonitoredEntities
     * call. Failures while building the task are recorded by buildCollectionTask.
     */
    private void addEntity(VSphereEntity entity) {
        
        try {
            this.monitoringInitializer.initializeMetricCollectionForEntity(entity);
        } 
        catch (Exception e) {
            LOGGER.warn("Could not start monitoring on VMware {} [{}] due to initialization error: {}", 
                new Object[] {entity.getEntityType(), entity.getName(), e.getMessage(), e});
            return;
        }
        
        VSphereMetricCollectionTask task = this.buildCollectionTask(entity);
        
        if (task != null) {
            synchronized (taskMapMonitor) {
                // Checked again under the lock because taskMap may have changed while the task was
                // being built.
                if (!taskMap.containsKey(entity.getId())) {
                    
                    LOGGER.info("Starting metric collection for VMware {} [{}]", 
                        entity.getEntityType(), entity.getName());
                    
                    taskMap.put(entity.getId(), task);
                }
                else {
                    // Should never get here
                    VSphereEntity mappedEntity = taskMap.get(entity.getId()).getEntity();
                    LOGGER.debug("Attempt to add collection task for VMware {} [{}] "
                        + "when task already in map for {} [{} (id={})]", 
                        new Object[] {entity.getEntityType(), entity.getName(), 
                            mappedEntity.getEntityType(), mappedEntity.getName(), mappedEntity.getId()});
                }
            }
        }
    }

    /**
     * Returns a ready task, or null after recording or updating the entity's
     * InitializationFailure. Every path that yields no task, whether it throws or finds no data,
     * goes through the same failure recording and throttled logging at the end.
     */
    @SuppressWarnings("unchecked")
    private VSphereMetricCollectionTask buildCollectionTask(VSphereEntity entity) {
        
        VSphereMetricCollectionTask task = null;
        String taskCreationError = null;
        Exception taskCreationException = null;
        
        try {
            Map<String, VSpherePerformanceCounterProperties> counterPropsMap = 
                metricMappingService.getPerformanceCounterProperties(entity.getEntityType());
            
            // The minimum historic sampling period is passed along, or null when it is unknown or
            // the server is not a vCenter.
            Integer refreshRate = perfMgrDao.getRefreshRate(entity,
                this.getMinimumHistoricalSamplingPeriod());
            
            if (refreshRate != null) {
                
                /*
                 * Get the list of normal performance counters for the
                 * entity's refresh rate.
                 */
                PerfMetricId[] perfMetricIds = 
                    perfMgrDao.getPerformanceMetricIds(entity, refreshRate);
    
                if (perfMetricIds != null && perfMetricIds.length > 0) {
                    
                    // Keyed by counter id, so a counter returned several times, such as once per
                    // device instance, yields a single PerfMetricId.
                    Map<Integer, PerfMetricId> uniquePerfMetrics = new HashMap<Integer, PerfMetricId>(); 
                    
                    for (int i = 0; i < perfMetricIds.length; i++) {
                        Integer counterId = perfMetricIds[i].getCounterId();
                        
                        if (!uniquePerfMetrics.containsKey(counterId)) {
                            // Each counter id is mapped to a counter through the mapping service
                            // and then looked up in this entity type's properties. Counters
                            // without properties are dropped.
                            VSpherePerformanceCounterProperties counterProps = 
                                counterPropsMap.get(metricMappingService.getPerformanceCounter(counterId));
                            
                            /*
                             * Match only those performance counters that we actually map and monitor.
                             */
                            if (counterProps != null) {
                                /*
                                 * Create the PerfMetricId object based on
                                 * information about the counterId.
                                 */
                                PerfMetricId perfMetricId = new PerfMetricId();
                                perfMetricId.setCounterId(counterId);
                                
                                // Device-level counters request every instance through
                                // ALL_INSTANCES; all others use NO_INSTANCES.
                                if (counterProps.getCollectDeviceLevelData()) {
                                    perfMetricId.setInstance(ALL_INSTANCES);
                                }
                                else {
                                    perfMetricId.setInstance(NO_INSTANCES);
                                }
                                
                                uniquePerfMetrics.put(counterId, perfMetricId);
                            }
                        }
                    }
                    
                    if (!uniquePerfMetrics.isEmpty()) {
                        PerfMetricId[] metricIds = uniquePerfMetrics.values().toArray(
                            new PerfMetricId[uniquePerfMetrics.size()]);
                        
                        /*
                         * If refreshRate is less than 5 minutes, then 
                         * set the collection frequency to the server
                         * collection frequency.  Otherwise
                         * set the frequency to the same as the refresh
                         * rate for the metrics.
                         */
                        long collectionFreq;
                        
                        // The refresh rate is in seconds and the frequency in milliseconds.
                        // Example: a 20-second refresh rate uses the server collection frequency,
                        // so 60 gives 60000 ms, while a 1800-second rate gives 1800000 ms.
                        if (refreshRate < 300) {
                            collectionFreq = metricMappingService.getServerCollectionFrequency() * 1000L;
                        }
                        else {
                            collectionFreq = refreshRate * 1000;
                        }
                        
                        VSphereMetricCollectionProperties collectionProperties = 
                            new VSphereMetricCollectionProperties(entity, 
                                metricIds, 
                                collectionFreq,
                                refreshRate,
                                this.clockOffSetInMillis);
                        
                        task = new VSphereMetricCollectionTask(
                            this.collectionService, collectionProperties);
                    }
                    else {
                        taskCreationError = "No performance metrics were found for entity.";
                    }
                }
                else  {
                    taskCreationError = "Performance metrics could not be retrieved for this entity.";
                    
                    if (entity.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE) {
                        taskCreationError += " If this entity is a virtual machine, it may be powered off.";
                    }
                }
            }
            else {
                taskCreationError = "Performance counter sampling rate could not be determined for entity.";
            }
        }
        catch (Exception e) {
            taskCreationException = e;
            taskCreationError = e.toString();
            
            Throwable cause = e.getCause();
            
            if (cause != null) {
                taskCreationError += " [cause=" + cause + "]";
            }
        }
        
        if (task != null) {
            // Success removes any failure record, so retry timing starts fresh if the entity fails
            // again later.
            this.initFailureMap.remove(entity.getId());
            return task;
        }
        else {
            // The first failure creates a record holding the current managed object id. Later
            // failures only increment that record's count, so the id seen at the first failure is
            // the one setMonitoredEntities compares against.
            InitializationFailure initFailure = this.initFailureMap.get(entity.getId());
            
            if (initFailure == null) {
                initFailure = new InitializationFailure(entity.getId(), entity.getManagedObjectId());
                this.initFailureMap.put(entity.getId(), initFailure);
            }
            else {
                initFailure.incrementFailureCount();
            }
            
            // Only warn about initialization failure on the 1st and every 10th occurrence.
            int failureCount = initFailure.getFailureCount();
            String message = "Error creating metric collection task for " + 
                entity.getEntityType() + "[" + entity.getName() + "]: " +  taskCreationError + 
                " Ignite will re-attempt to create collection task periodically.";
            
            // Example: counts 1, 10 and 20 log at warn level, while counts 2 through 9 log at
            // debug level.
            if (failureCount == 1 || failureCount % 10 == 0) {
                if (taskCreationException != null) {
                    LOGGER.warn(message, taskCreationException);
                }
                else {
                    LOGGER.warn(message);
                }
            }
            else {
                if (taskCreationException != null) {
                    LOGGER.debug(message, taskCreationException);
                }
                else {
                    LOGGER.debug(message);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Picks every task that is ready at one timestamp and hands it to the executor, capped by
     * maxTasksToQueue when more tasks are ready than the cap allows. Tasks are queued while
     * taskMapMonitor is held, so entity changes wait until the pass ends.
     */
    public void processCollectionTasks() {
        
        if (!running) {
            return;
        }
        
        long currentTime = System.currentTimeMillis();
        
        synchronized (taskMapMonitor) {
            
            if (!tasksToRunList.isEmpty()) {
                tasksToRunList.clear();
            }
            
            Set<Entry<Long, VSphereMetricCollectionTask>> entrySet = 
                taskMap.entrySet();
            Iterator<Entry<Long, VSphereMetricCollectionTask>> iter = entrySet.iterator();
            
            while (iter.hasNext()) {
                VSphereMetricCollectionTask task = iter.next().getValue();
                
                // A queued or running task is never ready, so a task still waiting in the executor
                // is not queued twice.
                if (task.isReadyToRun(currentTime)) {
                    tasksToRunList.add(task);
                }
            }
            
            // Sorting and the cap apply only when more tasks are ready than maxTasksToQueue.
            // Example: with a cap of 50 and 80 ready tasks, the 50 with the earliest next run time
            // are queued and the other 30 wait for a later pass.
            boolean doSort = maxTasksToQueue > 0 && 
                tasksToRunList.size() > maxTasksToQueue;
            
            if (doSort) {
                // Sorts by next run time in ascending order, so the most overdue tasks go first.
                // The comparator cache is cleared afterwards so the next sort reads current times.
                Collections.sort(tasksToRunList, taskPriorityComparator);
                taskPriorityComparator.clear();
            }
            
            int queuedTaskCount = 0;
            
            for (int i = 0; i < tasksToRunList.size(); i++) {
                VSphereMetricCollectionTask task = tasksToRunList.get(i);
                
                try {
                    // queue is called before execute so the task has already left IDLE when a pool
                    // thread runs it. If execute throws, unqueue returns the task to IDLE so a
                    // later pass can try again.
                    task.queue();
                    collectionTaskExecutor.execute(task);
                    
                    // Only successful hand-offs count toward the cap, so a rejected task does not
                    // use up a slot.
                    queuedTaskCount += 1;
                }
                catch (Exception e) {
                    VSphereEntity entity = task.getEntity();
                    LOGGER.warn("Error adding VSphereMetricCollectionTask for "
                        + "{} [{}] to queue: {}", 
                        new Object[] {entity.getEntityType(), entity.getName(), e});

                    try {
                        task.unqueue();
                    }
                    catch (Exception e2) {
                        LOGGER.warn("Error removing VSphereMetricCollectionTask for "
                            + "{} [{}] from queue: {}", 
                            new Object[] {entity.getEntityType(), entity.getName(), e});                        
                    }
                }
                
                if (
                    doSort && 
                    queuedTaskCount >= maxTasksToQueue
                ) {
                    break;
                }
            }
            
            tasksToRunList.clear();
        }
    }

    /**
     * Affects only tasks built after this call, because the offset is handed to a task when it is
     * built.
     */
    @Override
    public void handleClockOffset(VSphereServerClockOffsetEvent event) {

        this.clockOffSetInMillis = event.getOffset();
    }

    /**
     * Adds the entities one by one on its own daemon thread, so slow initialization does not hold
     * up the caller and does not keep the JVM alive.
     */
    private class EntityAdditionThread extends Thread {

        private List<VSphereEntity> entityList = null;
        
        
        private EntityAdditionThread(List<VSphereEntity> entityList) {
            
            this.entityList = entityList;
            
            this.setName("VSphereMetricCollection-EntityAdditionThread");
            this.setDaemon(true);
        }
        
        
        @Override
        public void run() {
            
            // If the lock is held, for example by a setMonitoredEntities call made in the
            // meantime, the thread exits without adding anything.
            if (entityAdditionLock.tryLock()) {
                
                try {
                    MDC.clear();
                    // Tags this thread's log lines with the server name. MDC values belong to the
                    // current thread, so they are cleared again in the finally block.
                    MDC.put("name", server.getName());
                    
                    for (int i = 0; i < this.entityList.size(); i++) {
                        
                        VSphereEntity entity = this.entityList.get(i);
                        addEntity(entity);
                    }
                }
                catch (Exception e) {
                    /*
                     * This is mainly to just catch and log any errors/exceptions that may
                     * happen as there is some risk of the object this thread relies on to 
                     * be shutdown in the middle of the processing resulting in some 
                     * exceptions.
                     */
                    LOGGER.debug("Error in EntityAdditionThread.run()", e);
                }
                finally {
                    entityAdditionLock.unlock();
                    MDC.clear();
                }
            }
        }
    }
    
    /**
     * Orders tasks by next run time. Each task's time is read once per sort and cached by object
     * identity, so a value that changes during the sort cannot make the comparisons contradict
     * each other.
     */
    private class TaskPriorityComparator implements Comparator<VSphereMetricCollectionTask> {

        private IdentityHashMap<VSphereMetricCollectionTask, Long> idempotentValueMap = 
            new IdentityHashMap<VSphereMetricCollectionTask, Long>();
        
        @Override
        public int compare(VSphereMetricCollectionTask o1,
                VSphereMetricCollectionTask o2) {

            // Get the next run times for the tasks
            long nextRunTime1 = getIdempotentNextRunTime(o1);
            long nextRunTime2 = getIdempotentNextRunTime(o2);
            
            if (nextRunTime1 == nextRunTime2) {
                return 0;
            }
            else if (nextRunTime1 < nextRunTime2) {
                return -1;
            }
            else {
                return 1;
            }
        }

        private long getIdempotentNextRunTime(VSphereMetricCollectionTask task) {
            
            Long nextRunTime = this.idempotentValueMap.get(task);
            
            if (nextRunTime == null) {
                nextRunTime = Long.valueOf(task.getNextRunTime());
                this.idempotentValueMap.put(task, nextRunTime);
            }
            
            return nextRunTime.longValue();
        }

        // Drops the run times cached during a sort so the next sort sees current values.
        void clear() {
            this.idempotentValueMap.clear();
        }
    }
    
    /**
     * Holds the managed object id seen at the first failure, so setMonitoredEntities can tell when
     * the entity has been replaced. Its retry helper decides when the next attempt is due.
     */
    private class InitializationFailure {
        
        private Long entityId = null;
        
        private String managedObjectId = null;
        
        private FailureRetryHelper retryHelper = null;
        
        
        InitializationFailure(Long entityId, String managedObjectId) {
            
            this.entityId = entityId;
            this.managedObjectId = managedObjectId;
            
            // Uses the same retry arguments as VSphereMetricCollectionTask.handleRunError.
            retryHelper = new FailureRetryHelper(
                System.currentTimeMillis(), 
                60,
                5,
                720,
                15,
                Integer.MAX_VALUE,
                60);
        }
        
        Long getEntityId() {
            return this.entityId;
        }
        
        String getManagedObjectId() {
            return this.managedObjectId;
        }
        
        void incrementFailureCount() {
            retryHelper.incrementFailureCount();
        }
        
        boolean readyToRetry() {
            return retryHelper.shouldRetry();
        }
        
        int getFailureCount() {
            return retryHelper.getFailureCount();
        }
    }
}
