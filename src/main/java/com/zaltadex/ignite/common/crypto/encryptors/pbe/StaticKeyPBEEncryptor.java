/*
 * Encryptor whose password is fixed, either given by the caller or by default taken from the
 * string table, so instances built with the same password derive their keys from the same secret.
 * The password's bytes are Base64-encoded and that text becomes the PBE password, used with 1024
 * iterations and a 256-bit AES key derived via SHA-256. Every call is forwarded to a
 * DefaultPBEEncryptor.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.CryptoCodec;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.iwc.core.utils.StringTable;

public class StaticKeyPBEEncryptor implements PBEEncryptor
{

	private DefaultPBEEncryptor	targetEncryptor;

	public StaticKeyPBEEncryptor()
	{
		this( StringTable.getString( 38 ) );
	}

	public StaticKeyPBEEncryptor( String passwd )
	{
		// getBytes uses the platform default charset, so for non-ASCII passwords the derived key
		// can differ between platforms.
		String base64Key = CryptoCodec.BASE64.encode( passwd.getBytes() );
		PBEEncryptorParams params = new PBEEncryptorParams();
		params.setPassword( base64Key );
		params.setIterationCount( 1024 );
		targetEncryptor = new DefaultPBEEncryptor( params, 256 );
	}

	@Override
	public byte[] encryptBytes( byte[] bytesToEncrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.encryptBytes( bytesToEncrypt );
	}

	@Override
	public String encryptString( String stringToEncrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.encryptString( stringToEncrypt );
	}

	@Override
	public byte[] decryptBytes( byte[] bytesToDecrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.decryptBytes( bytesToDecrypt );
	}

	@Override
	public String decryptString( String stringToEncrypt ) throws CryptographicOperationException
	{
		return targetEncryptor.decryptString( stringToEncrypt );
	}

}
