package com.zaltadex.idc.util.tasks;

/**
 * JMX view of a TaskThreadFactory; getters mirror the ThreadPoolExecutor statistics and setters
 * resize the live pool.
 */
public interface TaskThreadFactoryMBean {

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getCompletedTaskCount()
     */
    public long getCompletedTaskCount();

    /**
     * @return the number of cancelled tasks
     */
    public long getCancelledTaskCount();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getActiveCount()
     */
    public long getActiveCount();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getCorePoolSize()
     */
    public int getCorePoolSize();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getPoolSize()
     */
    public int getPoolSize();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getLargestPoolSize()
     */
    public int getLargestPoolSize();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getMaximumPoolSize()
     */
    public int getMaximumPoolSize();

    /**
     * @return
     * @see java.util.concurrent.ThreadPoolExecutor#getKeepAliveTime(java.util.concurrent.TimeUnit)
     */
    public long getKeepAliveTimeSeconds();

    /**
     * @param maxPoolSize
     * @see java.util.concurrent.ThreadPoolExecutor#setMaximumPoolSize(int)
     */
    public void setMaximumPoolSize(int maxPoolSize);

    /**
     * @param corePoolSize
     * @see java.util.concurrent.ThreadPoolExecutor#setCorePoolSize(int)
     */
    public void setCorePoolSize(int corePoolSize);

    /**
     * @param keepAliveSeconds the keep alive time in seconds to set
     */
    public void setKeepAliveSeconds(long keepAliveSeconds);

    /**
     * @return the threadNamePrefix
     */
    public String getThreadNamePrefix();

    /**
     * @return the daemon
     */
    public boolean isDaemon();

}
