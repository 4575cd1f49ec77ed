/*
 * Compares the IP address sets that vSphere reports against the stored ones, matched by the same
 * map key, and sorts each vSphere entry into either the create list or the update list of a
 * VirtualMachineIPAddressChanges.
 */
package com.zaltadex.idc.vsphere.inventory.comparators;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddressChanges;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;

import java.util.Map;

public class VSphereVirtualMachineIPComparator {

	public VSphereVirtualMachineIPComparator() {
		super();
	}
	
	public VirtualMachineIPAddressChanges getIPAddressChanges(
			Map<String, VirtualMachineIPAddresses> existingVMIPAddresses,
			Map<String, VirtualMachineIPAddresses> vSphereIPAddresses) {
		VirtualMachineIPAddressChanges changes = new VirtualMachineIPAddressChanges();
		for (Map.Entry<String, VirtualMachineIPAddresses> vSphereEntry : vSphereIPAddresses.entrySet()) {
			String vSphereIPAddressesKey = vSphereEntry.getKey();
			VirtualMachineIPAddresses vSphereIPAddresses2 = vSphereEntry.getValue();
			VirtualMachineIPAddresses existingMatch = existingVMIPAddresses.get(vSphereIPAddressesKey);
			// A key with no stored counterpart means the whole address set is new.
			if (existingMatch == null) {
				changes.addVMIPAddressesToCreate(vSphereIPAddresses2);
			} else {
				// Sets whose addresses match are dropped. Stored keys absent from vSphere are
				// never reported, because only the vSphere map is walked.
				if (!vSphereIPAddresses2.addressesMatch(existingMatch)) {
					vSphereIPAddresses2.setVmId(existingMatch.getVmId()); // We need to ensure the VM ID is part of this 
					changes.addVMIPAddressesToUpdate(vSphereIPAddresses2);
				}
			}
		}
		return changes;
	}
}
