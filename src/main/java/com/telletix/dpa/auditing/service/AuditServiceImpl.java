/*
 * Turns audit requests into AuditEvent rows and hands them to the DAO, logging rather than
 * throwing any failure. The field-change methods read both value suppliers, skip the event when
 * the values match, mask secret values, and build the event with the current user. They then go
 * through auditEvent and auditEvents to the DAO, so every write shares the same null, empty and
 * error handling.
 */
package com.telletix.dpa.auditing.service;

import com.telletix.dpa.auditing.dao.AuditEventDao;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes audit events through the audit DAO. Failures are logged, never thrown, so an audit
 * problem cannot undo or break the change it records.
 */
public class AuditServiceImpl implements AuditService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditServiceImpl.class);

    /**
     * Written in place of a secret old or new value that is present, so the log shows that the
     * field changed but not its content.
     */
    static final String SECRET_CHANGED = "********";

    /**
     * Must be set before any audit call; auditEvents uses it without a null check, though a
     * resulting exception is caught and logged.
     */
    private AuditEventDao auditEventDao;

    public void setAuditEventDao(AuditEventDao auditEventDao) {
        this.auditEventDao = auditEventDao;
    }

    @Override
    public void auditEvent(AuditEvent auditEvent) {
        if (auditEvent == null) {
            return;
        }
        auditEvents(Collections.singletonList(auditEvent));
    }

    @Override
    public void auditEvents(List<AuditEvent> auditEvents) {
        // A null or empty list reaches no DAO call, so no empty batch is sent.
        if (auditEvents == null || auditEvents.isEmpty()) {
            return;
        }
        try {
            auditEventDao.insertEvents(auditEvents);
            LOGGER.debug("Audited {}", auditEvents);
        }
        catch (Exception e) {
            // Every exception from the insert is swallowed here, so the events of a failed batch
            // are lost rather than retried.
            LOGGER.error("Failed to record audit events {}", auditEvents, e);
        }
    }

    @Override
    public void auditFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                 Supplier<?> oldValue, Supplier<?> newValue) {
        // Without an explicit address the builder keeps the remote address of the request being
        // served, or none for automation events.
        auditChange(activityType, entityId, fieldName, oldValue, newValue, false, null, false);
    }

    @Override
    public void auditFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                 Supplier<?> oldValue, Supplier<?> newValue, String ipAddress) {
        // Here the given address replaces the request's, even when it is null.
        auditChange(activityType, entityId, fieldName, oldValue, newValue, false, ipAddress, true);
    }

    @Override
    public void auditSecretFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                       Supplier<?> oldValue, Supplier<?> newValue) {
        auditChange(activityType, entityId, fieldName, oldValue, newValue, true, null, false);
    }

    @Override
    public void auditSecretFieldChange(AuditActivityType activityType, Long entityId, String fieldName,
                                       Supplier<?> oldValue, Supplier<?> newValue, String ipAddress) {
        auditChange(activityType, entityId, fieldName, oldValue, newValue, true, ipAddress, true);
    }

    /**
     * Empty and null values count as equal. The suppliers are read here, so a supplier that throws
     * only loses this one audit entry.
     */
    private void auditChange(AuditActivityType activityType, Long entityId, String fieldName,
                             Supplier<?> oldValueSupplier, Supplier<?> newValueSupplier,
                             boolean secret, String ipAddress, boolean useIpAddress) {
        AuditEvent event;
        try {
            String oldValue = toValue(oldValueSupplier);
            String newValue = toValue(newValueSupplier);
            // Compares after normalising, so old "" and new null count as unchanged and no event
            // is written.
            if (Objects.equals(oldValue, newValue)) {
                return;
            }

            // For secrets only presence is kept: old null and new "pw" are recorded as null and
            // "********".
            AuditEvent.Builder builder = AuditEvent.builder(activityType)
                .setDescription(fieldName)
                .setPreviousValue(secret ? (oldValue != null ? SECRET_CHANGED : null) : oldValue)
                .setNewValue(secret ? (newValue != null ? SECRET_CHANGED : null) : newValue);
            if (entityId != null) {
                builder.setEntityId(entityId);
            }
            // Only the overloads taking an ipAddress set this flag; the others leave the builder's
            // own address untouched.
            if (useIpAddress) {
                builder.setIpAddress(ipAddress);
            }
            event = builder.build();
        }
        catch (Exception e) {
            // Covers failures in the suppliers and the builder; the DAO write below has its own
            // handling in auditEvents.
            LOGGER.error("Failed to audit change of field '{}' for {} (entity id {})", fieldName, activityType, entityId, e);
            return;
        }
        auditEvent(event);
    }

    private static String toValue(Supplier<?> supplier) {
        // A null supplier is treated as a null value.
        Object value = supplier != null ? supplier.get() : null;
        if (value == null) {
            return null;
        }
        // A char[] is read as its characters, not its array identity, and an empty result becomes
        // null.
        String string = value instanceof char[] ? String.valueOf((char[]) value) : String.valueOf(value);
        return string.isEmpty() ? null : string;
    }
}
