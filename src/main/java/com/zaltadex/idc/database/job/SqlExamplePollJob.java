/*
 * Runs one SQL example poll each time it fires: it saves examples through the service, then
 * reschedules its own SimpleTrigger to the interval the service reports. Failures are never
 * rethrown, so Quartz never sees this job fail. Instead the exception is kept in the persisted job
 * data map under lastException, and a warning is logged only when a new failure differs from the
 * stored one.
 */
package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.SqlExamplePollService;
import com.zaltadex.idc.database.service.sqlexample.MySQLExampleService;
import com.zaltadex.idc.util.ExceptionUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SimpleTrigger;

/**
 * Saves SQL examples through the SqlExamplePollService and reschedules itself
 * at the service's poll interval.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SqlExamplePollJob extends AbstractJob {
    
    /**
     * The service.
     */
    protected SqlExamplePollService sqlExampleService;
    
    /**
     * The service.
     */
    public void setSqlExampleService(SqlExamplePollService sqlExampleService) {
        this.sqlExampleService = sqlExampleService;
    }

    @Override
    public void execute(JobExecutionContext context) 
            throws JobExecutionException {
        
        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        try {
            // If saving throws, the reschedule is skipped, so the trigger keeps its current
            // schedule.
            sqlExampleService.saveExamples();
            long pollIntervalMillis = 
                    sqlExampleService.getSqlExamplePollIntervalMillis();
            SimpleTrigger trigger = (SimpleTrigger) context.getTrigger();
            reschedule(context.getScheduler(), trigger, pollIntervalMillis);
            // Clearing the stored exception after a good run means the next failure is logged even
            // if it matches an earlier one.
            dataMap.remove("lastException");
            
        } catch (Exception e) {
            // Only log the exception if it is different than the last one
            JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
            if (!isSameException(e, 
                    (Exception) jobDataMap.get("lastException"))) {
                
                // The database id is logged as ? unless the job data map holds a
                // MySQLExampleService under sqlExampleService.
                String dbIDasString = "?";
                Object obj = jobDataMap.get("sqlExampleService");
                if (obj != null && obj instanceof MySQLExampleService) {
                    MySQLExampleService service = (MySQLExampleService) obj;
                    dbIDasString = service.getMonitoredDatabaseProperties()
                            .getId().toString();
                }
                
                logger.warn(
                        "An error occurred in SqlExamplePollJob (dbid={})", 
                        dbIDasString, e);
            }
            // Stored whether or not it was logged, so a string of matching failures logs only the
            // first.
            jobDataMap.put("lastException", e);
        }
    }
    
    /**
     * Returns true only when both are non-null, have the same class, and their ExceptionUtils root
     * exceptions have the same class. A null stored value, as on the first failure, always counts
     * as different.
     */
    private boolean isSameException(Exception e1, Exception e2) {
        boolean isSame = false;
        
        if (e1 != null && e2 != null 
                && e1.getClass().equals(e2.getClass())) {

            Throwable root1 = ExceptionUtils.getRootException(e1);
            Throwable root2 = ExceptionUtils.getRootException(e2);
            if (root1.getClass().equals(root2.getClass())) {
                isSame = true;
            }
        }
        return isSame;
    }
}
