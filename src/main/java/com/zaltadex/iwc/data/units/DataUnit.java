package com.zaltadex.iwc.data.units;

import java.io.Serializable;

/**
 * A unit of measure that can pick a display unit for a value and convert values into another unit
 * of the same type.
 */
public interface DataUnit extends Serializable
{
	public DataUnitType getUnitType();
	public String getUnitLabel();
	/**
	 * The value is given in this unit. The result is the unit that best suits its size for
	 * display.
	 */
	public DataUnit getBestFitUnit(double valueInPrimitives);
	public double convertValue(DataUnit toUnit, double value);
	// methods to allow comparison of units
	public boolean isLessThan(DataUnit other);
	/**
	 * Ordering is by the unit's own sort order. Units of another type are not comparable.
	 */
	public boolean isGreaterThan(DataUnit other);

	/** Provide unique string interpreting indicated unit
	 */
	String getFullyQualifiedName();


}
