package com.telletix.dpa.swis.dataprovider.timeseries.data.serviceadapters;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.services.metadata.Metadata;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.timeseries.data.ITimeSeriesServiceAdapter;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryParams;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;

import java.util.Optional;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of `ITimeSeriesServiceAdapter` which provides basic implementation of services for creating
 * newly mapped tuples and resolving domain specific properties.
 */
public abstract class AbstractTimeSeriesServiceAdapter implements ITimeSeriesServiceAdapter {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTimeSeriesServiceAdapter.class);

    private RepositoryManagementService repositoryManagementService;

    /**
     * This state is per instance and is overwritten on each initialize call, so one adapter must
     * not serve concurrent queries.
     */
    private Tuple tuplePrototype;
    private int propertyCount;
    private TimeSeriesQueryProperty[] properties;
    private EvaluableTuple evaluableTuple;

    public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
        this.repositoryManagementService = repositoryManagementService;
    }

    /**
     * Resolves property value for the provided `record` and `params`. Mapped properties can access all objects to resolve
     * values. Resolved value is mapped to `record` column.
     *
     * @param record   current value to map
     * @param params   query parameters
     * @param property current property
     * @return value calculated for `record` and `params`
     */
    protected abstract Optional<Object> getPropertyValue(Record record, TimeSeriesQueryParams params, TimeSeriesQueryProperty property);

    /**
     * Prepares input parameters for tuple creation.
     *
     * @param instance        storage entity describing source of filter
     * @param tupleProperties requested column
     */
    protected void initialize(Iterable<IProperty> tupleProperties, IStorageEntityReference instance) {
        // create tuple prototype from requested columns
        tuplePrototype = BaseDataProvider.createTupleForProperties(tupleProperties);
        // The field count fixes the length of the properties array, so the two line up by index.
        propertyCount = tuplePrototype.getFieldCount();

        // for performance reasons, translate properties from mapper pertaining to type into flat structure
        properties = BaseDataProvider.translateProperties(
                tupleProperties,
                TimeSeriesQueryProperty.getMapping(),
                new TimeSeriesQueryProperty[propertyCount]);

        // prepare evaluable tuple for filter evaluation, which contains combination from filtered and requested columns
        this.evaluableTuple = new EvaluableTuple(tuplePrototype, instance.getProperties());
    }

    /**
     * Creates a result mapping function, which resolves properties for each `record`, fills values for `properties` in a newly created
     * `Tuple` and evaluates the filters.
     *
     * @param params          query parameters
     * @param queryExpression query expression to filter out results
     * @return result mapping function
     */
    protected BiFunction<Metadata, Record, Optional<ITuple>> getResultMapping(TimeSeriesQueryParams params, IExpression queryExpression) {
        return (metadata, record) -> {
            // create a new tuple and run callbacks for mapped properties to get values
            Tuple tuple = new Tuple(tuplePrototype);
            // Each index i of the tuple takes the value of properties[i]. Empty values become
            // DBNull so every field is filled.
            for (int i = 0; i < tuplePrototype.getFieldCount(); i++) {
                tuple.set(i, getPropertyValue(record, params, properties[i]).orElse(DBNull.Value));
            }

            // filter out the results
            if (queryExpression == null || Boolean.TRUE.equals(queryExpression.evaluate(evaluableTuple.setTuple(tuple)))) {
                return Optional.of(tuple);
            } else {
                return Optional.empty();
            }
        };
    }

    protected void verifyInputParams(TimeSeriesQueryParams params) {
        LOGGER.trace("verifyInputParams(params = [{}])", params);
        if (params.getStartTime() == null) {
            throw new IllegalArgumentException("Start time is not set!");
        }
        if (params.getEndTime() == null) {
            throw new IllegalArgumentException("End time is not set!");
        }
        if (params.getDatabaseId() == null) {
            throw new IllegalArgumentException("Database is not set!");
        }
        if (StringUtils.isEmpty(params.getCategoryId())) {
            throw new IllegalArgumentException("Category is not set!");
        }
        if (StringUtils.isEmpty(params.getMetricId())) {
            throw new IllegalArgumentException("Metric is not set!");
        }
    }

    /**
     * Both repository exceptions are rethrown as unchecked IllegalStateException, with the cause
     * kept.
     */
    protected Repository getRepository() {
        LOGGER.trace("getRepository()");

        if (this.repositoryManagementService == null) {
            throw new IllegalStateException("RepositoryManagementService dependency has not been set");
        }

        try {
            return repositoryManagementService.getRepository();
        } catch (RepositoryNotAccessibleException e) {
            throw new IllegalStateException("Internal error: Repository is not accessible.", e);
        } catch (RepositoryAccessException e) {
            throw new IllegalStateException("Internal error: Could not access repository: " + e.getMessage(), e);
        }
    }
}
