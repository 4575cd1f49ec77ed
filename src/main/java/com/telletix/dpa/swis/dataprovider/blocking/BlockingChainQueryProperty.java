/*
 * Names the columns of a blocking-chain row and maps each to the property name used in queries, in
 * both directions.
 */
package com.telletix.dpa.swis.dataprovider.blocking;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum BlockingChainQueryProperty implements SwisProperty
{
	DATABASE_ID("DatabaseId"),
	CHAIN_NUMBER("ChainNumber"),
	SESSION_ID("SessionId"),
	BLOCKED_BY_SESSION("BlockedBySession"),
	WAIT_TIME_SECS("WaitTimeSecs"),
	TIME("Time");

	/**
	 * Built once from values(); toUnmodifiableMap throws on a duplicate name, so every constant
	 * needs a distinct swisName.
	 */
	private static final Map<String, BlockingChainQueryProperty> propertyMap = Arrays.stream(BlockingChainQueryProperty.values())
		.collect(Collectors.toUnmodifiableMap(BlockingChainQueryProperty::getSwisName, property -> property));

	private final String swisName;

	BlockingChainQueryProperty(String swisName)
	{
		this.swisName = swisName;
	}

	@Override
    public String getSwisName()
    {
    	return swisName;
    }

	public static BlockingChainQueryProperty parse(String swisName)
	{
		// An unknown name returns null.
		return propertyMap.get(swisName);
	}

	/**
	 * The same read-only map is returned each time and is used to translate requested properties
	 * into column positions.
	 */
	public static Map<String, BlockingChainQueryProperty> getMapping()
	{
		return propertyMap;
	}
}
