/*
 * Collects resource locks in insertion order. getLocks returns the backing list itself, so callers
 * can modify it directly.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

import java.util.ArrayList;
import java.util.List;

public class ResourceList {
	private final List<ResourceLock> locks = new ArrayList<>();

	public List<ResourceLock> getLocks() {
		return locks;
	}

	public void addLock(ResourceLock lock) {
		locks.add(lock);
	}

	
	
	
		
}
