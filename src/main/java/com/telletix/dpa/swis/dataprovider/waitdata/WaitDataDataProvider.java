/*
 * Serves wait-data rows as relations. Filter conditions on database ID, primary dimension and time
 * are pulled into a WaitDataQueryParams, and the rest of the expression is kept for per-row
 * checks. generateTuples validates those params and resolves the monitored database and dimension.
 * It then asks WaitDataService for records, capped by a per-database item-count parameter, and
 * turns each record into a tuple whose fields follow the order of the requested properties.
 * Whether the service runs in ad hoc mode depends on the dimension and on the length of the time
 * window compared with a per-database minimum.
 */
package com.telletix.dpa.swis.dataprovider.waitdata;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.waitdata.WaitDataQueryParams;
import com.zaltadex.iwc.data.waitdata.WaitDataRecord;
import com.zaltadex.iwc.data.waitdata.WaitDataService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitDataDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitDataDataProvider.class);

    /**
     * Injected through its setter and used without a null check, so the setter must run before any
     * query.
     */
    private WaitDataService waitDataService;
    /**
     * Read only by supportSqlStatistics; generateTuples reads its item-count parameter through
     * getIgniteParameterService() instead.
     */
    private IgniteParameterService parameterService;

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties) {
        LOGGER.trace("createRelation");

        // With no filter nothing is extracted, so the params come from a handler that never
        // received a condition. The null filter keeps every record.
        return generateTuples(reqProperties, entityRef, new WaitDataQueryParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityRef, Iterable<IProperty> reqProperties,
                                                    IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);

        // A fresh handler is built per call because it holds the mutable params filled during this
        // query.
        WaitDataQueryParamHandler queryParamHandler = new WaitDataQueryParamHandler();

        ExtractQueryParamsVisitor extractQueryParamsVisitor = new ExtractQueryParamsVisitor(
                queryParamHandler,
                this.getQueryExpressionFactory()
        );

        // The visitor is built around the handler, whose params are read afterwards. The
        // expression it returns holds what did not become params and is evaluated row by row in
        // generateTuples.
        IExpression remainingFilter = (IExpression) filter.accept(extractQueryParamsVisitor);

        LOGGER.debug("Params: {}", queryParamHandler.getParams());
        LOGGER.debug("Remaining expression: {}", remainingFilter);

        return generateTuples(reqProperties, entityRef, queryParamHandler.getParams(), remainingFilter);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> reqProperties, IStorageEntityReference entityRef, WaitDataQueryParams queryParams,
                                         IExpression filter) {
        LOGGER.trace("generateTuples(reqProperties={}, entityRef={}, queryParams={}, filter={})", reqProperties, entityRef, queryParams, filter);

        // Database and dimension are resolved before validation because verifyInputParams needs
        // the database type and the dimension to check support.
        MonitoredDatabase monitoredDb = getRepository().getDatabaseById(queryParams.getDatabaseId());
        NormalizedDataDimension dimension = NormalizedDataDimension.fromAlphanumericName(queryParams.getPrimaryDimension());

        // Throws IllegalArgumentException on the first failed check, so the wait-data service is
        // not queried with incomplete params.
        verifyInputParams(queryParams, dimension, monitoredDb.getDatabaseType());

        Tuple tupleFramework = createTupleForProperties(reqProperties);
        // One EvaluableTuple is reused for every row: setTuple swaps in the current row before the
        // filter evaluates it.
        EvaluableTuple evTuple = new EvaluableTuple(tupleFramework, entityRef.getProperties());
        int propertyCount = tupleFramework.getFieldCount();

        // propertyMapping[i] is the query property for tuple field i, so the row loop can fill
        // fields by index.
        WaitDataQueryProperty[] propertyMapping = translateProperties(reqProperties,
                WaitDataQueryProperty.getMapping(), new WaitDataQueryProperty[propertyCount]);

        // Per-database cap, passed to the service as the item count.
        int maxItemCount = getIgniteParameterService().getDatabaseParameterValue(queryParams.getDatabaseId(),
                Parameter.NUMBER_OF_ITEMS_IN_PERFSTACK_DATA_EXPLORER).getInteger();

        // True only for TOP_WAIT or SQL with a long enough window; passed to the service as its ad
        // hoc flag.
        boolean adhocMode = supportSqlStatistics(monitoredDb, dimension, queryParams.getStartTime(), queryParams.getEndTime());
        List<WaitDataRecord> waitDataRecords = waitDataService.queryData(monitoredDb, dimension, queryParams.getStartTime(),
                queryParams.getEndTime(), maxItemCount, adhocMode);

        List<ITuple> tuples = new ArrayList<>();
        for (WaitDataRecord wdRecord : waitDataRecords) {
            Tuple row = new Tuple(tupleFramework);

            for (int i = 0; i < propertyCount; i++) {
                // An empty Optional, such as a null text or an empty user list, becomes
                // DBNull.Value so every field is set.
                row.set(i, getPropertyValue(wdRecord, propertyMapping[i]).orElse(DBNull.Value));
            }

            // Only Boolean.TRUE keeps a row; a filter that yields false or null drops it.
            if (filter == null || Boolean.TRUE.equals(filter.evaluate(evTuple.setTuple(row)))) {
                tuples.add(row);
            }
        }

        return tuples;
    }

    /**
     * Compares the window length with PERFSTACK_MIN_EXEC_INTERVALS TEN_MINUTES slices. A parameter
     * of zero or less, or any other dimension, gives false. With 3 intervals, a window exactly
     * three slices long passes because the test is >=, while one a millisecond shorter fails.
     */
    private boolean supportSqlStatistics(MonitoredDatabase database, NormalizedDataDimension dimension, ZonedDateTime startTime, ZonedDateTime endTime) {
        boolean result = false;

        if ((dimension == NormalizedDataDimension.TOP_WAIT || dimension == NormalizedDataDimension.SQL)) {
            int minExecutionIntervals = parameterService.getDatabaseParameterValue(database.getId(),
                    Parameter.PERFSTACK_MIN_EXEC_INTERVALS).getInteger();

            if (minExecutionIntervals > 0) {
                // Milliseconds from start to end. verifyInputParams has already rejected a start
                // after the end, so this is never negative.
                long timeInterval = Duration.between(startTime, endTime).toMillis();
                long minTimeInterval = TimeSliceInterval.TEN_MINUTES.getIntervalInMillis() * minExecutionIntervals;
                result = timeInterval >= minTimeInterval;
            }
        }

        return result;
    }

    /**
     * Maps one query property to the record's value. Getters that may yield null go through
     * ofNullable so a missing value becomes empty, and the rest are wrapped with Optional.of.
     */
    private Optional<Object> getPropertyValue(WaitDataRecord wdRecord, WaitDataQueryProperty property) {
        switch (property) {
            case DATABASE_ID:
                return Optional.of(wdRecord.getDatabaseId());
            case PRIMARY_DIMENSION:
                return Optional.ofNullable(wdRecord.getPrimaryDimensionName());
            case PRIMARY_DIMENSION_VALUE:
                return Optional.ofNullable(wdRecord.getPrimaryDimensionValue());
            case WAIT_TIME:
                return Optional.of(wdRecord.getWaitTime());
            case TOTAL_WAIT_PERCENTAGE:
                return Optional.of(wdRecord.getTotalWaitPercentage());
            case EXECUTIONS:
                return Optional.of(wdRecord.getExecutions());
            case DIMENSION_WAIT_TYPES:
                return collectionToOptional(wdRecord.getWaitTypes());
            case DIMENSION_DATABASES:
                return collectionToOptional(wdRecord.getDatabases());
            case DIMENSION_DB_USERS:
                return collectionToOptional(wdRecord.getDbUsers());
            case DIMENSION_MACHINES:
                return collectionToOptional(wdRecord.getMachines());
            case DIMENSION_PROGRAMS:
                return collectionToOptional(wdRecord.getPrograms());
            case DISPLAY_NAME:
                return Optional.ofNullable(wdRecord.getDisplayName());
            case TEXT:
                return Optional.ofNullable(wdRecord.getText());
            case LINK:
                return Optional.ofNullable(wdRecord.getLink());
            case TIME:
                return Optional.ofNullable(wdRecord.getTime());
            case INTERVAL:
                return Optional.of(wdRecord.getInterval());
            case RANK:
                return Optional.of(wdRecord.getRank());
            // Reached only if a constant is added to WaitDataQueryProperty without a matching case
            // here.
            default:
                throw new IllegalStateException("Unknown property type: " + property);
        }
    }

    /**
     * Joins values with commas and no spaces, e.g. ["sa", "app"] gives "sa,app". A null or empty
     * collection gives an empty Optional, so the field becomes DBNull.
     */
    private Optional<Object> collectionToOptional(Collection<String> collection) {
        if (collection == null || collection.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of(collection.stream().collect(Collectors.joining(",")));
        }
    }

    /**
     * Checks run in a fixed order and the first failure is thrown, so null times are rejected
     * before they are compared. Equal start and end times pass, since isAfter is false for them.
     * The final check needs both a data column and a lookup table for this database ID and type.
     */
    private void verifyInputParams(WaitDataQueryParams queryParams,
                                   NormalizedDataDimension dimension,
                                   DatabaseType dbType) {
        if (queryParams.getDatabaseId() == null) {
            throw new IllegalArgumentException("Database ID is not set.");
        } else if (queryParams.getPrimaryDimension() == null || queryParams.getPrimaryDimension().trim().isEmpty()) {
            throw new IllegalArgumentException("Primary dimension is not set.");
        } else if (queryParams.getStartTime() == null) {
            throw new IllegalArgumentException("Start time is not set.");
        } else if (queryParams.getEndTime() == null) {
            throw new IllegalArgumentException("End time is not set.");
        } else if (queryParams.getStartTime().isAfter(queryParams.getEndTime())) {
            throw new IllegalArgumentException("Start time has to be before End time.");
        } else if (dimension.getDataDimension() == null) {
            throw new IllegalArgumentException("Dimension '" + dimension.getName() + "' is not supported.");
        } else if (!dimension.supportsDatabaseType(dbType)) {
            throw new IllegalArgumentException(
                    "Dimension '" + dimension.getName() + "' is not supported for " + dbType.getDisplayName());
        } else if (dimension.getDataDimension().getDataColumn(dbType) == null ||
                dimension.getDataDimension().getLookupTable(String.valueOf(queryParams.getDatabaseId()), dbType) == null) {
            throw new IllegalArgumentException(
                    "Dimension '" + dimension.getName() + "' is not supported for WaitData entity.");
        }
    }

    /**
     * Returns true for any entity reference; filter terms that do not become params are evaluated
     * in memory per row.
     */
    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entityRef) {
        return true;
    }

    public void setWaitDataService(WaitDataService waitDataService) {
        this.waitDataService = waitDataService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
}
