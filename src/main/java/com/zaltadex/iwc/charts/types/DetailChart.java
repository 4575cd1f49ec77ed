/*
 * Enumerates the detail chart types, each tied to a numeric id, a description, a category
 * dimension, a series dimension and a data value type. Callers can find a type by its id, by the
 * id written as a string, or by its pair of dimensions. Every constant reports the DETAIL family.
 * The ids are not in declaration order and leave gaps, so lookups scan all the constants rather
 * than indexing into them.
 */
package com.zaltadex.iwc.charts.types;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataValueType;

import java.util.Arrays;

/**
 * All values must be unique.
 * Combination must be unique.
 */
public enum DetailChart implements DataDimensionChart
{
	/**
	 * In this first group the category dimension varies and the series dimension is always WAIT.
	 */
	SQL(1, "Top SQL in Time Slice", DataDimension.SQL, DataDimension.WAIT),
	WAIT(2, "Top Waits in Time Slice", DataDimension.WAIT, DataDimension.WAIT),
	OSUSER(3, "Top O/S Users in Time Slice", DataDimension.OSUSER, DataDimension.WAIT),
	DBUSER(4, "Top Database Users in Time Slice", DataDimension.DBUSER, DataDimension.WAIT),
	SESSION(5, "Top Sessions in Time Slice", DataDimension.SESSION, DataDimension.WAIT),
	MACHINE(6, "Top Machines in Time Slice", DataDimension.MACHINE, DataDimension.WAIT),
	PROGRAM(7, "Top Programs in Time Slice", DataDimension.PROGRAM, DataDimension.WAIT),
	DATABASE(9, "Top Databases in Time Slice", DataDimension.DATABASE, DataDimension.WAIT),
	PARTITION(16, "Top Partitions in Time Slice", DataDimension.PARTITION, DataDimension.WAIT),
	MODULE(18, "Top Modules in Time Slice", DataDimension.MODULE, DataDimension.WAIT),
	ACTION(20, "Top Actions in Time Slice", DataDimension.ACTION, DataDimension.WAIT),
	FILE(22, "Top Files in Time Slice", DataDimension.FILE, DataDimension.WAIT),
	DRIVE(32, "Top Drives in Time Slice", DataDimension.DRIVE, DataDimension.WAIT),
	OBJECT(24, "Top Objects in Time Slice", DataDimension.OBJECT, DataDimension.WAIT),
	PLAN(26, "Top Plans in Time Slice", DataDimension.PLAN, DataDimension.WAIT),
	PROCEDURE(28, "Top Procedures in Time Slice", DataDimension.PROCEDURE, DataDimension.WAIT),
	OPERATION(30, "Top Operations in Time Slice", DataDimension.OPERATION, DataDimension.WAIT),
	WAIT_INSTRUMENT(31, "Top Wait Instruments in Time Slice", DataDimension.WAIT_INSTRUMENT, DataDimension.WAIT),
	
