/*
 * Checks that the description passed to EmailContactDto comes back on the contact built by
 * toEmailContact, both with no argument and when 7 is passed.
 */
package com.zaltadex.iwc.rest.external.contacts.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telletix.dpa.contact.management.domain.ContactStatus;

import java.util.List;

import org.junit.jupiter.api.Test;

class EmailContactDtoTest {

    @Test
    void descriptionOfTheRequestIsKeptOnCreateAndOnUpdate() {
        EmailContactDto dto = new EmailContactDto("dbas", ContactStatus.ACTIVE, "night shift", List.of(), "dbas@example.com");

        assertEquals("night shift", dto.toEmailContact().getDescription());
        assertEquals("night shift", dto.toEmailContact(7).getDescription());
    }
}
