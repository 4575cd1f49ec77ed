/*
 * Computes an HMAC of a string under a string key. A salt can be put in front of the input and in
 * front of the output, and the result is then encoded as text with the configured codec.
 */
package com.zaltadex.ignite.common.crypto.digest;

import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoUtils;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that computes salted HMAC digests using the algorithm and provider given in DigestParameters.
 * <p/>
 */
public class Digester {
	
	public static String generateHMAC(DigestParameters params, String key, String stringToBeDigested) 
		throws GeneralSecurityException {

		byte[] input;
		byte[] salt = null;
		
		// With the default 16-byte salt, the MAC input is the 16 salt bytes followed by the
		// message bytes.
		if (params.getSaltSizeInBytes() > 0) {
			salt  = params.getSaltGenerator().generateSalt(params.getSaltSizeInBytes());
			input = CryptoUtils.concatenateByteArrays(salt, CodecUtils.getBytesFromString(stringToBeDigested));
		} else {
			input = CodecUtils.getBytesFromString(stringToBeDigested);
		}
		
		byte[] keyBytes        = CodecUtils.getBytesFromString(key);
		String algorithm 	   = params.getAlgorithm(); 
		Key macKey             = new SecretKeySpec(keyBytes, algorithm);
		String provider        = params.getProvider(); 
		Mac mac                = Mac.getInstance(algorithm, provider);
		
		mac.init(macKey);
		
		byte[] digested		 = mac.doFinal(input);
		byte[] dataToBase64  = digested;
		
		// The salt goes in front of the output only when the generator asks for it. For example, a
		// 32-byte HMAC-SHA256 result with a 16-byte salt becomes 48 bytes before encoding.
		if (salt != null && params.getSaltGenerator().includeSaltInEncryptionResults()) {
			dataToBase64 = CryptoUtils.concatenateByteArrays(salt, digested);
		}
			
		return params.getStringOutputEncoding().encode(dataToBase64);
	}	

}
