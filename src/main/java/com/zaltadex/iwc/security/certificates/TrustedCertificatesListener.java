package com.zaltadex.iwc.security.certificates;

/**
 * This interface must be implemented by services which caches result of {@link TrustedCertificatesManagementService#getCustomCertificates()}.
 * A new listener must be registered by {@link TrustedCertificatesManagementService#registerTrustedCertificatesListener(TrustedCertificatesListener)}.
 */
public interface TrustedCertificatesListener {
    /**
     * Callback which will be called after the trust store has been modified - new certificates imported or certificates removed.
     */
    void onTrustStoreChange() throws Exception;
}
