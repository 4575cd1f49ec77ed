package com.zaltadex.ignite.common.utils;

import java.util.Objects;

/**
 * A value that expires a number of seconds after it was created. Two instances are equal when
 * their values are, whatever their ages.
 */
public class ExpiringObject<T> {
    private final T value;
    private final long expirationTimeMillis;

    public ExpiringObject(T value, int lifetimeSeconds) {
        this.value = value;
        // The 1000L makes the product a long, so large lifetimes do not overflow int; a zero or
        // negative lifetime is expired at once.
        this.expirationTimeMillis = System.currentTimeMillis() + lifetimeSeconds * 1000L;
    }

    public T getValue() {
        return value;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expirationTimeMillis;
    }

    /**
     * Age is ignored, so a HashSet keeps the first instance when an equal value is added again,
     * expired or not.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExpiringObject)) {
            return false;
        }
        return Objects.equals(value, ((ExpiringObject<?>) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
