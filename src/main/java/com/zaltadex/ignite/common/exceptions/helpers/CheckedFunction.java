/*
 * Function taking one argument whose apply may throw checked exceptions.
 */
package com.zaltadex.ignite.common.exceptions.helpers;

@FunctionalInterface
public interface CheckedFunction<T, R> {

    R apply(T t) throws Exception;
}
