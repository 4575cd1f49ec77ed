/*
 * Stand-in for the maker's common library class of the same name (no registry serves it):
 * generates login names from a prefix and a random suffix drawn with a SecureRandom.
 */
package com.telletix.common.auth.tools;

import java.security.SecureRandom;

public final class LoginNameGenerator {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginNameGenerator() {
    }

    /**
     * The prefix followed by suffixLength random lower-case letters and digits.
     */
    public static String generate(String prefix, int suffixLength) {
        if (suffixLength < 1) {
            throw new IllegalArgumentException("suffixLength must be positive: " + suffixLength);
        }
        StringBuilder name = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < suffixLength; i++) {
            name.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return name.toString();
    }
}
