/*
 * Stand-in for the maker's query-language model (no registry serves it): a literal of a parsed
 * query; toString gives the literal's text without quotes.
 */
package com.telletix.data.swql.ast;

import com.telletix.data.swql.ISwqlExpression;
import com.telletix.data.swql.ValueType;

public class ConstantExpression implements ISwqlExpression {

    private final ValueType type;
    private final Object value;

    public ConstantExpression(ValueType type, Object value) {
        this.type = type;
        this.value = value;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
