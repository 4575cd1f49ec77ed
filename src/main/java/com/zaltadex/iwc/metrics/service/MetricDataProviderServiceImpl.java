/*
 * Combines metric catalogues, alarm levels, latest values and time-series data for a monitored
 * database from two sources: a database-level provider and a provider for the virtual machine and
 * host that the database runs on. The setters must be called before any query, because the
 * injected services are dereferenced without null checks. Most methods ask the database provider
 * first and then, when the database has a virtual machine id, add virtual machine results and then
 * host results. Alarm methods keep whichever level is more severe and skip the later layers once
 * CRITICAL is reached. Data queries route on the instance's metric source, and for virtual metrics
 * they stitch one result together across the database's residency timeline.
 */
package com.zaltadex.iwc.metrics.service;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.TrendDataUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricDataProviderService;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.metrics.domain.IntraCategoryMetricComparator;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricCategoryComparator;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.utils.MetricCategoryUtils;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricDataProviderService;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.zaltadex.iwc.waittime.meter.MeterGroupManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link MetricDataProviderService} implementation. Delegates metrics from underlying
 * metric data provider services (database, vSphere) into one comprehensive metrics service
 * for {@link com.zaltadex.iwc.database.MonitoredDatabase MonitoredDatabase}s that are linked to
 * underlying data providers.
 */
public class MetricDataProviderServiceImpl implements MetricDataProviderService {

    /**
     * Logger bound to the runtime class, so a subclass logs under its own name; the alarm and
     * latest-value paths log their intermediate levels at trace level.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Database-level source of categories, instances, alarm levels, data and baselines; most
     * queries consult it before the virtual machine provider.
     */
    private DatabaseMetricDataProviderService databaseMetricDataProvider;

    /**
     * Source of virtual machine and host metrics; its isValidHash and getEntityTypeForHash also
     * decide whether a hash is routed here or to the database provider.
     */
    private VSphereMetricDataProviderService vSphereMetricDataProvider;

    /**
     * Supplies residency timelines used to stitch data across moves, and the host a virtual
     * machine was on at a given time for the dashboard overload that takes endTime.
     */
    private VSphereResidencyService residencyService;

    /**
     * Supplies device maps for device-level categories and alarms, and the current host id used by
     * the alarm methods.
     */
    private VSphereInventoryService vSphereInventoryService;

    /**
     * Only getDatabaseMeterGroup reads this field.
     */
    private MeterGroupManager meterGroupManager;

    /**
     * Orders the category set in getMetricCategories; because a TreeSet treats comparator-equal
     * entries as one, this comparator also decides which categories count as duplicates.
     */
    private MetricCategoryComparator categoryComparator = new MetricCategoryComparator();

    /**
     * Applied only when a caller asks for ordered instance lists.
     */
    private IntraCategoryMetricComparator metricComparator = new IntraCategoryMetricComparator();

    /**
     * Sets the database metric data provider.
     * 
     * @param databaseMetricDataProvider the {@link DatabaseMetricDataProviderService}
     */
    public void setDatabaseMetricDataProvider(
            DatabaseMetricDataProviderService databaseMetricDataProvider) {
        this.databaseMetricDataProvider = databaseMetricDataProvider;
    }

    /**
     * Sets the VMWare metric data provider.
     * 
     * @param vSphereMetricDataProvider the {@link VSphereMetricDataProviderService}
     */
    public void setVsphereMetricDataProvider(
            VSphereMetricDataProviderService vSphereMetricDataProvider) {
        this.vSphereMetricDataProvider = vSphereMetricDataProvider;
    }

    /**
     * Sets the VMWare inventory service.
     * 
     * @param vSphereInventoryService the {@link VSphereInventoryService}
     */
    public void setVsphereInventoryService(VSphereInventoryService vSphereInventoryService) {
        this.vSphereInventoryService = vSphereInventoryService;
    }

