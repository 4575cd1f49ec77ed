/*
 * Flat read model that describes any contact type in one JSON shape, with the shared fields and
 * the email, SNMP, webhook and CNS fields side by side. Each constructor sets the shared fields
 * plus one type's extra fields and leaves the rest null. Null fields are then omitted, so an email
 * contact serializes without snmpHost or configId. The static of method picks the constructor from
 * the domain contact's type. Unlike ContactDto, it keeps the id and maps groups to
 * ViewContactGroupDto objects instead of bare ids.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.cns.domain.CNSContact;
import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;
import com.telletix.dpa.contact.management.email.domain.EmailContact;
import com.telletix.dpa.contact.management.snmp.domain.SnmpContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Because unused type-specific fields stay null, this rule drops them from the output; id is
 * dropped as well when the domain contact has none.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MergedContactDto {
    @ApiModelProperty("ID of contact")
    private @Nullable Integer id;

    @ApiModelProperty(position = 1)
    private @NotNull String name;

    /**
     * of sets this from a constant matching its switch case, not from a value read back off the
     * contact.
     */
    @ApiModelProperty(position = 2)
    private @NotNull ContactType type;

    @ApiModelProperty(value = "Whether contact is active or inactive.", position = 3)
    private @NotNull ContactStatus status;

    @ApiModelProperty(position = 4)
    private @Nullable String description;

    /**
     * Full group views, not the list of ids that ContactDto carries.
     */
    @ApiModelProperty(value = "List of groups that contact is assigned to.", position = 5)
    private @NotNull List<ViewContactGroupDto> groupMembership;

    /**
     * Only the email constructor sets this.
     */
    @ApiModelProperty(value = "Email address of Email contacts.", position = 6)
    private @Nullable String email;

    @ApiModelProperty(value = "Host to which SNMP traps are sent to.", position = 7)
    private @Nullable String snmpHost;

    /**
     * Integer rather than int, so a non-SNMP contact leaves it null and it is omitted from the
     * JSON; SnmpContactDto uses a primitive int instead.
     */
    @ApiModelProperty(position = 8)
    private Integer snmpPort;

    @ApiModelProperty(position = 9)
    private @Nullable String snmpCommunityString;

    @ApiModelProperty(position = 10)
    private @Nullable String snmpInstructions;

    @ApiModelProperty(value = "Service which is used to receive webhooks.", position = 11)
    private @Nullable WebhookServiceName webhookServiceName;

    @ApiModelProperty(value = "Address to which the webhooks are sent.", position = 12)
    private @Nullable String webhookAddress;

    /**
     * configId, iconData, serviceType and channelName are set only by the CNS constructor, which
     * of uses for the SNS type.
     */
    @ApiModelProperty(value = "CNS configuration id", position=13)
    private @Nullable Integer configId;

    @ApiModelProperty(value = "base64 encoded icon data to display in the UI", position=14)
    private @Nullable String iconData;

    @ApiModelProperty(value = "CNS service type", position=15)
    private @Nullable String serviceType;

    @ApiModelProperty(value = "CNS channel name", position=16)
    private @Nullable String channelName;

    /**
     * Email constructor: the SNMP, webhook and CNS fields stay null.
     */
    public MergedContactDto(@Nullable Integer id,
                            @NotNull String name,
                            @NotNull ContactType type,
                            @NotNull ContactStatus status,
                            @Nullable String description,
                            @NotNull List<ViewContactGroupDto> groupMembership,
                            @Nullable String email) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
        this.email = email;
    }

    /**
     * SNMP constructor: the email, webhook and CNS fields stay null.
     */
    public MergedContactDto(@Nullable Integer id,
                            @NotNull String name,
                            @NotNull ContactType type,
                            @NotNull ContactStatus status,
                            @Nullable String description,
                            @NotNull List<ViewContactGroupDto> groupMembership,
                            @Nullable String snmpHost,
                            Integer snmpPort,
                            @Nullable String snmpCommunityString,
                            @Nullable String snmpInstructions) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
        this.snmpHost = snmpHost;
        this.snmpPort = snmpPort;
        this.snmpCommunityString = snmpCommunityString;
        this.snmpInstructions = snmpInstructions;
    }

    /**
     * Webhook constructor: the email, SNMP and CNS fields stay null. The WebhookServiceName type
     * of its seventh parameter is what sets it apart from the other overloads.
     */
    public MergedContactDto(@Nullable Integer id,
                            @NotNull String name,
                            @NotNull ContactType type,
                            @NotNull ContactStatus status,
                            @Nullable String description,
                            @NotNull List<ViewContactGroupDto> groupMembership,
                            @Nullable WebhookServiceName webhookServiceName,
                            @Nullable String webhookAddress) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
        this.webhookServiceName = webhookServiceName;
        this.webhookAddress = webhookAddress;
    }

    /**
     * CNS constructor: the email, SNMP and webhook fields stay null. It has ten parameters like
     * the SNMP constructor, but the types after the group list differ: Integer, String, String,
     * String here against String, Integer, String, String there. Typed arguments therefore resolve
     * to one overload.
     */
    public MergedContactDto(@Nullable Integer id,
                            @NotNull String name,
                            @NotNull ContactType type,
                            @NotNull ContactStatus status,
                            @Nullable String description,
                            @NotNull List<ViewContactGroupDto> groupMembership,
                            @Nullable Integer configId,
                            @Nullable String iconData,
                            @Nullable String serviceType,
                            @Nullable String channelName) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.status = status;
        this.description = description;
        this.groupMembership = groupMembership;
        this.configId = configId;
        this.iconData = iconData;
        this.serviceType = serviceType;
        this.channelName = channelName;
    }

    /**
     * Empty constructor for JSON binding; every field starts null, the not-null ones included.
     */
    public MergedContactDto() {}

    public @Nullable Integer getId() { return id; }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull ContactType getType() {
        return type;
    }

    public @NotNull ContactStatus getStatus() {
        return status;
    }

    public @Nullable String getDescription() {
        return description;
    }

    public @NotNull List<ViewContactGroupDto> getGroupMembership() {
        return groupMembership;
    }

    public @Nullable String getEmail() {
        return email;
    }

    public @Nullable String getSnmpHost() {
        return snmpHost;
    }

    public Integer getSnmpPort() {
        return snmpPort;
    }

    public @Nullable String getSnmpCommunityString() {
        return snmpCommunityString;
    }

    public @Nullable String getSnmpInstructions() {
        return snmpInstructions;
    }

    public @Nullable WebhookServiceName getWebhookServiceName() {
        return webhookServiceName;
    }

    public @Nullable String getWebhookAddress() {
        return webhookAddress;
    }

    public @Nullable Integer getConfigId() {
        return configId;
    }

    public @Nullable String getIconData() {
        return iconData;
    }

    public @Nullable String getServiceType() {
        return serviceType;
    }

    public @Nullable String getChannelName() {
        return channelName;
    }

    /**
     * Switches on getType() and passes the matching ContactType constant, so the stored type
     * equals the case taken, and each group goes through ViewContactGroupDto.of. Example: an SNMP
     * contact with id 7 yields id 7, type SNMP, its host, port, community string and instructions,
     * and null email, webhook and CNS fields.
     */
    public static @NotNull MergedContactDto of(@NotNull Contact contact) {
        switch (contact.getType()) {
        case EMAIL:
            return new MergedContactDto(
                    contact.getId(),
                    contact.getName(),
                    ContactType.EMAIL,
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ViewContactGroupDto::of).collect(Collectors.toList()),
                    ((EmailContact) contact).getEmail()
            );
        // Braces keep snmpContact inside this case.
        case SNMP: {
            SnmpContact snmpContact = (SnmpContact) contact;
            return new MergedContactDto(
                    contact.getId(),
                    contact.getName(),
                    ContactType.SNMP,
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ViewContactGroupDto::of).collect(Collectors.toList()),
                    snmpContact.getHost(),
                    snmpContact.getPort(),
                    snmpContact.getCommunityString(),
                    snmpContact.getInstructions()
            );
        }
        case WEBHOOK:
            return new MergedContactDto(
                    contact.getId(),
                    contact.getName(),
                    ContactType.WEBHOOK,
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ViewContactGroupDto::of).collect(Collectors.toList()),
                    ((WebhookContact) contact).getServiceName(),
                    ((WebhookContact) contact).getAddress()
            );
        // With no braces, cnsContact stays in scope through the rest of the switch block; the
        // default case does not use it.
        case SNS:
            CNSContact cnsContact = (CNSContact) contact;
            return new MergedContactDto(
                    contact.getId(),
                    contact.getName(),
                    ContactType.SNS,
                    contact.getStatus(),
                    contact.getDescription(),
                    contact.getGroupMembership().stream().map(ViewContactGroupDto::of).collect(Collectors.toList()),
                    cnsContact.getConfigId(),
                    cnsContact.getIconData(),
                    cnsContact.getServiceType(),
                    cnsContact.getChannelName()
            );
        // A null type makes the switch throw NullPointerException before this point; any other
        // type without a case is rejected here.
        default:
            throw new IllegalArgumentException("Not supported contact type: " + contact.getType());
        }
    }
}
