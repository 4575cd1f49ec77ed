package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * Updates the Ignite Heartbeat table every interval.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class HeartBeatJob extends AbstractJob {

    private RepositoryDao repositoryDao;
    private DatabaseType repositoryDatabaseType;

    private IgniteParameterService parameterService;

    /**
     * Sets a RepositoryDao.
     *
     * @param repositoryDao the repositoryDao
     */
    public void setRepositoryDao(RepositoryDao repositoryDao) {
        this.repositoryDao = repositoryDao;
    }

    /**
     * Sets the repositoryDatabaseType attribute.
     *
     * @param repositoryDatabaseType the repositoryDatabaseType
     */
    public void setRepositoryDatabaseType(DatabaseType repositoryDatabaseType) {
        this.repositoryDatabaseType = repositoryDatabaseType;
    }

    /**
     * Sets the parameterService attribute.
     *
     * @param parameterService the service
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Update the Ignite Heartbeat table to indicate the Agent Server is up.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The timing start is taken before the query so the recorded duration includes the
        // repository round trip.
        long id = TimingService.getStartTime();

        try {
            // The timestamp comes from the repository clock in GMT, not the local clock, so the
            // heartbeat compares consistently with other repository times.
            long repoTimeStamp = this.repositoryDao.getRepositoryTimeInGMT(this.repositoryDatabaseType);
            this.parameterService.updateRepositoryParameterValue(Parameter.PI_HEARTBEAT,
                    new ParameterValue(repoTimeStamp));
            // Timing is only ended on success, so failed heartbeats are never recorded as timed
            // events.
            TimingService.end(TimingEvent.HEART_BEAT, id);
        } catch (Exception ex) {
            // prevent this from failing if we catch an exception
            logger.warn("Error setting Ignite Heartbeat", ex);
        }
    }
}
