package com.zaltadex.idc.wizard.healthcheck;

/**
 * <p>
 * <strong>INTERNAL USE ONLY</strong>
 *
 * A parameter or condition that was checked on a database to evaluate its health in terms of Infrastructure Detective monitoring. This parameter is to be included as a child of a {@link HealthCheckCategory} and cannot stand alone.
 *
 * The constructor is not public; instances should only be created by {@link DatabaseHealthCheck} classes which have access to the database settings.
 */
public class HealthCheckParameter {

	private HealthCheckCategoryType type;
	private String name;
	/**
	 * Pass or fail checks are encoded as 1.0 for pass and 0.0 for fail, compared against a
	 * recommended value of 1.0.
	 */
	private float actualValue;
	private float recommendedValue;
	private String unit;

	/**
	 * Internal-only constructor
	 * @param type the category this parameter belongs to
	 * @param name the name of the parameter
	 * @param actualValue the value found on the database
	 * @param recommendedValue the minimum value needed to pass the check
	 * @param unit the unit of the values, may be <code>null</code>
	 */
	HealthCheckParameter(HealthCheckCategoryType type, String name, float actualValue, float recommendedValue, String unit) {
		this.type = type;
		this.name = name;
		this.actualValue = actualValue;
		this.recommendedValue = recommendedValue;
		this.unit = unit;
	}

	/**
	 * Returns the actual value of this parameter
	 * @return the actual value
	 */
	public float getActualValue() {
		return this.actualValue;
	}

	/**
	 * Returns the name of this parameter
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the recommended or required value for this parameter
	 * @return the recommended value
	 */
	public float getRecommendedValue() {
		return this.recommendedValue;
	}

	/**
	 * Returns the {@link HealthCheckCategoryType} that this parameter is part of
	 * @return the category type
	 */
	public HealthCheckCategoryType getType() {
		return this.type;
	}

	/**
	 * Returns the unit of this parameter if one exists, i.e. MB, ms, etc. otherwise returns an empty string
	 * @return the unit, or an empty string
	 */
	public String getUnit() {
		return (this.unit != null ? this.unit : "");
	}

	/**
	 * Returns whether this parameter met the recommended criteria during the health check
	 * @return <code>true</code> if the actual value is as high as or higher than the recommended value; <code>false</code> otherwise.
	 */
	public boolean passedCheck() {
		// The comparison is inclusive; for example, an actual value of 1.0 against a recommended
		// value of 1.0 passes, while 0.0 fails.
		return (this.actualValue >= this.recommendedValue);
	}

	@Override
	public String toString() {
		// The recommended value is printed without an equals sign after its label.
		return this.getName() + " [category=" + this.type.toString() + ", passed=" + passedCheck() + ", actualValue=" + this.actualValue + ", recommendedValue" + this.recommendedValue + ", units=" + this.getUnit() + "]";
	}
}
