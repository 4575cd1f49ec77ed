/*
 * Gives the JVM one shared TLS trust decision that can be widened per thread.
 * installGlobalTrustManager makes GlobalTrustManager the trust manager of the default SSL context
 * and of the HttpsURLConnection socket factory. Each check first asks the global trust manager,
 * which is the one set through setGlobalTrustManager or otherwise one built from the JVM's default
 * trust store. If that rejects, it asks the manager built from certificates set for the current
 * thread. Callers set those certificates before opening a connection and clear them afterwards on
 * the same thread.
 */
package com.telletix.dpa.connection.ssl;

import com.telletix.dpa.connection.ssl.exceptions.CertificateNotTrustedException;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the trust manager used by every TLS connection of the server that does not bring its own:
 * once installed, the JVM's default SSL context trusts what the global trust manager trusts, plus
 * the certificates trusted for the connection being opened on the current thread.
 */
public final class TrustManagerUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrustManagerUtils.class);

    /**
     * The single delegating instance placed in the SSL context; replacing the global trust manager
     * changes what it asks without reinstalling anything.
     */
    private static final GlobalTrustManager GLOBAL_TRUST_MANAGER = new GlobalTrustManager();
    /**
     * Per-thread extra trust, so certificates trusted for one connection do not widen trust for
     * connections opened on other threads.
     */
    private static final ThreadLocal<X509ExtendedTrustManager> CONNECTION_TRUST_MANAGER = new ThreadLocal<>();

    /**
     * Volatile so a manager set on one thread is seen by checks running on others; null until set
     * or lazily created.
     */
    private static volatile X509ExtendedTrustManager globalTrustManager;
    /**
     * Read and written only inside methods that lock the class, which keeps the default context
     * from being replaced twice.
     */
    private static boolean installed;

    private TrustManagerUtils() {
    }

    /**
     * Replaces the trust manager that decides for all connections, and installs the global SSL
     * context on first use.
     */
    public static void setGlobalTrustManager(X509ExtendedTrustManager trustManager) {
        // Takes effect for later checks even when the context was already installed, since
        // GlobalTrustManager reads this field on every check.
        globalTrustManager = trustManager;
        installGlobalTrustManager();
    }

    /**
     * Makes the JVM's default SSL context use the global trust manager; until one is set, the JVM's
     * own trust store decides.
     */
    public static synchronized void installGlobalTrustManager() {
        if (installed) {
            return;
        }
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and random source let the platform defaults apply; only trust is
            // customised.
            sslContext.init(null, new TrustManager[] { GLOBAL_TRUST_MANAGER }, null);
            SSLContext.setDefault(sslContext);
            // HttpsURLConnection keeps its own default factory, so it is set separately from the
            // default SSL context.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            installed = true;
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to install the global trust manager", e);
        }
    }

    /**
     * Trusts the given certificates, in addition to the global trust manager, for connections
     * opened on the current thread until cleared.
     */
    public static void setConnectionCertificates(List<X509Certificate> certificates) throws GeneralSecurityException {
        // An empty or null list clears rather than builds an empty keystore, which would trust
        // nothing and fail the fallback.
        if (certificates == null || certificates.isEmpty()) {
            clearConnectionCertificates();
            return;
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            // Loading with a null stream creates an empty in-memory keystore, which must happen
            // before entries can be added.
            keyStore.load(null, null);
        }
        catch (IOException e) {
            throw new GeneralSecurityException(e);
        }
        for (int i = 0; i < certificates.size(); i++) {
            // Aliases only need to differ within this keystore, so the index suffices: three
            // certificates give aliases ending in 0, 1 and 2.
            keyStore.setCertificateEntry("connection-certificate-" + i, certificates.get(i));
        }
        CONNECTION_TRUST_MANAGER.set(createTrustManager(keyStore));
    }

    public static void clearConnectionCertificates() {
        CONNECTION_TRUST_MANAGER.remove();
    }

    private static X509ExtendedTrustManager createTrustManager(KeyStore keyStore) throws GeneralSecurityException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        // The factory may return several managers; the first X509ExtendedTrustManager is used and
        // its absence is an error.
        return Arrays.stream(trustManagerFactory.getTrustManagers())
            .filter(X509ExtendedTrustManager.class::isInstance)
            .map(X509ExtendedTrustManager.class::cast)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("X509ExtendedTrustManager expected"));
    }

    private static X509ExtendedTrustManager getGlobalTrustManager() {
        // Double-checked creation: the volatile read avoids locking once set, and the second check
        // inside the lock stops two threads from both building the default.
        X509ExtendedTrustManager trustManager = globalTrustManager;
        if (trustManager == null) {
            synchronized (TrustManagerUtils.class) {
                if (globalTrustManager == null) {
                    try {
                        // A null keystore makes the factory fall back to the JVM's default trust
                        // store.
                        globalTrustManager = createTrustManager(null);
                    }
                    catch (GeneralSecurityException e) {
                        throw new IllegalStateException("Unable to load the default trust manager", e);
                    }
                }
                trustManager = globalTrustManager;
            }
        }
        return trustManager;
    }

    @FunctionalInterface
    private interface Check {
        void check(X509ExtendedTrustManager trustManager) throws CertificateException;
    }

    /**
     * Asks the global trust manager, then the certificates of the current connection.
     */
    private static final class GlobalTrustManager extends X509ExtendedTrustManager {

        /**
         * A CertificateException from the global trust manager triggers the per-thread fallback;
         * any other exception passes straight through.
         */
        private void check(Check check) throws CertificateException {
            try {
                check.check(getGlobalTrustManager());
            }
            catch (CertificateException globalFailure) {
                X509ExtendedTrustManager connectionTrustManager = CONNECTION_TRUST_MANAGER.get();
                if (connectionTrustManager != null) {
                    try {
                        check.check(connectionTrustManager);
                        return;
                    }
                    catch (CertificateException connectionFailure) {
                        // Both failures are kept, the thread's one attached as suppressed, so the
                        // log shows why each source rejected the chain.
                        globalFailure.addSuppressed(connectionFailure);
                    }
                }
                LOGGER.debug("Certificate not trusted", globalFailure);
                // Raised when the global trust manager rejects and the thread has no certificates
                // or they also reject.
                throw new CertificateNotTrustedException("The certificate presented is not trusted: " + globalFailure.getMessage(), globalFailure);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(trustManager -> trustManager.checkClientTrusted(chain, authType, socket));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            check(trustManager -> trustManager.checkServerTrusted(chain, authType, socket));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(trustManager -> trustManager.checkClientTrusted(chain, authType, engine));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(trustManager -> trustManager.checkServerTrusted(chain, authType, engine));
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(trustManager -> trustManager.checkClientTrusted(chain, authType));
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(trustManager -> trustManager.checkServerTrusted(chain, authType));
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports only the global trust manager's issuers; per-thread certificates are
            // consulted during checks but never advertised.
            return getGlobalTrustManager().getAcceptedIssuers();
        }
    }
}
