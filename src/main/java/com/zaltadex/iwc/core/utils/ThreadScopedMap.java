/*
 * Static per-thread map shared by all callers on the same thread; unlike ScopedValueStore, every
 * call here, containsKey and remove included, creates the thread's map if it is absent.
 */
package com.zaltadex.iwc.core.utils;

import java.util.HashMap;
import java.util.Map;

public class ThreadScopedMap {

    private static final ThreadLocal threadMap = new ThreadLocal();

    static void put2(Object key, Object object) {
        getMap().put(key, object);
    }

    static boolean containsKey(Object key) {
        return getMap().containsKey(key);
    }

    static Object remove(Object id) {
        Map threadMap = getMap();
        Object ret = threadMap.remove(id);
        // Dropping the emptied map from the ThreadLocal means a thread keeps no map once all its
        // entries are removed.
        if (threadMap.isEmpty()) { //cleared it up when empty
            ThreadScopedMap.threadMap.set(null);
        }

        return ret;
    }

    private static final Map getMap() {
        Object threadMap = ThreadScopedMap.threadMap.get();
        if (threadMap == null) {
            ThreadScopedMap.threadMap.set(threadMap = new HashMap());
        }

        return (Map) threadMap;
    }

}
