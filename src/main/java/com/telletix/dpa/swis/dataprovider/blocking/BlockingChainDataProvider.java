/*
 * Turns the locking service's blocking-session trees into query rows, one row per session, for a
 * single database and time window. Both entry points start from a fresh BlockingChainParamHandler;
 * the filtered one first lets ExtractQueryParamsVisitor move DatabaseId and Time conditions into
 * the handler's params, and keeps what is left of the expression for row-by-row checks.
 * generateTuples fills a missing end time, validates the params, resolves each database id through
 * the repository, fetches blocking sessions for the window and walks every tree depth-first.
 * setLockingService must be called with a service before any query runs.
 */
package com.telletix.dpa.swis.dataprovider.blocking;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.locking.BlockingSession;
import com.zaltadex.iwc.locking.LockingSession;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.LockingService;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.databaseclient.DatabaseClientQueryProperty;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingChainDataProvider extends BaseDataProvider
{
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockingChainDataProvider.class);

	/**
	 * Maximum number of distinct database ids one query may name; validateInputs rejects more, so
	 * the database loop in generateTuples runs at most once.
	 */
	private static final int DATABASE_ID_LIMIT = 1;

	/**
	 * Set through setLockingService; generateTuples dereferences it for every database id it
	 * resolves.
	 */
	private LockingService lockingService;

	@Override
	public boolean entitySupportsFilters(IStorageEntityReference entityRef)
	{
		// Filter support is reported for every entity reference, whatever is passed in.
		return true;
    }

	@Override
	public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> properties)
	{
		LOGGER.trace("createRelation");
		// No start time is ever set on this path, so generateTuples never gets past validateInputs
		// and the call ends in an exception before any data is read.
		return generateTuples(entityRef, properties, new BlockingChainParamHandler().getParams(), null);
	}

	@Override
	public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityRef, Iterable<IProperty> properties, IExpression expression)
	{
		LOGGER.trace("createFilteredRelation: {}", expression);
		BlockingChainParamHandler paramHandler = new BlockingChainParamHandler();
		// The visitor hands comparisons on param properties to paramHandler; what it returns is
		// the expression still evaluated against each row in generateTupleForBlockingTree.
		expression = (IExpression) expression.accept(new ExtractQueryParamsVisitor(paramHandler, getQueryExpressionFactory()));
		LOGGER.debug("Remaining expression: {}", expression);
		return generateTuples(entityRef, properties, paramHandler.getParams(), expression);
	}

	private List<ITuple> generateTuples(IStorageEntityReference entityRef, Iterable<IProperty> properties,
		BlockingChainQueryParams queryParams, IExpression expression)
	{
		Repository repository = getRepository();

		// applyDefaults must run before validateInputs, or a query with no upper time bound would
		// fail the end-time null check.
		applyDefaults(queryParams);
		validateInputs(queryParams);

		Tuple template = createTupleForProperties(properties);
		EvaluableTuple evaluableTuple = new EvaluableTuple(template, entityRef.getProperties());
		int fieldCount = template.getFieldCount();
		// attributes[i] names the column for template field i, so generateTupleForSession can fill
		// each row by position.
		BlockingChainQueryProperty[] attributes = translateProperties(properties, BlockingChainQueryProperty.getMapping(),
			new BlockingChainQueryProperty[fieldCount]);

		List<ITuple> tuples = new ArrayList<>();
		// Counts root blocking sessions across all databases, starting at 1; every row of one tree
		// shares the number, so two roots give chains 1 and 2.
		int chainNumber = 1;
		for (Integer databaseId : queryParams.getDatabaseIds())
		{
			MonitoredDatabase database = null;
			try
			{
				// An unknown id can either throw DatabaseNotFoundException or return null; both
				// end in the warning below and the id is skipped, yielding no rows rather than an
				// error.
				database = repository.getDatabaseById(databaseId);
			}
			catch (DatabaseNotFoundException e)
			{
				//nothing to do
			}
			if (database == null)
			{
				LOGGER.warn("Unknown DatabaseId '{}'", databaseId);
				continue;
			}

			// No dimension filters go to the locking service; rows are narrowed afterwards by the
			// remaining expression instead.
			Map<DataDimension, String> queryFilters = Collections.emptyMap();
			BlockingSession[] blockingSessions = lockingService.getBlockingSessions(database,
				DateTimeUtils.zdtToMillis(queryParams.getStartTime()), DateTimeUtils.zdtToMillis(queryParams.getEndTime()), queryFilters, false)
				.getBlockingSessions();

			// Each returned session is the root of one blocking tree and gets its own chain
			// number.
			for (BlockingSession session : blockingSessions)
			{
				generateTuplesForBlockingTree(session, attributes, tuples, template, evaluableTuple, expression, databaseId, chainNumber,
					queryParams.getStartTime());
				++chainNumber;
			}
		}
		return tuples;
	}

	/**
	 * Only the end time gets a default, the current moment; a missing start time is left for
	 * validateInputs to reject.
	 */
	private void applyDefaults(BlockingChainQueryParams queryParams)
	{
		if (!queryParams.hasEndTime())
		{
			queryParams.setEndTime(ZonedDateTime.now());
		}
	}

	/**
	 * Checks run in order: ids present, at most DATABASE_ID_LIMIT ids, start set and not in the
	 * future, end set and not before start; start equal to end passes, as isBefore is strict.
	 */
	private void validateInputs(BlockingChainQueryParams queryParams)
	{
		Set<Integer> databaseIds = queryParams.getDatabaseIds();
		ZonedDateTime startTime = queryParams.getStartTime();
		ZonedDateTime endTime = queryParams.getEndTime();

		if (databaseIds.isEmpty())
		{
			throw new IllegalArgumentException("No DatabaseId specified");
		}
		if (databaseIds.size() > DATABASE_ID_LIMIT)
		{
			throw new IllegalArgumentException(
				"DatabaseId limit exceeded, maximum number of unique DatabaseIds in a single query is " + DATABASE_ID_LIMIT);
		}
		if (startTime == null)
		{
			throw new IllegalArgumentException(
				"start time could not be parsed from " + DatabaseClientQueryProperty.TIME.getSwisName() + " property");
		}
		if (startTime.isAfter(ZonedDateTime.now()))
		{
			throw new IllegalArgumentException("Invalid time interval: start time is after current time");
		}
		if (endTime == null)
		{
			throw new IllegalArgumentException(
				"end time could not be parsed from " + DatabaseClientQueryProperty.TIME.getSwisName() + " property");
		}
		if (endTime.isBefore(startTime))
		{
			throw new IllegalArgumentException("Invalid time interval: end time is before start time");
		}
	}

	private void generateTuplesForBlockingTree(BlockingSession session, BlockingChainQueryProperty[] attributes, List<ITuple> tuples,
		Tuple tuple, EvaluableTuple evaluableTuple, IExpression expression, Integer databaseId, int chainNumber, ZonedDateTime startTime)
	{
		// Used as a stack: waiters are inserted at the front in array order, giving a pre-order
		// walk, so root R with waiters A and B, where A has waiter C, yields rows R, A, C, B.
		LinkedList<LockingSession> sessions = new LinkedList<>();
		sessions.add(session);
		while (!sessions.isEmpty())
		{
			LockingSession currentSession = sessions.pollFirst();
			Tuple row = generateTupleForSession(attributes, databaseId, chainNumber, currentSession, tuple, startTime);
			// Each row is tested on its own; a parent that fails the expression still has its
			// waiters queued and visited.
			if (expression == null || Boolean.TRUE.equals(expression.evaluate(evaluableTuple.setTuple(row))))
			{
				tuples.add(row);
			}

			sessions.addAll(0, Arrays.asList(currentSession.getWaitingSessions()));
		}
	}

	private Tuple generateTupleForSession(BlockingChainQueryProperty[] attributes, Integer databaseId, int chainNumber,
		LockingSession session, Tuple tuple, ZonedDateTime startTime)
	{
		// A new Tuple is built from the template for each session, then every field is set by
		// position from attributes.
		Tuple row = new Tuple(tuple);
		for (int field = 0; field < attributes.length; field++)
		{
			BlockingChainQueryProperty reference = attributes[field];
			Object value = null;

			switch (reference)
			{
			case DATABASE_ID:
				value = databaseId;
				break;
			case CHAIN_NUMBER:
				value = chainNumber;
				break;
			case SESSION_ID:
				value = session.getSessionId();
				break;
			case BLOCKED_BY_SESSION:
				// A session without a blocker falls through to the DBNull substitution below.
				if (session.getBlockingSession() != null)
				{
					value = session.getBlockingSession().getSessionId();
				}
				break;
			case WAIT_TIME_SECS:
				value = session.getWaitTime();
				break;
			// Every row carries the query's start time, not a timestamp of the session itself.
			case TIME:
				value = startTime;
			}
			// Unset values, including a missing blocker, are stored as DBNull.Value rather than
			// Java null.
			if (value == null)
			{
				value = DBNull.Value;
			}
			row.set(field, value);
		}
		return row;
	}

	public void setLockingService(LockingService lockingService)
	{
		this.lockingService = lockingService;
	}
}
