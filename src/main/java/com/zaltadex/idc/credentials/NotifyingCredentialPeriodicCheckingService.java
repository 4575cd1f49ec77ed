/*
 * Adapts the generic periodic checking base class to credentials with listener notification. The
 * base class's triggerAsyncJob, reached through run, drives each check. This class supplies
 * runRequest, which picks the thread through the injected runner, and fetch, which obtains the
 * credentials through the injected supplier. Results come back through onRetrieved and failures
 * through onRetrieveFail. Each listener call is wrapped in invokeSafely, and the two listener
 * lists are kept separately even when one object plays both roles.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.periodiccheck.AbstractPeriodicCheckingService;
import com.telletix.dpa.credentials.domain.Credentials;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyingCredentialPeriodicCheckingService extends AbstractPeriodicCheckingService<Credentials> implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotifyingCredentialPeriodicCheckingService.class);

    private final List<? extends CredentialsRetrievedListener> credentialsRetrievedListenerList;
    private final List<? extends CredentialsRetrieveFailedListener> credentialsRetrieveFailedListenerList;
    private final Supplier<Credentials> credentialsFetcher;
    private final Consumer<Runnable> requestsRunner;

    /**
     * Convenience form for listeners that handle both events: the same list serves as both the
     * retrieved and the failed list.
     */
    public <L extends CredentialsRetrievedListener & CredentialsRetrieveFailedListener> NotifyingCredentialPeriodicCheckingService(Supplier<Credentials> credentialsFetcher, Consumer<Runnable> requestsRunner,
                                                                                                                                 List<? extends L> credentialEventListenerList) {
        this(credentialsFetcher, requestsRunner, credentialEventListenerList, credentialEventListenerList);
    }

    @SafeVarargs
    public <L extends CredentialsRetrievedListener & CredentialsRetrieveFailedListener> NotifyingCredentialPeriodicCheckingService(Supplier<Credentials> credentialsFetcher, Consumer<Runnable> requestsRunner, L... credentialsEventListeners) {
        this(credentialsFetcher, requestsRunner, Arrays.asList(credentialsEventListeners));
    }

    /**
     * The lists are stored as given, not copied, so later changes to a caller's mutable list are
     * visible here.
     */
    public NotifyingCredentialPeriodicCheckingService(Supplier<Credentials> credentialsFetcher,
                                                      Consumer<Runnable> requestsRunner,
                                                      List<? extends CredentialsRetrievedListener> credentialsRetrievedListenerList,
                                                      List<? extends CredentialsRetrieveFailedListener> credentialsRetrieveFailedListenerList) {
        this.requestsRunner = requestsRunner;
        this.credentialsRetrievedListenerList = credentialsRetrievedListenerList;
        this.credentialsRetrieveFailedListenerList = credentialsRetrieveFailedListenerList;
        this.credentialsFetcher = credentialsFetcher;
    }

    @Override
    public void run() {
        triggerAsyncJob();
    }

    protected void runRequest(Runnable runnable) {
        requestsRunner.accept(runnable);
    }

    @Override
    protected Credentials fetch() {
        return credentialsFetcher.get();
    }

    /**
     * Error logged when fetching credentials fails.
     */
    protected void logFetchError(Exception e) {
        LOGGER.error("Cannot fetch credentials from CyberArk", e);
    }

    @Override
    protected void onRetrieved(Credentials credentials) {
        LOGGER.trace("onRetrieved() {}", Thread.currentThread());
        // Each listener is called through invokeSafely, in list order, with the same Credentials
        // instance.
        credentialsRetrievedListenerList.forEach(credentialsRetrievedListener -> invokeSafely(() -> credentialsRetrievedListener.onCredentialsRetrieved(credentials)));
    }

    protected void onRetrieveFail(Duration lastSuccessRequestDiff) {
        LOGGER.trace("doBlockingFetchFailedProcessing({}) {}", lastSuccessRequestDiff, Thread.currentThread());
        // lastSuccessRequestDiff is nullable as supplied by the base class, and listeners receive it
        // unchanged.
        credentialsRetrieveFailedListenerList.forEach(credentialsRetrieveFailedListener -> invokeSafely(() -> credentialsRetrieveFailedListener.onCredentialsRequestFail(lastSuccessRequestDiff)));
    }
}
