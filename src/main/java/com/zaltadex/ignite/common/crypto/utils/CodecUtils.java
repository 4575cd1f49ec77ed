package com.zaltadex.ignite.common.crypto.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Text encodings of binary data: UTF-8 for strings, standard Base64 and lower-case hex.
 */
public final class CodecUtils {

	private CodecUtils() {
	}

	public static byte[] getBytesFromString(String text) {
		// UTF-8 is used in both directions, so text round-trips whatever the platform's default
		// charset is.
		return text.getBytes(StandardCharsets.UTF_8);
	}

	public static String getStringFromBytes(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String bytesToBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Surrounding blanks and line breaks are ignored.
	 */
	public static byte[] base64ToBytes(String base64) {
		// The MIME decoder, unlike the basic one, skips line breaks and other non-alphabet
		// characters inside the text, so wrapped Base64 decodes. Null input throws on trim.
		return Base64.getMimeDecoder().decode(base64.trim());
	}

	public static String stringToBase64(String text) {
		return bytesToBase64(getBytesFromString(text));
	}

	public static String base64ToString(String base64) {
		return getStringFromBytes(base64ToBytes(base64));
	}

	public static String bytesToHexString(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/**
	 * Either case is accepted.
	 *
	 * @throws IllegalArgumentException for an odd length or a non-hex character
	 */
	public static byte[] hexStringToBytes(String hex) {
		try {
			// The input is trimmed first, so a trailing newline does not count toward the
			// odd-length check.
			return Hex.decodeHex(hex.trim());
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Invalid hex string", e);
		}
	}
}
