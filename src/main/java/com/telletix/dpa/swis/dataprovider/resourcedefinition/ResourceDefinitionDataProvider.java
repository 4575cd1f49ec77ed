/*
 * Turns resource definition records into tuples for a query engine that asks for selected
 * properties, optionally under a filter expression. Both entry points collect name, category and
 * database id conditions into a ResourceDefinitionQueryParams through a
 * ResourceDefinitionQueryParamHandler. They then share generateTuples, which queries the
 * ResourceDefinitionServiceAdapter once with those params and fills one tuple per record in the
 * order of the requested properties. In the filtered path only the part of the expression left
 * after extraction is evaluated per tuple. The unfiltered path passes no evaluator, so every
 * returned record becomes a tuple. The service adapter must be set through its setter before
 * either path runs.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDefinitionDataProvider extends BaseDataProvider {


    private static final Logger LOGGER = LoggerFactory.getLogger(
        ResourceDefinitionDataProvider.class
    );


    private ResourceDefinitionServiceAdapter resourceDefinitionServiceAdapter;


    @Override
    public Iterable<ITuple> createRelation(
        IStorageEntityReference storageEntityReference,
        Iterable<IProperty> populatedPropertiesEnumerator
    ) {
        LOGGER.trace("createRelation");

        // No expression is visited here, so the params carry nothing collected and the evaluator
        // passed below is null.
        final ResourceDefinitionQueryParamHandler handler =
            new ResourceDefinitionQueryParamHandler();
        ResourceDefinitionQueryParams params = handler.getParams();

        return generateTuples(
            populatedPropertiesEnumerator, storageEntityReference, params,
            null
        );
    }


    @Override
    public Iterable<ITuple> createFilteredRelation(
        IStorageEntityReference storageEntityReference,
        Iterable<IProperty> populatedPropertiesEnumerator, IExpression filterExpression
    ) {
        LOGGER.trace("createFilteredRelation: {}", filterExpression);

        // extract params from filter expression
        final ResourceDefinitionQueryParamHandler handler = new ResourceDefinitionQueryParamHandler();
        // The visitor is built around the handler, so the comparisons the handler accepts are
        // recorded in its params. The expression it returns holds what is left and is checked per
        // tuple in generateTuples. The params are read only after accept, because the visit is
        // what fills them.
        ExtractQueryParamsVisitor visitor = new ExtractQueryParamsVisitor(
            handler, getQueryExpressionFactory()
        );
        IExpression filterExpressionExtracted = (IExpression) filterExpression.accept(visitor);

        LOGGER.debug("Params: {}", handler.getParams());
        LOGGER.debug("Remaining expression: {}", filterExpressionExtracted);

        return generateTuples(
            populatedPropertiesEnumerator, storageEntityReference, handler.getParams(),
            filterExpressionExtracted
        );
    }


    private List<ITuple> generateTuples(
        Iterable<IProperty> populatedPropertiesEnumerator,
        IStorageEntityReference storageEntityReference,
        ResourceDefinitionQueryParams params, IExpression evaluator
    ) {
        List<ITuple> tuples = new ArrayList<>();

        Tuple rootTuple = createTupleForProperties(populatedPropertiesEnumerator);
        EvaluableTuple evaluable = new EvaluableTuple(
            rootTuple, storageEntityReference.getProperties()
        );
        final int rootTupleFieldCount = rootTuple.getFieldCount();
        // queryProperties[i] names the property to write into field i of each tuple, matched
        // through the swis-name mapping, so the array is sized to the root tuple's field count.
        final ResourceDefinitionQueryProperty[] queryProperties = translateProperties(
            populatedPropertiesEnumerator, ResourceDefinitionQueryProperty.getMapping(),
            new ResourceDefinitionQueryProperty[rootTupleFieldCount]
        );

        // The collected names, category names and database ids go to the adapter in a single call;
        // any other condition is left to the evaluator below.
        Iterable<ResourceDefinitionServiceAdapter.Record> records =
            resourceDefinitionServiceAdapter.queryData(
            params.getNames(), params.getCategoryNames(), params.getDatabaseIds()
        );

        for (ResourceDefinitionServiceAdapter.Record record : records) {
            Tuple tuple = new Tuple(rootTuple);

            // Field i is set from whichever record getter matches queryProperties[i]; each of the
            // seven enum values has its own case.
            for (int i = 0; i < rootTupleFieldCount; i++) {
                ResourceDefinitionQueryProperty prop = queryProperties[i];
                Object value = null;

                switch (prop) {
                    case NAME -> {
                        value = record.getName();
                    }
                    case DISPLAY_NAME -> {
                        value = record.getDisplayName();
                    }
                    case CATEGORY_NAME -> {
                        value = record.getCagetoryName();
                    }
                    case DESCRIPTION -> {
                        value = record.getDescription();
                    }
                    case VALUE_UNIT -> {
                        value = record.getValueUnit();
                    }
                    case THRESHOLDS -> {
                        value = record.getThreshold();
                    }
                    case DATABASE_ID -> {
                        value = record.getDatabaseId();
                    }
                    default -> throw new IllegalStateException("Unknown property type: " + prop);
                }

                // A null getter result is stored as DBNull.Value, so an absent value appears as a
                // database null in the tuple.
                if (value == null) {
                    value = DBNull.Value;
                }

                tuple.set(i, value);
            }

            if (evaluator != null) {

                // The one EvaluableTuple is pointed at the current tuple before each evaluation.
                // Only a result equal to Boolean.TRUE keeps the row; false, null or any
                // non-Boolean result drops it.
                Object eval = evaluator.evaluate(evaluable.setTuple(tuple));

                if (!Boolean.TRUE.equals(eval)) {
                    continue;
                }
            }

            tuples.add(tuple);
        }

        return tuples;
    }


    @Override
    public boolean entitySupportsFilters(IStorageEntityReference storageEntityReference) {
        // Filters are accepted for every entity reference. createFilteredRelation evaluates per
        // tuple whatever the handler does not turn into params.
        return true;
    }


    public void setResourceDefinitionServiceAdapter(
        ResourceDefinitionServiceAdapter resourceDefinitionServiceAdapter
    ) {
        this.resourceDefinitionServiceAdapter = resourceDefinitionServiceAdapter;
    }

}
