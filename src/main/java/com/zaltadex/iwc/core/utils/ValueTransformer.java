package com.zaltadex.iwc.core.utils;

/**
 * ValueTransformer combines the decoding and encoding capabilities of the codec utility framework,
 * offering a unified approach to apply transformations on strings and on the fields of objects.
 */

public class ValueTransformer {

    /**
     * Adds a transform for the object to the cache.
     *
     * @param object      The object to be transformed
     * @param codecScope  The scope in which we are trying to transform
     * @param codecToggle The actual conversion from scope switch
     * @param values      The values to hold the object
     */

    public static void applyTransform(Object object, int codecScope, int codecToggle, Object values) {
        // Null properties means no property list, which for beans triggers the table-item-14
        // fallback.
        applyTransform(object, codecScope, codecToggle, null, values);
    }

    /**
     * Adds a transform for the object to the cache, limited to the given properties.
     *
     * @param object      The object to be transformed
     * @param codecScope  The scope in which we are trying to transform
     * @param codecToggle The actual conversion from scope switch
     * @param properties  The properties of the bean to be transformed
     * @param values      The values to hold the object
     */

    public static void applyTransform(Object object, int codecScope, int codecToggle, String[] properties, Object values) {
        // The ints are turned back into CodecType and Toggle through their fromId methods.
        CacheEntry cacheEntry = new CacheEntry(CodecType.fromId(codecScope), Toggle.fromId(codecToggle), properties, values);

        HandlerCache.cache(object, cacheEntry);
    }

    public static Object resolveValue(Object object) {
        Object results = null;
        // Returns null when no handler is cached for the object.
        ResolveRequest resolveRequest = HandlerCache.getHandler(object);
        if (resolveRequest != null) {
            results = ValueResolver.resolve(resolveRequest);
        }
        return results;
    }

    /*
      Applies a new value with the scope, mode and properties of the current request and resolves it.
      */
    public static Object transformAndResolve(Object object, Object values) {
        // Requires an earlier applyTransform for this object; otherwise the request is null and
        // the next line throws NullPointerException.
        ResolveRequest resolveRequest = HandlerCache.getHandler(object);

        applyTransform(object, resolveRequest.getScope().getId(), resolveRequest.getMode().getId(),

                resolveRequest.getProperties(), values);

        return resolveValue(object);
    }

    public static void clearCache() {
        HandlerCache.clearCache();
    }


}
