/*
 * Poll contract with a bare doDNSP, a doDNSP taking context, QuickPollSchedulerFactory and
 * monitor, and doPublish yielding a PublishJobResult for a time.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.api.PublishJobResult;

import java.util.Date;

import org.springframework.context.ApplicationContext;

public interface DbnamePollService extends Service
{
    void doDNSP();
    
    public void doDNSP(ApplicationContext applicationContext,QuickPollSchedulerFactory qps, DatabaseMonitor databaseMonitor);

	public PublishJobResult doPublish(Date now);
}
