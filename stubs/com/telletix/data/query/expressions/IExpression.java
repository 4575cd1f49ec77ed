/*
 * Stand-in for the maker's data library interface of the same name (no registry serves it): a
 * query expression that evaluates against a tuple and can be rewritten by a visitor.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.ITuple;

public interface IExpression<T> {

    /**
     * The value of this expression for the tuple; null stands for SQL's unknown (a NULL operand).
     * Property references are looked up by their identity through {@link ITuple#getOrdinal}.
     */
    T evaluate(ITuple tuple);

    /**
     * Lets the visitor rewrite this expression and returns the result.
     */
    IExpression<T> accept(IExpressionVisitor visitor);
}
