/*
 * Dispatches a ResolveRequest on its value kind: strings go straight to a codec chosen by
 * CodecRegistry, while beans, collections, maps and arrays are fetched from ValueCache and their
 * parts are registered again through ValueTransformer and resolved one by one. A request of any
 * other kind, or with a null kind, yields null. For containers, each applyTransform is keyed on
 * the container object itself and is followed at once by resolveValue on that same object.
 */
package com.zaltadex.iwc.core.utils;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.InvalidPropertyException;

/**
 * This class resolves decodes and encodes objects after selecting the appropriate codec.
 * It handles different types of objects such as strings, beans, collections, maps, and arrays.
 *
 */

public class ValueResolver {

    static Object resolve(ResolveRequest resolveRequest) {
        Object resolvedValue = null;
        if (resolveRequest.getKind() == ValueKind.STRING) {
            resolvedValue = resolveString(resolveRequest);
        } else if (resolveRequest.getKind() == ValueKind.OTHER) {
            resolvedValue = resolveBean(resolveRequest);
        } else if (resolveRequest.getKind() == ValueKind.COLLECTION) {
            resolvedValue = resolveCollection(resolveRequest);
        } else if (resolveRequest.getKind() == ValueKind.MAP) {
            resolvedValue = resolveMap(resolveRequest);
        } else if (resolveRequest.getKind() == ValueKind.ARRAY) {
            resolvedValue = resolveArray(resolveRequest);
        }

        return resolvedValue;
    }

    private static String resolveString(ResolveRequest resolveRequest) {
        CodecBase codec = CodecRegistry.selectCodec(resolveRequest);
        // Only ENCODE encodes; any other mode, null included, decodes. The codec is handed the
        // whole request rather than a string.
        if (resolveRequest.getMode() == Toggle.ENCODE) {
            return codec.encode(resolveRequest);
        }
        return codec.decode(resolveRequest);
    }

    /**
     * This method handles the conversion or "resolving" of java beans or POJOs based on a resolve request.
     * The resolve request is extracted from the cache.
     * The resolved POJO is returned.
     * @param resolveRequest
     * @return the resolved POJO
     */
    private static Object resolveBean(ResolveRequest resolveRequest) {
        // The bean is the value cached for this request; it is changed in place through the
        // BeanWrapper and that same instance is returned.
        Object object = ValueCache.get(resolveRequest).getValue();

        BeanWrapper beanWrapper = new BeanWrapperImpl(object);

        try {
            String[] properties = resolveRequest.getProperties();
            // With no properties given, the property name is itself obtained by registering a
            // transform on the bean with a fixed table item and resolving it, before any of the
            // bean's own properties are handled.
            if (properties == null || properties.length == 0) {
                ValueTransformer.applyTransform(object, 10, 1, StringTable.getDecodedString(14));
                String keyText = (String) ValueTransformer.resolveValue(object);

                properties = new String[]{keyText};
            }
            for (String property : properties) {
                Object propertyValue = beanWrapper.getPropertyValue(property);

                // A char[] value is turned into a String for the codec; any other non-String type
                // throws ClassCastException, which the InvalidPropertyException catch does not
                // cover.
                String strPropValue = propertyValue instanceof char[] ? String.valueOf((char[]) propertyValue) : (String) propertyValue;

                if (StringUtils.hasText(strPropValue)) {
                    ValueTransformer.applyTransform(object, resolveRequest.getScope().getId(), resolveRequest.getMode().getId(), strPropValue);

                    Object resolvedData = ValueTransformer.resolveValue(object);
                    // A char[] property is written back as a char[], so the property keeps its
                    // type; every other result is set exactly as returned.
                    if (propertyValue instanceof char[] && resolvedData instanceof String) {
                        beanWrapper.setPropertyValue(property, ((String) resolvedData).toCharArray());
                    } else {
                        beanWrapper.setPropertyValue(property, resolvedData);
                    }
                }
            }

        } catch (InvalidPropertyException ex) {

        }

        return beanWrapper.getWrappedInstance();
    }

    private static Object resolveCollection(ResolveRequest resolveRequest) {
        Collection collection = (Collection<?>) ValueCache.get(resolveRequest).getValue();

        // Each element is passed as the values of a new transform keyed on the collection,
        // carrying the request's scope, mode and properties, and is resolved right away, before
        // the next element is registered.
        for (Object value : collection) {
            ValueTransformer.applyTransform(collection, resolveRequest.getScope().getId(),
                    resolveRequest.getMode().getId(),
                    resolveRequest.getProperties(), value);

            ValueTransformer.resolveValue(collection);
        }

        return collection;
    }

    private static Object resolveMap(ResolveRequest resolveRequest) {
        Map map = (Map) ValueCache.get(resolveRequest).getValue();
        // Maps are handled the same way using only the entry values; keys are never passed to a
        // transform.
        for (Object entrySet : map.entrySet()) {
            Map.Entry e = (Map.Entry) entrySet;
            Object value = e.getValue();
            ValueTransformer.applyTransform(map, resolveRequest.getScope().getId(),
                    resolveRequest.getMode().getId(), resolveRequest.getProperties(), value);

            ValueTransformer.resolveValue(map);
        }

        return map;
    }

    private static Object resolveArray(ResolveRequest resolveRequest) {
        // Only Object arrays are accepted; a primitive array such as int[] fails this cast with
        // ClassCastException.
        Object[] array = (Object[]) ValueCache.get(resolveRequest).getValue();
        for (Object value : array) {
            ValueTransformer.applyTransform(array, resolveRequest.getScope().getId(),
                    resolveRequest.getMode().getId(), resolveRequest.getProperties(), value);

            ValueTransformer.resolveValue(array);
        }

        return array;
    }


}
