package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.FixedSaltGenerator;
import com.zaltadex.ignite.common.crypto.SaltGenerator;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.iwc.core.utils.StringTable;

import java.nio.charset.StandardCharsets;

/**
 * AES-256 with a password and salt from the string table; the fixed salt is also stored in each
 * result.
 */
public class ResourceFilePbeEncryptor implements PBEEncryptor
{

	private final DefaultPBEEncryptor encryptor;

	public ResourceFilePbeEncryptor()
	{
		PBEEncryptorParams params = new PBEEncryptorParams();
		params.setPassword( StringTable.getString( 38 ) );
		params.setIterationCount( 1024 );
		// With a fixed salt every call gets the same IV, so equal plaintexts give equal
		// ciphertexts.
		SaltGenerator saltGenerator = new FixedSaltGenerator( StringTable.getString( 31 ).getBytes( StandardCharsets.UTF_8 ), true );
		params.setSaltGenerator( saltGenerator );
		encryptor = new DefaultPBEEncryptor( params, EncryptionType.AES256.getKeySize() );
	}

	@Override
	public byte[] encryptBytes( byte[] bytesToEncrypt ) throws CryptographicOperationException
	{
		return encryptor.encryptBytes( bytesToEncrypt );
	}

	@Override
	public String encryptString( String strToEncrypt ) throws CryptographicOperationException
	{
		return encryptor.encryptString( strToEncrypt );
	}

	@Override
	public byte[] decryptBytes( byte[] bytesToDecrypt ) throws CryptographicOperationException
	{
		return encryptor.decryptBytes( bytesToDecrypt );
	}

	@Override
	public String decryptString( String strToDecrypt ) throws CryptographicOperationException
	{
		return encryptor.decryptString( strToDecrypt );
	}

}
