package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.RandomSaltGenerator;
import com.zaltadex.ignite.common.crypto.SaltGenerator;
import com.zaltadex.ignite.common.crypto.exceptions.CryptographicOperationException;
import com.zaltadex.ignite.common.security.config.EncryptionType;
import com.zaltadex.iwc.core.utils.StringTable;

/**
 * AES-256 with a password from the string table and a random salt that is stored in each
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
		// A random salt per call gives a new key and IV, so equal plaintexts give different
		// ciphertexts; decryption reads the salt stored in each result.
		SaltGenerator saltGenerator = new RandomSaltGenerator();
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
