/*
 * Serializable value holding an instance's id, number, name and host. Equality, hash and ordering
 * all rest on the instance number alone, so two objects with the same number but different ids or
 * hosts count as equal and collapse into one in sets.
 */
package com.zaltadex.idc.wizard.domain.oracle;

import java.io.Serializable;

/**
 * Represents an instance of a particular database
 */
public class OracleInstance implements Serializable, Comparable<OracleInstance> {

	private static final long serialVersionUID = 6990547558457525751L;
	private int instanceId;
	private int instanceNumber;
	private String instanceName;
	private String hostName;

	public OracleInstance(int instanceId, int instanceNumber, String instanceName, String hostName) {
		this.instanceId = instanceId;
		this.instanceNumber = instanceNumber;
		// A null name is stored as the text "null", so getInstanceName never returns null.
		this.instanceName = (instanceName != null) ? instanceName : "null";
		this.hostName = hostName;
	}

	public int getInstanceId() {
		return instanceId;
	}

	public int getInstanceNumber() {
		return instanceNumber;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public String getHostName() {
		return hostName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OracleInstance)) {
			return false;
		}

		return instanceNumber == ((OracleInstance) obj).instanceNumber;
	}

	@Override
	public int hashCode() {
		return instanceNumber;
	}

	@Override
	public int compareTo(OracleInstance oracleInstance) {
		// Orders by the difference of the numbers: comparing 3 with 1 gives 2, so instance 1 sorts
		// first.
		return instanceNumber - oracleInstance.instanceNumber;
	}
}
