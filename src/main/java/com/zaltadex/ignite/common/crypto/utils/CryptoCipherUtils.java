package com.zaltadex.ignite.common.crypto.utils;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Symmetric encryption with the BouncyCastle provider. For block modes with an IV (such as CBC)
 * a random IV is generated and written in front of the cipher text.
 */
public final class CryptoCipherUtils {

	/**
	 * One provider instance is shared with CryptoKeyUtils. It is passed to getInstance directly,
	 * so it need not be registered with Security.
	 */
	static final Provider PROVIDER = new BouncyCastleProvider();

	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoCipherUtils() {
	}

	/**
	 * The IV (when the transformation needs one) followed by the cipher text.
	 */
	public static byte[] encrypt(String transformation, Key key, byte[] plainBytes) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		if (needsIv(transformation)) {
			// The IV is one block long, 16 bytes for AES, and a fresh random IV is drawn on every
			// call.
			byte[] iv = new byte[cipher.getBlockSize()];
			RANDOM.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return CryptoUtils.concatenateByteArrays(iv, cipher.doFinal(plainBytes));
		}
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(plainBytes);
	}

	/**
	 * Decrypts what encrypt wrote; with ivPrepended the IV is read from the first block.
	 */
	public static byte[] decrypt(String transformation, Key key, byte[] encryptedBytes, boolean ivPrepended)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		// With ivPrepended the first block is the IV. For example, with AES/CBC 48 bytes split
		// into a 16-byte IV and 32 bytes of cipher text.
		if (ivPrepended && needsIv(transformation)) {
			byte[][] parts = CryptoUtils.splitByteArrays(encryptedBytes, cipher.getBlockSize());
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(parts[0]));
			return cipher.doFinal(parts[1]);
		}
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(encryptedBytes);
	}

	private static boolean needsIv(String transformation) {
		String[] parts = transformation.split("/");
		// The mode is the second slash-separated part, compared ignoring case. A bare algorithm
		// name, ECB or NONE needs no IV, and any other mode is taken to need one.
		return parts.length > 1 && !"ECB".equalsIgnoreCase(parts[1]) && !"NONE".equalsIgnoreCase(parts[1]);
	}
}
