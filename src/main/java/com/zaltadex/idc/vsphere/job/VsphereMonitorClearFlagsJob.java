/*
 * Quartz job that clears the flags of one Monitor after a delay. scheduleJob builds a non-durable
 * job detail keyed by the monitor's id within the caller's group, stores the monitor in its job
 * data and passes it to scheduleImmediateJob with the delay in milliseconds. cancelJob looks up
 * the same key, then pauses and deletes the job. When the job fires, execute calls clearFlags on
 * the monitor it was given through setMonitor.
 */
package com.zaltadex.idc.vsphere.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.monitor.Monitor;

import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Quartz based job to clear the flags of a Monitor.
 *
 */
public class VsphereMonitorClearFlagsJob extends AbstractJob
{
   private static final Logger LOGGER = LoggerFactory.getLogger(VsphereMonitorClearFlagsJob.class);
   private static final String JOB_NAME_PREFIX = "VsphereMonitorClearFlagsJob-";
   
   private volatile Monitor monitor = null;

   /**
    * @return the monitor
    */
   public Monitor getMonitor()
   {
      return monitor;
   }

   /**
    * @param monitor the monitor to set
    */
   public void setMonitor(Monitor monitor)
   {
      this.monitor = monitor;
   }
   
   /**
    * The name is derived from the monitor id alone; for example, id 42 gives
    * "VsphereMonitorClearFlagsJob-42", so with the same group it is the key that cancelJob looks
    * up.
    */
   public static String getJobName(Monitor monitor)
   {
      final StringBuffer sb = new StringBuffer(JOB_NAME_PREFIX);
      sb.append(monitor.getId());
      return sb.toString();
   }
   
   public static void scheduleJob(Scheduler scheduler, String group, Monitor monitor, int secondsFromNow) throws SchedulerException
   {
      final String jobName = getJobName(monitor);
      final JobKey jobKey = new JobKey(jobName, group);
      final JobDataMap dataMap = new JobDataMap();
      // The key "monitor" matches the setMonitor property name.
      dataMap.put("monitor", monitor);
      final JobDetail jobDetail = JobBuilder.newJob(VsphereMonitorClearFlagsJob.class).withIdentity(jobKey).usingJobData(dataMap).storeDurably(false).build();
      // Seconds become milliseconds here, so 30 gives 30000; the long literal makes the product a
      // long, so it is not computed in int.
      scheduleImmediateJob(scheduler, jobDetail, (secondsFromNow*1000l));
   }
   
   public static void cancelJob(Scheduler scheduler, String group, Monitor monitor)
   {
      final String jobName = getJobName(monitor);
      try 
      {
         final JobKey jobKey = new JobKey(jobName, group);
         final JobDetail jobDetail = scheduler.getJobDetail(jobKey);
         // A job that is not found is simply ignored. Scheduler failures are only logged at debug
         // level, so callers do not see scheduler exceptions from cancelling.
         if(jobDetail != null)
         {
        	 scheduler.pauseJob(jobKey);
            scheduler.deleteJob(jobKey);
         }
      }
      catch(SchedulerException e)
      {
         LOGGER.debug("Cancel clear flags job failed due to [{}]", e.getMessage());
      }
   }

   @Override
   public void execute(JobExecutionContext context) throws JobExecutionException
   {
      getMonitor().clearFlags();
   }

}
