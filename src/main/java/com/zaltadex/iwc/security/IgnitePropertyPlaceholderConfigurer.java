/*
 * Resolves Spring placeholders, decrypting values written as ENC(...) with a PBEEncryptor. init
 * rewrites selected properties in classpath property files into that wrapped form. It loads each
 * listed file, encrypts every listed non-empty value that is not already wrapped, and passes only
 * the changed entries to PropertiesUtils.saveProperties. During resolution, convertPropertyValue
 * tries decryption first and falls back to the parent's conversion, and resolveSystemProperty
 * sends system property values through the same step. The encryptor must be set before init runs
 * or any wrapped value is resolved.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptor;
import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Decrypts property values wrapped as ENC(...) using the PBEEncryptor, both for
 * system properties and for values read from property files.
 *
 * In addition to the decryption of values, this class also encrypts the properties
 * listed in the filesAndPropertiesToEncrypt property and saves them back to their files.
 */
public class IgnitePropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(IgnitePropertyPlaceholderConfigurer.class);

    private PBEEncryptor encryptor;
    /**
     * Maps a classpath resource path to the names of the properties to encrypt in that file; when
     * null or empty, init does nothing.
     */
    private Map<String, List<String>> filesAndPropertiesToEncrypt;

    public void setPbeEncryptor(final PBEEncryptor encryptor) {
        this.encryptor = encryptor;
    }

    public synchronized void setFilesAndPropertiesToEncrypt(final Map<String, List<String>> filesAndPropertiesToEncrypt) {
        this.filesAndPropertiesToEncrypt = filesAndPropertiesToEncrypt;
    }

    /**
     * After instantiation and properties are set, convert specified property values to encrypted value.
     */
    public void init() {
        if (filesAndPropertiesToEncrypt != null && !filesAndPropertiesToEncrypt.isEmpty()) {
            for (final String filePath : filesAndPropertiesToEncrypt.keySet()) {
                // Cleared if the file cannot be read, so nothing is written back for that file.
                boolean encryptValues = true;
                final Map<String, String> toFileProperties = new HashMap<>();
                // The resource is turned into a File because the encrypted values are saved back
                // to the same location.
                final File file = FileUtils.toFile(this.getClass().getClassLoader().getResource(filePath));
                try (final InputStream in = new FileInputStream(file)) {
                    final Properties properties = new Properties();
                    properties.load(in);

                    final List<String> propertiesToEncrypt = filesAndPropertiesToEncrypt.get(filePath);
                    for (final String property : propertiesToEncrypt) {
                        final Object value = properties.get(property);
                        // Missing or empty values are skipped. A null from encryptString means the
                        // value was already wrapped or encryption failed, and the property is left
                        // as it is.
                        if (value != null && StringUtils.isNotEmpty(value.toString())) {
                            final String encrypted = encryptString(value.toString());
                            if (encrypted != null) {
                                properties.put(property, encrypted);
                                toFileProperties.put(property, encrypted);
                            }
                        }
                    }

                } catch (final IOException ex) {
                    encryptValues = false;
                    LOGGER.warn("Error occurred loading '{}'. Unable to check whether properties have been " +
                            "encrypted {}, will use original values.", file.getPath(), filesAndPropertiesToEncrypt.get(filePath), ex);
                }

                // Writes only when the file was read and at least one value was newly encrypted,
                // so a file whose values are all wrapped already is not rewritten.
                if (encryptValues && !toFileProperties.isEmpty()) {
                    try {
                        PropertiesUtils.saveProperties(toFileProperties, file);
                    } catch (final IOException ex) {
                        LOGGER.warn("Error saving encrypted values in '{}', will use original values. ", file.getPath(), ex);
                    }
                }
            }
        }
    }

    @Override
    protected String resolveSystemProperty(final String key) {
        // System property values get the same decryption as file values, so ENC(...) also works on
        // the command line.
        String value = super.resolveSystemProperty(key);
        if (value != null) {
            value = convertPropertyValue(value);
        }
        return value;
    }

    @Override
    protected String convertPropertyValue(final String originalValue) {
        String value = decryptString(originalValue);
        // Null means the value was not wrapped or decryption failed. In the failure case the
        // parent receives the wrapped text, and by default it returns that text unchanged.
        if (value == null) {
            value = super.convertPropertyValue(originalValue);
        }

        return value;
    }

    private String decryptString(final String propertyVal) {
        String value = null;
        if (stringIsEncrypted(propertyVal)) {
            try {
                // The prefix check ignores case, so "enc(abc)" is handled the same as "ENC(abc)".
                final String encrypted = propertyVal.trim();
                // For the trimmed value "ENC(abc)", substring(4, length - 1) drops the
                // four-character prefix and the closing parenthesis, leaving "abc" to decrypt.
                value = encryptor.decryptString(encrypted.substring(4, encrypted.length() - 1));
            } catch (final Exception ex) {
                LOGGER.error("Error occurred decrypting string", ex);
            }
        }
        return value;
    }

    /**
     * Encrypt and wrap the input string, EG ENC(encrypted_value).
     * @param propertyVal string to encrypt
     * @return wrapped encrypted value
     */
    private String encryptString(final String propertyVal) {
        String value = null;
        if (!stringIsEncrypted(propertyVal)) {
            try {
                // The value is trimmed before encryption, so surrounding whitespace is lost from
                // the stored value.
                value = "ENC(" + encryptor.encryptString(propertyVal.trim()) + ")";
            } catch (final Exception ex) {
                LOGGER.error("Error occurred encrypting string", ex);
            }
        }
        return value;
    }

    private boolean stringIsEncrypted(final String value) {
        boolean isEncrypted = false;
        if (StringUtils.isNotEmpty(value)) {
            final String strToConvert = value.trim();
            // "ENC(" alone fails because it does not end with ")". "ENC()" passes, and its inner
            // text is empty.
            isEncrypted = strToConvert.length() >= 4 && strToConvert.endsWith(")")
                    && strToConvert.substring(0, 4).equalsIgnoreCase("ENC(");
        }
        return isEncrypted;
    }
}
