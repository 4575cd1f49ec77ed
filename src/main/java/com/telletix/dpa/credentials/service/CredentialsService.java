package com.telletix.dpa.credentials.service;

import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.NotNull;

/*
    Credentials management in DPA is settled in these layers:

    - CredentialsService: exposes credentials management to the rest of DPA
    - CredentialsRequestService: an extra layer used with CyberArk, to allow storage of CyberArk queries apart from credential secrets
    - CredentialsDao: accesses credential secrets stored in DPA
    - RemoteCredentialsManager: accesses credentials from external provider (CyberArk)
 */
public interface CredentialsService {

    /**
     * Credentials of the entity with the given id.
     */
    Credentials getCredentials(long entityId);

    /**
     * Credentials found by a provider-specific query (CyberArk only).
     */
    Credentials getCredentials(@NotNull String query);

    /**
     * In the DAO layer an unknown entity id fails with CredentialsException; no row is created.
     */
    void setCredentials(long entityId, @NotNull Credentials credentials);

    /**
     * In the DAO layer the entity row stays and only its username and password are blanked.
     */
    void removeCredentials(long entityId);
}
