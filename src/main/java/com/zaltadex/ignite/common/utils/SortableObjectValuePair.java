/*
 * Pairs an object with a mutable double score and orders pairs by score, ascending or descending
 * as chosen per pair. Exact score ties are broken by the objects' own ordering, with null objects
 * last.
 */
package com.zaltadex.ignite.common.utils;

public class SortableObjectValuePair<T extends Comparable<T>> implements Comparable<SortableObjectValuePair<T>> {
    private T object;
    private double value;
    private boolean ascendingValueSort;

    public SortableObjectValuePair(T object, boolean ascendingValueSort) {
        this.object = object;
        this.ascendingValueSort = ascendingValueSort;
    }

    public T getObject() {
        return object;
    }

    public void setValue(double newValue) {
        this.value = newValue;
    }

    public void addToValue(double additionalValue) {
        this.value += additionalValue;
    }

    public double getValue() {
        return value;
    }

    public String toString() {
        return "SortableObjectValuePair [object=" + object + ",value=" + value + "]";
    }

    @Override
    public int compareTo(SortableObjectValuePair<T> other) {
        int retValue = 0;

        // Double.compare counts NaN as equal to NaN but 0.0 and -0.0 as different. Those two then
        // reach the branch below, where neither > nor < holds, so the result is still 0.
        if(doublesAreEqual(value, other.value)) {
            if(object == null && other.object == null) {
                retValue = 0;
            } else if(object == null) {
                retValue = 1;
            } else if(other.object == null) {
                retValue = -1;
            } else {
                retValue = object.compareTo(other.object);
            }
        } else {
            // Only this pair's direction flag is read. For example, 2.0 against 5.0 gives -1 when
            // ascending and 1 when descending.
            if(ascendingValueSort) {
                if(value > other.value) {
                    retValue = 1;
                } else if (value < other.value) {
                    retValue = -1;
                } else {
                    retValue = 0;
                }
            } else {
                if(value > other.value) {
                    retValue = -1;
                } else if (value < other.value) {
                    retValue = 1;
                } else {
                    retValue = 0;
                }
            }
        }

        return retValue;
    }

    // exact comparison, no epsilon
    private boolean doublesAreEqual(double d1, double d2) {
        return Double.compare(d1, d2) == 0;
    }
}
