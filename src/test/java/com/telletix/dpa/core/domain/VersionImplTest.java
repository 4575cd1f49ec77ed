package com.telletix.dpa.core.domain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionImplTest {

    @Test
    void buildHashIsNotPartOfTheVersion() {
        // Only the numbers before the parenthesised suffix make up the version; the suffix is
        // dropped.
        assertArrayEquals(new int[]{10, 45, 2, 1}, new VersionImpl("10.45.2.1 (453f2e)").getVersionNumbers());
        // Versions that differ only in the suffix are equal.
        assertEquals(new VersionImpl("10.45.2.1 (453f2e)"), new VersionImpl("10.45.2.1 (12ab34)"));
        assertEquals("10.45.2.1", new VersionImpl("10.45.2.1 (98765432109876)").getParsedVersion());
    }
}
