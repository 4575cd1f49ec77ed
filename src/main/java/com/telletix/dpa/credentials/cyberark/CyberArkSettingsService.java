package com.telletix.dpa.credentials.cyberark;

import com.zaltadex.ignite.common.utils.PropertiesUtils;
import com.zaltadex.iwc.core.utils.ValueTransformer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings of the CyberArk integration from cyberark.properties in the IDC configuration
 * folder (beside repo.properties). The key store and key passwords are kept there encrypted, as
 * "ENC(...)"; a plain password found in the file is encrypted and written back on load.
 */
public class CyberArkSettingsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyberArkSettingsService.class);

    private static final String CONFIG_FOLDER = "idc/";
    private static final String CONFIG_FILE_NAME = "cyberark.properties";
    private static final String ENCRYPTED_PREFIX = "ENC(";
    private static final String ENCRYPTED_SUFFIX = ")";
    /** Same codec scope as other secrets of the server, so an encryption change re-encrypts them alike. */
    private static final int CODEC_SCOPE = 1;
    private static final int ENCODE = 0;
    private static final int DECODE = 1;

    private final Map<String, String> properties = new HashMap<>();
    private String configFilePath;
    /**
     * -1 matches no value from File.lastModified, so the first load always reads the file.
     */
    private long lastModified = -1;

    public synchronized String getConfigFilePath() {
        if (configFilePath == null) {
            // The system class loader is tried first, then this class's loader. If neither has the
            // folder, "idc/" is taken relative to the working directory.
            URL url = ClassLoader.getSystemResource(CONFIG_FOLDER);
            if (url == null) {
                url = getClass().getClassLoader().getResource(CONFIG_FOLDER);
            }
            // URL paths are percent-encoded (a space becomes %20), so the path is decoded before
            // it is used as a file name.
            String folder = url != null ? URLDecoder.decode(url.getFile(), StandardCharsets.UTF_8) : CONFIG_FOLDER;
            configFilePath = new File(folder, CONFIG_FILE_NAME).getPath();
        }
        return configFilePath;
    }

    /**
     * @return the value as written in the file (passwords stay encrypted), or null when unset
     */
    public synchronized String getPropertyValue(CyberArkProperty property) {
        loadFile();
        String value = properties.get(property.getKey());
        return value != null ? value.trim() : null;
    }

    /**
     * @return the decrypted password, or null when unset
     */
    public synchronized String getPasswordPropertyValue(CyberArkProperty property) {
        String value = getPropertyValue(property);
        if (value == null || !isEncrypted(value)) {
            return value;
        }
        // This strips the wrapper, so "ENC(abc)" decrypts "abc". getPropertyValue has already
        // trimmed the value.
        return transform(value.substring(ENCRYPTED_PREFIX.length(), value.length() - ENCRYPTED_SUFFIX.length()), DECODE);
    }

    /**
     * Keeps the password encrypted with the current encryption; updateFileWithEncryptedProperties
     * writes it to the file.
     */
    public synchronized void updatePasswordPropertyValue(CyberArkProperty property, String password) {
        // The value is kept only in memory until updateFileWithEncryptedProperties runs. If the
        // file changes on disk before then, the next load drops it.
        loadFile();
        properties.put(property.getKey(), encrypt(password));
    }

    /**
     * Writes the passwords, encrypted, to the settings file; the other lines of the file stay as
     * they are.
     */
    public synchronized void updateFileWithEncryptedProperties() throws IOException {
        Map<String, String> passwords = new HashMap<>();
        for (CyberArkProperty property : CyberArkProperty.values()) {
            String value = properties.get(property.getKey());
            if (property.isPassword() && value != null) {
                // Values that are already wrapped are kept as they are, so they are never
                // encrypted twice.
                passwords.put(property.getKey(), isEncrypted(value) ? value : encrypt(value));
            }
        }
        File file = new File(getConfigFilePath());
        PropertiesUtils.saveProperties(passwords, file);
        properties.putAll(passwords);
        // Recording the new time stamp stops the next loadFile from reading back the file just
        // written.
        lastModified = file.lastModified();
    }

    /**
     * Reads the file again when it changed since the last read; a missing file gives no settings.
     */
    private void loadFile() {
        File file = new File(getConfigFilePath());
        // File.lastModified gives 0 for a missing file, so a missing file is checked once and then
        // skipped until it appears.
        long fileLastModified = file.lastModified();
        if (fileLastModified == lastModified) {
            return;
        }
        // Clearing first removes keys deleted from the file. After a read error the map holds no
        // settings, not stale ones.
        properties.clear();
        // The time stamp is set before reading, so a file that fails to read is not tried again
        // until it changes.
        lastModified = fileLastModified;
        if (!file.isFile()) {
            LOGGER.debug("CyberArk settings file [{}] not found.", file);
            return;
        }
        try {
            properties.putAll(PropertiesUtils.readProperties(file));
        }
        catch (IOException e) {
            LOGGER.error("Unable to read CyberArk settings file [{}].", file, e);
            return;
        }

        boolean plainPassword = false;
        for (CyberArkProperty property : CyberArkProperty.values()) {
            String value = properties.get(property.getKey());
            // Blank passwords do not count as plain, so they alone never trigger a rewrite.
            plainPassword |= property.isPassword() && value != null && !value.trim().isEmpty() && !isEncrypted(value);
        }
        if (plainPassword) {
            try {
                // This runs with the monitor already held; calling the synchronized method
                // re-enters the same lock.
                updateFileWithEncryptedProperties();
            }
            catch (IOException e) {
                LOGGER.warn("Unable to encrypt the passwords in CyberArk settings file [{}].", file, e);
            }
        }
    }

    private static boolean isEncrypted(String value) {
        String trimmed = value.trim();
        // The prefix is matched ignoring case, and at least one character must follow it. "enc(x)"
        // and "ENC()" count as encrypted; "ENC(" alone does not.
        return trimmed.length() > ENCRYPTED_PREFIX.length() && trimmed.regionMatches(true, 0, ENCRYPTED_PREFIX, 0, ENCRYPTED_PREFIX.length())
            && trimmed.endsWith(ENCRYPTED_SUFFIX);
    }

    private static String encrypt(String password) {
        return ENCRYPTED_PREFIX + transform(password, ENCODE) + ENCRYPTED_SUFFIX;
    }

    private static String transform(String value, int toggle) {
        final Object holder = new Object();
        ValueTransformer.applyTransform(holder, CODEC_SCOPE, toggle, value);
        return ValueTransformer.resolveValue(holder).toString();
    }
}
