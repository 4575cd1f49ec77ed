package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.domain.Credentials;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractEntityCredentialsUpdaterService implements CredentialsRetrieveFailedListener, CredentialsRetrievedListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEntityCredentialsUpdaterService.class);

    private final Duration clearCredentialsDuration;
    private Integer credentialsHash;

    protected AbstractEntityCredentialsUpdaterService(Duration clearCredentialsDuration) {
        this.clearCredentialsDuration = clearCredentialsDuration;
    }

    /**
     * A null username and password is passed when credentials are voided.
     */
    protected abstract void setEntityCredentials(String username, String password);


    protected void onCredentialsChanged(Credentials newCredentials) {
        LOGGER.trace("onCredentialsChanged(credentials=[{}])", newCredentials);
        setEntityCredentials(newCredentials.getUsername(), newCredentials.getStringPassword());
    }

    @Override
    public void onCredentialsRequestFail(@Nullable Duration lastSuccessRequestDiff) {
        // Notify only if there has never been a success request or if the clearCredentialsDuration time has been exceeded
        if (lastSuccessRequestDiff == null || clearCredentialsDuration.minus(lastSuccessRequestDiff).isNegative()) {
            onCredentialsRequestsFailingTimeout(lastSuccessRequestDiff);
        }
    }

    protected void onCredentialsRequestsFailingTimeout(@Nullable Duration lastSuccessRequestDiff) {
        LOGGER.warn("Last successful credentials request was {} ago. Voiding!", lastSuccessRequestDiff);
        setEntityCredentials(null, null);
    }

    @Override
    public void onCredentialsRetrieved(Credentials credentials) {
        LOGGER.trace("onCredentialsRetrieved(credentials=[{}])", credentials);

        // The hash is stored on every call, including null, so a null result makes the next
        // non-null hash count as unchanged.
        Integer oldCredentialsHash = credentialsHash;
        Integer newCredentialsHash = credentials != null ? credentials.getUsernamePasswordHash() : null;
        credentialsHash = newCredentialsHash;

        // The first retrieval only records the hash; entity credentials are updated only when a
        // known hash changes.
        boolean credentialsChanged = oldCredentialsHash != null && newCredentialsHash != null
                && !oldCredentialsHash.equals(newCredentialsHash);
        if (credentialsChanged) {
            try {
                onCredentialsChanged(credentials);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

}
