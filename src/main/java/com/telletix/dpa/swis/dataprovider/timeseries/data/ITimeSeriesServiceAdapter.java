package com.telletix.dpa.swis.dataprovider.timeseries.data;

import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;

import java.util.List;

/**
 * Adapter for executing data retrieval query and extending domain-specific properties to tuples.
 */
@FunctionalInterface
public interface ITimeSeriesServiceAdapter {

    /**
     * Resolves values for requested `properties`. `queryExpression` should be applied during this operation to filter
     * the resulting tuples.
     *
     * @param properties      requested columns
     * @param queryParams     query parameters
     * @param queryExpression resolved query expression
     * @param instance        time series instance
     * @return values calculated for the requested tuple based on the provided `queryParams`
     */
    List<ITuple> getTuples(
            Iterable<IProperty> properties,
            TimeSeriesQueryParams queryParams,
            IExpression queryExpression,
            IStorageEntityReference instance);
}
