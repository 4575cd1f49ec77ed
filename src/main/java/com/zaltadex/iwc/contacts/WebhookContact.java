/*
 * Marks a contact as a webhook contact, adding only an id constructor.
 */
package com.zaltadex.iwc.contacts;

@Deprecated(since = "2022.1")
public class WebhookContact extends Contact {
    public WebhookContact(String id) {
        super(id);
    }
}
