/*
 * Stand-in for the maker's data library enum of the same name (no registry serves it): the
 * comparison operators of a query condition.
 */
package com.telletix.data.query.expressions;

public enum ComparisonKind {
    Equal,
    NotEqual,
    Greater,
    GreaterOrEqual,
    Lower,
    LowerOrEqual,
    /** Right operand is a collection; true when the left operand equals one of its elements. */
    In;

    /**
     * The operator that gives the same result with the operands swapped (a &lt; b is b &gt; a).
     */
    public ComparisonKind mirror() {
        switch (this) {
            case Greater:
                return Lower;
            case GreaterOrEqual:
                return LowerOrEqual;
            case Lower:
                return Greater;
            case LowerOrEqual:
                return GreaterOrEqual;
            default:
                return this;
        }
    }
}
