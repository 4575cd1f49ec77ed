/*
 * Stand-in for the maker's licensing client library (no registry serves it): the local licence
 * store, a properties file that keeps the store's tag and the customer contact. It holds no
 * licence.
 */
package com.telletix.licensing.gen3;

import com.telletix.licensing.gen3.api.CustomerContact;
import com.telletix.licensing.gen3.api.LocalStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

final class LocalLicenseStore {

    private static final String STORE_FILE = "license-store.properties";
    private static final String TAG = "tag";
    private static final String CONTACT_COMPANY = "contact.company";
    private static final String CONTACT_NAME = "contact.name";
    private static final String CONTACT_PHONE = "contact.phone";
    private static final String CONTACT_EMAIL = "contact.email";

    private final Path file;

    private LocalLicenseStore(Path file) {
        this.file = file;
    }

    static LocalLicenseStore create(String path) throws IOException {
        Path directory = Paths.get(path);
        Files.createDirectories(directory);
        Path file = directory.resolve(STORE_FILE);
        if (!Files.exists(file)) {
            Files.createFile(file);
        }
        return new LocalLicenseStore(file);
    }

    static LocalLicenseStore open(String path) throws IOException {
        Path file = Paths.get(path).resolve(STORE_FILE);
        if (!Files.isRegularFile(file)) {
            throw new IOException("No license store found at " + path);
        }
        return new LocalLicenseStore(file);
    }

    synchronized String getTag() throws LocalStoreException {
        return load().getProperty(TAG);
    }

    synchronized String setTagIfAbsent(String tag) throws LocalStoreException {
        Properties properties = load();
        String current = properties.getProperty(TAG);
        if (current != null) {
            return current;
        }
        properties.setProperty(TAG, tag);
        save(properties);
        return tag;
    }

    synchronized CustomerContact getCustomerContact() throws LocalStoreException {
        Properties properties = load();
        if (properties.getProperty(CONTACT_NAME) == null) {
            return null;
        }
        return CustomerContact.getCustomerContact(properties.getProperty(CONTACT_COMPANY),
                properties.getProperty(CONTACT_NAME), properties.getProperty(CONTACT_PHONE),
                properties.getProperty(CONTACT_EMAIL));
    }

    synchronized void setCustomerContact(CustomerContact contact) throws LocalStoreException {
        Properties properties = load();
        put(properties, CONTACT_COMPANY, contact.getCompanyName());
        put(properties, CONTACT_NAME, contact.getName());
        put(properties, CONTACT_PHONE, contact.getPhoneNumber());
        put(properties, CONTACT_EMAIL, contact.getEmailAddress());
        save(properties);
    }

    private static void put(Properties properties, String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    private Properties load() throws LocalStoreException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new LocalStoreException("Cannot read the license store " + file, e);
        }
        return properties;
    }

    private void save(Properties properties) throws LocalStoreException {
        try (OutputStream out = Files.newOutputStream(file)) {
            properties.store(out, "License store");
        } catch (IOException e) {
            throw new LocalStoreException("Cannot write the license store " + file, e);
        }
    }
}
