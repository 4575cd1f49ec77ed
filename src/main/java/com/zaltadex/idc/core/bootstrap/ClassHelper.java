/*
 * Computes an MD5 digest of a compiled class file, read as a resource through ClassHelper's class
 * loader, either as raw bytes or Base64-encoded.
 */
package com.zaltadex.idc.core.bootstrap;

import com.zaltadex.idc.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Helper class when working with classes
 */
public final class ClassHelper {
    private ClassHelper() {

    }

    public static byte[] getClassHash(String className) {
        // For example "a.b.C" becomes "a/b/C.class"; a nested class needs its binary name, such as
        // "a.b.C$D".
        String resourceName = className.replace('.', '/') + ".class";
        try (InputStream resourceAsStream = ClassHelper.class.getClassLoader().getResourceAsStream(resourceName)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return digest.digest(Utils.toByteArray(resourceAsStream));
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getClassHash64(String className) {
        // The 16-byte digest encodes to 24 characters ending in "==".
        return Base64.getEncoder().encodeToString(getClassHash(className));
    }
}
