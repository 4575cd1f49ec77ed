package com.telletix.dpa.auditing.dao;

import com.telletix.dpa.auditing.domain.AuditEvent;

import java.util.List;

/**
 * Stores audit events in the repository.
 */
public interface AuditEventDao
{
    /**
     * Writes one row per event of the list.
     */
    void insertEvents( List<AuditEvent> events );
}
