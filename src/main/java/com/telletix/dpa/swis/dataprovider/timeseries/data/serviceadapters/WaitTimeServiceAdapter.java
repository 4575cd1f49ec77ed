/*
 * Fetches wait-time series for one monitored database and returns them as query tuples. getTuples
 * first initializes inherited state from the requested properties and entity and checks the
 * params. It then builds one WaitTimeRequest over the start-to-end interval and sends it to the
 * blocking-data service or the wait-time service, depending on the dimension; both results go
 * through the same inherited result mapping. getPropertyValue supplies one column value from a
 * Record and the query params. setDataServices must be called before getTuples, which uses the
 * field without a check.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data.serviceadapters;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryParams;
import com.telletix.dpa.swis.dataprovider.timeseries.data.TimeSeriesQueryProperty;
import com.telletix.dpa.swis.dataprovider.utils.EnumTransformer;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitTimeServiceAdapter extends AbstractTimeSeriesServiceAdapter {
    /**
     * Granularities the request may choose from, shared by every request built here.
     */
    private static final TimeSliceInterval[] SUPPORTED_GRANULARITIES = new TimeSliceInterval[] {
            TimeSliceInterval.ONE_SECOND,
            TimeSliceInterval.TEN_MINUTES ,
            TimeSliceInterval.ONE_HOUR ,
            TimeSliceInterval.ONE_DAY };
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitTimeServiceAdapter.class);
    private static final int TOP_N = 9;
    private DataServices dataServices;

    @Override
    public List<ITuple> getTuples(
            Iterable<IProperty> reqProperties,
            TimeSeriesQueryParams params,
            IExpression remainingFilter,
            IStorageEntityReference entityRef) {
        initialize(reqProperties, entityRef);

        LOGGER.trace("getTuples(reqProperties = [{}], params = [{}], remainingFilter = [{}], entityRef = [{}])", reqProperties, params, remainingFilter, entityRef);

        // Validation runs before any param is read, so the interval and the database lookup below
        // only see checked params.
        verifyInputParams(params);

        ZonedInterval interval = new ZonedInterval(params.getStartTime(), params.getEndTime());
        MonitoredDatabase monitoredDb = getRepository().getDatabaseById(params.getDatabaseId());

        NormalizedDataDimension dimension = params.getDimension();
        WaitTimeRequest waitTimeRequest = new WaitTimeRequest(monitoredDb.getId() , interval)
                .setDimension(params.getDimension())
                .setSupportedGranularities(SUPPORTED_GRANULARITIES)
                .setDataGranularityLimit(DataGranularityLimit.PERFSTACK_DATA_GRANULARITY_LIMIT)
                .setTopN(TOP_N);

        // Blocking dimensions are served by a separate blocking data request built from the wait time request.
        if (dimension == NormalizedDataDimension.ROOT_BLOCKERS || dimension == NormalizedDataDimension.WAITERS) {

            // Takes the fully configured wait-time request as its only input, so any request
            // setting must be applied in the chain above before this point.
            BlockingDataRequest blockingDataRequest = new BlockingDataRequest(waitTimeRequest);
            return dataServices.getBlockingData(monitoredDb, blockingDataRequest)
                    .toDataSet(getResultMapping(params, remainingFilter));
        }

        return dataServices.getWaitTimeData(monitoredDb, waitTimeRequest)
                .toDataSet(getResultMapping(params, remainingFilter));
    }

    /**
     * Query-level properties (database, category, metric) come from params and repeat on every
     * record; the others come from the Record. Every case except LABEL uses Optional.of, so those
     * values must be non-null or a NullPointerException is thrown; an unlisted property throws
     * IllegalStateException.
     */
    @Override
    protected Optional<Object> getPropertyValue(Record record, TimeSeriesQueryParams params, TimeSeriesQueryProperty property) {
        switch (property) {
            case DATABASE_ID:
                return Optional.of(params.getDatabaseId());

            case CATEGORY:
                return Optional.of(params.getCategoryId());

            case METRIC:
                return Optional.of(params.getMetricId());

            case OBSERVATION_TIMESTAMP:
                return Optional.of(record.getTime());

            case VALUE:
                // Under HISTORIC_STATUS the value is truncated to int, for example 2.0 to 2,
                // before EnumTransformer converts it; other dimensions return the raw value.
                if (params.getDimension() == NormalizedDataDimension.HISTORIC_STATUS) {
                    return Optional.of(EnumTransformer.categoryToOrionStatus((int)record.getValue()));
                }

                return Optional.of(record.getValue());

            case WEIGHT:
                return Optional.of(record.getWeight());

            // A NaN rank becomes DBNull.Value; any other rank is truncated toward zero, so 3.7
            // yields 3.
            case RANK:
                return Optional.of(
                        Double.isNaN(record.getRank()) ?
                        DBNull.Value :
                        (int) record.getRank());

            case LABEL:
               // ofNullable, so a record without an id yields an empty Optional instead of
               // throwing.
               return Optional.ofNullable(record.getId());

            default:
                throw new IllegalStateException("Unknown property type: " + property);
        }
    }

    public void setDataServices(DataServices dataServices) {
        this.dataServices = dataServices;
    }
}
