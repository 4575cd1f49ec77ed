package com.zaltadex.idc.vsphere.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Container object to track IP changes made for virtual machines running on a specific vSphere
 * instance. This container separately tracks those IPs that need to be created for a virtual
 * machine and those that need to be updated.
 * 
 * 
 */
public class VirtualMachineIPAddressChanges {

    private List<VirtualMachineIPAddresses> vmIPAddressesToCreate = new ArrayList<VirtualMachineIPAddresses>();
    private List<VirtualMachineIPAddresses> vmIPAddressesToUpdate = new ArrayList<VirtualMachineIPAddresses>();

    /**
     * Add a virtual machine's IP addresses to the create queue
     * 
     * @param ip IP addresses to create
     */
    public void addVMIPAddressesToCreate(VirtualMachineIPAddresses ip) {
        vmIPAddressesToCreate.add(ip);
    }

    /**
     * Get the list of IP address to create
     * 
     * @return The create queue (list) of IP addresses
     */
    public List<VirtualMachineIPAddresses> getVMIPAddressesToCreate() {
        return vmIPAddressesToCreate;
    }

    /**
     * Add a virtual machine's IP addresses to the update queue
     * 
     * @param ip IP addresses to update
     */
    public void addVMIPAddressesToUpdate(VirtualMachineIPAddresses ip) {
        vmIPAddressesToUpdate.add(ip);
    }

    /**
     * Get the list of IP address to update
     * 
     * @return The update queue (list) of IP addresses
     */
    public List<VirtualMachineIPAddresses> getVMIPAddressesToUpdate() {
        return vmIPAddressesToUpdate;
    }

    /**
     * Determines whether there are any creations or updates
     * 
     * @return True if there are changes, false otherwise
     */
    public boolean getChangesExist() {
        return getUpdatesExist() || getCreatesExist();
    }

    /**
     * Determines whether there are any updates
     * 
     * @return True if there are updates, false otherwise
     */
    public boolean getUpdatesExist() {
        return (!vmIPAddressesToUpdate.isEmpty());
    }

    /**
     * Determines whether there are any creations
     * 
     * @return True if there are creations, false otherwise
     */
    public boolean getCreatesExist() {
        return (!vmIPAddressesToCreate.isEmpty());
    }
}
