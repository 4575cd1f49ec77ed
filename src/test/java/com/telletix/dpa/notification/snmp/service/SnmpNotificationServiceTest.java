/*
 * Sends a test trap for an SNMP contact to a receiver on the loopback interface and checks what
 * arrives. A receiving Snmp session listens on a port the system assigns and queues every request
 * it gets. The test builds a contact aimed at that port, calls testService, then waits for one
 * queued event and checks its community, PDU type, trap OID and instructions variable.
 */
package com.telletix.dpa.notification.snmp.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.notification.service.model.NotificationSendResultType;
import com.telletix.dpa.notification.snmp.SnmpService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SnmpNotificationServiceTest {

    @Test
    void testTrapReachesTheReceiverWithCommunityAndInstructions() throws Exception {
        // The responder registered below fills this queue from the transport's listener thread, so
        // the test thread can wait for the trap with a timed poll instead of a fixed sleep.
        BlockingQueue<CommandResponderEvent<?>> traps = new LinkedBlockingQueue<>();
        // Port 0 lets the operating system pick a free port, so runs don't collide on a fixed one.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        try (Snmp receiver = new Snmp(transport)) {
            receiver.addCommandResponder(traps::add);
            receiver.listen();
            // The contact must target this real port, not the 0 given when the mapping was
            // created.
            int port = transport.getListenAddress().getPort();
            // The contact's "secret" community and "Call the DBA" text are what the assertions
            // below expect to find in the received trap.
            SnmpContact contact = new SnmpContact(7, "NOC", ContactStatus.ACTIVE, null, "127.0.0.1", port, "secret", "Call the DBA");

            var result = new SnmpNotificationService(new SnmpService()).testService(contact);

            assertEquals(NotificationSendResultType.OK, result.getSendResultType());
            // Waits at most five seconds; a null here means no trap came and fails at
            // assertNotNull instead of hanging.
            CommandResponderEvent<?> event = traps.poll(5, TimeUnit.SECONDS);
            assertNotNull(event);
            // For a community-based message snmp4j reports the community as the event's security
            // name, so this checks the contact's community was used.
            assertEquals("secret", new String(event.getSecurityName()));
            PDU pdu = event.getPDU();
            assertEquals(PDU.TRAP, pdu.getType());
            assertEquals(new OID("1.3.6.1.4.1.22980.2.2"), pdu.getVariable(SnmpConstants.snmpTrapOID));
            assertEquals("Call the DBA", pdu.getVariable(new OID("1.3.6.1.4.1.22980.1.4")).toString());
        }
    }
}
