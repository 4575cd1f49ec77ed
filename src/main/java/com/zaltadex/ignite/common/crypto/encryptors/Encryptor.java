/*
 * Contract for symmetric encryption of byte arrays and strings, with each direction reporting
 * failure as CryptographicOperationException; the string forms carry ciphertext as text.
 */
package com.zaltadex.ignite.common.crypto.encryptors;

import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;

public interface Encryptor
{

	byte[] encryptBytes( byte[] bytesToEncrypt ) throws CryptographicOperationException;

	String encryptString( String stringToEncrypt ) throws CryptographicOperationException;

	byte[] decryptBytes( byte[] bytesToDecrypt ) throws CryptographicOperationException;

	String decryptString( String stringToEncrypt ) throws CryptographicOperationException;

}
