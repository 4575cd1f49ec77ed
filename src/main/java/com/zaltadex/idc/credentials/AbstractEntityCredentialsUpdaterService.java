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
        // Forget the hash, so the next retrieval applies the credentials again.
        credentialsHash = null;
    }

    @Override
    public void onCredentialsRetrieved(Credentials credentials) {
        LOGGER.trace("onCredentialsRetrieved(credentials=[{}])", credentials);

        // The hash is stored on every call, including null.
        Integer oldCredentialsHash = credentialsHash;
        Integer newCredentialsHash = credentials != null ? credentials.getUsernamePasswordHash() : null;
        credentialsHash = newCredentialsHash;

        // Entity credentials are updated whenever a non-null hash differs from the stored one.
        boolean credentialsChanged = newCredentialsHash != null
                && !newCredentialsHash.equals(oldCredentialsHash);
        if (credentialsChanged) {
            try {
                onCredentialsChanged(credentials);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

}
