/*
 * Stand-in for the maker's data library (no registry serves it): AND / OR of conditions, with SQL's
 * three-valued logic (null is unknown).
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.ITuple;

import java.util.ArrayList;
import java.util.List;

public class LogicalExpression implements IExpression<Boolean> {

    public enum Operator {
        And,
        Or
    }

    private final Operator operator;
    private final List<IExpression<Boolean>> operands;

    public LogicalExpression(Operator operator, List<? extends IExpression<Boolean>> operands) {
        this.operator = operator;
        this.operands = new ArrayList<>(operands);
    }

    public Operator getOperator() {
        return operator;
    }

    public List<IExpression<Boolean>> getOperands() {
        return operands;
    }

    @Override
    public Boolean evaluate(ITuple tuple) {
        // AND: false wins over unknown; OR: true wins over unknown.
        Boolean decisive = operator == Operator.And ? Boolean.FALSE : Boolean.TRUE;
        boolean unknown = false;
        for (IExpression<Boolean> operand : operands) {
            Boolean value = operand.evaluate(tuple);
            if (value == null) {
                unknown = true;
            } else if (value.equals(decisive)) {
                return decisive;
            }
        }
        return unknown ? null : !decisive;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<Boolean> accept(IExpressionVisitor visitor) {
        return (IExpression<Boolean>) visitor.visitLogical(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < operands.size(); i++) {
            if (i > 0) {
                sb.append(' ').append(operator).append(' ');
            }
            sb.append(operands.get(i));
        }
        return sb.append(')').toString();
    }
}
