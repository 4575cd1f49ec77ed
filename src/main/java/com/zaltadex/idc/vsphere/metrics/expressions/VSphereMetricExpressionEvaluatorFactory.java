/*
 * Keeps one evaluator per distinct expression text. If compiling throws, nothing is cached, so the
 * next request for that text compiles it again.
 */
package com.zaltadex.idc.vsphere.metrics.expressions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VSphereMetricExpressionEvaluatorFactory {
    private final Map<String, VSphereMetricExpressionEvaluator> evaluatorMap = new ConcurrentHashMap<>();

    public VSphereMetricExpressionEvaluator createExpressionEvaluator(String expression) throws ExpressionEvaluatorCreationException {
        return evaluatorMap.computeIfAbsent(expression, VSphereMetricExpressionEvaluator::new);
    }
}
