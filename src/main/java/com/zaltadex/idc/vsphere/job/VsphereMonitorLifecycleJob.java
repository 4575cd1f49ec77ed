/*
 * Quartz job that runs one lifecycle operation (start, stop or destroy) on a Monitor. scheduleJob
 * keys the job by the monitor's id in one fixed group. It stores the monitor and the operation
 * name in the job data under keys matching the setMonitor and setOperation properties, then passes
 * it to scheduleImmediateJob without a delay. execute dispatches on the operation string and runs
 * the chosen monitor call with the monitor's name set in the logging MDC.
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
import org.slf4j.MDC;

/**
 * A Quartz based job to stop and start a Monitor.
 *
 */
public class VsphereMonitorLifecycleJob extends AbstractJob
{
   public static final String START = "start";
   public static final String STOP = "stop";
   public static final String DESTROY = "destroy";
   
   public static final String JOB_NAME_PREFIX = "vsphereMonitorLifecycleJob-";
   public static final String JOB_GROUP_NAME = "vsphereMonitorLifecycleJobGroup";
   
   private volatile Monitor monitor = null;
   private volatile String operation = null;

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
    * @return the operation
    */
   public String getOperation()
   {
      return operation;
   }

   /**
    * @param operation the operation to set
    */
   public void setOperation(String operation)
   {
      this.operation = operation;
   }
   
   /**
    * For example, id 7 gives "vsphereMonitorLifecycleJob-7"; because every lifecycle job shares
    * JOB_GROUP_NAME, this name alone tells one monitor's job from another's.
    */
   public static String getJobName(Monitor monitor)
   {
      final StringBuffer sb = new StringBuffer(JOB_NAME_PREFIX);
      sb.append(monitor.getId());
      return sb.toString();
   }
   
   public static void scheduleJob(Scheduler scheduler, Monitor monitor, String operation) throws SchedulerException
   {
      final String jobName = getJobName(monitor);
      final JobKey jobKey = new JobKey(jobName, JOB_GROUP_NAME);
      
      final JobDataMap dataMap = new JobDataMap();
      dataMap.put("monitor", monitor);
      dataMap.put("operation", operation);

      final JobDetail jobDetail = JobBuilder.newJob(VsphereMonitorLifecycleJob.class).withIdentity(jobKey).usingJobData(dataMap).storeDurably(false).build();
      scheduleImmediateJob(scheduler, jobDetail);
   }

   @Override
   public void execute(JobExecutionContext context) throws JobExecutionException
   {
      // The MDC is cleared before use and again in finally, so the "name" entry does not stay on
      // this worker thread after the job, even when the operation throws.
      MDC.clear();
      MDC.put("name",getMonitor().getName());
      try
      {
         if(START.equals(getOperation()))
         {
            getMonitor().start();
         }
         else if(STOP.equals(getOperation()))
         {
            getMonitor().stop();
         }
         else if(DESTROY.equals(getOperation()))
         {
            getMonitor().destroy();
         }
         else
         {
            // The comparisons are exact and case-sensitive, so null, "Start" or any other string
            // ends up in this exception.
            throw new IllegalArgumentException("Invalid operation ["+getOperation()+"]");
         }
      }
      finally
      {
         MDC.clear();
      }
   }

}
