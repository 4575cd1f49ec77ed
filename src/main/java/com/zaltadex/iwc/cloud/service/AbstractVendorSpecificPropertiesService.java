/*
 * Keeps a small set of string properties, chosen by the subclass, in a file under the config
 * directory, with each value encrypted together with a random salt. init loads the file once and
 * decrypts only the keys the subclass lists. If the file is missing, init writes a new file that
 * holds only a salt. Each setValue that changes a value rewrites the whole file under a newly
 * generated salt. On read, the salt is checked by comparing it with the tail of each decrypted
 * value. init must run before getValue or setValue, because both use the in-memory properties that
 * init creates.
 */
package com.zaltadex.iwc.cloud.service;

import com.zaltadex.ignite.common.crypto.RandomSaltGenerator;
import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.iwc.cloud.exception.VendorPropertyValidationException;
import com.zaltadex.iwc.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVendorSpecificPropertiesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractVendorSpecificPropertiesService.class);

    /**
     * Salt length in bytes. The salt is appended to every plaintext before encryption and checked
     * again after decryption.
     */
    private static final int CRYPTO_SALT_BYTES = 2;

    /**
     * The salt is stored in plain Base64 under this key, next to the encrypted values.
     */
    private static final String CRYPTO_SALT_KEY = "cloud.crypto.salt";

    private final Encryptor encryptor;

    /**
     * Holds the decrypted values plus the current salt. It is null until init, and init uses that
     * to reject a second call.
     */
    private Properties cloudProperties;

    /**
     * Only these keys are decrypted on load and written on save, so any other key found in the
     * file is dropped.
     */
    abstract String[] getPropertyKeys();

    protected File getFile() {
        return new File(FileUtils.getConfigDirectoryPath(getClass()) + "cloud" + File.separator + "cloud.properties");
    }

    public AbstractVendorSpecificPropertiesService(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    public void init() throws IOException {
        if (cloudProperties != null) {
            throw new UnsupportedOperationException("re-init");
        }
        FileInputStream fis = null;
        cloudProperties = new Properties();
        try {
            File propertiesFile = getFile();
            File parent = propertiesFile.getParentFile();
            // The parent directory must exist before updateProperties can create the file on first
            // start.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fis = new FileInputStream(propertiesFile);
            Properties encryptedProperties = new Properties();
            encryptedProperties.load(fis);
            decryptProperties(encryptedProperties, cloudProperties, getPropertyKeys());
        } catch (FileNotFoundException e) {
            LOGGER.info("Cloud properties file not found. Creating new one.");
            // An empty key list writes a file containing just a new salt, so the next init finds a
            // salt but no values.
            updateProperties(new String[0]);
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * If the salt is missing or undecodable, every value is discarded. A value that fails
     * decryption or the salt check is skipped on its own, and the remaining keys still load.
     */
    private void decryptProperties(Properties encryptedProperties, Properties decryptedProperties, String[] keys) {
        byte[] salt;
        String saltStr = encryptedProperties.getProperty(CRYPTO_SALT_KEY);
        if (saltStr == null) {
            LOGGER.error("Cannot find salt property - discarding all values");
            return;
        }
        try {
            salt = Base64.getDecoder().decode(saltStr);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Cannot decode base64 salt - discarding all values", e);
            return;
        }
        for (String key : keys) {
            try {
                String encryptedMeteringKey = encryptedProperties.getProperty(key);
                if (encryptedMeteringKey != null) {
                    decryptedProperties.setProperty(key, getDecrypted(encryptedMeteringKey, salt));
                }
            } catch (VendorPropertyValidationException e) {
                LOGGER.error("Cannot decrypt property '{}' - left it not set, error={}", key, e);
            }
        }
    }

    private String getEncrypted(String value, byte[] salt) {
        // The plaintext bytes (platform default charset) are followed by the salt. For example,
        // "15" with salt {a,b} is encrypted as '1','5',a,b and then Base64-encoded.
        byte[] toEncrypt = ArrayUtils.addAll(value.getBytes(), salt);
        try {
            byte[] encrypted = encryptor.encryptBytes(toEncrypt);
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (CryptographicOperationException e) {
            // Encryption failure becomes unchecked and propagates out of init or setValue.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Compares the last salt.length bytes of source with salt, working backwards from the end.
     * Source {x,y,a,b} matches salt {a,b}. A source shorter than the salt never matches.
     */
    private boolean isSaltEqual(byte[] source, byte[] salt) {
        if (source.length < salt.length) {
            return false;
        }
        for (int i = 0; i < salt.length; i++) {
            if (source[source.length - i - 1] != salt[salt.length - i - 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Base64, decryption and salt-mismatch failures all become VendorPropertyValidationException,
     * which decryptProperties catches per key.
     */
    private String getDecrypted(String encrypted, byte[] salt) throws VendorPropertyValidationException {
        try {
            byte[] decoded = Base64.getDecoder().decode(encrypted.getBytes());
            byte[] decrypted = encryptor.decryptBytes(decoded);
            if (!isSaltEqual(decrypted, salt)) {
                throw new VendorPropertyValidationException("Salt doesn't match");
            }
            // Strips the trailing salt bytes. With decrypted '1','5',a,b and a 2-byte salt, this
            // yields "15".
            return new String(decrypted, 0, decrypted.length - salt.length);
        } catch (IllegalArgumentException e) {
            throw new VendorPropertyValidationException("Cannot decode base64 string", e);
        } catch (CryptographicOperationException e) {
            throw new VendorPropertyValidationException("Cannot decrypt", e);
        }
    }

    protected String getValue(String propertyKey) {
        return cloudProperties.getProperty(propertyKey);
    }

    /**
     * Calls value.equals, so value must not be null. An unchanged value skips the file rewrite
     * entirely.
     */
    protected void setValue(String propertyKey, String value) throws IOException {
        if (!value.equals(cloudProperties.getProperty(propertyKey))) {
            cloudProperties.setProperty(propertyKey, value);
            updateProperties(getPropertyKeys());
        }
    }

    /**
     * Each write generates a fresh salt and re-encrypts every listed value under it. The salt is
     * also recorded in cloudProperties. Listed keys that have no value yet are logged and left out
     * of the file.
     */
    private synchronized void updateProperties(String[] keys) throws IOException {
        byte[] salt = new RandomSaltGenerator().generateSalt(CRYPTO_SALT_BYTES);
        String saltBase64 = Base64.getEncoder().encodeToString(salt);
        cloudProperties.setProperty(CRYPTO_SALT_KEY, saltBase64);
        Properties encrypted = new Properties();
        encrypted.setProperty(CRYPTO_SALT_KEY, saltBase64);
        for (String key : keys) {
            String valueStr = cloudProperties.getProperty(key);
            if (valueStr != null) {
                encrypted.setProperty(key, getEncrypted(valueStr, salt));
            } else {
                LOGGER.error("Cannot find property '{}' - left it not set", key);
            }
        }
        // Overwrites the whole file, so it always holds exactly the salt plus the values written
        // in this call.
        try (FileOutputStream fos = new FileOutputStream(getFile())) {
            encrypted.store(fos, null);
        }
    }

}
