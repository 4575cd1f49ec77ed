/*
 * Names the columns of a blocking-overview row and maps each to the property name used in queries,
 * in both directions.
 */
package com.telletix.dpa.swis.dataprovider.blockingoverview;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum BlockingOverviewQueryProperty implements SwisProperty
{
	DATABASE_ID("DatabaseId"),
	BLOCKING_SESSIONS("BlockingSessions"),
	BLOCKED_SESSIONS("BlockedSessions"),
	TOTAL_TIME_BLOCKING("TotalTimeBlocking"),
	TOTAL_TIME_BLOCKED("TotalTimeBlocked"),
	TIMESLICE_UNIT("TimesliceUnit"),
	TIME("Time");

	/**
	 * Built once from values(); toUnmodifiableMap throws on a duplicate name, so every constant
	 * needs a distinct swisName.
	 */
	private static final Map<String, BlockingOverviewQueryProperty> map = Arrays.stream(BlockingOverviewQueryProperty.values())
		.collect(Collectors.toUnmodifiableMap(BlockingOverviewQueryProperty::getSwisName, property -> property));

	private final String swisName;

	BlockingOverviewQueryProperty(String swisName)
	{
		this.swisName = swisName;
	}

	@Override
    public String getSwisName()
    {
    	return swisName;
    }

	public static BlockingOverviewQueryProperty parse(String swisName)
	{
		// An unknown name returns null.
		return map.get(swisName);
	}

	/**
	 * The same read-only map is returned each time and translates requested properties into column
	 * positions.
	 */
	public static Map<String, BlockingOverviewQueryProperty> getMapping()
	{
		return map;
	}
}
