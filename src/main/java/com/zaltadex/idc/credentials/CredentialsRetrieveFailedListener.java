package com.zaltadex.idc.credentials;

import java.time.Duration;

import org.jetbrains.annotations.Nullable;

/**
 * Notified each time a credentials request fails.
 */
public interface CredentialsRetrieveFailedListener {

    /**
     * Invoked when credentials request fails.
     *
     * @param lastSuccessRequestDiff duration from last successful credentials request.
     *                               In case there was no successful credentials request yet, it is null.
     */
    void onCredentialsRequestFail(@Nullable Duration lastSuccessRequestDiff);

}
