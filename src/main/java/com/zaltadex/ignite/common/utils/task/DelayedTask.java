/*
 * Contract for a unit of work that is run later, without arguments.
 */
package com.zaltadex.ignite.common.utils.task;

public interface DelayedTask
{
    public void executeTask();
}
