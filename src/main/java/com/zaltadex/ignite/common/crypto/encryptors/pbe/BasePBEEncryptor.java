/*
 * Template for password-based encryptors: subclasses supply the raw byte transforms, while this
 * class validates the parameters, wraps every failure in CryptographicOperationException and
 * converts strings. encryptString turns text into bytes, encrypts them, then encodes the result
 * with the configured codec; decryptString reverses that order. It also offers helpers that
 * prepend a salt to the ciphertext and split it off again, so the salt travels with the result.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;

public abstract class BasePBEEncryptor implements PBEEncryptor
{

	private PBEEncryptorParams	encryptorParams;

	public BasePBEEncryptor(PBEEncryptorParams encryptorParams)
	{
		validateParams( encryptorParams );
		this.encryptorParams = encryptorParams;
	}

	protected final PBEEncryptorParams getEncryptorParams()
	{
		return encryptorParams;
	}

	private void validateParams( PBEEncryptorParams encryptorParams )
	{
		if ( encryptorParams == null )
		{
			throw new IllegalArgumentException( "PBEEncryptorParams parameters not set" );
		}
		// getPassword returns an empty array when no password was set and throws
		// IllegalStateException once the password has been cleaned, so parameters already used by
		// another encryptor are rejected here.
		if ( encryptorParams.getPassword().length == 0 )
		{
			throw new IllegalArgumentException( "Password not set" );
		}
	}

	protected final void cleanPassword()
	{
		encryptorParams.cleanPassword();
	}

	protected abstract byte[] doEncryption( byte[] bytesToEncrypt ) throws Exception;

	protected abstract byte[] doDecryption( byte[] bytesToDecrypt ) throws Exception;

	@Override
	public final byte[] encryptBytes( byte[] bytesToEncrypt ) throws CryptographicOperationException
	{
		try
		{
			return doEncryption( bytesToEncrypt );
		}
		catch ( Exception exception )
		{
			throw new CryptographicOperationException( exception );
		}
	}

	@Override
	public final byte[] decryptBytes( byte[] bytesToDecrypt ) throws CryptographicOperationException
	{
		try
		{
			return doDecryption( bytesToDecrypt );
		}
		catch ( Exception exception )
		{
			throw new CryptographicOperationException( exception );
		}
	}

	@Override
	public final String encryptString( String stringToEncrypt ) throws CryptographicOperationException
	{
		try
		{
			byte[] bytesToEncrypt = CodecUtils.getBytesFromString( stringToEncrypt );
			byte[] encryptedBytes = encryptBytes( bytesToEncrypt );
			return encryptorParams.getCodec().encode( encryptedBytes );
		}
		catch ( CryptographicOperationException exception )
		{
			// Rethrown as is, so failures that come from encryptBytes are not wrapped a second
			// time.
			throw exception;
		}
		catch ( Exception exception )
		{
			throw new CryptographicOperationException( exception );
		}
	}

	@Override
	public final String decryptString( String secureStringToDecrypt ) throws CryptographicOperationException
	{
		try
		{
			byte[] bytesToDecrypt = encryptorParams.getCodec().decode( secureStringToDecrypt );
			byte[] decryptedBytes = decryptBytes( bytesToDecrypt );
			return CodecUtils.getStringFromBytes( decryptedBytes );
		}
		catch ( CryptographicOperationException exception )
		{
			throw exception;
		}
		catch ( Exception exception )
		{
			throw new CryptographicOperationException( exception );
		}
	}

	protected final byte[] appendSaltToCipherResults( byte[] salt, byte[] results )
	{
		// The result holds the salt first, then the cipher output; a 16-byte salt and 32 bytes of
		// ciphertext give a 48-byte array.
		byte[] finalResults = new byte[salt.length + results.length];
		System.arraycopy( salt, 0, finalResults, 0, salt.length );
		System.arraycopy( results, 0, finalResults, salt.length, results.length );
		return finalResults;
	}

	protected final byte[][] parseSaltFromCipherResults( byte[] secureBytes, int saltBlockSize )
	{
		// Inverse of appendSaltToCipherResults: the first saltBlockSize bytes are the salt. Input
		// shorter than that gives a negative size and a NegativeArraySizeException, which
		// decryptBytes wraps.
		int cipherTextSize = secureBytes.length - saltBlockSize;
		byte[] salt = new byte[saltBlockSize];
		byte[] cipherText = new byte[cipherTextSize];
		System.arraycopy( secureBytes, 0, salt, 0, saltBlockSize );
		System.arraycopy( secureBytes, saltBlockSize, cipherText, 0, cipherTextSize );
		byte[][] result = new byte[2][];
		result[0] = salt;
		result[1] = cipherText;
		return result;
	}
}
