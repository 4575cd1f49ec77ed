/*
 * Saves a webhook contact through a DAO whose JdbcTemplate subclass records every update statement
 * with its arguments. It checks the exact sequence: one update of the contact row with status A
 * and type W, then the deletion of its group rows, and no email statement.
 */
package com.zaltadex.iwc.contacts.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.iwc.contacts.WebhookContact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * With a JdbcTemplate stand-in in which every contact id exists and which records the updates.
 */
class ContactDaoImplTest {

    @Test
    void savedWebhookContactKeepsItsTypeAndGetsNoEmailRow() {
        List<String> updates = new ArrayList<>();
        JdbcTemplate jdbcTemplate = new JdbcTemplate() {
            @Override
            public <T> T queryForObject(String sql, Object[] args, Class<T> requiredType) {
                // Every single-value query answers 1, so each id looks as if it exists. cast
                // throws if the requested type is not Integer.
                return requiredType.cast(1);
            }

            // Both update overloads are overridden, and each records the SQL followed by its
            // argument list.
            @Override
            public int update(String sql, Object[] args, int[] argTypes) {
                updates.add(sql + " " + Arrays.asList(args));
                return 1;
            }

            @Override
            public int update(String sql, Object... args) {
                updates.add(sql + " " + Arrays.asList(args));
                return 1;
            }
        };
        ContactDaoImpl dao = new ContactDaoImpl();
        dao.setJdbcTemplate(jdbcTemplate);
        WebhookContact contact = new WebhookContact("12");
        contact.setName("pg room");
        contact.setActive(true);

        dao.saveContact(contact);

        // Order matters here: the contact update comes before the group delete. DESCR is null
        // because no description was set.
        assertEquals(List.of("update CON_CONTACT set DESCR=?,CONTACTNAME=?,STATUS=?,TYPE=? where ID=? [null, pg room, A, W, 12]",
                "delete from CON_CONTACT_GROUP where ID=? [12]"), updates);
    }
}
