package com.telletix.dpa.connection;

import com.telletix.dpa.connection.ssl.TrustManagerUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wraps an action that opens a connection so that, while it runs, TLS goes through the global trust
 * manager and also trusts the server certificate stored for that server.
 */
public final class ConnectionWrapper {

    /**
     * Accumulates over every withCertificate call on this wrapper.
     */
    private final List<X509Certificate> certificates = new ArrayList<>();

    private ConnectionWrapper() {
    }

    public static ConnectionWrapper withGlobalTrustManager() {
        // Installs the global SSL context once per JVM; later calls do nothing.
        TrustManagerUtils.installGlobalTrustManager();
        return new ConnectionWrapper();
    }

    /**
     * @param certificate PEM text of one or more certificates; null or blank adds none
     * @throws CertificateException when the text holds no readable certificate
     */
    public ConnectionWrapper withCertificate(String certificate) throws CertificateException, IOException {
        if (certificate == null || certificate.trim().isEmpty()) {
            return this;
        }
        // PEM is plain ASCII text; trimming drops surrounding whitespace before parsing. One text
        // can hold a chain, and each certificate in it is added in order.
        try (InputStream in = new ByteArrayInputStream(certificate.trim().getBytes(StandardCharsets.US_ASCII))) {
            for (Certificate parsed : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                certificates.add((X509Certificate) parsed);
            }
        }
        if (certificates.isEmpty()) {
            throw new CertificateException("No certificate found in the provided text");
        }
        return this;
    }

    /**
     * @return a proxy of the interface whose calls run the target with the certificates trusted
     */
    public <T> T wrap(T target, Class<T> type) {
        // Copied when the proxy is made, so certificates added later do not reach proxies already
        // made.
        final List<X509Certificate> trusted = Collections.unmodifiableList(new ArrayList<>(certificates));
        Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (instance, method, args) -> {
            // equals, hashCode and toString go straight to the target without touching the trust
            // settings.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(target, args);
            }
            try {
                // The trust is held per thread, so only connections opened on the calling thread
                // during this call see the certificates.
                TrustManagerUtils.setConnectionCertificates(trusted);
            }
            catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to trust the provided certificate", e);
            }
            try {
                return method.invoke(target, args);
            }
            catch (InvocationTargetException e) {
                // Rethrows the target's own exception, so callers see it rather than the
                // reflection wrapper.
                throw e.getCause();
            }
            finally {
                // Cleared even when the call fails, so the certificates do not carry over to the
                // thread's next work.
                TrustManagerUtils.clearConnectionCertificates();
            }
        });
        return type.cast(proxy);
    }
}
