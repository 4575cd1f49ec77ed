/*
 * Carries the mutable settings that Digester.generateHMAC reads: provider, MAC algorithm, salt
 * generator, salt length and output text codec. The defaults produce an HMAC-SHA256 from the BC
 * provider with a fresh 16-byte random salt, encoded as Base64.
 */
package com.zaltadex.ignite.common.crypto.digest;

import com.zaltadex.ignite.common.crypto.CryptoCodec;
import com.zaltadex.ignite.common.crypto.FixedSaltGenerator;
import com.zaltadex.ignite.common.crypto.RandomSaltGenerator;
import com.zaltadex.ignite.common.crypto.SaltGenerator;

/**
 * Mutable class to contain the parameters for digest algorithms. Used to simplify communication with
 * Digester class.
 * 
 */
public class DigestParameters {
	
	private String provider = "BC";
	private String algorithm = "HMACSHA256";
	private SaltGenerator saltGenerator = new RandomSaltGenerator();
	/**
	 * A size of zero or less makes Digester skip salting entirely, whatever generator is set.
	 */
	private int saltSizeInBytes = 16;
	private int interationCount = 1;
	private CryptoCodec stringOutputEncoding = CryptoCodec.BASE64;
	
	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public SaltGenerator getSaltGenerator() {
		return saltGenerator;
	}

	public void setSaltGenerator(SaltGenerator saltGenerator) {
		this.saltGenerator = saltGenerator;
	}

	public int getSaltSizeInBytes() {
		return saltSizeInBytes;
	}

	public void setSaltSizeInBytes(int saltSizeInBytes) {
		this.saltSizeInBytes = saltSizeInBytes;
	}
	
	/**
	 * Keeps the size and the generator consistent. A 4-byte salt sets the size to 4, so Digester
	 * asks for 4 bytes and gets this array back. An empty array sets the size to 0, which turns
	 * salting off. A null salt throws before either field changes.
	 */
	public void setFixedSalt(byte[] salt, boolean includeSaltInEncryptionResults) {
		this.saltSizeInBytes = salt.length;
		this.saltGenerator = new FixedSaltGenerator(salt, includeSaltInEncryptionResults);
	}

	public int getInterationCount() {
		return interationCount;
	}

	public void setInterationCount(int interationCount) {
		this.interationCount = interationCount;
	}
	
	public CryptoCodec getStringOutputEncoding() {
		return stringOutputEncoding;
	}

	public void setStringOutputEncoding(CryptoCodec stringOutputEncoding) {
		this.stringOutputEncoding = stringOutputEncoding;
	}
}
