/*
 * Serves per-instance time-series rows for one database and one data dimension. As with the other
 * providers, the filtered path extracts parameter conditions into a
 * DetailDataDimensionQueryParamHandler and keeps the remaining filter. generateTuples defaults
 * TopN and IntervalUnit, validates, and makes a single queryData call on
 * DetailDataDimensionServiceAdapter. It then copies each record into a tuple in requested-property
 * order and keeps the rows the remaining filter accepts. The query parameters are echoed into
 * every row, and null values are written as DBNull.Value.
 */
package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DetailDataDimensionDataProvider extends BaseDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DetailDataDimensionDataProvider.class);

    /**
     * Interval unit used when the query does not set one.
     */
    private static final TimeUnit DEFAULT_INTERVAL_UNIT = TimeUnit.HOUR;

    /**
     * Set through its setter and used without a null check, so it must be present before any
     * query.
     */
    private DetailDataDimensionServiceAdapter detailDataDimensionServiceAdapter;

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entity) {
        return true;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties) {
        LOGGER.trace("createRelation");
        // Without a filter, nothing is extracted, yet validateInputs requires both DatabaseId and
        // DimensionId.
        return generateTuples(requestedProperties, entity, new DetailDataDimensionQueryParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties, IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);
        DetailDataDimensionQueryParamHandler queryParams = new DetailDataDimensionQueryParamHandler();
        IExpression remainingExpression = (IExpression) filter.accept(new ExtractQueryParamsVisitor(queryParams, getQueryExpressionFactory()));
        LOGGER.debug("Params: {}", queryParams.getParams());
        LOGGER.debug("Remaining expression: {}", remainingExpression);
        return generateTuples(requestedProperties, entity, queryParams.getParams(), remainingExpression);
    }

    private List<ITuple> generateTuples(final Iterable<IProperty> requestedProperties,
                                         final IStorageEntityReference entity,
                                         final DetailDataDimensionQueryParams params,
                                         final IExpression filter) {
        Repository repository = getRepository();
        // Defaults must precede validation, because validateInputs compares getTopN() as a number
        // and needs it set.
        applyDefaults(params);
        validateInputs(params);

        Integer databaseId = params.getDatabaseId();
        Integer dimensionId = params.getDimensionId();
        Integer topN = params.getTopN();

        TimeUnit intervalUnit = params.getIntervalUnit();
        TimeUnit timesliceUnit = params.getTimesliceUnit();

        List<String> forcedInstanceIds = null;          // list of instance ids to be reported
        String paramInstanceId = params.getInstanceId();     // single instance id as requested in query params
        // Example: a query with an InstanceId but no TopN has TopN defaulted to 1, so this single
        // id is forced. validateInputs already rejects an InstanceId combined with a TopN above 1.
        if (topN == 1 && StringUtils.isNotEmpty(paramInstanceId)) {
            forcedInstanceIds = Arrays.asList(paramInstanceId);
        }

        Tuple template = this.createTupleForProperties(requestedProperties);
        EvaluableTuple evaluableTuple = new EvaluableTuple(template, entity.getProperties());
        int fieldCount = template.getFieldCount();
        DetailDataDimensionQueryProperty[] properties = translateProperties(requestedProperties, DetailDataDimensionQueryProperty.getMapping(),
                new DetailDataDimensionQueryProperty[fieldCount]);
        // Declared once outside the loops; every switch branch assigns it, or else throws.
        Object value;

        NormalizedDataDimension dimension = NormalizedDataDimension.fromId(dimensionId);
        // The start and end times are passed as given and may be null, since neither applyDefaults
        // nor validateInputs fills or requires them.
        List<DetailDataDimensionServiceAdapter.Record> records = detailDataDimensionServiceAdapter.queryData(
                repository, params.getStartTime(), params.getEndTime(), intervalUnit, timesliceUnit,
                databaseId, dimension, params.getMachineIdentifiers(), topN, forcedInstanceIds);

        LOGGER.trace("Retrieved {} records for dataDimension={}, databaseId={}", records.size(), dimension, databaseId);

        List<ITuple> tuples = new ArrayList<>();
        for (DetailDataDimensionServiceAdapter.Record record : records) {
            Tuple tuple = new Tuple(template); //possibly pre-allocate
            for (int i = 0; i < fieldCount; ++i) {
                DetailDataDimensionQueryProperty property = properties[i];
                // The default branch throws, so every property constant needs a case.
                // MACHINE_IDENTIFIER is only a query input and always reads as DBNull.Value.
                switch (property) {
                    case DATABASE_ID:
                        value = databaseId;
                        break;
                    case DIMENSION_ID:
                        value = dimensionId;
                        break;
                    case TOP_N:
                        value = topN;
                        break;
                    case INTERVAL_UNIT:
                        // intervalUnit is never null here, because applyDefaults always sets it.
                        value = intervalUnit.getValue();
                        break;
                    case TIMESLICE_UNIT: {
                        // The timeslice unit is optional and gets no default, so its absence shows
                        // as DBNull.Value.
                        value = timesliceUnit != null ? timesliceUnit.getValue() : null;
                        break;
                    }
                    case WAIT:
                        value = record.getWait();
                        break;
                    case ADDITIONAL_VALUE:
                        value = record.getAdditionalValue();
                        break;
                    case TIME:
                        value = record.getTime();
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
                    case EXECUTIONS:
                        value = record.getExecutions();
                        break;
                    case AVERAGE:
                        value = record.getAverage();
                        break;
                    case MACHINE_IDENTIFIER:
                        value = null;
                        break;
                    default:
                        throw new IllegalStateException("Unknown property type: " + property);
                }
                // Both a missing record value and an unset timeslice unit are stored as
                // DBNull.Value rather than Java null.
                tuple.set(i, value != null ? value : DBNull.Value);
            }
            // A row is kept only when there is no leftover filter or it evaluates to exactly
            // Boolean.TRUE.
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(evaluableTuple.setTuple(tuple)))) {
                tuples.add(tuple);
            }
        }
        return tuples;
    }


    /**
     * Fill-up the expected parameters if some was not filled.
     *
     * @param params
     */
    private void applyDefaults(DetailDataDimensionQueryParams params) {
        if (!params.hasTopN()) {
            int topN;

            // field TOP_N was not set explicitly and InstanceId was provided as parameter => return instance with the specified InstanceId
            if (StringUtils.isNotEmpty(params.getInstanceId())) {
                topN = 1;
            } else {
                // Without an InstanceId, the per-database chart item count becomes TopN.
                topN = getDefaultTopN(params.getDatabaseId());
            }

            LOGGER.debug("Defaulting the {} property to {}", DetailDataDimensionQueryProperty.TOP_N.getSwisName(), topN);
            params.setTopN(topN);
        }

        if (!params.hasIntervalUnit()) {
            LOGGER.debug("Defaulting the {} property to {}", DetailDataDimensionQueryProperty.INTERVAL_UNIT.getSwisName(), DEFAULT_INTERVAL_UNIT);
            params.setIntervalUnit(DEFAULT_INTERVAL_UNIT);
        }

    }

    private void validateInputs(DetailDataDimensionQueryParams params) {
        if (params.getDatabaseId() == null) {
            throw new IllegalArgumentException("DatabaseId not set");
        }
        if (params.getDimensionId() == null) {
            throw new IllegalArgumentException("DimensionId not set");
        }
        ZonedDateTime startTime = params.getStartTime();
        ZonedDateTime endTime = params.getEndTime();
        // When no end is given, a start in the future is rejected; a missing start always passes.
        // For example, a start of 12:00 with an end of 11:00 throws.
        if (startTime != null && ((endTime != null && startTime.isAfter(endTime)) || (endTime == null && startTime.isAfter(ZonedDateTime.now())))) {
            throw new IllegalArgumentException("Invalid time interval: start time is after end time");
        }
        // Rejects TopN values of 0 or below, whether set explicitly or from the database
        // parameter.
        if (params.getTopN() < 1) {
            throw new IllegalArgumentException("Invalid top N value");
        }
        // TopN of exactly 1 may be combined with an InstanceId, and then only that instance is
        // reported.
        if (params.getTopN() > 1 && StringUtils.isNotEmpty(params.getInstanceId())) {
            throw new IllegalArgumentException("It is not possible to specify TopN and InstanceId together when TopN > 1.");
        }
    }

    private int getDefaultTopN(int databaseId) {
        // Reads the database's NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS value from the ignite
        // parameter service as an integer.
        return getIgniteParameterService().getDatabaseParameterValue(databaseId, Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS).getInteger();
    }

    public void setDetailDataDimensionServiceAdapter(DetailDataDimensionServiceAdapter detailDataDimensionServiceAdapter) {
        this.detailDataDimensionServiceAdapter = detailDataDimensionServiceAdapter;
    }


}
