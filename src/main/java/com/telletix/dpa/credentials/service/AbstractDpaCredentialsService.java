package com.telletix.dpa.credentials.service;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for services that keep credentials in DPA's own store. It adds audit helpers that compare
 * old credentials with new ones.
 */
public abstract class AbstractDpaCredentialsService implements CredentialsService {

    @Autowired
    private AuditService auditService;

    /**
     * Lookup by free-form query is only meaningful for CyberArk. Here callers must use the
     * id-based getCredentials instead.
     */
    @Override
    public Credentials getCredentials(@NotNull String query) {
        throw new UnsupportedOperationException("credentials query is not supported with DPA credentials service.");
    }

    /**
     * Any exception, including "not found", becomes null. A first-time set therefore produces no
     * audit entry and never fails on the lookup.
     */
    protected Credentials getCredentialsForAuditing(long entityId) {
        try {
            return getCredentials(entityId);
        }
        catch (Exception e) {
            return null; // no credentials found meaning we don't need any audit for credentials change as we know they weren't there before the change
        }
    }

    /**
     * Old credentials of null mean nothing was stored before, so nothing is audited.
     * newCredentials must be non-null whenever oldCredentials is present.
     */
    protected void auditChange(AuditActivityType auditActivityType, long entityId, Credentials oldCredentials, Credentials newCredentials) {
        if (oldCredentials == null) { // no old credentials found meaning we don't need any audit for credentials change as we know they weren't there before the change
            return;
        }

        auditService.auditFieldChange(
            auditActivityType, entityId,
            "Username",
            oldCredentials::getUsername, newCredentials::getUsername);

        // The password goes through the secret-field audit so that its value is handled apart from
        // the plain username audit.
        auditService.auditSecretFieldChange(
            auditActivityType, entityId,
            "Password",
            oldCredentials::getStringPassword, newCredentials::getStringPassword);
    }
}
