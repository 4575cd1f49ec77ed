/*
 * Collects blocking-overview parameters from comparisons passed in by ExtractQueryParamsVisitor
 * into one BlockingOverviewQueryParams, read later through getParams. DatabaseId, Time and
 * TimesliceUnit count as param properties, and handleParamExpression reports whether a comparison
 * was absorbed.
 */
package com.telletix.dpa.swis.dataprovider.blockingoverview;

import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;
import com.telletix.informationservice.utils.queryparamhandler.QueryParamHandler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingOverviewQueryParamHandler implements QueryParamHandler<BlockingOverviewQueryProperty>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockingOverviewQueryParamHandler.class);

	private static final EnumSet<BlockingOverviewQueryProperty> PARAM_PROPERTIES = EnumSet.of(BlockingOverviewQueryProperty.DATABASE_ID,
		BlockingOverviewQueryProperty.TIME, BlockingOverviewQueryProperty.TIMESLICE_UNIT);

	private final BlockingOverviewQueryParams params;

	public BlockingOverviewQueryParamHandler()
	{
		this.params = new BlockingOverviewQueryParams();
	}

	public BlockingOverviewQueryParams getParams()
	{
		return params;
	}

	@Override
	public BlockingOverviewQueryProperty decodeProperty(String propertySwisName)
	{
		// Unknown names give null.
		return BlockingOverviewQueryProperty.parse(propertySwisName);
	}

	@Override
	public boolean handleParamExpression(BlockingOverviewQueryProperty param, ComparisonKind comparisonKind, Object value)
	{
		LOGGER.trace("paramExpression: {}, {}, {}{}", param, comparisonKind, value,
			(value == null) ? "" : (" (" + value.getClass().getSimpleName() + ")"));
		switch (param)
		{
		case DATABASE_ID:
			// Only equality with an Integer is accepted; unlike the blocking-chain handler, an In
			// list is not absorbed, as this provider serves one database.
			if (comparisonKind == ComparisonKind.Equal && value instanceof Integer)
			{
				return params.setDatabaseId((Integer) value);
			}
			break;
		case TIME:
			if (value instanceof ZonedDateTime)
			{
				ZonedDateTime time = (ZonedDateTime) value;
				switch (comparisonKind)
				{
				// Strict bounds are made inclusive by one millisecond: Time > 10:00:00.000 becomes
				// start 10:00:00.001; Time < 11:00 becomes end 10:59:59.999.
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
			break;
		case TIMESLICE_UNIT:
			// The integer is converted through TimeUnit.fromValue; the setter's result says
			// whether it was stored.
			if (comparisonKind == ComparisonKind.Equal && value instanceof Integer)
			{
				return params.setTimesliceUnit(TimeUnit.fromValue((Integer) value));
			}
			break;
		}
		return false;
	}

	@Override
	public boolean isParamProperty(BlockingOverviewQueryProperty property)
	{
		return PARAM_PROPERTIES.contains(property);
	}
}
