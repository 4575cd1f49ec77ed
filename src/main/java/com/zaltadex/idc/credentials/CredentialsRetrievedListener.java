package com.zaltadex.idc.credentials;

import com.telletix.dpa.credentials.domain.Credentials;

/**
 * Notified with each credentials result.
 */
public interface CredentialsRetrievedListener {
    /** Invoked when credentials are received. */
    void onCredentialsRetrieved(Credentials credentials);
}
