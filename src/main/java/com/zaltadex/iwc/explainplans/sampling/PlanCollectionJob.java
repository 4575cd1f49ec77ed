/*
 * Quartz job that starts one plan collection run per trigger firing. A PlanCollectionManager must
 * be set through the setter before execute runs; without it, the firing is logged and skipped.
 * execute passes the scheduled fire time, in epoch milliseconds, to runPlanCollection on a new
 * daemon thread and then returns at once.
 */
package com.zaltadex.iwc.explainplans.sampling;

import com.zaltadex.iwc.core.PlanCollectionManager;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlanCollectionJob implements Job
{
    private final Logger                logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Read by the anonymous Runnable. While it is null, every firing is skipped.
     */
    private PlanCollectionManager      planCollectionManager;
    
    public PlanCollectionJob()        
    {
    }
    
    public void setPlanCollectionManager(PlanCollectionManager planCollectionManager)
    {
        this.planCollectionManager = planCollectionManager;
    }
    
    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        if (this.planCollectionManager == null)
        {
            this.logger.error("No PlanCollectionManager set on PlanCollectionJob");
            return;
        }
        
        // The scheduled time, not the actual start time, identifies the collection, so a late
        // firing still reports its own slot.
        final Date scheduledFireTime = context.getScheduledFireTime();
        this.logger.debug("Plan Collection Job triggered [collectionTime={}]", scheduledFireTime);
        
        try
        {
            Runnable planCollectorJob = new Runnable() 
            {
                public void run() 
                {
                    planCollectionManager.runPlanCollection(scheduledFireTime.getTime());
                }
            };
            
            Thread planCollectorThread = new Thread(planCollectorJob, "PlanCollectionThread");
            // A daemon thread does not keep the JVM alive, so a run still in progress can be cut
            // off by shutdown.
            planCollectorThread.setDaemon(true);
            planCollectorThread.start();
        }
        catch(Exception e)
        {
            this.logger.error("Error creating runnable/starting collection thread for plan collection execution [collectionTime={}]", 
                              scheduledFireTime, e);
        }
    }
}
