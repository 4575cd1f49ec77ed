/*
 * A task with no result that may throw the type E.
 */
package com.telletix.dpa.transactions;

@FunctionalInterface
public interface ThrowingCallable<E extends Throwable> {
  void call() throws E;
}
