/*
 * Builds a test trap for an SNMP contact and sends it through SnmpService to the host, port and
 * community taken from the contact. The outcome is turned into a NotificationSendResult.
 */
package com.telletix.dpa.notification.snmp.service;

import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.notification.service.model.NotificationSendResult;
import com.telletix.dpa.notification.snmp.SnmpService;
import com.telletix.dpa.notification.snmp.traps.TrapTarget;
import com.telletix.dpa.notification.snmp.traps.ZaltadexTrap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OID;

/**
 * Notifies SNMP contacts through the {@link SnmpService}.
 */
public class SnmpNotificationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnmpNotificationService.class);

    static final OID TEST_TRAP_OID = new OID("1.3.6.1.4.1.22980.2.2");
    /**
     * The first OID names the kind of trap; the second is the binding that carries the test text.
     */
    static final OID TEST_MESSAGE_OID = new OID("1.3.6.1.4.1.22980.1.11");

    @NotNull
    private final SnmpService snmpService;

    public SnmpNotificationService(@NotNull SnmpService snmpService) {
        this.snmpService = snmpService;
    }

    /**
     * Sends a test trap, with the contact's instructions, to the contact.
     */
    @NotNull
    public NotificationSendResult testService(@NotNull SnmpContact contact) {
        // The trap is built outside the try, so an exception while building it reaches the caller
        // instead of becoming an error result.
        TestTrap trap = new TestTrap(contact);
        try {
            snmpService.sendTrap(trap, new TrapTarget(contact));
            return NotificationSendResult.ok();
        } catch (Exception e) {
            LOGGER.warn("Could not send test trap to {}", contact, e);
            // Any exception from sending, such as an unknown host, becomes an error whose text
            // falls back to toString() when the exception has no message.
            return NotificationSendResult.error(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static final class TestTrap extends ZaltadexTrap {
        TestTrap(SnmpContact contact) {
            super(TEST_TRAP_OID);
            add(TEST_MESSAGE_OID, "This trap was sent from DPA as a test of the contact [" + contact.getName() + "].");
            add(INSTRUCTIONS_OID, contact.getInstructions());
        }

        @Override
        public String toString() {
            return "TestTrap";
        }
    }
}
