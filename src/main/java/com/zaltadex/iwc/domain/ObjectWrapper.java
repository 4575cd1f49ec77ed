package com.zaltadex.iwc.domain;

/**
 * A mutable holder, for values set from inside a callback or lambda.
 *
 * @param <T> the type of the value
 */
public class ObjectWrapper<T> {

    /**
     * Null until setValue is called. A lambda can assign through this holder where it cannot
     * assign a local.
     */
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
