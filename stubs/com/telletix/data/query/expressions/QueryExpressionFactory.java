/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): builds
 * query expressions.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.swql.IPropertyReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class QueryExpressionFactory {

    public <T> ConstantValueExpression<T> constant(T value) {
        return new ConstantValueExpression<>(value);
    }

    public ConstantValueExpression<Boolean> trueConstant() {
        return new ConstantValueExpression<>(Boolean.TRUE);
    }

    public PropertyExpression property(IPropertyReference propertyReference) {
        return new PropertyExpression(propertyReference);
    }

    public ComparisonExpression comparison(IExpression<?> left, ComparisonKind kind, IExpression<?> right) {
        return new ComparisonExpression(left, kind, right);
    }

    /**
     * property IN (values...)
     */
    public ComparisonExpression in(IExpression<?> left, Collection<?> values) {
        return new ComparisonExpression(left, ComparisonKind.In, new ConstantValueExpression<>(new ArrayList<>(values)));
    }

    @SafeVarargs
    public final IExpression<Boolean> and(IExpression<Boolean>... operands) {
        return and(Arrays.asList(operands));
    }

    /**
     * The AND of the operands; a single operand is returned as it is, none gives TRUE (none gives
     * FALSE for OR).
     */
    public IExpression<Boolean> and(List<? extends IExpression<Boolean>> operands) {
        return logical(LogicalExpression.Operator.And, operands);
    }

    @SafeVarargs
    public final IExpression<Boolean> or(IExpression<Boolean>... operands) {
        return logical(LogicalExpression.Operator.Or, Arrays.asList(operands));
    }

    public IExpression<Boolean> not(IExpression<Boolean> operand) {
        return new NotExpression(operand);
    }

    private IExpression<Boolean> logical(LogicalExpression.Operator operator, List<? extends IExpression<Boolean>> operands) {
        if (operands.isEmpty()) {
            return constant(operator == LogicalExpression.Operator.And);
        }
        if (operands.size() == 1) {
            return operands.get(0);
        }
        return new LogicalExpression(operator, operands);
    }
}
