/*
 * Declares a check for encrypted strings and their decryption to plain text.
 */
package com.telletix.dpa.core.encryptor;

public interface Encryptor {
    boolean isStringEncrypted(String string);

    String decryptString(String encryptedString);

}
