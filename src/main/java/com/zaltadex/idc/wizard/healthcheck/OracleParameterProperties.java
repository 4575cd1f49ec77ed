/*
 * Holds one Oracle value to check: whether it is read as an init parameter or a dynamic component
 * size, its name, its display units and the recommended value it is compared with.
 */
package com.zaltadex.idc.wizard.healthcheck;

public class OracleParameterProperties {
	/**
	 * Type codes that OracleHealthCheck compares to choose which DAO lookup reads the current
	 * value.
	 */
	public static final int DYMANIC_COMPONENT_PARAMETER = 0;
	public static final int DATABASE_PARAMETER = 1;

	private int parameterType;
	private String name;
	private String units;
	private long recommendedValue;
	
	public OracleParameterProperties(int parameterType, String paramName, String units, long recVal) {
		this.parameterType = parameterType;
		this.name = paramName;
		this.units = units;
		this.recommendedValue = recVal;
	}

	public String getName() {
		return name;
	}
	
	public String getUnits() {
		return units;
	}
	
	public long getRecommendedValue() {
		return recommendedValue;
	}
	
	public int getParameterType() {
		return parameterType;
	}
}
