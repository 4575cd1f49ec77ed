/*
 * Quartz job that drives summarization of vSphere entities at three granularities on each firing.
 * It always asks the entity-times DAO for entities since the start of the last ten-minute window
 * and hands each one to the summarizer's ten-minute method. It then repeats the same
 * query-then-summarize pattern for the last hour and for yesterday, but only when beforeCutoff
 * allows it. The DAO, the summarizer and the cutoff are injected through setters before execute
 * runs. The Quartz annotations keep two runs of the same job detail from overlapping and persist
 * its job data after each run.
 */
package com.zaltadex.idc.vsphere.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.trending.service.impl.VSphereSummarizerService;
import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.idc.vsphere.metrics.data.ConvEntityTime;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class VSphereSummaryJob extends AbstractJob
{
	protected final Logger logger = LoggerFactory.getLogger (this.getClass ());
	private VSphereSummarizerService vSphereSummarizerService;
	private VSphereEntityTimesDao entityTimesDao;
	
	/** Minute cutoffs for hour and day triggers */
	private Integer hourAndDayCutoff;
	
	public void setVsphereSummarizerService (VSphereSummarizerService vSphereSummarizerService)
	{
		this.vSphereSummarizerService = vSphereSummarizerService;
	}
	
	public void setEntityTimesDao (VSphereEntityTimesDao entityTimesDao)
	{
		this.entityTimesDao = entityTimesDao;
	}

	/**
	 * A null or negative value lets the hourly and daily passes run on every firing, not only on
	 * those scheduled up to the cutoff minute.
	 */
	public void setHourAndDayCutoffMinute (Integer hourAndDayCutoff) 
	{
		this.hourAndDayCutoff = hourAndDayCutoff;
	}
	
	@Override
	public void execute (JobExecutionContext context) throws JobExecutionException
	{
		Timestamp start;
		Timestamp end;
		
		// The window end is computed only for the trace log; the DAO query is bounded by the start
		// alone.
		start = new Timestamp (DateTimeUtils.getLastTenMinuteStart ().getTimeInMillis());
		end = new Timestamp (DateTimeUtils.getLastTenMinuteEnd ().getTimeInMillis());
		List<ConvEntityTime> entities = entityTimesDao.getEntityTimesSinceLastTenMinuteDate (start);
		logSummaryInfo(start,  end, entities);
		
		// Each returned entity gets one ten-minute summary call; an empty list skips both the loop
		// and the log message.
		for (int i = 0; i < entities.size (); i++)
		{
			ConvEntityTime entityTime = entities.get (i);
			vSphereSummarizerService.summarizeTenMinutes (entityTime);
		}
		
		// Both checks use the same scheduled fire time and cutoff, so in one run the hourly and
		// daily passes are taken or skipped together.
		if (beforeCutoff (context))
		{
			start = new Timestamp (DateTimeUtils.getLastHourStart ().getTimeInMillis());
			end = new Timestamp (DateTimeUtils.getLastHourEnd ().getTimeInMillis());
			entities = entityTimesDao.getEntityTimesSinceLastHourDate (start);
			logSummaryInfo (start, end, entities);

			for (int i = 0; i < entities.size (); i++)
			{
				ConvEntityTime entityTime = entities.get (i);
				vSphereSummarizerService.summarizeHourly (entityTime);
			}
		}
		
		if (beforeCutoff (context))
		{
			start = new Timestamp (DateTimeUtils.getYesterdayStart ().getTimeInMillis());
			end = new Timestamp (DateTimeUtils.getYesterdayEnd ().getTimeInMillis());
			entities = entityTimesDao.getEntityTimesSinceLastDayDate (start);
			logSummaryInfo (start, end, entities);

			for (int i = 0; i < entities.size (); i++)
			{
				ConvEntityTime entityTime = entities.get (i);
				vSphereSummarizerService.summarizeDaily (entityTime);
			}
		}
	}
	
	/*
	 * True when the hourly and daily summaries should run on this firing: no cutoff
	 * is configured, this is the first firing, or the scheduled minute is not past the cutoff.
	 */
	private boolean beforeCutoff (JobExecutionContext context)
	{
		if (hourAndDayCutoff == null || hourAndDayCutoff < 0) return true;
		// The very first firing has no previous fire time, so it runs the hourly and daily passes
		// whatever its minute.
		if (context.getPreviousFireTime () == null) return true;
		Calendar fireTime = Calendar.getInstance ();
		fireTime.setTime (context.getScheduledFireTime ());
		// Example with a cutoff of 10: a firing scheduled for 12:05 has minute 5 and runs the
		// passes, while one scheduled for 12:20 has minute 20 and skips them. The scheduled time
		// is used, not the actual start, so a late firing still counts by its planned minute.
		return fireTime.get (Calendar.MINUTE) <= hourAndDayCutoff;
	}
	
	private void logSummaryInfo (Timestamp start, Timestamp end, List<ConvEntityTime> entities)
	{
		// The message is built only at trace level and only for non-empty lists; for example, ids
		// 4 and 7 give "(4, 7) for" followed by the start and end timestamps.
		if (logger.isTraceEnabled () && !entities.isEmpty ())
		{
			StringBuffer msg = new StringBuffer ("VSphereSummaryJob summarizing entities (");
			for (int i = 0; i < entities.size (); i++)
			{
				msg.append (entities.get (i).getEntityId ());
				if (i < entities.size () - 1) msg.append (", ");
			}
			msg.append (") for " + start + " through " + end);
			logger.trace(msg.toString ());
		}
	}
	
}
