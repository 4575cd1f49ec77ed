/*
 * Holds the repository credentials obtained through CyberArk and applies them to the c3p0 pool.
 * Each base-class callback goes through handleCredentialsUpdate, which stores, keeps or clears the
 * credentials under queryRepoLock and then releases credentialsSetLatch, so waiting readers
 * proceed after the first outcome of any kind.
 */
package com.zaltadex.idc.repo.credentials;

import com.zaltadex.idc.credentials.AbstractEntityCredentialsUpdaterService;
import com.zaltadex.idc.repo.datasource.C3P0DelegatingRepositoryDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RepoCyberarkCredentialsSupplier extends AbstractEntityCredentialsUpdaterService implements RepoCredentialsSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepoCyberarkCredentialsSupplier.class);
    /**
     * This sentinel is compared by identity, so only this instance clears the stored credentials;
     * any other CredentialsImpl with null fields would be stored as given.
     */
    private static final Credentials CLEAR_CREDENTIALS = new CredentialsImpl(null, (char[]) null);

    @Autowired
    private C3P0DelegatingRepositoryDataSource c3P0DelegatingRepositoryDataSource;

    /**
     * Starts at one, so awaiting threads block until the first update; later countDown calls on a
     * zero latch do nothing.
     */
    private final CountDownLatch credentialsSetLatch = new CountDownLatch(1);
    private final ReentrantLock queryRepoLock = new ReentrantLock();
    private Credentials credentials;

    public RepoCyberarkCredentialsSupplier(Duration duration) {
        super(duration);
    }

    /**
     * A null argument keeps the current credentials (the failure path), CLEAR_CREDENTIALS sets
     * them to null, and anything else replaces them. The base-class handler then runs while the
     * lock is still held, so code holding getQueryRepoLock never overlaps either step.
     */
    private void handleCredentialsUpdate(@Nullable Credentials credentials, Runnable runnable) {
        try {
            queryRepoLock.lock();
            try {
                if (credentials != null) {
                    this.credentials = credentials != CLEAR_CREDENTIALS ? credentials : null;
                }
                runnable.run();
            } finally {
                queryRepoLock.unlock();
            }
        } finally {
            // Placed in a finally block so the latch is released even when the handler throws;
            // otherwise waiters would block indefinitely.
            credentialsSetLatch.countDown();
        }
    }

    @Override
    public void onCredentialsRetrieved(Credentials credentials) {
        handleCredentialsUpdate(credentials, () -> super.onCredentialsRetrieved(credentials));
    }

    @Override
    public void onCredentialsRequestFail(Duration failedCredentialsRequestTime) {
        handleCredentialsUpdate(null, () -> super.onCredentialsRequestFail(failedCredentialsRequestTime));
    }

    @Override
    protected void onCredentialsRequestsFailingTimeout(Duration timeSinceLastSuccessfulCredentialsRetrieval) {
        handleCredentialsUpdate(CLEAR_CREDENTIALS, () -> super.onCredentialsRequestsFailingTimeout(timeSinceLastSuccessfulCredentialsRetrieval));
    }

    @Override
    protected void setEntityCredentials(String username, String newPassword) {
        LOGGER.trace("setEntityCredentials(username=[{}])", username);

        // Does nothing until the delegating data source has a target. In c3p0,
        // resetPoolManager(true) also closes connections that are currently checked out, not only
        // idle ones.
        if (c3P0DelegatingRepositoryDataSource.isDataSourceSet()) {
            ComboPooledDataSource targetDataSource = c3P0DelegatingRepositoryDataSource.getTargetDataSource();
            targetDataSource.setUser(username);
            targetDataSource.setPassword(newPassword);
            // reset the pool so that new connections use the updated credentials
            targetDataSource.resetPoolManager(true);
        }
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public ReentrantLock getQueryRepoLock() {
        return queryRepoLock;
    }

    @Override
    public CountDownLatch getCredentialsSetLatch() {
        return credentialsSetLatch;
    }
}
