package com.telletix.dpa.credentials.dao;

import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.NotNull;

/**
 * Accesses credential secrets stored in DPA's repository, keyed by entity id.
 */
public interface CredentialsDao
{
    Credentials getCredentials( long entityId );

    void setCredentials( long entityId, @NotNull Credentials credentials );

    /**
     * The entity row may stay; the shown DAO only blanks username and password.
     */
    void removeCredentials( long entityId );
}
