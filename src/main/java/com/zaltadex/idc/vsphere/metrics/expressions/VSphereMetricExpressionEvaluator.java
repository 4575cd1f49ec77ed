/*
 * Compiles a Java expression with Janino into an evaluator that takes an array of BigDecimal
 * arguments plus fixed BigDecimal constants and returns a BigDecimal. The evaluate overloads wrap
 * it so callers pass doubles and get back a Double. The constructor compiles once so that a bad
 * expression is rejected early. The compiled form is transient, and getExpressionEvaluator
 * rebuilds it lazily, for example after deserialization. Equality and hashing depend only on the
 * expression text.
 */
package com.zaltadex.idc.vsphere.metrics.expressions;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import org.codehaus.janino.CompileException;
import org.codehaus.janino.ExpressionEvaluator;
import org.codehaus.janino.Parser;
import org.codehaus.janino.Scanner;
import org.codehaus.janino.SimpleCompiler;
import org.jetbrains.annotations.NotNull;

/**
 * Evaluates an expression used for transforming VSphere metric data.
 */
public class VSphereMetricExpressionEvaluator implements Serializable {
    private static final long serialVersionUID = -6123900777689587429L;

    private static final BigDecimal ZERO = new BigDecimal(0);
    private static final BigDecimal ONE = new BigDecimal(1);
    private static final BigDecimal TEN = new BigDecimal(10);
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    private static final BigDecimal ONE_THOUSAND = new BigDecimal(1000);
    private static final BigDecimal KB_IN_MB = new BigDecimal(1024);

    private final String expression;

    private transient ExpressionEvaluator expressionEvaluator;

    public VSphereMetricExpressionEvaluator(String expression) {
        this.expression = expression;

        // this will throw an exception if the expression is not valid
        getExpressionEvaluator(expression);
    }

    public String getExpression() {
        return expression;
    }

    public Double evaluate(double value) throws ExpressionEvaluationException {
        return evaluate(new double[] {value});
    }

    public Double evaluate(double[] args) throws ExpressionEvaluationException {
        return evaluate(args, 0);
    }

    public Double evaluate(double value, int sampleIntervalSeconds) throws ExpressionEvaluationException {
        return evaluate(new double[] {value}, sampleIntervalSeconds);
    }

    /**
     * Each double becomes an exact BigDecimal, and a non-positive interval is passed as zero. For
     * example, with the expression args[0].multiply(ONE_HUNDRED) and the value 0.5, the result is
     * 50 and 50.0 is returned.
     */
    public Double evaluate(double[] args, int sampleIntervalSeconds) throws ExpressionEvaluationException {
        BigDecimal[] params = new BigDecimal[args.length];

        for (int index = 0; index < args.length; index++) {
            params[index] = new BigDecimal(args[index]);
        }

        BigDecimal sampleInterval = (sampleIntervalSeconds > 0) ? new BigDecimal(sampleIntervalSeconds) : ZERO;

        // This order must match the parameter names declared in buildExpressionEvaluator: args,
        // ONE, TEN, ONE_HUNDRED, ONE_THOUSAND, KB_IN_MB, then SAMPLE_INTERVAL_SECONDS.
        Object[] constants = new Object[] { params, ONE, TEN, ONE_HUNDRED, ONE_THOUSAND, KB_IN_MB, sampleInterval };

        try {
            BigDecimal result = (BigDecimal) getExpressionEvaluator(expression).evaluate(constants);
            if (result == null) {
                return null;
            }
            return result.doubleValue();
        } catch(Exception e) {
            throw new ExpressionEvaluationException(expression, args, e);
        }
    }

    private ExpressionEvaluator getExpressionEvaluator(String expression) {
        if (expressionEvaluator == null) {
            this.expressionEvaluator = buildExpressionEvaluator(expression);
        }

        return expressionEvaluator;
    }

    @NotNull
    private static ExpressionEvaluator buildExpressionEvaluator(String expression) throws ExpressionEvaluatorCreationException {
        try {
            ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
            // The boot class loader limits what the expression can reference to classes that
            // loader can see, such as those in java.lang and java.math.
            expressionEvaluator.setParentClassLoader(SimpleCompiler.BOOT_CLASS_LOADER);
            expressionEvaluator.setExpressionType(BigDecimal.class);
            expressionEvaluator.setDefaultImports(new String[] { "java.math.*" });
            expressionEvaluator.setParameters(new String[] {
                            "args", "ONE", "TEN", "ONE_HUNDRED", "ONE_THOUSAND", "KB_IN_MB", "SAMPLE_INTERVAL_SECONDS"},
                    new Class[] { BigDecimal[].class, BigDecimal.class, BigDecimal.class, BigDecimal.class, BigDecimal.class,
                            BigDecimal.class, BigDecimal.class });
            expressionEvaluator.cook(expression);
            return expressionEvaluator;
        } catch (CompileException | Parser.ParseException | Scanner.ScanException e) {
            throw new ExpressionEvaluatorCreationException(expression, e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VSphereMetricExpressionEvaluator that = (VSphereMetricExpressionEvaluator) o;
        return Objects.equals(expression, that.expression);
    }

    /**
     * Consistent with equals, which compares only the expression text.
     */
    @Override
    public int hashCode() {
        return Objects.hash(expression);
    }
}
