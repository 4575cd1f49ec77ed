/*
 * Keeps monitored databases linked to the vSphere virtual machine whose IP address matches theirs.
 * adjustLinks takes on-premise databases with automatic VM linking on and compares each with a
 * cached copy of its IP, status and VM id. It collects those that are new or changed, or that have
 * an IP when the inventory date has moved. updateLinksInRepo then looks each collected database's
 * IP up in the inventory map and links, relinks or unlinks it through the residency service. A
 * lock lets only one adjustment run at a time.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.idc.vsphere.service.VSphereEntityConfigurationInformationService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.domain.VSphereIpAddressMap;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachinePowerState;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Utility bean for adjusting (linking & unlinking) the linking status between monitored databases and their VSphereVirtualMachines.
 *
 */

public class VsphereLinkAdjuster{
    private static final Logger LOGGER = LoggerFactory.getLogger(VsphereLinkAdjuster.class);

    private IgniteParameterService parameterService;
    private VSphereResidencyService residencyService;
    /**
     * Per-database cache keyed by database id that persists between calls; the two constructor
     * arguments work out to two hours and fifteen minutes in milliseconds.
     */
    private final TimeoutHashMap<Integer, MonitoredDatabaseLite> monDatabases = new TimeoutHashMap<>(
            2 * 60 * 60 * 1000, 15 * 60 * 1000);
    /**
     * Starts at -1, so the first call treats the inventory as changed unless it also passes -1.
     */
    private long vSphereInventoryChangedDate = -1;
    private ReentrantLock adjusterLock = new ReentrantLock(false);

    public void setParameterService(IgniteParameterService parameterService){
        this.parameterService = parameterService;
    }

    public void setResidencyService(VSphereResidencyService residencyService){
        this.residencyService = residencyService;
    }

    /**
     * Dropping an entry makes the next adjustLinks treat the database as new and queue it for
     * relinking.
     */
    public void removeDBFromMap(Integer dbID){
        this.monDatabases.remove(dbID);
    }

    public void adjustLinks(List<MonitoredDatabaseProperties> monitoredDatabases, long vSphereInventoryChangedDate,
            VSphereInventoryService inventoryService, VSphereEntityConfigurationInformationService entityConfigService){
        try{
            // A second caller returns at once rather than waiting. The finally block checks
            // ownership because this early return never took the lock, and unlocking an unheld
            // ReentrantLock throws IllegalMonitorStateException.
            if (!adjusterLock.tryLock()){
                LOGGER.info("Could not adjustLinks as it is currently being performed.");
                return;
            }

            List<MonitoredDatabaseProperties> databasesToUpdate = new ArrayList<>();
            // Example: the first call queues every eligible database as new. A repeat with the
            // same date, statuses and IPs queues none. A call with a new date queues every one
            // that has an IP.
            final boolean inventoryChanged = this.vSphereInventoryChangedDate != vSphereInventoryChangedDate;
            
            // Stored before the loop, so a later call with the same date sees no inventory change.
            this.vSphereInventoryChangedDate = vSphereInventoryChangedDate;

            monitoredDatabases.stream().filter(mdp -> isLinkableToVM(mdp)).forEach(properties -> {

                if (parameterService.getDatabaseParameterValue(properties.getId(), Parameter.VM_AUTO_LINK).getBoolean()){
                    boolean changed = false;
                    if (monDatabases.containsKey(properties.getId())){
                        MonitoredDatabaseLite mdl = this.monDatabases.get(properties.getId(), false);

                        // A new VM id is recorded but does not set changed, so on its own it does
                        // not queue the database.
                        if (mdl.getVmId() == null || !mdl.getVmId().equals(properties.getVmID())){
                            mdl.setVmId(properties.getVmID());
                        }

                        if (mdl.getStatus() != properties.getStatus()){
                            mdl.setStatus(properties.getStatus());
                            changed = true;
                        }

                        // A null, empty or whitespace-only IP neither replaces the cached one nor
                        // counts as a change.
                        if (StringUtils.hasText(properties.getIP()) && !properties.getIP().equals(mdl.getIP())){
                            mdl.setIp(properties.getIP());
                            changed = true;
                        }
                    }else{
                        MonitoredDatabaseLite mdl = new MonitoredDatabaseLite(properties.getIP(), properties.getStatus(),
                                properties.getVmID());
                        monDatabases.put(properties.getId(), mdl);
                        // A database seen for the first time is always queued.
                        changed = true;
                    }

                    // if monitored database has been modified or
                    // the VS inventory has changed and the database does have an ip address, then update the database for vm
                    // residency
                    if (changed || (inventoryChanged && StringUtils.hasText(properties.getIP())))
                    	databasesToUpdate.add(properties);
                }else{
                    // With automatic linking off the cached entry is dropped, so turning it back
                    // on queues the database as new.
                    monDatabases.remove(properties.getId());
                }
            });

            // The inventory map is fetched only when at least one database needs updating.
            if (!databasesToUpdate.isEmpty()){
                updateLinksInRepo(databasesToUpdate, inventoryService, entityConfigService);
            }
        }finally{
            if (adjusterLock.isHeldByCurrentThread()){
                this.adjusterLock.unlock();
            }
        }
    }

    private boolean isLinkableToVM(MonitoredDatabaseProperties properties){
        DatabaseType type = properties.getDatabaseType();
        // Only on-premise databases qualify, and Azure SQL Database and Managed Instance types are
        // excluded even then.
        return DeploymentLocationType.fromString(parameterService.getDatabaseParameterValue(properties.getId(), Parameter.DATABASE_DEPLOYMENT).getValue()) == DeploymentLocationType.ON_PREMISE && 
				type != DatabaseType.AZURESQLDB && type != DatabaseType.AZURESQLMI;
    }

