/*
 * Wraps a Callable so that each registered consumer receives its result after it runs, even when
 * it throws.
 */
package com.telletix.dpa.core.task;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ListenableCallable<T> implements Callable<T> {

    private final Callable<T> callable;
    private final Consumer<T>[] afterCalls;

    @SafeVarargs
    public ListenableCallable(@NotNull Callable<T> callable, @NotNull Consumer<T>... afterCalls) {
        this.callable = callable;
        this.afterCalls = afterCalls;
    }

    @Nullable
    @Override
    public T call() throws Exception {
        T callResult = null;

        try {
            callResult = callable.call();
        } finally {
            if (afterCalls != null) {
                for (Consumer<T> afterCall : afterCalls) {
                    if (afterCall != null) {
                        afterCall.accept(callResult);
                    }
                }
            }
        }

        return callResult;
    }
}
