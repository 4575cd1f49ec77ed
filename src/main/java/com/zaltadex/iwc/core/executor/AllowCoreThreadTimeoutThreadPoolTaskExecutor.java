/*
 * Thread pool executor bean that, once Spring has set its properties, also lets idle core threads
 * time out, unless that is switched off.
 */
package com.zaltadex.iwc.core.executor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class AllowCoreThreadTimeoutThreadPoolTaskExecutor extends ThreadPoolTaskExecutor implements InitializingBean {

  private static final long serialVersionUID = 3184895359559994349L;
  //Default to true
  boolean allowCoreThreadTimeout = true;

  public void setAllowCoreThreadTimeout(boolean allowCoreThreadTimeout) {
    this.allowCoreThreadTimeout = allowCoreThreadTimeout;
  }

  /**
   * Call ThreadPoolExecutor#allowCoreThreadTimeOut with spring managed parameters after containing
   * executor has been initialized.
   */
  @Override
  public void afterPropertiesSet() {
    super.afterPropertiesSet();
    // This must run after super.afterPropertiesSet(), which creates the underlying
    // ThreadPoolExecutor; getThreadPoolExecutor() throws before then.
    getThreadPoolExecutor().allowCoreThreadTimeOut(allowCoreThreadTimeout);
  }

}
