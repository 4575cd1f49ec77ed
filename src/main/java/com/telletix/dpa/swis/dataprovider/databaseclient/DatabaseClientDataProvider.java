/*
 * Serves database client rows, one per machine seen by a monitored database, as tuples for a query
 * engine. Both relation methods build a fresh DatabaseClientQueryParamHandler. The filtered one
 * lets ExtractQueryParamsVisitor move Address and Time conditions into the handler's params and
 * keeps the rest as an expression. generateTuples then defaults and validates the params, fetches
 * records through the service adapter, copies the requested fields into tuples in request order,
 * and drops any tuple for which the remaining expression does not evaluate to true.
 */
package com.telletix.dpa.swis.dataprovider.databaseclient;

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

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseClientDataProvider extends BaseDataProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseClientDataProvider.class);

  private DatabaseClientServiceAdapter databaseClientServiceAdapter;

  @Override
  public boolean entitySupportsFilters(final IStorageEntityReference entityRef) {
    // Always true, so filters are passed into createFilteredRelation.
    return true;
  }

  @Override
  public Iterable<ITuple> createRelation(final IStorageEntityReference entityRef,
      final Iterable<IProperty> propertiesToTake) {
    LOGGER.trace("createRelation");
    // A start time can only come from a Time condition, so this unfiltered path reaches
    // validateInputs without one and throws IllegalArgumentException.
    return generateTuples(propertiesToTake, entityRef, new DatabaseClientQueryParamHandler().getParams(), null);
  }

  @Override
  public Iterable<ITuple> createFilteredRelation(final IStorageEntityReference entityRef,
      final Iterable<IProperty> propertiesToTake,
      final IExpression filter) {
    LOGGER.trace("createFilteredRelation: {}", filter);
    // Get parameters from query expression
    final DatabaseClientQueryParamHandler paramHandler = new DatabaseClientQueryParamHandler();
    // The visitor fills paramHandler as a side effect. The returned expression holds only the
    // conditions it did not consume and is passed on as the row filter.
    final IExpression remainingExpression = (IExpression) filter.accept(new ExtractQueryParamsVisitor(paramHandler, getQueryExpressionFactory()));
    LOGGER.debug("Params: {}", paramHandler.getParams());
    LOGGER.debug("Remaining expression: {}", remainingExpression);
    return generateTuples(propertiesToTake, entityRef, paramHandler.getParams(), remainingExpression);
  }

  private List<ITuple> generateTuples(final Iterable<IProperty> propertiesToTake,
      final IStorageEntityReference entityRef,
      final DatabaseClientQueryParams params,
      final IExpression remainingExpression) {
    final Repository repo = getRepository();

    // Defaults run before validation so that a missing end time becomes now instead of failing the
    // null check.
    applyDefaults(params);
    validateInputs(params);

    final List<ITuple> tuples = new ArrayList<>();

    // skeleton tuple for response, contains only requested fields
    final Tuple skeletonTuple = createTupleForProperties(propertiesToTake);
    // dummy tuple is used to run remainingExpression against, it has all the fields from entity reference
    final EvaluableTuple dummyTuple = new EvaluableTuple(skeletonTuple, entityRef.getProperties());
    // The dummy tuple is created once and reused: setTuple swaps in each row's tuple before
    // evaluation, so the remaining expression can also read entity fields that were not requested.
    final int tupleSize = skeletonTuple.getFieldCount();

    // pre-resolve all entity properties to data model properties
    final DatabaseClientQueryProperty[] dataModelProperties = translateProperties(propertiesToTake,
        DatabaseClientQueryProperty.getMapping(),
        new DatabaseClientQueryProperty[tupleSize]);

    // The adapter scans every database in the repository over the validated interval, limited to
    // the extracted addresses when there are any.
    final List<DatabaseClientServiceAdapter.Record> records = databaseClientServiceAdapter.queryData(repo,
        params.getAddresses(),
        params.getStartTime(),
        params.getEndTime());

    // for all records...
    for (final DatabaseClientServiceAdapter.Record record : records) {
      // Each row starts as a copy of the skeleton, then position i is filled from the property
      // resolved for the i-th requested field, so the field order always matches the request.
      final Tuple tuple = new Tuple(skeletonTuple);
      // for all entity properties...
      for (int i = 0; i < tupleSize; ++i) {
        // read property value based on resolved data model property
        final DatabaseClientQueryProperty property = dataModelProperties[i];
        final Object val;
        switch (property) {
          case ADDRESS:
            val = record.getAddress();
            break;
          case DATABASE_ID:
            val = record.getDatabaseId();
            break;
          case TIME:
            val = record.getLastSeenDate();
            break;
          default:
            throw new IllegalStateException("Unknown property type: " + property);
        }
        // set field values; null is stored as DBNull
        tuple.set(i, val == null ? DBNull.Value : val);
      }
      // filter out records that do not fulfill remainingExpression
      if (remainingExpression == null || Boolean.TRUE.equals(remainingExpression.evaluate(dummyTuple.setTuple(tuple)))) {
        // A null or false result from the expression drops the row; only Boolean.TRUE keeps it.
        tuples.add(tuple);
      }
    }

    return tuples;
  }

  /**
   * Replaces missing parameter values with defaults.
   * @param params Parameters
   */
  private void applyDefaults(final DatabaseClientQueryParams params) {
    // Only the end time gets a default; a start time must come from the filter.
    if (!params.hasEndTime()) {
      params.setEndTime(ZonedDateTime.now());
    }
  }

  /**
   * Validates user inputs.
   * @param params Parameters
   * @throws IllegalArgumentException if any of the parameters is invalid.
   */
  private void validateInputs(final DatabaseClientQueryParams params) {
    final ZonedDateTime startTime = params.getStartTime();
    final ZonedDateTime endTime = params.getEndTime();
    if (startTime == null) {
      throw new IllegalArgumentException(
          "start time could not be parsed from " + DatabaseClientQueryProperty.TIME.getSwisName() + " property");
    }
    // An end time in the future is accepted, and equal start and end times pass both interval
    // checks.
    if (startTime.isAfter(ZonedDateTime.now())) {
      throw new IllegalArgumentException("Invalid time interval: start time is after current time");
    }

    if (endTime == null) {
      throw new IllegalArgumentException(
          "end time could not be parsed from " + DatabaseClientQueryProperty.TIME.getSwisName() + " property");
    }

    if (endTime.isBefore(startTime)) {
      throw new IllegalArgumentException("Invalid time interval: end time is before start time");
    }
  }

  /**
   * Must be called before any relation is created, since generateTuples calls the adapter without
   * a null check.
   */
  public void setDatabaseClientServiceAdapter(
      final DatabaseClientServiceAdapter databaseClientServiceAdapter) {
    this.databaseClientServiceAdapter = databaseClientServiceAdapter;
  }
}
