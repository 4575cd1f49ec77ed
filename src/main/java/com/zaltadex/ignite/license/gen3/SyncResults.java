package com.zaltadex.ignite.license.gen3;

/**
 * Collects the failure of a licence sync reported on the syncing thread, so the caller can throw
 * it once the sync returns. It only carries the error; it decides nothing about licences.
 */
public class SyncResults {

    /**
     * Stays null unless setThrowable is called; a later call replaces any failure set earlier.
     */
    private Throwable throwable;

    /**
     * The failure reported during the sync; null when none was reported.
     */
    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
