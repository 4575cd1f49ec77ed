/*
 * Verifies that the monitored-database credentials service writes an audit event only when stored
 * credentials change, and that passwords are masked in those events. Setup wires a real audit
 * service whose event DAO appends to a local list, plus an in-memory credentials DAO backed by a
 * map. Both are injected into private fields by reflection, because the service is built with its
 * no-argument constructor. The test then calls setCredentials three times on one entity and reads
 * the events that pile up.
 */
package com.telletix.dpa.credentials.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditServiceImpl;
import com.telletix.dpa.credentials.dao.CredentialsDao;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MonitoredDatabaseDpaCredentialsServiceImplTest {

    /**
     * Receives every batch of events the audit service hands to its DAO.
     */
    private final List<AuditEvent> auditEvents = new ArrayList<>();
    /**
     * Credentials per entity id. The DAO below throws CredentialsException for an id with nothing
     * stored.
     */
    private final Map<Long, Credentials> stored = new HashMap<>();
    private final MonitoredDatabaseDpaCredentialsServiceImpl service = new MonitoredDatabaseDpaCredentialsServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        AuditServiceImpl auditService = new AuditServiceImpl();
        // auditEvents::addAll fits the event DAO's single method, so each batch lands in the list.
        auditService.setAuditEventDao(auditEvents::addAll);
        CredentialsDao dao = new CredentialsDao() {
            public Credentials getCredentials(long entityId) {
                Credentials credentials = stored.get(entityId);
                if (credentials == null) {
                    throw new CredentialsException("No credentials for " + entityId);
                }
                return credentials;
            }

            public void setCredentials(long entityId, Credentials credentials) {
                stored.put(entityId, credentials);
            }

            public void removeCredentials(long entityId) {
                stored.remove(entityId);
            }
        };
        // The auditService field is declared on the abstract base class, and getDeclaredField does
        // not search superclasses, so that lookup must name the base class.
        inject(MonitoredDatabaseDpaCredentialsServiceImpl.class, "monitoredDatabaseDpaCredentialsDao", dao);
        inject(AbstractDpaCredentialsService.class, "auditService", auditService);
    }

    /**
     * Sets a private field on the shared service instance. It throws NoSuchFieldException if the
     * name or the declaring class is wrong.
     */
    private void inject(Class<?> type, String fieldName, Object value) throws Exception {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(service, value);
    }

    @Test
    void changesOfStoredCredentialsAreAuditedWithoutThePassword() {
        service.setCredentials(5, new CredentialsImpl("mon", "secret1"));
        // The first save for entity 5 has no earlier credentials to compare against, so nothing is
        // audited.
        assertTrue(auditEvents.isEmpty());

        service.setCredentials(5, new CredentialsImpl("mon", "secret2"));
        // Changing only the password adds exactly one DATABASE_CHANGED event. Both its values are
        // masked as eight asterisks, so the secret never reaches the audit trail.
        assertEquals(1, auditEvents.size());
        AuditEvent passwordChange = auditEvents.get(0);
        assertEquals(AuditActivityType.DATABASE_CHANGED, passwordChange.getActivityType());
        assertEquals(5L, passwordChange.getEntityId());
        assertEquals("Password", passwordChange.getDescription());
        assertEquals("********", passwordChange.getPreviousValue());
        assertEquals("********", passwordChange.getNewValue());

        service.setCredentials(5, new CredentialsImpl("mon2", "secret2"));
        // Changing only the username adds one event with the plain old and new names. The password
        // is unchanged, so it adds no event.
        assertEquals(2, auditEvents.size());
        AuditEvent userChange = auditEvents.get(1);
        assertEquals("Username", userChange.getDescription());
        assertEquals("mon", userChange.getPreviousValue());
        assertEquals("mon2", userChange.getNewValue());
        // In this setup the event carries no user name.
        assertNull(userChange.getUserName());
        // The stored credentials are the most recent ones passed in.
        assertEquals("secret2", service.getCredentials(5).getStringPassword());
    }
}
