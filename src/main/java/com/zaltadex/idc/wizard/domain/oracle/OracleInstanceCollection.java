/*
 * Keeps instances in a TreeSet, so they stay sorted by instance number and an instance whose
 * number is already present is dropped on add.
 */
package com.zaltadex.idc.wizard.domain.oracle;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class OracleInstanceCollection implements Serializable {

	private static final long serialVersionUID = 7534006499773246197L;
	private Set<OracleInstance> instances = new TreeSet<OracleInstance>();

	public OracleInstanceCollection() {
	}

	public void addInstance(OracleInstance instance) {
		this.instances.add(instance);
	}

	public OracleInstance[] getInstances() {
		// Builds a new array each call, in ascending instance-number order.
		return this.instances.toArray(new OracleInstance[instances.size()]);
	}

	public int getInstanceCount() {
		return this.instances.size();
	}
}
