package com.zaltadex.idc.wizard.domain.oracle;

import java.io.Serializable;

public class OracleTemporaryTablespace implements Serializable {

	/**
	 * Fixed serialVersionUID keeps older serialized forms readable.
	 */
	private static final long serialVersionUID = 5833829567021557127L;
	// Attributes
	// Name of the tablespace
	private String name;
	// Indicates if this tablespace will be used as the default tablespace
	// (GUI)
	private boolean defaultTablespace;
	// Indicates if this tablespace is the default tablespace (DATABASE)
	private boolean isDefaultTablespace = false;

	public OracleTemporaryTablespace(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean getUseAsDefaultTablespace() {
		return defaultTablespace;
	}

	public void setUseAsDefaultTablespace(boolean defaultTablespace) {
		this.defaultTablespace = defaultTablespace;
	}

	public boolean isDefaultTablespace() {
		return this.isDefaultTablespace;
	}

	public void setIsDefaultTablespace(boolean isDefaultTablespace) {
		this.isDefaultTablespace = isDefaultTablespace;
	}
}
