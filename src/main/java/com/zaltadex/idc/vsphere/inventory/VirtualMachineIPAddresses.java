package com.zaltadex.idc.vsphere.inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the IP addresses associated with a particular Virtual Machine.  This class will keep
 * track of the first address; once a different address is added, it stores all of the IP
 * addresses in a {@link List}.  If there is no more than one IP address, the
 * <code>ipAddress</code> contains the IP address (if any); otherwise, it is null.
 */
public class VirtualMachineIPAddresses {

    /**
     * The identifier of the Virtual Machine with which this list of IP address is associated
     */
    private Long vmId;

    /**
     * The UUID of the Virtual Machine with which this list of IP address is associated
     */
    private String vmUUID;

    /**
     * The IP address; this will be populated after the first IP address is added and remain
     * populated until a different IP address is added.  To account for the possibility that the
     * same IP address was added to a virtual machine twice, a repeated IP address is ignored
     * instead of being added to the list of IP addresses
     */
    private String ipAddress;

    /**
     * The list of IP addresses; this will be populated if there is more than one IP address for a
     * Virtual Machine
     */
    private List ipAddressList;

    /**
     * This constructor is used to construct a {@link VirtualMachineIPAddresses} using the UUID
     * of the Virtual Machine
     *
     * @param vmUUID {@link String} containing the UUID of the Virtual Machine
     */
    public VirtualMachineIPAddresses(String vmUUID) {
        // The identifier stays null until setVmId is called, so getVmId can return null for
        // instances built this way.
        this(null, vmUUID);
    }

    /**
     * This constructor is used to construct a {@link VirtualMachineIPAddresses} representing the
     * IP addresses of a particular Virtual Machine
     *
     * @param vmId {@link Long} holding the identifier of the Virtual Machine with which the IP
     *         addresses are associated
     * @param vmUUID {@link String} containing the UUID of the Virtual Machine
     */
    public VirtualMachineIPAddresses(Long vmId, String vmUUID) {
        this.vmId = vmId;
        this.vmUUID = vmUUID;
    }

    public void setVmId(Long vmId) {
        this.vmId = vmId;
    }

    /**
     * This method will be used to retrieve the identifier of the Virtual Machine with which the
     * IP addresses are associated
     *
     * @return {@link Long} holding the identifier of the Virtual Machine
     */
    public Long getVmId() {
        return vmId;
    }

    /**
     * This method will be used to retrieve the UUID of the Virtual Machine with which the IP
     * addresses are associated
     *
     * @return {@link String} containing the UUID of the Virtual Machine
     */
    public String getVmUUID() {
        return vmUUID;
    }

    /**
     * This method will be used to add an IP address to this list of IP addresses
     *
     * @param ipAddress {@link String} containing the IP address to add
     */
    public void addIpAddress(String ipAddress) {
        // If the IP address has not been set (and there isn't a list of IP addresses), we'll set
        // it; this will handle the initial setting of the IP address
        if (this.ipAddress == null && ipAddressList == null) {
            // A null address passed first leaves both fields null, so the next add is treated as
            // the first again.
            this.ipAddress = ipAddress;
        } else if (this.ipAddress != null) {
            // There already was an IP address, so we need to check to see if this IP address
            // matches this IP address
            // If so, we'll ignore the IP address; if not, we'll create a list of IP addresses and
            // put both IP addresses in the list
            if (!this.ipAddress.equals(ipAddress)) {
                // Switching to list mode keeps insertion order, so the first address stays at
                // index 0 and the new one follows it.
                ipAddressList = new ArrayList();
                ipAddressList.add(this.ipAddress);
                ipAddressList.add(ipAddress);
                // Clearing the single field is what marks list mode; from here on every add goes
                // through the list branch, and the list never shrinks back to a single address.
                this.ipAddress = null;
            }
        } else {
            // If the IP address is not in there add it
            if (!ipAddressList.contains(ipAddress)) {
                // The duplicate check keeps the list free of repeats, so its size is the count of
                // distinct addresses, e.g. adding A, B, A gives 2.
                ipAddressList.add(ipAddress);
            }
        }
    }

    /**
     * This method will be used to retrieve the number of IP addresses in this list
     *
     * @return <code>int</code> containing the number of IP addresses in this list
     */
    public int getIPAddressCount() {
        if (multipleAddresses()) {
            // A list is only created with two distinct entries, so this branch never returns less
            // than 2.
            return ipAddressList.size();
        }
        return ipAddress != null ? 1 : 0;
    }

    /**
     * This method will be used to determine whether multiple IP addresses have been added to this
     * list
     *
     * @return <code>boolean</code> indicating whether multiple IP addresses have been added
     */
    public boolean multipleAddresses() {
        return ipAddressList != null;
    }

    /**
     * This method will be used to retrieve the list of IP addresses in this list
     *
     * @return {@link String}[] containing the list of IP addresses
     */
    public String[] getIpAddresses() {
        if (multipleAddresses()) {
            // The returned array is a new one, so changes to it do not alter this object.
            return (String[]) ipAddressList.toArray(new String[ipAddressList.size()]);
        } else if (ipAddress != null) {
            return new String[] { ipAddress };
        }
        return new String[0];
    }

    /**
     * This method will be used to determine whether the passed <code>addresses</code> contains the
     * same list of IP addresses as this list of IP addresses
     *
     * @param addresses {@link VirtualMachineIPAddresses} for which to determine whether it matches
     *         this list of IP addresses
     * @return <code>boolean</code> indicating whether the two lists of IP addresses match
     */
    public boolean addressesMatch(VirtualMachineIPAddresses addresses) {
        // Ensure that the UUIDs match
        if (!vmUUID.equals(addresses.vmUUID)) {
            // Both objects must describe the same machine; a null UUID on this side throws
            // NullPointerException instead.
            throw new IllegalArgumentException(
                "Invalid Virtual Machine IP Address comparison: VM UUID mismatch [this=" + vmUUID +
                ", that=" + addresses.vmUUID + "]");
        }

        // If one of the 2 multiple addresses and the other is not, they don't match
        if (multipleAddresses() != addresses.multipleAddresses()) {
            return false;
        }

        // If they're not multiple addresses, we can do a simple equality test
        if (!multipleAddresses()) {
            // With no list on either side, each holds zero or one address, so plain equality
            // decides, and two empty instances match.
            return ipAddress == null ? addresses.ipAddress == null
                : ipAddress.equals(addresses.ipAddress);
        }

        // The sizes don't match, then they don't match
        if (ipAddressList.size() != addresses.ipAddressList.size()) {
            return false;
        }

        // Iterate over each element in the list and if one is not found in the other list, the
        // lists don't match
        for (int index = 0; index < ipAddressList.size(); index++) {
            // Because neither list holds duplicates, equal sizes plus one-way containment is
            // enough to prove the same set regardless of order, e.g. [A, B] matches [B, A].
            if (!addresses.ipAddressList.contains(ipAddressList.get(index))) {
                return false;
            }
        }
        return true;
    }
}
