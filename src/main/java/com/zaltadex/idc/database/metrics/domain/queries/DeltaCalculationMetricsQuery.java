/*
 * Runs one SQL query per call and turns the change in its numeric columns since the previous call
 * into metric values. doExecute reads one row (or a column-wise sum of rows) into currentValues,
 * either from one data source or from every data source in the context's map in parallel, summing
 * those per column. When a baseline from a recent enough earlier call exists, getDeltaArray
 * subtracts it column by column and each enabled DeltaCalculationMetric evaluates its compiled
 * expression over the deltas. previousValues and previousTimestamp carry state between calls, so
 * calls on one instance must come in capture order.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.telletix.dpa.logging.PeriodicLogger;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.codehaus.janino.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.ScriptEvaluator;
import org.codehaus.janino.SimpleCompiler;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

/**
 * <p>
 * Provides metric queries that perform a query and calculate metrics from the deltas between the current and the
 * previous query results.
 * </p>
 *
 * <p>
 * The metric query result must consist of exactly one row (unless multiple rows are summed) with columns matching in
 * order the arguments required by the metric expression specified in the configuration.
 * </p>
 */
public class DeltaCalculationMetricsQuery extends DatabaseMetricsQuery {

    /**
     * ONE, TEN and ONE_HUNDRED are passed to every expression as the parameters of the same names,
     * in the order set up in createExpressionEvaluator.
     */
    private static final BigDecimal ONE = new BigDecimal(1);

    private static final BigDecimal TEN = new BigDecimal(10);

    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    protected final PeriodicLogger periodicLogger = new PeriodicLogger(this.getClass());

    private final List<DeltaCalculationMetric> metricsList = new ArrayList<DeltaCalculationMetric>();

    private boolean sumMultipleRows;

    /**
     * Baseline sample from the last completed call; null means the next call only records a
     * baseline and yields no results.
     */
    private BigDecimal[] previousValues;

    private BigDecimal[] currentValues;

    protected Timestamp previousTimestamp;

    protected Timestamp currentTimestamp;

    /**
     * Timestamp stamped on every MetricsResult of a call; it is derived from the call's start time
     * and a later clock reading through getAverageTimestamp.
     */
    protected Timestamp currentValuesTimestamp;

    /**
     * Set only when an expression mentions TIME_DELTA_SECONDS; it is the fifth argument passed to
     * every expression.
     */
    protected BigDecimal timeDeltaSeconds;

    @Override
    public MetricsQueryType getQueryType() {
        return MetricsQueryType.DELTA_CALCULATION;
    }

    public void addMetric(DeltaCalculationMetric metric) {
        this.metricsList.add(metric);
    }

    public List<DeltaCalculationMetric> getMetrics() {
        return metricsList;
    }

    public boolean isSumMultipleRows() {
        return sumMultipleRows;
    }

    public void setSumMultipleRows(boolean sumMultipleRows) {
        this.sumMultipleRows = sumMultipleRows;
    }


