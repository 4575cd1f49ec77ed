package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.util.MowProvider;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Updates the blackout tables
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class UpdateBlackoutJob extends AbstractJob {

    private RepositoryDao repositoryDao;

    private DatabaseType databaseType;

    private MonitorBlackoutService blackoutService;

    /**
     * Mow Provider.
     */
    private MowProvider mowProvider;

    /**
     * Getter.
     *
     * @return the repositoryDao
     */
    public RepositoryDao getRepositoryDao() {
        return repositoryDao;
    }

    /**
     * Setter.
     *
     * @param repositoryDao the repositoryDao to set
     */
    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    /**
     * Getter.
     *
     * @return the databaseType
     */
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Setter.
     *
     * @param databaseType the databaseType to set
     */
    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Sets the blackout service.
     *
     * @param blackoutService THe service
     */
    public void setMonitorBlackoutService(MonitorBlackoutService blackoutService) {
        this.blackoutService = blackoutService;
    }

    /**
     * Setter for the Mow Provider.
     *
     * @param mowProvider The Mow Provider
     */
    public void setMowProvider(MowProvider mowProvider) {
        this.mowProvider = mowProvider;
    }

    /**
     * Update the blackout table.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Overlapping runs are disallowed, so the minute-of-week update and the flag refresh below
        // never interleave with another run.
        long id = TimingService.getStartTime();

        // update current minute of week
        mowProvider.setMinuteOfWeek();

        // update the blackout flags
        this.blackoutService.updateBlackoutFlags();

        // Timing is skipped if either step throws, since there is no try block here.
        TimingService.end(TimingEvent.UPDATE_BLACKOUT, id);
    }
}
