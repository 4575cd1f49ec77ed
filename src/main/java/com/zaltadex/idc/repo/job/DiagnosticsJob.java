package com.zaltadex.idc.repo.job;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.iwc.diagnostics.service.DiagnosticsService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Writes the diagnostic log.
 */
public class DiagnosticsJob extends AbstractJob {

    private DiagnosticsService diagnosticsService;

    /**
     * Sets the DiagnosticsService.
     * @param diagnosticsService the DiagnosticsService
     */
    public void setDiagnosticsService(DiagnosticsService diagnosticsService) {
        this.diagnosticsService = diagnosticsService;
    }

    /**
     * Write the diagnostic log.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // No exception handling here, so a failure propagates to the scheduler as a failed run.
        this.diagnosticsService.writeDiagnosticLog();
    }
}
