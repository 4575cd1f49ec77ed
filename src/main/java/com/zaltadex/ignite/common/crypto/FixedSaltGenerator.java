package com.zaltadex.ignite.common.crypto;

/**
 * Implements the SaltGenerator interface by returning a single fixed value.
 * <p>
 * This may be useful in applications where the same message needs to be encrypted or digested multiple times
 * to process against a previous value.
 * <p>
 * Since we can not assume anything about the value of the salt, salt may need to be included in encryption 
 * or digest results. Therefore we also include a flag <tt>includeSaltInEncryptionResults</tt>;
 * 
 *
 */
public class FixedSaltGenerator implements SaltGenerator {

	private byte[] salt;
	private boolean includeSaltInEncryptionResults;
	
	/**
	 * Stores the given array without copying, so later changes to it alter the salt.
	 */
	public FixedSaltGenerator(byte[] salt, boolean includeSaltInEncryptionResults) {
		this.salt = salt;
		this.includeSaltInEncryptionResults = includeSaltInEncryptionResults;
	}

	@Override
	public byte[] generateSalt(int length) {
		// The requested length is ignored; the same array is returned on every call.
		return salt;
	}

	@Override
	public boolean includeSaltInEncryptionResults() {
		return includeSaltInEncryptionResults;
	}

}
