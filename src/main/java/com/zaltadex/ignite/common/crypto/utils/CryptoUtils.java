package com.zaltadex.ignite.common.crypto.utils;

/**
 * Byte array helpers for laying out salts, IVs and cipher text.
 */
public final class CryptoUtils {

	private CryptoUtils() {
	}

	public static byte[] concatenateByteArrays(byte[] first, byte[] second) {
		// The lengths add: a 16-byte IV and 32 bytes of cipher text give 48 bytes. Both inputs are
		// copied, not shared.
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Splits into {the first firstLength bytes, the rest}.
	 *
	 * @throws IllegalArgumentException when the array is shorter than firstLength
	 */
	public static byte[][] splitByteArrays(byte[] bytes, int firstLength) {
		// An equal length is allowed and leaves the second part empty.
		if (bytes.length < firstLength) {
			throw new IllegalArgumentException("Array of " + bytes.length + " bytes cannot be split at " + firstLength);
		}
		byte[] first = new byte[firstLength];
		byte[] second = new byte[bytes.length - firstLength];
		System.arraycopy(bytes, 0, first, 0, firstLength);
		System.arraycopy(bytes, firstLength, second, 0, second.length);
		return new byte[][] { first, second };
	}
}