    /**
     * Builds the comma-joined metric names once and caches them in the inherited name field, so
     * metrics added after the first call are not reflected.
     */
    @Override
    public String getName() {
        if (name == null) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < metricsList.size(); i++) {
                final DeltaCalculationMetric metric = metricsList.get(i);
                if (metric != null) {
                    sb.append(metric.getName());
                    if (i < metricsList.size() - 1) {
                        sb.append(',');
                    }
                }
            }
            name = sb.toString();
        }
        return name;
    }

    @Override
    public MetricsResult[] doExecute(final MetricsContext context, Date captureDate, String dbName)
            throws Exception {
        // Returning early leaves the baseline untouched, so a later call compares against an older
        // sample and the age check below may then drop it.
        if (!context.isMetricsEnabled(getMetricsNames())) {
            return null;
        }

        List<MetricsResult> resultList = new ArrayList<MetricsResult>();

        final String sql = getSql(context);

        // currentValues is cleared so a failed query in this call cannot reuse the previous call's
        // sample.
        currentTimestamp = new Timestamp(System.currentTimeMillis());
        currentValues = null;

        try {


            if (queryTarget.getId() == MetricsQueryTarget.MULTI_MONITORED_DATABASE.getId()) {


                if (context.getDb2DataSourceMap().isEmpty()) {
                    context.addDb2MultiDataSource(null);
                }


                // Keys are copied up front, giving one task and one future per database name
                // present at this point.
                final List<String> dbNames = new ArrayList<>(context.getDb2DataSourceMap().keySet());

                // A new pool is created on every call, sized to one thread per database, so all
                // queries run at once; newFixedThreadPool rejects a size of zero with
                // IllegalArgumentException.
                final ExecutorService executor = Executors.newFixedThreadPool(dbNames.size());

                final List<Future<BigDecimal[]>> futureList = new ArrayList<>();
                for (final String databaseName : dbNames) {


                    futureList.add(executor.submit(new Callable<BigDecimal[]>() {

                        @Override
                        public BigDecimal[] call() throws Exception {
                            // Stays null when the query throws, because the catch below only logs;
                            // a null result then fails the merge loop and marks the whole sample
                            // incomplete.
                            BigDecimal[] data = null;

                            Connection cn = null;
                            Statement smt = null;
                            ResultSet rs = null;
                            DataSource dataSource = null;
                            try {

                                logger.trace("databaseName {} ", databaseName);
                                dataSource = context.getDbNameDataSource(queryTarget, databaseName);
                                cn = dataSource.getConnection();
                                logger.trace("cn {} ", cn);
                                smt = cn.createStatement();
                                smt.setQueryTimeout(getQueryTimeout());
                                rs = smt.executeQuery(sql);

                                // Only the first row's columns set the array size; with
                                // sumMultipleRows off, a second row fails the Assert.state check,
                                // which the catch below logs.
                                if (rs.next()) {

                                    final int columns = rs.getMetaData().getColumnCount();
                                    data = new BigDecimal[columns];

                                    for (int i = 0; i < columns; i++) {
                                        data[i] = rs.getBigDecimal(i + 1);
                                    }

                                    if (!sumMultipleRows) {
                                        Assert.state(!rs.next(), "Metric query [" + sql + "] must return exactly 1 row.");
                                    }

                                }

                                // Later rows are added column by column; a null in a later row is
                                // skipped and a null first value is replaced. Example: rows (5,
                                // null) and (3, 4) give (8, 4).
                                if (sumMultipleRows) {
                                    final int columns = rs.getMetaData().getColumnCount();

                                    while (rs.next()) {
                                        for (int i = 0; i < columns; i++) {
                                            final BigDecimal value = rs.getBigDecimal(i + 1);
                                            if (data[i] != null) {
                                                if (value != null) {
                                                    data[i] = data[i].add(value);
                                                }
                                            } else {
                                                data[i] = value;
                                            }
                                        }
                                    }

                                }

                            } catch (Exception e) {
                                logger.error("Exception in add future metrics result {}", e);
                            } finally {
                                if (cn != null) {
                                    context.cleanupDatabaseResources(dataSource, cn, smt, rs);
                                }
                            }

                            logger.trace("data {}", Arrays.toString(data));
                            return data;

                        }
                    }));

                }

                // Here the timestamp is taken right after the tasks are submitted, before any
                // result is awaited.
                currentValuesTimestamp =
                        getAverageTimestamp(currentTimestamp.getTime(), System.currentTimeMillis());

                boolean complete = true;
                // get() blocks, so futures are drained in submission order and the loop ends only
                // when every task has finished. Per-database arrays are summed element by element,
                // for example [10, 5] and [3, 2] giving [13, 7].
                for (final Future<BigDecimal[]> data : futureList) {
                    try {
                        final BigDecimal[] results = data.get();
                        logger.trace("results {}", Arrays.toString(results));
                        if (currentValues == null) {
                            currentValues = new BigDecimal[results.length];
                            currentValues = results;
                        } else {

                            for (int i = 0; i < currentValues.length; i++) {
                                logger.trace("currentValues {} results {}", currentValues[i], results[i]);
                                // A null value in either array throws here. The exception is
                                // caught below, and the whole sample is then discarded.
                                currentValues[i] = currentValues[i].add(results[i]);
                                logger.trace("Add value {}", currentValues[i]);
                            }
                        }



                    } catch (InterruptedException | ExecutionException ex) {
                        // Any failure in one database's future marks the sample incomplete instead
                        // of aborting the loop, so the other futures are still drained.
                        logger.error("InterruptedException or ExecutionException process future in metrics result {}", ex);
                        complete = false;

                    } catch (Exception ex) {
                        logger.error("Exception in process future metrics result {}", ex);
                        complete = false;
                    }



                }

                // A partial sum would understate the counters, so an incomplete sample is dropped;
                // the null then fails getDeltaArray's assertion and the baseline is reset.
                if (!complete) {
                    currentValues = null;
                }

                // All futures are already complete here, so shutdownNow only releases the pool's
                // threads.
                executor.shutdownNow();


            } else {


                Object useDataSource = null;

                // A non-empty dbName selects a per-database data source; otherwise the query
                // target's default source is used.
                if (dbName != null && !dbName.isEmpty()) {
                    useDataSource = context.getDbNameDataSource(queryTarget, dbName);
                } else {
                    useDataSource = context.getDataSource(queryTarget);
                }

                Connection cn = null;
                Statement smt = null;
                ResultSet rs = null;

                try {
                    cn = DataSourceUtils.getConnection((DataSource) useDataSource);
                    smt = cn.createStatement();
                    smt.setQueryTimeout(getQueryTimeout());

                    // The JDBC driver class name chooses how the statement is run: Microsoft
                    // drivers go through DatabaseUtils.executStatement, all others use
                    // executeQuery directly.
                    if (!JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(context.getMonitoredDatabaseProperties()
                            .getJdbcDriverClassName())) {

                        rs = smt.executeQuery(sql);

                    } else {


                        rs = DatabaseUtils.executStatement(sql, smt);
                    }


                    currentValuesTimestamp =
                            getAverageTimestamp(currentTimestamp.getTime(), System.currentTimeMillis());
                    final ResultSetMetaData metaData = rs.getMetaData();

                    // With no rows currentValues stays null; the delta step then throws
                    // IllegalStateException, which drops the baseline.
                    if (rs.next()) {

                        final int columns = metaData.getColumnCount();

                        currentValues = new BigDecimal[columns];


                        for (int i = 0; i < columns; i++) {
                            currentValues[i] = rs.getBigDecimal(i + 1);
                        }


                        if (!sumMultipleRows) {
                            Assert.state(!rs.next(), "Metric query [" + sql + "] must return exactly 1 row.");
                        }

                    }
                    // Same column-wise summing as in the multi-database task: a null in a later
                    // row is ignored and a null first value is replaced by the later value.
                    if (sumMultipleRows) {

                        final int columnCount = rs.getMetaData().getColumnCount();

                        while (rs.next()) {
                            for (int i = 0; i < columnCount; i++) {
                                final BigDecimal data = rs.getBigDecimal(i + 1);
                                if (currentValues[i] != null) {
                                    if (data != null) {
                                        currentValues[i] = currentValues[i].add(data);
                                    }
                                } else {
                                    currentValues[i] = data;
                                }
                            }
                        }
                    }



                } catch (Exception e) {
                    // Query failures are logged and swallowed, so the call continues with whatever
                    // currentValues holds, possibly null.
                    logger.error("Exception in metrics  {}", e);
                } finally {
                    if (cn != null) {
                        context.cleanupDatabaseResources((DataSource) useDataSource, cn, smt, rs);
                    }
                }


            }


            int numberOfResults = 0;

            // Deltas are produced only when a baseline exists and is younger than 10000 times
            // getFrequency() in milliseconds; with a frequency of 6 the gap must be under 60000
            // ms, otherwise this call only refreshes the baseline.
            if (previousValues != null &&
                    (currentTimestamp.getTime() - previousTimestamp.getTime()) < (10000 * getFrequency())) {

                logger.trace("currentValues {} previousValues {}", Arrays.toString(currentValues),
                        Arrays.toString(previousValues));

                final BigDecimal[] deltaArray = getDeltaArray(currentValues, previousValues);
                logger.trace(" deltaArray {}", Arrays.toString(deltaArray));
                // Every enabled metric is evaluated against the same delta array; a metric
                // disabled in the context is skipped without affecting the others.
                for (int i = 0; i < metricsList.size(); i++) {
                    DeltaCalculationMetric metric = metricsList.get(i);
                    if (context.isMetricsEnabled(metric.getMetricsName())) {
                        MetricsResult result = evaluateExpression(context, metric, deltaArray);
                        if (result != null) {
                            resultList.add(result);
                        }
                    }
                }
            }

            // The current sample becomes the baseline even when no deltas were computed, so a
            // stale baseline is replaced rather than reused.
            previousValues = currentValues;
            previousTimestamp = currentTimestamp;


            logger.trace("numberOfResults {} ", resultList);

            numberOfResults = resultList.size();
            if (numberOfResults > 0) {

                return resultList.toArray(new MetricsResult[numberOfResults]);

            } else {
                // Null rather than an empty array signals that this call produced no data points.
                return null;
            }

        } catch (IllegalStateException e) {
            if (context.getLogger().isTraceEnabled()) {
                context.getLogger().trace("Skipping data points for metric [{}] due to [{}]", getName(),
                        e.getMessage());
            }
            previousValues = null;
            previousTimestamp = null;
            return null;
        }

    }

    protected MetricsResult evaluateExpression(
            final MetricsContext context,
            DeltaCalculationMetric metric,
            BigDecimal[] deltaArray)
                    throws Exception {
        MetricsResult result = null;
        // Integer division truncates to whole seconds; a gap of 59999 ms gives 59.
        final long timeDifference = (currentTimestamp.getTime() - previousTimestamp.getTime()) / 1000l;
        boolean isValidValue = true;
        try {
            if (metric.getExpression().contains("TIME_DELTA_SECONDS")) {
                timeDeltaSeconds = new BigDecimal(timeDifference);
            }
            // The expression result is truncated to a long by calculate, and isValidValue is
            // consulted only for a non-null value; when it returns false no result is produced.
            Long value = calculate(metric.getExpressionEvaluator(), deltaArray);
            if (value != null) {
                isValidValue = isValidValue(context, metric.getMetricsName(), value);
            }
            if (isValidValue) {
                result = new MetricsResult(getQueryID(), metric.getMetricsName(), currentValuesTimestamp, value);
            }
            if (context.getLogger().isTraceEnabled()) {
                context.getLogger().trace("Metric [{}] returned: {}", metric.getName(), result);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // An ArithmeticException, such as a BigDecimal division by a zero delta, drops only
            // this metric's value; the periodic logger limits the message to one per 3600000 ms
            // interval.
            if (cause instanceof ArithmeticException) {
                periodicLogger.atInfo()
                        .atInterval(3600000L)
                        .withArguments(new Object[] { metric.getName(),
                                Arrays.deepToString(deltaArray) })
                        .log("Metric [{}] with args: {} has caused Arithmetic Exception."
                                + " This message is informative only and will be logged once an hour per metric.");
                // Due to the dynamic nature of this condition we will simply
                // omit the metric value.
            } else {
                // Any other cause is rethrown wrapped and propagates out of doExecute, since only
                // IllegalStateException is caught there.
                throw new Exception(cause);
            }
        }

        return result;
    }

    /**
     * Evaluates the metric expression for the given delta arguments.
     *
     * @param expressionEvaluator the cooked expression evaluator
     * @param args the delta values
     * @return the calculated value, 0 if the expression evaluated to null
     * @throws Exception if evaluation fails
     */
    protected Long calculate(ScriptEvaluator expressionEvaluator, BigDecimal[] args) throws Exception {
        // The argument order must match the parameter names in createExpressionEvaluator: the
        // delta array, ONE, TEN, ONE_HUNDRED and TIME_DELTA_SECONDS.
        BigDecimal result = (BigDecimal) expressionEvaluator.evaluate(new Object[] {
                args,
                ONE,
                TEN,
                ONE_HUNDRED,
                timeDeltaSeconds
        });

        if (result != null) {
            // longValue drops any fraction, so 12.9 becomes 12.
            return (result.longValue());
        }

        return 0L;
    }


    /**
     * Subtracts the baseline args2 from the current sample args1 column by column and rejects,
     * through IllegalStateException, any input that is missing, of differing length, of opposite
     * signs or producing a negative delta. Example: current [150, 40] and previous [100, 40] give
     * [50, 0], while current 30 against previous 100 gives -70 and throws.
     */
    protected BigDecimal[] getDeltaArray(BigDecimal[] args1, BigDecimal[] args2) {
        Assert.state(args1 != null, "missing args1");
        Assert.state(args2 != null, "missing args2");
        Assert.state(args1.length == args2.length, "args1 and args2 must be of the same length");

        BigDecimal[] deltaArray = new BigDecimal[args1.length];
        for (int i = 0; i < args1.length; i++) {
            Assert.state(args1[i] != null && args2[i] != null, "missing value at index " + i);
            // Zero on either side may pair with any sign; two non-zero values must share a sign,
            // so a counter crossing zero is rejected.
            Assert.state(args1[i].signum() == 0 || args2[i].signum() == 0 || args1[i].signum() == args2[i].signum(),
                    "args1 and args2 have unexpected signs [" + args1[i] + ", " + args2[i] + "]");
            deltaArray[i] = args1[i].subtract(args2[i]);
            Assert.state(deltaArray[i].signum() >= 0,
                    "unexpected negative delta [" + args1[i] + " - " + args2[i] + " = " + deltaArray[i] + "]");
        }

        return deltaArray;
    }

    /**
     * Configuration for one metric: a Java expression over the delta array plus a name and a
     * branch, which together form its MetricName.
     */
    public static class DeltaCalculationMetric {

        private String expression;

        /**
         * Branch defaults to IGNITE when setBranch is never called.
         */
        private String branch = "IGNITE";

        private String name;

        private MetricName metricsName;

        private ExpressionEvaluator expressionEvaluator;

        public String getExpression() {
            return this.expression;
        }

        /**
         * The expression is compiled as soon as it is set, so a syntax error shows up here as a
         * RuntimeException instead of during collection.
         */
        public void setExpression(String expression) {
            this.expression = expression;
            if (expression != null) {
                expressionEvaluator = createExpressionEvaluator(expression);
            }

        }

        public String getBranch() {
            return this.branch;
        }

        public void setBranch(String branch) {
            this.branch = branch;

        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;

        }

        /**
         * The MetricName is built lazily and cached on first use, so later calls to setName or
         * setBranch do not change it.
         */
        public MetricName getMetricsName() {
            if (metricsName == null) {
                metricsName = new MetricName(name, branch);
            }
            return metricsName;
        }

        public ExpressionEvaluator getExpressionEvaluator() {
            return this.expressionEvaluator;
        }

        private ExpressionEvaluator createExpressionEvaluator(String expression) {

            try {
                ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
                // Using the boot class loader as parent restricts the classes an expression can
                // reference to those on the boot class path.
                expressionEvaluator.setParentClassLoader(SimpleCompiler.BOOT_CLASS_LOADER);
                expressionEvaluator.setExpressionType(BigDecimal.class);
                // The java.math.* import lets expressions name BigDecimal and RoundingMode without
                // qualification, and the expression must evaluate to a BigDecimal.
                expressionEvaluator.setDefaultImports(new String[] {
                        "java.math.*"
                });

                // Prepare the parameter names and types:
                BigDecimal[] args = new BigDecimal[] {};
                expressionEvaluator.setParameters(
                        new String[] { "args", "ONE", "TEN", "ONE_HUNDRED", "TIME_DELTA_SECONDS" },
                        new Class[] { args.getClass(), BigDecimal.class, BigDecimal.class, BigDecimal.class,
                                BigDecimal.class });

                expressionEvaluator.cook(expression);
                return expressionEvaluator;
            } catch (CompileException | Scanner.ScanException | Parser.ParseException e) {
                throw new RuntimeException(e);
            }
        }

    }

}
