/*
 * Creates executor threads by having the JDK default factory build each one, then renaming it and
 * setting its daemon flag. The base name and daemon flag come from the constructor or the setters,
 * and a setter only affects threads created after it runs.
 */
package com.zaltadex.ignite.common.executors;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class NamedDaemonThreadFactory implements ThreadFactory {
    private final ThreadFactory targetFactory = Executors.defaultThreadFactory();
    /**
     * Shared by every call to newThread and starts at 1, so threads are named base-thread-1,
     * base-thread-2 and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private String baseThreadName;
    private boolean daemon;

    public NamedDaemonThreadFactory() {
    }

    public NamedDaemonThreadFactory(String baseThreadName, boolean daemon) {
        this.baseThreadName = baseThreadName;
        this.daemon = daemon;
    }

    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }

    public void setBaseThreadName(String baseThreadName) {
        this.baseThreadName = baseThreadName;
    }

    @Override
    public Thread newThread(final @NotNull Runnable runnable) {
        Thread result = targetFactory.newThread(runnable);
        // getAndIncrement keeps the numbers unique when threads are created at the same time. If
        // no base name was given, the name comes out as "null-thread-1".
        result.setName(baseThreadName + "-thread-" + threadNumber.getAndIncrement());
        result.setDaemon(daemon);
        return result;
    }
}
