package com.zaltadex.ignite.common.security.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * Trust manager that holds a list of trust managers and delegates the
 * certificate trust checks to the list member trust managers. For each trust
 * check, the member trust managers are queried in the order given in
 * constructor and a check passes if one of the managers succeeds. If none
 * succeeds, the last thrown {@link CertificateException} is thrown, or the last
 * thrown runtime exception if there was no {@link CertificateException}. The
 * returned list of accepted issuers is a combination of all accepted issuers
 * by the member managers.
 * </p>
 * <p>
 * This implementation is thread-safe.
 * </p>
 * 
 */
public class CompositeX509TrustManager implements X509TrustManager {

	private final X509TrustManager[] trustManagers;

	private final X509Certificate[] acceptedIssuers;

	/**
	 * @param trustManagers trust managers to set within this composite trust
	 * manager
	 * @throws IllegalArgumentException if the given collection is null
	 */
	public CompositeX509TrustManager(Collection<X509TrustManager> trustManagers) {
		if (trustManagers == null) {
			throw new IllegalArgumentException("The trustManagers argument cannot be null.");
		}
		// Copies the collection to an array, so later changes to the caller's collection do not
		// affect this manager.
		this.trustManagers = trustManagers.toArray(new X509TrustManager[trustManagers.size()]);
		
		// The issuers are gathered once here; issuers a member gains after construction are not
		// reflected. The set removes certificates listed by more than one member.
		Set<X509Certificate> acceptedIssuers = new HashSet<>();
		for (X509TrustManager trustManager : this.trustManagers) {
			
			X509Certificate[] trustManagerAcceptedIssuers = trustManager.getAcceptedIssuers();
			for (X509Certificate acceptedIssuerCert : trustManagerAcceptedIssuers) {
				acceptedIssuers.add(acceptedIssuerCert);
			}
		}
		this.acceptedIssuers = acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
	}

	/**
	 * <p>
	 * Delegates the security check to the member trust managers.
	 * </p>
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkImpl(chain, authType, CheckType.CLIENT_TRUSTED);
	}

	/**
	 * <p>
	 * Delegates the security check to the member trust managers.
	 * </p>
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkImpl(chain, authType, CheckType.SERVER_TRUSTED);
	}

	private enum CheckType {
		SERVER_TRUSTED, CLIENT_TRUSTED
	}

	private void checkImpl(X509Certificate[] chain, String authType, CheckType checkType) throws CertificateException {

		CertificateException lastCertificateException = null;
		RuntimeException lastNonCertificateException = null;

		// First success wins: later managers are not asked once one accepts the chain.
		for (X509TrustManager trustManager : trustManagers) {
			try {
				switch (checkType) {
				case CLIENT_TRUSTED:
					trustManager.checkClientTrusted(chain, authType);
					return;
				case SERVER_TRUSTED:
					trustManager.checkServerTrusted(chain, authType);
					return;
				default:
					return;
				}
			} catch (CertificateException e) {
				lastCertificateException = e;
			} catch (RuntimeException e) {
				lastNonCertificateException = e;
			}
		}

		// A CertificateException is preferred over a runtime failure, whatever order they happened
		// in.
		if (lastCertificateException != null) {
			throw lastCertificateException;
		} else if (lastNonCertificateException != null) {
			throw lastNonCertificateException;
		} else {
			// With no member managers no exception is recorded, so every chain is accepted.
			return;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns the shared internal array, not a copy.
		return this.acceptedIssuers;
	}

}
