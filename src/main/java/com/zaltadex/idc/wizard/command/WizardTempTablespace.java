package com.zaltadex.idc.wizard.command;

import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;

import java.io.Serializable;

/**
 * An Oracle temporary tablespace as offered for selection on a wizard page.
 */
public class WizardTempTablespace implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until one is set. The tablespace object must be serializable for this holder to
	 * serialize, because the field is not transient.
	 */
	private OracleTemporaryTablespace oracleTempTablespace;

	public OracleTemporaryTablespace getOracleTempTablespace() {
		return oracleTempTablespace;
	}

	public void setOracleTempTablespace(OracleTemporaryTablespace oracleTempTablespace) {
		this.oracleTempTablespace = oracleTempTablespace;
	}
}
