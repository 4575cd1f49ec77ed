package com.telletix.dpa.core.domain;

/**
 * Simple functional interface to represent an executable task.
 */
@FunctionalInterface
public interface Executable {

    /**
     * Executes the task
     */
    void execute();
}
