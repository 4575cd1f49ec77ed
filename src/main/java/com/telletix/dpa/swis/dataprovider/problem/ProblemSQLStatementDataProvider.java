/*
 * Produces at most one row, describing a single SQL statement problem of a single database. The
 * DatabaseId and ProblemId that select the problem come only from the filter expression. In
 * createFilteredRelation, ExtractQueryParamsVisitor hands matching comparisons to a
 * ProblemSQLStatementParamHandler and returns whatever part of the filter is left. generateTuples
 * validates the parameters, resolves the database and problem, fills one row, then keeps it only
 * if the leftover filter accepts it. setDataAnalysisService must be called before any query
 * reaches the problem lookup.
 */
package com.telletix.dpa.swis.dataprovider.problem;

import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.database.MonitoredDatabase;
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

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSQLStatementDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProblemSQLStatementDataProvider.class);

    private DataAnalysisService dataAnalysisService;

    /**
     * Returns true for every entity, since the required parameters can only be supplied through a
     * filter expression.
     */
    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entity) {
        return true;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entity, Iterable<IProperty> propertyList) {
        LOGGER.trace("createRelation");

        // A new handler has no parameters set, so validateInputs throws "DatabaseId not set" on
        // this path.
        return generateTuples(propertyList, entity, new ProblemSQLStatementParamHandler().getParams(), null);
    }

    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entity, Iterable<IProperty> propertyList, IExpression filterExpression) {
        LOGGER.trace("createFilteredRelation: {}", filterExpression);

        ProblemSQLStatementParamHandler handler = new ProblemSQLStatementParamHandler();
        // The handler given to the visitor stores the DatabaseId and ProblemId values into its
        // params. The returned expression is what generateTuples later evaluates against the built
        // row.
        IExpression remainingExpression = (IExpression) filterExpression.accept(new ExtractQueryParamsVisitor(handler, getQueryExpressionFactory()));
        LOGGER.debug("Remaining expression: {}", remainingExpression);

        return generateTuples(propertyList, entity, handler.getParams(), remainingExpression);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> propertyList, IStorageEntityReference entity, ProblemSQLStatementQueryParams params, final IExpression filterExpression) {
        List<ITuple> tuples = new ArrayList<>();

        Repository repository = getRepository();

        // Confirm WHERE values present
        validateInputs(params);

        Integer databaseId = params.getDatabaseId();
        String problemId = params.getProblemId();

        // pre-create the row to copy from
        Tuple row = createTupleForProperties(propertyList);
        // This wrapper serves only the final filter check, where setTuple points it at the filled
        // row.
        EvaluableTuple tuple = new EvaluableTuple(row, entity.getProperties());
        int rowSize = row.getFieldCount();

        ProblemSQLStatementQueryProperty[] mappedProperties =
                translateProperties(propertyList, ProblemSQLStatementQueryProperty.getMapping(),
                        new ProblemSQLStatementQueryProperty[rowSize]);

        // Identify the parent database
        MonitoredDatabase monDb = getMonitoredDatabase(repository, databaseId);
        // An unresolved database aborts the query with an exception, whereas a missing problem
        // further down returns an empty list.
        if (null == monDb) {
            throw new IllegalArgumentException(String.format("Unknown DatabaseId '%d' or bad credentials", databaseId));
        }

        // Look up the problem; only SQL statement problems produce a row
        Problem problem = dataAnalysisService.getDatabaseProblem(monDb, problemId);

        // A problem that is absent or not in the SQL category yields an empty result rather than
        // an error.
        if (problem == null || !ProblemCategory.SQL.equals(problem.getCategory())) {
            return tuples;
        }

        // The cast depends on the SQL category check above.
        ProblemSQLStatement psStatement = (ProblemSQLStatement) problem;

        // find detail info
        row = new Tuple(row);
        for (int idx = 0; idx < rowSize; ++idx) {
            Object value = null;
            switch (mappedProperties[idx]) {
                case PROBLEM_ID:
                    value = psStatement.getId();
                    break;
                case DATABASE_ID:
                    value = databaseId;
                    break;
                case CATEGORY:
                    value = psStatement.getCategory();
                    break;
                case SQL_HASH:
                    value = psStatement.getHash(); 
                    break;
                case SQL_TEXT:
                    value = psStatement.getSQLText().getFormattedText();
                    break;
                case TOTAL_SQL_WAIT_TIME:
                    value = psStatement.getTotalSqlWaitTime();
                    break;
                case PERCENT_OF_TOTAL_DATABASE_WAIT_TIME:
                    value = psStatement.getPercentOfTotalDatabaseWaitTime();
                    break;
            }
            if (null == value) {
                value = DBNull.Value;
            }
            row.set(idx, value);
        }

        // The row is kept when there is no leftover filter, or when the filter evaluates to
        // exactly Boolean.TRUE; false or null drops it.
        if (filterExpression == null || Boolean.TRUE.equals(filterExpression.evaluate(tuple.setTuple(row)))) {
            tuples.add(row);
        }

        return tuples;
    }

    private void validateInputs(ProblemSQLStatementQueryParams params) {
        if (null == params.getDatabaseId()) {
            throw new IllegalArgumentException(String.format("DatabaseId not set"));
        }
        if (null == params.getProblemId()) {
            throw new IllegalArgumentException(String.format("ProblemId not set"));
        }
    }

    /**
     * Must be set before generateTuples calls getDatabaseProblem.
     */
    public void setDataAnalysisService(DataAnalysisService service) {
        this.dataAnalysisService = service;
    }
}
