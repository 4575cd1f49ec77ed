/*
 * Registers, updates and unregisters vSphere servers, which are either vCenter Servers or single
 * ESX hosts, and lists the ones already registered. Registration and update connect with either a
 * user name and password or a credentials query resolved through the credentials service. They
 * then check the connection: the version, a live performance query, and whether hosts and virtual
 * machines are visible. The server row and its credentials are written inside one transaction.
 * Only after that commit do the inventory check, link adjustment, success log, audit record and
 * listener notifications run, and the connection is logged out on every path. Unregistration
 * disables the server, stops its monitor, then deletes its data, entities, credentials and row in
 * a fixed order.
 */
package com.zaltadex.idc.vsphere.registration;

import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.vsphere.VsphereLinkAdjuster;
import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.idc.vsphere.dao.VSphereEventsDataProviderDao;
import com.zaltadex.idc.vsphere.datasource.VSphereConnectionUtils;
import com.zaltadex.idc.vsphere.exceptions.UnsupportedVSphereVersionException;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.idc.vsphere.exceptions.VSphereRegistrationException;
import com.zaltadex.idc.vsphere.inventory.VSphereInventoryManager;
import com.zaltadex.idc.vsphere.inventory.dao.repository.VSphereInventoryUpdateDao;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereDeviceDao;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereMetricDao;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.idc.vsphere.residency.dao.VirtualMachineResidencyDao;
import com.zaltadex.idc.vsphere.service.VSphereEntityConfigurationInformationService;
import com.zaltadex.ignite.common.domain.Version;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.web.controller.vsphere.RegistrationStatus;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Collaborators arrive through setters after construction. Apart from the listener list, none is
 * checked for null before use, so each one must be wired before the public methods are called.
 */
public class VSphereRegistrationServiceImpl implements VSphereRegistrationService {

    /**
     * Receives progress, warning and error lines from every operation, including the escaped error
     * text built by setUpVsphereRegistrationException.
     */
    private final Logger wizardLogger = LoggerFactory.getLogger("com.zaltadex.idc.wizard.VSphereRegistrationLog");
    /**
     * Used only by logSuccess for the one-line success record, which is written with the server
     * name in the MDC.
     */
    private final Logger conLogger = LoggerFactory.getLogger("com.zaltadex.idc.wizard.VSphereRegistrationWizard");
    
    /**
     * Option read from a vCenter to name the new server; if it can't be read, the host of the
     * connection URL is used instead.
     */
    private static final String INSTANCE_NAME_OPTION = "VirtualCenter.InstanceName";
    /**
     * Option read only for a new vCenter whose URL carries no port, with "443" as the fallback.
     */
    private static final String WEB_SERVICE_PORT_OPTION_SSL = "WebService.Ports.https";

    /**
     * MessageFormat pattern: {0} takes the "vCenter Server" or "ESX Host" label, and each doubled
     * single quote prints as one quote.
     */
    private static final String ALREADY_REGISTERED_ERROR = "This {0} is already registered.\nTo change " +
            "the connection information, select the ''Update VMware Connection'' link from the Options page.";
    private static final String ALREADY_REGISTERED_ANB_DISABLED_ERROR = "This {0} is already registered, but " +
            "has been disabled. To enable it, call support.";
    /**
     * {0} takes the name of the vCenter that already holds the host, giving for example: This ESX
     * Host is already registered. The host is managed by vCenter Server 'vc-east'.
     */
    private static final String HOST_ALREADY_REGISTERED_VIA_VCENTER_ERROR = "This ESX Host is already registered. " +
            "The host is managed by vCenter Server ''{0}''.";
    /**
     * Has no placeholder and is phrased as a question. Putting VCENTER_CONTAINS_REGISTERED_HOST in
     * ignoredErrorCodes lets the same registration go past this check.
     */
    private static final String VCENTER_CONTAINS_REGISTERED_HOST_ERROR = "There are 1 or more ESX Hosts that are " +
            "registered, and are managed by the supplied vCenter Server. Registering the vCenter Server will " +
            "assimilate these hosts into the vCenter connection. Do you want to continue to register this vCenter Server?";
    /**
     * testConnection fills {0} with "hosts" or "virtual machines" and raises this text with code 7
     * when the matching inventory search comes back empty.
     */
    private static final String POSSIBLE_PERMISSION_PROBLEM_ERROR = "No {0} detected.\n\nPlease verify that the user " +
            "has permissions to view VMware hosts and virtual machines, and register again. Refer " +
            "to the \"read-only role\" instructions link on this page.";
    
    /**
     * Default for both the type label and the vCenter name in createVSphereRegistrationException
     * when no server is given.
     */
    private static final String UNKNOWN = "unknown";

    private VSphereInventoryFromRepositoryDao inventoryDao;
    private ConvDao convDao;
    private VSphereInventoryManager vSphereInventoryManager;
    /**
     * Minimum version string, parsed into a Version on every validateVersion call; it must be set
     * before any register or update.
     */
    private String supportedVsphereVersion;
    /**
     * Wraps the server insert or update together with the credentials write, so a failure in
     * either one rolls both back.
     */
    private TransactionTemplate transactionTemplate;
    /**
     * Puts links from PI to VM for the databases that the updated vSphere server is hosting.
     */
    private VsphereLinkAdjuster vSphereLinkAdjuster;
    private VSphereInventoryService vSphereInventoryService;
    private VSphereEntityConfigurationInformationService vSphereConfigInfoService;
    private VsphereManager vSphereManager;
    private VSphereEntityTimesDao vSphereEntityTimesDao;
    private VSphereMetricDao vSphereMetricDao;
    private VSphereInventoryUpdateDao vsphereInventoryUpdateDao;
    private VSphereDeviceDao deviceDao;
    private VSphereEventsDataProviderDao eventsDataProviderDao;
    private VirtualMachineResidencyDao virtualMachineResidencyDao;
    private RepositoryDao repositoryDao;
    private VSphereResidencyService residencyService;
    private IgniteParameterService parameterService;
    /**
     * May be null, in which case no listener is told about registrations or unregistrations.
     */
    private List<VSphereRegistrationListener> vSphereRegistrationListeners;
    private CredentialsService credentialsService;
    private CredentialsInitializer credentialsInitializer;
    private CredentialsRequestService vsphereCredentialsRequestService;
    private AuditService auditService;
    
    
    /**
     * Selects the verb in logSuccess. auditRegistration maps REG to a registered event and any
     * other value to an unregistered event.
     */
    private enum MsgType {
        REG,
        UPDATE,
        UNREG
    }
    
