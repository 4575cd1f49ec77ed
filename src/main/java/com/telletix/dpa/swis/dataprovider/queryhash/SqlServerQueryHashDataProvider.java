/*
 * Answers a query for a SQL Server statement handle with at most one row, which holds the database
 * id, the handle and the hash computed from that handle. Both entry points create a fresh
 * SqlServerQueryHashParamHandler. The filtered entry point first runs ExtractQueryParamsVisitor
 * over the filter with that handler and keeps the expression it returns. generateTuples validates
 * the collected params and resolves the monitored database from the repository. It then computes
 * the hash and looks up stored SQL text through sqlStatementService, returning an empty list when
 * there is none. setSqlStatementService has to be called before any query, because generateTuples
 * uses the service directly.
 */
package com.telletix.dpa.swis.dataprovider.queryhash;

import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.telletix.data.entity.schemamodel.IProperty;
import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.query.Tuple;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.swql.IPropertyReference;
import com.telletix.data.swql.IStorageEntityReference;
import com.telletix.dpa.swis.dataprovider.BaseDataProvider;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerQueryHashDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(SqlServerQueryHashDataProvider.class);

    /**
     * Shortest handle that validateInputs accepts; a 15-character handle is rejected before the
     * repository or the service is touched.
     */
    private static final int MIN_HANDLE_LENGTH = 16;
    /**
     * Fixed offset pair passed to SQLHashUtils.getSQLHashForSQLServer for every handle; a filter
     * cannot supply other offsets, because the param handler only accepts DatabaseId and Handle.
     */
    private static final int DEFAULT_STATEMENT_START_OFFSET = 0;
    private static final int DEFAULT_STATEMENT_END_OFFSET = -1;

    /**
     * Set through setSqlStatementService and used to fetch stored SQL text by hash.
     */
    private SqlStatementService sqlStatementService;

    /**
     * Returning true lets callers send filters to createFilteredRelation, which is where
     * DatabaseId and Handle can be supplied.
     */
    @Override
    public boolean entitySupportsFilters(IStorageEntityReference iStorageEntityReference) {
        return true;
    }

    /**
     * The handler's params stay empty here, so validateInputs throws "DatabaseId not set"; an
     * unfiltered query never yields rows.
     */
    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference iStorageEntityReference, Iterable<IProperty> iterable) {
        LOGGER.trace("createRelation");
        SqlServerQueryHashParamHandler paramHandler = new SqlServerQueryHashParamHandler();
        return generateTuples(iterable, iStorageEntityReference.getProperties(), paramHandler.getParams(), null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference iStorageEntityReference, Iterable<IProperty> iterable, IExpression iExpression) {
        LOGGER.trace("createFilteredRelation: {}", iExpression);
        SqlServerQueryHashParamHandler paramHandler = new SqlServerQueryHashParamHandler();
        // The handler receives the filter's comparisons on its parameter properties, and the
        // returned expression is kept so generateTuples can evaluate it against the built row.
        IExpression remainingExpression = (IExpression) iExpression.accept(new ExtractQueryParamsVisitor(paramHandler,
                getQueryExpressionFactory()));
        LOGGER.debug("Remaining expression: {}", remainingExpression);
        return generateTuples(iterable, iStorageEntityReference.getProperties(), paramHandler.getParams(), remainingExpression);
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    private List<ITuple> generateTuples(Iterable<IProperty> properties, Iterable<? extends IPropertyReference> tuplePropertiesReferences, SqlServerQueryHashQueryParams params, IExpression remainingExpression) {
        Repository repository = getRepository();

        // Validation runs before the database lookup, so missing or short parameters fail with
        // IllegalArgumentException without any repository work.
        validateInputs(params);

        List<ITuple> tupleList = new ArrayList<>();
        final Integer databaseId = params.getDatabaseId();
        final String handle = params.getHandle();

        // Get the required information for the database
        MonitoredDatabase monitoredDatabase =
                getMonitoredDatabase(repository, databaseId);

        // An id the repository cannot resolve is reported as an error rather than as an empty
        // result.
        if (monitoredDatabase == null) {
            throw new IllegalArgumentException(String.format("Unknown DatabaseId '%d' or bad credentials", databaseId));
        }

        // The hash depends only on the handle and the fixed offsets; the database is used only for
        // the text lookup that follows.
        Long hash = SQLHashUtils.getSQLHashForSQLServer(handle, DEFAULT_STATEMENT_START_OFFSET, DEFAULT_STATEMENT_END_OFFSET);

        // The Long hash is passed in its decimal string form.
        SQLText storedText = sqlStatementService.getSQLText(monitoredDatabase, hash.toString());
        // Missing or empty text means no row, not an error: the empty list is returned before the
        // filter is evaluated.
        if (storedText == null || storedText.isEmpty()) {
            LOGGER.debug("There is no SQL text associated to the specified hash: {}", hash);

            return tupleList;
        }

        // The layout has one field per requested property, and mappings[i] holds the enum constant
        // used to fill field i.
        Tuple tupleLayout = createTupleForProperties(properties);
        EvaluableTuple evaluableTuple = new EvaluableTuple(tupleLayout, tuplePropertiesReferences);
        final int fieldCount = tupleLayout.getFieldCount();
        SqlServerQueryHashQueryProperty[] mappings =
                translateProperties(properties,
                        SqlServerQueryHashQueryProperty.getMapping(), new SqlServerQueryHashQueryProperty[fieldCount]);

        // There should be only one entity
        Tuple resultFields = new Tuple(tupleLayout);

        // DatabaseId and Handle echo the validated inputs, and Hash is the computed value; every
        // other case yields null.
        for (int i = 0; i < fieldCount; i++) {
            Object value;

            switch (mappings[i]) {
                case DATABASE_ID:
                    value = databaseId;
                    break;
                case HANDLE:
                    value = handle;
                    break;
                case HASH:
                    value = hash;
                    break;
                default:
                    value = null;
            }

            // Null becomes DBNull.Value, so the row never holds a Java null.
            if (value == null) {
                value = DBNull.Value;
            }

            resultFields.set(i, value);
        }

        // Only an evaluation result equal to Boolean.TRUE keeps the row; false, null or a
        // non-Boolean result drops it, which turns the single row into an empty list.
        if (remainingExpression == null ||
                Boolean.TRUE.equals(remainingExpression.evaluate(evaluableTuple.setTuple(resultFields)))) {
            tupleList.add(resultFields);
        }

        return tupleList;
    }

    /**
     * DatabaseId is checked before Handle, so the message names DatabaseId when both are missing.
     * Messages use the SWIS name, for example "Handle has to contain at least 16 characters" for a
     * 10-character handle.
     */
    private void validateInputs(SqlServerQueryHashQueryParams params) {
        String propertyName = SqlServerQueryHashQueryProperty.DATABASE_ID.getSwisName();
        if (params.getDatabaseId() == null) {
            throw new IllegalArgumentException(propertyName + " not set");
        }

        String handle = params.getHandle();
        propertyName = SqlServerQueryHashQueryProperty.HANDLE.getSwisName();
        if (handle == null) {
            throw new IllegalArgumentException(propertyName + " not set");
        } else if (handle.length() < MIN_HANDLE_LENGTH) {
            throw new IllegalArgumentException(propertyName + " has to contain at least " +
                    MIN_HANDLE_LENGTH + " characters");
        }
    }

    public void setSqlStatementService(SqlStatementService sqlStatementService) {
        this.sqlStatementService = sqlStatementService;
    }
}
