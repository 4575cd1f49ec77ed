package com.telletix.dpa.auditing.service;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;

import java.util.List;
import java.util.function.Supplier;

/**
 * Records audit events in the repository. Recording never fails the audited operation.
 */
public interface AuditService {

    /**
     * A null event is ignored.
     */
    void auditEvent(AuditEvent auditEvent);

    /**
     * A null or empty list records nothing.
     */
    void auditEvents(List<AuditEvent> auditEvents);

    /**
     * Records an event for the field when the new value differs from the old one, with both
     * values. The remote address is the one of the request being served.
     */
    void auditFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                          Supplier<?> oldValue, Supplier<?> newValue);

    /**
     * Records the given address instead of the request's one, even when it is null.
     */
    void auditFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                          Supplier<?> oldValue, Supplier<?> newValue, String ipAddress);

    /**
     * As auditFieldChange, but the values themselves are not recorded, only that the field
     * changed.
     */
    void auditSecretFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                Supplier<?> oldValue, Supplier<?> newValue);

    /**
     * As auditFieldChange with an address: the given address is recorded even when null.
     */
    void auditSecretFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                Supplier<?> oldValue, Supplier<?> newValue, String ipAddress);
}
