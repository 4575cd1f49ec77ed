/*
 * Stand-in for the maker's data library (no registry serves it): the value of a property of the
 * evaluated tuple.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;
import com.telletix.data.swql.IPropertyReference;

public class PropertyExpression implements IExpression<Object> {

    private final IPropertyReference propertyReference;

    public PropertyExpression(IPropertyReference propertyReference) {
        this.propertyReference = propertyReference;
    }

    public IPropertyReference getPropertyReference() {
        return propertyReference;
    }

    /**
     * The field found by the reference's identity; DBNull gives null.
     */
    @Override
    public Object evaluate(ITuple tuple) {
        Object value = tuple.get(tuple.getOrdinal(propertyReference.getIdentity()));
        return value == DBNull.Value ? null : value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<Object> accept(IExpressionVisitor visitor) {
        return (IExpression<Object>) visitor.visitProperty(this);
    }

    @Override
    public String toString() {
        return propertyReference.getIdentity();
    }
}
