package com.zaltadex.iwc.core.utils;

/**
 * A codec of the codec framework: it encodes and decodes the value that a resolve request holds.
 */
abstract class CodecBase {

    abstract String encode(Object o);

    abstract String decode(Object o);

    /**
     * @param o a resolve request
     * @return the text it holds, or null
     */
    String getCached(Object o) {
        // Only a request that HandlerCache stored is found. An unknown request, or an entry
        // without a value, gives null.
        CacheEntry entry = ValueCache.get(o);
        if (entry == null || entry.getValue() == null) {
            return null;
        }
        Object value = entry.getValue();
        // A char array becomes its characters, not the identity text that toString gives an array.
        return value instanceof char[] ? String.valueOf((char[]) value) : value.toString();
    }
}
