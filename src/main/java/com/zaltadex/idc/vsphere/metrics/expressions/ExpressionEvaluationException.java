/*
 * Checked exception for a failed evaluation. It keeps the expression and the argument array, and
 * its message includes both and the cause, with the arguments joined by commas.
 */
package com.zaltadex.idc.vsphere.metrics.expressions;

import com.zaltadex.iwc.utils.ArrayUtils;

public class ExpressionEvaluationException extends Exception {
    private static final long serialVersionUID = 4700922900112298508L;
    private double[] args;
    private String expression;

    public ExpressionEvaluationException(String expression, double[] args, Throwable cause) {
        super("Error evaluating expression '" +
                expression + "' for args '" + ArrayUtils.delimit(args, ",") + "' [" + cause + "]", cause);
        this.args = args;
        this.expression = expression;
    }

    public double[] getArgs() {
        return args;
    }

    public String getExpression() {
        return expression;
    }
}
