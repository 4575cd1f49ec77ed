/*
 * Builds a Jasypt password-based string encryptor set up with the BC provider name, a PBE
 * algorithm chosen by key size and a caller-supplied iteration count.
 */
package com.zaltadex.ignite.common.crypto;

import java.util.HashMap;
import java.util.Map;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;

/**
 * Simple way to create a StringEncryptor that can use stronger PBE algorithms.
 * 
 */
public class CipherFactory {
	
	private final static String JCE_PROVIDER_NAME = "BC";

	/**
	 * Only key sizes 128 and 256 have an entry; the static block fills the map once and it is only
	 * read after that.
	 */
	private static final Map<Integer, String> PBE_ALGORITHMS = new HashMap<Integer, String>();
	static {
		PBE_ALGORITHMS.put(128, "PBEWITHSHA1AND128BITAES-CBC-BC");
		PBE_ALGORITHMS.put(256, "PBEWITHSHA256AND256BITAES-CBC-BC");
	}
	
	public static StandardPBEStringEncryptor getPasswordBasedStringEncryptor(final int keySize, final int keyObtentionIterations) {

		String algorithm = PBE_ALGORITHMS.get(keySize);

		// Any other size, for example 192, throws IllegalArgumentException before any config or
		// encryptor is built.
		if (algorithm == null)  {
			throw new IllegalArgumentException("Unsupported key size [" + keySize + "] for PBE.");
		}

		SimpleStringPBEConfig config = new SimpleStringPBEConfig();
		config.setProviderName(JCE_PROVIDER_NAME);
		config.setAlgorithm(algorithm);
		config.setKeyObtentionIterations(keyObtentionIterations);

		StandardPBEStringEncryptor stringEncryptor = new StandardPBEStringEncryptor();

		stringEncryptor.setConfig(config);
		return stringEncryptor;
	}
}
