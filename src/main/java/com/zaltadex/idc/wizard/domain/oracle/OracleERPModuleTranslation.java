/*
 * Holds a module name with its translation and joins the two into one display label.
 */
package com.zaltadex.idc.wizard.domain.oracle;

public class OracleERPModuleTranslation {

	private String moduleName;
	private String translation;

	public OracleERPModuleTranslation(String moduleName, String translation) {
		this.moduleName = moduleName;
		this.translation = translation;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getTranslation() {
		return translation;
	}

	public String getDisplayName() {
		// Puts the translation in parentheses after the name, so "AP" and "Payables" give "AP
		// (Payables)". A null part prints as the word null.
		return moduleName + " (" + translation + ")";
	}
}
