/*
 * Method interceptor that times each proceeding call in wall-clock milliseconds and keeps a
 * running minimum, maximum, average, last value, total and call count, published through the MBean
 * interface. Statistics update only when proceed returns normally; a thrown exception skips the
 * update entirely. Every read and write of the statistics happens under the instance lock, so
 * reset can only fall between two complete updates.
 */
package com.telletix.dpa.core.utils;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MethodInvocationProfilingAdvice implements MethodInvocationProfilingAdviceMBean, MethodInterceptor
{

    /**
     * The statistics stay null until the first timed call after construction or reset, which is
     * why the getters return Long rather than long.
     */
    private Long executionTimeMillisMin;
    private Long executionTimeMillisMax;
    private Long executionTimeMillisAvg;
    private Long executionTimeMillisLast;
    private Long executionTimeMillisTotal;
    private long executionsCount;

    {
        // The instance initializer puts every statistic into its empty state before any call can
        // reach invoke.
        reset();
    }

    private long translateNull( Long value, long nullValue )
    {
        return value == null ? nullValue : value;
    }


    @Override
    public synchronized void reset()
    {
        this.executionTimeMillisMin = null;
        this.executionTimeMillisMax = null;
        this.executionTimeMillisAvg = null;
        this.executionTimeMillisLast = null;
        this.executionTimeMillisTotal = null;
        this.executionsCount = 0;
    }


    @Override
    public synchronized Long getExecutionTimeMillisMin()
    {
        return executionTimeMillisMin;
    }


    @Override
    public synchronized Long getExecutionTimeMillisMax()
    {
        return executionTimeMillisMax;
    }


    @Override
    public synchronized Long getExecutionTimeMillisAvg()
    {
        return executionTimeMillisAvg;
    }


    @Override
    public synchronized Long getExecutionTimeMillisLast()
    {
        return executionTimeMillisLast;
    }


    @Override
    public synchronized Long getExecutionTimeMillisTotal()
    {
        return executionTimeMillisTotal;
    }


    @Override
    public synchronized long getExecutionsCount()
    {
        return executionsCount;
    }


    @Override
    public Object invoke( MethodInvocation invocation ) throws Throwable
    {
        Long startAt = System.currentTimeMillis();

        // Only the proceed call is timed, not the bookkeeping that follows.
        Object result = invocation.proceed();

        long spentMillis = System.currentTimeMillis() - startAt;

        synchronized( this )
        {
            // Null statistics stand in as neutral values: Long.MAX_VALUE for min, Long.MIN_VALUE
            // for max and 0 for the total, so a first call of 40 ms sets min, max, last and total
            // all to 40.
            executionTimeMillisMin = Math.min( spentMillis, translateNull( executionTimeMillisMin, Long.MAX_VALUE ) );
            executionTimeMillisMax = Math.max( spentMillis, translateNull( executionTimeMillisMax, Long.MIN_VALUE ) );
            executionTimeMillisLast = spentMillis;
            executionTimeMillisTotal = translateNull( executionTimeMillisTotal, 0 ) + spentMillis;

            executionsCount++;

            // Integer division truncates, so a total of 100 ms over 3 calls gives an average of
            // 33.
            executionTimeMillisAvg = executionTimeMillisTotal / executionsCount;
        }

        return result;
    }
}
