package com.telletix.dpa.orion.integration;

import com.telletix.informationservice.simpleclient.Swis;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrionConnectionPortValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrionConnectionPortValidator.class);
    /**
     * Overridable through a system property, read once when the class loads; later changes to the
     * property have no effect.
     */
    private static final String orionCustomCertPort = System.getProperty("com.zaltadex.orion.hco.custom.port", "17774");
    /**
     * Static and shared by every instance, keyed by the hostname exactly as passed in. A plain
     * HashMap, so concurrent calls are not synchronized.
     */
    private static final Map<String, String> hostPortMapping = new HashMap<String, String>(); // cache for hostname :
    // ORION_PORT
    private static final String PORT_DELIMITER = ":";


    /**
     * First check if mapping exists in the hostPortMapping hashMap. If mapping exists use it. If not append
     * orioncustomcertport to hostname and create a temp swis connection and try to execute a simple query like
     * "SELECT TOP 1 Name FROM Metadata.Entity". If that fails to connect create swis connection without the
     * orionCustomCertPort value appended. Finally, store the mapping in hostPortMapping hashMap.
     * 
     * @param hostname
     *            to connect to
     * @param userName
     *            to authenticate
     * @param password
     *            to authenticate
     * @return swis object
     * @throws MalformedURLException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     */
    public Swis createSwisAfterPortValidation(String hostname, String userName, String password)
            throws MalformedURLException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A cached entry wins over everything else, including a hostname that already carries a
        // port.
        String orionHost = hostPortMapping.get(hostname);
        // check if there is mapping in the cache
        if (orionHost != null) {
            return new Swis(orionHost, userName, password);
        }
        // if hostname has a port number used user provided port number
        if (hostname.contains(PORT_DELIMITER)) {
            return new Swis(hostname, userName, password);
        }
        String hostnameWithPort = hostname + PORT_DELIMITER + orionCustomCertPort;
        // SWIS obj to be used for this connection attempt
        Swis swis = new Swis(hostnameWithPort, userName, password);
        try {
            // Any query result counts as success; the probe only shows that the custom port
            // answers.
            swis.queryForString("SELECT TOP 1 Name FROM Metadata.Entity", "Name");
            // Store in cache
            hostPortMapping.put(hostname, hostnameWithPort);
        } catch (ConnectException e1) {
            // Deliberately suppressing ConnectException error from trace
            LOGGER.warn("OrionCustomCertPort {} Connection ERROR is : {} ", orionCustomCertPort,
                    e1.getLocalizedMessage());
            // Try creating a swis connection without the custom port appended
            swis = new Swis(hostname, userName, password);
            // Store the default connection in cache
            hostPortMapping.put(hostname, hostname);
        } catch (Exception e1) {
            // Non-connection failures return the custom-port Swis anyway and cache nothing, so the
            // next call probes again.
            LOGGER.warn("validateSwisPort queryForString ERROR is : {} ", e1.getLocalizedMessage());
        }
        return swis;
    }

}
