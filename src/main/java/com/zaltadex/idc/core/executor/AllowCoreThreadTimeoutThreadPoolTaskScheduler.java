/*
 * Task scheduler whose core pool size, keep-alive seconds and core-thread timeout can be set
 * either before or after initialization. Each setter stores its value and tries to push it into
 * the live ScheduledThreadPoolExecutor. Before initialization getScheduledExecutor throws
 * IllegalStateException, which is ignored. afterPropertiesSet then creates the pool with the
 * stored core size and applies the stored keep-alive and timeout settings.
 */
package com.zaltadex.idc.core.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class AllowCoreThreadTimeoutThreadPoolTaskScheduler extends ThreadPoolTaskScheduler implements InitializingBean {

	private static final long serialVersionUID = 2888497076798107805L;

	private boolean allowCoreThreadTimeout = true;
	private int corePoolSize;
	private long keepAliveTime;
	
	public void setAllowCoreThreadTimeout(boolean allowCoreThreadTimeout) {
		this.allowCoreThreadTimeout = allowCoreThreadTimeout;
		try {
		  // Before initialization this throws IllegalStateException and only the field keeps the
		  // value; the other two setters work the same way.
		  getExecutor().allowCoreThreadTimeOut(allowCoreThreadTimeout);
		} catch (IllegalStateException e) {
		  // keep going
		}
	}
	
	public void setCorePoolSize(int corePoolSize) {
	  this.corePoolSize = corePoolSize;
	  try {
	    getExecutor().setCorePoolSize(corePoolSize);
	  } catch (IllegalStateException e) {
	    // keep going
	  }
	}

  public void setKeepAliveSeconds(long keepAliveTime) {
    this.keepAliveTime = keepAliveTime;
    try {
      getExecutor().setKeepAliveTime(keepAliveTime, TimeUnit.SECONDS);
    } catch (IllegalStateException e) {
      // keep going
    }
  }

	public void afterPropertiesSet() {
	  // Sets the pool size before the parent builds the executor, so the pool is created with the
	  // stored core size rather than the parent's default.
	  setPoolSize(corePoolSize);
		super.afterPropertiesSet();
		// apply the remaining settings once the executor exists
		getExecutor().setKeepAliveTime(keepAliveTime, TimeUnit.SECONDS);
		getExecutor().allowCoreThreadTimeOut(allowCoreThreadTimeout);
	}
	
	private ScheduledThreadPoolExecutor getExecutor() {
    return (ScheduledThreadPoolExecutor) getScheduledExecutor();
	}
}
