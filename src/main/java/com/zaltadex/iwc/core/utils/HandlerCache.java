/*
 * For each thread and holder, records the resolve request of the latest transform and registers
 * its entry in ValueCache. It drops the entry of the holder's previous request, so each holder
 * keeps one pending entry.
 */
package com.zaltadex.iwc.core.utils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps, per holder object and thread, the resolve request of the transform last applied to it.
 */
class HandlerCache {

    /**
     * Weak keys let a holder that is no longer referenced drop out of the map.
     */
    private static final ThreadLocal<Map<Object, ResolveRequest>> HANDLERS =
            ThreadLocal.withInitial(() -> Collections.synchronizedMap(new WeakHashMap<>()));

    static void cache(Object holder, CacheEntry entry) {
        ResolveRequest request = new ResolveRequest(entry.getScope(), entry.getMode(), ValueKind.of(entry.getValue()), entry.getProperties());
        ValueCache.put(request, entry);
        ResolveRequest previous = HANDLERS.get().put(holder, request);
        if (previous != null) {
            ValueCache.remove(previous);
        }
    }

    static ResolveRequest getHandler(Object holder) {
        return HANDLERS.get().get(holder);
    }

    /**
     * Clears only the calling thread's requests and their ValueCache entries.
     */
    static void clearCache() {
        for (ResolveRequest request : HANDLERS.get().values()) {
            ValueCache.remove(request);
        }
        HANDLERS.get().clear();
    }
}
