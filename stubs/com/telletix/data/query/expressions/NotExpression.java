/*
 * Stand-in for the maker's data library (no registry serves it): negation of a condition; unknown
 * stays unknown.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.ITuple;

public class NotExpression implements IExpression<Boolean> {

    private final IExpression<Boolean> operand;

    public NotExpression(IExpression<Boolean> operand) {
        this.operand = operand;
    }

    public IExpression<Boolean> getOperand() {
        return operand;
    }

    @Override
    public Boolean evaluate(ITuple tuple) {
        Boolean value = operand.evaluate(tuple);
        return value == null ? null : !value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<Boolean> accept(IExpressionVisitor visitor) {
        return (IExpression<Boolean>) visitor.visitNot(this);
    }

    @Override
    public String toString() {
        return "NOT " + operand;
    }
}
