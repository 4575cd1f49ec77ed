package com.zaltadex.idc.util.tasks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a {@code TaskThread} object that can handoff background work to run in a separate thread from
 * {@code TaskThreadFactory}. See addWork().
 * 
 */

public class TaskThread implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskThread.class);

    /**
     * Holds at most one Task; a second put before take overwrites the first.
     */
    private SynchronousTaskQueue workQueue = new SynchronousTaskQueue();

    private TaskThreadFactory taskExecutorFactory;

    /**
     * Used for both put and take, in seconds: 120 means a runner waits up to two minutes for work.
     */
    private static final int waitTimeout = 120; // 2 minutes

    protected TaskThread() {
    }

    /**
     * Called when a cached runner is reused so a stale task or cancel flag from its last run does
     * not leak into the next one.
     */
    protected void init() {
        workQueue.clear();
    }

    public TaskThread(TaskThreadFactory taskExecutorFactory) {
        this.taskExecutorFactory = taskExecutorFactory;
    }

    /**
     * Add a Task to get processed.
     */
    public void addWork(Task task) {
        // An interrupted add is only logged; the task is then never run and the caller is not
        // told.
        try {
            workQueue.put(task, waitTimeout, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.warn("{} was interrupted before it Task was added.", Thread.currentThread().getName());
        }
    }

    @Override
    public void run() {
        try {
            // Returns null on timeout or cancel, in which case nothing runs but the runner is
            // still recycled.
            Task task = workQueue.take(waitTimeout, TimeUnit.SECONDS);

            if (task != null) {
                task.doWork();
            }
        } catch (InterruptedException e) {
            LOGGER.warn("{} was interrupted before it could run", Thread.currentThread().getName());
        } finally {
            // Runs on every exit path so the runner returns to the factory cache even when doWork
            // throws.
            taskExecutorFactory.addToCache(this);
        }

    }

    /**
     * Called when the TaskThread is cancelled for any reason. 
     */
    public void release(){
        // Cancel first wakes any waiting take so the pool thread is released rather than blocked
        // for the full timeout.
        workQueue.cancel();
        taskExecutorFactory.cancelled();
    }
   
    /**
     * Will either have an item available from the synchronous queue or will time out waiting for it.
     */
    private class SynchronousTaskQueue {

        /**
         * One lock guards task and the condition; notEmpty must only be signalled or awaited while
         * it is held.
         */
        private Lock lock = new ReentrantLock();

        private Condition notEmpty = lock.newCondition();

        private Task task = null;
        
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        public void put(Task task, long timeout, TimeUnit unit) throws InterruptedException {
            lock.lock();
            try{
                this.task = task;
                notEmpty.signal();
            } finally{
                lock.unlock();
            }
        }

        public Task take(long timeout, TimeUnit unit) throws InterruptedException {
            
            lock.lock();
            
            try{
                // Waits in a loop until a task arrives, the queue is cancelled or the timeout runs
                // out, so a spurious wakeup does not return null early.
                long nanos = unit.toNanos(timeout);
                while (task == null && !cancelled.get()) {
                    // Timed out with no task is logged; a cancel wakeup is not, because the loop
                    // then ends on the cancel flag.
                    if (nanos <= 0L) {
                        LOGGER.warn("Timed out waiting for work. You should find out why no work was provided.");
                        break;
                    }
                    nanos = notEmpty.awaitNanos(nanos);
                }
                 
                return task;
                
            } finally{
                lock.unlock();
            }
        }
        
        /**
         * Cancel this task thread
         */
        public void cancel(){
            // The flag is set before signalling so a take that has not yet started waiting sees it
            // and skips the wait.
            cancelled.set(true);
            lock.lock();
            try{
                notEmpty.signal();
            } finally{
                lock.unlock();
            }
        }
        
        /**
         * Not under the lock; it is only safe while no take or put is in progress on this runner.
         */
        public void clear(){
            this.task = null;
            this.cancelled.set(false);
        }

    }

}
