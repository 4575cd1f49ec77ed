package com.telletix.dpa.credentials.domain;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Credentials of the repository user. Readers may wait on the latch until credentials are first
 * set, and hold the lock while querying the repository so credentials do not change meanwhile.
 */
public interface RepoCredentialsSupplier extends CredentialsSupplier {

    CountDownLatch getCredentialsSetLatch();

    /**
     * A reentrant lock: the holding thread may lock again but must unlock as often as it locked.
     */
    ReentrantLock getQueryRepoLock();
}
