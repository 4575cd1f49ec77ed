/*
 * Holds the name, receiving service and address of a webhook contact as supplied for a test, and
 * converts them into a WebhookContact with toWebhookContact. It has no status, description or
 * group fields, so the conversion fills those parts itself.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.webhook.domain.WebhookContact;
import com.telletix.dpa.contact.management.webhook.domain.WebhookServiceName;

import io.swagger.annotations.ApiModelProperty;

import org.jetbrains.annotations.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestWebhookContactDto {
    @ApiModelProperty(required = true)
    @NotNull
    private String name;

    @ApiModelProperty(value = "Service which is used to receive webhooks.", required = true,
            position = 4)
    @NotNull
    private WebhookServiceName serviceName;

    @ApiModelProperty(value = "Address to which the webhooks are sent.", required = true,
            position = 5)
    @NotNull
    private String address;

    public TestWebhookContactDto(@NotNull String name,
                                 @NotNull WebhookServiceName serviceName,
                                 @NotNull String address) {
        // The three values are stored unchanged; no check is made that they are non-null.
        this.name = name;
        this.serviceName = serviceName;
        this.address = address;
    }

    /**
     * Intended for frameworks.
     */
    public TestWebhookContactDto() {
    }

    @NotNull
    public WebhookServiceName getServiceName() {
        return serviceName;
    }

    @NotNull
    public String getAddress() {
        return address;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public WebhookContact toWebhookContact() {
        // The id and the fourth argument are null and the status is always ACTIVE; only name,
        // serviceName and address come from this object.
        return new WebhookContact(null, name, ContactStatus.ACTIVE, null, serviceName, address);
    }

    @Override
    public String toString() {
        // serviceName is printed through its own toString without quotes, while name and address
        // are quoted.
        return "TestWebhookContactDto{" +
                "name='" + name + '\'' +
                ", serviceName=" + serviceName +
                ", address='" + address + '\'' +
                '}';
    }
}
