/*
 * Static per-thread slot for one SyncResults. set() clears and then stores, get() returns null
 * when nothing is set, and clear() removes the entry so a pooled thread does not see an earlier
 * task's value.
 */
package com.zaltadex.ignite.license.gen3;

public class ThreadLocalLicenseSync {

    private static final ThreadLocal<SyncResults> syncResults = new ThreadLocal<>();

    public static void set(SyncResults license) {
        clear();
        syncResults.set(license);
    }

    public static SyncResults get() {
        return syncResults.get();
    }

    public static void clear() {
        syncResults.remove();
    }
}
