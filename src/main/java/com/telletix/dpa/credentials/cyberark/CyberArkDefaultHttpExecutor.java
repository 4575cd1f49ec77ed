/*
 * Sends HTTPS GET requests to the remote credentials service using settings fixed at construction.
 * The Builder collects the key store, trust managers, host name check and timeout, turns them into
 * an SSL socket factory in build, and hands itself to the constructor, which copies the values.
 * doGet opens one connection per call and returns the status and body text; any I/O or runtime
 * failure becomes a CyberArkCredentialsException. close only sets a flag that makes later calls
 * fail.
 */
package com.telletix.dpa.credentials.cyberark;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends GET requests to CyberArk over HTTPS, authenticating with the client certificate of the
 * configured key store and trusting the certificates of the given trust managers.
 */
public class CyberArkDefaultHttpExecutor implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CyberArkDefaultHttpExecutor.class);

    /**
     * Used for both the connect timeout and the read timeout, so a request can wait up to 30
     * seconds to connect and another 30 on each blocking read.
     */
    static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    private final SSLSocketFactory sslSocketFactory;
    private final boolean disableHostnameVerification;
    private final int timeoutMillis;
    /**
     * Volatile, so a close on one thread is seen by doGet on another; a request already past the
     * check still finishes.
     */
    private volatile boolean closed;

    /**
     * @param builder the settings; null gives an executor without TLS settings, meant for
     * subclasses that answer requests themselves
     */
    protected CyberArkDefaultHttpExecutor(Builder builder) {
        // With a null builder the factory stays null and host name checking stays on, so HTTPS
        // connections keep the platform defaults.
        this.sslSocketFactory = builder != null ? builder.sslSocketFactory : null;
        this.disableHostnameVerification = builder != null && builder.disableHostnameVerification;
        this.timeoutMillis = builder != null ? builder.timeoutMillis : DEFAULT_TIMEOUT_MILLIS;
    }

    /**
     * @param url full URL of the request
     * @throws CyberArkCredentialsException when CyberArk cannot be reached or its answer not read
     */
    public CyberArkHttpResponse doGet(String url) {
        if (closed) {
            throw new IllegalStateException("The CyberArk HTTP executor has been closed.");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTPS connections get the TLS settings; a plain http URL is sent without them.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                if (sslSocketFactory != null) {
                    httpsConnection.setSSLSocketFactory(sslSocketFactory);
                }
                if (disableHostnameVerification) {
                    // This verifier accepts every host name, so the server certificate is still
                    // checked by the trust managers but its name is not matched against the URL
                    // host.
                    httpsConnection.setHostnameVerifier((hostname, session) -> true);
                }
            }
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setUseCaches(false);

            // getResponseCode sends the request. For a status of 400 or above the body is on the
            // error stream, so a 404 body, for example, comes from getErrorStream.
            int statusCode = connection.getResponseCode();
            InputStream body = statusCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            return new CyberArkHttpResponse(statusCode, read(body));
        }
        catch (IOException | RuntimeException e) {
            LOGGER.debug("CyberArk request failed", e);
            throw new CyberArkCredentialsException("Unable to connect to CyberArk: " + e.getMessage(), e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null, and a null stream becomes an empty body instead of an
        // error.
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * After closing, requests are refused.
     */
    @Override
    public void close() {
        closed = true;
    }

    /**
     * Collects the TLS settings; build reads the key store and fails when it cannot be used.
     */
    public static class Builder {
        private String keyStoreLocation;
        private String keyStoreType;
        private char[] keyStorePass;
        private char[] keyPass;
        private TrustManager[] trustManagers;
        private boolean disableHostnameVerification;
        private int timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private SSLSocketFactory sslSocketFactory;

        public Builder setKeyStoreLocation(String keyStoreLocation) {
            this.keyStoreLocation = keyStoreLocation;
            return this;
        }

        public Builder setKeyStoreType(String keyStoreType) {
            this.keyStoreType = keyStoreType;
            return this;
        }

        public Builder setKeyStorePass(char[] keyStorePass) {
            this.keyStorePass = keyStorePass;
            return this;
        }

        public Builder setKeyPass(char[] keyPass) {
            this.keyPass = keyPass;
            return this;
        }

        public Builder setTrustManagers(TrustManager[] trustManagers) {
            this.trustManagers = trustManagers;
            return this;
        }

        public Builder setDisableHostnameVerification(boolean disableHostnameVerification) {
            this.disableHostnameVerification = disableHostnameVerification;
            return this;
        }

        public Builder setTimeoutMillis(int timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Without a key store location no client certificate is sent. The key password defaults to
         * the key store password.
         */
        public CyberArkDefaultHttpExecutor build() throws IOException, GeneralSecurityException {
            KeyManager[] keyManagers = null;
            // A location that is only spaces also counts as absent; a given location is trimmed
            // before the file is opened.
            if (keyStoreLocation != null && !keyStoreLocation.trim().isEmpty()) {
                KeyStore keyStore = KeyStore.getInstance(keyStoreType != null && !keyStoreType.trim().isEmpty()
                    ? keyStoreType.trim() : KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(keyStoreLocation.trim())) {
                    // A wrong store password or an unreadable file makes build throw an
                    // IOException.
                    keyStore.load(in, keyStorePass);
                }
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagerFactory.init(keyStore, keyPass != null ? keyPass : keyStorePass);
                keyManagers = keyManagerFactory.getKeyManagers();
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the context use the platform default trust store, and a
            // null random source uses the default SecureRandom.
            sslContext.init(keyManagers, trustManagers, null);
            // Kept on the builder so the constructor can copy it; each call to build creates a new
            // context.
            this.sslSocketFactory = sslContext.getSocketFactory();
            return new CyberArkDefaultHttpExecutor(this);
        }
    }
}
