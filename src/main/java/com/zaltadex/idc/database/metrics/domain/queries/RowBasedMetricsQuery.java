/*
 * Collects several metrics from one row of column values returned by a data provider, turning each
 * configured metric into a sample. A metric's sample comes either from one raw column or from a
 * compiled Janino expression over several columns. addMetric registers metrics and the columns
 * they need. doExecute runs the provider once, keeps only those columns, then evaluates each
 * enabled metric in list order. Columns marked DELTA are differenced against values kept from the
 * previous doExecute call, so the instance holds state between calls, and the first call or one
 * after a long gap yields no delta-based samples.
 */
package com.zaltadex.idc.database.metrics.domain.queries;

import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsContext;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryDataProvider;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryType;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.idc.database.metrics.domain.RowBasedMetricsCalculationType;
import com.zaltadex.idc.database.metrics.domain.RowBasedMetricsVariableName;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.janino.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.ScriptEvaluator;
import org.codehaus.janino.SimpleCompiler;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class RowBasedMetricsQuery extends DatabaseMetricsQuery
{
    /**
     * These constants are passed to every expression under the parameter names ONE, TEN,
     * ONE_HUNDRED and KILOBYTE, so expressions can scale BigDecimal values without building them.
     */
    private static final BigDecimal ONE = new BigDecimal(1);
    private static final BigDecimal TEN = new BigDecimal(10);
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    private static final BigDecimal KILOBYTE = new BigDecimal(1024);
    
    /**
     * Metrics are kept in the order in which doExecute evaluates them and getName joins their
     * names.
     */
    private List<RowBasedMetric> metricsList = new ArrayList<>();
    
    private MetricsQueryDataProvider metricsQueryDataProvider;
    
    /**
     * Holds every column name that any registered metric reads; doExecute copies only these
     * columns from the query result, and a name shared by two metrics is stored once.
     */
    private final Map<String, RowBasedMetricsVariableName> variableNamesToBeCollected = new HashMap<>();
    /**
     * Holds the values of the collection in progress; doExecute rebuilds it at its start and
     * empties it at its end.
     */
    private Map<String, String> currentValues;
    /**
     * Holds the previous collection's values, which DELTA variables use as their baseline; it is
     * created lazily and refilled from currentValues after each run.
     */
    private Map<String, String> previousValues;
    
    protected Timestamp currentTimestamp;
    /**
     * Start time of the last collection; with currentTimestamp it decides whether a delta is fresh
     * enough and gives TIME_DELTA_SECONDS.
     */
    protected Timestamp previousTimestamp;
    protected Timestamp currentValuesTimestamp;
    /**
     * Whole seconds between the last two collections, recomputed only when an expression mentions
     * TIME_DELTA_SECONDS.
     */
    protected BigDecimal timeDeltaSeconds;
    
    @Override
    public MetricsQueryType getQueryType()
    {
        return MetricsQueryType.ROW_BASED;
    }
    
    /**
     * Register metrics before doExecute, because columns no metric has registered are dropped from
     * the result; getName caches on first call, so metrics added afterwards do not change the
     * name.
     */
    public void addMetric(RowBasedMetric rowBasedMetric)
    {
        metricsList.add(rowBasedMetric);
        for (RowBasedMetricsVariableName name : rowBasedMetric.getVariableNames())
            variableNamesToBeCollected.put(name.getName(), name);
    }
    
    public void addDataProvider(MetricsQueryDataProvider metricsQueryDataProvider)
    {
        this.metricsQueryDataProvider = metricsQueryDataProvider;
    }
    
    public List<RowBasedMetric> getMetrics()
    {
        return metricsList;
    }
    
    /**
     * Joins metric names with commas, for example cpu,reads, and caches the text in the inherited
     * name field; null list entries are left out.
     */
    @Override
    public String getName()
    {
        if (name == null)
        {
            StringBuffer name = new StringBuffer();
    
            for (int i = 0; i < getMetrics().size(); i++)
            {
                RowBasedMetric rowBasedMetric = getMetrics().get(i);
                
                if (rowBasedMetric != null)
                {
                    name.append(rowBasedMetric.getName());
                    if (i < getMetrics().size() - 1)
                        name.append(',');
                }
            }
            this.name = name.toString();
        }
        return name;
    }
    
    @Override
    public MetricsResult[] doExecute(MetricsContext context, Date timeToCollect,
            String dbName) throws Exception
    {
        // Returns null without running the query when the context reports this query's metrics
        // disabled.
        if (!context.isMetricsEnabled(getMetricsNames()))
            return null;
                
        List<MetricsResult> metricsResults = new ArrayList<MetricsResult>();
        
        // Remove any old values so we don't accidentally use them
        currentValues = new HashMap<>();
        
        if (previousValues == null)
            previousValues = new HashMap<>();
        
        int dataPointsCollected = 0;
        // Taken before the query runs; at the end it becomes previousTimestamp and is the basis
        // for the next freshness check.
        currentTimestamp = new Timestamp(System.currentTimeMillis());
        
        Map<String, String> results = metricsQueryDataProvider.executeQuery(context, getQueryTimeout());
        // Every sample of this run carries this one time, built from the clock readings taken
        // before and after the query.
        currentValuesTimestamp = getAverageTimestamp(currentTimestamp.getTime(), System.currentTimeMillis());
        setSql(metricsQueryDataProvider.getSql(context));
        
        // Collect all of the values returned into our map
        for (Map.Entry<String, String> columnNameToValue : results.entrySet())
        {
            String columnName = columnNameToValue.getKey();
            // A column that the provider did not return is never added, so it reads as null in the
            // steps below.
            if (variableNamesToBeCollected.containsKey(columnName))
            {
                String value = columnNameToValue.getValue();
                currentValues.put(columnName, value);
            }
        }
        
        final List<RowBasedMetric> rbmList = getMetrics();
        
        RowBasedMetric currentRowBasedMetric = null;
        
        // Each metric has its own try block, so an IllegalStateException from one metric only
        // skips that metric and the loop goes on.
        for (int i = 0; i < rbmList.size(); i++)
        {
            try
            {
                currentRowBasedMetric = rbmList.get(i);
                
                // Skip metrics which are disabled in the context
                if (!context.isMetricsEnabled(currentRowBasedMetric.getMetricsName()))
                    continue;
                
                final List<RowBasedMetricsVariableName> variableNames = currentRowBasedMetric.getVariableNames();
                
                // Use the raw value if there is no expression
                if (!currentRowBasedMetric.hasExpression())
                {
                    // Without an expression exactly one value must be defined for the metric.
                    if (variableNames.size() != 1)
                        throw new IllegalStateException("There should only be one value defined for this metric but there are ["+variableNames.size()+"] defined.");
                    
                    RowBasedMetricsVariableName rbmVariableName = variableNames.get(0);
                    // This is null when the column was not returned; for VALUE, Long.valueOf(null)
                    // throws NumberFormatException, and for DELTA, getDelta's null check fails, so
                    // both end in a skip.
                    String value = currentValues.get(rbmVariableName.getName());
                    // Stays null when neither calculation branch sets it, for example on a stale
                    // delta, and is passed to isValidValue as is.
                    Long result = null;
                    if (RowBasedMetricsCalculationType.VALUE == rbmVariableName.getRowBasedMetricsCalculationType())
                    {
                        try
                        {
                            result = Long.valueOf(value);
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new IllegalStateException("Value must be an integer ["+value+"]");
                        }
                    }
                    else if (RowBasedMetricsCalculationType.DELTA == rbmVariableName.getRowBasedMetricsCalculationType())
                    {
                        // A delta is used only if a previous value and previous time exist and the
                        // gap is under 1000*10*getFrequency() milliseconds; with a frequency of 60
                        // that means under 600000 ms.
                        String prevValue = previousValues.get(rbmVariableName.getName());
                        
                        // Only calculate the delta when we actually have a previous value and it is recent enough relative to the collection frequency.
                        if (prevValue != null && previousTimestamp != null && currentTimestamp.getTime() - previousTimestamp.getTime() < 1000 * 10 * getFrequency())
                        {
                            try
                            {
                                // getDelta takes the current value first: current 150 and previous
                                // 100 give 50.
                                result = getDelta(value, prevValue);
                            }
                            catch (Exception e)
                            {
                                // We need to set the previous value to null so we can start collecting again.
                                currentValues.put(rbmVariableName.getName(), null);
                                // The null put into currentValues is copied into previousValues at
                                // the end of doExecute, so the next run finds no baseline and
                                // skips this delta once instead of reusing a bad value.
                                previousValues.put(rbmVariableName.getName(), null);
                                throw e;
                            }
                        }
                        else
                        {
                            if (context.getLogger().isTraceEnabled())
                                context.getLogger().trace("Skipping data points for metric [{}] due to the invalid previous values.", currentRowBasedMetric.getName());
                        }
                    }
                    
                    // Check if a valid result has been calculated
                    if (isValidValue(context, currentRowBasedMetric.getMetricsName(), result))
                    {
                        // The sample uses the shared collection time, not the moment this metric
                        // was processed.
                        MetricsResult sample = new MetricsResult(getQueryID(), currentRowBasedMetric.getMetricsName(), currentValuesTimestamp, result);
                        metricsResults.add(sample);
                        dataPointsCollected++;
                    }
                }
                else // Perform the calculation using the expression and raw values
                {
                    // There is one slot per variable, in the metric's variable order; the
                    // expression reads the slots as args[0], args[1] and so on.
                    BigDecimal[] inputValues = new BigDecimal[variableNames.size()];
                    
                    boolean shouldProcess = true;
                    for (int x = 0; x < variableNames.size(); x++)
                    {
                        RowBasedMetricsVariableName rbmVariableName = variableNames.get(x);
                        String value = currentValues.get(rbmVariableName.getName());
                        
                        if (RowBasedMetricsCalculationType.VALUE == rbmVariableName.getRowBasedMetricsCalculationType())
                        {
                            try
                            {
                                // Only integers are accepted: a value such as 12.5, or a missing
                                // column, fails here and skips the whole metric.
                                inputValues[x] = BigDecimal.valueOf(Long.valueOf(value));
                            }
                            catch (NumberFormatException nfe)
                            {
                                throw new IllegalStateException("Value must be an integer ["+value+"]");
                            }
                        }
                        else if (RowBasedMetricsCalculationType.DELTA == rbmVariableName.getRowBasedMetricsCalculationType())
                        {
                            // Same freshness rule as the single-value path: previous value and
                            // time must exist and the gap must be under 1000*10*getFrequency()
                            // milliseconds.
                            String prevValue = previousValues.get(rbmVariableName.getName());
                            
                            // Only calculate the delta when we actually have a previous value and it is recent enough relative to the collection frequency.
                            if (prevValue != null && previousTimestamp != null && currentTimestamp.getTime() - previousTimestamp.getTime() < 1000 * 10 * getFrequency())
                            {
                                try
                                {
                                    inputValues[x] = BigDecimal.valueOf(getDelta(value, prevValue));
                                }
                                catch (Exception e)
                                {
                                    // We need to set the previous value to null so we can start collecting again.
                                    currentValues.put(rbmVariableName.getName(), null);
                                    previousValues.put(rbmVariableName.getName(), null);
                                    // Any delta failure becomes an IllegalStateException, which
                                    // the per-metric handler turns into a skip.
                                    throw new IllegalStateException("Unable to calculate the delta between ["+prevValue+"] and ["+value+"]");
                                }
                            }
                            else
                            {
                                // The loop still parses the remaining inputs, so a bad VALUE input
                                // can still raise the skip; only the expression evaluation is left
                                // out.
                                shouldProcess = false;
                            }
                        }
                    }
                    
                    // Evaluate this metric if all values are valid
                    if (shouldProcess)
                    {
                        try
                        {
                            // Returns null when the expression raised an ArithmeticException, gave
                            // a negative number or failed isValidValue; in those cases nothing is
                            // added.
                            MetricsResult result = evaluateExpression(context, currentRowBasedMetric, inputValues);
                            
                            if (result != null)
                            {
                                metricsResults.add(result);
                                dataPointsCollected++;
                            }
                        }
                        catch (Exception ex)
                        {
                            // Other expression failures are rethrown as IllegalStateException
                            // inside the per-metric try block, so only this metric is skipped and
                            // the run continues.
                            throw new IllegalStateException(ex.getCause());
                        }
                    }
                    else
                    {
                        if (context.getLogger().isTraceEnabled())
                            context.getLogger().trace("Skipping data points for metric [{}] due to the invalid previous values.", currentRowBasedMetric.getName());
                    }
                }
            }
            catch (IllegalStateException e)
            {
                // Skips are visible only at trace level; the remaining metrics still run and the
                // baseline below is still replaced.
                if (context.getLogger().isTraceEnabled())
                    context.getLogger().trace("Skipping data points for metric [{}] due to [{}]", currentRowBasedMetric.getName(), e.getMessage());
            }
        }

        // Keep this collection's values as the baseline for the next delta calculation
        previousValues.clear();
        // The baseline is replaced as a whole, including columns of disabled or skipped metrics,
        // so the next run's deltas compare against this run.
        previousValues.putAll(currentValues);
        currentValues.clear();
        previousTimestamp = currentTimestamp;
            
        // When no metric produced a sample the method returns null, not an empty array; the array
        // size matches the list because both count the same additions.
        if (dataPointsCollected > 0)
            return metricsResults.toArray(new MetricsResult[dataPointsCollected]);
        else
            return null;
    }
    
    /**
     * Returns current minus previous for two integer strings, with args1 as the current value.
     * Missing or non-integer input, opposite signs or a negative difference throw
     * IllegalStateException. For example, 100 after 150 gives -50 and is refused, so a counter
     * that went down yields no sample.
     */
    private Long getDelta(String args1, String args2)
    {
        Assert.state(args1 != null, "missing args1");
        Assert.state(args2 != null, "missing args2");

        Long newVal = null;
        Long oldVal = null;
        try
        {
            newVal = Long.valueOf(args1);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalStateException("args1 must be an integer ["+args1+"]");
        }
        try
        {
            oldVal = Long.valueOf(args2);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalStateException("args2 must be an integer ["+args2+"]");
        }

        // Zero on either side passes this sign check; a fall from a positive value to 0 is still
        // refused by the difference check below.
        Assert.state(
                (newVal == 0L) || (oldVal == 0L) || (newVal > 0L && oldVal > 0L) || (newVal < 0L && oldVal < 0L),
                "args1 and args2 have unexpected signs ["+args1+", "+args2+"]");
        Long result = newVal - oldVal;
        Assert.state(result >= 0L,
                "unexpected negative delta ["+args1+" - "+args2+" = "+result + "]");
        return result;
    }
    
    /**
     * Runs the metric's compiled expression on the inputs and wraps a valid, non-negative value in
     * a MetricsResult, or returns null. An ArithmeticException inside the expression, such as
     * division by zero, also gives null. Other failures from inside the expression are rethrown
     * wrapped in an Exception.
     */
    private MetricsResult evaluateExpression(MetricsContext context, RowBasedMetric rowBasedMetric,
            BigDecimal[] inputValues) throws Exception
    {
        MetricsResult result = null;
        boolean isValid = true;
        try
        {
            if (rowBasedMetric.getExpression().indexOf("TIME_DELTA_SECONDS") > -1)
            {
                // Integer division truncates, so 61999 ms between collections gives 61.
                long seconds = (currentTimestamp.getTime() - previousTimestamp.getTime()) / 1000;
                timeDeltaSeconds = new BigDecimal(seconds);
            }
            // calculate returns 0 for a null expression result, so evaluatedValue is never null
            // and the comparison below never unboxes null.
            Long evaluatedValue = calculate(rowBasedMetric.getExpressionEvaluator(), inputValues);
            
            if (evaluatedValue != null)
                isValid = isValidValue(context, rowBasedMetric.getMetricsName(), evaluatedValue);
            
            // A negative value is dropped without a log entry beyond the trace below; for example,
            // -3 yields no sample.
            if (isValid && 0L <= evaluatedValue)
                result = new MetricsResult(getQueryID(), rowBasedMetric.getMetricsName(), currentValuesTimestamp, evaluatedValue);
            
            if (context.getLogger().isTraceEnabled())
                context.getLogger().trace("Metric [{}] returned: {}", rowBasedMetric.getName(), result);
        }
        catch (InvocationTargetException exc)
        {
            // Should be caused by an exception thrown by the code in the expression.
            Throwable cause = exc.getCause();
            if (cause instanceof ArithmeticException)
            {
                // This could be due to a divide by 0 error (or any other unwanted value)
                // that happened transiently between collections, so we will treat it as if no data on this
                // collection, i.e. do nothing.
            }
            else
                throw new Exception(cause);
        }
        
        return result;
    }
    
    /**
     * Values are passed in the order of the parameter names declared in createExpressionEvaluator.
     * With args [5, 20], the expression args[0].multiply(ONE_HUNDRED).divide(args[1]) gives 500 /
     * 20 = 25. longValue drops any fraction, so 12.7 becomes 12, and a null result becomes 0.
     */
    private Long calculate(ScriptEvaluator scriptEvaluator, BigDecimal[] values)
            throws Exception
    {
        BigDecimal result = (BigDecimal) scriptEvaluator.evaluate(new Object[] { values, ONE, TEN, ONE_HUNDRED, KILOBYTE, timeDeltaSeconds });
        if  (result != null)
            return result.longValue();
        else
            return 0L;
    }
    
    /**
     * Holds one metric's configuration: name, branch, input variables and an optional expression,
     * which is compiled as soon as it is set.
     */
    public static class RowBasedMetric
    {
        private String expression;
        /**
         * Branch used to build the MetricName unless setBranch is called first.
         */
        private String branch = "IGNITE";
        private String name;
        
        private MetricName metricsName;
        
        private ExpressionEvaluator expressionEvaluator;
        
        private List<RowBasedMetricsVariableName> rbmVariableNameList = new ArrayList<>();
        
        public void addVariableName(RowBasedMetricsVariableName rbmvn)
        {
            this.rbmVariableNameList.add(rbmvn);
        }
        
        public List<RowBasedMetricsVariableName> getVariableNames()
        {
            return rbmVariableNameList;
        }
        
        /**
         * Compiling happens here, so a malformed expression fails at configuration time with a
         * RuntimeException rather than during collection.
         */
        public void setExpression(String expression)
        {
            this.expression = expression;
            if (expression != null)
                this.expressionEvaluator = createExpressionEvaluator(expression);
        }
        
        public String getExpression()
        {
            return expression;
        }
        
        /**
         * Blank text counts as no expression, so such a metric is read as one raw column.
         */
        public boolean hasExpression()
        {
            return StringUtils.hasText(expression);
        }
        
        public String getBranch()
        {
            return branch;
        }
        
        public void setBranch(String branch)
        {
            this.branch = branch;
        }
        
        public String getName()
        {
            return name;
        }
        
        public void setName(String name)
        {
            this.name = name;
        }
        
        /**
         * The name is built once and cached, so call setName and setBranch before the first call;
         * later changes are not reflected.
         */
        public MetricName getMetricsName()
        {
            if (metricsName == null)
                metricsName = new MetricName(getName(), getBranch());
            
            return metricsName;
        }
        
        public ExpressionEvaluator getExpressionEvaluator()
        {
            return expressionEvaluator;
        }
        
        private ExpressionEvaluator createExpressionEvaluator(String expression)
        {
            ExpressionEvaluator expressionEvaluator = null;
            try
            {
                expressionEvaluator = new ExpressionEvaluator();
                // With the boot class loader as parent, the expression can resolve JDK classes but
                // not application classes.
                expressionEvaluator.setParentClassLoader(SimpleCompiler.BOOT_CLASS_LOADER);   
                expressionEvaluator.setExpressionType(BigDecimal.class);
                // Expressions can use BigDecimal and other java.math types without qualifying
                // them.
                expressionEvaluator.setDefaultImports(new String[] { "java.math.*" });
                BigDecimal[] exampleValuesArray = new BigDecimal[0];
                // These six names are what expressions refer to, and calculate passes its values
                // in this same order: the input array, the four constants, then the time delta.
                expressionEvaluator.setParameters(new String[] { "args", "ONE",  "TEN", "ONE_HUNDRED", "KILOBYTE", "TIME_DELTA_SECONDS" },
                        new Class<?>[] { exampleValuesArray.getClass(), BigDecimal.class, BigDecimal.class, BigDecimal.class, BigDecimal.class, BigDecimal.class });
                expressionEvaluator.cook(expression);
            }
            catch (CompileException | Scanner.ScanException | Parser.ParseException ex)
            {
                throw new RuntimeException(ex); 
            }
            return expressionEvaluator;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
