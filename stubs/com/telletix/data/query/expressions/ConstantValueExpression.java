/*
 * Stand-in for the maker's data library (no registry serves it): a literal value; for an IN list
 * the value is a collection.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.ITuple;

public class ConstantValueExpression<T> implements IExpression<T> {

    private final T value;

    public ConstantValueExpression(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public T evaluate(ITuple tuple) {
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<T> accept(IExpressionVisitor visitor) {
        return (IExpression<T>) visitor.visitConstant(this);
    }

    @Override
    public String toString() {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
