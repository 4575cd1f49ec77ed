/*
 * Serves problem-summary rows for queries, one row per problem found in the analysis summaries of
 * each requested database. Comparisons on DatabaseId, StartTime and EndTime are pulled out of the
 * query filter into a ProblemSummaryQueryParams, and whatever filter is left is evaluated on each
 * row. generateTuples fills in a default time window and validates the ids and the interval. It
 * then asks the data analysis service for each database's summaries within that window and turns
 * every problem into a tuple. The service must be injected through setDataAnalysisService before
 * any relation is created.
 */
package com.telletix.dpa.swis.dataprovider.problemsummary;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.problem.ProblemSummary;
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
import com.telletix.dpa.swis.dataprovider.utils.EnumTransformer;
import com.telletix.dpa.swis.dataprovider.utils.EvaluableTuple;
import com.telletix.informationservice.utils.queryparamhandler.ExtractQueryParamsVisitor;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemSummaryDataProvider extends BaseDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProblemSummaryDataProvider.class);

    /**
     * Length in days of the default window, counted back from the query's end time.
     */
    private static final int DEFAULT_START_DAYS_AGO = 30;
    /**
     * Upper bound on distinct database ids per query; ids are held in a set, so repeating an id
     * does not count twice.
     */
    private static final int DATABASE_ID_LIMIT = 5;

    private DataAnalysisService dataAnalysisService;

    @Override
    public boolean entitySupportsFilters(IStorageEntityReference entityReference) {
        // Any filter is accepted because createFilteredRelation takes what it can use as
        // parameters and evaluates the remainder itself on each row.
        return true;
    }

    @Override
    public Iterable<ITuple> createRelation(IStorageEntityReference entityReference, Iterable<IProperty> selectedProperties) {
        LOGGER.trace("createRelation");
        // No filter is parsed here, so the params hold only what a new handler starts with; the
        // window is still defaulted, and validateInputs still demands at least one DatabaseId.
        final ProblemSummaryQueryParams params = new ProblemSummaryParamHandler().getParams();
        return generateTuples(selectedProperties, entityReference, params, null);
    }

    @Override
    public Iterable<ITuple> createFilteredRelation(IStorageEntityReference entityReference, Iterable<IProperty> selectedProperties, IExpression queryFilter) {
        LOGGER.trace("createFilteredRelation: {}", queryFilter);
        final ProblemSummaryParamHandler paramHandler = new ProblemSummaryParamHandler();
        // The visitor hands comparisons to the handler, which records DatabaseId and time bounds
        // in its params; the returned expression is applied row by row below.
        final IExpression<Boolean> remainingExpression = queryFilter.accept(new ExtractQueryParamsVisitor<>(paramHandler, getQueryExpressionFactory()));
        LOGGER.debug("Remaining expression: {}", remainingExpression);
        return generateTuples(selectedProperties, entityReference, paramHandler.getParams(), remainingExpression);
    }

    private List<ITuple> generateTuples(Iterable<IProperty> requestedProperties, IStorageEntityReference entityReference,
                                         ProblemSummaryQueryParams params, IExpression expression) {
        final Repository repository = getRepository();

        // Defaults must come before validation, because validateInputs compares start and end and
        // needs both to be set.
        applyDefaults(params);
        validateInputs(params);
        final Set<Integer> databaseIdSet = params.getDatabaseIds();

        final Tuple tupleTemplate = createTupleForProperties(requestedProperties);
        // One evaluation tuple is reused for every row: setTuple points it at the current tuple so
        // the remaining filter can be evaluated against the entity's properties.
        final EvaluableTuple evaluationTuple = new EvaluableTuple(tupleTemplate, entityReference.getProperties());
        final int fieldCount = tupleTemplate.getFieldCount();
        // properties[i] tells which value goes into field i of the template, in the order the
        // properties were requested.
        final ProblemSummaryQueryProperty[] properties = translateProperties(requestedProperties, ProblemSummaryQueryProperty.getMapping(), new ProblemSummaryQueryProperty[fieldCount]);

        final List<ITuple> tupleList = new ArrayList<>();
        for(Integer databaseId : databaseIdSet) {
            final MonitoredDatabase monitoredDatabase = getMonitoredDatabase(repository, databaseId);
            // A database that cannot be resolved is skipped with a warning instead of failing the
            // query, so the result may hold rows for only some of the ids.
            if (monitoredDatabase == null) {
                LOGGER.warn("Unknown DatabaseId '{}' or bad credentials", databaseId);
                continue;
            }
            // The service is queried once per database for the whole window; summary-level fields
            // such as RunTime are then repeated on every problem row of that summary.
            final DatabaseAnalysisSummary[] summaryList = dataAnalysisService.getDatabaseAnalysisSummaries(monitoredDatabase, DateTimeUtils.zdtToMillis(params.getStartTime()),
                                                                        DateTimeUtils.zdtToMillis(params.getEndTime()), true, true);
            for (DatabaseAnalysisSummary summary : summaryList) {
                final ProblemSummary[] problems = summary.getProblemSummaries();
                for (ProblemSummary problem : problems) {
                    final Tuple tuple = new Tuple(tupleTemplate);
                    for (int i = 0; i < fieldCount; i++) {
                        final Object value;
                        final ProblemSummaryQueryProperty property = properties[i];
                        // Each field is filled from the problem, from its enclosing summary, or
                        // from the loop's database id; a property not listed here yields null.
                        switch (property) {
                            case DATABASE_ID:
                                value = databaseId;
                                break;
                            case PROBLEM_ID:
                                value = problem.getProblemId();
                                break;
                            case ANALYSIS_ID:
                                value = problem.getAnalysisId();
                                break;
                            case CATEGORY:
                                value = problem.getCategory();
                                break;
                            case ALARM_LEVEL:
                                // The alarm level is converted by EnumTransformer rather than
                                // passed through as is.
                                value = EnumTransformer.alarmLevelToSwisLevel(problem.getAlarmLevel());
                                break;
                            case SCORE:
                                value = problem.getScore();
                                break;
                            case ITEM:
                                value = problem.getItem();
                                break;
                            case ITEM_DESCRIPTION:
                                value = problem.getItemDescription();
                                break;
                            case SUMMARY:
                                value = problem.getSummary();
                                break;
                            case RUN_TIME:
                                // Summary times are stored in milliseconds and become
                                // ZonedDateTime values, the same type as the StartTime and EndTime
                                // parameters.
                                value = DateTimeUtils.zdtFromMillis(summary.getRunTime());
                                break;
                            case START_TIME:
                                value = DateTimeUtils.zdtFromMillis(summary.getStartTime());
                                break;
                            case END_TIME:
                                value = DateTimeUtils.zdtFromMillis(summary.getEndTime());
                                break;

                            default:
                                value = null;
                        }
                        // A null value is stored as DBNull.Value rather than left null in the
                        // tuple.
                        tuple.set(i, value != null ? value : DBNull.Value);
                    }
                    // A row is kept only when the remaining filter evaluates to exactly
                    // Boolean.TRUE; a false or null result drops it.
                    if (expression == null || Boolean.TRUE.equals(expression.evaluate(evaluationTuple.setTuple(tuple)))) {
                        tupleList.add(tuple);
                    }
                }
            }
        }

        return tupleList;
    }

    /**
     * Each missing bound is defaulted on its own: with neither given the window is the last 30
     * days up to now, with only an end given the start is 30 days before that end.
     */
    private void applyDefaults(ProblemSummaryQueryParams params) {
        // The end is settled first because the start default is computed from it; with only
        // StartTime given, the end becomes now, so a start later than now is then rejected by
        // validateInputs.
        if (!params.hasEndTime()) {
            params.setEndTime(ZonedDateTime.now());
        }
        if (!params.hasStartTime()) {
            params.setStartTime(params.getEndTime().minusDays(DEFAULT_START_DAYS_AGO));
        }
    }

    private void validateInputs(ProblemSummaryQueryParams params) {
        final Set<Integer> databaseIds = params.getDatabaseIds();
        // Null and empty are both rejected, so a query without any DatabaseId comparison fails
        // here rather than returning nothing.
        if (databaseIds == null || databaseIds.isEmpty()) {
            throw new IllegalArgumentException("No DatabaseId specified");
        }
        // For example, ids {1,2,3,4,5,6} give a size of 6 and are rejected, while a filter naming
        // 1, 1 and 2 yields a set of size 2.
        if (databaseIds.size() > DATABASE_ID_LIMIT) {
            throw new IllegalArgumentException("DatabaseId limit exceeded, maximum number of unique DatabaseIds in a single query is " + DATABASE_ID_LIMIT);
        }
        final ZonedDateTime start = params.getStartTime();
        final ZonedDateTime end = params.getEndTime();
        // Equal start and end pass because isBefore is strict; only an end earlier than the start
        // fails.
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Invalid time interval");
        }
    }

    /**
     * Must be called before any relation is created, since generateTuples calls the service
     * without a null check.
     */
    public void setDataAnalysisService(DataAnalysisService dataAnalysisService) {
        this.dataAnalysisService = dataAnalysisService;
    }
}
