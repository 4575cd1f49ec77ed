/*
 * Holds this server's RSA key pair, generated at 2048 bits on first use and kept for the life of
 * the instance. CentralAuthenticationFilter compares getPublicKeyHash with the client's CNF-PK1
 * header. It passes CNF-PK2 to getSecretKey to unwrap an AES key with the private key, then calls
 * decrypt on each hex-encoded value.
 */
package com.zaltadex.iwc.webservice.auth;

import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoCipherUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoDigestUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoKeyUtils;

import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CentralKeyStore {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CentralKeyStore.class);
	
	public static final String SECRET_KEY_ALGORITHM = "AES";
	public static final String SYMMETRIC_CIPHER = "AES/CBC/PKCS7Padding";
	public static final String ASYMMETRIC_CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

	private KeyPair keyPair;
	private String wrappedSecretKeyHex;
	
	public PublicKey getPublicKey() {
		
		if (keyPair == null) {
			initializeKeyPair();
		}
		
		return keyPair.getPublic();
	}
	
	/*
	 * return the Hex public key
	 */
	public String getPublicKeyString() {
		
		return CodecUtils.bytesToHexString(getPublicKey().getEncoded());
	}

	/*
	 * return the Hex digest of the public key
	 */
	public String getPublicKeyHash() {
		
		return CodecUtils.bytesToHexString(CryptoDigestUtils.generateSimpleDigest(getPublicKey().getEncoded()));
	}
	
	public PrivateKey getPrivateKey() {
		if (keyPair == null) {
			initializeKeyPair();
		}
		return keyPair.getPrivate();
	}
	
	/**
	 * Synchronized with a repeated null check so that concurrent first calls generate a single
	 * pair; if generation throws, the error is only logged and keyPair stays null.
	 */
	private synchronized void initializeKeyPair() {
		
		if (keyPair == null) {
			try {
				keyPair = CryptoKeyUtils.generateKeyPair("RSA", 2048);
			} catch (Exception e) {
				LOGGER.error("Unable to generate a key pair", e);
			}
		}
	}
	
	public Key getSecretKey(String wrappedKeyHex) throws Exception {
		
		// The wrapped key arrives as hex; it is unwrapped with the private key under
		// ASYMMETRIC_CIPHER into an AES secret key.
		byte[] wrappedKey = CodecUtils.hexStringToBytes(wrappedKeyHex);
		
		return CryptoKeyUtils.unwrapKey(ASYMMETRIC_CIPHER, getPrivateKey(), wrappedKey, SECRET_KEY_ALGORITHM,
				Cipher.SECRET_KEY);
	}
	
	public void setSecretSharedKey(String secretSharedKey) {
		wrappedSecretKeyHex = secretSharedKey;
	}
	
	public String getSecretSharedKey() {
		return wrappedSecretKeyHex;
	}
	
	public String decrypt(Key secretKey, String value) throws Exception {
		byte[] decBytes = CryptoCipherUtils.decrypt(SYMMETRIC_CIPHER, secretKey, CodecUtils.hexStringToBytes(value), true);
		// The decrypted bytes become a String in the platform default charset.
		return new String(decBytes);
	}
}
