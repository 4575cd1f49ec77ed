package com.telletix.dpa.notification.snmp.traps;

import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

import org.jetbrains.annotations.NotNull;

/**
 * Where a trap is sent: the host, UDP port and community of an SNMP contact.
 */
public class TrapTarget {

    /**
     * Community used when the contact has none.
     */
    private static final String DEFAULT_COMMUNITY = "public";

    @NotNull
    private final String host;
    /**
     * The port is taken as given; it is not range-checked here.
     */
    private final int port;
    @NotNull
    private final String community;

    public TrapTarget(@NotNull SnmpContact contact) {
        // The host is only resolved when a trap is sent, so a bad host shows up as a send failure,
        // not here.
        this.host = contact.getHost();
        this.port = contact.getPort();
        String communityString = contact.getCommunityString();
        // An empty community string counts as none, so that contact also gets "public".
        this.community = communityString == null || communityString.isEmpty() ? DEFAULT_COMMUNITY : communityString;
    }

    @NotNull
    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @NotNull
    public String getCommunity() {
        return community;
    }

    @Override
    public String toString() {
        // the community acts as a password and is left out
        return "TrapTarget{host='" + host + "', port=" + port + '}';
    }
}
