/*
 * Serves rows of full SQL text and SQL name for a set of SQL hashes on one monitored database, as
 * tuples for the query engine. Conditions on DatabaseId and SqlHash are pulled out of the incoming
 * filter by SQLQueryInfoQueryParamHandler and become lookup parameters; whatever is left of the
 * filter is evaluated on each row. generateTuples resolves the database, fetches texts and names
 * for all hashes in two service calls, and fills each requested field by its
 * SQLQueryInfoQueryProperty. The SQL statement service must be set before any relation is created.
 */
package com.telletix.dpa.swis.dataprovider.sqlqueryinfo;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.telletix.data.entity.schemamodel.IProperty;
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

public class SQLQueryInfoDataProvider extends BaseDataProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLQueryInfoDataProvider.class);

    private SqlStatementService sqlStatementService;

    public void setSqlStatementService(SqlStatementService sqlStatementService) {
        this.sqlStatementService = sqlStatementService;
    }

    /**
     * Runs with a fresh handler whose params hold no database id and no hashes, and with no
     * remaining filter. Unlike the filtered path, it does not call validateInputs.
     */
    public Iterable<ITuple> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> reqProperties) {
        LOGGER.trace("createRelation");
        return generateTuples(
                reqProperties,
                entityReference,
                new SQLQueryInfoQueryParamHandler().getParams(),
                null);
    }

    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityReference, Iterable<IProperty> reqProperties, IExpression filter) {
        LOGGER.trace("createFilteredRelation: {}", filter);
        SQLQueryInfoQueryParamHandler paramHandler = new SQLQueryInfoQueryParamHandler();
        // The visitor passes DatabaseId and SqlHash conditions to paramHandler and returns the
        // rest of the expression. That remainder replaces filter and is later evaluated on each
        // row.
        filter = (IExpression) filter.accept(new ExtractQueryParamsVisitor(paramHandler, getQueryExpressionFactory()));
        LOGGER.debug("Params: {}", paramHandler.getParams());
        LOGGER.debug("Remaining expression: {}", filter);

        SQLQueryInfoQueryParams params = paramHandler.getParams();

        // check if all mandatory params are there
        validateInputs(params);

        // Runs only after validateInputs has confirmed a database id and at least one hash.
        return generateTuples(reqProperties, entityReference, params, filter);
    }

    /**
     * Returns true for every entity reference.
     */
    public boolean entitySupportsFilters(IStorageEntityReference entityReference) {
        return true;
    }

    private List<ITuple> generateTuples(
            Iterable<IProperty> reqProperties,
            IStorageEntityReference entityReference,
            SQLQueryInfoQueryParams params,
            IExpression remainingFilter) {

        List<ITuple> tuples = new ArrayList<>();

        Integer databaseId = params.getDatabaseId();
        MonitoredDatabase monitoredDatabase = getMonitoredDatabase(this.getRepository(), databaseId);

        // A null lookup result ends the call with IllegalArgumentException, whose message covers
        // both an unknown id and bad credentials.
        if (monitoredDatabase == null) {
            throw new IllegalArgumentException(String.format("Unknown DatabaseId '%d' or bad credentials", databaseId));
        }

        Tuple tupleTemplate = createTupleForProperties(reqProperties);
        // One EvaluableTuple is reused for every row; setTuple swaps in the current row before the
        // remaining filter is evaluated.
        EvaluableTuple evaluableTuple = new EvaluableTuple(tupleTemplate, entityReference.getProperties());

        int fieldCount = tupleTemplate.getFieldCount();
        // The array is sized to the template's field count and read by field index j in the loop
        // below, using the SwisName-to-enum mapping.
        SQLQueryInfoQueryProperty[] relevantFieldToProperty =
                translateProperties(
                        reqProperties,
                        SQLQueryInfoQueryProperty.getMapping(),
                        new SQLQueryInfoQueryProperty[fieldCount]);

        // Converted once to an array so that the same index i lines up hashes, texts and names.
        // The order comes from the HashSet.
        String[] hashes = params.getHashes().toArray(new String[0]);
        SQLText[] fullSqlTexts = sqlStatementService.getSQLText(monitoredDatabase, hashes);
        final String[] fullSqlNames = sqlStatementService.getSQLNames(
                monitoredDatabase,
                hashes,
                monitoredDatabase.getDisplaySqlId());

        LOGGER.trace("Retrieved records for databaseId={} and sqlHashes={}: sqlTexts={}, sqlNames={}", databaseId, hashes, fullSqlTexts, fullSqlNames);

        // Texts and names are matched to hashes by position, so any length mismatch stops the call
        // with IllegalStateException.
        if (hashes.length != fullSqlTexts.length || hashes.length != fullSqlNames.length) {
            LOGGER.error("Size of result set differs for each column: sqlHashes={}, sqlTexts={}, sqlNames={}", hashes, fullSqlTexts, fullSqlNames);
            throw new IllegalStateException("Size of result set differs for each column.");
        }

        for (int i = 0; i < hashes.length; i++) {
            Tuple tuple = new Tuple(tupleTemplate);
            for (int j = 0; j < fieldCount; j++) {
                final Object outputValue;
                SQLQueryInfoQueryProperty property = relevantFieldToProperty[j];
                // DATABASE_ID has the same value on every row; the other three cases read index i
                // of the parallel arrays.
                switch (property) {
                    case DATABASE_ID:
                        outputValue = params.getDatabaseId();
                        break;
                    case HASH:
                        outputValue = hashes[i];
                        break;
                    case FULL_SQL_TEXT:
                        outputValue = fullSqlTexts[i].getFormattedText();
                        break;
                    case SQL_NAME:
                        outputValue = fullSqlNames[i];
                        break;
                    default:
                        throw new IllegalStateException("Unknown property type: " + property);
                }
                tuple.set(j, outputValue);
            }
            // Boolean.TRUE.equals keeps a row only when the filter evaluates to exactly TRUE; a
            // null or FALSE result drops the row.
            if (remainingFilter == null || Boolean.TRUE.equals(remainingFilter.evaluate(evaluableTuple.setTuple(tuple)))) {
                tuples.add(tuple);
            }
        }
        return tuples;
    }

    /**
     * Rejects a missing database id, and a hash set that is null or empty, with
     * IllegalArgumentException before any service call.
     */
    private void validateInputs(SQLQueryInfoQueryParams params) {
        if (params.getDatabaseId() == null) {
            throw new IllegalArgumentException("DatabaseId not set");
        }

        if (params.getHashes() == null || params.getHashes().isEmpty()) {
            throw new IllegalArgumentException("Hash not set");
        }
    }

}
