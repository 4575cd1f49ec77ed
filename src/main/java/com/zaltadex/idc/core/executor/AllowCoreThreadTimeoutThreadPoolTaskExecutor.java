/*
 * Thread pool task executor whose core threads may time out when idle, on by default. The flag is
 * applied in afterPropertiesSet, once Spring has built the underlying pool.
 */
package com.zaltadex.idc.core.executor;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class AllowCoreThreadTimeoutThreadPoolTaskExecutor extends ThreadPoolTaskExecutor implements InitializingBean {

	private static final long serialVersionUID = 2888497076798107805L;

	boolean allowCoreThreadTimeout = true;
	
	public void setAllowCoreThreadTimeout(boolean allowCoreThreadTimeout) {
		this.allowCoreThreadTimeout = allowCoreThreadTimeout;
	}
	
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		// The ThreadPoolExecutor exists only after super.afterPropertiesSet() has run, so this
		// must come after it.
		ThreadPoolExecutor threadPoolExecutor = getThreadPoolExecutor();
		threadPoolExecutor.allowCoreThreadTimeOut(allowCoreThreadTimeout);
	}
}
