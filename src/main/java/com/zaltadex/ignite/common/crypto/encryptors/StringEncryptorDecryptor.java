/*
 * Wraps a PBEEncryptor so that ciphertext strings are marked with an ENC(...) envelope.
 * encryptString encrypts the trimmed plaintext and wraps the result; decryptString checks for the
 * envelope, strips it and decrypts what is inside. Both return null instead of throwing when the
 * input is already, or is not yet, in the envelope, and when any exception occurs, which is only
 * logged. setPbeEncryptor must be called before either method.
 */
package com.zaltadex.ignite.common.crypto.encryptors;

import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptor;
import com.zaltadex.ignite.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringEncryptorDecryptor implements com.telletix.dpa.core.encryptor.Encryptor
{

	protected final Logger	logger	= LoggerFactory.getLogger( getClass() );

	private PBEEncryptor	encryptor;

	public void setPbeEncryptor( PBEEncryptor encryptor )
	{
		this.encryptor = encryptor;
	}

	public String decryptString( String stringToEncrypt )
	{
		String decryptedStr = null;
		if ( isStringEncrypted( stringToEncrypt ) )
		{
			try
			{
				String newStringToEncrypt = stringToEncrypt.trim();
				// Drops the four-character "ENC(" prefix and the closing parenthesis; for
				// "ENC(abc)" this keeps indices 4 to 6, which is "abc".
				newStringToEncrypt = newStringToEncrypt.substring( 4, newStringToEncrypt.length() - 1 );
				decryptedStr = encryptor.decryptString( newStringToEncrypt );
			}
			catch ( Exception exception )
			{
				logger.error( "Error occurred decrypting string", exception );
			}
		}
		return decryptedStr;
	}

	public String encryptString( String stringToEncrypt )
	{
		String encryptedStr = null;
		if ( !isStringEncrypted( stringToEncrypt ) )
		{
			try
			{
				String newStringToEncrypt = stringToEncrypt.trim();
				newStringToEncrypt = encryptor.encryptString( newStringToEncrypt );
				encryptedStr = "ENC(" + newStringToEncrypt + ")";
			}
			catch ( Exception exception )
			{
				logger.error( "Error occurred encrypting string", exception );
			}
		}

		return encryptedStr;
	}

	public boolean isStringEncrypted( String str )
	{
		boolean isEncrypted = false;
		if ( StringUtils.isNotEmpty( str ) )
		{
			String newStr = str.trim();
			// The prefix match ignores case, so "enc(x)" counts as encrypted, and whitespace
			// around the envelope is ignored.
			if ( newStr.endsWith( ")" ) && newStr.length() >= 4 && ( newStr.substring( 0, 4 ).equalsIgnoreCase( "ENC(" ) ) )
			{
				isEncrypted = true;
			}
		}
		return isEncrypted;
	}

}
