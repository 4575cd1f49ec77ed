/*
 * Collects tasks and runs them in batches on one Timer thread. The first task added while no run
 * is pending schedules a run taskDelay milliseconds later. Every task added before that run fires
 * joins the same batch. The run empties the queue under timerLock, then executes the batch outside
 * the lock, so tasks added meanwhile start a new batch.
 */
package com.zaltadex.ignite.common.utils.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedTaskManager
{
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    private Timer timer;
    private long taskDelay;
    private List<DelayedTask> queuedTasks;
    private ReentrantLock timerLock = new ReentrantLock();
    /**
     * True while a ScheduledTask is pending; read and written only under timerLock.
     */
    private AtomicBoolean taskScheduled = new AtomicBoolean();
    private ScheduledTask scheduledTask;

    public DelayedTaskManager(String timerName, boolean deamon, long taskDelay)
    {
        this.taskDelay = taskDelay;
        this.timer = new Timer(timerName, deamon);
        queuedTasks = Collections.synchronizedList(new ArrayList<>());
    }

    public void addDelayedTask(DelayedTask delayedTask)
    {
        timerLock.lock();
        try
        {
            if (!taskScheduled.get())
            {
                // scheduleNextRun takes timerLock again, which works because ReentrantLock lets
                // the holding thread re-enter. After cancelTimer, Timer.schedule throws
                // IllegalStateException here.
                scheduleNextRun();
                taskScheduled.set(true);
            }

            queuedTasks.add(delayedTask);
        }
        finally
        {
            timerLock.unlock();
        }
    }

    public void clearAllDelayedTasks()
    {
        timerLock.lock();
        try
        {
            queuedTasks.clear();

            if (scheduledTask != null)
            {
                // Stops a run that has not started; a run already executing keeps its copied
                // batch.
                scheduledTask.cancel();
            }
            taskScheduled.set(false);
        }finally
        {
            timerLock.unlock();
        }

    }

    public void cancelTimer()
    {
        timer.cancel();
    }

    private void scheduleNextRun()
    {
        timerLock.lock();
        try
        {
            scheduledTask = new ScheduledTask();
            timer.schedule(scheduledTask, taskDelay);
        }
        finally
        {
            timerLock.unlock();
        }
    }

    protected List<DelayedTask> getQueuedTasks()
    {
        return Collections.unmodifiableList(queuedTasks);
    }

    private class ScheduledTask extends TimerTask
    {
        private List<DelayedTask> runningTasks;

        public ScheduledTask()
        {
            runningTasks = new ArrayList<>(queuedTasks.size());
        }

        @Override
        public void run()
        {
            timerLock.lock();
            try
            {
                // Copying and clearing under the lock means a concurrent add either lands in this
                // batch or, seeing taskScheduled false, schedules the next one.
                runningTasks.addAll(queuedTasks);

                queuedTasks.clear();
                taskScheduled.set(false);
            }
            finally
            {
                timerLock.unlock();
            }

            for (DelayedTask runningTask : runningTasks)
            {
                try
                {
                    // A throwing task is logged and the rest of the batch still runs; an uncaught
                    // exception would end the Timer thread.
                    runningTask.executeTask();
                }
                catch (Throwable e)
                {
                    logger.error("Error occurred running {}. {}", runningTask, e.toString(), e);
                }
            }
        }
    }
}
