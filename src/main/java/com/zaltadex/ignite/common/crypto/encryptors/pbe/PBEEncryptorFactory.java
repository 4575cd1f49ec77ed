/*
 * Builds password-based encryptors: a key size selects the Bouncy Castle based
 * DefaultPBEEncryptor, while a provider name and algorithm select the JCE-based
 * ProviderBasedPBEEncryptor. Any construction exception, including invalid arguments, comes back
 * as a PBEInitializationException describing the chosen settings.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;

public class PBEEncryptorFactory
{
	public static Encryptor getPBEEncryptor(PBEEncryptorParams params, int keySize) throws PBEInitializationException
	{
		try
		{
			return new DefaultPBEEncryptor( params, keySize );
		}
		catch ( Exception exception)
		{
			throw new PBEInitializationException( exception, keySize );
		}
	}

	public static Encryptor getPBEEncryptor(PBEEncryptorParams params, String providerName, String algorithm) throws PBEInitializationException
	{
		try
		{
			return new ProviderBasedPBEEncryptor( params, providerName, algorithm );
		}
		catch ( Exception exception )
		{
			throw new PBEInitializationException( exception, providerName, algorithm );
		}
	}


}
