/*
 * Keeps the CyberArk client's HTTP executor in step with the trust store. It registers with the
 * certificates service on construction. On each trust store change it builds a fresh executor from
 * the factory and swaps it into the remote credentials manager. A failed swap is logged and
 * rethrown to the notifier.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.iwc.security.certificates.TrustedCertificatesListener;
import com.zaltadex.iwc.security.certificates.TrustedCertificatesManagementService;
import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.CredentialsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Listens for trusted certificates changes with {@link TrustedCertificatesListener#onTrustStoreChange()} event.
 */
public class CredentialsRuntimeManager implements TrustedCertificatesListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsRuntimeManager.class);

    @Autowired
    CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    @Autowired
    CyberArkHttpExecutorFactory httpExecutorFactory;

    final TrustedCertificatesManagementService trustedCertificatesManagementService;

    @Autowired
    public CredentialsRuntimeManager(TrustedCertificatesManagementService trustedCertificatesManagementService) {
        this.trustedCertificatesManagementService = trustedCertificatesManagementService;
        // Registration happens here, before Spring injects the two @Autowired fields above.
        this.trustedCertificatesManagementService.registerTrustedCertificatesListener(this);
    }

    @Override
    public void onTrustStoreChange() throws CredentialsException {
        try {
            cyberArkRemoteCredentialsManager.replaceHttpExecutor(httpExecutorFactory.newHttpExecutor());
        } catch (CredentialsException e) {
            LOGGER.error(
                    "Error occurred when updating CyberArk integration. DPA restart is needed in order for changes in the trust "
                            + "store to take effect for the CyberArk integration.", e);
            throw e;
        }
    }
}
