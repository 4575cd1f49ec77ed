/*
 * Quartz job that asks the injected license manager to check license expirations, but only once
 * the manager reports itself initialized. Any exception from the check is logged through the
 * inherited logger and swallowed, so the scheduler sees a normal completion. Quartz runs no two
 * instances of this job at once.
 */
package com.zaltadex.ignite.license.quartz;

import com.zaltadex.idc.database.job.AbstractJob;
import com.zaltadex.ignite.license.LicenseManagerDpa;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class LicenseExpirationJob extends AbstractJob
{
    private LicenseManagerDpa licenseManagerDpa;

    /**
     * Must be called before the first run, because execute dereferences this field without a null
     * check.
     */
    public void setLicenseManagerDpa(LicenseManagerDpa licenseManagerDpa)
    {
        this.licenseManagerDpa = licenseManagerDpa;
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException
    {
        // A run before initialization simply returns, and the next scheduled run tries again.
        if (licenseManagerDpa.isInitialized())
        {
            try
            {
                licenseManagerDpa.checkLicenseExpirations();
            }
            catch (Exception ex)
            {
                logger.error("Error running {}", this.getClass().getSimpleName(), ex);
            }
        }
    }
}
