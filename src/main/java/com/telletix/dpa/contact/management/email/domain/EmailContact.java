/*
 * Holds a contact reached by e-mail: the constructor fixes the type to EMAIL and keeps the address
 * beside the fields shared by all contacts.
 */
package com.telletix.dpa.contact.management.email.domain;

import com.telletix.dpa.contact.management.domain.Contact;
import com.telletix.dpa.contact.management.domain.ContactStatus;
import com.telletix.dpa.contact.management.domain.ContactType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A contact notified by e-mail.
 */
public class EmailContact extends Contact {

    @NotNull
    private final String email;

    public EmailContact(@Nullable Integer id, @NotNull String name, @NotNull ContactStatus status, @Nullable String description,
                        @NotNull String email) {
        // The type is fixed here rather than taken as an argument, so getType always returns EMAIL
        // for an EmailContact.
        super(id, name, ContactType.EMAIL, status, description);
        this.email = email;
    }

    @NotNull
    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return "EmailContact{" + super.toString() + ", email='" + email + "'}";
    }
}
