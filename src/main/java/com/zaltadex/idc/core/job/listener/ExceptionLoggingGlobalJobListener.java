/*
 * Quartz job listener that logs each failed job execution at error level, giving the job's full
 * name, the root cause's message and the original exception; runs that complete without an
 * exception are ignored.
 */
package com.zaltadex.idc.core.job.listener;

import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.utils.QuartzUtils;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.listeners.JobListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionLoggingGlobalJobListener extends JobListenerSupport implements JobListener {
	
  private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionLoggingGlobalJobListener.class);
	private String name = "job-exception-logger";

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void jobWasExecuted(JobExecutionContext entity, JobExecutionException jobException) {
		if (jobException != null) {
			try {
				Throwable rootCause = Utils.getRootCause(jobException);
				logError(entity, rootCause, jobException);
			} catch (RuntimeException e) {
				LOGGER.debug(e.getMessage(), e);
			}
		}
	}

	private void logError(JobExecutionContext entity, Throwable rootCause, Throwable original) {
		String fullJobName = QuartzUtils.getFullName(entity.getJobDetail());
		// Two placeholders take the name and message; SLF4J treats the trailing Throwable as the
		// exception to log with its stack trace.
		LOGGER.error("Execution of job [{}] failed due to [{}]", new Object[] {fullJobName, rootCause.getMessage(), original});
	}
	
}
