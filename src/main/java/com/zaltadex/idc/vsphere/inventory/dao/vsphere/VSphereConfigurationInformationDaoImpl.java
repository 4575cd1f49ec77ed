/*
 * Reads configuration details of vSphere virtual machines, hosts, clusters, datacenters,
 * datastores and networks through the vim25 managed-object API and turns them into display-ready
 * label/value parameters grouped by category. Most public methods bind the datasource, open a
 * connection, resolve the domain entity to its managed object through the inherited lookup, pass
 * it to a private retrieve helper, and close the connection in a finally block. The helpers read
 * each server property in its own try block, so a failed read only turns that value into "unknown"
 * or drops the entry. Failures in the public wrappers are logged at debug and rethrown through
 * buildDataAccessException. The inventory and per-datastore methods reuse the same helpers to
 * build lighter summaries for every host, virtual machine or datastore under an entity.
 */
package com.zaltadex.idc.vsphere.inventory.dao.vsphere;

import com.zaltadex.idc.vsphere.dao.AbstractVSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereConfigurationCategory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereDatacenterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereDatastoreConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereNetworkConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineLimitedConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachinePowerState;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ClusterComputeResourceSummary;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDpmConfigInfo;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterDrsFaults;
import com.vmware.vim25.ClusterDrsRecommendation;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.DpmBehavior;
import com.vmware.vim25.DrsBehavior;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostConfigSummary;
import com.vmware.vim25.HostCpuInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHardwareSummary;
import com.vmware.vim25.HostHyperThreadScheduleInfo;
import com.vmware.vim25.HostListSummary;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostSystemInfo;
import com.vmware.vim25.HostSystemPowerState;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NetworkSummary;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.SharesLevel;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSummary;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSummary;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualMachine;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public call obtains its own connection and closes it before returning, so no managed object
 * fetched in one call is carried into another; the logger, lookup and exception-building members
 * used throughout come from AbstractVSphereDao.
 */
public class VSphereConfigurationInformationDaoImpl extends AbstractVSphereDao implements VSphereConfigurationInformationDao {

