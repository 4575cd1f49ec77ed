package com.zaltadex.idc.vsphere.inventory;

/**
 * A persistable object representing a single IP Address belonging to a specific virtual machine,
 * represented by the field {@link #vmId}.
 * 
 */
public class VirtualMachineIPAddress {

    private Long vmId;
    private String ipAddress;

    public VirtualMachineIPAddress(Long vmId, String ipAddress) {
        super();
        this.vmId = vmId;
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the virtual machine ID associated to this instance.
     * 
     * @return {@code vmId}
     */
    public Long getVmId() {
        return vmId;
    }

    /**
     * Returns the IP address represented by this instance.
     * 
     * @return {@code ipAddress}
     */
    public String getIpAddress() {
        return ipAddress;
    }
}
