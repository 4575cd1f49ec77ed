package com.zaltadex.iwc.rest.internal.contacts.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * DTO for SNMP contact.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SnmpContactDto extends ContactDto {

    /**
     * Not marked required in JSON, so a missing host arrives as null despite the annotation.
     */
    @NotNull
    private String host;
    /**
     * A primitive, so a request that omits the port gets 0 rather than null, and NON_NULL never
     * drops it from output.
     */
    private int port;
    @Nullable
    private String communityString;
    @Nullable
    private String instructions;


    /**
     * Initialize SnmpContactDto.
     *
     * @param id              id of contact. If id == null it's creation of new contact.
     * @param name            name of contact.
     * @param status          status of contact.
     * @param description     description of contact.
     * @param groupMembership list of groups.
     * @param host            host of contact.
     * @param port            SNMP port.
     * @param communityString SNMP community string.
     * @param instructions    instructions.
     */
    public SnmpContactDto(@Nullable Integer id,
                          @NotNull String name,
                          @NotNull ContactStatus status,
                          @Nullable String description,
                          @NotNull List<ContactGroupDto> groupMembership,
                          @NotNull String host,
                          int port,
                          @Nullable String communityString,
                          @Nullable String instructions) {
        // The type is fixed to SNMP regardless of input.
        super(id, name, ContactType.SNMP, status, description, groupMembership);
        this.host = host;
        this.port = port;
        this.communityString = communityString;
        this.instructions = instructions;
    }

    /**
     * Initialize SnmpContactDto.
     */
    public SnmpContactDto() {
        //do nothing
    }

    /**
     * Returns new Instance build from SnmpContact.
     *
     * @param contact contact
     * @return new Instance build from SnmpContact.
     */
    @NotNull
    public static SnmpContactDto of(@NotNull SnmpContact contact) {
        return new SnmpContactDto(contact.getId(),
                contact.getName(),
                contact.getStatus(),
                contact.getDescription(),
                contact.getGroupMembership().stream().map(ContactGroupDto::of).collect(Collectors.toList()),
                contact.getHost(),
                contact.getPort(),
                contact.getCommunityString(),
                contact.getInstructions());
    }

    /**
     * Returns host of contact.
     *
     * @return host of contact.
     */
    @NotNull
    public String getHost() {
        return host;
    }

    /**
     * Returns SNMP port.
     *
     * @return SNMP port.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns SNMP community string.
     *
     * @return SNMP community string.
     */
    @Nullable
    public String getCommunityString() {
        return communityString;
    }

    /**
     * Returns instructions.
     *
     * @return instructions.
     */
    @Nullable
    public String getInstructions() {
        return instructions;
    }

    /**
     * Transform this DTO to SnmpContact.
     *
     * @return transformed contact
     */
    public SnmpContact toSnmpContact() {
        // The port is passed unchecked; 0 from a missing JSON value goes through unchanged.
        final SnmpContact snmpContact = new SnmpContact(getId(), getName(), getStatus(), getDescription(), host, port, communityString, instructions);
        snmpContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return snmpContact;
    }

    /**
     * Transform this DTO to SnmpContact and change ID of contact.
     *
     * @param id ID of SnmpContact.
     * @return transformed contact.
     */
    public SnmpContact toSnmpContact(@NotNull Integer id) {
        // Identical to the no-argument conversion except that the given ID replaces the body's ID.
        final SnmpContact snmpContact = new SnmpContact(id, getName(), getStatus(), getDescription(), host, port, communityString, instructions);
        snmpContact.addToGroups(getGroupMembership().stream().map(ContactGroupDto::toContactGroup).collect(Collectors.toList()));
        return snmpContact;
    }

    @Override
    public String toString() {
        // This text includes the community string, so logging the DTO writes that value out.
        return "SnmpContactDto{" +
                "Contact=" + super.toString() + ", " +
                "host='" + host + '\'' +
                ", port=" + port +
                ", communityString='" + communityString + '\'' +
                ", instructions='" + instructions + '\'' +
                '}';
    }
}
