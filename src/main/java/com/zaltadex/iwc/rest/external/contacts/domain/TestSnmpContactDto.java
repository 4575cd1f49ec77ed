/*
 * Carries an SNMP contact as sent in a request body and turns it into an SnmpContact through
 * toSnmpContact. Because of the class-level NON_NULL rule, Jackson omits communityString and
 * instructions from JSON output when they are null.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestSnmpContactDto {
    @ApiModelProperty(required = true)
    @NotNull
    private String name;
    @ApiModelProperty(required = true, position = 4)
    @NotNull
    private String host;
    /**
     * A primitive int, so it is never null and is always written to JSON; it stays 0 when the
     * no-argument constructor is used and nothing sets it.
     */
    @ApiModelProperty(required = true, position = 5)
    private int port;
    @ApiModelProperty(position = 6)
    @Nullable
    private String communityString;
    @ApiModelProperty(position = 7)
    @Nullable
    private String instructions;

    public TestSnmpContactDto(@NotNull String name,
                              @NotNull String host,
                              int port,
                              @Nullable String communityString,
                              @Nullable String instructions) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.communityString = communityString;
        this.instructions = instructions;
    }

    /**
     * Intended for frameworks.
     */
    public TestSnmpContactDto() {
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

    @Nullable
    public String getInstructions() {
        return instructions;
    }

    @NotNull
    public String getName() {
        return name;
    }

    /**
     * The contact gets a null id, status fixed to ACTIVE and null as its fourth argument, followed
     * by the DTO fields in declaration order; this DTO has no status of its own to pass on.
     */
    public SnmpContact toSnmpContact() {
        return new SnmpContact(null, name, ContactStatus.ACTIVE, null, host, port, communityString, instructions);
    }

    @Override
    public String toString() {
        // A null field prints as the quoted text null, e.g. instructions='null', so it cannot be
        // told apart from the literal string "null".
        return "TestSnmpContactDto{" +
                "name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", communityString='" + communityString + '\'' +
                ", instructions='" + instructions + '\'' +
                '}';
    }
}
