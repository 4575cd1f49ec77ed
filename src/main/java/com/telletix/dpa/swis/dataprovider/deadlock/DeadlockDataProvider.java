/*
 * Serves deadlock rows for a single monitored database within a time window of at most 24 hours.
 * Both entry points start from a fresh DeadlockParamHandler. On the filtered path,
 * ExtractQueryParamsVisitor moves DatabaseId and EventDate conditions into the handler's params
 * and returns what it could not use. generateTuples fills in missing bounds and validates them. It
 * then asks DeadlockDataService for the deadlock list, copies each item into a tuple in
 * requested-property order, and keeps the tuple only if the leftover filter accepts it. The
 * deadlockDataService field is used without a null check, so it must be set through its setter
 * before any query runs.
 */
package com.telletix.dpa.swis.dataprovider.deadlock;

import com.zaltadex.idc.database.service.deadlock.DeadlockUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.DeadlockListItem;
import com.zaltadex.iwc.deadlock.service.DeadlockDataService;
import com.zaltadex.iwc.repository.Repository;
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
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeadlockDataProvider extends BaseDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeadlockDataProvider.class);

    /**
     * validateInputs rejects a query naming more than this many distinct database ids; the error
     * text spells out the same limit of 1.
     */
    private static final int DATABASE_LIMIT_COUNT = 1;
    /**
     * Window length used to fill whichever time bound, or both, the query left out.
     */
    private static final Duration DEFAULT_DEADLOCK_HISTORY = Duration.ofHours(24);
    /**
     * Longest allowed span between start and end; it equals the default, so a defaulted window
     * always passes the span check.
     */
    private static final Duration MAX_DEADLOCK_HISTORY = Duration.ofHours(24);

    private DeadlockDataService deadlockDataService;

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entity) {
        // Filters are accepted for every entity; their parameter conditions are extracted in
        // createFilteredRelation.
        return true;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties) {
        LOGGER.trace("createRelation");
        // With no filter, no conditions are extracted, yet validateInputs still requires at least
        // one DatabaseId in the params.
        return generateTuples(requestedProperties, entity, new DeadlockParamHandler().getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entity, Iterable<IProperty> requestedProperties, IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);
        DeadlockParamHandler queryParams = new DeadlockParamHandler();
        // Conditions the handler stores become query parameters; the returned expression holds the
        // rest and is evaluated later against each built tuple.
        IExpression remainingExpression = (IExpression) filter.accept(new ExtractQueryParamsVisitor(queryParams, getQueryExpressionFactory()));
        LOGGER.debug("Remaining expression: {}", remainingExpression);
        return generateTuples(requestedProperties, entity, queryParams.getParams(), remainingExpression);
    }

    private List<ITuple> generateTuples(final Iterable<IProperty> requestedProperties,
                                         final IStorageEntityReference entity,
                                         final DeadlockQueryParams params,
                                         final IExpression filter) {
        Repository repository = getRepository();
        // Defaults must come first, because validateInputs compares getEndTime and getStartTime
        // and needs both set.
        applyDefaults(params);
        validateInputs(params);

        Set<Integer> databaseIds = params.getDatabaseIds();
        Tuple template = this.createTupleForProperties(requestedProperties);
        // One wrapper is reused for every row; setTuple points it at the current tuple before the
        // filter is evaluated.
        EvaluableTuple evaluableTuple = new EvaluableTuple(template, entity.getProperties());
        int fieldCount = template.getFieldCount();
        // properties[i] is the deadlock property that tuple field i holds, resolved from the
        // requested property names.
        DeadlockQueryProperty[] properties = translateProperties(requestedProperties, DeadlockQueryProperty.getMapping(), new DeadlockQueryProperty[fieldCount]);
        List<ITuple> tuples = new ArrayList<>();

        //iterate over all databases specified in the query
        for (Integer databaseId : databaseIds) {
            // An unknown id, or one the repository cannot resolve, is skipped with a warning
            // instead of failing the whole query.
            MonitoredDatabase database = getMonitoredDatabase(repository, databaseId);
            if (database == null) {
                LOGGER.warn("Unknown DatabaseId '{}' or bad credentials", databaseId);
                continue;
            }

            // Databases whose version DeadlockUtils does not support add no rows, but the query
            // still succeeds.
            if (!DeadlockUtils.isSupportedVersion(database.getDatabaseVersion())) {
                LOGGER.warn("Database '{} {}' is not among supported DB for deadlock data collection.", database.getDatabaseType(), database.getDatabaseVersion().getVersionString());
                continue;

            }

            // The service takes the window as epoch milliseconds, both ends taken from the
            // defaulted and validated params.
            var deadlockList = deadlockDataService.getDeadlockList(
                    database, params.getStartTime().toInstant().toEpochMilli(), params.getEndTime().toInstant().toEpochMilli());

            for (DeadlockListItem item : deadlockList.getDeadlocks()) {
                // A new tuple is needed for each item, since every kept tuple stays in the result
                // list.
                Tuple tuple = new Tuple(template); //possibly pre-allocate
                for (int i = 0; i < fieldCount; ++i) {
                    DeadlockQueryProperty property = properties[i];
                    Object value;
                    // DATABASE_ID is echoed from the query rather than read from the item;
                    // DEADLOCK_TYPE has no case and falls to DBNull.Value.
                    switch (property) {
                        case DATABASE_ID:
                            value = databaseId;
                            break;
                        case DEADLOCK_ID:
                            value = item.getId();
                            break;
                        case EVENT_DATE:
                            // The item's date is converted to ZonedDateTime, the same type
                            // EventDate conditions are expressed in.
                            value = DateTimeUtils.zdtFromDate(item.getEventDate());
                            break;
                        case VICTIM_IMPACT:
                            value = item.getVictimImpact();
                            break;
                        case SESSION_COUNT:
                            value = item.getSessionCount();
                            break;
                        case PROGRAM:
                            value = item.getProgramsAsString();
                            break;
                        case MACHINE:
                            value = item.getMachinesAsString();
                            break;
                        case USER:
                            value = item.getUsersAsString();
                            break;
                        case DATABASE:
                            value = item.getDatabasesAsString();
                            break;
                        case OBJECT:
                            value = item.getObjectsAsString();
                            break;
                        default:
                            value = DBNull.Value;
                            break;
                    }
                    tuple.set(i, value);
                }
                // A row is kept only when there is no leftover filter or it evaluates to exactly
                // Boolean.TRUE; false or null drops it.
                if (filter == null || Boolean.TRUE.equals(filter.evaluate(evaluableTuple.setTuple(tuple)))) {
                    tuples.add(tuple);
                }
            }
        }

        return tuples;
    }


    /**
     * Fill-up the expected parameters if some was not filled.
     *
     * @param params
     */
    private void applyDefaults(DeadlockQueryParams params) {

        //If both start and end-time is not set, the query use the hardcoded time range to retrieve the values.
        if (!params.hasEndTime() && !params.hasStartTime()) {
            ZonedDateTime endDate = getNow();
            params.setEndTime(endDate);
            params.setStartTime(endDate.minus(DEFAULT_DEADLOCK_HISTORY));
        } else if (params.hasStartTime() && !params.hasEndTime()) { //End-time not specified but the start-time does
            // Example: a start of 08:00 with no end gives an end of 08:00 on the following day;
            // when both bounds are present, nothing here changes them.
            params.setEndTime(params.getStartTime().plus(DEFAULT_DEADLOCK_HISTORY));
        } else if (params.hasEndTime() && !params.hasStartTime()) { //Start-time not specified but the end-time does
            params.setStartTime(params.getEndTime().minus(DEFAULT_DEADLOCK_HISTORY));
        }
    }

    private void validateInputs(DeadlockQueryParams params) {
        Set<Integer> databaseIds = params.getDatabaseIds();
        if (databaseIds == null || databaseIds.isEmpty()) {
            throw new IllegalArgumentException("No DatabaseId specified");
        } else if (databaseIds.size() > DATABASE_LIMIT_COUNT){
            throw new IllegalArgumentException("DatabaseId limit exceeded, maximum number of unique DatabaseIds in a single query is 1");
        } else if (params.getEndTime().isBefore(params.getStartTime())) {
            throw new IllegalArgumentException("Start time and End time are switched! Fix your condition and continue.");
        } else if (params.getEndTime().minus(MAX_DEADLOCK_HISTORY).isAfter(params.getStartTime())) {
            // For 86400 seconds, the message shows '24:00:00' as hours, minutes and seconds.
            long seconds = MAX_DEADLOCK_HISTORY.getSeconds();
            throw new IllegalArgumentException(String.format(
                    "Maximal deadlock history limit overreached. It is allowed to display max. '%d:%02d:%02d' of deadlocks range. Please shorted your time range.",
                    seconds / 3600, (seconds % 3600) / 60, (seconds % 60)));
        }
    }

    public void setDeadlockDataService(DeadlockDataService deadlockDataService) {
        this.deadlockDataService = deadlockDataService;
    }
}
