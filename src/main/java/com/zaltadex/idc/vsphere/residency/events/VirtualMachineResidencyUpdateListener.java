/*
 * Callback that receives a VirtualMachineMigration describing a virtual machine residency update.
 */
package com.zaltadex.idc.vsphere.residency.events;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;

public interface VirtualMachineResidencyUpdateListener {
    public void onVirtualMachineResidencyUpdate(VirtualMachineMigration migration);
    
}
