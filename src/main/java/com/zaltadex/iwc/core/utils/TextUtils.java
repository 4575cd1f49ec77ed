package com.zaltadex.iwc.core.utils;

/**
 * The text primitives of the built-in codecs, which turn values that the code keeps hidden from
 * its readers into text. This build decodes none of them: each call refuses.
 */
final class TextUtils {

    private TextUtils() {
    }

    static String substring(String text, int begin, int end) {
        throw refused();
    }

    static int firstChar(String text) {
        throw refused();
    }

    static String firstChars(String text, int count) {
        throw refused();
    }

    static String lastChars(String text, int count) {
        throw refused();
    }

    static String charToString(int value) {
        throw refused();
    }

    static String repeat(String text, int count) {
        throw refused();
    }

    static String toBinary(int value) {
        throw refused();
    }

    static int fromBinary(String binary) {
        throw refused();
    }

    static String toHex(int value) {
        throw refused();
    }

    static byte[] concat(byte[] first, byte[] second) {
        throw refused();
    }

    /**
     * Every primitive throws, whatever its arguments, so any built-in codec built on them fails on
     * its first call.
     */
    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException(CodecRegistry.HIDDEN_VALUES_REFUSED);
    }
}
