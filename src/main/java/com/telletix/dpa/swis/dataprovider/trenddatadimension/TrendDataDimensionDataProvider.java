package com.telletix.dpa.swis.dataprovider.trenddatadimension;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.repository.Repository;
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

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class handling data retrieval for building instances of TrendDataDimension entity.
 */
public class TrendDataDimensionDataProvider extends BaseDataProvider
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TrendDataDimensionDataProvider.class);

    /**
     * This is the number of days used to widen a one-sided time range for non-hour units.
     */
    private static final int DEFAULT_TIMEFRAME = 30; // # days
    /**
     * -1 is the value passed when the request does not set a maximum.
     */
    private static final int DEFAULT_MAX_INSTANCES = -1;
    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.DAY;

    private TrendDataDimensionServiceAdapter trendDataDimensionServiceAdapter;

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference forEntity, Iterable<IProperty> properties)
    {
        LOGGER.trace("createRelation");
        // Generate tuple without evaluating a SQL expression
        return generateTuples(properties, forEntity, new TrendDataDimensionQueryParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference forEntity, Iterable<IProperty> properties,
                                                    IExpression filterExpression)
    {
        LOGGER.trace("createFilteredRelation: {}", filterExpression);

        final TrendDataDimensionQueryParamHandler handler = new TrendDataDimensionQueryParamHandler();

        // The visitor moves recognised parameter comparisons into the handler's params. It returns
        // only the part of the filter that must still be evaluated on each generated tuple.
        final IExpression remaining = filterExpression.accept(
            new ExtractQueryParamsVisitor<>(handler, getQueryExpressionFactory()));

        LOGGER.debug("Params: {}", handler.getParams());
        LOGGER.debug("Remaining expression: {}", remaining);

        return generateTuples(properties, forEntity, handler.getParams(), remaining);
    }

    /**
     * The main implementation method for building TrendDataDimension entity query response tuples.
     *
     * @param properties The received requested set of properties from the request.
     * @param forEntity The received requested entity from the request.
     * @param params The received parameters from the request.
     * @param expression The expression given from the request.
     * @return Final list of tuples to the corresponding input from the query request.
     */
    private List<ITuple> generateTuples(Iterable<IProperty> properties, IStorageEntityReference forEntity,
                                         TrendDataDimensionQueryParams params, IExpression expression)
    {
        final Repository repository = getRepository();

        // Defaults must be applied before validation, because validation sees the filled-in
        // interval.
        applyDefaults(params);
        validateInputs(params);

        final Set<Integer> databaseIds = params.getDatabaseIds();
        final NormalizedDataDimension dataDimension = params.getDataDimension();
        final TimeUnit timeUnit = params.getTimeUnit();
        final int maxInstances = params.getMaxInstances();

        // Preparing required information to process properties
        final Tuple template = createTupleForProperties(properties);
        // The same evaluable wrapper is reused for every tuple by resetting its tuple before each
        // evaluation.
        final EvaluableTuple evaluableTuple = new EvaluableTuple(template, forEntity.getProperties());
        final int fieldCount = template.getFieldCount();

        // Each requested property is mapped to its enum constant by SWIS name, keeping the index
        // order of the template fields.
        final TrendDataDimensionQueryProperty[] decodedProperties =
            translateProperties(properties, TrendDataDimensionQueryProperty.getMapping(),
                new TrendDataDimensionQueryProperty[fieldCount]);

        // Retrieve data from adapter
        final ZonedInterval interval = new ZonedInterval(params.getStartTime(), params.getEndTime());
        final List<ITuple> result = new ArrayList<>();
        final List<TrendDataDimensionServiceAdapter.Record> records =
            trendDataDimensionServiceAdapter.queryData(repository, interval, timeUnit,
                databaseIds, dataDimension, maxInstances);

        LOGGER.trace("Retrieved {} records for interval={}, databaseId={}", records.size(), interval, databaseIds);

        // Generate entity tuples
        for (TrendDataDimensionServiceAdapter.Record record : records)
        {
            final Tuple tuple = new Tuple(template);
            for (int i = 0; i < fieldCount; i++)
            {
                final TrendDataDimensionQueryProperty property = decodedProperties[i];
                Object value;
                // An unmapped name yields a null constant. Switching on null throws a
                // NullPointerException, not the IllegalStateException below.
                switch (property)
                {
                    case DATABASE_ID:
                        value = record.getDatabaseId();
                        break;
                    case ID:
                        value = dataDimension.getId();
                        break;
                    case NAME:
                        value = dataDimension.getName();
                        break;
                    case WAIT:
                        value = record.getWait();
                        break;
                    case AVERAGE_WAIT:
                        value = record.getAverageWait();
                        break;
                    case TIME:
                        value = record.getTime();
                        break;
                    case TIME_UNIT:
                        value = timeUnit.getValue();
                        break;
                    case INSTANCE_ID:
                        value = record.getInstanceId();
                        break;
                    case INSTANCE_NAME:
                        value = record.getInstanceName();
                        break;
                    case INSTANCE_VALUE:
                        value = record.getInstanceValue();
                        break;
                    case MAX_INSTANCES:
                        value = record.getMaxInstances();
                        break;
                    default:
                        throw new IllegalStateException("Unknown property type: " + property);
                }

                // SWIS tuples carry DBNull rather than Java null for missing values.
                if (value == null)
                {
                    value = DBNull.Value;
                }

                tuple.set(i, value);
            }

            // Evaluate the expression that is passed down from the query
            if (expression == null || Boolean.TRUE.equals(expression.evaluate(evaluableTuple.setTuple(tuple))))
            {
                result.add(tuple);
            }
        }

        return result;
    }

    /**
     * Prepare and extract the expected default values needed to be set for when those particular
     * request parameters are absent from the request but nevertheless needed to define a reasonable
     * request response.
     *
     * @param params The received parameters from the request.
     */
    private void applyDefaults(TrendDataDimensionQueryParams params)
    {
        final ZonedDateTime beginningOfDay = DateTimeUtils.getBeginningOfDay();
        final ZonedDateTime endOfDay = beginningOfDay.plusDays(1).minus(1, ChronoUnit.MILLIS);

        // The TOP_WAIT dimension never gets a default interval, so its start and end may remain
        // null.
        if (params.getDataDimension() != NormalizedDataDimension.TOP_WAIT)
        {
            // Set default time interval
            boolean hasStartTime = params.hasStartTime();
            boolean hasEndTime = params.hasEndTime();

            if (!hasStartTime && hasEndTime)
            {
                // This reads the time unit before it is defaulted below, so a missing unit falls
                // into the day-based branch here.
                if (params.getTimeUnit() == TimeUnit.HOUR)
                {
                    // start time is the beginning of endTime's day
                    params.setStartTime(DateTimeUtils.roundToBeginningOfDay(params.getEndTime()));
                }
                else
                {
                    // start time is beginning of the endTime's previous DEFAULT_TIMEFRAME days
                    params.setStartTime(DateTimeUtils.roundToBeginningOfDay(params.getEndTime())
                        .minusDays(DEFAULT_TIMEFRAME));
                }
            }

            // The has-flags were captured before the start time was filled in above, so at most
            // one of these two branches fills a side.
            if (!hasEndTime && hasStartTime)
            {
                if (params.getTimeUnit() == TimeUnit.HOUR)
                {
                    // end time is the end of startTime's day
                    params.setEndTime(DateTimeUtils.roundToBeginningOfDay(params.getStartTime()).plusDays(1)
                        .minus(1, ChronoUnit.MILLIS));
                }
                else
                {
                    // end time is the end of day at startTime's following DEFAULT_TIMEFRAME days
                    params.setEndTime(DateTimeUtils.roundToBeginningOfDay(params.getStartTime())
                        .plusDays(DEFAULT_TIMEFRAME + 1)
                        .minus(1, ChronoUnit.MILLIS));
                }
            }

            // This only applies when the unit was given explicitly as HOUR, since the default unit
            // is assigned later.
            if (!hasStartTime && !hasEndTime && params.getTimeUnit() == TimeUnit.HOUR)
            {
                // we have to set default time frame as it is required to get records per hour granularity
                // defaults are start of the day and end of the day
                params.setStartTime(beginningOfDay);
                params.setEndTime(endOfDay);
            }
        }

        if (!params.hasMaxInstances())
        {
            params.setMaxInstances(DEFAULT_MAX_INSTANCES);
        }

        if (!params.hasTimeUnit())
        {
            params.setTimeUnit(DEFAULT_TIME_UNIT);
        }
    }

    /**
     * Basic parameter input validation.
     *
     * @param params The received parameters from the request.
     */
    private void validateInputs(TrendDataDimensionQueryParams params)
    {
        final Set<Integer> databaseIds = params.getDatabaseIds();
        final NormalizedDataDimension dataDimension = params.getDataDimension();
        final ZonedDateTime startTime = params.getStartTime();
        final ZonedDateTime endTime = params.getEndTime();

        // databaseIds is dereferenced before dataDimension is checked for null, so the order of
        // these checks decides which error is reported.
        if (databaseIds.isEmpty() && dataDimension != NormalizedDataDimension.TOP_WAIT
            && dataDimension != NormalizedDataDimension.TRENDING_UP_WAIT
            && dataDimension != NormalizedDataDimension.TRENDING_DOWN_WAIT)
        {
            // all dimensions require database id apart from TOP_WAIT and the trending wait dimensions
            throw new IllegalArgumentException("DatabaseId not set");
        }
        if (dataDimension == null)
        {
            throw new IllegalArgumentException("DataDimension not set");
        }
        // With no end time, the start must not lie in the future. Two null bounds pass the check.
        if (startTime != null
            && ((endTime != null && startTime.isAfter(endTime))
                    || (endTime == null && startTime.isAfter(ZonedDateTime.now()))))
        {
            throw new IllegalArgumentException("Invalid time interval: startTime=" + startTime
                + ", endTime=" + endTime);
        }
    }

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference reference)
    {
        // TrendDataDimensionQueryParamHandler does extract all parameters and returns remaining expression
        return true;
    }

    /**
     * Setter
     *
     * @param trendDataDimensionServiceAdapter The TrendDataDimensionServiceAdapter object to be injected.
     */
    public void setTrendDataDimensionServiceAdapter(
        TrendDataDimensionServiceAdapter trendDataDimensionServiceAdapter)
    {
        this.trendDataDimensionServiceAdapter = trendDataDimensionServiceAdapter;
    }

}
