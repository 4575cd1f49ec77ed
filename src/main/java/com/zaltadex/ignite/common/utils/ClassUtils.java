package com.zaltadex.ignite.common.utils;

import java.util.Optional;

public class ClassUtils {

    /**
     * This method cast object to type T and return optional of it.
     *
     * @param obj obj
     * @param cls classToCast
     * @return optional of the class
     */
    public static <T> Optional<T> castToOptional(Object obj, Class<T> cls) {
        // isInstance is false for null, so a null obj gives an empty Optional and no exception.
        if (cls.isInstance(obj)) {
            return Optional.of(cls.cast(obj));
        }
        return Optional.empty();
    }

}
