package com.zaltadex.iwc.core.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the entry behind each resolve request until the request is resolved.
 */
class ValueCache {

    /**
     * Keys match by identity, so only the exact request object HandlerCache stored finds its
     * entry. The map is shared by all threads.
     */
    private static final Map<ResolveRequest, CacheEntry> ENTRIES = Collections.synchronizedMap(new IdentityHashMap<>());

    static void put(ResolveRequest request, CacheEntry entry) {
        ENTRIES.put(request, entry);
    }

    static CacheEntry get(Object request) {
        return ENTRIES.get(request);
    }

    static void remove(ResolveRequest request) {
        ENTRIES.remove(request);
    }
}
