/*
 * Gives scoped access to the custom DPA trust store file, held as an in-memory KeyStore loaded
 * when an instance is created. One static read-write lock is shared by every instance: forReading
 * holds the read lock only while the file is loaded, while forWriting keeps the write lock until
 * close. Close then stores the whole keystore back to the file. Use it in try-with-resources so a
 * writer always writes and unlocks; a missing file yields a new empty keystore that is first saved
 * when a writer closes.
 */
package com.zaltadex.iwc.security.certificates.keystore;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.security.ssl.TrustStoreUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.FileUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Wrapper for the custom DPA trust store keystore.
 * Has AutoCloseable interface and careful use of locks prevents race conditions when both reading from and writing into a keystore file at the same time.
 * Supports both reading and writing - use {@link #forReading} and {@link #forWriting} respectively to acquire access to keystore.
 */
public final class DpaKeystoreSync implements AutoCloseable {

    /**
     * The lock is static so every instance in this JVM coordinates on the one file; it does not
     * coordinate with other processes.
     */
    private static final ReentrantReadWriteLock customKeystoreFileLock = new ReentrantReadWriteLock();

    private final KeyStore dpaKeystore;
    private final KeystoreFileProperties keystoreProperties;
    private final boolean writing;

    /**
     * Fails with DPA_TRUST_STORE_DISABLED before touching any file when the custom trust store is
     * switched off; file, type and provider come from TrustStoreUtils, and the password from the
     * caller.
     */
    private DpaKeystoreSync(char[] password, boolean writing) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException {
        if (!TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
            throw new DpaException(ExceptionCode.DPA_TRUST_STORE_DISABLED, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
        }
        this.writing = writing;
        this.keystoreProperties = new KeystoreFileProperties(
                TrustStoreUtils.getDpaTrustStoreFile(),
                TrustStoreUtils.getDpaTrustStoreType(),
                password,
                TrustStoreUtils.getDpaTrustStoreProvider()
        );
        this.dpaKeystore = readKeyStoreFromFile();
    }

    public static DpaKeystoreSync forReading(char[] password) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException {
        // The read lock only keeps the load from overlapping a writer's store; the returned
        // instance holds no lock and its close does nothing, so its in-memory copy can fall behind
        // later writes.
        customKeystoreFileLock.readLock().lock();
        try {
            return new DpaKeystoreSync(password, false);
        } finally {
            customKeystoreFileLock.readLock().unlock();
        }
    }

    public static DpaKeystoreSync forWriting(char[] password) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, IOException {
        // On success the caller owns the write lock until close; it is released here only if
        // loading fails, since then no instance exists to close.
        customKeystoreFileLock.writeLock().lock();
        try {
            return new DpaKeystoreSync(password, true);
        } catch (Exception e) {
            customKeystoreFileLock.writeLock().unlock();
            throw e;
        }
    }

    public KeyStore getDpaKeystore() {
        return dpaKeystore;
    }

    public KeystoreFileProperties getKeystoreProperties() {
        return keystoreProperties;
    }

    public boolean isWriting() {
        return writing;
    }

    @Override
    public void close() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        // Reading instances skip both the write and the unlock.
        if (writing) {
            try {
                writeKeyStoreToFile();
            } finally {
                // Unlocking in finally means a failed store cannot leave the lock held; the
                // ownership check avoids an IllegalMonitorStateException when the calling thread
                // does not hold the lock, for example on a second close.
                if (customKeystoreFileLock.writeLock().isHeldByCurrentThread()) {
                    customKeystoreFileLock.writeLock().unlock();
                }
            }
        }
    }

    private void writeKeyStoreToFile() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        FileOutputStream out = null;
        try {
            // Overwrites the file in place with the full keystore, protected by the keystore
            // password.
            out = new FileOutputStream(keystoreProperties.getFile());
            dpaKeystore.store(out, keystoreProperties.getPassword());
        } finally {
            FileUtils.closeOutputStream(out);
        }
    }

    private KeyStore readKeyStoreFromFile() throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        // A missing file is not an error; the store starts out empty instead.
        if (keystoreProperties.getFile().exists()) {
            try (InputStream keyStoreStream = new FileInputStream(keystoreProperties.getFile())) {
                return TrustStoreUtils.readKeyStore(keyStoreStream, keystoreProperties);
            }
        } else {
            return createEmptyKeyStore(keystoreProperties);
        }
    }

    private KeyStore createEmptyKeyStore(KeystoreFileProperties keystoreProperties) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        // Creates the parent directories so that the later write can succeed.
        Files.createDirectories(keystoreProperties.getFile().getParentFile().toPath());
        // Uses the configured provider only when one is set, otherwise the default lookup for the
        // type.
        KeyStore trustStore = StringUtils.isEmpty(keystoreProperties.getProvider()) ?
                KeyStore.getInstance(keystoreProperties.getType()) : KeyStore.getInstance(keystoreProperties.getType(), keystoreProperties.getProvider());
        // Loading from a null stream initialises an empty keystore without reading anything.
        trustStore.load(null, keystoreProperties.getPassword());
        return trustStore;
    }

}
