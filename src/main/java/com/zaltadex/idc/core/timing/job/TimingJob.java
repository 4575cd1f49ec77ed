/*
 * Quartz job that flushes the accumulated timing statistics each time it fires. It passes the
 * configured interval to the service first, then times the flush itself. Quartz keeps the job data
 * after each run and never runs this job detail concurrently.
 */
package com.zaltadex.idc.core.timing.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.job.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class TimingJob extends AbstractJob
{
private TimingService timingService;
private long timingInterval;

public TimingService getTimingService()
{
	return timingService;
}

public void setTimingService(TimingService timingService)
{
	this.timingService = timingService;
}

public long getTimingInterval()
{
	return timingInterval;
}

public void setTimingInterval(long timingInterval)
{
	this.timingInterval = timingInterval;
}

@Override
public void execute(JobExecutionContext context) throws JobExecutionException
{
	try
	{
		long startTime = TimingService.getStartTime();
		
		// Set before writing because the service stores each batch together with this interval
		// converted to seconds.
		getTimingService().setTimingIntervalMillis(getTimingInterval());

		long timingsStats = getTimingService().writeTimingStats(context.getFireTime());
		
		// This entry is recorded after the map was cleared, so it lands in the next flush, with
		// the number of written stats as its row count.
		TimingService.end(TimingEvent.WRITE_TIMING_STATS, startTime, timingsStats);
	}
	catch (Exception e)
	{
		throw new JobExecutionException("TimingJob failed", e);
	}
}
}
