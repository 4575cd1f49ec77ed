/*
 * Implements a JDBC Driver that only adds certificate handling around whichever registered driver
 * matches the URL. connect reads an optional certificate from the "DPA_CERTIFICATE" property and
 * runs that driver's connect through a ConnectionWrapper set up with a global trust manager and
 * the certificate. If that throws CertificateException or IOException, it logs and connects
 * directly. The other Driver methods return fixed values.
 */
package com.zaltadex.ignite.common.security.ssl.driver;

import com.telletix.dpa.connection.ConnectionWrapper;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslConnectionDriverImpl implements Driver {

    private static final Logger LOGGER = LoggerFactory.getLogger(SslConnectionDriverImpl.class);

    @Override
    public Connection connect(final String url, final Properties info) throws SQLException {
        // DriverManager.getDriver throws SQLException when no registered driver accepts the URL,
        // and this class never accepts one, so the delegate is always another driver.
        final Driver driver = DriverManager.getDriver(url);

        String certificate = null;
        if (info != null && info.containsKey("DPA_CERTIFICATE")) {
            // A non-String value under this key fails the cast with ClassCastException.
            certificate = (String) info.get("DPA_CERTIFICATE");
        }

        try {
            // The lambda defers the real connect until getConnection is called on the object wrap
            // returns.
            final DriverManagerConnect connect = ConnectionWrapper.withGlobalTrustManager()
                                       .withCertificate(certificate)
                                       .wrap((DriverManagerConnect) () -> driver.connect(url, info),
                                               DriverManagerConnect.class);
            return connect.getConnection();
        } catch (CertificateException | IOException e) {
            LOGGER.error("Provided server certificate is not readable [{}].", certificate, e);
        }

        // the certificate could not be read, connect without it
        return driver.connect(url, info);
    }

    @Override
    public boolean acceptsURL(final String url) {
        // Because this returns false, DriverManager never picks this driver by URL; it is reached
        // only when connect is called on it directly.
        return false;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 0;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        return null;
    }

    /**
     * Lets the deferred connect be handed to wrap as a lambda, together with the interface class
     * it must satisfy.
     */
    @FunctionalInterface
    public interface DriverManagerConnect {
        Connection getConnection() throws SQLException;
    }
}