    /**
     * Dispatches on the entity's reported type and casts it to the matching domain subclass, so
     * getEntityType must agree with the object's actual class or the cast fails with
     * ClassCastException. A type outside the six handled ones throws UnsupportedOperationException
     * directly, without the data-access wrapping that the type-specific methods apply.
     */
    @Override
    public VSphereEntityConfiguration getEntityConfiguration(VSphereDatasource datasource, VSphereEntity entity) {
        VSphereEntityType entityType = entity.getEntityType();

        if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
            return getVirtualMachineConfiguration(datasource, (VSphereVirtualMachine) entity);

        } else if (entityType == VSphereEntityType.HOST) {
            return getHostConfiguration(datasource, (VSphereHost) entity);

        } else if (entityType == VSphereEntityType.CLUSTER) {
            return getClusterConfiguration(datasource, (VSphereCluster) entity);

        } else if (entityType == VSphereEntityType.DATACENTER) {
            return getDatacenterConfiguration(datasource, (VSphereDatacenter) entity);

        } else if (entityType == VSphereEntityType.DATASTORE) {
            return getDatastoreConfiguration(datasource, (VSphereDatastore) entity);

        } else if (entityType == VSphereEntityType.NETWORK) {
            return getNetworkConfiguration(datasource, (VSphereNetwork) entity);
        }
        throw new UnsupportedOperationException("Configuration information for vSphere entity type [" + entityType + "] is not supported");
    }

    /**
     * Builds the full virtual machine parameter set and then, as a separate best-effort step,
     * records which host and cluster the machine currently runs on.
     */
    @Override
    public VSphereVirtualMachineConfiguration getVirtualMachineConfiguration(VSphereDatasource datasource, VSphereVirtualMachine machine) {

        VSphereConnection connection = null;
        
        try {
            // The datasource is bound on the inherited base before the connection is requested;
            // every wrapper that resolves an entity follows this same order.
            setDatasource(datasource);

            // If getConnection throws, connection stays null and the finally block still calls
            // closeConnection, passing it null.
            connection = datasource.getConnection();

            // The cast assumes the lookup for a virtual machine yields a VirtualMachine; a null
            // result becomes an IllegalStateException, which the outer catch wraps like any other
            // failure.
            VirtualMachine managedEntity = (VirtualMachine) getManagedEntity(machine, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Virtual Machine [" + machine.getName() + "]");
            }

            // The configuration object exists before any server read, so whatever the helper
            // manages to gather is kept even when many values end up unknown.
            VSphereVirtualMachineConfiguration configuration = new VSphereVirtualMachineConfiguration(machine);
            
            // Fills the general, CPU, memory and tools parameters; the helper swallows its own
            // read failures, so reaching the next step does not mean every value was found.
            retrieveVirtualMachineConfiguration(configuration, managedEntity);

            // The host and cluster lookup has its own catch, so a failure here is only logged and
            // the configuration gathered above is still returned.
            try {
                VirtualMachineRuntimeInfo runtime = null;
                try {
                    runtime = managedEntity.getRuntime();
                } catch (Exception e) {
                    // Ignore
                }
                if (runtime != null) {
                    // The runtime's host reference is resolved to a HostSystem through the
                    // reference-based lookup overload; when the reference is null, neither host
                    // nor cluster information is set.
                    ManagedObjectReference hmor = runtime.getHost();
                    if (hmor != null) {
                        HostSystem host = (HostSystem) getManagedEntity(null, hmor, connection);
                        if (host != null) {
                            // Stores the host's display name together with its managed object
                            // reference value, so callers get both a readable label and the
                            // server-side identifier.
                            configuration.setHostInformation(host.getName(), host.getMOR().getVal());
                        }
                        if (host != null) {
                            ManagedEntity hostParent = host.getParent();
                            // Cluster information is recorded only when the host's immediate
                            // parent is a cluster; the parent chain is not climbed further, so a
                            // host under any other kind of parent leaves the cluster fields unset.
                            if (hostParent instanceof ClusterComputeResource) {
                                ClusterComputeResource cluster = (ClusterComputeResource) hostParent;
                                if (cluster != null) {
                                    configuration.setClusterInformation(cluster.getName(), cluster.getMOR().getVal());
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The exception is passed to the logger as an extra argument, and execution falls
                // through to return the configuration built so far.
                logger.debug("Error retrieving container information for vSphere Virtual Machine [{}]: {}", machine.getName(), e);
            }

            return configuration;
            
        } catch (Exception e) {
            // Every failure, including the IllegalStateException for an unresolved entity, is
            // logged at debug and rethrown through buildDataAccessException, so callers receive
            // what that method builds rather than the raw cause.
            String errorMsg = "Error retrieving configuration information for vSphere Virtual Machine [" + machine.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            // Runs on success and on every failure path, including a return from inside the try.
            closeConnection(connection);
        }
    }

    /**
     * Same connect, resolve, fill and close pattern as the virtual machine method, but for a
     * single host.
     */
    @Override
    public VSphereHostConfiguration getHostConfiguration(VSphereDatasource datasource, VSphereHost host) {

        VSphereConnection connection = null;

        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            HostSystem managedEntity = (HostSystem) getManagedEntity(host, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Host [" + host.getName() + "]");
            }

            VSphereHostConfiguration configuration = new VSphereHostConfiguration(host);
            
            // The datasource's server type is passed on because only a vCenter connection makes
            // the helper look up the host's datacenter.
            retrieveHostConfiguration(configuration, managedEntity, datasource.getServer().getServerType());

            return configuration;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving configuration information for vSphere Host [" + host.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Resolves a cluster and fills its general, resource, DRS and HA parameters; anything escaping
     * the helper is wrapped like in the other wrappers.
     */
    @Override
    public VSphereClusterConfiguration getClusterConfiguration(VSphereDatasource datasource, VSphereCluster cluster) {

        VSphereConnection connection = null;

        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            ClusterComputeResource managedEntity = (ClusterComputeResource) getManagedEntity(cluster, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Cluster [" + cluster.getName() + "]");
            }

            VSphereClusterConfiguration configuration = new VSphereClusterConfiguration(cluster);

            retrieveClusterConfiguration(configuration, managedEntity);

            return configuration;

        } catch (Exception e) {
            String errorMsg = "Error retrieving configuration information for vSphere Cluster [" + cluster.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * The datacenter parameter set is only its name plus counts of datastores and networks.
     */
    @Override
    public VSphereDatacenterConfiguration getDatacenterConfiguration(VSphereDatasource datasource, VSphereDatacenter datacenter) {
        
        VSphereConnection connection = null;

        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            Datacenter managedEntity = (Datacenter) getManagedEntity(datacenter, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Datacenter [" + datacenter.getName() + "]");
            }

            VSphereDatacenterConfiguration configuration = new VSphereDatacenterConfiguration(datacenter);
            
            retrieveDatacenterConfiguration(configuration, managedEntity);

            return configuration;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving configuration information for vSphere Datacenter [" + datacenter.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Resolves a datastore and fills its name, type, host and VM counts, status, space figures
     * and, for VMFS, its device names.
     */
    @Override
    public VSphereDatastoreConfiguration getDatastoreConfiguration(VSphereDatasource datasource, VSphereDatastore datastore) {

        VSphereConnection connection = null;
        
        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            Datastore managedEntity = (Datastore) getManagedEntity(datastore, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Datastore [" + datastore.getName() + "]");
            }
            
            VSphereDatastoreConfiguration configuration = new VSphereDatastoreConfiguration(datastore);
            retrieveDatastoreConfiguration(configuration, managedEntity);
            
            return configuration;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving configuration information for vSphere Datastore [" + datastore.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Resolves a network and fills its name, status, accessibility, optional IP pool and host and
     * VM counts.
     */
    @Override
    public VSphereNetworkConfiguration getNetworkConfiguration(VSphereDatasource datasource, VSphereNetwork network) {

        VSphereConnection connection = null;
        
        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            Network managedEntity = (Network) getManagedEntity(network, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Network [" + network.getName() + "]");
            }
            
            VSphereNetworkConfiguration configuration = new VSphereNetworkConfiguration(network);
            retrieveNetworkConfiguration(configuration, managedEntity);
            
            return configuration;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving configuration information for vSphere Network [" + network.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Unlike the other public methods this one never throws and never binds the datasource: a
     * missing entity, a read failure, a null runtime or power state, or any state other than the
     * three mapped ones all end at the UNKNOWN return after the finally block has closed the
     * connection.
     */
    @Override
    public VSphereVirtualMachinePowerState getVirtualMachinePowerState(VSphereDatasource datasource, VSphereVirtualMachine machine) {
        VSphereConnection connection = null;

        try {
            connection = datasource.getConnection();

            VirtualMachine managedEntity = (VirtualMachine) getManagedEntity(machine, connection);
            if (managedEntity == null) {
                String warning = "Could not create ManagedEntity for vSphere Virtual Machine [{}]";
                logger.debug(warning, machine.getName());

            } else {
                VirtualMachineRuntimeInfo runtime = managedEntity.getRuntime();
                if (runtime != null) {
                    VirtualMachinePowerState mopps = runtime.getPowerState();
                    if (mopps != null) {
                        // Returning from inside the try still runs the finally block, so the
                        // connection is closed on every exit path.
                        if (mopps == VirtualMachinePowerState.poweredOff) {
                            return VSphereVirtualMachinePowerState.OFF;
                        } else if (mopps == VirtualMachinePowerState.poweredOn) {
                            return VSphereVirtualMachinePowerState.ON;
                        } else if (mopps == VirtualMachinePowerState.suspended) {
                            return VSphereVirtualMachinePowerState.SUSPENDED;
                        }
                    }
                }
            }

        } catch (Exception e) {
            String warning = "Error retrieving power state for vSphere Virtual Machine [{}]";
            logger.debug(warning, machine.getName(), e);

        } finally {
            closeConnection(connection);
        }
        return VSphereVirtualMachinePowerState.UNKNOWN;
    }

    // -------------------------------------------------------------------------
    // Helper methods for retrieving managed entity configuration information
    // -------------------------------------------------------------------------

    private void retrieveVirtualMachineConfiguration(VSphereVirtualMachineConfiguration config, VirtualMachine vm) {
        
        // Fetches each vim25 property in its own try block before building any parameter, so a
        // failure reading, for example, the guest info only leaves guest-derived values null while
        // runtime and config values are still used. The hardware object and the config summary are
        // read only when their parent objects were obtained.
        GuestInfo guest = null;
        VirtualMachineRuntimeInfo runtime = null;
        VirtualMachineConfigInfo conf = null;
        VirtualHardware hardware = null;
        VirtualMachineSummary summary = null;
        VirtualMachineConfigSummary configSummary = null;

        try {
            guest = vm.getGuest();
        } catch (Exception e) {
            // ignore
        }
        try {
            runtime = vm.getRuntime();
        } catch (Exception e) {
            // ignore
        }
        try {
            conf = vm.getConfig();
        } catch (Exception e) {
            // ignore
        }
        if (conf != null) {
            try {
                hardware = conf.getHardware();
            } catch (Exception e) {
                // ignore
            }
        }
        try {
            summary = vm.getSummary();
        } catch (Exception e) {
            // ignore
        }
        if (summary != null) {
            try {
                configSummary = summary.getConfig();
            } catch (Exception e) {
                // ignore
            }
        }

        // Every display value starts null; a value still null or empty when the parameters are
        // added is shown as "unknown".
        String dnsName = null;
        String ipAddress = null;
        String guestOs = null;
        String state = null;
        String started = null;
        String notes = null;
        String virtualDisks = null;
        String virtualNetworkAdaptors = null;

        if (guest != null) {
            dnsName = guest.getHostName();
            guestOs = guest.getGuestFullName();

            // Collects addresses in insertion order without repeats: the primary guest address
            // first, then each NIC address that is non-empty and not already present.
            List<String> ipAddresses = new ArrayList<String>();
            String ipA = guest.getIpAddress();
            if (StringUtils.isNotEmpty(ipA)) {
                ipAddresses.add(ipA);
            }
            try {
                GuestNicInfo[] guestNicInfo = guest.getNet();
                if (guestNicInfo != null) {
                    for (int i = 0; i < guestNicInfo.length; i++) {
                        String[] ipAs = guestNicInfo[i].getIpAddress();
                        if (ipAs != null) {
                            for (int j = 0; j < ipAs.length; j++) {
                                String ipAd = ipAs[j];
                                if (StringUtils.isNotEmpty(ipAd) && !ipAddresses.contains(ipAd)) {
                                    ipAddresses.add(ipAd);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            if (!ipAddresses.isEmpty()) {
                ipAddress = ipAddresses.get(0);
                for (int i = 1; i < ipAddresses.size(); i++) {
                    ipAddress += ", " + ipAddresses.get(i);
                }
            }
        }

        // Power state text covers only the three known states; any other value leaves state null
        // and it is shown as unknown.
        if (runtime != null) {
            try {
                VirtualMachinePowerState mopps = runtime.getPowerState();
                if (mopps != null) {
                    if (mopps == VirtualMachinePowerState.poweredOff) {
                        state = "Powered Off";
                    } else if (mopps == VirtualMachinePowerState.poweredOn) {
                        state = "Powered On";
                    } else if (mopps == VirtualMachinePowerState.suspended) {
                        state = "Suspended";
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                // Boot time is rendered through Date.toString, so the text uses the JVM's default
                // time zone and that method's fixed English pattern rather than a locale format.
                Calendar bootTime = runtime.getBootTime();
                if (bootTime != null) {
                    Date d = new Date(bootTime.getTimeInMillis());
                    started = String.valueOf(d);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
        // Notes come from the config annotation and, unlike the other general values, are added
        // only when non-empty instead of appearing as "unknown".
        if (conf != null) {
            notes = conf.getAnnotation();
        }

        // Disk and adapter counts are numbers, so once the config summary exists these two strings
        // are never empty, even when a count is zero.
        if (configSummary != null) {
            virtualDisks = String.valueOf(configSummary.getNumVirtualDisks());
            virtualNetworkAdaptors = String.valueOf(configSummary.getNumEthernetCards());
        }

        // General parameters are added in a fixed order; each call passes the category, a display
        // label and the text value.
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", vm.getName());
        config.addParameter(VSphereConfigurationCategory.GENERAL, "DNS Name", StringUtils.isEmpty(dnsName) ? "unknown" : dnsName);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "IP Address(es)", StringUtils.isEmpty(ipAddress) ? "unknown" : ipAddress);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Guest OS", StringUtils.isEmpty(guestOs) ? "unknown" : guestOs);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "State", StringUtils.isEmpty(state) ? "unknown" : state);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Started", StringUtils.isEmpty(started) ? "unknown" : started);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Disks", StringUtils.isEmpty(virtualDisks) ? "unknown" : virtualDisks);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Network Adaptors", StringUtils.isEmpty(virtualNetworkAdaptors) ? "unknown" : virtualNetworkAdaptors);
        if (!StringUtils.isEmpty(notes)) {
            config.addParameter(VSphereConfigurationCategory.GENERAL, "Notes", notes);
        }



        String cpuCount = null;
        String cpuReservation = null;
        String cpuLimit = null;
        String cpuShares = null;

        // CPU values are derived only when the config info was read; the CPU count also needs the
        // hardware object, while the allocation block has its own catch.
        if (conf != null) {
            if (hardware != null) {
                cpuCount = hardware.getNumCPU() + " virtual CPUs";
            }
            try {
                ResourceAllocationInfo rai = conf.getCpuAllocation();
                if (rai != null) {
                    // Reservation is a nullable Long in MHz; null leaves the entry unknown.
                    Long l = rai.getReservation();
                    if (l != null) {
                        cpuReservation = l + " MHz";
                    }
                    l = rai.getLimit();
                    if (l != null) {
                        // A negative limit is shown as Unlimited; for example -1 gives "Unlimited"
                        // and 2000 gives "2000 MHz".
                        if (l < 0) {
                            cpuLimit = "Unlimited";
                        } else {
                            cpuLimit = l + " MHz";
                        }

                    }
                    // Shares text capitalises the level name and appends the share count, so level
                    // normal with 1000 shares becomes "Normal (1000)".
                    SharesInfo share = rai.getShares();
                    if (share != null) {
                        SharesLevel cShLvl = share.getLevel();
                        int shor = share.getShares();
                        if (cShLvl != null) {
                            String cshlevel = cShLvl.toString();
                            cpuShares = cshlevel.substring(0, 1).toUpperCase() +
                                        cshlevel.substring(1).toLowerCase() +
                                        " (" + shor + ")";
                        } else {
                            // Without a level only the bare share count is shown, for example
                            // "1500".
                            cpuShares = String.valueOf(shor);
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        config.addParameter(VSphereConfigurationCategory.CPU, "Count", StringUtils.isEmpty(cpuCount) ? "unknown" : cpuCount);
        config.addParameter(VSphereConfigurationCategory.CPU, "Reservation", StringUtils.isEmpty(cpuReservation) ? "unknown" : cpuReservation);
        config.addParameter(VSphereConfigurationCategory.CPU, "Limit", StringUtils.isEmpty(cpuLimit) ? "unknown" : cpuLimit);
        config.addParameter(VSphereConfigurationCategory.CPU, "Shares", StringUtils.isEmpty(cpuShares) ? "unknown" : cpuShares);


        String memoryConfigured = null;
        String memoryOverhead = null;
        String memoryReservation = null;
        String memoryLimit = null;
        String memoryShares = null;

        if (conf != null) {
            if (hardware != null) {
                // Configured memory is the hardware size already in megabytes; the " MB" suffix is
                // appended only when the parameter is added below, unlike reservation and limit,
                // which carry their unit here.
                memoryConfigured = String.valueOf(hardware.getMemoryMB());
            }
            if (runtime != null) {
                // Overhead is reported in bytes and divided by 1024*1024 with integer division, so
                // 157286400 bytes becomes "150" and anything under one megabyte becomes "0".
                Long l = runtime.getMemoryOverhead();
                if (l != null) {
                    memoryOverhead = String.valueOf(l / (1024 * 1024));
                }
            }
            try {
                ResourceAllocationInfo rai = conf.getMemoryAllocation();
                if (rai != null) {
                    Long l = rai.getReservation();
                    if (l != null) {
                        memoryReservation = l + " MB";
                    }
                    l = rai.getLimit();
                    if (l != null) {
                        // Same sign rule as the CPU limit: a negative value means Unlimited,
                        // otherwise the value is labelled in MB.
                        if (l < 0) {
                            memoryLimit = "Unlimited";
                        } else {
                            memoryLimit = l + " MB";
                        }
                    }
                    SharesInfo share = rai.getShares();
                    if (share != null) {
                        SharesLevel cShLvl = share.getLevel();
                        int shor = share.getShares();
                        if (cShLvl != null) {
                            String cshlevel = cShLvl.toString();
                            // Formatted exactly like the CPU shares, for example "High (2000)", or
                            // the bare count when no level is set.
                            memoryShares = cshlevel.substring(0, 1).toUpperCase() +
                                        cshlevel.substring(1).toLowerCase() +
                                        " (" + shor + ")";
                        } else {
                            memoryShares = String.valueOf(shor);
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Configured and Overhead get their unit here because the values computed above are bare
        // numbers; Reservation, Limit and Shares are already complete text.
        config.addParameter(VSphereConfigurationCategory.MEMORY, "Configured", StringUtils.isEmpty(memoryConfigured) ? "unknown" : memoryConfigured + " MB");
        config.addParameter(VSphereConfigurationCategory.MEMORY, "Overhead", StringUtils.isEmpty(memoryOverhead) ? "unknown" : memoryOverhead + " MB");
        config.addParameter(VSphereConfigurationCategory.MEMORY, "Reservation", StringUtils.isEmpty(memoryReservation) ? "unknown" : memoryReservation);
        config.addParameter(VSphereConfigurationCategory.MEMORY, "Limit", StringUtils.isEmpty(memoryLimit) ? "unknown" : memoryLimit);
        config.addParameter(VSphereConfigurationCategory.MEMORY, "Shares", StringUtils.isEmpty(memoryShares) ? "unknown" : memoryShares);



        // The two warning flags mark tools states that need attention and are passed with the
        // matching parameter; the version entry carries no flag.
        String toolsVersionStatus = null;
        boolean toolsInstallWarning = false;
        String toolsRunningStatus = null;
        boolean toolsRunningWarning = false;
        String toolsVersion = null;

        if (guest != null) {
            toolsVersion = guest.getToolsVersion();
            toolsVersionStatus = guest.getToolsVersionStatus();
            // Raw status codes are mapped to readable text; a code not listed passes through
            // unchanged and raises no warning.
            if (!StringUtils.isEmpty(toolsVersionStatus)) {
                if ("guestToolsCurrent".equals(toolsVersionStatus)) {
                    toolsVersionStatus = "Current";
                } else if ("guestToolsNeedUpgrade".equals(toolsVersionStatus)) {
                    toolsVersionStatus = "Out of date";
                } else if ("guestToolsNotInstalled".equals(toolsVersionStatus)) {
                    toolsVersionStatus = "Not installed";
                    toolsInstallWarning = true;
                } else if ("guestToolsUnmanaged".equals(toolsVersionStatus)) {
                    toolsVersionStatus = "Installed but not managed";
                    toolsInstallWarning = true;
                }
            }

            toolsRunningStatus = guest.getToolsRunningStatus();
            // Running status follows the same scheme: only the not-running state sets a warning,
            // and unlisted codes pass through as they are.
            if (!StringUtils.isEmpty(toolsRunningStatus)) {
                if ("guestToolsRunning".equals(toolsRunningStatus)) {
                    toolsRunningStatus = "Running";
                } else if ("guestToolsNotRunning".equals(toolsRunningStatus)) {
                    toolsRunningStatus = "Not running";
                    toolsRunningWarning = true;
                } else if ("guestToolsExecutingScripts".equals(toolsRunningStatus)) {
                    toolsRunningStatus = "Starting";
                }
            }
        }

        // The five-argument addParameter form carries the warning flag and a null description,
        // whereas the three-argument form used elsewhere omits both.
        config.addParameter(VSphereConfigurationCategory.VMWARE_TOOLS, "Version Status", StringUtils.isEmpty(toolsVersionStatus) ? "unknown" : toolsVersionStatus, toolsInstallWarning, null);
        config.addParameter(VSphereConfigurationCategory.VMWARE_TOOLS, "Running Status", StringUtils.isEmpty(toolsRunningStatus) ? "unknown" : toolsRunningStatus, toolsRunningWarning, null);
        config.addParameter(VSphereConfigurationCategory.VMWARE_TOOLS, "Version", StringUtils.isEmpty(toolsVersion) ? "unknown" : toolsVersion);
    }

    /**
     * Gathers host details into local strings, again reading each vim25 property in its own
     * guarded step, then adds general and resource parameters in a fixed order. The server type
     * decides whether the parent chain is walked to find the datacenter name.
     */
    private void retrieveHostConfiguration(VSphereHostConfiguration config, HostSystem host, VSphereServerType serverType) {
    
        String product = null;
        String manufacturer = null;
        String model = null;
        String state = null;
        String started = null;
        String alarmStatus = null;
        String vmotionEnabled = null;
        String cpu = null;
        String processorType = null;
        String processorSockets = null;
        String coresPerSocket = null;
        String logicalProcessors = null;
        String hyperthreading = null;
        String memory = null;
        String numVms = null;
        String poweredOnVms = null;
        String numNics = null;
        String lockdownMode = null;
        String datacenter = null;

        HostRuntimeInfo runtime = null;
        HostSystemInfo hostInfo = null;
        HostListSummary summary = null;
        HostCpuInfo cpuInfo = null;
        HostHardwareInfo hardwareInfo = null;
        HostHardwareSummary hardwareSummary = null;
        HostConfigInfo conf = null;

        try {
            runtime = host.getRuntime();
        } catch (Exception e) {
            // ignore
        }
        // Summary and hardware are fetched first because the hardware summary, system info and CPU
        // info hang off them; if a parent read fails, its children stay null and their values show
        // unknown.
        try {
            summary = host.getSummary();
            if (summary != null) {
                try {
                    hardwareSummary = summary.getHardware();
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            hardwareInfo = host.getHardware();
            if (hardwareInfo != null) {
                try {
                    hostInfo = hardwareInfo.getSystemInfo();
                } catch (Exception e) {
                    // ignore
                }
                try {
                    cpuInfo = hardwareInfo.getCpuInfo();
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
        try {
            conf = host.getConfig();
        } catch (Exception e) {
            // ignore
        }

        // The datacenter name is looked up only for a vCenter connection, by climbing parents
        // until the first Datacenter; if none is met the name stays null and the Datacenter entry
        // is left out rather than shown as unknown.
        if (serverType == VSphereServerType.VCENTER) {
            // Get datacenter information from vCenter
            try {
                ManagedEntity parent = host.getParent();
                while (parent != null) {
                    if (parent instanceof Datacenter) {
                        datacenter = parent.getName();
                        break;
                    }
                    parent = parent.getParent();
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (hostInfo != null) {
            manufacturer = hostInfo.getVendor();
            model = hostInfo.getModel();
        }

        // Host power state maps on, off and standby; any other value leaves the state unknown.
        if (runtime != null) {
            try {
                HostSystemPowerState hpsps = runtime.getPowerState();
                if (hpsps != null) {
                    if (hpsps == HostSystemPowerState.poweredOn) {
                        state = "On";
                    } else if (hpsps == HostSystemPowerState.poweredOff) {
                        state = "Off";
                    } else if (hpsps == HostSystemPowerState.standBy) {
                        state = "Standby";
                    }
                }
            } catch (Exception e) {
                // ignore
            }
            // Boot time is rendered with Date.toString, as for virtual machines, in the JVM's
            // default time zone.
            Calendar bootTime = runtime.getBootTime();
            if (bootTime != null) {
                Date d = new Date(bootTime.getTimeInMillis());
                started = String.valueOf(d);
            }
        }

        if (summary != null) {
            // The overall alarm status is turned into colour text by getStatusString, using the
            // host type's description for yellow and red.
            alarmStatus = getStatusString(summary.getOverallStatus(), VSphereEntityType.HOST);

            HostConfigSummary hrsi = null;
            try {
                hrsi = summary.getConfig();
            } catch (Exception e) {
                // ignore
            }
            if (hrsi != null) {
                // vMotion reads Yes or No whenever the config summary could be read.
                vmotionEnabled = hrsi.isVmotionEnabled() ? "Yes" : "No";
            }
        }

        if (cpuInfo != null) {
            // Core count and clock speed come from the CPU info; Hz is divided by one million with
            // integer division, so 8 cores at 2600000000 Hz give "8 CPU(s) x 2600 MHz".
            cpu = cpuInfo.getNumCpuCores() + " CPU(s) x " + cpuInfo.getHz() / 1000000 + " MHz";
        }

        if (hardwareSummary != null) {
            processorType = hardwareSummary.getCpuModel();
            short cpunumpkgs = hardwareSummary.getNumCpuPkgs();
            processorSockets = String.valueOf(cpunumpkgs);
            // Cores per socket is total cores over packages with integer division, for example 16
            // cores in 2 packages gives 8 and 12 in 5 gives 2; the positive-count check avoids
            // dividing by zero and leaves the value unknown when no package count is reported.
            if (cpunumpkgs > 0) {
                coresPerSocket = String.valueOf(hardwareSummary.getNumCpuCores() / cpunumpkgs);
            }
            // Logical processors are the hardware thread count, which exceeds the core count when
            // hyperthreading is on.
            logicalProcessors = String.valueOf(hardwareSummary.getNumCpuThreads());
            numNics = String.valueOf(hardwareSummary.getNumNics());
        }

        if (conf != null) {
            try {
                AboutInfo about = conf.getProduct();
                if (about != null) {
                    product = about.getFullName();
                }
            } catch (Exception e) {
                // ignore
            }
            // Reports whether hyperthreading is currently active, read from the host's hyperthread
            // schedule info.
            HostHyperThreadScheduleInfo hthsi = conf.getHyperThread();
            if (hthsi != null) {
                hyperthreading = hthsi.isActive() ? "Active" : "Inactive";
            }
            try {
                // Lockdown Mode is taken from the admin-disabled flag: true shows Enabled, false
                // Disabled, and null leaves it unknown.
                Boolean hlmb = conf.getAdminDisabled();
                if (hlmb != null) {
                    lockdownMode = hlmb ? "Enabled" : "Disabled";
                }
            } catch (Exception e) {
                // ignore
            }
        }

        if (hardwareInfo != null) {
            // Memory size is in bytes; the two divisions by 1024 that follow turn, for example,
            // 68719476736 bytes into "65536 MB".
            long mem = hardwareInfo.getMemorySize();
            // Convert memory to MB
            mem = mem / 1024 / 1024;
            memory = mem + " MB";
        }

        try {
            // Counts all VMs registered on the host and how many are powered on; each VM's runtime
            // is fetched separately, so a failure on one machine ends the loop and leaves the
            // total set but the powered-on count unknown.
            VirtualMachine[] vms = host.getVms();
            if (vms != null) {
                numVms = String.valueOf(vms.length);
                int poweredOn = 0;
                for (int i = 0; i < vms.length; i++) {
                    VirtualMachineRuntimeInfo vmri = vms[i].getRuntime();
                    if (vmri != null) {
                        VirtualMachinePowerState mopps = vmri.getPowerState();
                        if (mopps != null && mopps == VirtualMachinePowerState.poweredOn) {
                            poweredOn++;
                        }
                    }
                }
                poweredOnVms = String.valueOf(poweredOn);
            }
        } catch (Exception e) {
            // ignore
        }
        

        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", host.getName());
        // Datacenter appears only when it was found, so hosts reached through a non-vCenter
        // connection never get a Datacenter entry.
        if (StringUtils.isNotEmpty(datacenter)) {
            config.addParameter(VSphereConfigurationCategory.GENERAL, "Datacenter", datacenter);
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Product", StringUtils.isEmpty(product) ? "unknown" : product);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "State", StringUtils.isEmpty(state) ? "unknown" : state);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Machines", StringUtils.isEmpty(numVms) ? "unknown" : numVms);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Powered On VMs", StringUtils.isEmpty(poweredOnVms) ? "unknown" : poweredOnVms);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Started", StringUtils.isEmpty(started) ? "unknown" : started);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Alarm Status", StringUtils.isEmpty(alarmStatus) ? "unknown" : alarmStatus);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "vMotion Enabled", StringUtils.isEmpty(vmotionEnabled) ? "unknown" : vmotionEnabled);

        config.addParameter(VSphereConfigurationCategory.GENERAL, "Manufacturer", StringUtils.isEmpty(manufacturer) ? "unknown" : manufacturer);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Model", StringUtils.isEmpty(model) ? "unknown" : model);
        // Lockdown Mode is the only host parameter given a description, looked up by its label, so
        // this label must match the one tested in getParameterDescription.
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Lockdown Mode", StringUtils.isEmpty(lockdownMode) ? "unknown" : lockdownMode, false, getParameterDescription("Lockdown Mode"));

        // Resource parameters follow the general ones, each falling back to "unknown" when its
        // source read failed.
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "CPU", StringUtils.isEmpty(cpu) ? "unknown" : cpu);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Processor Type", StringUtils.isEmpty(processorType) ? "unknown" : processorType);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Processor Sockets", StringUtils.isEmpty(processorSockets) ? "unknown" : processorSockets);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Cores per Socket", StringUtils.isEmpty(coresPerSocket) ? "unknown" : coresPerSocket);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Logical Processors", StringUtils.isEmpty(logicalProcessors) ? "unknown" : logicalProcessors);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Hyperthreading", StringUtils.isEmpty(hyperthreading) ? "unknown" : hyperthreading);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Memory", StringUtils.isEmpty(memory) ? "unknown" : memory);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Number Of NICs", StringUtils.isEmpty(numNics) ? "unknown" : numNics);
    }

    /**
     * Collects cluster totals, VM counts and DRS, DPM and HA settings, each from its own guarded
     * read, and adds them under general, resources, DRS and HA categories. Unlike the host helper,
     * it looks up the datacenter regardless of server type.
     */
    private void retrieveClusterConfiguration(VSphereClusterConfiguration config, ClusterComputeResource cluster) {

        String processorCount = null;
        String totalCpuResources = null;
        String totalMemory = null;
        String hostCount = null;
        String vmCount = null;
        String poweredOnVms = null;
        String totalMigrations = null;
        String drsStatus = null;
        String drsAutomation = null;
        String powerManagement = null;
        String drsRecommendations = null;
        String drsFaults = null;
        String haStatus = null;
        String haAdmissionControl = null;
        String datacenter = null;
        
        // Climbs the parent chain to the first Datacenter; if none is met, no Datacenter entry is
        // added.
        try {
            ManagedEntity parent = cluster.getParent();
            while (parent != null) {
                if (parent instanceof Datacenter) {
                    datacenter = parent.getName();
                    break;
                }
                parent = parent.getParent();
            }
        } catch (Exception e) {
            // ignore;
        }

        try {
            // The summary is cast to the cluster summary subtype to reach core, CPU, memory, host
            // and vMotion totals; a failed cast is caught and leaves all of them unknown.
            ClusterComputeResourceSummary summary = (ClusterComputeResourceSummary) cluster.getSummary();
            if (summary != null) {
                processorCount = String.valueOf(summary.getNumCpuCores());
                totalCpuResources = summary.getTotalCpu() + " MHz";
                long totMem = summary.getTotalMemory();
                // Total memory arrives in bytes, so 137438953472 becomes "131072 MB" after the two
                // divisions.
                totMem = totMem / 1024 / 1024; // To Mb
                totalMemory = totMem + " MB";
                hostCount = String.valueOf(summary.getNumHosts());
                // Total migrations is the summary's vMotion counter.
                totalMigrations = String.valueOf(summary.getNumVmotions());
            }
        } catch (Exception e) {
            // ignore;
        }

        try {
            // VMs are counted by walking the cluster's root resource pool and every nested pool,
            // so machines in child pools are included; a failure during the walk leaves both
            // counts unknown, while a failure in the power loop leaves only the powered-on count
            // unknown.
            ResourcePool pool = cluster.getResourcePool();
            if (pool != null) {
                List<VirtualMachine> vmList = new ArrayList<VirtualMachine>();
                buildVMListFromResourcePool(vmList, pool);
                vmCount = String.valueOf(vmList.size());
                int poweredOn = 0;
                for (int i = 0; i < vmList.size(); i++) {
                    VirtualMachineRuntimeInfo vmri = vmList.get(i).getRuntime();
                    if (vmri != null) {
                        VirtualMachinePowerState mopps = vmri.getPowerState();
                        if (mopps != null && mopps == VirtualMachinePowerState.poweredOn) {
                            poweredOn++;
                        }
                    }
                }
                poweredOnVms = String.valueOf(poweredOn);
            }
        } catch (Exception e) {
            // ignore;
        }

        ClusterConfigInfoEx conf = null;
        try {
            // Extended configuration is cast to ClusterConfigInfoEx; the DRS, DPM and HA sections
            // then each sit in their own try, so one unreadable section does not hide the others.
            conf = (ClusterConfigInfoEx) cluster.getConfigurationEx();
            if (conf != null) {
                try {
                    ClusterDrsConfigInfo drs = conf.getDrsConfig();
                    if (drs != null) {
                        // The enabled flag is a Boolean; null leaves the status unknown rather
                        // than reading it as disabled.
                        if (drs.getEnabled() != null) {
                            drsStatus = drs.getEnabled() ? "Enabled" : "Disabled";
                        }
                        try {
                            // Known automation levels get readable labels; any other level falls
                            // back to its raw toString text.
                            DrsBehavior db = drs.getDefaultVmBehavior();
                            if (db != null) {
                                if (db == DrsBehavior.fullyAutomated) {
                                    drsAutomation = "Fully Automated";
                                } else if (db == DrsBehavior.partiallyAutomated) {
                                    drsAutomation = "Partially Automated";
                                } else if (db == DrsBehavior.manual) {
                                    drsAutomation = "Manual";
                                } else {
                                    drsAutomation = db.toString();
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                
                try {
                    ClusterDpmConfigInfo cdci = conf.getDpmConfigInfo();
                    if (cdci != null) {
                        // When DPM is disabled the automation level is not read and the value is
                        // Off; only an enabled DPM reports Automated, Manual or the raw level.
                        if (cdci.getEnabled()) {
                            try {
                                DpmBehavior db = cdci.getDefaultDpmBehavior();
                                if (db != null) {
                                    if (db == DpmBehavior.automated) {
                                        powerManagement = "Automated";
                                    } else if (db == DpmBehavior.manual) {
                                        powerManagement = "Manual";
                                    } else {
                                        powerManagement = db.toString();
                                    }
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        } else {
                            powerManagement = "Off";
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
                
                try {
                    ClusterDasConfigInfo das = conf.getDasConfig();
                    if (das != null) {

                        // Both HA flags are Booleans read separately; a null flag leaves that
                        // entry unknown.
                        if (das.getEnabled() != null) {
                            haStatus = das.getEnabled() ? "Enabled" : "Disabled";
                        }

                        if (das.getAdmissionControlEnabled() != null) {
                            haAdmissionControl = das.getAdmissionControlEnabled() ? "Enabled" : "Disabled";
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }
        
        try {
            ClusterDrsRecommendation[] drsRecs = cluster.getDrsRecommendation();
            // A null recommendations array counts as "0", while an exception leaves the entry
            // unknown.
            drsRecommendations = (drsRecs != null) ? String.valueOf(drsRecs.length) : "0";
        } catch (Exception e) {
            // ignore;
        }

        try {
            ClusterDrsFaults[] drsFaultsList = cluster.getDrsFault();
            // Same convention as the recommendations: a null array counts as "0", an exception
            // leaves the entry unknown.
            drsFaults = (drsFaultsList != null) ? String.valueOf(drsFaultsList.length) : "0";
        } catch (Exception e) {
            // ignore;
        }

        // The name is read outside any guard, so a failure here propagates to
        // getClusterConfiguration and is wrapped there.
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", cluster.getName());
        if (StringUtils.isNotEmpty(datacenter)) {
            config.addParameter(VSphereConfigurationCategory.GENERAL, "Datacenter", datacenter);
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Hosts", StringUtils.isEmpty(hostCount) ? "unknown" : hostCount);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Machines", StringUtils.isEmpty(vmCount) ? "unknown" : vmCount);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Powered On VMs", StringUtils.isEmpty(poweredOnVms) ? "unknown" : poweredOnVms);
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Total Migrations using VMotion", StringUtils.isEmpty(totalMigrations) ? "unknown" : totalMigrations);

        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Total Processors", StringUtils.isEmpty(processorCount) ? "unknown" : processorCount);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Total CPU Resources", StringUtils.isEmpty(totalCpuResources) ? "unknown" : totalCpuResources);
        config.addParameter(VSphereConfigurationCategory.RESOURCES, "Total Memory", StringUtils.isEmpty(totalMemory) ? "unknown" : totalMemory);

        // DRS and HA parameters use the descriptive form with no warning flag, each fetching its
        // help text by label from getParameterDescription.
        config.addParameter(VSphereConfigurationCategory.VMWARE_DRS, "DRS Status", StringUtils.isEmpty(drsStatus) ? "unknown" : drsStatus, false, getParameterDescription("DRS Status"));
        config.addParameter(VSphereConfigurationCategory.VMWARE_DRS, "DRS Automation", StringUtils.isEmpty(drsAutomation) ? "unknown" : drsAutomation, false, getParameterDescription("DRS Automation"));
        config.addParameter(VSphereConfigurationCategory.VMWARE_DRS, "Power Management Automation", StringUtils.isEmpty(powerManagement) ? "unknown" : powerManagement, false, getParameterDescription("Power Management Automation"));
        config.addParameter(VSphereConfigurationCategory.VMWARE_DRS, "DRS Recommendations", StringUtils.isEmpty(drsRecommendations) ? "unknown" : drsRecommendations, false, getParameterDescription("DRS Recommendations"));
        config.addParameter(VSphereConfigurationCategory.VMWARE_DRS, "DRS Faults", StringUtils.isEmpty(drsFaults) ? "unknown" : drsFaults, false, getParameterDescription("DRS Faults"));

        config.addParameter(VSphereConfigurationCategory.VMWARE_HA, "HA Status", StringUtils.isEmpty(haStatus) ? "unknown" : haStatus, false, getParameterDescription("HA Status"));
        config.addParameter(VSphereConfigurationCategory.VMWARE_HA, "HA Admission Control", StringUtils.isEmpty(haAdmissionControl) ? "unknown" : haAdmissionControl, false, getParameterDescription("HA Admission Control"));
    }
    
    /**
     * Depth-first collection: a pool's own VMs are appended before recursing into each child pool
     * in array order, so a root pool holding VMs A and B with one child pool holding C gives A, B,
     * C. Exceptions are not caught here; they reach the caller's try block before the counts are
     * set.
     */
    private void buildVMListFromResourcePool(List<VirtualMachine> vmList, ResourcePool pool) throws Exception {

        VirtualMachine[] vms = pool.getVMs();
        if (vms != null) {
            vmList.addAll(Arrays.asList(vms));
        }

        ResourcePool[] pools = pool.getResourcePools();
        if (pools != null) {
            for (int i = 0; i < pools.length; i++) {
                buildVMListFromResourcePool(vmList, pools[i]);
            }
        }
    }

    /**
     * The name is always added first; the datastore and network counts fall back to "unknown" on a
     * null array or a failed read.
     */
    private void retrieveDatacenterConfiguration(VSphereDatacenterConfiguration config, Datacenter datacenter) {

        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", datacenter.getName());

        String numDatastores = "unknown";
        try {
            Datastore[] datastores = datacenter.getDatastores();
            numDatastores = datastores != null ? String.valueOf(datastores.length) : "unknown";
        } catch (Exception e) {
            // ignore
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Datastores", numDatastores);

        String numNetworks = "unknown";
        try {
            Network[] networks = datacenter.getNetworks();
            numNetworks = networks != null ? String.valueOf(networks.length) : "unknown";
        } catch (Exception e) {
            // ignore
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Networks", numNetworks);
    }

    /**
     * Unlike the other helpers, most datastore entries are added only when their value can be
     * read, so the parameter list varies in length instead of being padded with "unknown". The
     * summary is read once and feeds both the Type entry and the space entries further down.
     */
    private void retrieveDatastoreConfiguration(VSphereDatastoreConfiguration config, Datastore datastore) {

        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", datastore.getName());

        DatastoreSummary summary = null;
        try {
            summary = datastore.getSummary();
        } catch (Exception e) {
            // ignore
        }
        if (summary != null) {
            try {
                String type = summary.getType();
                config.addParameter(VSphereConfigurationCategory.GENERAL, "Type", StringUtils.isEmpty(type) ? "unknown" : type);
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            // Host and VM counts take the array length directly; a null array throws inside the
            // try and that entry is simply not added.
            int numHosts = datastore.getHost().length;
            config.addParameter(VSphereConfigurationCategory.GENERAL, "Hosts", String.valueOf(numHosts));
        } catch (Exception e) {
            // ignore
        }

        try {
            int numVMs = datastore.getVms().length;
            config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Machines", String.valueOf(numVMs));
        } catch (Exception e) {
            // ignore
        }

        // Status is always added, because getStatusString turns a null overall status into
        // "Unknown".
        ManagedEntityStatus mes = datastore.getOverallStatus();
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Status", getStatusString(mes, VSphereEntityType.DATASTORE));

        if (summary != null) {
            try {
                // Accessibility, multiple-host access and the space figures share one try, so an
                // exception partway keeps the entries already added and skips the rest.
                // Multiple-host access and uncommitted space are nullable and appear only when
                // present.
                config.addParameter(VSphereConfigurationCategory.GENERAL, "Accessible", summary.isAccessible() ? "Yes" : "No");
                Boolean bool = summary.getMultipleHostAccess();
                if (bool != null) {
                    config.addParameter(VSphereConfigurationCategory.GENERAL, "Multiple Host Access", bool ? "Yes" : "No");
                }
                // Capacity and free space are byte counts turned into a scaled unit by
                // convertBytes.
                config.addParameter(VSphereConfigurationCategory.GENERAL, "Capacity", convertBytes(summary.getCapacity()));
                config.addParameter(VSphereConfigurationCategory.GENERAL, "Freespace", convertBytes(summary.getFreeSpace()));
                Long ll = summary.getUncommitted();
                if (ll != null) {
                    config.addParameter(VSphereConfigurationCategory.GENERAL, "Uncommitted", convertBytes(ll));
                }
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            DatastoreInfo info = datastore.getInfo();
            if (info != null) {
                String url = info.getUrl();
                if (StringUtils.isNotEmpty(url)) {
                    config.addParameter(VSphereConfigurationCategory.GENERAL, "URL", url);
                }
                // Only VMFS datastores expose extents; their disk names are gathered into a list
                // added as a single Devices parameter, while other datastore kinds contribute only
                // the URL.
                if (info instanceof VmfsDatastoreInfo) {
                    VmfsDatastoreInfo vmfs = (VmfsDatastoreInfo) info;
                    HostScsiDiskPartition[] partitions = vmfs.getVmfs().getExtent();
                    List<String> devices = new ArrayList<String>();
                    for (int i = 0; i < partitions.length; i++) {
                        String diskName = partitions[i].getDiskName();
                        devices.add(diskName);
                    }
                    if (!devices.isEmpty()) {
                        config.addParameter(VSphereConfigurationCategory.GENERAL, "Devices", devices);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Name and Status always come first; Accessible, Hosts and Virtual Machines fall back to
     * "unknown", and the IP pool name is added only when non-empty.
     */
    private void retrieveNetworkConfiguration(VSphereNetworkConfiguration config, Network network) {

        config.addParameter(VSphereConfigurationCategory.GENERAL, "Name", network.getName());

        ManagedEntityStatus mes = network.getOverallStatus();
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Status", getStatusString(mes, VSphereEntityType.NETWORK));

        String accessible = null;
        String ipPoolName = null;
        try {
            NetworkSummary summary = network.getSummary();
            if (summary != null) {
                accessible = summary.isAccessible() ? "Yes" : "No";
                if (!StringUtils.isEmpty(summary.getIpPoolName())) {
                    ipPoolName = summary.getIpPoolName();
                }
            }
        } catch (Exception e) {
            // ignore
        }
        // Accessible shows unknown when the summary could not be read or was null.
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Accessible", accessible != null ? accessible : "unknown");
        if (ipPoolName != null) {
            config.addParameter(VSphereConfigurationCategory.GENERAL, "IP Pool Name", ipPoolName);
        }

        String numHosts = "unknown";
        try {
            HostSystem[] hosts = network.getHosts();
            if (hosts != null) {
                numHosts = String.valueOf(hosts.length);
            }
        } catch (Exception e) {
            // ignore
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Hosts", numHosts);

        String numVms = "unknown";
        try {
            VirtualMachine[] vms = network.getVms();
            if (vms != null) {
                numVms = String.valueOf(vms.length);
            }
        } catch (Exception e) {
            // ignore
        }
        config.addParameter(VSphereConfigurationCategory.GENERAL, "Virtual Machines", numVms);
    }


    // -------------------------------------------------------------------------
    // Methods for retrieving inventory limited configuration information
    // -------------------------------------------------------------------------

    @Override
    public VSphereClusterInventory getClusterInventoryConfiguration(VSphereDatasource datasource, VSphereCluster cluster) {
        
        // Builds a lighter per-cluster inventory: one host inventory for each host, each listing
        // limited configuration for its VMs. A failure while fetching or iterating the hosts stops
        // adding further hosts but still returns what was gathered; only connection and lookup
        // failures are wrapped and rethrown.
        VSphereConnection connection = null;

        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            ClusterComputeResource managedEntity = (ClusterComputeResource) getManagedEntity(cluster, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Cluster [" + cluster.getName() + "]");
            }

            // The inventory carries only the cluster's name, not its reference.
            VSphereClusterInventory inventory = new VSphereClusterInventory(cluster.getName());

            try {
                HostSystem[] hosts = managedEntity.getHosts();
                // A null hosts array throws inside this try, so the inventory is returned with no
                // hosts.
                for (HostSystem host : hosts) {
                    VSphereHostInventory hostConfiguration = retrieveHostInventoryConfigurations(host);
                    if (hostConfiguration != null) {
                        inventory.addHostInventory(hostConfiguration);
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            return inventory;

        } catch (Exception e) {
            String errorMsg = "Error retrieving inventory configuration information for vSphere Cluster [" + cluster.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public VSphereHostInventory getHostInventoryConfiguration(VSphereDatasource datasource, VSphereHost host) {

        // Wraps the same per-host helper the cluster inventory uses, resolving a single host
        // instead of iterating a cluster.
        VSphereConnection connection = null;
        
        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            HostSystem managedEntity = (HostSystem) getManagedEntity(host, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Host [" + host.getName() + "]");
            }
            
            return retrieveHostInventoryConfigurations(managedEntity);
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving inventory configuration information for vSphere Host [" + host.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Returns an inventory named after the host; VMs are added in the order the host reports them,
     * and a failure on any VM stops the loop but keeps the machines added before it.
     */
    private VSphereHostInventory retrieveHostInventoryConfigurations(HostSystem host) {

        VSphereHostInventory inventory = new VSphereHostInventory(host.getName());

        try {
            VirtualMachine[] vms = host.getVms();
            for (VirtualMachine vm : vms) {
                VSphereVirtualMachineLimitedConfiguration vmConfig = retrieveVirtualMachineLimitedConfiguration(vm);
                if (vmConfig != null) {
                    inventory.addVirtualMachineConfiguration(vmConfig);
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return inventory;
    }

    private VSphereVirtualMachineLimitedConfiguration retrieveVirtualMachineLimitedConfiguration(VirtualMachine vm) {

        // The limited configuration is created from the VM's name and reference value before any
        // guarded read, so a failure in those two calls escapes to the host helper's loop, which
        // then stops.
        VSphereVirtualMachineLimitedConfiguration configuration = new VSphereVirtualMachineLimitedConfiguration(vm.getName(), vm.getMOR().getVal());

        try {
            VirtualMachineRuntimeInfo vmri = vm.getRuntime();
            if (vmri != null) {
                VirtualMachinePowerState mopps = vmri.getPowerState();
                if (mopps != null) {
                    // Power state codes: 1 = on, 2 = off, 3 = suspended, 4 = unknown
                    int powerCode = 4;
                    String powerState = null;
                    // Maps the three known states to a numeric code and label; any other state
                    // leaves powerState null, so setPowerState is not called.
                    if (mopps == VirtualMachinePowerState.poweredOff) {
                        powerState = "Off";
                        powerCode = 2;
                    } else if (mopps == VirtualMachinePowerState.poweredOn) {
                        powerState = "On";
                        powerCode = 1;
                    } else if (mopps == VirtualMachinePowerState.suspended) {
                        powerState = "Suspended";
                        powerCode = 3;
                    }
                    if (powerState != null) {
                        configuration.setPowerState(powerCode, powerState);
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }

        try {
            VirtualMachineConfigInfo conf = vm.getConfig();
            if (conf != null) {
                try {
                    VirtualHardware hardware = conf.getHardware();
                    if (hardware != null) {
                        // CPU count and configured memory in megabytes are stored as numbers, not
                        // as display text.
                        configuration.setCpuCount(hardware.getNumCPU());
                        configuration.setConfiguredMemory(hardware.getMemoryMB());
                    }
                } catch (Exception e) {
                    // ignore
                }
                try {
                    ResourceAllocationInfo rai = conf.getCpuAllocation();
                    if (rai != null) {

                        try {
                            // Shares are stored both as the raw count and as the same capitalised
                            // text the full VM view builds, for example 2000 and "High (2000)".
                            SharesInfo share = rai.getShares();
                            if (share != null) {
                                String cpuShares = null;
                                SharesLevel cShLvl = share.getLevel();
                                int shor = share.getShares();
                                if (cShLvl != null) {
                                    String cshlevel = cShLvl.toString();
                                    cpuShares = cshlevel.substring(0, 1).toUpperCase() +
                                                cshlevel.substring(1).toLowerCase() +
                                                " (" + shor + ")";
                                } else {
                                    cpuShares = String.valueOf(shor);
                                }
                                configuration.setCpuShares(shor, cpuShares);
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        try {
                            // Reservation is passed through unscaled; a null reservation leaves
                            // the field unset.
                            Long resv = rai.getReservation();
                            if (resv != null) {
                                configuration.setCpuReservation(resv);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }

                try {
                    // Memory allocation mirrors the CPU block: shares as count plus text, then
                    // reservation, each in its own try.
                    ResourceAllocationInfo rai = conf.getMemoryAllocation();
                    if (rai != null) {

                        try {
                            SharesInfo share = rai.getShares();
                            if (share != null) {
                                String memoryShares = null;
                                SharesLevel cShLvl = share.getLevel();
                                int shor = share.getShares();
                                if (cShLvl != null) {
                                    String cshlevel = cShLvl.toString();
                                    memoryShares = cshlevel.substring(0, 1).toUpperCase() +
                                                cshlevel.substring(1).toLowerCase() +
                                                " (" + shor + ")";
                                } else {
                                    memoryShares = String.valueOf(shor);
                                }
                                configuration.setMemoryShares(shor, memoryShares);
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        try {
                            Long resv = rai.getReservation();
                            if (resv != null) {
                                configuration.setMemoryReservation(resv);
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            // ignore
        }

        // Returned even when every guarded read failed, still carrying the name and reference
        // value.
        return configuration;
    }

    // -------------------------------------------------------------------------
    // Methods for retrieving the configurations of datastores
    // -------------------------------------------------------------------------

    @Override
    public Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForVirtualMachine(VSphereDatasource datasource, VSphereVirtualMachine virtualMachine) {

        // Returns one parameter list per datastore the VM uses, keyed by datastore name in array
        // order, which the LinkedHashMap keeps. If two datastores shared a name, the later list
        // would replace the earlier value while keeping the first key's position.
        VSphereConnection connection = null;
        
        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            VirtualMachine managedEntity = (VirtualMachine) getManagedEntity(virtualMachine, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Virtual Machine [" + virtualMachine.getName() + "]");
            }

            Map<String, List<VSphereEntityConfigurationParameter>> configurations = new LinkedHashMap<String, List<VSphereEntityConfigurationParameter>>();
            
            // A failure fetching the datastore array, or a null array, ends in the outer catch and
            // is rethrown wrapped, unlike the helpers' silent handling.
            Datastore[] datastores = managedEntity.getDatastores();
            for (int i = 0; i < datastores.length; i++) {
                // The configuration is built with a null entity because only its parameter list is
                // kept; the same helper used for a single datastore fills it.
                VSphereDatastoreConfiguration datastoreConfiguration = new VSphereDatastoreConfiguration(null);
                retrieveDatastoreConfiguration(datastoreConfiguration, datastores[i]);
                configurations.put(datastores[i].getName(), datastoreConfiguration.getAllParameters());
            }
            
            return configurations;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving datastore configurations for vSphere Virtual Machine [" + virtualMachine.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    @Override
    public Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForHost(VSphereDatasource datasource, VSphereHost host) {

        // Same as the virtual machine variant, but over every datastore the host reports.
        VSphereConnection connection = null;
        
        try {
            setDatasource(datasource);

            connection = datasource.getConnection();

            HostSystem managedEntity = (HostSystem) getManagedEntity(host, connection);
            if (managedEntity == null) {
                throw new IllegalStateException("Could not create ManagedEntity for vSphere Host [" + host.getName() + "]");
            }

            Map<String, List<VSphereEntityConfigurationParameter>> configurations = new LinkedHashMap<String, List<VSphereEntityConfigurationParameter>>();
            
            Datastore[] datastores = managedEntity.getDatastores();
            for (int i = 0; i < datastores.length; i++) {
                VSphereDatastoreConfiguration datastoreConfiguration = new VSphereDatastoreConfiguration(null);
                retrieveDatastoreConfiguration(datastoreConfiguration, datastores[i]);
                configurations.put(datastores[i].getName(), datastoreConfiguration.getAllParameters());
            }
            
            return configurations;
            
        } catch (Exception e) {
            String errorMsg = "Error retrieving datastore configurations for vSphere Host [" + host.getName() + "]";
            logger.debug(errorMsg, e);
            throw buildDataAccessException(errorMsg, e);

        } finally {
            closeConnection(connection);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helper methods
    // ---------------------------------------------------------------------------------------------

    private String getStatusString(ManagedEntityStatus s, VSphereEntityType entityType) {
        // Maps the four standard colours to fixed text, inserting the entity type's description
        // for yellow and red, so a red datastore yields "Red - " followed by that description and
        // " definitely has a problem"; any other status falls back to its toString, and null gives
        // "Unknown".
        if (s != null) {
            if (s == ManagedEntityStatus.gray) {
                return "Gray - Unknown";
            } else if (s == ManagedEntityStatus.green) {
                return "Green - OK";
            } else if (s == ManagedEntityStatus.yellow) {
                return "Yellow - " + entityType.getDescription() + " might have a problem";
            } else if (s == ManagedEntityStatus.red) {
                return "Red - " + entityType.getDescription() + " definitely has a problem";
            }
            return s.toString();
        }
        return "Unknown";
    }

    /**
     * Scales by 1024 per step but moves to the next unit once the value reaches 1000, so below TB
     * the value never shows four integer digits. Tracing 1536000 bytes: 1500 KB is still at least
     * 1000, so it becomes 1.46484375 MB, formatted as "1.46 MB"; 1000 bytes becomes "0.98 KB".
     */
    private static String convertBytes(double bytes) {
        String suffix = " bytes";
        double number = bytes;
        if (number >= 1000) {
            number = bytes / 1024;
            suffix = " KB";
            if (number >= 1000) {
                number = number / 1024;
                suffix = " MB";
                if (number >= 1000) {
                    number = number / 1024;
                    suffix = " GB";
                    // TB is the largest unit; larger values keep growing in TB.
                    if (number >= 1000) {
                        number = number / 1024;
                        suffix = " TB";
                    }
                }
            }
        }

        // The default-locale NumberFormat also adds grouping and the locale's decimal separator.
        // Two fraction digits are imposed only for values of at least 0.01, so a value such as
        // zero keeps the format's own default precision.
        NumberFormat numberFormat = NumberFormat.getInstance();
        if (number >= 0.01d) {
            numberFormat.setMaximumFractionDigits(2);
        }

        return numberFormat.format(number) + suffix;
    }

    /**
     * Returns help text for the labels passed to the descriptive addParameter form, matched by
     * exact label string; any other label returns null, so renaming a label at a call site drops
     * its description without any error.
     */
    private String getParameterDescription(String parameterName) {
        String parameterDescription = null;

        // General Category
        if ("Lockdown Mode".equals(parameterName)) {
            parameterDescription = "If lockdown mode is enabled, the permission on the ESX(i) host has been modified such that only the user account used for VirtualCenter operation has Administrator permission.";
        }

        // VMware DRS Info
        else if ("DRS Status".equals(parameterName)) {
            parameterDescription = "VMware DRS (Distributed Resource Scheduler) dynamically balances computing capacity across a collection of hardware resources aggregated into logical resource pools.\n\nVMware DRS can automatically allocate resources by redistributing virtual machines among the physical servers in a cluster.";
        } else if ("DRS Automation".equals(parameterName)) {
            parameterDescription = "When a cluster becomes unbalanced, DRS makes recommendations or migrates virtual machines, depending on the cluster's automation level setting.";
        } else if ("Power Management Automation".equals(parameterName)) {
            parameterDescription = "VMware Distributed Power Management (DPM) allows a DRS cluster to reduce its power consumption by powering hosts on and off based on cluster resource utilization.  If sufficient excess capacity is found, DPM places one or more hosts in standby mode and powers them off after migrating their virtual machines to other hosts.\n\nPower state changes and migrations are executed by DPM based upon the power management automation level (off, manual or automatic).";
        } else if ("DRS Recommendations".equals(parameterName)) {
            parameterDescription = "VMware DRS generates virtual machine migration recommendations for clusters set to \"manual\" or \"partially automated\" DRS automation mode.  This is a count of the number of migration recommendations.";
        } else if ("DRS Faults".equals(parameterName)) {
            parameterDescription = "The number of \"faults\" that prevented the recommendation of a DRS action or the application of a DRS recommendation.";
        }

        // VM HA Info
        else if ("HA Status".equals(parameterName)) {
            parameterDescription = "VMware HA provides high availability for virtual machines by pooling them and the hosts they reside on into a cluster. Hosts in the cluster are monitored and in the event of a failure, the virtual machines on a failed host are restarted on alternate hosts.";
        } else if ("HA Admission Control".equals(parameterName)) {
            parameterDescription = "vCenter Server uses admission control to ensure that sufficient resources are available in a cluster to provide failover protection and to ensure that virtual machine resource reservations are respected.\n\nWithout it, there is no assurance that all virtual machines in the cluster can be restarted after a host failure. VMware recommends that you do not disable admission control, but you might need to do so temporarily.";
        }

        return parameterDescription;
    }
}
