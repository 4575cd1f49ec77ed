/*
 * Stand-in for the maker's information-service utility class of the same name (no registry serves
 * it): walks a filter and hands the conditions "property op constant" that belong to the handler's
 * parameter properties to the handler. Only conditions that must all hold (the filter itself or
 * operands of an AND) are handed over; a taken condition is replaced by TRUE and what remains is
 * returned (TRUE when nothing remains).
 */
package com.telletix.informationservice.utils.queryparamhandler;

import com.telletix.data.query.expressions.ComparisonExpression;
import com.telletix.data.query.expressions.ComparisonKind;
import com.telletix.data.query.expressions.ConstantValueExpression;
import com.telletix.data.query.expressions.IExpression;
import com.telletix.data.query.expressions.IExpressionVisitor;
import com.telletix.data.query.expressions.LogicalExpression;
import com.telletix.data.query.expressions.NotExpression;
import com.telletix.data.query.expressions.PropertyExpression;
import com.telletix.data.query.expressions.QueryExpressionFactory;

import java.util.ArrayList;
import java.util.List;

public class ExtractQueryParamsVisitor<P> implements IExpressionVisitor {

    private final QueryParamHandler<P> handler;
    private final QueryExpressionFactory expressionFactory;

    public ExtractQueryParamsVisitor(QueryParamHandler<P> handler, QueryExpressionFactory expressionFactory) {
        this.handler = handler;
        this.expressionFactory = expressionFactory != null ? expressionFactory : new QueryExpressionFactory();
    }

    @Override
    public IExpression<?> visitConstant(ConstantValueExpression<?> expression) {
        return expression;
    }

    @Override
    public IExpression<?> visitProperty(PropertyExpression expression) {
        return expression;
    }

    @Override
    public IExpression<?> visitComparison(ComparisonExpression expression) {
        PropertyExpression property;
        ConstantValueExpression<?> constant;
        ComparisonKind kind = expression.getKind();
        if (expression.getLeft() instanceof PropertyExpression && expression.getRight() instanceof ConstantValueExpression) {
            property = (PropertyExpression) expression.getLeft();
            constant = (ConstantValueExpression<?>) expression.getRight();
        } else if (expression.getRight() instanceof PropertyExpression && expression.getLeft() instanceof ConstantValueExpression
                && kind != ComparisonKind.In) {
            property = (PropertyExpression) expression.getRight();
            constant = (ConstantValueExpression<?>) expression.getLeft();
            kind = kind.mirror();
        } else {
            return expression;
        }
        P param = handler.decodeProperty(property.getPropertyReference().getProperty().getName());
        if (param != null && handler.isParamProperty(param) && handler.handleParamExpression(param, kind, constant.getValue())) {
            return expressionFactory.trueConstant();
        }
        return expression;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<?> visitLogical(LogicalExpression expression) {
        if (expression.getOperator() != LogicalExpression.Operator.And) {
            // A condition under OR need not hold, so it cannot become a parameter.
            return expression;
        }
        List<IExpression<Boolean>> remaining = new ArrayList<>();
        for (IExpression<Boolean> operand : expression.getOperands()) {
            IExpression<Boolean> rest = operand.accept(this);
            if (!isTrue(rest)) {
                remaining.add(rest);
            }
        }
        return expressionFactory.and(remaining);
    }

    @Override
    public IExpression<?> visitNot(NotExpression expression) {
        return expression;
    }

    private static boolean isTrue(IExpression<?> expression) {
        return expression instanceof ConstantValueExpression
                && Boolean.TRUE.equals(((ConstantValueExpression<?>) expression).getValue());
    }
}
