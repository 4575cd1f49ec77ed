/*
 * Management view of the profiling statistics: nullable millisecond figures, a call count and a
 * reset that clears them.
 */
package com.telletix.dpa.core.utils;

public interface MethodInvocationProfilingAdviceMBean
{

    Long getExecutionTimeMillisMin();

    Long getExecutionTimeMillisMax();

    Long getExecutionTimeMillisAvg();

    Long getExecutionTimeMillisLast();

    Long getExecutionTimeMillisTotal();

    long getExecutionsCount();

    void reset();
}
