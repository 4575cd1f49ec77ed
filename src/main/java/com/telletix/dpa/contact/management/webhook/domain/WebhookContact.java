/*
 * Describes a contact reached by posting to a webhook: the constructor fixes the type to WEBHOOK
 * and stores the receiving service, which decides the message form, and the target URL beside the
 * shared contact fields.
 */
package com.telletix.dpa.contact.management.webhook.domain;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A contact notified by posting to a webhook URL of a chat service.
 */
public class WebhookContact extends Contact {

    @NotNull
    private final WebhookServiceName serviceName;
    @NotNull
    private final String address;

    public WebhookContact(@Nullable Integer id, @NotNull String name, @NotNull ContactStatus status, @Nullable String description,
                          @NotNull WebhookServiceName serviceName, @NotNull String address) {
        // The type is fixed here rather than passed in, so getType always returns WEBHOOK for this
        // subclass.
        super(id, name, ContactType.WEBHOOK, status, description);
        this.serviceName = serviceName;
        this.address = address;
    }

    @NotNull
    public WebhookServiceName getServiceName() {
        return serviceName;
    }

    /**
     * The URL the webhook is posted to.
     */
    @NotNull
    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // The address is included in full, so logging a contact prints its whole URL.
        return "WebhookContact{" + super.toString() + ", serviceName=" + serviceName + ", address='" + address + "'}";
    }
}
