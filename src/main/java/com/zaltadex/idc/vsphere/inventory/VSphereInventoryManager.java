package com.zaltadex.idc.vsphere.inventory;

import com.zaltadex.idc.vsphere.datasource.SingleConnectionVSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.inventory.comparators.VSphereInventoryComparator;
import com.zaltadex.idc.vsphere.inventory.comparators.VSphereVirtualMachineIPComparator;
import com.zaltadex.idc.vsphere.inventory.dao.repository.VSphereInventoryUpdateDao;
import com.zaltadex.idc.vsphere.inventory.dao.vsphere.VSphereInventoryFromServerDao;
import com.zaltadex.idc.vsphere.service.VSphereInventoryLoggingService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.iwc.notifications.credentials.CyberArkVsphereNotificationService;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VSphereInventoryManager is responsible for synchronizing the vSphere inventory stored in the
 * Repository with the actual inventory present on a monitored vSphere server.
 * 
 */
public class VSphereInventoryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereInventoryManager.class);

    private VSphereInventoryFromRepositoryDao repoSourcedInventoryDao;

    private VSphereInventoryFromServerDao serverSourcedInventoryDao;

    private VSphereInventoryUpdateDao inventoryUpdateDao;

    private ConvDao convDao;

    private IgniteParameterService parameterService;

    private VSphereInventoryLoggingService inventoryLoggingService;

    private VirtualMachineMigrationManager migrationManager;

    private RepositoryManagementService repositoryManagementService;
    
    private CredentialsService credentialsService;
    
    private CredentialsInitializer credentialsInitializer;
    
    private CyberArkVsphereNotificationService cyberArkVsphereNotificationService;

    /**
     * Non-fair lock. Held for the whole check so that only one inventory sync runs at a time;
     * callers either skip the check or block, depending on waitForLock.
     */
    private final ReentrantLock updateInventoryLock = new ReentrantLock(false);

    // Map of Server ID -> Connection Error Information. Used to limit how often the same
    // connection error is logged for a failing server.
    private final Map<Integer, ConnectionErrorInformation> connectionErrorMap = new HashMap<Integer, ConnectionErrorInformation>();

    /**
     * Setter for {@link #serverSourcedInventoryDao}
     * 
     * @param serverSourcedInventoryDao
     */
    public void setServerSourcedInventoryDao(VSphereInventoryFromServerDao serverSourcedInventoryDao) {
        this.serverSourcedInventoryDao = serverSourcedInventoryDao;
    }

    /**
     * Setter for {@link #repoSourcedInventoryDao}
     * 
     * @param repoSourcedInventoryDao
     */
    public void setRepositorySourcedInventoryDao(VSphereInventoryFromRepositoryDao repoSourcedInventoryDao) {
        this.repoSourcedInventoryDao = repoSourcedInventoryDao;
    }

    /**
     * Setter for {@link #inventoryUpdateDao}
     * 
     * @param inventoryUpdateDao
     */
    public void setInventoryUpdateDao(VSphereInventoryUpdateDao inventoryUpdateDao) {
        this.inventoryUpdateDao = inventoryUpdateDao;
    }

    /**
     * Setter for {@link #convDao}
     * 
     * @param convDao
     */
    public void setConvDao(ConvDao convDao) {
        this.convDao = convDao;
    }

    /**
     * Setter for {@link #inventoryLoggingService}
     * 
     * @param inventoryLoggingService
     */
    public void setInventoryLoggingService(VSphereInventoryLoggingService inventoryLoggingService) {
        this.inventoryLoggingService = inventoryLoggingService;
    }

    /**
     * Setter for {@link #parameterService}
     * 
     * @param parameterService
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Setter for {@link #migrationManager}
     * 
     * @param migrationManager
     */
    public void setMigrationManager(VirtualMachineMigrationManager migrationManager) {
        this.migrationManager = migrationManager;
    }

    /**
     * Setter for {@link #repositoryManagementService}
     * 
     * @param repositoryManagementService
     */
    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    /**
     * Setter for {@link #credentialsService}
     * 
     * @param credentialsService
     */
    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Setter for {@link #credentialsInitializer}
     * 
     * @param credentialsInitializer
     */
    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    
    /**
     * Setter for {@link #cyberArkVsphereNotificationService}
     * 
     * @param cyberArkVsphereNotificationService
     */
    public void setCyberArkVsphereNotificationService(
            CyberArkVsphereNotificationService cyberArkVsphereNotificationService) {
        this.cyberArkVsphereNotificationService = cyberArkVsphereNotificationService;
    }

    /**
     * Scheduled method to initiate an inventory check for all managed vSphere servers that have
     * their enabled flag set to true.
     * 
     */
    public void checkInventories() {
        try {
            // No server ID (all enabled servers), no rethrow, no forced check and no waiting. A
            // scheduled run that finds a check already in progress does nothing.
            checkInventories(null, false, false, false);
        } catch (Exception e) {
            // Exceptions are already logged by checkInventories
        }
    }

    /**
     * Synchronously check the vSphere inventory for either all managed servers or a single
     * specified server. This method is pseudo-reentrant, meaning that subsequent calls will return
     * immediately with no action if a check is already in progress, unless {@code waitForLock} is
     * set.
     * 
     * @param rethrowException If set to false, any exceptions will be logged, but not rethrown.
     *            This can be used to avoid logging errors that have already been handled
     *            elsewhere-- in particular, this allows {@link #checkInventories()} to shield
     *            itself from exceptions, since any exceptions were logged where they occurred.
     * @param forceCheck If set to true, a check is performed regardless of its checked interval
     *            time.
     * @param serverId The Id of a specific server to check. If set to null, all managed vSphere
     *            servers will be checked.
     * @param waitForLock If set to true, the calling thread will block the update inventory lock
     *            until the thread that is currently checking the inventory is finished. This
     *            allows a call to this method to guarantee an inventory check. Note that if an
     *            inventory check is not currently being performed, this parameter will have no
     *            effect.
     * @throws Exception If an unhandled exception occurs and {@code rethrowException} is set to
     *             true.
     */
    public void checkInventories(Integer serverId, boolean rethrowException, boolean forceCheck, boolean waitForLock) throws Exception {
        try {
            // In demo mode nothing is synchronized. If the repository cannot be reached, the demo
            // flag is unknown and the check still goes ahead.
            if (repositoryManagementService.isDemoMode()) {
                LOGGER.trace("Check inventories skipped - demo mode.");
                return;
            }
        } catch (RepositoryNotAccessibleException e) {
            // Fall through
            LOGGER.warn("Repository not accessible: {}", e.getMessage());
        }

        if (waitForLock) {
            // Blocks until the running check ends and then performs its own full check, so a
            // caller can be sure a pass ran after its request.
            updateInventoryLock.lock();
        } else if (!updateInventoryLock.tryLock()) {
            // tryLock failed, so another check holds the lock; this call returns without checking
            // anything.
            LOGGER.debug("Could not check vSphere inventories as a check is currently being performed. (Server Id {})", serverId == null ? "all" : serverId);
            return;
        }

        try {
            Map<VSphereServer, VirtualMachineIPAddressChanges> ipChangesByServer = new HashMap<VSphereServer, VirtualMachineIPAddressChanges>();
            boolean ipChangesExist = false;

            Map<VSphereServer, VSphereInventoryChanges> inventoryChangesByServer = new HashMap<VSphereServer, VSphereInventoryChanges>();

            // Get a list of candidate servers for updating
            List<VSphereServer> servers = convDao.getServers(true, false);

            List<VSphereServer> serversToCheck = new ArrayList<VSphereServer>();

            // Without a server ID, only enabled servers are checked. With a server ID, only
            // that server is checked, whether enabled or not.
            for (VSphereServer server : servers) {
                if (serverId == null) {
                    if (server.getEnabled()) {
                        serversToCheck.add(server);
                    }
                } else if (server.getId().equals(serverId)) {
                    serversToCheck.add(server);
                    // Server IDs are taken as unique, so the search stops at the first match. An
                    // unknown ID leaves serversToCheck empty and the pass does nothing.
                    break;
                }
            }

            for (VSphereServer server : serversToCheck) {
                // Taken once per server, so both interval tests for a server measure against the
                // same instant.
                long currentTime = System.currentTimeMillis();

                // Determine if time to check both inventory and IP addresses
                // based upon the times they were last checked and how often
                // they should be checked. Unless this is a forced check.
                boolean checkInventory = forceCheck || isTimeToCheck(currentTime, Parameter.VSPHERE_INVENTORY_CHECKED_DATE, server);
                // Inventory and IP addresses keep separate last-checked dates, so one can be due
                // while the other is not. Both share the same frequency parameter.
                boolean checkIPAddresses = forceCheck || isTimeToCheck(currentTime, Parameter.VSPHERE_IPADDRESS_CHECKED_DATE, server);

                if (checkInventory || checkIPAddresses) {
                    // If either the inventory or the IP addresses are to be checked, we need a
                    // connection to the current vSphere server, which is shared by both checks.
                    VSphereDatasource vsphereServerDatasource = getVsphereServerDatasource(server);
                    // A null datasource means the connection failed and was already logged with
                    // throttling. This server is skipped for this pass, its checked dates stay
                    // unchanged, and it is tried again next time.
                    if (vsphereServerDatasource != null) {
                        try {
                            if (checkInventory) {
                                // Runs before the inventory fetch, so the name stored for the
                                // server is refreshed first.
                                updateServerNameAndVersion(server, vsphereServerDatasource);

                                LOGGER.debug("Checking inventory for vSphere server [{}]", server.getName());
                                VSphereInventoryChanges inventoryChanges = getInventoryChangesForServer(servers, vsphereServerDatasource, server);
                                // Null means fetching or comparing failed. Nothing is recorded, so
                                // the inventory checked date is not advanced for this server.
                                if (inventoryChanges != null) {
                                    inventoryChangesByServer.put(server, inventoryChanges);

                                    LOGGER.debug("Inventory check for vSphere server [{}] is complete [newInventory={}, changesExist={}]", server.getName(),
                                            inventoryChanges.isNewInventory(), inventoryChanges.getChangesExist());

                                    List<VirtualMachineMigration> migrations = inventoryChanges.getVirtualMachineMigrations();
                                    if (!migrations.isEmpty()) {
                                        LOGGER.debug("Virtual machine migrations detected for vSphere server [{}]. Notifying MigrationManager of migrations.",
                                                server.getName());

                                        // Migrations are reported as soon as they are detected,
                                        // before the changes are persisted in updateInventories.
                                        migrationManager.migrationsDetected(server.getId(), migrations);
                                    }
                                }
                            }

                            if (checkIPAddresses) {
                                Map<String, VirtualMachineIPAddresses> ipAddressesByVmMap = null;
                                try {
                                    ipAddressesByVmMap = repoSourcedInventoryDao.getIPAddressesbyVirtualMachineUUIDMap(server.getId());
                                } catch (Exception e) {
                                    LOGGER.debug("Error retrieving virtual machine IP addresses from Repository for server [{}]. No IP updates can be performed.",
                                            server.getName(), e);
                                }

                                // Note that this could be null if an exception occurred.
                                if (ipAddressesByVmMap != null) {
                                    LOGGER.debug("Checking IP addresses for vSphere server [{}]", server.getName());

                                    VirtualMachineIPAddressChanges ipChanges = getIPChangesForServer(vsphereServerDatasource, server, ipAddressesByVmMap);
                                    if (ipChanges != null) {
                                        // Servers with no IP changes are still put in the map, so
                                        // their IP checked date is advanced as well.
                                        ipChangesByServer.put(server, ipChanges);
                                        if (ipChanges.getChangesExist()) {
                                            ipChangesExist = true;
                                        }

                                        LOGGER.debug("IP Address check for vSphere server [{}] is complete [changesExist={}]", server.getName(),
                                                ipChanges.getChangesExist());
                                    }
                                }
                            }
                        } finally {
                            // The datasource is created per server and always released here, even
                            // if a check throws.
                            vsphereServerDatasource.destroy();
                        }
                    }
                }
            }

            // Update the persisted inventory state and log the inventory if
            // necessary.
            boolean changesPersisted = updateInventories(inventoryChangesByServer);

            if (updateIPAddresses(ipChangesByServer, ipChangesExist)) {
                changesPersisted = true;
            }

            if (changesPersisted) {
                // Update the vSphere Inventory Changed Date parameter if we persisted any
                // inventory changes
                try {
                    // This is a single repository-wide date, bumped only when at least one
                    // server's inventory or IPs were actually written.
                    parameterService.updateRepositoryParameterValue(Parameter.VSPHERE_INVENTORY_CHANGED_DATE, new ParameterValue(System.currentTimeMillis()));
                } catch (Exception e) {
                    LOGGER.debug("Error setting vSphere Inventory Changed Date parameter", e);
                }
            }
        } catch (Exception e) {
            if (rethrowException) {
                throw e;
            } else {
                LOGGER.error("Error synchronizing vSphere inventories", e);
            }
        } finally {
            // Release is safe on every path, because both the lock() and the successful-tryLock
            // paths reach this try block holding the lock.
            updateInventoryLock.unlock();
        }
    }

    /**
     * If possible, updates the server's stored name and version. Only updates these values if
     * they differ from the values returned from the vSphere Server.
     * 
     * @param vSphereServer The {@link VSphereServer} instance that is being processed.
     * @param vSphereDatasource The {@link VSphereDatasource} representing a connection to the
     *            server.
     */
    private void updateServerNameAndVersion(VSphereServer vSphereServer, VSphereDatasource vSphereDatasource) {
        String serverName = null;
        String serverVersion = null;

        try {
            serverName = serverSourcedInventoryDao.getServerName(vSphereDatasource);
            serverVersion = serverSourcedInventoryDao.getServerVersion(vSphereDatasource);
        } catch (Exception e) {
            LOGGER.debug("Error retrieving name or version for vSphere server [{}]", vSphereServer.getName(), e);
            // Fall through with whatever values were retrieved
        }

        boolean updateNeeded = false;
        // If the server returned null or failed, the stored value is kept. For example, a new
        // version with an unchanged name still writes the stored name back alongside the new
        // version.
        if (serverName != null && !serverName.equals(vSphereServer.getName())) {
            updateNeeded = true;
        } else {
            serverName = vSphereServer.getName();
        }

        if (serverVersion != null && !serverVersion.equals(vSphereServer.getVersion())) {
            updateNeeded = true;
        } else {
            serverVersion = vSphereServer.getVersion();
        }

        if (updateNeeded) {
            try {
                LOGGER.debug("Updating vSphere server [{}] name [from={}, to={}] and version [from={}, to={}]", vSphereServer.getName(), vSphereServer.getName(),
                        serverName, vSphereServer.getVersion(), serverVersion);

                convDao.updateServerNameAndVersion(vSphereServer.getId(), serverName, serverVersion);
            } catch (Exception e) {
                LOGGER.debug("Error updating name [{}] and version [{}] for vSphere server [{}]", serverName, serverVersion, vSphereServer.getName(), e);
            }
        }
    }

    /**
     * Logs the given server's inventory if the VSPHERE_INVENTORY_LOGGING_ENABLED and
     * VSPHERE_INVENTORY_LOGGED parameters are set to true and false, respectively.
     * 
     * @param server VSphereServer object representing the vSphere server
     */
    private void logInventoryIfNecessary(VSphereServer server) {

        try {
            boolean logServerInventory = false;

            ParameterValue loggingEnabledValue = parameterService.getRepositoryParameterValue(Parameter.VSPHERE_INVENTORY_LOGGING_ENABLED);
            // The inventory is logged at most once per server: only while the global flag is on
            // and this server's VSPHERE_INVENTORY_LOGGED flag is still false.
            if (loggingEnabledValue.getBoolean()) {
                // Check that we need to log server inventory
                ParameterValue serverInventoryLoggedValueForServer = parameterService.getVsphereServerParameterValue(server.getId(),
                        Parameter.VSPHERE_INVENTORY_LOGGED);

                if (!serverInventoryLoggedValueForServer.getBoolean()) {
                    logServerInventory = true;
                }
            }

            if (logServerInventory) {
                // Log the inventory
                inventoryLoggingService.logServerInventory(server.getId());

                // Update the parameter to reflect that we have logged (at least
                // once) the server inventory of interest
                try {
                    // If this update fails, the flag stays false and the inventory is logged again
                    // on the next pass.
                    parameterService.updateVsphereServerParameterValue(server.getId(), Parameter.VSPHERE_INVENTORY_LOGGED, new ParameterValue(true));
                } catch (Exception e) {
                    LOGGER.debug("Error setting CONVPRM [VSPHERE_INVENTORY_LOGGED] to 'true' for vSphere server [{}]", server.getName(), e);
                }
            }

        } catch (Exception e) {
            LOGGER.debug("Error checking status and/or initiating inventory log for vSphere server [{}]", server.getName(), e);
        }
    }

    /**
     * Helper method that determines whether or not it is time to check either the inventory or the
     * IP addresses of a specific vSphere server. This method determines this based on the
     * difference between the currentTime argument and a time parameter stored for the server.
     * If this difference time is larger than how often the inventory needs to be checked, true is
     * returned.
     * 
     * @param currentTime The current system time.
     * @param timeParameter The timestamp parameter holding the most recent time a check was
     *            performed on the server.
     * @param server The {@link VSphereServer} being checked.
     * @return true if it is time to check this vSphere Server, false otherwise.
     */
    private boolean isTimeToCheck(long currentTime, Parameter timeParameter, VSphereServer server) {
        boolean isTimeToCheck;

        try {
            long lastCheckedTime = parameterService.getVsphereServerParameterValue(server.getId(), timeParameter).getLong();
            // The frequency is in minutes. For example, a frequency of 30 gives a 1,800,000 ms
            // window. The long literal keeps the multiplication in long arithmetic.
            int checkFrequency = parameterService.getVsphereServerParameterValue(server.getId(), Parameter.VSPHERE_INVENTORY_CHECK_FREQUENCY).getInteger();

            // The check frequency is given in minutes
            long timeDifference = (currentTime - lastCheckedTime);
            // The test is strictly greater than, so a difference exactly equal to the window is
            // not yet due.
            if (timeDifference > (checkFrequency * 60000L)) {
                isTimeToCheck = true;
            } else {
                isTimeToCheck = false;
            }
        } catch (Exception e) {
            LOGGER.debug("Error determining time to check inventory status from parameter [{}] for vSphere server [{}]", timeParameter, server.getName());
            // A failure to read the parameters means the check is skipped, never forced.
            isTimeToCheck = false;
        }

        return isTimeToCheck;
    }

    /**
     * Gets a remote data source connection to a given server.
     * 
     * @param server VSphereServer to which the data source connection is being made
     * @return The data source connection for the given server, or null if there was an error
     *         encountered while attempting to create the connection.
     */
    private VSphereDatasource getVsphereServerDatasource(VSphereServer server) {
        VSphereDatasource vsphereServerDatasource;
        try {
            vsphereServerDatasource = new SingleConnectionVSphereDatasource(server, true, credentialsService);

            // Clear any remembered connection error because connection was successful
            connectionErrorMap.remove(server.getId());
        } catch (Exception e) {
            // CyberArk is notified of every credentials failure, even when the log message itself
            // is suppressed.
            if(e instanceof CredentialsException && credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE)) {
                cyberArkVsphereNotificationService.notifyFailure(server.getId());
            }
            vsphereServerDatasource = null;
            
            // If we do not currently have connection error information stored, or if the message represents an
            // error that is different than that which we have already seen, then we store the current error
            // and log the message. If the message is the same as one that we already know about, we only log it
            // again if it has been more than an hour since it was last logged.
            ConnectionErrorInformation connectionError = connectionErrorMap.get(server.getId());
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                // The exception class name stands in for a null message, so the throttle always
                // has a non-null key to compare.
                errorMessage = e.getClass().getName();
            }

            boolean logError = true;
            if (connectionError == null) {
                // The constructor sets lastLoggedTime to now, so the first occurrence is logged
                // and starts the one-hour window.
                connectionError = new ConnectionErrorInformation(errorMessage);
                connectionErrorMap.put(server.getId(), connectionError);
            } else if (connectionError.isSameError(errorMessage)) {
                // This is the same error as we have already seen. Log the message only if it has been more than an hour.
                long currentTime = System.currentTimeMillis();
                long timeDelta = currentTime - connectionError.getLastLoggedTime();
                // 3,600,000 ms is one hour. The same message repeated within the hour is
                // suppressed.
                if (timeDelta > 3600000) {
                    // 1 Hour; update the information and log the error
                    connectionError.setLastLoggedTime(currentTime);
                } else {
                    // Do not log the error
                    logError = false;
                }
            } else {
                // Updating the connectionError, and logging it
                connectionError = new ConnectionErrorInformation(errorMessage);
                // A different message replaces the entry and is logged immediately.
                connectionErrorMap.put(server.getId(), connectionError);
            }

            if (logError) {
                LOGGER.debug("Could not create connection to vSphere server [{}]: {}", server.getName(), e);
            }
        }
        return vsphereServerDatasource;
    }

    /**
     * Retrieves IP addresses from a given vSphere server and compares them to the provided IP
     * address map from the Repository.
     * 
     * @param vsphereServerDatasource
     * @param vSphereServer The {@link VSphereServer} instance being checked.
     * @param ipAddressesByVmMap The Repository IP address map (or null if not retrieved)
     * @return An instance of {@link VirtualMachineIPAddressChanges} representing any IP address
     *         differences between the Repository and the vSphere server, or null if an error was
     *         encountered or the server reported no IP addresses.
     */
    private VirtualMachineIPAddressChanges getIPChangesForServer(VSphereDatasource vsphereServerDatasource, VSphereServer vSphereServer,
            Map<String, VirtualMachineIPAddresses> ipAddressesByVmMap) {
        // If we had an exception the last time we tried to get the IP map from the Repository
        // database, don't try and retrieve the inventory from the vSphere server
        if (ipAddressesByVmMap == null) {
            return null;
        }

        Map<String, VirtualMachineIPAddresses> serverIPAddressMap = null;
        try {
            serverIPAddressMap = serverSourcedInventoryDao.getVirtualMachineIPAddresses(vsphereServerDatasource);
        } catch (Exception e) {
            LOGGER.debug("Error retrieving virtual machine IP addresses from vSphere server", e);
            return null;
        }

        VirtualMachineIPAddressChanges ipAddressChanges = null;
        // An empty or null server result yields null, not an empty change set. The server then
        // gets no entry, and its IP checked date is not advanced.
        if (serverIPAddressMap != null && !serverIPAddressMap.isEmpty()) {
            try {
                ipAddressChanges = new VSphereVirtualMachineIPComparator().getIPAddressChanges(ipAddressesByVmMap, serverIPAddressMap);
            } catch (Exception e) {
                LOGGER.debug("Error comparing Virtual Machine IP addresses from vSphere server [{}] and Repository", vSphereServer.getName(), e);
            }
        }

        return ipAddressChanges;
    }

    /**
     * Creates and uses a {@link VSphereInventoryComparator} instance to compare the given vSphere
     * server's inventory to the inventory state currently in the Repository.
     * 
     * @param servers
     * @param vSphereServer
     * @return An instance of {@link VSphereInventoryChanges} representing any inventory differences
     *         between the Repository and the vSphere server, or null if an error was encountered.
     */
    private VSphereInventoryChanges getInventoryChangesForServer(List<VSphereServer> servers, VSphereDatasource vsphereServerDatasource,
            VSphereServer vSphereServer) {

        // Get the server's current inventory
        VSphereServerInventory serverInventory = null;
        try {
            LOGGER.debug("Retrieving inventory from vSphere server [{}]", vSphereServer.getName());

            serverInventory = serverSourcedInventoryDao.getServerInventory(vsphereServerDatasource, vSphereServer);

            LOGGER.debug("Inventory retrieved  from vSphere server [{}]", vSphereServer.getName());
        } catch (Exception e) {
            LOGGER.debug("Error retrieving inventory from vSphere server [{}]", vSphereServer.getName(), e);
            return null;
        }

        // Get the server's current inventory as stored in the Repository
        VSphereServerInventory repoServerInventory;
        try {
            repoServerInventory = repoSourcedInventoryDao.getServerInventory(vSphereServer);
        } catch (Exception e) {
            LOGGER.debug("Error retrieving inventory for vSphere server [{}] from Repository", vSphereServer.getName(), e);
            return null;
        }

        VSphereInventoryChanges inventoryChanges = null;
        try {
            LOGGER.debug("Comparing inventory from vSphere server [{}] to that stored in Repository", vSphereServer.getName());

            VSphereInventoryComparator inventoryComparator = new VSphereInventoryComparator();
            // The comparator is given the repository DAO, so it can look up more repository state
            // while comparing.
            inventoryComparator.setRepositorySourcedInventoryDao(repoSourcedInventoryDao);
            inventoryChanges = inventoryComparator.getInventoryChanges(servers, vSphereServer, repoServerInventory, serverInventory);

            LOGGER.debug("Inventory comparison for vSphere server [{}] finished", vSphereServer.getName());
        } catch (Exception e) {
            LOGGER.debug("Error comparing inventories from vSphere server [{}] and Repository", vSphereServer.getName(), e);
            return null;
        }

        return inventoryChanges;
    }

    /**
     * Iterates through the given map of {@link VSphereInventoryChanges} from the vSphere servers,
     * and persists the changes the inventory for each server, if appropriate. Also handles logging
     * the inventory for a server as necessary.
     * 
     * @param inventoryChangesByServer Map of vSphere Inventory Changes by server that will be
     *            persisted
     * @return Boolean value representing whether or not any of the changes for any of the vSphere
     *         servers were persisted
     */
    private boolean updateInventories(Map<VSphereServer, VSphereInventoryChanges> inventoryChangesByServer) {
        boolean changesPersisted = false;

        for (Map.Entry<VSphereServer, VSphereInventoryChanges> entry : inventoryChangesByServer.entrySet()) {
            VSphereServer vSphereServer = entry.getKey();
            VSphereInventoryChanges inventoryChanges = entry.getValue();

            boolean persistSucceeded = true;

            // When there are no changes, persistSucceeded stays true. The server is then still
            // logged and its checked date advanced.
            if (inventoryChanges.getChangesExist()) {
                // Persist the inventory changes
                persistSucceeded = persistInventoryChanges(inventoryChanges);

                // Inventory committed to DB; if there are any changes then we set this to true
                if (persistSucceeded) {
                    changesPersisted = true;
                }
            }

            // Check if logging is enabled, and, if so, log the server inventory, if needed
            if (persistSucceeded) {
                logInventoryIfNecessary(vSphereServer);
            }

            // Update the vSphere Inventory Checked Date parameter unless persisting the changes
            // failed, so that a failed server is checked again.
            if (persistSucceeded) {
                try {
                    parameterService.updateVsphereServerParameterValue(vSphereServer.getId(), Parameter.VSPHERE_INVENTORY_CHECKED_DATE, new ParameterValue(System.currentTimeMillis()));
                } catch (Exception e) {
                    LOGGER.debug("Error setting vSphere Inventory Checked Date in CONVPRM for server [{}]", vSphereServer.getName(), e);
                }
            }
        }

        return changesPersisted;
    }

    /**
     * Attempts to persist any inventory changes represented by the given
     * {@link VSphereInventoryChanges} object.
     * 
     * @param inventoryChanges An object of {@link VSphereInventoryChanges} representing any changes
     *            to a vSphere server's inventory that should be persisted.
     * @return True if the inventory changes were persisted successfully, false otherwise.
     */
    private boolean persistInventoryChanges(VSphereInventoryChanges inventoryChanges) {
        VSphereServer vSphereServer = inventoryChanges.getServer();
        try {
            LOGGER.debug("Persisting inventory changes for vSphere server [{}]", vSphereServer.getName());

            inventoryUpdateDao.persistInventoryChanges(inventoryChanges);

            // Log changes
            try {
                if (inventoryChanges.isNewInventory()) {
                    LOGGER.debug("Inventory for [{}] persisted to Repository for the first time.", vSphereServer.getName());
                    // A new vCenter inventory can absorb ESX hosts that were tracked separately
                    // until now; getServersToDelete lists them.
                    for (VSphereServer existingServer : inventoryChanges.getServersToDelete()) {
                        LOGGER.info("The inventory for ESX Host [{}] was assimiliated into the inventory of vCenter Server [{}]", existingServer.getName(),
                                vSphereServer.getName());
                    }
                } else {
                    LOGGER.debug("Inventory for [{}] updated in Repository to reflect recent changes.", vSphereServer.getName());
                }
            } catch (Exception e) {
                // Changes are already persisted; ignore any errors that occur while logging them
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Error persisting inventory changes for vSphere server [{}]", vSphereServer.getName(), e);
            return false;
        }
    }

    /**
     * Iterates through a Map of {@link VirtualMachineIPAddressChanges} by server and persists the
     * IP address changes as necessary. For each server whose changes were persisted, or which had
     * no changes, sets the vSphere IP Address Checked Date parameter to the current time.
     * 
     * @param ipChangesByServer
     * @return True if any IP address updates were performed.
     */
    private boolean updateIPAddresses(Map<VSphereServer, VirtualMachineIPAddressChanges> ipChangesByServer, boolean ipChangesExist) {
        boolean changesPersisted = false;

        for (Map.Entry<VSphereServer, VirtualMachineIPAddressChanges> entry : ipChangesByServer.entrySet()) {
            VSphereServer vSphereServer = entry.getKey();
            VirtualMachineIPAddressChanges ipAddressChanges = entry.getValue();

            boolean persistSucceeded = true;
            if (ipAddressChanges.getChangesExist()) {
                Map<String, Long> vmIdsByUUID = null;
                try {
                    vmIdsByUUID = repoSourcedInventoryDao.getVirtualMachineIDByUUIDMap(vSphereServer.getId());
                } catch (Exception e) {
                    LOGGER.debug("Error retrieving VM IDs by UUID from Repository", e);
                    // Fall through; the changes for this server are not persisted.
                }

                // A failed UUID lookup and a failed persist are both treated as failures, so the
                // IP checked date is held back.
                if (vmIdsByUUID != null && persistIPChanges(vSphereServer, ipAddressChanges, vmIdsByUUID)) {
                    changesPersisted = true;
                } else {
                    // We do not want to update the last checked date while we are still dealing with
                    // exceptions, so set this flag to false
                    persistSucceeded = false;
                }
            }

            // Update the vSphere IP Address Checked Date parameter only if we either made IP
            // address changes for the server, or determined that none were needed.
            if (persistSucceeded) {

                try {
                    parameterService.updateVsphereServerParameterValue(vSphereServer.getId(), Parameter.VSPHERE_IPADDRESS_CHECKED_DATE,
                            new ParameterValue(System.currentTimeMillis()));
                } catch (Exception e) {
                    LOGGER.debug("Error setting vSphere IP Address Checked Date in CONVPRM for server [{}]", vSphereServer.getName(), e);
                }
            }
        }

        return changesPersisted;
    }

    /**
     * Attempts to persist any IP changes represented by the given VirtualMachineIPAddressChanges
     * object.
     * 
     * @param vSphereServer The vSphere server for which the IP changes are being performed.
     * @param vmIPAddressChanges An object of {@code VirtualMachineIPAddressChanges} representing
     *            any changes to a vSphere server's inventory that should be persisted.
     * @param vmIdsbyUUID A Map of virtual machine IDs by their UUID.
     * @return True if the IP changes were persisted successfully, false otherwise.
     */
    private boolean persistIPChanges(VSphereServer vSphereServer, VirtualMachineIPAddressChanges vmIPAddressChanges, Map<String, Long> vmIdsbyUUID) {
        try {
            LOGGER.debug("Persisting virtual machine IP addresses for vSphere server [{}]", vSphereServer.getName());

            // Get the IPs that need to be created
            List<VirtualMachineIPAddresses> ipcToCreate = vmIPAddressChanges.getVMIPAddressesToCreate();
            List<VirtualMachineIPAddress> ipcToCreatePersistable = new ArrayList<VirtualMachineIPAddress>();
            for (VirtualMachineIPAddresses tmpIPs : ipcToCreate) {
                // Loop over IPs and create a persistable object for each
                Long vmId = tmpIPs.getVmId();
                // Creates may carry only a UUID. Entries that resolve to no VM ID are dropped
                // silently.
                if (vmId == null && tmpIPs.getVmUUID() != null) {
                    vmId = vmIdsbyUUID.get(tmpIPs.getVmUUID());
                }
                if (vmId != null) {
                    for (String ipAddress : tmpIPs.getIpAddresses()) {
                        ipcToCreatePersistable.add(new VirtualMachineIPAddress(vmId, ipAddress));
                    }
                }
            }

            // Get the IPs to update
            List<VirtualMachineIPAddresses> ipcToUpdate = vmIPAddressChanges.getVMIPAddressesToUpdate();
            List<VirtualMachineIPAddress> ipcToUpdatePersistable = new ArrayList<VirtualMachineIPAddress>();
            for (VirtualMachineIPAddresses tmpIPs : ipcToUpdate) {
                // Loop over IPs and create a persistable object for each
                Long vmId = tmpIPs.getVmId();
                // Update entries are expected to already carry a VM ID; no UUID lookup is done for
                // them.
                for (String ipAddress : tmpIPs.getIpAddresses()) {
                    ipcToUpdatePersistable.add(new VirtualMachineIPAddress(vmId, ipAddress));
                }
            }

            // Creates and updates are written in one DAO call.
            inventoryUpdateDao.persistIPAddresses(ipcToCreatePersistable, ipcToUpdatePersistable);

            LOGGER.debug("Virtual machine IP addresses persisted for vSphere server [{}]", vSphereServer.getName());

            return true;
        } catch (Exception e) {
            LOGGER.error("Error persisting virtual machine IP addresses for vSphere server [{}]", vSphereServer.getName(), e);
        }

        return false;
    }

    /**
     * Per-server record of the last connection error message and when it was last logged, used to
     * throttle repeated logging.
     */
    private static class ConnectionErrorInformation {
        private long lastLoggedTime;
        private final String lastErrorMessage;

        /**
         * Constructs a new connection error instance
         * 
         * @param lastErrorMessage The last error message received.
         */
        ConnectionErrorInformation(String lastErrorMessage) {
            this.lastErrorMessage = lastErrorMessage;
            this.lastLoggedTime = System.currentTimeMillis();
        }

        /**
         * Determines whether the given errorMessage is, in fact, the same error.
         * 
         * @param errorMessage The error message
         * @return True if the errorMessage is the same as the last seen error; otherwise false
         */
        boolean isSameError(String errorMessage) {
            // Comparison is exact string equality; a null message is never treated as the same
            // error.
            return (errorMessage != null && errorMessage.equals(lastErrorMessage));
        }

        /**
         * returns the millisecond version of the last time in which an error was logged.
         * 
         * @return long System milliseconds.
         */
        long getLastLoggedTime() {
            return lastLoggedTime;
        }

        /**
         * Sets the last logged time.
         * 
         * @param lastLoggedTime
         */
        void setLastLoggedTime(long lastLoggedTime) {
            this.lastLoggedTime = lastLoggedTime;
        }
    }
}
