/*
 * Serves virtual-machine event rows to the query layer. Each relation request turns its filter
 * into VmEventQueryParams through a VmEventQueryParamHandler, then asks VmEventServiceAdapter for
 * records over the chosen databases and time window. Each record is copied into a tuple that holds
 * only the requested columns. Whatever part of the filter could not become parameters is evaluated
 * row by row, and a row is kept only when that yields TRUE. The adapter must be injected through
 * setVmEventServiceAdapter before any relation is built, since generateTuples calls it
 * unconditionally.
 */
package com.telletix.dpa.swis.dataprovider.vmevent;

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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmEventDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(VmEventDataProvider.class);

    private VmEventServiceAdapter vmEventServiceAdapter;

    public VmEventDataProvider() {
        super();
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference storageEntityReference, Iterable<IProperty> columns) {
        LOGGER.trace("createRelation");
        // With no filter, the params come from a fresh handler that was never fed an expression,
        // and the null remaining filter keeps every fetched row.
        return generateTuples(columns, storageEntityReference, new VmEventQueryParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference storageEntityReference, Iterable<IProperty> columns, IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);

        VmEventQueryParamHandler queryParamHandler = new VmEventQueryParamHandler();
        // The visitor hands the comparisons the handler accepts to that handler, which fills its
        // params, and returns the part of the filter still to be checked on each row.
        IExpression remainingExpression = (IExpression) filter.accept(new ExtractQueryParamsVisitor<>(queryParamHandler, getQueryExpressionFactory()));

        LOGGER.debug("Params: {}", queryParamHandler.getParams());
        LOGGER.debug("Remaining expression: {}", remainingExpression);

        return generateTuples(columns, storageEntityReference, queryParamHandler.getParams(), remainingExpression);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> columns, IStorageEntityReference storageEntityReference, VmEventQueryParams queryParams, IExpression filter) {
        Set<Integer> dbIds = queryParams.getDatabaseIds();

        Tuple tupleForProperties = createTupleForProperties(columns);
        // One EvaluableTuple is reused for all rows; setTuple swaps in the current row before the
        // filter is evaluated.
        EvaluableTuple evaluableTuple = new EvaluableTuple(tupleForProperties, storageEntityReference.getProperties());
        int propertyCount = tupleForProperties.getFieldCount();
        // visibleProps[i] names the record field for tuple position i, so the switch below fills
        // the positions in column order.
        VmEventQueryProperty[] visibleProps = translateProperties(columns, VmEventQueryProperty.getMapping(),
                new VmEventQueryProperty[propertyCount]);

        final List<ITuple> result = new ArrayList<>();
        for (VmEventServiceAdapter.Record event : vmEventServiceAdapter.queryData(dbIds, queryParams.getStartTime(), queryParams.getEndTime())) {
            Tuple t = new Tuple(tupleForProperties);
            for (int i = 0; i < propertyCount; i++) {
                Object v;
                VmEventQueryProperty prop = visibleProps[i];
                switch (prop) {
                    case DATABASE_ID:
                        v = event.getDatabaseId();
                        break;
                    case TIME:
                        v = event.getTime();
                        break;
                    case VALUE:
                        v = event.getValue();
                        break;
                    case ENTITY_ID:
                        v = event.getEntityId();
                        break;
                    default:
                        throw new IllegalStateException("Unknown property type: " + prop);
                }
                // Only time and value can be null here, because the database and entity ids come
                // from primitive getters; nulls are stored as DBNull.Value.
                if (v == null)
                    v = DBNull.Value;
                t.set(i, v);
            }

            // A null or FALSE evaluation drops the row; only Boolean.TRUE keeps it.
            boolean filterCheck = filter == null || Boolean.TRUE.equals(filter.evaluate(evaluableTuple.setTuple(t)));
            if (filterCheck) {
                result.add(t);
            }
        }
        return result;
    }

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference path) {
        // Returns true for any path; the path is not inspected.
        return true;
    }

    public void setVmEventServiceAdapter(VmEventServiceAdapter vmEventServiceAdapter) {
        this.vmEventServiceAdapter = vmEventServiceAdapter;
    }

}
