package com.zaltadex.ignite.vsphere.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class VSphereEntityTest {

    @Test
    void entitiesWithCollidingHashCodesStayDistinct() {
        // "3|Aa" and "3|BB" have the same String hash code
        VSphereDatacenter first = new VSphereDatacenter("dc1", "Aa", 3);
        VSphereDatacenter second = new VSphereDatacenter("dc2", "BB", 3);
        // Equal hash codes must not make the entities equal. The fields themselves are compared.
        assertEquals(first.hashCode(), second.hashCode());
        assertNotEquals(first, second);
    }

    @Test
    void hostsMatchTheirStoredRecordByHardwareUuid() {
        // The inventory comparator finds a host re-added with a new managed object id by equals
        VSphereHost stored = new VSphereHost(7L, "esx1", "host-10", "uuid-1", null, 1L, 3);
        VSphereHost discovered = new VSphereHost("esx1", "host-99", "uuid-1", false, null, "dc-1", 3);
        // Id and managed object id differ, yet the same hardware UUID makes them equal.
        assertEquals(stored, discovered);
        // A different UUID is unequal even with the stored managed object id.
        assertNotEquals(stored, new VSphereHost("esx2", "host-10", "uuid-2", false, null, "dc-1", 3));
    }
}
