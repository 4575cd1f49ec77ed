/*
 * Quartz job that passes each firing's scheduler to AlertManager.processAlerts. setAlertManager
 * must be called before the job runs, or execute throws NullPointerException.
 */
package com.zaltadex.iwc.alerts;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class AlertJob implements Job {

    private AlertManager alertManager;

    public void setAlertManager(final AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
        alertManager.processAlerts( context.getScheduler());
    }
}
