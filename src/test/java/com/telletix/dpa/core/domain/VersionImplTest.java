/*
 * Pins how VersionImpl parses and orders versions. A parenthesized suffix after the dotted numbers
 * is left out of the number array, the parsed text and equality, and missing trailing components
 * compare like zeros.
 */
package com.telletix.dpa.core.domain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionImplTest {

    @Test
    void buildHashIsNotPartOfTheVersion() {
        assertArrayEquals(new int[]{10, 45, 2, 1}, new VersionImpl("10.45.2.1 (453f2e)").getVersionNumbers());
        // Equality ignores the suffix, so two builds with the same numbers are equal.
        assertEquals(new VersionImpl("10.45.2.1 (453f2e)"), new VersionImpl("10.45.2.1 (12ab34)"));
        assertEquals("10.45.2.1", new VersionImpl("10.45.2.1 (98765432109876)").getParsedVersion());
    }

    @Test
    void trailingZeroComparesAsEqualInEitherOrder() {
        VersionImpl withZero = new VersionImpl(1, 2, 0);
        VersionImpl without = new VersionImpl(1, 2);

        // Comparison treats 1.2 like 1.2.0 in both directions, and a real third component still
        // orders 1.2.1 above both.
        assertEquals(0, withZero.compareTo(without));
        assertEquals(0, without.compareTo(withZero));
        assertEquals(-1, without.compareTo(new VersionImpl(1, 2, 1)));
        assertEquals(1, new VersionImpl(1, 2, 1).compareTo(withZero));

        List<VersionImpl> versions = new ArrayList<>(List.of(new VersionImpl(1, 3), withZero, new VersionImpl(1, 1), without));
        versions.sort(null);
        // sort(null) uses the natural ordering. List.sort is stable, so withZero and without
        // compare equal and keep their insertion order.
        assertEquals(List.of(new VersionImpl(1, 1), withZero, without, new VersionImpl(1, 3)), versions);
    }
}
