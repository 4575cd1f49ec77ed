package com.zaltadex.ignite.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

public class QuartzUtils
{
   // key in the job data map of the Quartz JobDetail.
   private static final String JOB_WAS_EXECUTED = "jobWasExecuted";
   
   /**
    * Gets the fully qualified name of the trigger key trigger key consists of the
    * trigger group and name
    * 
    * @param triggerKey
    * @return
    */
   public static String getFullName(TriggerKey triggerKey)
   {
      if (triggerKey != null)
      {
         return getFullName(triggerKey.getGroup(), triggerKey.getName());
      }
      return null;
   }

   /**
    * Gets the fully qualified name of the job detail job key consists of the job
    * group and name
    * 
    * @param jobDetail
    * @return
    */
   public static String getFullName(JobDetail jobDetail)
   {
      if (jobDetail != null)
      {
         return getFullName(jobDetail.getKey());
      }
      return null;
   }

   /**
    * Gets the fully qualified name of the job key
    * 
    * @param jobKey
    * @return
    */
   public static String getFullName(JobKey jobKey)
   {
      if (jobKey != null)
      {
         return getFullName(jobKey.getGroup(), jobKey.getName());
      }
      return null;
   }

   /**
    * Gets the fully qualified name of a group and a name
    * 
    * @param jobGroup
    * @param jobName
    * @return
    */
   private static String getFullName(String jobGroup, String jobName)
   {
      StringBuilder nameBuffer = new StringBuilder();
      nameBuffer.append(jobGroup).append(".").append(jobName);
      return nameBuffer.toString();
   }

   /**
    * Sets that the job was executed
    * 
    * @param context
    */
   public static void setJobWasExecuted(JobExecutionContext context)
   {
      context.getJobDetail().getJobDataMap().put(JOB_WAS_EXECUTED, true);
   }

   /**
    * Gets if the job was executed
    * 
    * @param context
    * @return
    */
   public static boolean getJobWasExecuted(JobExecutionContext context)
   {
      boolean wasExecuted = false;
      if (context != null)
      {
         // The flag is read through toString so that either a Boolean or the string "true" counts
         // as set.
         Object wasExecutedObj = context.getJobDetail().getJobDataMap().get(JOB_WAS_EXECUTED);
         if (wasExecutedObj != null)
         {
            wasExecuted = Boolean.parseBoolean(wasExecutedObj.toString());
         }
      }
      return wasExecuted;
   }

   /**
    * Gets the currently executing jobs, after filtering out the ones which have
    * already been marked as executed
    * 
    * @param scheduler
    * @return
    * @throws SchedulerException
    */
   public static List<JobExecutionContext> getCurrentlyExecutingJobs(Scheduler scheduler) throws SchedulerException
   {
      List<JobExecutionContext> list = scheduler.getCurrentlyExecutingJobs();
      List<JobExecutionContext> newList = new ArrayList<>();
      for (JobExecutionContext jobExecutionContext : list)
      {
         if (!getJobWasExecuted(jobExecutionContext))
         {
            newList.add(jobExecutionContext);
         }
      }
      return Collections.unmodifiableList(newList);
   }
}
