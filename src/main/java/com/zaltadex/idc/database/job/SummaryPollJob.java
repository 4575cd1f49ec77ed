package com.zaltadex.idc.database.job;

import com.zaltadex.idc.database.service.SummaryPollService;

import java.util.concurrent.locks.Lock;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * This class executes SummaryPollService.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SummaryPollJob extends AbstractJob {
    /**
     * This service does all the work.
     */
    protected SummaryPollService summaryPollService;
    
    /**
     * A lock that ensures that only one SummaryPollJob runs at a time.
     */
    private Lock summaryPollLock;
    
    /***********************************
     * Simple getters and setters
     ***********************************/
    public SummaryPollService getSummaryPollService() {
        return summaryPollService;
    }

    public void setSummaryPollService(SummaryPollService summaryPollService) {
        this.summaryPollService = summaryPollService;
    }

    public Lock getSummaryPollLock() {
        return summaryPollLock;
    }

    public void setSummaryPollLock(Lock summaryPollLock) {
        this.summaryPollLock = summaryPollLock;
    }
    
    /***********************************
     * Additional methods
     ***********************************/
    
    /*
     * (non-Javadoc)
     * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
     */
    @Override
    public void execute(JobExecutionContext context) 
            throws JobExecutionException {
        
        // If the lock is already held, then do nothing!
        if (getSummaryPollLock().tryLock()) {
            try {
                getSummaryPollService().doSP();
            } catch (Exception e) {
                // Wrapped so the job listener sees the failure; the lock is still released in
                // finally.
                throw new JobExecutionException("SummaryPollJob failed", e);
            } finally {
                getSummaryPollLock().unlock();
            }
        }
    }
}
