/*
 * Gathers blocking-chain query parameters from comparisons passed in by ExtractQueryParamsVisitor
 * into one BlockingChainQueryParams, which the provider reads through getParams afterwards. Only
 * DatabaseId and Time count as param properties, and handleParamExpression reports whether a
 * comparison was absorbed.
 */
package com.telletix.dpa.swis.dataprovider.blocking;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingChainParamHandler implements QueryParamHandler<BlockingChainQueryProperty>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockingChainParamHandler.class);

	private static final EnumSet<BlockingChainQueryProperty> PARAM_PROPERTIES = EnumSet.of(BlockingChainQueryProperty.DATABASE_ID,
		BlockingChainQueryProperty.TIME);

	private final BlockingChainQueryParams params;

	public BlockingChainParamHandler()
	{
		this.params = new BlockingChainQueryParams();
	}

	public BlockingChainQueryParams getParams()
	{
		return params;
	}

	@Override
	public BlockingChainQueryProperty decodeProperty(String propertySwisName)
	{
		// Unknown names give null.
		return BlockingChainQueryProperty.parse(propertySwisName);
	}

	@Override
	public boolean handleParamExpression(BlockingChainQueryProperty param, ComparisonKind comparisonKind, Object value)
	{
		LOGGER.trace("paramExpression: {}, {}, {}, {}", param, comparisonKind, value,
			(value == null) ? "" : (" (" + value.getClass().getSimpleName() + ")"));
		switch (param)
		{
		case DATABASE_ID:
			// Equal with an Integer adds one id and In with a Collection adds them all; any other
			// operator or value type falls through to false.
			if (comparisonKind == ComparisonKind.Equal && value instanceof Integer)
			{
				return params.addDatabaseId((Integer) value);
			}
			else if (comparisonKind == ComparisonKind.In && value instanceof Collection)
			{
				return params.addDatabaseIds((Collection<Integer>) value);
			}
			break;
		case TIME:
			if (value instanceof ZonedDateTime)
			{
				ZonedDateTime time = (ZonedDateTime) value;
				switch (comparisonKind)
				{
				// Strict bounds become inclusive by shifting one millisecond: Time > 10:00:00.000
				// sets start 10:00:00.001, and Time < 11:00 sets end 10:59:59.999. A second start
				// or end is refused by the setter, which returns false.
				case Greater:
					return params.setStartTime(time.plus(1, ChronoUnit.MILLIS));
				case GreaterOrEqual:
					return params.setStartTime(time);
				case Lower:
					return params.setEndTime(time.minus(1, ChronoUnit.MILLIS));
				case LowerOrEqual:
					return params.setEndTime(time);
				}
			}
		}
		return false;
	}

	@Override
	public boolean isParamProperty(BlockingChainQueryProperty property)
	{
		return PARAM_PROPERTIES.contains(property);
	}
}
