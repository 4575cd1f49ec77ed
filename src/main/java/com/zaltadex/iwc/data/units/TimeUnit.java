/*
 * Time units that act as DataUnits. Each holds its length in milliseconds, and that length drives
 * conversion, best-fit selection and the seconds view. The less-than and greater-than checks use
 * declaration order, which runs from shortest to longest.
 */
package com.zaltadex.iwc.data.units;

public enum TimeUnit implements DataUnit
{
	MILLISECONDS (1, "Milliseconds"),
	SECONDS (1000L, "Seconds"),
	MINUTES (60000L, "Minutes"),
	HOURS (3600000L, "Hours"),
	DAYS (86400000L, "Days");

	private final long intervalInMillis;
	private final String label;

	private TimeUnit(long timeIntervalInMillis, String label)
	{
		this.intervalInMillis = timeIntervalInMillis;
		this.label = label;
	}

	@Override
	public DataUnitType getUnitType()
	{
		return DataUnitType.TIME;
	}

	@Override
	public String getUnitLabel()
	{
		return label;
	}

	@Override
	public DataUnit getBestFitUnit(double valueInPrimitives)
	{
		// The value is turned into milliseconds first, so the thresholds work whatever unit it
		// came in. For example, 90 MINUTES is 5,400,000 ms: below 4 hours (14,400,000) and above 4
		// minutes (240,000), so MINUTES is chosen.
		double ms = valueInPrimitives * intervalInMillis;

		if (ms > 5 * DAYS.getIntervalInMilliseconds())
		{
			return DAYS;
		}
		else if (ms > 4 * HOURS.getIntervalInMilliseconds())
		{
			return HOURS;
		}
		else if (ms > 4 * MINUTES.getIntervalInMilliseconds())
		{
			return MINUTES;
		}
		else if (ms < SECONDS.getIntervalInMilliseconds())
		{
			return MILLISECONDS;
		}
		return SECONDS;
	}

	/**
	 * Converts a value expressed in this unit into the given unit.
	 *
	 * @param toUnit The unit to convert to; must be a TimeUnit.
	 * @param value The value to convert.
	 * @return The converted value.
	 */
	@Override
	public double convertValue(DataUnit toUnit, double value)
	{
		if (toUnit instanceof TimeUnit)
		{
			// For example, 2 HOURS converted to MINUTES is 2 * 3,600,000 / 60,000 = 120.
			double newValue = (value * intervalInMillis) / ((TimeUnit)toUnit).getIntervalInMilliseconds();
			return  newValue;
		}
		else
		{
			throw new IllegalArgumentException("DataUnit type mismatch [this=" + getUnitType() + ", arg=" + toUnit.getUnitType() + "]");
		}
	}

	@Override
	public boolean isLessThan(DataUnit other)
	{
		if (other instanceof TimeUnit)
		{
			// Enum compareTo follows declaration order, so MILLISECONDS is less than DAYS.
			return compareTo((TimeUnit)other) < 0;
		}
		else
		{
			throw new IllegalArgumentException("Invalid DataUnit class [" + other.getClass() + "]: Must be TimeUnit");
		}
	}

	@Override
	public boolean isGreaterThan(DataUnit other)
	{
		if (other instanceof TimeUnit)
		{
			return compareTo((TimeUnit)other) > 0;
		}
		else
		{
			throw new IllegalArgumentException("Invalid DataUnit class [" + other.getClass() + "]: Must be TimeUnit");
		}
	}

	public long getIntervalInMilliseconds()
	{
		return intervalInMillis;
	}

	public float getIntervalInSeconds()
	{
		// Float division keeps fractions, so MILLISECONDS gives 0.001.
		return (float)intervalInMillis / 1000;
	}

	/** Provide unique string interpreting indicated unit
	 */
	@Override
	public String getFullyQualifiedName()
	{
		// Example result: com.zaltadex.iwc.data.units.TimeUnit.SECONDS.
		return this.getClass().getName() + "." + this.toString();
	}
}