	// interval / group-by swapped
	TIMESLICE_WAIT(0, "Top Waits in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.WAIT),
	TIMESLICE_SQL(8, "Top SQL in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.SQL),
	TIMESLICE_OSUSER(10, "Top O/S Users in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.OSUSER),
	TIMESLICE_DBUSER(11, "Top Database Users in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.DBUSER),
	TIMESLICE_SESSION(12, "Top Sessions in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.SESSION),
	TIMESLICE_MACHINE(13, "Top Machines in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.MACHINE),
	TIMESLICE_PROGRAM(14, "Top Programs in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.PROGRAM),
	TIMESLICE_DATABASE(15, "Top Databases in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.DATABASE),
	TIMESLICE_PARTITION(17, "Top Partitions in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.PARTITION),
	TIMESLICE_MODULE(19, "Top Modules in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.MODULE),
	TIMESLICE_ACTION(21, "Top Actions in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.ACTION),
	TIMESLICE_FILE(23, "Top Files in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.FILE),
	TIMESLICE_DRIVE(33, "Top Drives in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.DRIVE),
	TIMESLICE_OBJECT(25, "Top Objects in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.OBJECT),
	TIMESLICE_PLAN(27, "Top Plans in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.PLAN),
	TIMESLICE_PROCEDURE(29, "Top Procedures in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.PROCEDURE),
	TIMESLICE_BLOCKING_SQL(34, "Blocking SQL in Time Slice", DataDimension.TIMESLICE, DataDimension.BLOCKING_SQL),
	TIMESLICE_OPERATION(35, "Top Operations in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.OPERATION),
	TIMESLICE_WAIT_INSTRUMENT(36, "Top Wait Instruments in Day by Time Slice", DataDimension.TIMESLICE, DataDimension.WAIT_INSTRUMENT),

	
	// Dedicated 'real-time' bar charts
	REALTIME_TIMESLICE_SQL(50, "Top SQL for Most Recent Time Slices", DataDimension.TIMESLICE, DataDimension.SQL),

	/**
	 * This entry and ANOMALY are the only ones that pass an explicit value type; every other entry
	 * gets WAIT_TIME.
	 */
	TIMESLICE_DEADLOCK_COUNTS(60, "Deadlock Counts in Time Slice", DataDimension.TIMESLICE, DataDimension.DEADLOCK, DataValueType.DEADLOCK_COUNTS),
	
	ANOMALY(70, "Anomaly Detection", DataDimension.TIMESLICE, DataDimension.ANOMALY, DataValueType.ANOMALY_HOURLY);

	private final DataDimension categoryDimension;
	private final DataDimension seriesDimension;
	private final DataValueType dataValueType;
	private final int id;
	private final String description;
	
	/**
	 * The four-argument form delegates with WAIT_TIME as the value type.
	 */
	DetailChart(int id, String description, DataDimension categoryDimension, DataDimension seriesDimension)
	{
		this(id, description, categoryDimension, seriesDimension, DataValueType.WAIT_TIME);
	}
	
	DetailChart(int id, String description, DataDimension categoryDimension, DataDimension seriesDimension, DataValueType dataValueType)
	{
		this.id = id;
		this.description = description;
		this.categoryDimension = categoryDimension;
		this.seriesDimension = seriesDimension;
		this.dataValueType = dataValueType;
	}
	
	public DataValueType getDataValueType()
	{
		return dataValueType;
	}
	
	public DataDimension getCategoryDimension()
	{
		return categoryDimension;
	}
	
	public DataDimension getSeriesDimension()
	{
		return seriesDimension;
	}
	
	/**
	 * Returns the same id as getId.
	 */
	public int toInt()
	{
		return id;
	}
	
	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public DataDimensionChartFamily getChartFamily()
	{
		// Fixed for every constant, whatever its dimensions.
		return DataDimensionChartFamily.DETAIL;
	}


	/**
	 * Both dimensions must be non-null, otherwise an IllegalArgumentException is thrown. The scan
	 * follows declaration order and returns the first match, so TIMESLICE/SQL yields TIMESLICE_SQL
	 * (id 8) and never REALTIME_TIMESLICE_SQL (id 50), which has the same pair. A pair that no
	 * constant uses returns null.
	 */
	public static DetailChart getType(DataDimension categoryDimension, DataDimension seriesDimension)
	{

		if (categoryDimension == null || seriesDimension == null)
			throw new IllegalArgumentException("Dimensions are required");

		// find a chart type with matching dimensions
		 return Arrays.stream(DetailChart.values()).filter(chart -> ((chart.getCategoryDimension() == categoryDimension) && (chart.getSeriesDimension() == seriesDimension))).findFirst().orElse(null);
	}


	@Override
	public String getDescription()
	{
		return description;
	}


	/**
	 * True for every constant whose category dimension is TIMESLICE, including the real-time,
	 * deadlock and anomaly entries, and false for the first group, which is keyed by other
	 * dimensions.
	 */
	public boolean supportsCustomEvents()
	{
		return categoryDimension == DataDimension.TIMESLICE;
	}

	/**
	 * Linear search by id. For example, 24 gives OBJECT, while an unused id such as 37 gives null.
	 */
	public static DetailChart fromInt(int value)
	{
		return  Arrays.stream(DetailChart.values()).filter(chart -> (chart).id == value).findFirst().orElse(null);
	}

	/**
	 * Any string that Integer.parseInt rejects, including null, an empty string or "8 " with a
	 * space, returns null rather than throwing. A valid number with no matching id also returns
	 * null, through fromInt.
	 */
	public static DetailChart fromString(String value)
	{
		try
		{
			return  fromInt(Integer.parseInt(value));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