    /**
     * Sets the VMWare residency service.
     * 
     * @param residencyService the {@link VSphereResidencyService}
     */
    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }
    
    /**
     * Sets the service that manages meter groups for the databases.
     * @param meterGroupManager the {@link MeterGroupManager}
     */
    public void setMeterGroupManager(MeterGroupManager meterGroupManager) {
        this.meterGroupManager = meterGroupManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getMetricCategories(MonitoredDatabase database) {
        // The TreeSet sorts the result and merges a category reported by both providers into one
        // entry, so the returned array has no comparator-equal duplicates.
        Set<String> categories = new TreeSet<String>(categoryComparator);

        // Database level metrics
        List<String> databaseMetricCategories =
                databaseMetricDataProvider.getMetricCategories(database);
        // Database categories are always included, whether or not a virtual machine is linked.
        categories.addAll(databaseMetricCategories);

        // Virtual categories are considered only for a database linked to a virtual machine, so an
        // unlinked database yields database categories alone.
        if (database.isLinkedToVirtualMachine()) {

            // Virtual machine level metrics
            List<String> categoriesCached = vSphereMetricDataProvider.getMetricCategories();
            for (int i = 0; i < categoriesCached.size(); i++) {
                String category = categoriesCached.get(i);
                // A device-level category is kept only if the virtual machine has at least one
                // device of the matching type; entity-level categories skip this check and go
                // straight to the add below.
                if (MetricCategoryUtils.isDeviceLevelCategory(category)) {
                    VSphereDeviceType deviceType =
                            MetricCategoryUtils.getDeviceTypeForCategory(category);
                    // A device-level category that maps to no device type is dropped rather than
                    // shown with no devices behind it.
                    if (deviceType == null) {
                        // No device type for this category
                        continue;
                    }

                    Long vmId = database.getVirtualMachineId();
                    // The device map is fetched again for each device-level category, and it is
                    // keyed by device type, so the lookup below selects just the devices for this
                    // category.
                    Map<VSphereDeviceType, List<VSphereDevice>> deviceMap =
                            vSphereInventoryService.getDevicesForEntity(vmId,
                                VSphereEntityType.VIRTUAL_MACHINE);
                    List<VSphereDevice> devices = deviceMap.get(deviceType);
                    // A missing key and an empty list are treated alike; for example, a disk
                    // category on a virtual machine that reports no disks is left out.
                    if (devices == null || devices.isEmpty()) {
                        continue;
                    }
                } else {
                    // Don't care if category is real with entity-level categories
                }

                categories.add(category);
            }
        }

        // Returns the categories in comparator order, or a zero-length array if neither provider
        // reports any.
        return categories.toArray(new String[categories.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getMetricProperties(MonitoredDatabase database) {
        // Delegates with ordered false, so the result keeps provider order: database first, then
        // virtual machine, then host.
        return getMetricProperties(database, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getMetricProperties(MonitoredDatabase database, boolean ordered) {
        // Database level metrics
        List<MetricInstance> results = databaseMetricDataProvider.getMetricInstances(database);

        // Virtual machine and host level metrics
        // Note: Don't use residency or device specific metrics
        Long vmId = database.getVirtualMachineId();
        // Virtual machine instances are appended only when a virtual machine id exists, and host
        // instances additionally need a current host id; residency and device-specific instances
        // are never added here.
        if (vmId != null) {
            // The list returned by the database provider is extended in place, so it has to
            // support addAll.
            results.addAll(vSphereMetricDataProvider.getMetricInstances(vmId,
                VSphereEntityType.VIRTUAL_MACHINE));

            Long hostId = database.getVirtualMachineCurrentHostId();
            if (hostId != null) {
                results.addAll(vSphereMetricDataProvider.getMetricInstances(hostId,
                        VSphereEntityType.HOST));
            }  
        }
        
        // Collections.sort is stable and runs over the merged list, so instances from all three
        // sources can interleave according to metricComparator.
        if (ordered) {
            Collections. sort(results, metricComparator);
        }
        return results.toArray(new MetricInstance[results.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getMetricProperties(MonitoredDatabase database, String category) {
        // Delegates with ordered false; the category filter is applied by each provider
        // separately.
        return getMetricProperties(database, category, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getMetricProperties(MonitoredDatabase database, String category,
            boolean ordered) {
        // Database level metrics
        List<MetricInstance> results =
                databaseMetricDataProvider.getMetricInstances(database, category);

        // Virtual machine and host level metrics
        // Note: Don't use residency or device specific metrics
        Long vmId = database.getVirtualMachineId();
        // The same category string is passed to the database, virtual machine and host providers,
        // so each filters its own instances.
        if (vmId != null) {
            results.addAll(vSphereMetricDataProvider.getMetricInstances(vmId, category,
                VSphereEntityType.VIRTUAL_MACHINE));

            Long hostId = database.getVirtualMachineCurrentHostId();
            if (hostId != null) {
                results.addAll(vSphereMetricDataProvider.getMetricInstances(hostId, category,
                    VSphereEntityType.HOST));
            }
        }

        if (ordered) {
            Collections. sort(results, metricComparator);
        }
        return results.toArray(new MetricInstance[results.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getResourcesMetricProperties(MonitoredDatabase database) {
        // A fresh list is used here, and virtual machine and host resources come before database
        // resources, which is the reverse of the order in getMetricProperties.
        List<MetricInstance> results = new ArrayList<MetricInstance>();

        // Virtual machine and host level attributes
        Long vmId = database.getVirtualMachineId();
        if (vmId != null) {
            // The host id may be null and is passed on unchanged; the virtual provider receives
            // the virtual machine and host ids together in one call.
            Long hostId = database.getVirtualMachineCurrentHostId();
            results.addAll(vSphereMetricDataProvider.getResourcesMetricInstances(vmId, hostId));
        }

        // Database level resources
        results.addAll(databaseMetricDataProvider.getResourceMetricInstances(database));

        return results.toArray(new MetricInstance[results.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getDashboardMetricProperties(MonitoredDatabase database,
            IgniteProduct productMode) {

        // The immutable empty list is the fallback, so a database without a virtual machine id in
        // a non-PERFORMANCE mode returns a zero-length array.
        List<MetricInstance> results = Collections.emptyList();
        // PERFORMANCE mode shows database dashboard metrics only; any other mode, including a null
        // productMode, shows virtual machine and host metrics only.
        if (IgniteProduct.PERFORMANCE == productMode) {

            // Database level attributes
            results = databaseMetricDataProvider.getDashboardMetricInstances(database);
        } else {

            // Virtual machine and host level attributes
            Long vmId = database.getVirtualMachineId();
            if (vmId != null) {
                // Uses the host the database currently reports; the overload that takes endTime
                // resolves the host from residency instead.
                Long hostId = database.getVirtualMachineCurrentHostId();
                results =
                        vSphereMetricDataProvider.getDashboardMetricInstances(vmId, hostId);
            }
        }

        return results.toArray(new MetricInstance[results.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance[] getDashboardMetricProperties(MonitoredDatabase database,
            IgniteProduct productMode, long endTime) {

        // Same split by product mode as the overload without endTime; only the choice of host
        // differs.
        List<MetricInstance> results = Collections.emptyList();
        if (IgniteProduct.PERFORMANCE == productMode) {

            // Database level attributes
            results = databaseMetricDataProvider.getDashboardMetricInstances(database);
        } else {

            // Virtual machine and host level attributes
            Long vmId = database.getVirtualMachineId();
            if (vmId != null) {
                // The host is taken from the residency timeline at endTime, so a dashboard for a
                // past moment reflects the host the virtual machine was on at that moment.
                Long hostId = residencyService.getHostAtSpecifiedTime(vmId, endTime);
                // The host passed on is the one found for the end time; the current host from the
                // database stands in when no residency covers that time.
                if (hostId == null) {
                    hostId = database.getVirtualMachineCurrentHostId();
                }
                results =
                        vSphereMetricDataProvider.getDashboardMetricInstances(vmId, hostId);
            }
        }

        return results.toArray(new MetricInstance[results.size()]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance getMetricPropertiesByHash(MonitoredDatabase database, Long vmHostId,
        Long hash) {
        // The hash alone picks the provider; on the virtual branch the caller's vmHostId is used
        // as given, whether it names a virtual machine or a host, and the database argument is not
        // used.
        MetricInstance result = null;

        // Determine if VM/Host metric or Database metric
        if (vSphereMetricDataProvider.isValidHash(hash)) {

            // VM or Host
            result = vSphereMetricDataProvider.getMetricInstanceByHash(vmHostId, hash);
        } else {

            // Database metric
            result = databaseMetricDataProvider.getMetricInstanceByHash(database, hash);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance getMetricPropertiesByHash(MonitoredDatabase database, Long hash) {
        // Unlike the overload that takes vmHostId, this one derives the entity id from the
        // database according to the entity type the hash belongs to.
        MetricInstance result = null;

        // Determine if VM/Host metric or Database metric
        VSphereEntityType entityType = vSphereMetricDataProvider.getEntityTypeForHash(hash);
        // A null entity type marks the hash as a database metric.
        if (entityType != null) {

            // VM or Host
            Long entityId = null;
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                entityId = database.getVirtualMachineId();
            } else if (entityType == VSphereEntityType.HOST) {
                entityId = database.getVirtualMachineCurrentHostId();
            }

            // A virtual hash whose entity id cannot be resolved, for example a HOST metric when no
            // current host is recorded, returns null rather than falling back to the database
            // provider.
            if (entityId != null) {
                result = vSphereMetricDataProvider.getMetricInstanceByHash(entityId, hash);
            }

        } else {

            // Database metric
            result = databaseMetricDataProvider.getMetricInstanceByHash(database, hash);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricInstance getDefaultMetricPropertiesByHash(MonitoredDatabase database, Long hash) {
        // Default properties are looked up by hash alone on the virtual side, with no virtual
        // machine or host id, while the database side still receives the database.
        MetricInstance result = null;

        // Determine if VM/Host metric or Database metric
        if (vSphereMetricDataProvider.isValidHash(hash)) {

            // VM or Host
            result = vSphereMetricDataProvider.getDefaultMetricPropertiesByHash(hash);
        } else {

            // Database metric
            result = databaseMetricDataProvider.getDefaultMetricInstanceByHash(database, hash);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database,
            IgniteProduct productMode) {
        // Includes dashboard metrics in the severity check.
        return getMetricAlarmLevel(database, false, productMode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmLevel getMetricAlarmLevelExcludingDashboard(MonitoredDatabase database,
            IgniteProduct productMode) {
        // Excludes metrics shown on the dashboard for the given product mode.
        return getMetricAlarmLevel(database, true, productMode);
    }

    /**
     * Finds the most severe alarm level for all metrics for this database.
     * <p/>
     * 
     * Optionally excludes metrics that are visible on the specified productMode dashboard.
     * Alarm severities of metrics for databases that aren't running (and not in demo mode)
     * are unknown.
     * 
     * @param database the database to analyze
     * @param dashboardMetricsExcluded true if only metrics not visible on dashboard should be
     *        considered
     * @param productMode the Ignite product mode used to determine whether
     *        contributions from dashboard metrics should be included/excluded
     * @return the most severe alarm level
     */
    private AlarmLevel getMetricAlarmLevel(MonitoredDatabase database,
            boolean dashboardMetricsExcluded, IgniteProduct productMode) {

        // The arguments go in an Object array because this logger's trace overloads take at most
        // two separate arguments.
        logger.trace("getMetricAlarmLevel databaseId={}, excludeDashboard={}, productMode={}",
          new Object[] {database.getId(), dashboardMetricsExcluded, productMode});
        
        // Together with the demo-mode flag, this gates the whole calculation.
        boolean isRunning = database.getMonitorStatus() == MonitorStatus.RUNNING;
        boolean isDemoMode = database.getRepository().isDemoMode();

        logger.trace("isRunning={}, isDemoMode={}", isRunning, isDemoMode);

        // A database that is neither running nor in demo mode reports UNKNOWN before any provider
        // is called.
        if (!isRunning && !isDemoMode) {
            return AlarmLevel.UNKNOWN;
        }

        // showP and showV decide whether the database layer and the virtual layers contribute at
        // all.
        boolean showP = AlarmLevel.showPerformanceAlarm(productMode, database);
        boolean showV = AlarmLevel.showVirtualizationAlarm(productMode, database);
        logger.trace("showP: {}", showP);
        logger.trace("showV: {}", showV);

        // This default stands when neither layer contributes, that is when showP and showV are
        // both false.
        AlarmLevel alarmLevel = AlarmLevel.getDefaultAlarmLevel(database);

        if (showP) {
            
            // Dashboard exclusion applies to database alarms only in PERFORMANCE mode; in any
            // other mode a caller asking to exclude the dashboard still gets the full database
            // level.
            if (dashboardMetricsExcluded && productMode == IgniteProduct.PERFORMANCE) {
                // The database level replaces the default outright rather than being compared with
                // it.
                alarmLevel = databaseMetricDataProvider
                    .getMetricAlarmLevelExcludingDashboard(database);
            } else {
            
                // Database level alarms
                alarmLevel = databaseMetricDataProvider.getMetricAlarmLevel(database);
            }
            logger.trace("dbAlarmLevel  : {}", alarmLevel);
        }

        // Early out if critical
        if (showV && (alarmLevel != AlarmLevel.CRITICAL) && database.isLinkedToVirtualMachine()) {

            // VM level alarms
            Long vmId = database.getVirtualMachineId();
            if (vmId != null) {
                // One device map, fetched for the virtual machine, is passed to both the virtual
                // machine query and the host query below.
                Map<VSphereDeviceType, List<VSphereDevice>> deviceMapForEntity =
                        getDeviceMapForEntity(vmId, VSphereEntityType.VIRTUAL_MACHINE);
                AlarmLevel vmAlarmLevel;
                // This mirrors the database branch: dashboard exclusion applies to virtual alarms
                // only in VIRTUALIZATION mode.
                if (dashboardMetricsExcluded && productMode == IgniteProduct.VIRTUALIZATION) {
                    vmAlarmLevel =
                            vSphereMetricDataProvider
                                    .getMetricAlarmLevelExcludingDashboard(database, vmId,
                                            deviceMapForEntity,
                                            VSphereEntityType.VIRTUAL_MACHINE);
                } else {
                    vmAlarmLevel =
                            vSphereMetricDataProvider.getMetricAlarmLevel(database, vmId,
                                    deviceMapForEntity, VSphereEntityType.VIRTUAL_MACHINE);
                }
                logger.trace("vmAlarmLevel  : {}", vmAlarmLevel);

                // The more severe level is kept; for example, a database level of NORMAL and a
                // virtual machine level of CRITICAL gives CRITICAL, and the host query below is
                // then skipped.
                if (vmAlarmLevel.isMoreSevere(alarmLevel)) {
                    alarmLevel = vmAlarmLevel;
                }

                if (alarmLevel != AlarmLevel.CRITICAL) {

                    // Host level alarms
                    Long hostId = getCurrentHostId(vmId);
                    // With no current host, host alarms are skipped and the level found so far is
                    // returned.
                    if (hostId != null) {
                        AlarmLevel hostAlarmLevel;
                        if (dashboardMetricsExcluded && productMode == IgniteProduct.VIRTUALIZATION) {
                            hostAlarmLevel = vSphereMetricDataProvider
                                    .getMetricAlarmLevelExcludingDashboard(database, hostId,
                                            deviceMapForEntity, VSphereEntityType.HOST);
                        } else {
                            hostAlarmLevel = vSphereMetricDataProvider.getMetricAlarmLevel(
                                    database, hostId, deviceMapForEntity, VSphereEntityType.HOST);
                        }
                        logger.trace("hostAlarmLevel: {}", hostAlarmLevel);
    
                        if (hostAlarmLevel.isMoreSevere(alarmLevel)) {
                            alarmLevel = hostAlarmLevel;
                        }
                    }
                }
            }
        }

        logger.trace("alarmLevel    : {}", alarmLevel);
        // The result is the most severe level seen across the consulted layers, or the default
        // level when no layer was consulted.
        return alarmLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, String category,
            IgniteProduct productMode, long startTime, long endTime) {

        // Default alarm level
        AlarmLevel alarmLevel = AlarmLevel.getDefaultAlarmLevel(database);

        // Database level alarms
        if (AlarmLevel.showPerformanceAlarm(productMode, database)) {
            // The database level for the category and time range replaces the default outright.
            alarmLevel =
                    databaseMetricDataProvider.getMetricAlarmLevel(database, category, startTime,
                            endTime);
        }

        // Early out if critical
        if (alarmLevel != AlarmLevel.CRITICAL
            && AlarmLevel.showVirtualizationAlarm(productMode, database)
            && database.isLinkedToVirtualMachine()) {
            // Virtual machine and host levels are folded into their own variable, starting at
            // NORMAL, and merged with the database level only at the end.
            AlarmLevel vAlarmLevel = AlarmLevel.NORMAL;

            // VM level alarms
            Long vmId = database.getVirtualMachineId();
            if (vmId != null) {
                Map<VSphereDeviceType, List<VSphereDevice>> deviceMapForEntity =
                        getDeviceMapForEntity(vmId, VSphereEntityType.VIRTUAL_MACHINE);

                // The virtual machine query is limited to the same category and time range as the
                // database query.
                vAlarmLevel =
                        vSphereMetricDataProvider.getMetricAlarmLevel(database, vmId,
                                deviceMapForEntity, VSphereEntityType.VIRTUAL_MACHINE, category,
                                startTime, endTime);
                logger.trace("vmAlarmLevel  : {}", vAlarmLevel);

                // Early out if critical
                if (vAlarmLevel != AlarmLevel.CRITICAL) {

                    // Host level alarms
                    Long hostId = getCurrentHostId(vmId);
                    // The host is the current one from inventory, not the host at startTime or
                    // endTime, even though the query covers a time range.
                    if (hostId != null) {
                        AlarmLevel hAlarmLevel =
                                vSphereMetricDataProvider.getMetricAlarmLevel(database, hostId,
                                        deviceMapForEntity, VSphereEntityType.HOST, category,
                                        startTime, endTime);
                        logger.trace("hostAlarmLevel: {}", hAlarmLevel);

                        // Host severity is compared with the virtual machine level only; the
                        // database level joins in the merge below.
                        if (hAlarmLevel.isMoreSevere(vAlarmLevel)) {
                            vAlarmLevel = hAlarmLevel;
                        }
                    }
                }
            }

            // The combined virtual level replaces the database level only if it is more severe;
            // for example, a database NORMAL and a host CRITICAL gives CRITICAL.
            if (vAlarmLevel.isMoreSevere(alarmLevel)) {
                alarmLevel = vAlarmLevel;
            }
        }

        return alarmLevel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, String category,
            IgniteProduct productMode) {

        logger.trace("getMetricAlarmLevel databaseId={}, category={}, productMode={}",
          new Object[] {database.getId(), category, productMode});
        
        // Same running or demo-mode gate as the private getMetricAlarmLevel, so an idle non-demo
        // database gives UNKNOWN.
        boolean isRunning = database.getMonitorStatus() == MonitorStatus.RUNNING;
        boolean isDemoMode = database.getRepository().isDemoMode();
        
        logger.trace("isRunning={}, isDemoMode={}", isRunning, isDemoMode);
        
        if (!isRunning && !isDemoMode) {
            return AlarmLevel.UNKNOWN;
        }

        boolean showP = AlarmLevel.showPerformanceAlarm(productMode, database);
        boolean showV = AlarmLevel.showVirtualizationAlarm(productMode, database);
        logger.trace("showP: {}", showP);
        logger.trace("showV: {}", showV);

        // Default alarm level
        AlarmLevel alarmLevel = AlarmLevel.getDefaultAlarmLevel(database);

        // Database level alarms
        if (showP) {
            // No dashboard exclusion is offered here; the category alone narrows the database
            // query.
            alarmLevel = databaseMetricDataProvider.getMetricAlarmLevel(database, category);
            logger.trace("dbAlarmLevel  : {}", alarmLevel);
        }

        // Early out if critical
        if (showV && (alarmLevel != AlarmLevel.CRITICAL) && database.isLinkedToVirtualMachine()) {
            // As in the time-range overload, virtual levels are combined separately, and the host
            // is skipped only when the virtual machine itself is CRITICAL.
            AlarmLevel vAlarmLevel = AlarmLevel.NORMAL;

            // VM level alarms
            Long vmId = database.getVirtualMachineId();
            if (vmId != null) {
                Map<VSphereDeviceType, List<VSphereDevice>> deviceMapForEntity =
                        getDeviceMapForEntity(vmId, VSphereEntityType.VIRTUAL_MACHINE);

                vAlarmLevel =
                        vSphereMetricDataProvider.getMetricAlarmLevel(database, vmId,
                                deviceMapForEntity, VSphereEntityType.VIRTUAL_MACHINE, category);
                // Logged before the host merge, so the trace shows the virtual machine level on
                // its own.
                logger.trace("vmAlarmLevel  : {}", vAlarmLevel);

                // Early out if critical
                if (vAlarmLevel != AlarmLevel.CRITICAL) {

                    // Host level alarms
                    Long hostId = getCurrentHostId(vmId);
                    if (hostId != null) {
                        AlarmLevel hAlarmLevel =
                                vSphereMetricDataProvider.getMetricAlarmLevel(database, hostId,
                                        deviceMapForEntity, VSphereEntityType.HOST, category);
                        logger.trace("hostAlarmLevel: {}", hAlarmLevel);

                        if (hAlarmLevel.isMoreSevere(vAlarmLevel)) {
                            vAlarmLevel = hAlarmLevel;
                        }
                    }
                }
            }

            // Only a strictly more severe virtual level changes the result.
            if (vAlarmLevel.isMoreSevere(alarmLevel)) {
                alarmLevel = vAlarmLevel;
            }
        }

        logger.trace("alarmLevel    : {}", alarmLevel);
        return alarmLevel;
    }

    /**
     * Gets a map of {@link VSphereDevice} for the specified entity (vm or host). The map is keyed
     * by {@link VSphereDeviceType}.
     * 
     * @param entityId the entity id
     * @param entityType the entity type
     * @return the {@literal Map<VSphereDeviceType,List<VSphereDevice>>}
     */
    private Map<VSphereDeviceType, List<VSphereDevice>> getDeviceMapForEntity(Long entityId,
            VSphereEntityType entityType) {
        // All device-aware alarm queries obtain their device map through this method.
        return vSphereInventoryService.getDevicesForEntity(entityId, entityType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricName metricName,
            MetricSource metricSource, long startTime, long endTime, boolean fetchLatest) {
        // Passes a null resolution; the full overload computes one from the time range for virtual
        // metrics and forwards null for database metrics.
        return getMetricDataResult(database, metricName, metricSource, null, startTime, endTime,
            fetchLatest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance instance,
            long startTime, long endTime, boolean fetchLatest) {
        // Null device id and null resolution; a device-level virtual instance therefore fails with
        // IllegalArgumentException in the full overload.
        return getMetricDataResult(database, instance, null, null, startTime, endTime,
            fetchLatest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance instance,
            Long deviceId, long startTime, long endTime, boolean fetchLatest) {

        // Null resolution, so for virtual metrics it is derived from startTime and endTime.
        return getMetricDataResult(database, instance, deviceId, null, startTime, endTime,
            fetchLatest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase dataBase,
            MetricInstance metricInstance, MetricResolution resolution, long startTime, long endTime,
            boolean fetchLatest) {
        // No device id, so only entity-level virtual metrics or database metrics succeed through
        // this path.
        return getMetricDataResult(dataBase, metricInstance, null, resolution, startTime, endTime,
            fetchLatest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricName metricName,
            MetricSource metricSource, MetricResolution resolution, long startTime, long endTime,
            boolean fetchLatest) {

        // Determine metric instance
        MetricInstance metricInstance = null;

        // Metric source decides which provider resolves the name; any source other than VSPHERE is
        // treated as a database metric.
        if (metricSource == MetricSource.VSPHERE) {
            VSphereEntityType type = vSphereMetricDataProvider.getEntityTypeForHash(metricName
                    .getHash());
            Long entityId = null;
            // The entity type of the name's hash picks whether the virtual machine id or the
            // current host id is used.
            if (type == VSphereEntityType.VIRTUAL_MACHINE) {
                entityId = database.getVirtualMachineId();
            } else if (type == VSphereEntityType.HOST) {
                entityId = database.getVirtualMachineCurrentHostId();
            }
            // An unresolved entity id, for example on a database with no linked virtual machine,
            // leaves the instance null and leads to the exception below.
            if (entityId != null) {
                metricInstance = vSphereMetricDataProvider.getMetricInstanceByName(entityId,
                    metricName);
            }
        } else {
            metricInstance = databaseMetricDataProvider.getMetricInstanceByName(database, metricName);
        }

        MetricDataResult result = null;
        if (metricInstance != null) {
            // Continues with a null device id, so a device-level virtual metric requested by name
            // is rejected in the full overload.
            result = getMetricDataResult(database, metricInstance, null, resolution, startTime,
                endTime, fetchLatest);
        } else {
            // A name that resolves to no instance is an error here, unlike the instance-based
            // overloads, which return an empty result.
            throw new IllegalStateException("No metric instance found [database="
                    + database.getName() + ", metricName=" + metricName + "]");
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance instance,
            Long deviceId, MetricResolution resolution, long startTime, long endTime,
            boolean fetchLatest) {

        // A null instance skips all providers and falls through to the empty placeholder result at
        // the end.
        MetricDataResult dataResult = null;

        if (instance != null) {
            if (instance.getMetricSource() == MetricSource.VSPHERE) {
                logger.debug("Metric source is vsphere");
                // Instances whose source is VSPHERE must be VSphereMetricInstance objects,
                // otherwise this cast throws ClassCastException.
                VSphereMetricInstance vSphereMetric = (VSphereMetricInstance) instance;

                // Device-level metrics need a device id before any residency lookup is made.
                if (vSphereMetric.isDeviceLevelMetric() && deviceId == null) {
                    throw new IllegalArgumentException("A device ID must be supplied for metric ["
                            + vSphereMetric.getDisplayName() + "]");
                }

                // VMWare
                // The data is collected across the residency timeline of the database. The
                // metric instance is taken from the most recent residency.

                Integer databaseId = database.getId().intValue();

                // Virtual machine residencies of the database within the range; the last entry is
                // treated as the most recent, so the list is expected to run from oldest to
                // newest.
                List<Residency> vmResidency = residencyService
                        .getDatabaseResidencyTimeline(databaseId, startTime, endTime)
                        .getVirtualMachineResidencies();
                Long vmId = database.getVirtualMachineId();
                // With no residency in the range, dataResult stays null and the caller gets the
                // empty placeholder result.
                if (!vmResidency.isEmpty()) {


                    // The latest residency decides which entity's instance is used when the data
                    // result is created.
                    Residency recentResidency = vmResidency.get(vmResidency.size() - 1);
                    // The virtual machine branch stitches the residencies directly; the host
                    // branch first expands each virtual machine residency into its host
                    // residencies.
                    if (vSphereMetric.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE) {

                        //VM metric

                        if (vmId != null && vmId.equals(recentResidency.getId())) {

                            // Don't need to change instance entity id, we're updated
                        } else {

                            // Find metric instance for same metric associated with latest residency VM
                            vSphereMetric = (VSphereMetricInstance) vSphereMetricDataProvider
                                    .getMetricInstanceByHash(recentResidency.getId(),
                                        instance.getHash());
                        }


                        // The first residency creates the result with its id, name and time
                        // bounds; each later residency appends its span to the same result and is
                        // always marked discontinuous, so every virtual machine change breaks the
                        // series.
                        for (Residency residency : vmResidency) {
                            if (dataResult == null) {
                                // Determine metric data resolution
                                if (resolution == null) {
                                    // Resolution is derived once from the whole requested range,
                                    // so every stitched segment shares it.
                                    resolution =
                                            TrendDataUtils.determineMetricResolution(startTime, endTime);
                                }

                                dataResult =
                                        vSphereMetricDataProvider.getMetricDataResult(residency.getId(),
                                            residency.getName(), vSphereMetric, resolution,
                                            residency.getStartTime(), residency.getEndTime());
                            } else {
                                // The metric instance is not passed again here; the appended data
                                // is added to the result created by the first call.
                                vSphereMetricDataProvider.addMetricData(dataResult, residency.getId(),
                                    residency.getName(), residency.getStartTime(), residency.getEndTime(),
                                    true);
                            }


                        }


                    } else {

                        // Host

                        Long recentVmId = recentResidency.getId();

                        // The host is looked up only within the span of the most recent virtual
                        // machine residency, so the last host seen there decides which host's
                        // instance is used.
                        List<Residency> hostResidencies = residencyService
                                .getVirtualMachineResidencyTimeline(recentVmId,
                                    recentResidency.getStartTime(), recentResidency.getEndTime())
                                .getHostResidencies();

                        if (!hostResidencies.isEmpty()) {

                            Residency recentHostResidency = hostResidencies.get(hostResidencies.size()-1);

                            // If the latest host differs from the instance's entity, the instance
                            // is swapped for the same metric hash on that host.
                            Long hostId =  recentHostResidency.getId();

                            // Is it the same host?
                            if (hostId != null && !hostId.equals(instance.getEntityId())) {

                                // Find metric instance for same metric but associated with latest residency Host
                                vSphereMetric = (VSphereMetricInstance) vSphereMetricDataProvider
                                        .getMetricInstanceByHash(hostId, instance.getHash());
                            }
                        }	

                        // Holds the host of the previous segment so that a change of host can be
                        // detected across the nested loops.
                        Long lastResidencyId = null;

                        // Each virtual machine residency is expanded into its host residencies,
                        // which together form one host timeline walked in order.
                        for (Residency residency : vmResidency) {
                            hostResidencies = residencyService.getVirtualMachineResidencyTimeline(
                                        residency.getId(), residency.getStartTime(), residency.getEndTime())
                                    .getHostResidencies();

                            for (Residency hostResidencyItem : hostResidencies) {
                                if (dataResult == null) {
                                    // Determine metric data resolution
                                    if (resolution == null) {
                                        resolution =
                                                TrendDataUtils.determineMetricResolution(startTime, endTime);
                                    }


                                    // Host data, unlike virtual machine data, is requested with
                                    // the caller's device id, so device-level host metrics are
                                    // resolved per segment.
                                    dataResult =
                                            vSphereMetricDataProvider.getMetricDataResult(hostResidencyItem.getId(),
                                                hostResidencyItem.getName(), deviceId, vSphereMetric,
                                                resolution, hostResidencyItem.getStartTime(),
                                                hostResidencyItem.getEndTime());

                                    lastResidencyId = hostResidencyItem.getId();

                                } else {

                                    // A segment is discontinuous only when its host differs from
                                    // the previous one; for example, hosts A, A, B give false for
                                    // the second A and true for B, even when the two A segments
                                    // come from different virtual machine residencies.
                                    boolean discontinuity = !hostResidencyItem.getId().equals(lastResidencyId);


                                    vSphereMetricDataProvider.addMetricData(dataResult,
                                        hostResidencyItem.getId(), hostResidencyItem.getName(), deviceId,
                                        hostResidencyItem.getStartTime(), hostResidencyItem.getEndTime(),
                                        discontinuity);

                                    // Updated after every segment, so each comparison is with the
                                    // segment immediately before it.
                                    lastResidencyId = hostResidencyItem.getId();
                                }	
                            }
                        }
                    }
                }

            } else {
                // Database
                dataResult =
                        databaseMetricDataProvider.getMetricDataResult(database, instance,
                            resolution, startTime, endTime, fetchLatest);
            }
        }

        // If no data result exists, create an empty one
        if (dataResult == null) {
            // The placeholder carries the requested range and resolution; the instance, and the
            // resolution too, may be null here.
            dataResult = new MetricDataResult(instance, resolution, startTime, endTime);

            // Add an empty series
            dataResult.addSeries("");
        }

        // Never null: either a provider's result, a stitched virtual result or the placeholder.
        return dataResult;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricBaselineDataSet getMetricBaselineDataResult(MonitoredDatabase database,
            MetricInstance metricInstance, MetricResolution resolution, long startTime, long endTime) {
        // Baselines come only from the database provider; virtual instances are forwarded to it
        // unchanged.
        return databaseMetricDataProvider.getMetricBaselineDataResult(database, metricInstance,
                resolution, startTime, endTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MetricDataPoint getLatestValue(MonitoredDatabase database, MetricName metricName,
            MetricSource metricSource, boolean ignoreChecks) {
        MetricDataPoint dataPoint = null;
        MetricInstance instance = null;
        // Running or demo mode is required for any value to be fetched; otherwise null is
        // returned.
        boolean isRunning = database.getMonitorStatus() == MonitorStatus.RUNNING;
        boolean isDemoMode = database.getRepository().isDemoMode();
        boolean isLinkedToVm = database.isLinkedToVirtualMachine();

        if (isRunning || isDemoMode) {
            if (metricSource == MetricSource.VSPHERE) {
                // A VSPHERE request for a database without a linked virtual machine returns null
                // without querying anything.
                if (isLinkedToVm) {
                    VSphereEntityType type =
                            vSphereMetricDataProvider.getEntityTypeForHash(metricName.getHash());
                    Long entityId = null;
                    // The entity type of the name's hash chooses between the virtual machine id
                    // and the current host id.
                    if (type == VSphereEntityType.VIRTUAL_MACHINE) {
                        entityId = database.getVirtualMachineId();
                    } else if (type == VSphereEntityType.HOST) {
                        entityId = database.getVirtualMachineCurrentHostId();
                    }
                    if (entityId != null) {
                        instance  =
                                vSphereMetricDataProvider.getMetricInstanceByName(entityId, metricName);
                        if (instance != null) {

                            // VMWare metric
                            Long metricId = ((VSphereMetricInstance) instance).getMetricId();
                            // Fetched by entity id and the instance's metric id; the remaining
                            // three arguments are passed as null.
                            dataPoint =
                                    vSphereMetricDataProvider.getLatestValue(entityId, metricId, null,
                                        null, null);
                        }
                    }
                }
            } else {
                // Database metric
                Integer databaseId = database.getId().intValue();

                // Database metrics are resolved by name against this database and fetched by its
                // integer id.
                instance = databaseMetricDataProvider.getMetricInstanceByName(database, metricName);
                if (instance != null) {
                    dataPoint = databaseMetricDataProvider.getLatestValue(databaseId, instance.getMetricId());
                }
            }

            // Validate metric data point if not ignoring checks
            if (!ignoreChecks && dataPoint != null && instance != null) {
                // The single point is wrapped in a throwaway result with zero start and end times
                // so that isStale can judge it against the current time.
                MetricDataResult dataResult = new MetricDataResult(instance, 0L, 0L);
                // The series is named after the database, and that single point is its only data.
                int seriesIndex = dataResult.addSeries(database.getName());
                dataResult.addDataPoint(seriesIndex, dataPoint);
                boolean isStale = dataResult.isStale(System.currentTimeMillis());

                logger.trace("metricInstance.isEnabled: {}", instance.isEnabled());
                logger.trace("{} isStale(System.currentTimeMillis()): {}",
                        dataResult.getName(), isStale);

                // Disabled or stale points are dropped unless the repository is in demo mode; for
                // example, a stale point on a running, non-demo database gives null, while the
                // same point in demo mode is returned.
                if ((!instance.isEnabled() || isStale) && !isDemoMode) {
                    dataPoint = null;
                }
            }
        }

        // Null when the gate fails, no instance or point is found, or the checks reject the point.
        return dataPoint;
    }

        
    @Override
	public DatabaseMeterGroup getDatabaseMeterGroup(int databaseId) {
    	// Delegates to the meter group manager; the metric providers play no part here.
    	return meterGroupManager.getDatabaseMeterGroup(databaseId);
    }

    /**
     * Convenience method to find the host ID associated with the specified virtual machine.
     * 
     * @param vmId the virtual machine ID
     * @return the host ID
     */
    private Long getCurrentHostId(Long vmId) {

        // Only the CURRENT host id for the VM is retrieved.
        Long hostId =  vSphereInventoryService.getCurrentHostId(vmId);

        // The alarm methods read the current host here, from the inventory service, whereas the
        // property and data methods read database.getVirtualMachineCurrentHostId().
        return hostId;
    }
}
