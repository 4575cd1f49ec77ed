package com.zaltadex.ignite.common.crypto.utils;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists what the installed JCE providers offer.
 */
public final class JavaSecurityUtils {

	private JavaSecurityUtils() {
	}

	/**
	 * The names of the installed providers, in preference order.
	 */
	public static List<String> getInstalledSecurityProviders() {
		List<String> names = new ArrayList<>();
		// Security.getProviders returns the providers in preference order, and the list keeps that
		// order.
		for (Provider provider : Security.getProviders()) {
			names.add(provider.getName());
		}
		return names;
	}

	/**
	 * The password-based (PBE) cipher algorithms of the provider, sorted; empty when the provider
	 * is not installed.
	 */
	public static List<String> getPasswordBasedEncryptionAlgorithms(String providerName) {
		List<String> algorithms = new ArrayList<>();
		Provider provider = Security.getProvider(providerName);
		if (provider != null) {
			for (Provider.Service service : provider.getServices()) {
				// Only Cipher services count, so PBE key factories and MACs are left out. The
				// prefix test ignores case.
				if ("Cipher".equals(service.getType()) && service.getAlgorithm().toUpperCase().startsWith("PBE")) {
					algorithms.add(service.getAlgorithm());
				}
			}
		}
		// Sorted in natural String order, so upper case sorts before lower case.
		Collections.sort(algorithms);
		return algorithms;
	}
}
