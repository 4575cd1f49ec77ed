/*
 * Checked exception whose fixed message tells the user the monitoring jobs could not be killed and
 * how to recover.
 */
package com.zaltadex.idc.wizard.exception;

public class LegacyJobsNotStoppedException extends Exception {
  private static final long serialVersionUID = -4083899527004875168L;

  public LegacyJobsNotStoppedException() {
    super(
        "Ignite monitoring jobs are still running and could not be killed. "
            + "Please kill manually or shutdown and restart the Repository database, "
            + "and then restart this wizard.");
  }
}
