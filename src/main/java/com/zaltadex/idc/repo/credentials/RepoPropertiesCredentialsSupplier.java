/*
 * Serves repository credentials straight from the repository properties on every call, with
 * nothing to wait for.
 */
package com.zaltadex.idc.repo.credentials;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.beans.factory.annotation.Autowired;

public class RepoPropertiesCredentialsSupplier implements RepoCredentialsSupplier {
    /**
     * A count of zero means await returns at once, since these credentials need no asynchronous
     * fetch. The lock below is only handed out through getQueryRepoLock and is never taken in this
     * class.
     */
    private final CountDownLatch credentialsSetLatch = new CountDownLatch(0);
    private final ReentrantLock queryRepoLock = new ReentrantLock();

    @Autowired
    private RepositoryProperties repositoryProperties;

    @Override
    public Credentials getCredentials() {
        return repositoryProperties.getPropertiesCredentials();
    }

    @Override
    public CountDownLatch getCredentialsSetLatch() {
        return credentialsSetLatch;
    }

    @Override
    public ReentrantLock getQueryRepoLock() {
        return queryRepoLock;
    }
}
