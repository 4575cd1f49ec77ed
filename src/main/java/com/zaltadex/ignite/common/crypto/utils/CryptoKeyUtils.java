/*
 * Creates key pairs and secret keys, rebuilds public keys from their encoding, and wraps or
 * unwraps keys. Every method uses the BouncyCastle provider instance held by CryptoCipherUtils and
 * gets a fresh generator, factory or cipher per call, so no state is shared between calls.
 */
package com.zaltadex.ignite.common.crypto.utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Key generation and key wrapping, with the BouncyCastle provider.
 */
public final class CryptoKeyUtils {

	private CryptoKeyUtils() {
	}

	public static KeyPair generateKeyPair(String algorithm, int keySize) throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, CryptoCipherUtils.PROVIDER);
		// keySize is in the algorithm's own measure, for RSA the modulus length in bits.
		generator.initialize(keySize);
		return generator.generateKeyPair();
	}

	/**
	 * A public key from its X.509 encoding (Key.getEncoded of a public key).
	 */
	public static PublicKey generatePublicKeyFromEncodedBytes(String algorithm, byte[] encoded) throws GeneralSecurityException {
		return KeyFactory.getInstance(algorithm, CryptoCipherUtils.PROVIDER).generatePublic(new X509EncodedKeySpec(encoded));
	}

	public static Key generateSecretKey(String algorithm, int keySize) throws GeneralSecurityException {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm, CryptoCipherUtils.PROVIDER);
		generator.init(keySize);
		return generator.generateKey();
	}

	public static byte[] wrapKey(String transformation, Key wrappingKey, Key keyToWrap) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, CryptoCipherUtils.PROVIDER);
		// The transformation and key given here must be given again to unwrapKey for the wrapped
		// bytes to be read back.
		cipher.init(Cipher.WRAP_MODE, wrappingKey);
		return cipher.wrap(keyToWrap);
	}

	/**
	 * The reverse of wrapKey; keyType is Cipher.SECRET_KEY, PUBLIC_KEY or PRIVATE_KEY.
	 */
	public static Key unwrapKey(String transformation, Key unwrappingKey, byte[] wrappedKey, String wrappedKeyAlgorithm,
			int keyType) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, CryptoCipherUtils.PROVIDER);
		// unwrappingKey is the same secret key, or the private key when a public key did the
		// wrapping; wrappedKeyAlgorithm names the restored key's algorithm, such as "AES".
		cipher.init(Cipher.UNWRAP_MODE, unwrappingKey);
		return cipher.unwrap(wrappedKey, wrappedKeyAlgorithm, keyType);
	}
}