    public void setVsphereRegistrationListeners(List<VSphereRegistrationListener> vSphereRegistrationListeners) {
        this.vSphereRegistrationListeners = vSphereRegistrationListeners;
    }

    public void setSupportedVsphereVersion(String supportedVsphereVersion) {
        this.supportedVsphereVersion = supportedVsphereVersion;
    }
    
    public void setInventoryDao(VSphereInventoryFromRepositoryDao inventoryDao) {
        this.inventoryDao = inventoryDao;
    }
    
    public void setConvDao(ConvDao convDao) {
        this.convDao = convDao;
    }
    
    public void setVsphereInventoryManager(VSphereInventoryManager vsphereInventoryManager) {
        this.vSphereInventoryManager = vsphereInventoryManager;
    }

    public void setVsphereLinkAdjuster(VsphereLinkAdjuster vsphereLinkAdjuster) {
        this.vSphereLinkAdjuster = vsphereLinkAdjuster;
    }
    
    public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
        this.vSphereInventoryService = vsphereInventoryService;
    }
    
    public void setVsphereConfigInfoService(VSphereEntityConfigurationInformationService vsphereConfigInfoService) {
        this.vSphereConfigInfoService = vsphereConfigInfoService;
    }

    public void setVsphereManager(VsphereManager vsphereManager) {
        this.vSphereManager = vsphereManager;
    }

    public void setVsphereEntityTimesDao(VSphereEntityTimesDao vsphereEntityTimesDao) {
        this.vSphereEntityTimesDao = vsphereEntityTimesDao;
    }
    
    public void setVsphereMetricDao(VSphereMetricDao vsphereMetricDao) {
        this.vSphereMetricDao = vsphereMetricDao;
    }
    
    public void setVsphereInventoryUpdateDao(VSphereInventoryUpdateDao vsphereInventoryUpdateDao) {
        this.vsphereInventoryUpdateDao = vsphereInventoryUpdateDao;
    }
    
    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }
    
    public void setResidencyService(VSphereResidencyService residencyService) {
        this.residencyService = residencyService;
    }
    
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setDeviceDao(VSphereDeviceDao deviceDao) {
        this.deviceDao = deviceDao;
    }

    public void setVsphereEventsDataProviderDao(VSphereEventsDataProviderDao eventsDataProviderDao) {
        this.eventsDataProviderDao = eventsDataProviderDao;
    }

    public void setVirtualMachineResidencyDao(VirtualMachineResidencyDao virtualMachineResidencyDao) {
        this.virtualMachineResidencyDao = virtualMachineResidencyDao;
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setVsphereCredentialsRequestService(CredentialsRequestService vSphereCredentialsRequestService) {
        this.vsphereCredentialsRequestService = vSphereCredentialsRequestService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }
    
    @Override
    public VSphereServer getServer(Integer id) {
        return this.convDao.getServer(id);
    }

    @Override
    public List<VSphereServerInfo> getServerInfo() {
        // Each row's type key is overwritten in place with a display label: the ESX key becomes
        // "ESX/ESXi Host" and every other type becomes "vCenter Server".
        List<VSphereServerInfo> servers = convDao.getServerInfo();
        for (VSphereServerInfo info : servers) {
            if (VSphereServerType.fromKey(info.getServerType()) == VSphereServerType.ESX) {
                info.setServerType("ESX/ESXi Host");
            } else {
                info.setServerType("vCenter Server");
            }
        }
        return servers;
    }
    
    @Override
    public VSphereServer registerService(String host, String port, String user, char[] password, String credentialsQuery, Set<Integer> ignoredErrorCodes, RegistrationStatus status) {
        // The credentials mode is read once here and drives every later branch: the input checks,
        // where the connection gets its user and password, and which credentials store is written.
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);
        if (cyberArkEnabled) {
            wizardLogger.info("Attempting to register vSphere server={}, credentialsQuery={}", host, credentialsQuery);
            validateInputs(credentialsQuery);
        } else {
            wizardLogger.info("Attempting to register vSphere server={}, userName={}", host, user);
            validateInputs(user, password);
        }

        // A null set is replaced by an empty one, so registerServer can call contains on it
        // without a null check.
        final Set<Integer> errorCodes = (ignoredErrorCodes == null) ? new HashSet<Integer>() : ignoredErrorCodes;
        // create server connection info
        ServerConnection connection = null;
        try {
            Credentials credentials;
            // In credentials-query mode the query is resolved first. The returned user name and
            // password serve only this connection; what gets stored for the server is the query
            // itself.
            if (cyberArkEnabled) {
                setRegistrationStatus(status, "Getting credentials using CyberArk query");
                credentials = credentialsService.getCredentials(credentialsQuery);
                setRegistrationStatus(status, "Getting vSphere server connection");
                connection = VSphereConnectionUtils.getServerConnection(host, port, credentials.getUsername(),
                        credentials.getPassword(), true);
            } else {
                setRegistrationStatus(status, "Getting vSphere server connection");
                connection = VSphereConnectionUtils.getServerConnection(host, port, user, password, true);
            }
            ServiceInstance serviceInstance = connection.getServiceInstance();
            AboutInfo aboutInfo = serviceInstance.getAboutInfo();
            // The navigator is built once here and reused inside the transaction by registerHost
            // or registerServer to search the inventory.
            InventoryNavigator navigator = new InventoryNavigator(serviceInstance.getRootFolder());
            
            // testConnection throws before anything is written, so a rejected server leaves no row
            // behind.
            setRegistrationStatus(status, "Testing vSphere server connection");
            //validates connection
            testConnection(connection);
            
            // The type reported by the connected server, not anything the caller passed, decides
            // between host and vCenter registration.
            final VSphereServerType type = VSphereServerType.fromAboutInfoName(aboutInfo.name);
            
            // connection is reassigned above and so isn't effectively final; the anonymous
            // callback can only capture this final copy.
            final ServerConnection connection2 = connection;
            // Registration and credential storage share one transaction. If either throws, nothing
            // is committed and none of the steps after the transaction run.
            VSphereServer vsphereServer = transactionTemplate.execute(new TransactionCallback<VSphereServer>() {
                @Override
                public VSphereServer doInTransaction(TransactionStatus arg0) {
                    String text = "Registering " + ((type == VSphereServerType.ESX) ? "host" : "server");
                    try {
                        VSphereServer server;
                        if (type == VSphereServerType.ESX) {
                            setRegistrationStatus(status, text);
                            server = registerHost(connection2, navigator, errorCodes);
                        } else {
                            setRegistrationStatus(status, text);
                            server = registerServer(connection2, navigator, errorCodes);
                        }
                        // The credentials are keyed by server.getId(), which is read only after
                        // registerHost or registerServer has inserted the row.
                        if (cyberArkEnabled) {
                            vsphereCredentialsRequestService.setCredentialsRequest(server.getId(), credentialsQuery);
                        } else {
                            credentialsService.setCredentials(server.getId(), new CredentialsImpl(user, password));
                        }
                        return server;
                    } catch (Exception e) {
                        // Marks the transaction for rollback before rethrowing. A
                        // VSphereRuntimeException keeps its own type and code; anything else
                        // becomes a generic registration error that names the host.
                        arg0.setRollbackOnly();
                        if (e instanceof VSphereRuntimeException) {
                            throw (VSphereRuntimeException)e;
                        }
                        throw setUpVsphereRegistrationException(e, host);
                    }
                }
            });

            // These steps run after the commit, so the new server row is already in place for the
            // inventory check and the link adjuster.
            setRegistrationStatus(status, "Checking inventory");
            triggerCheckInventories(vsphereServer.getId());
            setRegistrationStatus(status, "Adjusting links");
            triggerLinkAdjuster(vsphereServer.getId());
            // Logging, auditing and listener notification come last.
            // notifyServiceRegisteredListeners swallows listener failures, so a listener cannot
            // turn a completed registration into an error.
            logSuccess(vsphereServer, MsgType.REG);
            auditRegistration(vsphereServer, MsgType.REG);
            notifyServiceRegisteredListeners(vsphereServer);
            return vsphereServer;
        } catch (VSphereRuntimeException e) {
            wizardLogger.error("Error occurred registering server", e);
            throw e;
        } catch (Exception e) {
            throw setUpVsphereRegistrationException(e, host);
        } finally {
            // The session is logged out whether registration succeeds or fails. connection stays
            // null when obtaining the connection itself failed, and then there is nothing to log
            // out.
            if (connection != null) {
                connection.logout();
            }
        }
    }

    @Override
    public boolean updateService(VSphereServer server, String user, char[] password, String credentialsQuery, RegistrationStatus status) {
        // Uses the same credentials-mode split as registerService, but the host and port always
        // come from the existing server object rather than from the caller.
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);
        if (cyberArkEnabled) {
            wizardLogger.info("Attempting to update vSphere server={}, host={}, credentialsQuery={}", server.getName(),
                    server.getHost(), credentialsQuery);
            validateInputs(credentialsQuery);
        } else {
            wizardLogger.info("Attempting to update vSphere server={}, host={}, userName={}", server.getName(), 
                    server.getHost(), user);
            validateInputs(user, password);
        }

        ServerConnection connection = null;
        try {
            Credentials credentials;
            if (cyberArkEnabled) {
                setRegistrationStatus(status, "Getting credentials using CyberArk query");
                credentials = credentialsService.getCredentials(credentialsQuery);
                setRegistrationStatus(status, "Getting vSphere server connection");
                connection = VSphereConnectionUtils.getServerConnection(server.getHost(), server.getPort(),
                        credentials.getUsername(), credentials.getPassword(), true);
            } else {
                setRegistrationStatus(status, "Getting vSphere server connection");
                connection = VSphereConnectionUtils.getServerConnection(server.getHost(), server.getPort(),
                        user, password, true);
            }

            setRegistrationStatus(status, "Testing vSphere server connection");
            //validates connection
            testConnection(connection);
            
            // The UUID check keeps an update from pointing an existing record at a different
            // machine. An ESX host is identified by the hardware UUID of its first HostSystem, and
            // a vCenter by its instance UUID.
            setRegistrationStatus(status, "Checking UUID");
            ServiceInstance serviceInstance = connection.getServiceInstance();
            AboutInfo aboutInfo = serviceInstance.getAboutInfo();
            String uuid;
            if (VSphereServerType.fromAboutInfoName(aboutInfo.name) == VSphereServerType.ESX) {
                InventoryNavigator navigator = new InventoryNavigator(serviceInstance.getRootFolder());
                ManagedEntity[] managedHosts = getManagedHosts(navigator);
                HostSystem firstHostSystem = getFirstHostSystem(managedHosts);
                uuid = firstHostSystem.getHardware().getSystemInfo().getUuid();
            } else {
                uuid = aboutInfo.getInstanceUuid();
            }
            // A mismatch stops the update with code 5 before anything is written.
            if (!server.getUuid().equals(uuid)) {
                throw new VSphereRegistrationException("UUID of new connection does not match the UUID " +
                        "of existing connection.", 5);
            }
            // The stored row is read before the update so auditChange can compare the old and new
            // host and port. If the read throws, oldServer stays null and no field change is
            // audited.
            VSphereServer oldServer = null;
            try {
                oldServer = convDao.getServer(server.getId());
            } catch (Exception e) {
                // this is ok
            }
            setRegistrationStatus(status, "Updating connection information");
            // The update and the credentials write commit together. The exception thrown from the
            // callback is unchecked, so the template rolls the transaction back.
            Boolean status2 = transactionTemplate.execute(new TransactionCallback<Boolean>() {
                @Override
                public Boolean doInTransaction(TransactionStatus arg0) {
                    try {
                        //update the server
                        int recordUpdate = convDao.updateServer(server);
                        // Any count other than exactly one updated row returns false without an
                        // exception. The transaction then commits with nothing else written, and
                        // the steps after it still run.
                        if (recordUpdate != 1) {
                            return false;
                        }
                        if (cyberArkEnabled) {
                            vsphereCredentialsRequestService.setCredentialsRequest(server.getId(), credentialsQuery);
                            // In credentials-query mode the query is recorded first, and then the
                            // stored vSphere credentials for this server are removed through the
                            // repository.
                            repositoryDao.removeVsphereCredentials(server.getId());
                        } else {
                            credentialsService.setCredentials(server.getId(), new CredentialsImpl(user, password));
                        }

                        return true;
                    } catch (Exception e) {
                        // Unlike registerService, this callback doesn't mark rollback-only itself;
                        // rollback follows from the unchecked exception leaving the template.
                        throw setUpVsphereRegistrationException(e, server.getHost());
                    }
                }
            });
            setRegistrationStatus(status, "Checking inventory");
            triggerCheckInventories(server.getId());
            setRegistrationStatus(status, "Adjusting links");
            triggerLinkAdjuster(server.getId());
            // The server's running monitor is destroyed only after the new connection details have
            // been saved and the inventory and links refreshed.
            vSphereManager.destroyMonitor(server.getId());
            logSuccess(server, MsgType.UPDATE);
            // Only host and port changes are audited; credentials are not part of the audit.
            auditChange(oldServer, server);
            // A null result from the template is reported as false.
            return(status2 != null) ? status2.booleanValue() : false;
        } catch (VSphereRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw setUpVsphereRegistrationException(e, server.getHost());
        } finally {
            if (connection != null) {
                connection.logout();
            }
        }
    }

    /**
     * Only null is rejected; an empty user name or an empty password passes through to the
     * connection attempt.
     */
    private void validateInputs(String user, char[] password) {
        if (user == null) {
            throw new VSphereRegistrationException("User name can't be null", VSphereRegistrationException.UNKNOWN_ERROR);
        }
        if (password == null) {
            throw new VSphereRegistrationException("Password can't be null", VSphereRegistrationException.UNKNOWN_ERROR);
        }
    }

    /**
     * Uses error code 99 rather than UNKNOWN_ERROR, and does not reject an empty query.
     */
    private void validateInputs(String credentialsQuery) {
        if (credentialsQuery == null) {
            throw new VSphereRegistrationException("CyberArk query can't be null",
                    99);
        }
    }

    /**
     * Builds, logs and returns the wrapper, and callers throw it. For example, host "vc01" with a
     * java.net.ConnectException whose message is empty gives "Error occurred registering server
     * vc01 - java.net.ConnectException".
     */
    private VSphereRegistrationException setUpVsphereRegistrationException(Exception e, String host) {
        String errMessage = "Error occurred registering server " + host + " - " +
                ((StringUtils.isEmpty(e.getMessage())) ? e.getClass().getName() : e.getMessage());
        // Escaping the text and then replacing CR and LF keeps the exception message on one log
        // line.
        wizardLogger.error("{}", StringEscapeUtils.escapeJava(errMessage).replaceAll("[\\r\\n]", " "));
        return new VSphereRegistrationException(errMessage, VSphereRegistrationException.UNKNOWN_ERROR, e);
    }

    @Override
    public void unregisterService(Integer id, RegistrationStatus status) {
        // The server is read first so that its name is still available for logging, auditing and
        // listeners after the row is deleted.
        VSphereServer server = convDao.getServer(id);
        wizardLogger.info("Attempting to unregister vSphere server={}", server.getName());
        
        setRegistrationStatus(status, "Getting monitored databases");
        // Both id lists are gathered before any deletion, because later steps remove the rows
        // these queries depend on.
        List<Integer> dbIds = inventoryDao.getMonitoredDatabaseIdsForServerId(id);
        
        setRegistrationStatus(status, "Getting monitored entities");
        List<Long> entityTimeIds = vSphereEntityTimesDao.getEntityTimeIdsForServerId(id);
        
        setRegistrationStatus(status, "Disabling vSphere server");
        // The server is flagged with 'X' before its monitor is stopped and its data removed.
        convDao.setMonitoredVsphereEnabled(id, 'X');
        
        setRegistrationStatus(status, "Clearing virtual machines");
        // remove residency timeline for db
        residencyService.deleteDatabaseResidencyForServer(id);
        // Each monitored database of this server loses its VM_AUTO_LINK parameter after the
        // server's database residency is deleted.
        for (Integer dbId : dbIds) {
            repositoryDao.deleteDatabaseParameter(dbId, "VM_AUTO_LINK");
        }
        
        setRegistrationStatus(status, "Stopping vSphere monitor");
        // stop monitor and wait for removal
        boolean status2 = vSphereManager.destroyMonitorAndWait(id, 30000);
        // The monitor must be gone before metric, entity and inventory data is deleted. If
        // destroyMonitorAndWait, given 30000 as its wait limit, reports failure, unregistration
        // stops here with STOP_MONITOR_FAILED and none of that data has been removed yet.
        if(!status2) {
            // failure to destroy monitor
            throw new VSphereRegistrationException("Unable to stop monitor for server id: " + id, VSphereRegistrationException.STOP_MONITOR_FAILED);
        } 

        setRegistrationStatus(status, "Cleaning data");
        // Metric tables are dropped for each entity time id before the entity time rows themselves
        // are deleted. A null or empty list skips both steps.
        if (entityTimeIds != null && !entityTimeIds.isEmpty()) {
            // delete data from vsphere tables
            for (Long entityTimeId : entityTimeIds) {
                vSphereMetricDao.deleteMetricTables(entityTimeId);
            }
            vSphereEntityTimesDao.deleteEntities(entityTimeIds);
        }
        // device
        deviceDao.deleteDeviceForServerId(id);

        // vsphere parameters
        repositoryDao.deleteVsphereServerParameters(id);
        
        // events
        eventsDataProviderDao.deleteEventsForServer(id);

        // residency timeline
        virtualMachineResidencyDao.deleteResidencyTimeline(id);

        // delete the vSphere entities
        vsphereInventoryUpdateDao.deleteVSphereEntityByServerId(VSphereEntityType.DATACENTER, id);
        // After datacenters, the remaining inventory entity types are deleted in this order:
        // clusters, hosts, virtual machines, then datastores. Every call is scoped to this server
        // id.
        vsphereInventoryUpdateDao.deleteVSphereEntityByServerId(VSphereEntityType.CLUSTER, id);
        vsphereInventoryUpdateDao.deleteVSphereEntityByServerId(VSphereEntityType.HOST, id);
        vsphereInventoryUpdateDao.deleteVSphereEntityByServerId(VSphereEntityType.VIRTUAL_MACHINE, id);
        vsphereInventoryUpdateDao.deleteVSphereEntityByServerId(VSphereEntityType.DATASTORE, id);

        // delete the stored credentials or the CyberArk credentials request
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE)) {
            // The mode is read again here, and only the store that the current mode uses is
            // cleared.
            vsphereCredentialsRequestService.removeCredentialsRequest(id);
        } else {
            credentialsService.removeCredentials(id);
        }

        // delete the server
        convDao.deleteServer(id);
        
        // logSuccess works from the server object read at the start. The credentials were removed
        // above, and logSuccess catches any failure to read them.
        logSuccess(server, MsgType.UNREG);
        auditRegistration(server, MsgType.UNREG);
        notifyServiceUnregisteredListeners(server);
    }
    
    /**
     * Builds a line such as: Successfully registered the vCenter Server [name=vc-east,
     * host=vc-east.local, user=ops, version=7.0.3.12345]. In credentials-query mode the query is
     * printed in place of the user.
     */
    private void logSuccess(VSphereServer server, MsgType type) {
        boolean cyberArkEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE);
        StringBuilder builder = new StringBuilder();
        builder.append("Successfully ");
        switch (type) {
            case REG:
                builder.append("registered");
                break;
            case UPDATE:
                builder.append("updated");
                break;
            case UNREG:
                builder.append("unregistered");
                break;
            default:
                break;
        }
        builder.append(" the ");
        // Any type other than VCENTER is labelled ESX Host.
        if(server.getServerType() == VSphereServerType.VCENTER) {
            builder.append("vCenter Server");
        } else {
            builder.append("ESX Host");
        }
        builder.append(" [name=").append(server.getName());
        builder.append(", host=").append(server.getHost());
        try {
            if (cyberArkEnabled) {
                builder.append(", credentialsQuery=");
                builder.append(vsphereCredentialsRequestService.getCredentialsRequest(server.getId()));
            } else {
                builder.append(", user=");
                builder.append(credentialsService.getCredentials(server.getId()).getUsername());
            }
        } catch (Exception e) {
            // A failed credentials lookup only drops that field from the message, so logging never
            // aborts an operation that already succeeded.
            wizardLogger.info("Tried to obtain credentials information for logging purpose but they could not be retrieved.");
        }
        builder.append(", version=").append(server.getVersion());
        builder.append(']');
        // escape the message and strip line breaks before logging it
        if (conLogger.isInfoEnabled()) {
            // The MDC is cleared both before and after, so the name key from this call neither
            // mixes with leftover values nor reaches later log lines on this thread.
            try {
                MDC.clear();
                MDC.put("name", server.getName());
                conLogger.info("{}", StringEscapeUtils.escapeJava(builder.toString()).replaceAll("[\\r\\n]", " "));
            } finally {
                MDC.clear();
            }
        }
    }
    
    /**
     * Passes true for all three flags of checkInventories; any exception propagates to the caller.
     */
    private void triggerCheckInventories(Integer serverId) throws Exception {
        vSphereInventoryManager.checkInventories(serverId, true, true, true);
    }

    /**
     * Adjusts links for every monitored database, not only this server's; serverId appears only in
     * the error log.
     */
    private void triggerLinkAdjuster(Integer serverId) {
        // now trigger the link adjuster for the server
        try {
            List databaseIds = repositoryDao.getMonitoredDatabases();

            if (databaseIds != null && !databaseIds.isEmpty()) {
                // One timestamp is taken for the whole adjustment run.
                long adjustTimestamp = System.currentTimeMillis();
                // Links are adjusted only when at least one database is monitored and the
                // VM_AUTO_LINK repository parameter is true.
                if (parameterService.getRepositoryParameterValue(Parameter.VM_AUTO_LINK).getBoolean()) {
                    vSphereLinkAdjuster.adjustLinks(databaseIds, adjustTimestamp, vSphereInventoryService, vSphereConfigInfoService);
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a link failure never fails a registration or
            // update.
            wizardLogger.error("Unable to adjust links for vSphere server id {} .", serverId, e);
        }
    }
    
    /**
     * Checks run in order: the version first, then a live performance query, then whether hosts
     * and virtual machines are visible. The first two sit outside the try below, so their own
     * exceptions reach the caller unwrapped.
     */
    private void testConnection(ServerConnection connection) throws VSphereRuntimeException {
        ServiceInstance serviceInstance = connection.getServiceInstance();
        AboutInfo aboutInfo = serviceInstance.getAboutInfo();
        InventoryNavigator navigator = new InventoryNavigator(serviceInstance.getRootFolder());
        
        // check supported version
        validateVersion(aboutInfo.getVersion());

        // check performance query
        validatePerformanceQuery(connection, navigator);
        
        try {
            // check host permissions
            ManagedEntity[] managedHosts = getManagedHosts(navigator);
            // An empty host list raises the permission message with code 7, which asks the user to
            // check the read-only role; the virtual machine check below does the same.
            if ((managedHosts == null) || (managedHosts.length == 0)) {
                MessageFormat msgFormat = new MessageFormat(POSSIBLE_PERMISSION_PROBLEM_ERROR);
                throw new VSphereRegistrationException(msgFormat.format(new String[]{"hosts"}),
                        7);
            }
            
            // check virtual machine permissions
            ManagedEntity[] managedVirtualMachines = getManagedVirtualMachines(navigator);
            if ((managedVirtualMachines == null) || (managedVirtualMachines.length == 0)) {
                MessageFormat msgFormat = new MessageFormat(POSSIBLE_PERMISSION_PROBLEM_ERROR);
                throw new VSphereRegistrationException(msgFormat.format(new String[]{"virtual machines"}),
                        7);
            }
        } catch (VSphereRegistrationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure during the two searches becomes code 99, with the original message
            // appended.
            throw new VSphereRegistrationException(
                    "Unknown error occurred checking permissions. " + e.getMessage(),
                    99);
        }
        
    }
    
    /**
     * Registers a vCenter server.
     * 
     * If a server with the same UUID is already registered a {@link VSphereRegistrationException} will be thrown,
     * as it will when ESX hosts managed by the vCenter are already registered and that error code isn't ignored.
     * 
     * @param ignoredErrorCodes error codes that don't stop the registration
     * 
     * @return the registered server
     */
    private VSphereServer registerServer(ServerConnection connection, InventoryNavigator navigator,
            Set<Integer> ignoredErrorCodes) throws RemoteException {
        ServiceInstance serviceInstance = connection.getServiceInstance();
        String optionInstanceName = INSTANCE_NAME_OPTION;
        // The instance name comes from the vCenter option; when the option can't be read, the host
        // of the connection URL is used.
        String instanceName = queryOption(serviceInstance, optionInstanceName,
                serviceInstance.getServerConnection().getUrl().getHost());
        String host = connection.getUrl().getHost();
        // A URL without an explicit port reports -1, which becomes a null port string. For
        // example, a URL with no port gives -1, portStr is null, and createNewVSphereServer then
        // uses the vCenter's HTTPS port option or "443".
        int properyPort = connection.getUrl().getPort();
        String portStr = (properyPort < 0) ? null : Integer.toString(properyPort);
        String uuid = serviceInstance.getAboutInfo().getInstanceUuid();
        VSphereServer server = createNewVSphereServer(instanceName, host, portStr, uuid, connection);
        // Every server returned here is compared by UUID, and a match requires both UUIDs to be
        // non-null.
        List<VSphereServer> servers = convDao.getServers(true, false);
        for (VSphereServer vsphereServer : servers) {
            if (vsphereServer != null && vsphereServer.getUuid() != null && server.getUuid() != null
                    && vsphereServer.getUuid().equals(server.getUuid())) {
                wizardLogger.error("New server '{}' has the same GUID ({}) as another server '{}'", server.getName(),
                        server.getUuid(), vsphereServer.getName());
                // A disabled duplicate and an enabled duplicate get different codes and messages,
                // so the user learns whether support must re-enable it.
                if (!vsphereServer.getEnabled()) {
                    // server exists and is disabled
                    throw createVSphereRegistrationException(vsphereServer, null, VSphereRegistrationException.ALREADY_REGISTERED_AND_DISABLED);
                } else {
                    // vsphere server already registered
                    throw createVSphereRegistrationException(vsphereServer, null, VSphereRegistrationException.ALREADY_REGISTERED);
                }

            }
            // For each registered ESX server, every host this vCenter manages is compared by
            // hardware UUID. A match means that host is already registered on its own.
            ManagedEntity[] managedHosts = getManagedHosts(navigator);
            // check if any hosts are registered
            if (vsphereServer != null && vsphereServer.getServerType() == VSphereServerType.ESX) {
                for (ManagedEntity managedHost : managedHosts) {
                    HostSystem host2 = (HostSystem) managedHost;
                    if (host2.getHardware().getSystemInfo().getUuid().equals(vsphereServer.getUuid())) {
                        // The check is skipped only when the caller put
                        // VCENTER_CONTAINS_REGISTERED_HOST in ignoredErrorCodes, which is how a
                        // confirmed registration gets past this question.
                        if (!ignoredErrorCodes.contains(VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST)) {
                            // needs to reregister ESX host
                            throw createVSphereRegistrationException(vsphereServer, null,
                                    VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST);
                        }
                    }
                }
            }
        }

        // Nothing is inserted until every duplicate check has passed. registerService reads the
        // server's id right after this insert to key its credentials.
        try {
            // save the server
            convDao.addServer(server);
        } catch (RuntimeException e) {
            // The message of the root cause goes into the VSphereDataAccessException text, and the
            // original exception is kept as the cause.
            String errMsg = ExceptionUtils.getRootException(e).getMessage();
            throw new VSphereDataAccessException("Error occurred adding VSphereServer (" + server.getName() + "). Cause: " + errMsg, e);
        }
        return server;
    }
    
    /**
     * Registers an ESX host.
     * 
     * If the host is already registered, directly or through a vCenter server, a
     * {@link VSphereRegistrationException} will be thrown.
     * 
     * @param ignoredErrorCodes error codes that don't stop the registration
     * @throws RemoteException if the host can't be queried
     */
    private VSphereServer registerHost(ServerConnection connection, InventoryNavigator navigator,
            Set<Integer> ignoredErrorCodes) throws RemoteException {
        // A direct ESX connection is read through the first HostSystem in its inventory. That
        // host's name, URL and hardware UUID describe the new server.
        HostSystem host = getFirstHostSystem(getManagedHosts(navigator));
        
        String instanceName = host.getName();
        String hostStr = host.getServerConnection().getUrl().getHost();
        int properyPort = host.getServerConnection().getUrl().getPort();
        String portStr = (properyPort < 0) ? null : Integer.toString(properyPort);
        String uuid = host.getHardware().getSystemInfo().getUuid();
        
        // check if the host is already registered
        VSphereHost vsphereHost = inventoryDao.getHostByUUID(uuid);
        
        // A host row with this UUID means the machine is already known, either as its own server
        // or under a vCenter. The owning server row decides which error is raised.
        if (vsphereHost != null && vsphereHost.getUniqueHardwareIdentifier().equals(uuid)) {
            // host is already registered
            VSphereServer serverDb = convDao.getServer(vsphereHost.getServerId());
            if (hostStr != null) {
                // A disabled owner always gives ALREADY_REGISTERED_AND_DISABLED, whether it is a
                // vCenter or a host.
                if (!serverDb.getEnabled()) {
                    // server exists and is disabled
                    throw createVSphereRegistrationException(serverDb, vsphereHost, VSphereRegistrationException.ALREADY_REGISTERED_AND_DISABLED);
                } else {
                    // If the owner is a vCenter, the message names that vCenter so the user knows
                    // where the host is managed.
                    if (serverDb.getServerType() == VSphereServerType.VCENTER) {
                        // this is already registered via vCenter
                        throw createVSphereRegistrationException(serverDb, vsphereHost, VSphereRegistrationException.HOST_ALREADY_REGISTERED_VIA_VCENTER);
                    } else {
                        // this host is already registered
                        throw createVSphereRegistrationException(serverDb, vsphereHost, VSphereRegistrationException.ALREADY_REGISTERED);
                    }
                }
            }
        }
        
        // save the server
        VSphereServer server = createNewVSphereServer(instanceName, hostStr, portStr, uuid, connection);
        // Only Spring's DataAccessException from the insert is wrapped here. Other runtime
        // exceptions pass to the transaction callback, which wraps them.
        try {
            convDao.addServer(server);
        } catch (DataAccessException e) {
            String errMsg = ExceptionUtils.getRootException(e).getMessage();
            throw new VSphereDataAccessException("Error occurred adding VSphereServer (" + server.getName() + "). Cause: " + errMsg, e);
        }
        return server;
    }

    /**
     * Proves the account can read performance data by running a real one-sample query against a
     * virtual machine. Any failure becomes a VSphereDataAccessException.
     */
    private boolean validatePerformanceQuery(ServerConnection connection, InventoryNavigator navigator) {
        try {
            ServiceInstance serviceInstance = connection.getServiceInstance();
            PerformanceManager performanceManager = serviceInstance.getPerformanceManager();
            
            ManagedEntity[] managedVirtualMachines = getManagedVirtualMachines(navigator);
            // With no virtual machines there is nothing to query, so this check passes, and
            // testConnection's own virtual machine check raises the permission error.
            if ((managedVirtualMachines == null) || (managedVirtualMachines.length == 0)) {
                if (wizardLogger.isWarnEnabled()) {
                    wizardLogger.warn("Unable to find any virtual machines for {}", 
                            connection.getUrl().getAuthority());
                }
                //no vms - so we can't check
                return true;
            }
            // The first virtual machine found is enough, because the query needs only one entity.
            ManagedEntity managedEntityForAnyVM = managedVirtualMachines[0];
            
            // step 1 - query perf provider summary
            int refreshRate = performanceManager.queryPerfProviderSummary(managedEntityForAnyVM).getRefreshRate();
            
            // step 2 - query perf..
            PerfQuerySpec pSpecs = new PerfQuerySpec();
            pSpecs.setEntity(managedEntityForAnyVM.getMOR());
            // A maximum of one sample keeps the test query small.
            pSpecs.setMaxSample(1);
            pSpecs.setFormat("normal");
            // The interval id is the refresh rate from the provider summary queried just above, so
            // the two calls must stay in this order.
            pSpecs.setIntervalId(refreshRate);
            
            // Only a non-null result counts as success.
            return performanceManager.queryPerf(new PerfQuerySpec[] {pSpecs}) != null;
        } catch (Exception e) {
            throw new VSphereDataAccessException(e);
        }
    }
    
    /**
     * Checks if the vsphere version is supported.
     * @param vSphereVersion the vsphere version
     * @throws UnsupportedVSphereVersionException if the supported version is greater than the version passed in
     */
    private void validateVersion(String vSphereVersion) throws UnsupportedVSphereVersionException {
        
        // Both strings are parsed on each call. The server's version must pass equalsOrGreater
        // against the configured minimum's version numbers; otherwise the exception message
        // carries both version strings.
        Version supported = new Version(supportedVsphereVersion);
        Version version = new Version(vSphereVersion);
        
        // check for minimum supported version
        if (!version.equalsOrGreater(supported.getVersionNumbers())) {
            
            String error = "VMware version " + vSphereVersion + " is not supported." +
                    "  Minimum supported version is " + supported.getVersionString() + ".";
            
            throw new UnsupportedVSphereVersionException(error);
        }
    }
    
    /**
     * Builds the unsaved server from the values the caller gathered plus the server's own
     * AboutInfo; the type again comes from the about name.
     */
    private VSphereServer createNewVSphereServer(String instanceName, String host, String port, String uuid, ServerConnection connection) {
        ServiceInstance serviceInstance = connection.getServiceInstance();
        AboutInfo aboutInfo = serviceInstance.getAboutInfo();
        VSphereServerType serverType = VSphereServerType.fromAboutInfoName(aboutInfo.name);
        
        VSphereServer server = new VSphereServer(instanceName, serverType);
        
        server.setUuid(uuid);
        // The version is stored as version and build joined by a dot, so "7.0.3" and "12345" give
        // "7.0.3.12345".
        server.setVersion(aboutInfo.getVersion() + "." + aboutInfo.getBuild());
        server.setHost(host);
        
        // Only a vCenter gets its port looked up here; an ESX host with no URL port keeps a null
        // port.
        if (serverType == VSphereServerType.VCENTER && port == null) {
            // get the default web service port from the vcenter
            port = queryOption(serviceInstance, WEB_SERVICE_PORT_OPTION_SSL, 
                    "443");
        }
        
        server.setPort(port);
        
        //All new servers always have ignore certs checked
        server.setIgnoreCerts(true);
        // New rows start enabled, with command START and status STOPPED.
        server.setEnabled(true);
        
        server.setCommand("START");
        server.setStatus("STOPPED");
        
        return server;
    }
    
    /**
     * Either a server or a host may be given. A server sets both the type label and the name; a
     * host alone only sets the label to ESX Host; with neither, both stay "unknown".
     */
    private VSphereRegistrationException createVSphereRegistrationException(VSphereServer vsphereServer,
                    VSphereHost host, int code) {
        String vSphereServerType = UNKNOWN;
        String vCenterName = UNKNOWN;
        
        if (vsphereServer != null) {
            vSphereServerType = (vsphereServer.getServerType() == VSphereServerType.VCENTER) ? "vCenter Server" : "ESX Host";
            vCenterName = vsphereServer.getName();
        } else if (host != null) {
            vSphereServerType = "ESX Host";
        }
        
        String msg = "Unknown error.";
        String[] stringArgs = null;
        // Codes not listed keep "Unknown error." with no arguments.
        // VCENTER_CONTAINS_REGISTERED_HOST also passes no arguments, because its message has no
        // placeholder.
        switch (code) {
            case VSphereRegistrationException.ALREADY_REGISTERED:
                msg = ALREADY_REGISTERED_ERROR;
                stringArgs = new String[] {vSphereServerType};
                break;
            case VSphereRegistrationException.ALREADY_REGISTERED_AND_DISABLED:
                msg = ALREADY_REGISTERED_ANB_DISABLED_ERROR;
                stringArgs = new String[] {vSphereServerType};
                break;
            case VSphereRegistrationException.HOST_ALREADY_REGISTERED_VIA_VCENTER:
                msg = HOST_ALREADY_REGISTERED_VIA_VCENTER_ERROR;
                stringArgs = new String[] {vCenterName};
                break;
            case VSphereRegistrationException.VCENTER_CONTAINS_REGISTERED_HOST:
                msg = VCENTER_CONTAINS_REGISTERED_HOST_ERROR;
                break;
        }
        
        MessageFormat format = new MessageFormat(msg);
        String errorMsg = format.format(stringArgs);
        
        // The exception carries the conflicting server, the conflicting host and the code, so the
        // caller can tell which case occurred.
        return new VSphereRegistrationException(errorMsg, vsphereServer, host, code, null);
    }
    
    /**
     * Searches below the root folder the navigator was built on for every entity of the given
     * managed type.
     */
    private ManagedEntity[] getManagedHosts(InventoryNavigator navigator) throws RemoteException {
        return navigator.searchManagedEntities("HostSystem");
    }

    private ManagedEntity[] getManagedVirtualMachines(InventoryNavigator navigator) throws RemoteException {
        return navigator.searchManagedEntities("VirtualMachine");
    }
    
    /**
     * Returns the first HostSystem in array order, or null when the array holds none.
     */
    private HostSystem getFirstHostSystem(ManagedEntity[] managedHosts) {
        for (ManagedEntity entity : managedHosts) {
            if (entity instanceof HostSystem) {
                // a host is always managed - so just return the first
                return (HostSystem) entity;
            }
        }
        return null;
    }
    
    /**
     * A null status means the caller isn't following progress, and the update is skipped.
     */
    private void setRegistrationStatus(RegistrationStatus status, String newStatus) {
        if (status != null) {
            status.setStatus(newStatus);
        }
    }
    
    
    /**
     * Reads the first value of the option through the OptionManager and returns its string form.
     * Any failure, including an empty result array, is logged at info and replaced by
     * defaultValue.
     */
    private String queryOption(ServiceInstance serviceInstance, String optionName, String defaultValue) {
        try {
            OptionManager optionManager = serviceInstance.getOptionManager();
            OptionValue[] optionValues = optionManager.queryOptions(optionName);
            return optionValues[0].getValue().toString();
        } catch (Exception e) {
            String reason = (e.getMessage() == null) ? e.getClass().getName() : e.getMessage(); 
            String host = serviceInstance.getServerConnection().getUrl().getHost();
            wizardLogger.info("Couldn't query {} for option {}. {}", host, optionName, reason);
            return defaultValue;
        }
    }

    /**
     * Notifies service registered listeners that a vsphere server was registered.
     */
    private void notifyServiceRegisteredListeners(VSphereServer vsphereServer) {
        // Each listener runs in its own try, so a listener that throws is logged at debug and the
        // remaining listeners are still called.
        if (vSphereRegistrationListeners != null) {
            for (VSphereRegistrationListener registrationListener : vSphereRegistrationListeners) {
                try {
                    registrationListener.serverRegistered(vsphereServer);
                } catch (Exception e) {
                    wizardLogger.debug("Error broadcasting vsphere server registered for [{}] to listener [{}]",
                            vsphereServer.getName(), registrationListener.getClass().getName(), e);
                }
            }
        }
    }

    /**
     * Notifies service unregistered listeners that a vsphere server was unregistered.
     */
    private void notifyServiceUnregisteredListeners(VSphereServer vsphereServer) {
        // Same isolation as the registered case: one failing listener neither stops the others nor
        // fails the unregistration.
        if (vSphereRegistrationListeners != null) {
            for (VSphereRegistrationListener registrationListener : vSphereRegistrationListeners) {
                try {
                    registrationListener.serverUnregistered(vsphereServer);
                } catch (Exception e) {
                    wizardLogger.debug("Error broadcasting vsphere server unregistered for [{}] to listener [{}]",
                            vsphereServer.getName(), registrationListener.getClass().getName(), e);
                }
            }
        }
    }
    
    private void auditRegistration(VSphereServer vsphereServer, MsgType type) {
        // REG gives VSPHERE_REGISTERED, and any other value gives VSPHERE_UNREGISTERED; the entity
        // id is the server id.
        auditService.auditEvent(AuditEvent.builder(type == MsgType.REG ? AuditActivityType.VSPHERE_REGISTERED : AuditActivityType.VSPHERE_UNREGISTERED)
                .setEntityId(vsphereServer.getId())
                .build());
    }

    private void auditChange(VSphereServer oldServer, VSphereServer vsphereServer) {
        // Both field changes are keyed by the old row's id, and each value is passed as a method
        // reference rather than as a string.
        if (oldServer != null) {
            // audit changes to server's host and port
            auditService.auditFieldChange(AuditActivityType.VSPHERE_CHANGED, Long.valueOf(oldServer.getId()), "Host",
                    oldServer::getHost, vsphereServer::getHost);
            auditService.auditFieldChange(AuditActivityType.VSPHERE_CHANGED, Long.valueOf(oldServer.getId()), "Port",
                    oldServer::getPort, vsphereServer::getPort);
        }
    }
}
