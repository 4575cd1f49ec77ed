/*
 * Pins the text format JdbcUtils uses for JDBC connection properties: key=value entries joined by
 * semicolons, and the parse that reverses it.
 */
package com.telletix.dpa.database.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JdbcUtilsTest {

    @Test
    void propertiesRoundTrip() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("encrypt", "true");
        properties.put("applicationName", "a=b");

        String text = JdbcUtils.serializeProperties(properties);

        // Entries keep map order, and an = inside a value is written unchanged. Because a=b
        // survives the round trip, reading must split each entry at its first =.
        assertEquals("encrypt=true;applicationName=a=b", text);
        assertEquals(properties, JdbcUtils.deserializeProperties(text));
    }

    @Test
    void textThatIsNoPropertyListGivesNoProperties() {
        // Text without key=value entries and null text both give an empty map, and an empty map
        // serializes to an empty string.
        assertTrue(JdbcUtils.deserializeProperties("ENC(4f2a9c)").isEmpty());
        assertTrue(JdbcUtils.deserializeProperties(null).isEmpty());
        assertEquals("", JdbcUtils.serializeProperties(Map.of()));
    }
}
