/*
 * Runs scheduled alert evaluation for the repository owner's repository, and also runs alerts on
 * demand as tests. processAlerts is the scheduled entry point. It returns early unless the monitor
 * state is STARTED and a repository can be loaded, then stores the passed Quartz scheduler and, if
 * the repository has alerting on, hands off to evaluateAlerts. That method walks each enabled
 * schedulable alert's database entries and keeps those that are due and not stale rule links, on
 * alerting-enabled and licensed databases. It builds a task for each and schedules it as a job
 * unless a job of the same name is running. Failures go to both the logger and the repository log
 * service.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.exceptions.AlertTestException;
import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.AlertTaskJob;
import com.zaltadex.iwc.core.AlertTaskFactory;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogLevel;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.services.alerts.AlertManagementService;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager {

    private static final String CLASS_NAME = AlertManager.class.getSimpleName();
    private static final Logger LOGGER = LoggerFactory.getLogger(AlertManager.class);

    private RepositoryManagementService repoService;
    private RepositoryLogService repoLogService;
    private AlertManagementService alertManagementService;
    private AlertTaskFactory alertTaskFactory;
    private Scheduler alertScheduler;

    public void setRepositoryManagementService(RepositoryManagementService repoService) {
        this.repoService = repoService;
    }

    public void setRepoLogService(RepositoryLogService repoLogService) {
        this.repoLogService = repoLogService;
    }

    public void setAlertManagementService(AlertManagementService alertManagementService) {
        this.alertManagementService = alertManagementService;
    }

    public void setAlertTaskFactory(AlertTaskFactory alertTaskFactory) {
        this.alertTaskFactory = alertTaskFactory;
    }

    public void setAlertScheduler(Scheduler alertScheduler) {
        this.alertScheduler = alertScheduler;
    }

    public void processAlerts(Scheduler scheduler) {

        if(IDCStateProviderService.getState() != IDCState.STARTED) {
            LOGGER.trace("Alerts not being processed as Repository Monitor status is not 'started' [currentState={}]", IDCStateProviderService.getState());
            return;
        }

        LOGGER.trace("processAlerts start");

        // This must come before evaluateAlerts, because scheduleAlertTaskJob and
        // findCurrentlyExecutingJob read this field rather than taking a parameter.
        setAlertScheduler(scheduler);

        Repository repo = getRepository();

        // getRepository turns any lookup exception into null, so a failed lookup and a missing
        // repository both end here with only a debug message.
        if (repo == null) {
            LOGGER.debug("Unable to process alerts because the Repository is not accessible.");
            return;
        }

        try {

            LOGGER.trace("processAlerts repo is {}", repo.getName());

            if (repo.isAlertingEnabled()) {
                evaluateAlerts(repo);
            }

        } catch (Exception e) {

            // Any exception from evaluation stops here instead of reaching the caller. It is
            // recorded at ERROR, with its stack trace, in the repository log as well as the
            // logger.
            String msg = "The Repository " + repo.getName() + " was unable to process alerts: " + e;
            LOGGER.error(msg, e);

            RepositoryLogEntry logEntry = new RepositoryLogEntry();
            logEntry.setMessage(msg);
            logEntry.setModule(CLASS_NAME);
            logEntry.setLevel(RepositoryLogLevel.ERROR);
            logEntry.setStackTrace(StringUtils.getStackTrace(e));

            repoLogService.addRepositoryLogEntry(logEntry);
        }
    }

    /**
     * Returns one result per database alert, in getDatabaseAlerts order, with each task run
     * synchronously through executeAsTest instead of the scheduler. Any exception is wrapped in an
     * AlertTestException with the alert name, so a failure on one database discards results
     * already built for earlier ones.
     */
    public AlertTestResult[] testAlert(ManagedAlert alert) throws AlertTestException {
        
        // Checked outside the try, so a null alert surfaces as IllegalArgumentException, not as
        // AlertTestException.
        if (alert == null) {
            throw new IllegalArgumentException("Alert cannot be null");
        }

        try {

            DatabaseAlert[] databaseAlerts = alert.getDatabaseAlerts();
            AlertTestResult[] res = new AlertTestResult[databaseAlerts.length];

            for (int i = 0; i < databaseAlerts.length; i++) {

                String alertValue = alert.getTemplate().getExecutableValue();

                AlertTask task = alertTaskFactory.createAlertTask(databaseAlerts[i], alertValue);
                task.executeAsTest();

                res[i] = new AlertTestResult(task);
            }

            return res;

        } catch (Exception e) {

            throw new AlertTestException(alert.getName(), e);
        }
    }

    /**
     * Exceptions from building or scheduling one database alert's task are logged, and the loop
     * moves on. Exceptions from the alert service or the filter propagate to processAlerts.
     */
    private void evaluateAlerts(Repository repository) {

        Alert[] alerts = alertManagementService.getSchedulableAlerts(repository);

        for (int i = 0; i < alerts.length; i++) {

            Alert a = alerts[i];

            if (!a.isEnabled()) {
                continue;
            }

            // Keeps a database alert only if it is due and its database has alerting enabled. A
            // rule-linked entry is also dropped when its status is STALE; other link types pass
            // whatever their status.
            Predicate<DatabaseAlert> filter = dA -> (
                    (isTimeToRunAlert(a, dA)) &&
                            ((dA.getLinkType() != AlertLinkType.RULE) || ((dA.getLinkType() == AlertLinkType.RULE) && (dA.getStatus() != AlertStatus.STALE)))
                            && (dA.getDatabase().isAlertingEnabled()));

            Stream<DatabaseAlert> stream = Arrays.stream(a.getDatabaseAlerts());

            stream.filter(filter).forEach(dA -> {

                        // Unlicensed databases are skipped with only a trace message, so they are
                        // neither scheduled nor written to the repository log.
                        if (!dA.getDatabase().getLicenseStatus().isLicensedForPerformance()) {

                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace("Alert [{}] is not being executed for database [{}] because this database is not licensed.", a.getName(), dA.getDatabaseName());
                            }

                        } else {

                            String alertValue = a.getTemplate().getExecutableValue();

                            try {

                                AlertTask task = alertTaskFactory.createAlertTask(dA, alertValue);

                                if (task.isAllowedToRun()) {

                                    scheduleAlertTaskJob(task);
                                }

                            } catch (Exception e) {

                                String msg = "Error initializing alert [" + a.getName() + "] for database [" + dA.getDatabase().getName() + "]: " + e;
                                LOGGER.error(msg, e);

                                RepositoryLogEntry logEntry = new RepositoryLogEntry();
                                logEntry.setMessage(msg);
                                logEntry.setModule(CLASS_NAME);
                                logEntry.setLevel(RepositoryLogLevel.ERROR);
                                logEntry.setStackTrace(StringUtils.getStackTrace(e));

                                repoLogService.addRepositoryLogEntry(logEntry);
                            }
                        }
                    }
            );
        }
    }

    /**
     * A job whose name matches a currently executing job is not scheduled again, so the same task
     * never overlaps itself. A SchedulerException is dropped after a debug message, so the task is
     * simply tried on a later processAlerts call.
     */
    private void scheduleAlertTaskJob(AlertTask task) {

        String name = AlertTaskJob.getJobName(task);

        try {

            JobExecutionContext jobContext = findCurrentlyExecutingJob(name);

            // Only schedule the job if it is not currently executing //
            if (jobContext == null) {

                AlertTaskJob.scheduleJob(alertScheduler, task);
            }

        } catch (SchedulerException e) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to schedule alert [{}] for database [{}].", task.getDatabaseAlert().getAlertName(), task.getDatabaseAlert().getDatabase().getName());
            }
        }
    }

    /**
     * Scans the running jobs in order, matching on the job key name only, not the group. Returns
     * the first match, or null when none matches.
     */
    private JobExecutionContext findCurrentlyExecutingJob(String name) throws SchedulerException {

        List<JobExecutionContext> jobs = alertScheduler.getCurrentlyExecutingJobs();

        for (int i = 0; i < jobs.size(); i++) {

            JobExecutionContext job = jobs.get(i);
            String jobName = job.getJobDetail().getKey().getName();

            if (name.equals(jobName)) {

                return job;
            }
        }

        return null;
    }

    /**
     * Due when the time since the last run, plus 10 seconds of slack, reaches the frequency.
     * Example: frequency 60000 ms and last run 52000 ms ago gives 62000 >= 60000, so it runs;
     * 45000 ms ago gives 55000, so it waits.
     */
    private boolean isTimeToRunAlert(Alert alert, DatabaseAlert dA) {

        long now = System.currentTimeMillis();
        return ((now - dA.getLastRun() + 10000) >= alert.getFrequencyInMillis()) ? true : false;
    }

    private Repository getRepository() {

        Repository repo = null;

        try {
            repo = repoService.getRepositoryForRepoOwner();
        } catch (Exception ee) {
        }

        return repo;
    }
}
