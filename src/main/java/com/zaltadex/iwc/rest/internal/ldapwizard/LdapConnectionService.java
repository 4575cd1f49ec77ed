/*
 * Validates an LDAP directory configuration entered in a setup wizard, in stages: required fields,
 * credential resolution, host and port reachability, SSL trust, a bind with the account, and
 * finally the base DN and optional search bases. Most failures are reported by adding an error
 * code to RestMessageHandler and returning false or null rather than throwing. Credentials come
 * either from CyberArk, looked up by the model's query, or from the model's username and password.
 * The instance keeps state between calls: certificates downloaded during an SSL check stay in
 * fields, where the getters expose them and a later import reads them. The setters must supply the
 * SSL service, credentials initializer and CyberArk manager before any validation runs.
 */
package com.zaltadex.iwc.rest.internal.ldapwizard;

import com.zaltadex.idc.ldap.LdapConfigurationUtils;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.security.ssl.SslService;
import com.zaltadex.ignite.common.security.ssl.TrustStoreUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.CertificateType;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConfigDTO;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.LdapConnectionProperties;
import com.zaltadex.iwc.rest.internal.ldapwizard.domain.ServiceType;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.net.ssl.SSLHandshakeException;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps the various test stages of the setup wizard.
 */
class LdapConnectionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LdapConnectionService.class);
    private static final String CERTIFICATE_ALIAS_PREFIX = "dpa_ldap_cert_";
    /**
     * Matches the whole message only when it begins with one of three phrases, such as "No subject
     * alternative DNS name matching". hostNameCheckFailed uses it to tell a host name mismatch
     * apart from other handshake failures.
     */
    private static final Pattern HOST_NAME_CHECK_FAILED = Pattern.compile("^No subject alternative ((names present)|(DNS name matching)|(names matching IP address))(.)*");
    private final ResourceBundle resourceBundle = ResourceBundle.getBundle("idcWizard");
    private SslService sslService;
    private CredentialsInitializer credentialsInitializer;
    private CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;
    /**
     * Set by downloadSSLCertificate and kept on this instance across calls. Either one may be null
     * when the server did not supply it.
     */
    private X509Certificate rootCertificate;
    private X509Certificate serverCertificate;

    public void setSslService(SslService sslService) {
        this.sslService = sslService;
    }

    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
        this.credentialsInitializer = credentialsInitializer;
    }

    public void setCyberArkRemoteCredentialsManager(CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager) {
        this.cyberArkRemoteCredentialsManager = cyberArkRemoteCredentialsManager;
    }

    X509Certificate getRootCertificate() {
        return rootCertificate;
    }

    X509Certificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * Runs the stages in order and stops at the first failure, so only that stage's message is
     * recorded. Because of the short-circuit, the bind in validateCredentials is tried only after
     * validateConnection has confirmed reachability and, for SSL, trust.
     */
    boolean validateLdap(LdapConfigDTO model) {
        if (!validateConfig(model)) {
            return false;
        }

        // The password is converted before resolveCredentials picks a source; with CyberArk
        // enabled, the username and password are not used.
        Credentials credentials = resolveCredentials(model.getUsername(), model.getPassword().toCharArray(), model.getCredentialsQuery());
        if (credentials == null) {
            return false;
        }

        LdapConnectionProperties connectionProperties = new LdapConnectionProperties(model.getDomain(), model.getPort(), model.isSsl(), credentials);
        if (!validateConnection(connectionProperties, model.getCertificateType()) || !validateCredentials(connectionProperties, model.getServiceType())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the default base DN already in the model if present. Otherwise it discovers one over
     * LDAP and stores it in the model, so the model is mutated. A discovery failure is only
     * logged, and whatever value the model still holds is returned. The result is null when
     * credentials cannot be resolved.
     */
    String getBaseDnDefault(LdapConfigDTO model) {
        Credentials credentials = resolveCredentials(model.getUsername(), model.getPassword().toCharArray(), model.getCredentialsQuery());
        if (credentials == null) {
            return null;
        }

        if (StringUtils.isEmpty(model.getBaseDNDefault())) {
            try {
                model.setBaseDNDefault(LdapConfigurationUtils.getBaseDn(new LdapConnectionProperties(model.getDomain(), model.getPort(), model.isSsl(), credentials)));
                LOGGER.info("Discovered Base DN default: {}", model.getBaseDNDefault());
            } catch (Exception exception) {
                LOGGER.error("Could not discover default base DN.", exception);
            }
        }
        return model.getBaseDNDefault();
    }

    /**
     * Credentials are resolved again here rather than reused from validateLdap, so with CyberArk
     * each call queries it anew.
     */
    boolean validateBaseDN(LdapConfigDTO model) {

        Credentials credentials = resolveCredentials(model.getUsername(), model.getPassword().toCharArray(), model.getCredentialsQuery());
        if (credentials == null) {
            return false;
        }

        if (StringUtils.isEmpty(model.getBaseDN())) {
            LOGGER.info("Validation of Base DN failed. Reason: No Base DN specified.");
            RestMessageHandler.addMessage(ExceptionCode.DS_SEARCH_BASEDN_EMPTY, MessageSeverity.ERROR);
            return false;
        }

        LOGGER.info("Validating Base DN. Base DN={}", model.getBaseDN());
        LdapConnectionProperties connectionProperties = new LdapConnectionProperties(model.getDomain(), model.getPort(), model.isSsl(), credentials);
        // The three checks short-circuit: the entered base DN is compared with the default first,
        // then the user search base, then the group search base. Only the first failing check adds
        // a message.
        return validateBaseDistinguishedName(model.getBaseDNDefault(), model.getBaseDN()) &&
            validateUserSearchBase(connectionProperties, model.getBaseDN(), model.getUserSearchBase(), model.getServiceType()) &&
            validateGroupSearchBase(connectionProperties, model.getBaseDN(), model.getGroupSearchBase(), model.getServiceType());
    }

    /**
     * The checks are an else-if chain, so only the first problem found is reported. The port must
     * lie in 1..65535; for example, 0 and 65536 are both rejected. A username and password are
     * required only without CyberArk, and a credentials query only with it.
     */
    private boolean validateConfig(LdapConfigDTO model) {
        final boolean cyberarkCredentialsEnabled = credentialsInitializer.isCyberArkEnabled(CredentialsType.LDAP);
        if (StringUtils.isEmpty(model.getDomain())) {
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_DOMAIN_REQUIRED, MessageSeverity.ERROR);
        } else if (model.getPort() <= 0 || model.getPort() >= 65536) {
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_PORT_IS_NOT_A_NUMBER, MessageSeverity.ERROR);
        } else if (!cyberarkCredentialsEnabled && StringUtils.isEmpty(model.getUsername())) {
            RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_USERNAME, MessageSeverity.ERROR);
        } else if (!cyberarkCredentialsEnabled && StringUtils.isEmpty(model.getPassword())) {
            RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_PASSWORD, MessageSeverity.ERROR);
        } else if (cyberarkCredentialsEnabled && StringUtils.isEmpty(model.getCredentialsQuery())) {
            RestMessageHandler.addMessage(ExceptionCode.MISSING_CREDENTIALS_QUERY, MessageSeverity.ERROR);
        } else {
            return true;
        }

        return false;
    }

    /**
     * Checks plain reachability first; a non-SSL connection passes as soon as that succeeds.
     */
    private boolean validateConnection(LdapConnectionProperties connectionProperties, CertificateType certificateType) {
        LOGGER.debug("Validating domain connectivity. connectionProperties={}, certificateType={}", connectionProperties, certificateType);

        if (!LdapConfigurationUtils.verifyHostAndPort(connectionProperties.getDomain(), connectionProperties.getPort())) {
            LOGGER.info("Validation of domain failed. Reason=Could not connect to the domain. Invalid host or port.");
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_FAILED, MessageSeverity.ERROR);
            return false;
        }

        // For SSL, an UnknownHostException fails at once. Any other exception, including the
        // untrusted-certificate RuntimeException from verifySSL, leads to downloading the server
        // and root certificates. With a null certificateType the certificates are only downloaded
        // into the fields, and false is returned with no added message. With ROOT or SERVER, the
        // chosen certificate is imported and the handshake retried.
        if (connectionProperties.isSsl()) {
            try {
                verifySSL(connectionProperties.getDomain(), connectionProperties.getPort());
                LOGGER.info("Validation of domain succeeded.");
                return true;
            } catch (UnknownHostException e) {
                LOGGER.error("Validation of domain failed.", e);
                RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_SSL_CONNECTION_FAILED, MessageSeverity.ERROR);
                return false;
            } catch (Exception e) {
                LOGGER.error("Validation of domain failed.", e);
                LOGGER.info("Attempting to import certificates...");
                boolean certificateImported = downloadSSLCertificate(connectionProperties);
                if (!certificateImported) {
                    return false;
                }
                return certificateType != null && importSSLCertificate(connectionProperties.getDomain(), connectionProperties.getPort(), certificateType);
            }
        }

        return true;
    }

    /**
     * The user must be a valid DN. For Active Directory, a user principal name is accepted as
     * well. The format is checked before any bind is attempted.
     */
    private boolean validateCredentials(LdapConnectionProperties connectionProperties, ServiceType serviceType) {
        if (!LdapUtils.isValidDN(connectionProperties.getUser())) {
            if (serviceType != ServiceType.AD) {
                LOGGER.info("Validation of account failed. Reason=The LDAP user name format is invalid.");
                RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_LDAP_USERNAME_FORMAT, MessageSeverity.ERROR);
                return false;
            } else if (!LdapUtils.isUserPrincpalName(connectionProperties.getUser())) {
                LOGGER.info("Validation of account failed. Reason=The AD user name format is invalid.");
                RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_AD_USERNAME_FORMAT, MessageSeverity.ERROR);
                return false;
            }
        }
        // An SSL handshake failure is reported as a host name mismatch only when the root cause
        // message matches HOST_NAME_CHECK_FAILED; otherwise it counts as no connection.
        try {
            LdapConfigurationUtils.testUserPassword(connectionProperties);
            LOGGER.info("Validation of account succeeded.");
            return true;
        } catch (SSLHandshakeException e) {
            final String msg = ExceptionUtils.getRootException(e).getMessage();
            LOGGER.error("Validation of account failed. Reason={}", msg, e);
            if (hostNameCheckFailed(msg)) {
                RestMessageHandler.addMessage(ExceptionCode.DS_HOST_NAME_CHECK_FAILED, MessageSeverity.ERROR);
            } else {
                RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_NO_CONNECTION, MessageSeverity.ERROR);
            }
            return false;
        } catch (Exception e) {
            StringBuilder errMessageBuf = new StringBuilder();
            Throwable rootException = ExceptionUtils.getRootException(e);
            if (rootException instanceof NamingException) {
                NamingException namingException = (NamingException) rootException;
                String namingExceptionMessage = StringUtils.replaceNonDisplayableChars(namingException.getMessage(), "");
                boolean active = serviceType == ServiceType.AD;
                errMessageBuf.append(LdapUtils.getMessageFromException(namingException, active));
                if (StringUtils.isNotEmpty(namingExceptionMessage)) {
                    errMessageBuf.append(" Error=").append(namingExceptionMessage);
                }
            } else {
                errMessageBuf.append("Error occurred testing username and password. ").append(e);
            }
            LOGGER.error("Validation of account failed. Reason={}", errMessageBuf, e);
            RestMessageHandler.addMessage(ExceptionCode.DS_ACCOUNT_INVALID_USER_OR_PASSWORD, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * Returns false for null. matches() requires the entire message to fit the pattern. For
     * example, "No subject alternative names present" returns true, while the same text with a
     * prefix returns false.
     */
    @VisibleForTesting
    public static boolean hostNameCheckFailed(String msg) {
        if (msg != null) {
            Matcher matcher = HOST_NAME_CHECK_FAILED.matcher(msg);
            return matcher.matches();
        }
        return false;
    }

    /**
     * Rewraps only SSLHandshakeException, as a RuntimeException that carries the root cause
     * message. validateConnection's generic catch then treats it as a trust problem and starts a
     * certificate download. UnknownHostException is an IOException, so it passes through unchanged
     * to its own catch.
     */
    private void verifySSL(String host, int port) throws NoSuchAlgorithmException, IOException {
        try {
            sslService.testSslConnection(host, port);
        } catch (SSLHandshakeException e) {
            LOGGER.trace("Certificate of the LDAP server is not trusted.", e);
            Throwable rootException = ExceptionUtils.getRootException(e);
            throw new RuntimeException("Certificate of the LDAP server is not trusted: " + rootException.getMessage(), e);
        }
    }

    /**
     * Downloading is allowed only when the custom trust store is enabled; otherwise the
     * import-forbidden message is added. Index 0 holds the server certificate and index 1 the
     * root. The step fails only when both are null, and each successful fetch overwrites both
     * fields.
     */
    private boolean downloadSSLCertificate(LdapConnectionProperties connectionProperties) {
        if (TrustStoreUtils.isCustomDpaTrustStoreEnabled()) {
            try {
                X509Certificate[] certificates = LdapUtils.getServerAndRootCACertificates(connectionProperties);
                this.serverCertificate = certificates[0];
                this.rootCertificate = certificates[1];
                if (this.serverCertificate == null && this.rootCertificate == null) {
                    LOGGER.info("Certificate import failed. Reason=No certificate is available to import.");
                    RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_NO_CERT_TO_IMPORT, MessageSeverity.ERROR);
                    return false;
                }
            } catch (Exception e) {
                LOGGER.error("Certificate import failed.", e);
                RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_CERT_IMPORT_FAILED, MessageSeverity.ERROR);
                return false;
            }
            return true;
        } else {
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_CERTIFICATE_IMPORT_FORBIDDEN, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * Uses the certificate downloaded by an earlier downloadSSLCertificate call on this instance.
     * An unexpected type throws IllegalStateException, which this class does not catch.
     */
    private boolean importSSLCertificate(String domain, int port, CertificateType certificateType) {
        X509Certificate cert;
        switch (certificateType) {
            case ROOT:
                cert = this.rootCertificate;
                break;
            case SERVER:
                cert = this.serverCertificate;
                break;
            default:
                throw new IllegalStateException("Unknown type of certificate to import: " + certificateType);
        }

        if (!importApprovedSslCertificate(cert)) {
            return false;
        }

        // After the import, the handshake is retried. If an SSLHandshakeException is anywhere in
        // the cause chain, the imported certificate was not enough for trust; any other error is
        // reported as a plain SSL connection failure.
        try {
            verifySSL(domain, port);
            LOGGER.info("Validation of domain succeeded after importing certificates.");
        } catch (Exception e) {
            SSLHandshakeException ssl = ExceptionUtils.findExceptionOrSubclassInStack(SSLHandshakeException.class, e);
            if (ssl == null) {
                LOGGER.error("Validation of domain failed.", e);
                RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_SSL_CONNECTION_FAILED, MessageSeverity.ERROR);
            } else {
                LOGGER.error("Validation of domain failed. Reason=Certificate was imported as trusted but the subsequent SSL connection test failed with {}",
                    ssl.getClass().getName(), e);
                RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_SSL_FAILED_AFTER_CERT_IMPORT, MessageSeverity.ERROR);
            }
            return false;
        }

        return true;
    }

    /**
     * A null certificate, meaning nothing was downloaded for the chosen type, yields the
     * no-certificate message instead of an import. The single certificate is stored under the
     * dpa_ldap_cert_ alias prefix.
     */
    private boolean importApprovedSslCertificate(X509Certificate cert) {
        try {
            if (cert != null) {
                LOGGER.info("Importing previously approved certificate as trusted.");
                sslService.importTrustedCertificatesIntoCustomDpaTrustStore(new X509Certificate[]{cert}, CERTIFICATE_ALIAS_PREFIX, true, true);
                LOGGER.info("Certificate import succeeded.");
                return true;
            }
            LOGGER.info("Certificate import failed. Reason=No certificate is available to import.");
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_NO_CERT_TO_IMPORT, MessageSeverity.ERROR);
            return false;
        } catch (Exception e) {
            LOGGER.error("Certificate import failed.", e);
            RestMessageHandler.addMessage(ExceptionCode.DS_CONNECTION_CERT_IMPORT_FAILED, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * validateEnteredBaseDn signals rejection by throwing. Any exception, whatever its cause, is
     * reported with the single base DN code.
     */
    private boolean validateBaseDistinguishedName(String defaultBaseDn, String baseDistinguishedName) {
        try {
            LdapConfigurationUtils.validateEnteredBaseDn(defaultBaseDn, baseDistinguishedName);
            LOGGER.info("Validation of Base DN succeeded.");
            return true;
        } catch (Exception e) {
            LOGGER.error("Validation of Base DN failed.", e);
            RestMessageHandler.addMessage(ExceptionCode.DS_SEARCH_BASEDN, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * An empty user search base is optional and passes without any LDAP call.
     */
    private boolean validateUserSearchBase(LdapConnectionProperties connectionProperties, String baseDistinguishedName, String userSearchBase, ServiceType serviceType) {
        if (StringUtils.isEmpty(userSearchBase)) {
            return true;
        }
        LOGGER.info("Validating User Search Base. User Search Base={}", userSearchBase);
        try {
            LdapConfigurationUtils.validateSearchBase(connectionProperties, baseDistinguishedName, userSearchBase);
            LOGGER.info("Validation of User Search Base succeeded.");
            return true;
        } catch (Exception e1) {
            // The logged reason starts as the exception's localized message. It is replaced by
            // LdapUtils' text for a NamingException found in the cause chain, but only when that
            // text is non-empty.
            String msg = e1.getLocalizedMessage();
            NamingException namingException = ExceptionUtils.findExceptionOrSubclassInStack(NamingException.class, e1);
            if (namingException != null) {
                String newMsg = LdapUtils.getMessageFromException(namingException, false, serviceType == ServiceType.AD);
                if (StringUtils.isNotEmpty(newMsg)) {
                    msg = newMsg;
                }
            }
            LOGGER.error("Validation of User Search Base failed. Reason: {}", msg, e1);
            RestMessageHandler.addMessage(ExceptionCode.DS_SEARCH_USER_SEARCH_BASE, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * Mirrors validateUserSearchBase: empty passes, and a NamingException in the chain refines the
     * logged reason. It reports the group search base code instead.
     */
    private boolean validateGroupSearchBase(LdapConnectionProperties connectionProperties, String baseDistinguishedName, String groupSearchBase, ServiceType serviceType) {
        if (StringUtils.isEmpty(groupSearchBase)) {
            return true;
        }
        LOGGER.info("Validating Group Search Base. Group Search Base={}", groupSearchBase);
        try {
            LdapConfigurationUtils.validateSearchBase(connectionProperties, baseDistinguishedName, groupSearchBase);
            LOGGER.info("Validation of Group Search Base succeeded.");
            return true;
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            NamingException namingException = ExceptionUtils.findExceptionOrSubclassInStack(NamingException.class, e);
            if (namingException != null) {
                String newMsg = LdapUtils.getMessageFromException(namingException, false, serviceType == ServiceType.AD);
                if (StringUtils.isNotEmpty(newMsg)) {
                    msg = newMsg;
                }
            }
            LOGGER.error("Validation of Group Search Base failed. Reason: {}", msg, e);
            RestMessageHandler.addMessage(ExceptionCode.DS_SEARCH_GROUP_SEARCH_BASE, MessageSeverity.ERROR);
            return false;
        }
    }

    /**
     * With CyberArk enabled for LDAP, the credentials come only from the query, and the username
     * and password are ignored. A lookup failure adds a retrieval error and returns null, which
     * every caller treats as failure. Without CyberArk, the username and password are simply
     * wrapped.
     */
    private Credentials resolveCredentials(String username, char[] password, String credentialsQuery) {
        Credentials credentials;
        if (credentialsInitializer.isCyberArkEnabled(CredentialsType.LDAP)) {
            try {
                credentials = cyberArkRemoteCredentialsManager.getCredentials(credentialsQuery);
            } catch (Exception e) {
                LOGGER.error("Could not resolve credentials.", e);
                RestMessageHandler.addMessage(ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR, MessageSeverity.ERROR);
                return null;
            }
        } else {
            credentials = new CredentialsImpl(username, password);
        }

        return credentials;
    }
}
