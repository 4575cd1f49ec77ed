/*
 * Keeps a cache of reusable TaskThread runners and starts each one on a ThreadPoolExecutor that
 * has no waiting queue, so a runner starts only when a pool thread is free. getTaskThread hands
 * back a runner that is already executing and waiting for work, which the caller then supplies
 * through addWork. When the run ends, the runner returns itself through addToCache. Runner
 * cancellations are counted so the completed count exposed through the MBean getters can leave
 * them out, and the other getters and setters go straight to the executor.
 */
package com.zaltadex.idc.util.tasks;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set up a reusable thread pooler executor.
 * 
 *
 */
public class TaskThreadFactory implements TaskThreadFactoryMBean{

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskThreadFactory.class);

    /**
     * Counts runners released through TaskThread.release. getCompletedTaskCount subtracts this
     * from the executor's completed count and clamps at zero, so 10 completed and 3 cancelled
     * report 7.
     */
    private long cancelCount = 0;
    
    private ThreadPoolExecutor executor = null;

    private TaskRunnerThreadFactory threadFactory = null;

    /**
     * Cache of idle runners, bounded by the maximum pool size given at construction;
     * setMaximumPoolSize later does not change this bound.
     */
    private ArrayBlockingQueue<TaskThread> runnableQueue;

    public TaskThreadFactory(int corePoolSize, int maxPoolSize, long keepAliveSeconds, String threadNamePrefix,
            boolean daemon) {
        this.threadFactory = new TaskRunnerThreadFactory(threadNamePrefix, daemon);
        // The SynchronousQueue holds no tasks, so once maxPoolSize threads are busy execute throws
        // RejectedExecutionException instead of queuing, and getTaskThread turns that into a
        // retry.
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                threadFactory);
        this.runnableQueue = new ArrayBlockingQueue<TaskThread>(maxPoolSize);
        // Fills the cache up front, so the first maxPoolSize calls reuse these runners rather than
        // creating new ones.
        for (int i = 0; i < maxPoolSize; i++) {
            addToCache(new TaskThread(this));
        }
    }

    /**
     * Pull a reusable runner from cache and pass to the processor. Tasks can be queued up if the threadFactory has no
     * available threads.
     */
    public TaskThread getTaskThread(long timeoutMillis) {

        TaskThread executor = getTaskExecutor();

        if (executor != null) {

            // Retries every 100 ms until the deadline. With timeoutMillis 250, execute is tried at
            // about 0, 100 and 200 ms, and the check after the sleep ending near 300 ms gives up.
            // With 0 it still tries once.
            final long timeoutAt = System.currentTimeMillis() + timeoutMillis;
            long sleepForMillis = 100;

            while (true) {
                try {
                    // The runner now waits up to 120 seconds in its queue, so the caller must hand
                    // it work with addWork after this returns.
                    this.executor.execute(executor);
                    return executor;
                } catch (RejectedExecutionException e) {
                    // ignore
                }

                try {
                    // An interrupt during the sleep is swallowed and the loop keeps retrying until
                    // the deadline.
                    Thread.sleep(sleepForMillis);
                } catch (InterruptedException e) {
                    // ignore
                }

                // Cancel execution, if the timeout has been reached.
                if (System.currentTimeMillis() >= timeoutAt) {
                    // The runner never started, so it goes back to the cache for a later call.
                    addToCache(executor);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * This will either return a new executor, or one that is not currently handling any work.
     * 
     * @return
     */
    private TaskThread getTaskExecutor() {
        // An empty cache yields a fresh runner instead of waiting, so the number of runners is not
        // capped by the cache size.
        TaskThread runnable = runnableQueue.poll();

        if (runnable == null) {
            runnable = new TaskThread(this);
           
        } else {
            // Clears any task and cancel flag left from the runner's previous use before it is
            // reused.
            runnable.init();
        }

        return runnable;
    }
    
    protected void cancelled(){
        cancelCount++;
    }
   
    protected void addToCache(TaskThread runnable){
        // offer drops the runner silently when the cache is already full, as happens for runners
        // created while the cache was empty.
        runnableQueue.offer(runnable);
    }
   
    public void shutdown(){
        LOGGER.trace("Shutting down ThreadPoolExecutor.");
        executor.shutdown();
    }
    
    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getCompletedTaskCount()
     */
    @Override
    public long getCompletedTaskCount() {
        
        //adjust completed count to not count cancellations
        return Math.max(executor.getCompletedTaskCount() - cancelCount, 0);
    }

    /**
     * @return the number of cancelled tasks
     */
    @Override
    public long getCancelledTaskCount() {
        return cancelCount;
    }
    
    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getActiveCount()
     */
    @Override
    public long getActiveCount() {
        return executor.getActiveCount();
    }

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getCorePoolSize()
     */
    @Override
    public int getCorePoolSize() {
        return executor.getCorePoolSize();
    }

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getPoolSize()
     */
    @Override
    public int getPoolSize() {
        return executor.getPoolSize();
    }

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getLargestPoolSize()
     */
    @Override
    public int getLargestPoolSize() {
        return executor.getLargestPoolSize();
    }

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getMaximumPoolSize()
     */
    @Override
    public int getMaximumPoolSize() {
        return executor.getMaximumPoolSize();
    }

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getKeepAliveTime(TimeUnit)
     */
    @Override
    public long getKeepAliveTimeSeconds() {
        return executor.getKeepAliveTime(TimeUnit.SECONDS);
    }

    /**
     * @param maxPoolSize
     * @see java.util.concurrent.ThreadPoolExecutor#setMaximumPoolSize(int)
     */
    @Override
    public void setMaximumPoolSize(int maxPoolSize) {
        executor.setMaximumPoolSize(maxPoolSize);
    }

    /**
     * @param corePoolSize
     * @see java.util.concurrent.ThreadPoolExecutor#setCorePoolSize(int)
     */
    @Override
    public void setCorePoolSize(int corePoolSize) {
        executor.setCorePoolSize(corePoolSize);;
    }

    /**
     * @param keepAliveSeconds the keep alive time in seconds to set
     */
    @Override
    public void setKeepAliveSeconds(long keepAliveSeconds) {
        executor.setKeepAliveTime(keepAliveSeconds, TimeUnit.SECONDS);
    }

    /**
     * @return the threadNamePrefix
     */
    @Override
    public String getThreadNamePrefix() {
        return this.threadFactory.baseThreadName;
    }

    /**
     * @return the daemon
     */
    @Override
    public boolean isDaemon() {
        return threadFactory.daemon;
    }

    /**
     * Wraps the default thread factory only to rename each thread and set its daemon flag.
     */
    private static class TaskRunnerThreadFactory implements ThreadFactory {
        private ThreadFactory targetFactory;

        private AtomicInteger threadNumber = new AtomicInteger(1);

        String baseThreadName;

        boolean daemon;

        public TaskRunnerThreadFactory(String baseThreadName, boolean daemon) {
            this.targetFactory = Executors.defaultThreadFactory();
            this.baseThreadName = baseThreadName;
            this.daemon = daemon;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread worker = targetFactory.newThread(runnable);

            // Numbers start at 1 and rise with each thread, so a prefix of worker gives
            // worker-thread-1, then worker-thread-2 and so on.
            worker.setName(baseThreadName + "-thread-" + threadNumber.getAndIncrement());
            worker.setDaemon(daemon);

            return worker;
        }

    }
}
