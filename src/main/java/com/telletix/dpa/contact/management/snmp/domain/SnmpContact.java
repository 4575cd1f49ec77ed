/*
 * Describes a receiver of SNMP traps: the constructor fixes the type to SNMP and adds the target
 * host and port, an optional community string and optional instructions text to the shared contact
 * fields.
 */
package com.telletix.dpa.contact.management.snmp.domain;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A receiver of SNMP traps.
 */
public class SnmpContact extends Contact {

    @NotNull
    private final String host;
    /**
     * This is a plain int with no range check here, so any value the caller passes, including 0 or
     * a number above 65535, is stored as given.
     */
    private final int port;
    @Nullable
    private final String communityString;
    @Nullable
    private final String instructions;

    public SnmpContact(@Nullable Integer id, @NotNull String name, @NotNull ContactStatus status, @Nullable String description,
                       @NotNull String host, int port, @Nullable String communityString, @Nullable String instructions) {
        super(id, name, ContactType.SNMP, status, description);
        this.host = host;
        this.port = port;
        this.communityString = communityString;
        this.instructions = instructions;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Nullable
    public String getCommunityString() {
        return communityString;
    }

    /**
     * Text the user gave for the receiver; it is sent in every trap.
     */
    @Nullable
    public String getInstructions() {
        return instructions;
    }

    /**
     * A null community string prints as null and any other value, even an empty one, prints as
     * four asterisks, so a log line shows whether one is set but not its value.
     */
    @Override
    public String toString() {
        // the community string acts as a password and is masked
        return "SnmpContact{" + super.toString() + ", host='" + host + "', port=" + port
                + ", communityString=" + (communityString == null ? null : "****") + ", instructions='" + instructions + "'}";
    }
}
