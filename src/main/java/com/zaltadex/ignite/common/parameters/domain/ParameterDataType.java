/*
 * Data types a parameter value can hold, each with a class name string and a flag marking the
 * numeric types that ParameterValue parses as numbers.
 */
package com.zaltadex.ignite.common.parameters.domain;

public enum ParameterDataType {
	STRING("java.lang.String", false),
	BOOLEAN("java.lang.Boolean", false),
	DATE("java.lang.Date", false),
	INTEGER("java.lang.Integer", true),
	LONG("java.lang.Long", true),
	DOUBLE("java.lang.Double", true);
	
	private final String className;
	private final boolean numberType;
	
	ParameterDataType(String className, boolean numberType) {
		this.className = className;
		this.numberType = numberType;
	}

	public String getClassName() {
		return className;
	}

	public boolean isNumberType() {
		return numberType;
	}
}
