/*
 * Checks two static helpers of the alert status DAO without any database. parseRecipients turns
 * stored contactee text into one recipient set per known alert status, and toValue turns a stored
 * string into the object that matches an alert result type.
 */
package com.telletix.dpa.alert.status.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.telletix.dpa.alert.domain.AlarmLevel;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AlertStatusDaoImplTest {

    @Test
    void recipientsAreReadByStatusFromTheStoredContactees() {
        // One line per status, as the alert processor writes CON_ALERT_HISTORY.CONTACTEES.
        Map<AlertStatus, Set<String>> recipients =
                AlertStatusDaoImpl.parseRecipients("HIGH: a@x.com,b@x.com,EMAIL|7\nNORMAL: c@x.com\nNOSUCH: d@x.com\n");

        // Each line gives one status. Its comma-separated entries become a set, and an entry such
        // as EMAIL|7 is kept as written. The NOSUCH line names no known status, so it is dropped
        // rather than causing a failure.
        assertEquals(Map.of(AlertStatus.HIGH, Set.of("a@x.com", "b@x.com", "EMAIL|7"), AlertStatus.NORMAL, Set.of("c@x.com")), recipients);
        // Null text gives an empty map, not null.
        assertEquals(Map.of(), AlertStatusDaoImpl.parseRecipients(null));
    }

    @Test
    void storedValuesAreReadAsTheAlertReturnType() {
        assertEquals(12.5, AlertStatusDaoImpl.toValue(AlertResultType.NUMBER, "12.5"));
        assertEquals(Boolean.TRUE, AlertStatusDaoImpl.toValue(AlertResultType.BOOLEAN, "true"));
        // Status and alarm level names match regardless of case, so both medium and Critical
        // resolve.
        assertEquals(AlertStatus.MEDIUM, AlertStatusDaoImpl.toValue(AlertResultType.STATUS, "medium"));
        assertEquals(AlarmLevel.CRITICAL, AlertStatusDaoImpl.toValue(AlertResultType.ALARMLEVEL, "Critical"));
        // Text that is not a number gives null rather than an exception.
        assertNull(AlertStatusDaoImpl.toValue(AlertResultType.NUMBER, "n/a"));
    }
}
