/*
 * Chooses between Base64 and hexadecimal text for byte arrays, handing both encoding and decoding
 * to CodecUtils.
 */
package com.zaltadex.ignite.common.crypto;

import com.zaltadex.ignite.common.crypto.utils.CodecUtils;

/**
 * Implements simple crypto codecs for String interfaces.
 */
public enum CryptoCodec {
	
	BASE64,
	HEX;
	
	public String encode(final byte[] bytes) {
		
		// Any constant other than BASE64 falls through to hex.
		if (this == BASE64) 
			return CodecUtils.bytesToBase64(bytes); 
		else
			return CodecUtils.bytesToHexString(bytes);
	}
	
	public byte[] decode(final String encodedBytes) {
		if (this == BASE64) 
			return CodecUtils.base64ToBytes(encodedBytes); 
		else
			return CodecUtils.hexStringToBytes(encodedBytes);
		
	}

}
