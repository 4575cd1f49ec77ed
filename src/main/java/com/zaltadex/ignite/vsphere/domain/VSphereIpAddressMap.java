/*
 * Indexes virtual machines by IP address, allowing several machines per address, and keeps each
 * machine's name by id.
 */
package com.zaltadex.ignite.vsphere.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VSphereIpAddressMap {

	private Map<String, List<Long>> ipMap = new HashMap<>();
	private Map<Long, String> vmNameMap = new HashMap<>();
	
	public List<String> getIpAddresses() {
		return new ArrayList<>(ipMap.keySet());
	}
	
	public String getVirtualMachineName(Long vmId) {
		return vmNameMap.get(vmId);
	}
	
	public List<Long> getVirtualMachineIds(String ipAddress) {
		// Returns null for an unknown address; otherwise returns the stored list itself.
		return ipMap.get(ipAddress);
	}
	
	public void addVirtualMachineIpAddress(String ipAddress, Long vmId, String name) {
		List<Long> list = ipMap.get(ipAddress);
		if (list == null) {
			list = new ArrayList<>();
			ipMap.put(ipAddress, list);
		}
		// Adding the same id twice appends it twice; the name is overwritten by the latest call.
		list.add(vmId);
		vmNameMap.put(vmId, name); 
	}
}
