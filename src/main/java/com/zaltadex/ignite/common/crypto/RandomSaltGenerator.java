package com.zaltadex.ignite.common.crypto;

import java.security.SecureRandom;

/**
 * Simple SaltGenerator that acts as wrapper of java SecureRandom. Always returns true on
 * <tt>includeSaltInEncryptionResults()</tt>.
 * 
 */
public class RandomSaltGenerator implements SaltGenerator {

	@Override
	public byte[] generateSalt(int length) {
		// Fills exactly length bytes, with a fresh SecureRandom for each call.
		byte[] bytes = new byte[length];
		SecureRandom random = new SecureRandom();
		random.nextBytes(bytes);
		return bytes;
	}

	@Override
	public boolean includeSaltInEncryptionResults() {
		return true;
	}

}
