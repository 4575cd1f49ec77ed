/*
 * Per-thread key/value store in which each thread sees its own HashMap, created lazily on the
 * first put and dropped from the ThreadLocal once emptied or cleared, so an idle thread holds no
 * map.
 */
package com.zaltadex.iwc.core.utils;

import java.util.HashMap;
import java.util.Map;

public class ScopedValueStore {

    private ThreadLocal threadMap = new ThreadLocal();

    void put(Object key, Object value) {
        getOrCreateMap(true).put(key, value);
    }

    Object get(Object key, boolean clean) {
        Object ret = null;
        Map map = getOrCreateMap(false);

        if (map != null) {
            // With clean set, the read also removes the key; a missing key or a missing map yields
            // null.
            if (clean) {
                ret = map.remove(key);
                if (map.isEmpty()) {
                    threadMap.set(null);
                }
            } else {
                ret = map.get(key);
            }
        }

        return ret;
    }

    void clear() {
        Map map = getOrCreateMap(false);
        if (map != null) {
            map.clear();
        }
        threadMap.set(null);
    }

    private Map getOrCreateMap(boolean create) {
        Object map = threadMap.get();
        if (map == null && create) {
            threadMap.set(map = new HashMap());
        }

        return (Map) map;
    }
}
