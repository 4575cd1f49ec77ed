/*
 * Turns a filtered query for resource metrics into rows, one for each record returned by
 * ResourceDataServiceAdapter.queryData. createFilteredRelation runs ExtractQueryParamsVisitor with
 * a fresh ResourceDataQueryParamHandler, which fills ResourceDataQueryParams. The expression the
 * visitor returns is evaluated on each row. generateTuples validates the params, calls the adapter
 * once, maps each record onto the requested properties and drops rows that the expression does not
 * accept. setResourceDataServiceAdapter has to be called before any query.
 */
package com.telletix.dpa.swis.dataprovider.resourcedata;

import com.zaltadex.iwc.metrics.domain.MetricResolution;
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

public class ResourceDataDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDataDataProvider.class);

    /**
     * Set through setResourceDataServiceAdapter and called once per query in generateTuples.
     */
    private ResourceDataServiceAdapter resourceDataServiceAdapter;

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference iStorageEntityReference, Iterable<IProperty> iterable) {
        LOGGER.trace("createRelation");
        ResourceDataQueryParamHandler paramHandler = new ResourceDataQueryParamHandler();
        // With empty params, validateInputs throws "DatabaseId not set", so an unfiltered query
        // never reaches the adapter.
        return generateTuples(iterable, iStorageEntityReference, paramHandler.getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference iStorageEntityReference, Iterable<IProperty> iterable, IExpression iExpression) {
        LOGGER.trace("createFilteredRelation: {}", iExpression);
        ResourceDataQueryParamHandler paramHandler = new ResourceDataQueryParamHandler();
        IExpression remainingExpression = (IExpression) iExpression.accept(new ExtractQueryParamsVisitor(paramHandler,
                getQueryExpressionFactory()));
        LOGGER.debug("Params: {}", paramHandler.getParams());
        LOGGER.debug("Remaining expression: {}", remainingExpression);
        return generateTuples(iterable, iStorageEntityReference, paramHandler.getParams(), remainingExpression);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private List<ITuple> generateTuples(Iterable<IProperty> properties, IStorageEntityReference tupleReference, ResourceDataQueryParams params, IExpression remainingExpression) {
        // Runs before the adapter call, so a missing id or an unsupported timeslice unit never
        // produces a request.
        validateInputs(params);

        final Integer databaseId = params.getDatabaseId();
        final TimeUnit timesliceUnit = params.getTimesliceUnit();

        // resultTuple only serves as a layout; each record gets a new Tuple built from it, so
        // every row in the result is a separate object.
        Tuple resultTuple = createTupleForProperties(properties);
        EvaluableTuple evaluableTuple = new EvaluableTuple(resultTuple, tupleReference.getProperties());
        final int fieldCount = resultTuple.getFieldCount();
        ResourceDataQueryProperty[] mappings = translateProperties(properties,
                ResourceDataQueryProperty.getMapping(), new ResourceDataQueryProperty[fieldCount]);

        List<ITuple> result = new ArrayList<>();

        // Start, end, time unit, resource and category are passed as collected and may be null
        // when the filter did not set them. A missing TimesliceUnit is sent as
        // MetricResolution.UNKNOWN.
        for (ResourceDataServiceAdapter.Record record: resourceDataServiceAdapter.queryData(
                params.getStartTime(), params.getEndTime(), params.getTimeUnit(),
                databaseId, params.getResourceName(), params.getCategoryName(),
                (timesliceUnit != null) ? timesliceUnit.toMetricResolution() : MetricResolution.UNKNOWN)) {
            Tuple recordTuple = new Tuple(resultTuple);

            for (int i = 0; i < fieldCount; i++) {
                ResourceDataQueryProperty property = mappings[i];
                Object value = null;

                // Every constant has a case, so the default is reached only when a new constant is
                // added without one.
                switch (property) {
                    case DATABASE_ID:
                        value = databaseId;
                        break;
                    case CATEGORY_NAME:
                        value = record.getCategoryName();
                        break;
                    case RESOURCE_NAME:
                        value = record.getResourceName();
                        break;
                    case TIME:
                        value = record.getTime();
                        break;
                    case VALUE:
                        value = record.getValue();
                        break;
                    case TIME_UNIT:
                        // The time unit comes from each record and is converted to its integer
                        // value, whereas TimesliceUnit echoes the requested unit and is the same
                        // on every row.
                        value = (record.getTimeUnit() != null) ? record.getTimeUnit().getValue() : null;
                        break;
                    case TIMESLICE_UNIT:
                        value = (timesliceUnit != null) ? timesliceUnit.getValue() : null;
                        break;
                    default:
                        throw new IllegalStateException("Unknown property type: " + property);
                }

                // Null values become DBNull.Value, so a row never holds a Java null.
                if (value == null) {
                    value = DBNull.Value;
                }

                recordTuple.set(i, value);
            }

            // A row is skipped unless the expression yields exactly Boolean.TRUE; a null or false
            // result drops it.
            if (remainingExpression != null &&
                    !Boolean.TRUE.equals(remainingExpression.evaluate(evaluableTuple.setTuple(recordTuple)))) {
                continue;
            }

            result.add(recordTuple);
        }

        return result;
    }

    /**
     * Returning true sends filters to createFilteredRelation, which is the only way to supply the
     * required DatabaseId.
     */
    @Override
    public boolean entitySupportsFilters(IStorageEntityReference iStorageEntityReference) {
        return true;
    }

    /**
     * DatabaseId is the only required parameter. A TimesliceUnit may be absent, but a supplied one
     * must convert to a MetricResolution other than UNKNOWN.
     */
    private void validateInputs(ResourceDataQueryParams parameters) {
        if (parameters.getDatabaseId() == null) {
            throw new IllegalArgumentException("DatabaseId not set");
        }

        final TimeUnit timesliceUnit = parameters.getTimesliceUnit();
        if (timesliceUnit != null && timesliceUnit.toMetricResolution() == MetricResolution.UNKNOWN) {
            throw new IllegalArgumentException("TimesliceUnit is not supported");
        }
    }

    public void setResourceDataServiceAdapter(ResourceDataServiceAdapter resourceDataServiceAdapter) {
        this.resourceDataServiceAdapter = resourceDataServiceAdapter;
    }
}
