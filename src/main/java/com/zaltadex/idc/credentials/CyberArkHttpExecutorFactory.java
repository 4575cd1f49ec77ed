/*
 * Builds the HTTP executor used to call CyberArk, reading every setting from
 * CyberArkSettingsService each time newHttpExecutor is called and wiring in the shared trust
 * managers. Password properties are converted to char arrays, and a missing one stays null. If
 * building the executor throws, the caller still gets an executor, but its doGet always fails with
 * a CredentialsException and its close does nothing. The problem therefore shows up when a
 * credential request is made, not when the executor is created.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.ignite.common.security.ssl.CustomTrustManagerFactory;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.cyberark.CyberArkDefaultHttpExecutor;
import com.telletix.dpa.credentials.cyberark.CyberArkHttpResponse;
import com.telletix.dpa.credentials.cyberark.CyberArkProperty;
import com.telletix.dpa.credentials.cyberark.CyberArkSettingsService;
import com.telletix.dpa.credentials.domain.CredentialsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CyberArkHttpExecutorFactory {

    /**
     * Used for the trace line of resolved settings and for the error logged when the executor
     * cannot be built.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CyberArkHttpExecutorFactory.class);

    @Autowired
    private CustomTrustManagerFactory customTrustManagerFactory;

    @Autowired
    private CyberArkSettingsService cyberArkSettingsService;

    /**
     * Settings are read on every call, so a changed CyberArk property takes effect the next time
     * an executor is requested.
     */
    public CyberArkDefaultHttpExecutor newHttpExecutor() {
        String baseUri = cyberArkSettingsService.getPropertyValue(CyberArkProperty.BASE_URI);
        String keyStoreLocation = cyberArkSettingsService.getPropertyValue(CyberArkProperty.KEYSTORE_LOCATION);
        String keyStoreType = cyberArkSettingsService.getPropertyValue(CyberArkProperty.KEYSTORE_TYPE);
        char[] keyStorePassword = getCyberArkPasswordPropertyValue(CyberArkProperty.KEYSTORE_PASSWORD);
        char[] keyPass = getCyberArkPasswordPropertyValue(CyberArkProperty.KEY_PASSWORD);
        // The -1 fallback is the "not configured" marker checked before the builder is given a
        // timeout.
        int requestTimeoutMillis = StringUtils.stringToInt(cyberArkSettingsService.getPropertyValue(CyberArkProperty.REQUEST_TIMEOUT_MILLIS), -1);
        boolean disableHostnameVerification = StringUtils.stringToBoolean(cyberArkSettingsService.getPropertyValue(CyberArkProperty.DISABLE_HOSTNAME_VERIFICATION), false);

        // The two password values are deliberately not among the logged arguments.
        LOGGER.trace("Cyber Ark properties: {}=[{}],  {}=[{}], {}=[{}], {}=[{}], {}=[{}]",
                CyberArkProperty.BASE_URI, baseUri,
                CyberArkProperty.KEYSTORE_LOCATION, keyStoreLocation,
                CyberArkProperty.KEYSTORE_TYPE, keyStoreType,
                CyberArkProperty.REQUEST_TIMEOUT_MILLIS, requestTimeoutMillis,
                CyberArkProperty.DISABLE_HOSTNAME_VERIFICATION, disableHostnameVerification
        );

        try {
            CyberArkDefaultHttpExecutor.Builder builder = new CyberArkDefaultHttpExecutor.Builder();
            builder.setKeyStoreLocation(keyStoreLocation)
                    .setKeyPass(keyPass)
                    .setKeyStoreType(keyStoreType)
                    .setKeyStorePass(keyStorePassword)
                    .setDisableHostnameVerification(disableHostnameVerification)
                    .setTrustManagers(customTrustManagerFactory.getTrustManagers());
            // Only a value of zero or more reaches setTimeoutMillis; for example, "0" gives 0 and
            // is applied, while -1 leaves the builder's timeout setter uncalled.
            if (requestTimeoutMillis > -1) {
                builder.setTimeoutMillis(requestTimeoutMillis);
            }
            return builder.build();
        } catch (Exception e) {
            LOGGER.error("Remote CyberArk can't be configured using the provided properties.");
            // The fallback is an anonymous subclass with a null constructor argument, and it
            // overrides only doGet and close.
            return new CyberArkDefaultHttpExecutor(null) {
                public CyberArkHttpResponse doGet(String relativeUrl) {
                    throw new CredentialsException("CyberArk integration is not valid. Please check the DPA Server logs for more information.");
                }

                public void close() {
                    //silently ignore
                }
            };
        }
    }

    /**
     * Maps a null stored password to null rather than to an empty array, so the builder can tell
     * an absent password from an empty one.
     */
    private char[] getCyberArkPasswordPropertyValue(CyberArkProperty password) {
        String passwordPropertyValue = cyberArkSettingsService.getPasswordPropertyValue(password);
        if (passwordPropertyValue == null) {
            return null;
        }
        return passwordPropertyValue.toCharArray();
    }
}
