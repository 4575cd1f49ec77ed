/*
 * Lists the encryption schemes a user can pick. Each scheme carries a display label, a key size in
 * bits (null for DEFAULT and CUSTOM), a description, and a knowledge-base article number that only
 * CUSTOM sets. getNonDefaultOptions offers every scheme except DEFAULT.
 */
package com.zaltadex.ignite.common.security.config;

import java.util.ArrayList;
import java.util.List;

public enum EncryptionType {
    DEFAULT("Default",
        null,
        "A basic encryption scheme that is used in DPA by default.",
        null),
    AES128("AES 128-bit",
        128,
        "Advanced Encryption Standard (AES) was established by NIST. This AES implementation uses a 128-bit key derived from a plain text passphrase.",
        null),
    AES256("AES 256-bit",
        256,
        "Provides more secure encryption than 128-bit. Some countries may have restrictions on the use of 256-bit encryption.",
        null),
    CUSTOM("Custom",
        null,
        "Use another encryption scheme by specifying a JCE provider and a password-based encryption algorithm.",
        Integer.valueOf(1639));

    private final String displayName;
    private final Integer keySize;
    private final String description;
    private final Integer kbArticleNumber;

    /**
     * The name parameter becomes the display label only. The constant's own name() and toString()
     * stay as declared, such as "AES128".
     */
    EncryptionType(String name, Integer keySize, String description, Integer kbArticleNumber)
    {
        displayName = name;
        this.keySize = keySize;
        this.description = description;
        this.kbArticleNumber = kbArticleNumber;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getDescription()
    {
        return description;
    }

    public Integer getKnowledgeBaseArticleNumber()
    {
        return kbArticleNumber;
    }

    public Integer getKeySize()
    {
        return keySize;
    }

    public static List<EncryptionType> getNonDefaultOptions()
    {
        // A new mutable list is built on each call, in the order AES128, AES256, CUSTOM, so a
        // caller can change it without affecting other callers.
        List<EncryptionType> options = new ArrayList<EncryptionType>();
        options.add(AES128);
        options.add(AES256);
        options.add(CUSTOM);
        return options;
    }
}
