/*
 * Buffers SQL digest rows in a de-duplicating in-memory queue and writes them to the repository in
 * batches through SQLHashDao, with each write gated by a shared semaphore permit. addToQueue skips
 * rows that the DAO already has cached or that are already queued. When the queue reaches
 * queueFlushSize, addToQueue hands a drained snapshot to the task executor, while flushQueue
 * drains and persists on the caller's thread. Persisting waits up to permitTimeout seconds for a
 * permit and records the wait under the subclass's timing event. If no permit is obtained, the
 * rows go back into the queue for a later flush; the DAO, executor and semaphore setters must run
 * before any queue or flush call.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.dao.SQLHashDao;
import com.zaltadex.idc.database.domain.SqlHashRow;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public abstract class AbstractDigestService implements DigestService, ApplicationListener<DatabaseMonitorStateEvent>
{

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Used as a set: each row is both key and value, so rows equal under SqlHashRow's equality
     * share one entry.
     */
    private ConcurrentHashMap<SqlHashRow, SqlHashRow> dataQueue = new ConcurrentHashMap<SqlHashRow, SqlHashRow>();
    protected SQLHashDao sqlHashDao;
    private ThreadPoolTaskExecutor taskExecutor;
    /**
     * Only the write lock is taken, by both adding and draining, so a drain's copy-then-clear
     * cannot lose a row added between its two steps.
     */
    private ReadWriteLock qLock = new ReentrantReadWriteLock();
    Integer databaseId;
    /**
     * Queue size that triggers a background flush; with 500, the add that brings the queue to 500
     * distinct rows hands all 500 to the executor.
     */
    private int queueFlushSize = 500;
    private LoggingSemaphore repositoryDataSourceSemaphore;
    /**
     * Seconds to wait for a repository permit before giving up and requeuing the rows.
     */
    private Integer permitTimeout = 90;

    public AbstractDigestService()
    {
        super();
    }

    public void setDatabaseId(Integer databaseId)
    {
        this.databaseId = databaseId;
    }

    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor)
    {
        this.taskExecutor = taskExecutor;
    }

    public void setSqlHashDao(SQLHashDao sqlHashDao)
    {
        this.sqlHashDao = sqlHashDao;
    }

    public void setQueueFlushSize(int queueFlushSize)
    {
        this.queueFlushSize = queueFlushSize;
    }

    public void setRepositoryDataSourceSemaphore(LoggingSemaphore repositoryDataSourceSemaphore)
    {
        this.repositoryDataSourceSemaphore = repositoryDataSourceSemaphore;
    }

    public void setPermitTimeout(Integer permitTimeout)
    {
        this.permitTimeout = permitTimeout;
    }

    @Override
    public void addToQueue(Long hashId, String digestText, Long digestHash)
    {
        SqlHashRow sqlHashRow = new SqlHashRow(hashId, digestText, digestHash);
        // The containsKey test runs outside the lock, so two threads may both pass it, but
        // putIfAbsent still keeps a single entry.
        if(!sqlHashDao.hasHashInCache(sqlHashRow) && !dataQueue.containsKey(sqlHashRow))
        {
            addToQueue(sqlHashRow);
            // Checked after the insert, so the row just added is part of the flushed batch.
            if(dataQueue.size() >= queueFlushSize)
            {
                flushQueueThreaded();
            }
        }
    }

    @Override
    public int flushQueue()
    {
        // Returns 0 for an empty queue and also when no permit was obtained, because the rows are
        // then requeued rather than written.
        if(!dataQueue.isEmpty())
        {
            return persist(emptyQueue());
        }
        return 0;
    }

    protected void flushQueueThreaded()
    {
        if(!dataQueue.isEmpty())
        {
            // Rows are drained on the caller's thread before submission, so later adds start a new
            // batch while this one is written.
            final List<SqlHashRow> rows = emptyQueue();
            try
            {
                taskExecutor.submit(new Runnable()
                {
                    public void run()
                    {
                        // Exceptions inside the task are logged here and do not reach the
                        // executor.
                        try
                        {
                            persist(rows);
                        }
                        catch(Exception e)
                        {
                            logger.error("Error persisting SQL Digests.", e);
                        }
                    }

                });
            }
            catch(TaskRejectedException e)
            {
                logger.warn("Digest Flush task rejected: {}", e.toString());

            }
            catch(Exception e)
            {
                logger.warn("Error submitting Digest Flush task: {}", e.toString());
            }
        }

    }

    private int persist(List<SqlHashRow> list)
    {
        int persisted = 0;
        if(!list.isEmpty())
        {
            // The owner name uses the runtime subclass name, so the permit-holder list in the
            // warning below identifies this caller.
            if(acquireRepositoryDataSourcePermit(getClass().getName() + ".persist"))
            {
                logger.trace("RepositoryDataSourcePermit acquired to persist digest data.");
                try
                {
                    sqlHashDao.persist(list);
                    // Counted only once the DAO call returns without throwing; the finally
                    // releases the permit on both success and failure.
                    persisted = list.size();
                }
                finally
                {
                    repositoryDataSourceSemaphore.release();
                }
            }
            else
            {
                logger.warn("Failed to acquire RepositoryDataSourcePermit to persist digest data. [{} row(s)]. Permits are being held by: {}", list.size(), repositoryDataSourceSemaphore.getPermitHoldersString());
                // if no permit was acquired, re-add the data to the queue.
                for(SqlHashRow sqlHashRow : list)
                {
                    // Rows added since the drain may already be present and are skipped; requeuing
                    // never triggers a flush by itself.
                    if(!dataQueue.containsKey(sqlHashRow))
                    {
                        addToQueue(sqlHashRow);
                    }
                }
            }
        }
        return persisted;
    }

    private void addToQueue(SqlHashRow sqlHashRow)
    {
        qLock.writeLock().lock();
        try
        {
            dataQueue.putIfAbsent(sqlHashRow, sqlHashRow);
        }
        finally
        {
            qLock.writeLock().unlock();
        }

    }

    private List<SqlHashRow> emptyQueue()
    {
        List<SqlHashRow> list = new ArrayList<SqlHashRow>();
        qLock.writeLock().lock();
        try
        {
            // Copy and clear happen under the same write lock, so no concurrent add falls between
            // them.
            list.addAll(dataQueue.values());
            dataQueue.clear();
        }
        finally
        {
            qLock.writeLock().unlock();
        }
        return list;
    }

    /**
     * Attempt to acquire a RepositoryDataSource permit.
     *
     * @param permitOwnerName String, required. The permit owner name.
     * @return true if a permit was acquired, false otherwise
     */
    private boolean acquireRepositoryDataSourcePermit(final String permitOwnerName)
    {
        // The timing end sits in finally, so the wait is recorded whether the permit is acquired,
        // times out or the thread is interrupted; an interrupt leaves the result false.
        final long started = TimingService.getStartTime();
        boolean result = false;
        try
        {
            result = repositoryDataSourceSemaphore.tryAcquire(permitTimeout, TimeUnit.SECONDS, permitOwnerName);
        }
        catch(InterruptedException e)
        {
        }
        finally
        {
            TimingService.end(getDigestPersistPwait(), started, databaseId, 1L);
        }
        return result;
    }

    /**
     * Lets each subclass record the permit wait under its own timing event.
     */
    protected abstract TimingEvent getDigestPersistPwait();

    @Override
    public int getDuplicateCount()
    {
        return sqlHashDao.getDuplicateCount();
    }

}
