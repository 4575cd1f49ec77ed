/*
 * Checked exception for a cache that failed to clear; it records which kind of cache failed, from
 * CacheType, and keeps the underlying cause.
 */
package com.zaltadex.iwc.rest.internal.options.domain;

/**
 * Thrown when a cache fails to clear.
 */
public class ClearCacheException extends Exception {

    public ClearCacheException(CacheType cacheType, Throwable cause) {
        // The enum name is lowercased, so ALERT_TEMPLATES gives "Failed to clear cache for
        // alert_templates". A null cacheType throws NullPointerException here.
        super("Failed to clear cache for " + cacheType.toString().toLowerCase(), cause);
    }

    private static final long serialVersionUID = -8106651207225510697L;

    public enum CacheType {
        ALERTS,
        CHARTS,
        ALERT_TEMPLATES,
        PARAMETERS,
        CENTRAL
    }
}
