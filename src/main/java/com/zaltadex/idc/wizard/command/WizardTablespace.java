package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;

import java.io.Serializable;

/**
 * An Oracle permanent tablespace as offered for selection on a wizard page.
 */
public class WizardTablespace implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * For the holder to serialize, the tablespace set here must be serializable too, because the
	 * field is not transient.
	 */
	private OracleTablespace oracleTablespace;

	public OracleTablespace getOracleTablespace() {
		return oracleTablespace;
	}

	public void setOracleTablespace(OracleTablespace oracleTablespace) {
		this.oracleTablespace = oracleTablespace;
	}
}
