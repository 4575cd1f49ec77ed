/*
 * Produces per-time-slice blocking statistics rows for one database. The filtered path lets
 * BlockingOverviewQueryParamHandler pull DatabaseId, Time and TimesliceUnit out of the expression;
 * generateTuples then requires a database id, defaults the slice unit to MINUTE, fetches records
 * from blockingOverviewServiceAdapter, turns each record into one row and keeps it only when the
 * remaining expression evaluates to TRUE. The adapter must be set through its setter before a
 * query runs.
 */
package com.telletix.dpa.swis.dataprovider.blockingoverview;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingOverviewDataProvider extends BaseDataProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockingOverviewDataProvider.class);

	private BlockingOverviewServiceAdapter blockingOverviewServiceAdapter;

	@Override
	public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> properties)
	{
		LOGGER.trace("createRelation");
		// Without a filter no database id is set, so validateInputs raises
		// IllegalArgumentException.
		return generateTuples(properties, entityRef, new BlockingOverviewQueryParamHandler().getParams(), null);
	}

	@Override
	public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityRef, Iterable<IProperty> properties, IExpression expression)
	{
		LOGGER.trace("createFilteredRelation: {}", expression);
		BlockingOverviewQueryParamHandler paramHandler = new BlockingOverviewQueryParamHandler();
		expression = (IExpression) expression.accept(new ExtractQueryParamsVisitor(paramHandler, getQueryExpressionFactory()));
		LOGGER.debug("Params: {}", paramHandler.getParams());
		LOGGER.debug("Remaining expression: {}", expression);
		return generateTuples(properties, entityRef, paramHandler.getParams(), expression);
	}

	private List<ITuple> generateTuples(Iterable<IProperty> properties, IStorageEntityReference entityRef, BlockingOverviewQueryParams queryParams,
											 IExpression expression)
	{
		validateInputs(queryParams);
		Integer databaseId = queryParams.getDatabaseId();
		// A query that names no unit gets MINUTE, and its value is what the TimesliceUnit column
		// then shows.
		TimeUnit timesliceUnit = queryParams.hasTimesliceUnit() ? queryParams.getTimesliceUnit() : TimeUnit.MINUTE;

		Tuple template = createTupleForProperties(properties);
		EvaluableTuple evaluableTuple = new EvaluableTuple(template, entityRef.getProperties());
		int fieldCount = template.getFieldCount();
		BlockingOverviewQueryProperty[] attributes = translateProperties(properties, BlockingOverviewQueryProperty.getMapping(),
			new BlockingOverviewQueryProperty[fieldCount]);

		// Start and end times are passed exactly as extracted, possibly null, since this provider
		// neither defaults nor checks them.
		List<BlockingOverviewServiceAdapter.Record> records = blockingOverviewServiceAdapter.queryData(getRepository(),
			queryParams.getStartTime(), queryParams.getEndTime(), databaseId, timesliceUnit);

		List<ITuple> tuples = new ArrayList<>();
		for (BlockingOverviewServiceAdapter.Record record : records)
		{
			Tuple tuple = new Tuple(template);
			for (int field = 0; field < fieldCount; field++)
			{
				BlockingOverviewQueryProperty attribute = attributes[field];
				Object value = null;
				// Each of the enum's seven constants has a case; the default only fires for a
				// constant added without a matching case here.
				switch (attribute)
				{
				case DATABASE_ID:
					value = databaseId;
					break;
				case BLOCKING_SESSIONS:
					value = record.getBlockingSessions();
					break;
				case BLOCKED_SESSIONS:
					value = record.getBlockedSessions();
					break;
				case TOTAL_TIME_BLOCKING:
					value = record.getTotalTimeBlocking();
					break;
				case TOTAL_TIME_BLOCKED:
					value = record.getTotalTimeBlocked();
					break;
				case TIME:
					value = record.getTime();
					break;
				case TIMESLICE_UNIT:
					value = (timesliceUnit != null) ? timesliceUnit.getValue() : null;
					break;
				default:
					throw new IllegalStateException("Unknown property type: " + attribute);
				}
				// Null record values become DBNull.Value so the row holds a database null.
				if (value == null)
				{
					value = DBNull.Value;
				}
				tuple.set(field, value);
			}

			// The remaining expression sees the fully filled row; a null expression keeps every
			// record.
			if (expression == null || Boolean.TRUE.equals(expression.evaluate(evaluableTuple.setTuple(tuple))))
			{
				tuples.add(tuple);
			}
		}

		return tuples;
	}

	@Override
	public boolean entitySupportsFilters(IStorageEntityReference entityRef)
	{
		return true;
    }

	/**
	 * Only the database id is required; time bounds and slice unit are optional here.
	 */
	private void validateInputs(BlockingOverviewQueryParams queryParams)
	{
		if (!queryParams.hasDatabaseId())
		{
			throw new IllegalArgumentException("DatabaseId not set");
		}
	}

	public void setBlockingOverviewServiceAdapter(BlockingOverviewServiceAdapter blockingOverviewServiceAdapter)
	{
		this.blockingOverviewServiceAdapter = blockingOverviewServiceAdapter;
	}
}
