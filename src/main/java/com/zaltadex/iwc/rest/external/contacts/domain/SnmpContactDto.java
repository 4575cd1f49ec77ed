/*
 * SNMP trap destination for the REST layer. It adds a host, a port, an optional community string
 * and optional instructions to the ContactDto fields. of copies a domain SnmpContact in and
 * reduces its groups to ids. The two toSnmpContact methods build a domain SnmpContact back, with a
 * null id or with a given one.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactGroup;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnmpContactDto extends ContactDto {

    /**
     * host and port are required in the API model; communityString and instructions may be left
     * out.
     */
    @ApiModelProperty(position = 4, required = true)
    private @NotNull String host;
    /**
     * As a primitive int it is always serialized, even under NON_NULL, and it stays 0 when the
     * empty constructor is used and the request gives no port.
     */
    @ApiModelProperty(position = 5, required = true)
    private int port;
    @ApiModelProperty(position = 6)
    private @Nullable String communityString;
    @ApiModelProperty(position = 7)
    private @Nullable String instructions;

    public SnmpContactDto(@NotNull String name,
                          @NotNull ContactStatus status,
                          @Nullable String description,
                          @NotNull List<Integer> groupMembership,
                          @NotNull String host,
                          int port,
                          @Nullable String communityString,
                          @Nullable String instructions) {
        // Type is fixed to SNMP whatever the caller intends.
        super(name, ContactType.SNMP, status, description, groupMembership);
        this.host = host;
        this.port = port;
        this.communityString = communityString;
        this.instructions = instructions;
    }

    public SnmpContactDto() {
    }

    /**
     * Same fields as the SNMP branch of ContactDto.of, returned with the concrete type.
     */
    public static @NotNull SnmpContactDto of(@NotNull SnmpContact contact) {
        return new SnmpContactDto(
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroup::getId).collect(Collectors.toList()),
                contact.getHost(),
                contact.getPort(),
                contact.getCommunityString(),
                contact.getInstructions()
        );
    }

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public @Nullable String getCommunityString() {
        return communityString;
    }

    public @Nullable String getInstructions() {
        return instructions;
    }

    /**
     * Status is set to ACTIVE whatever this DTO holds, the id is null, and groupMembership is not
     * passed on.
     */
    public SnmpContact toSnmpContact() {
        return new SnmpContact(null, getName(), ContactStatus.ACTIVE, getDescription(), host, port, communityString, instructions);
    }

    /**
     * Same mapping as above, with the caller's id.
     */
    public SnmpContact toSnmpContact(@NotNull Integer id) {
        return new SnmpContact(id, getName(), ContactStatus.ACTIVE, getDescription(), host, port, communityString, instructions);
    }

    @Override
    public String toString() {
        return "SnmpContactDto{Contact=" + super.toString() +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", communityString='" + communityString + '\'' +
                ", instructions='" + instructions + '\'' +
                '}';
    }
}