    private class MonitoredDatabaseLite{
        private String ip;
        private DatabaseStatus status;
        private String vmId;

        public String getVmId(){
            return vmId;
        }

        public void setVmId(String vmId){
            this.vmId = vmId;
        }

        public MonitoredDatabaseLite(String ip, DatabaseStatus status, String vmId){
            this.ip = ip;
            this.status = status;
            // vmId is not stored here
        }

        public void setIp(String ip){
            this.ip = ip;
        }

        public String getIP(){
            return this.ip;
        }

        public void setStatus(DatabaseStatus status){
            this.status = status;
        }

        public DatabaseStatus getStatus(){
            return this.status;
        }
    }

    private void updateLinksInRepo(List<MonitoredDatabaseProperties> monitoredDatabases,
            VSphereInventoryService inventoryService, VSphereEntityConfigurationInformationService configurationService){

        // Built once per batch and shared by all databases in it.
        VSphereIpAddressMap ipMap = inventoryService.getVirtualMachinesByIPAddressMap(true, true);

        for (int i = 0; i < monitoredDatabases.size(); i++){

            MonitoredDatabaseProperties properties = monitoredDatabases.get(i);

            String currentLinkedVmId = properties.getVmID();

            // modify the database -> vm link according to the sql server ip address and eventual ip address override
            List<Long> linkedVmIds = ipMap.getVirtualMachineIds(properties.getIP());

            if (linkedVmIds == null || linkedVmIds.isEmpty()){

                // An IP with no matching VM unlinks the database only if it currently has a link;
                // an unlinked one is left alone.
                if (StringUtils.hasText(currentLinkedVmId)){

                    // if there are no list of ids, then unlink the vm.
                    residencyService.clearDatabaseResidency(properties.getId(), properties.getName(), false);

                    LOGGER.info("Automatically unlinked monitored database [{}] from its virtual machine.",
                            properties.getName());
                }

            }else{

                // Reaching here means at least two VMs share the IP, since an empty list was
                // handled above.
                if (linkedVmIds.size() != 1){
                    
                    boolean foundPowered = false;
                    
                    // Power states are read by the same index as linkedVmIds, so entry j describes
                    // VM j.
                    List<VSphereVirtualMachinePowerState> powerStates = configurationService
                            .getVirtualMachinePowerState(linkedVmIds);

                    // we may be on the VM that we're actually linked too
                    // if so perform no action.
                    for (int j = 0; j < linkedVmIds.size(); j++){
                        // Compared as text because the stored VM id is a string.
                        String linkedVmId = linkedVmIds.get(j).toString();
                        VSphereVirtualMachinePowerState powerState = powerStates.get(j);
                        
                        if (linkedVmId.equals(properties.getVmID()) && powerState == VSphereVirtualMachinePowerState.ON){
                            foundPowered = true;
                            break;
                        }
                    }
                    
                    // A powered-on current link is kept. Otherwise the database goes to the one
                    // powered-on VM if exactly one exists, and is unlinked if not. Example: ids
                    // [11, 12, 13] with states [OFF, ON, OFF] and current link 11 relink to 12,
                    // while states [ON, ON, OFF] with current link 13 unlink it.
                    if (!foundPowered){
                        //check if only one is powered on
                        int poweredOnCount = 0;
                        int poweredOnIndex = -1;
                        
                        for (int k = 0; k < powerStates.size(); k++){
                            if (powerStates.get(k) == VSphereVirtualMachinePowerState.ON){
                                poweredOnCount++;
                                poweredOnIndex = k;
                            }
                        }
                        
                        if (poweredOnCount == 1){
                            Long powerVMId = linkedVmIds.get(poweredOnIndex);
                            String virtualMachineName = ipMap.getVirtualMachineName(powerVMId);
                            
                            LOGGER.debug(
                                    "Multiple VMs only one is powered on, linking monitored database [{}, {},{}] to VM [{}, {}]",
                                    properties.getId(), properties.getName(), properties.getIP(), powerVMId, virtualMachineName);
                            
                            residencyService.updateDatabaseResidency(properties.getId(), properties.getName(), powerVMId,
                                    virtualMachineName, false);
                            
                        }else{
                            //There are either no powered on VMs or more than one is powered on
                            LOGGER.info(
                                    "Multiple VMs and more than one is powered on or none are powered on.  Unlinking monitored database [{}, {}, {}]",
                                    properties.getId(), properties.getName(), properties.getIP());
                            
                            residencyService.clearDatabaseResidency(properties.getId(), properties.getName(), false);
                        }
                    }
                    

                    
                    
                }else{
                    Long vmId = linkedVmIds.get(0);
                    
                    // Relinks only when the single matching VM differs from the current link. A
                    // current link of "42" with VM 42 found does nothing, while a null link or
                    // "41" is updated.
                    if (currentLinkedVmId == null || !currentLinkedVmId.equals(String.valueOf(vmId))){
                        // otherwise just re-link it to the first VM found.
                        String virtualMachineName = ipMap.getVirtualMachineName(vmId);
    
                        residencyService.updateDatabaseResidency(properties.getId(), properties.getName(), vmId,
                                virtualMachineName, false);
    
                        LOGGER.info("Automatically linked monitored database [{}] to VM [{}]", properties.getName(),
                                virtualMachineName);
                    }
                }
            }
        }
    }
}
