/*
 * Spring JobDetailFactoryBean that, when a job timeout is set, registers that timeout with the
 * DatabaseMonitor under the built job's name once the JobDetail exists.
 */
package com.zaltadex.idc.database.scheduling;

import com.zaltadex.idc.database.DatabaseMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.quartz.JobDetailFactoryBean;

public class DatabaseMonitorJobDetailBean extends JobDetailFactoryBean implements
        InitializingBean
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String DELETE_JOB_ON_PAUSE = "DJOP";

    private DatabaseMonitor databaseMonitor;
    private Integer jobTimeout;

    public DatabaseMonitor getDatabaseMonitor() {
			return databaseMonitor;
		}

		public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
			this.databaseMonitor = databaseMonitor;
		}
		
		public Integer getJobTimeout() {
        return jobTimeout;
    }

    public void setJobTimeout(Integer jobTimeout) {
        this.jobTimeout = jobTimeout;
    }


    @Override
    public void afterPropertiesSet()
    {
        // Must run first, because getObject() is only filled once the superclass has built the
        // JobDetail. With a timeout set, databaseMonitor has to be set too.
        super.afterPropertiesSet();
        if(this.getJobTimeout() != null)
        {
            this.databaseMonitor.registerJobTimeout(this.getObject().getKey().getName(), this.getJobTimeout());
        }
    }

}
