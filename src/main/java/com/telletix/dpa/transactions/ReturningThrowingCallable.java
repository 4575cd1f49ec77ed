/*
 * A task that returns a value of type V and may throw E.
 */
package com.telletix.dpa.transactions;

@FunctionalInterface
public interface ReturningThrowingCallable<V, E extends Throwable> {
  V call() throws E;
}
