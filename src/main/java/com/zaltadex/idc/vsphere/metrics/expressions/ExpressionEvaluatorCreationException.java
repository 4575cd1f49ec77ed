/*
 * Unchecked exception raised when an expression cannot be compiled; it keeps the expression text
 * and puts both the text and the cause into the message.
 */
package com.zaltadex.idc.vsphere.metrics.expressions;

public class ExpressionEvaluatorCreationException extends RuntimeException {
    private static final long serialVersionUID = -3482459863041038057L;
    private final String expression;

    public ExpressionEvaluatorCreationException(String expression, Throwable cause) {
        super("Error creating ExpressionEvaluator for expression: " + expression + " [cause=" + cause + "]", cause);
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

}
