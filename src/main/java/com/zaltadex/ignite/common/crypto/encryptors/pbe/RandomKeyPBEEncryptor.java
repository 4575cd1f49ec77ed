/*
 * Encryptor whose password is generated at random for each instance, so only the same instance can
 * decrypt what it encrypted. It fixes 1024 iterations and a 128-bit AES key, and therefore SHA-1
 * derivation, and forwards every call to a DefaultPBEEncryptor.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class RandomKeyPBEEncryptor implements PBEEncryptor
{
	public RandomKeyPBEEncryptor()
	{
		PBEEncryptorParams params = new PBEEncryptorParams();
		// 20 printable ASCII characters drawn from a secure random source
		params.setPassword( RandomStringUtils.random( 20, 32, 127, false, false, null, new SecureRandom() ) );
		params.setIterationCount( 1024 );
		targetEncryptor = new DefaultPBEEncryptor( params, 128 );
	}

	/**
	 * Assigned in the constructor even though it is declared after it; every method delegates
	 * here.
	 */
	private DefaultPBEEncryptor targetEncryptor;

	@Override
	public byte[] encryptBytes( byte[] bytesToEncrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.encryptBytes( bytesToEncrypt );
	}

	@Override
	public String encryptString( String strToEncrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.encryptString( strToEncrypt );
	}

	@Override
	public byte[] decryptBytes( byte[] bytesToDecrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.decryptBytes( bytesToDecrypt );
	}

	@Override
	public String decryptString( String strToDecrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.decryptString( strToDecrypt );
	}
}
