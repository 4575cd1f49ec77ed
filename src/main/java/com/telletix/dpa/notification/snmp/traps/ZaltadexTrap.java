package com.telletix.dpa.notification.snmp.traps;

import java.lang.management.ManagementFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMPv2c trap of the product, under the enterprise subtree 1.3.6.1.4.1.22980. The PDU starts
 * with the standard sysUpTime and snmpTrapOID bindings; subclasses add their own variable bindings.
 */
public class ZaltadexTrap {

    /**
     * Binding of the instructions that the user gave for the trap receiver.
     */
    protected static final OID INSTRUCTIONS_OID = new OID("1.3.6.1.4.1.22980.1.4");

    /**
     * One PDU per trap object. getPDU returns this same instance, so bindings added later also
     * show in a PDU returned earlier.
     */
    private final PDU pdu = new PDU();

    /**
     * @param trapOid the OID that identifies the kind of trap
     */
    public ZaltadexTrap(@NotNull OID trapOid) {
        // Bindings are sent in the order they are added.
        pdu.setType(PDU.TRAP);
        // sysUpTime is in hundredths of a second; the JVM uptime stands for the agent's uptime
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        // For an SNMPv2 trap, snmpTrapOID must be the second binding, right after sysUpTime.
        // Subclass bindings follow it.
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
    }

    /**
     * Adds a string binding; null is sent as an empty string.
     */
    protected void add(@NotNull OID oid, @Nullable String value) {
        pdu.add(new VariableBinding(oid, new OctetString(value == null ? "" : value)));
    }

    protected void add(@NotNull OID oid, int value) {
        // Integer32 is a signed 32-bit value, so any Java int fits.
        pdu.add(new VariableBinding(oid, new Integer32(value)));
    }

    /**
     * The PDU to send; it holds every binding added so far.
     */
    @NotNull
    public PDU getPDU() {
        return pdu;
    }
}
