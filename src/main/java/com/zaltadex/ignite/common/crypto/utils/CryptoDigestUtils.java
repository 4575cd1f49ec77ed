package com.zaltadex.ignite.common.crypto.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests of bytes and text (UTF-8).
 */
public final class CryptoDigestUtils {

	private static final String DIGEST_ALGORITHM = "SHA-256";

	private CryptoDigestUtils() {
	}

	public static byte[] generateSimpleDigest(byte[] bytes) {
		try {
			// A new MessageDigest is made per call, so concurrent callers share no state.
			return MessageDigest.getInstance(DIGEST_ALGORITHM).digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			// every Java runtime provides SHA-256
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The digest of the text as lower-case hex (64 characters).
	 */
	public static String generateSHADigestWithHexadecimalOutput(String text) {
		// The 32 digest bytes give 64 hex characters.
		return CodecUtils.bytesToHexString(generateSimpleDigest(CodecUtils.getBytesFromString(text)));
	}

	/**
	 * The digest of the text as Base64 (44 characters).
	 */
	public static String generateMessageDigest(String text) {
		// The 32 bytes give 44 Base64 characters: 11 groups of 4, the last ending in one '=' of
		// padding.
		return CodecUtils.bytesToBase64(generateSimpleDigest(CodecUtils.getBytesFromString(text)));
	}
}
