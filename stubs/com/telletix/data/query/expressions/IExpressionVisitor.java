/*
 * Stand-in for the maker's data library (no registry serves it): rewrites an expression tree node
 * by node. Each method returns the replacement of the node it is given (the node itself to keep it).
 */
package com.telletix.data.query.expressions;

public interface IExpressionVisitor {

    IExpression<?> visitConstant(ConstantValueExpression<?> expression);

    IExpression<?> visitProperty(PropertyExpression expression);

    IExpression<?> visitComparison(ComparisonExpression expression);

    IExpression<?> visitLogical(LogicalExpression expression);

    IExpression<?> visitNot(NotExpression expression);
}
