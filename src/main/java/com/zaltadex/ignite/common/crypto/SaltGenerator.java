package com.zaltadex.ignite.common.crypto;

/**
 * Interface that allows users to set values for their salt generation should the applications design
 * not warrant the use of standard providers. 
 *
 */
public interface SaltGenerator {
	
	/**
	 * Returns the salt bytes to use for one digest or encryption.
	 */
	byte[] generateSalt(final int length);
	
	boolean includeSaltInEncryptionResults();
}
