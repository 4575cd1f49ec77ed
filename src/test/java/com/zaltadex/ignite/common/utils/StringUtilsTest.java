package com.zaltadex.ignite.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void sqlServerHandlesSurviveTheHexRoundTrip() {
        // Text poll binds the bytes of the hex handle quick poll stored, and checks the round trip
        byte[] handle = { 0x02, 0x00, (byte) 0xAB, (byte) 0xFF, 0x10 };
        // Upper-case hex, two digits per byte with leading zeros kept; (byte) 0xAB and 0xFF come
        // out unsigned as AB and FF.
        String hex = StringUtils.toHexString(handle);
        assertEquals("0200ABFF10", hex);
        assertArrayEquals(handle, StringUtils.toByteArray(hex));
        // The separator goes only between bytes, never at either end.
        assertEquals("02:00:AB:FF:10", StringUtils.toHexString(handle, ":"));
        assertTrue(StringUtils.isAllZeros(StringUtils.toHexString(new byte[8])));
        assertFalse(StringUtils.isAllZeros(hex));
    }

    @Test
    void ellipsisCutsToTheLengthAndAppendsTheMarker() {
        // Alert history cuts descriptions to the column size minus five before the marker
        assertEquals("abc...", StringUtils.ellipsis("abcdef", 3));
        // A string already within the length comes back without the marker.
        assertEquals("abc", StringUtils.ellipsis("abc", 3));
        // The target is matched literally, so "*" is not read as a pattern.
        assertEquals("a_b", StringUtils.replaceAll("a*b", "*", "_"));
    }
}
