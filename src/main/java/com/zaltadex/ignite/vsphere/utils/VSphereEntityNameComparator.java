/*
 * Orders entities by name, ignoring letter case; the same instance compares equal without reading
 * its name.
 */
package com.zaltadex.ignite.vsphere.utils;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

import java.util.Comparator;

public class VSphereEntityNameComparator implements Comparator<VSphereEntity> {

	@Override
	public int compare(VSphereEntity v1, VSphereEntity v2) {
		if (v1 == v2) return 0;
		return v1.getName().compareToIgnoreCase(v2.getName());
	}

}
