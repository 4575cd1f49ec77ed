package com.telletix.dpa.notification.snmp;

import com.telletix.dpa.notification.snmp.traps.TrapTarget;
import com.telletix.dpa.notification.snmp.traps.ZaltadexTrap;

import java.io.IOException;
import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Sends SNMPv2c traps over UDP.
 */
public class SnmpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnmpService.class);

    /**
     * Sends the trap to the target. A trap is not acknowledged, so a receiver that is down is not
     * noticed; an unknown host or a socket failure is thrown.
     */
    public void sendTrap(@NotNull ZaltadexTrap trap, @NotNull TrapTarget target) throws IOException {
        // The host is looked up on every call. An unknown host throws UnknownHostException, which
        // is an IOException.
        UdpAddress address = new UdpAddress(InetAddress.getByName(target.getHost()), target.getPort());
        CommunityTarget<UdpAddress> communityTarget = new CommunityTarget<>(address, new OctetString(target.getCommunity()));
        // v2c matches the sysUpTime and snmpTrapOID bindings that ZaltadexTrap puts first.
        communityTarget.setVersion(SnmpConstants.version2c);
        LOGGER.debug("Sending {} to {}", trap, target);
        // A new UDP transport for each trap, closed by try-with-resources once the datagram is
        // handed over. Nothing waits for a reply.
        try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping())) {
            snmp.send(trap.getPDU(), communityTarget);
        }
    }
}
