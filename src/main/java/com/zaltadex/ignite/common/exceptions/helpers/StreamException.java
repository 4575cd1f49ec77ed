/*
 * Wraps a function that may throw checked exceptions into a plain java.util.function.Function
 * returning an Optional, so it can be used in lambdas and streams. Failures go to a
 * caller-supplied handler instead of propagating.
 */
package com.zaltadex.ignite.common.exceptions.helpers;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class StreamException {

    private StreamException() {
        // Prevent instantiation of this class
        // as there are only static members in it
    }

    public static <T, V, R> Function<T, Optional<R>> tryValue(
            CheckedFunction<T, V> checkedExceptionFunc,
            Function<V, R> mapper,
            Consumer<? super Exception> exceptionHandler) {
        return t -> {
            try {
                // A null from mapper becomes an empty Optional, the same result a caught exception
                // gives.
                return Optional.ofNullable(
                        mapper.apply(checkedExceptionFunc.apply(t)));
            }
            catch (Exception ex) {
                // Also catches unchecked exceptions thrown by mapper, since they are inside the
                // same try.
                exceptionHandler.accept(ex);
                return Optional.empty();
            }
        };
    }
}
