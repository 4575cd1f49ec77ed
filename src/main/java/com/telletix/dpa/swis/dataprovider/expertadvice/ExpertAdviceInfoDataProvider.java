/*
 * Serves a one-row relation holding expert advice HTML for a single wait id and database id. Both
 * ids arrive as filter conditions: createFilteredRelation runs the expression through
 * ExtractQueryParamsVisitor with an ExpertAdviceInfoParamHandler, which gathers them, and keeps
 * the expression the visitor returns as the filter still to check. generateTuples then requires
 * exactly one of each id, asks the static resources service for the HTML, fills the requested
 * columns and keeps the row only if that remaining filter evaluates to true. The service must be
 * injected through setStaticResourcesService before any query.
 */
package com.telletix.dpa.swis.dataprovider.expertadvice;

import com.zaltadex.iwc.services.StaticResourcesService;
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
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data provider for expert advice HTML for a wait id and database id.
 */
public class ExpertAdviceInfoDataProvider extends BaseDataProvider
{

    private static final Logger LOGGER = LoggerFactory.getLogger(ExpertAdviceInfoDataProvider.class);

    /**
     * A query may name one wait id and one database id, since generateTuples reads only the first
     * of each.
     */
    private static final int WAIT_ID_LIMIT = 1;
    private static final int DATABASE_ID_LIMIT = 1;

    private StaticResourcesService staticResourcesService;

    @Override
    public Iterable<ITuple> createRelation(
        final IStorageEntityReference entity,
        final Iterable<IProperty> properties)
    {
        LOGGER.trace("createRelation");

        // A fresh handler has no wait ids, so an unfiltered query reaches validateInputs with an
        // empty list and ends in IllegalArgumentException.
        return generateTuples(entity, properties, new ExpertAdviceInfoParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(
        final IStorageEntityReference entity,
        final Iterable<IProperty> properties,
        final IExpression expression)
    {
        LOGGER.trace("createFilteredRelation: {}", expression);

        final ExpertAdviceInfoParamHandler paramHandler = new ExpertAdviceInfoParamHandler();
        // The visitor feeds WaitId and DatabaseId conditions to paramHandler; the expression it
        // returns is what gets evaluated against the row.
        final IExpression filterExpression = expression.accept(
            new ExtractQueryParamsVisitor<>(paramHandler, getQueryExpressionFactory()));

        LOGGER.debug("Remaining expression: {}", filterExpression);

        return generateTuples(entity, properties, paramHandler.getParams(), filterExpression);
    }

    private List<ITuple> generateTuples(
        final IStorageEntityReference entity,
        final Iterable<IProperty> properties,
        final ExpertAdviceInfoQueryParams queryParams,
        final IExpression expression)
    {
        // Validation runs first so the get(0) and iterator().next() calls below each find exactly
        // one element.
        validateInputs(queryParams);

        final Tuple relationTemplate = createTupleForProperties(properties);
        final EvaluableTuple tuple = new EvaluableTuple(relationTemplate, entity.getProperties());

        final int numColumns = relationTemplate.getFieldCount();
        // The array is sized to the template's column count; the loop reads entry i to fill column
        // i.
        final ExpertAdviceInfoQueryProperty[] expertAdviceInfoQueryProperties = translateProperties(
            properties,
            ExpertAdviceInfoQueryProperty.getMapping(),
            new ExpertAdviceInfoQueryProperty[numColumns]);
        final String waitId = queryParams.getWaitIds().get(0);
        final Integer databaseId = queryParams.getDatabaseIds().iterator().next();
        // Throws NullPointerException here if setStaticResourcesService was never called; with
        // WaitId "W1" and DatabaseId 3 it fetches the HTML for that pair once, whichever columns
        // were asked for.
        final String expertAdviceInfo = staticResourcesService.getProblemDescriptionAsHtml(waitId, databaseId);
        final Tuple tuple1 = new Tuple(relationTemplate);
        for (int i = 0; i < numColumns; i++)
        {
            Object value = null;
            // Fill in the columns
            switch (expertAdviceInfoQueryProperties[i])
            {
                case WAIT_ID:
                    value = waitId;
                    break;

                case DATABASE_ID:
                    value = databaseId;
                    break;

                case ADVICE_INFO:
                    value = expertAdviceInfo;
                    break;
            }
            // A column left null, such as AdviceInfo when the service returns null, is stored as
            // DBNull.Value.
            if (value == null)
            {
                value = DBNull.Value;
            }
            tuple1.set(i, value);
        }

        // Holds at most one row; Boolean.TRUE.equals drops it when the filter yields false, null
        // or a non-Boolean, and a null expression keeps it.
        final List<ITuple> result = new ArrayList<>();
        // Only return the tuple if the evaluator returns true
        if (expression == null || Boolean.TRUE.equals(expression.evaluate(tuple.setTuple(tuple1))))
        {
            result.add(tuple1);
        }

        return result;
    }

    /**
     * Wait ids are checked before database ids, so a query missing both reports the WaitId error;
     * an empty list or more entries than the limit throw IllegalArgumentException.
     */
    private void validateInputs(final ExpertAdviceInfoQueryParams queryParams)
    {
        final Collection<String> waitIds = queryParams.getWaitIds();
        if (waitIds.isEmpty())
        {
            throw new IllegalArgumentException("No WaitId specified");
        }
        else if (waitIds.size() > WAIT_ID_LIMIT)
        {
            throw new IllegalArgumentException(
                "WaitId limit exceeded, maximum number of unique WaitIds in a single query is " + WAIT_ID_LIMIT);
        }

        final Collection<Integer> databaseIds = queryParams.getDatabaseIds();
        if (databaseIds.isEmpty())
        {
            throw new IllegalArgumentException("No DatabaseId specified");
        }
        else if (databaseIds.size() > DATABASE_ID_LIMIT)
        {
            throw new IllegalArgumentException(
                "DatabaseId limit exceeded, maximum number of unique DatabaseIds in a single query is "
                    + DATABASE_ID_LIMIT);
        }
    }

    @Override
    public boolean entitySupportsFilters(final IStorageEntityReference entity)
    {
        // Returns true for every entity; whatever the visitor leaves of the filter is evaluated in
        // generateTuples.
        return true;
    }

    public void setStaticResourcesService(final StaticResourcesService staticResourcesService)
    {
        this.staticResourcesService = staticResourcesService;
    }

}
