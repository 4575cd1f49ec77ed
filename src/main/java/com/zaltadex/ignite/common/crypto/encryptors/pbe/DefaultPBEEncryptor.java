/*
 * Encrypts with AES in CBC mode and PKCS7 padding through Bouncy Castle, deriving a fresh key and
 * IV on each call from the password, a block-sized salt and the iteration count with the PKCS12
 * key generator. The salt comes from the configured SaltGenerator; when that generator says so,
 * the salt is prepended to the output and read back on decryption. The constructor copies the
 * password into PKCS12 bytes and wipes the parameters' copy, so the same params object cannot
 * build a second encryptor.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.SaltGenerator;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

public class DefaultPBEEncryptor extends BasePBEEncryptor
{

	/**
	 * Shared by all calls; it is reset and used inside key derivation, so every use is guarded by
	 * synchronizing on it.
	 */
	private Digest	digest;
	private byte[]	password;
	private int		keySize;

	/**
	 * @param encryptorParams
	 *            parameter values to use.
	 * @param keySize
	 *            Must be one of 128, 192 or 256. Determines the {@link Digest} to be used:
	 *            <ul>
	 *            <li>128: SHA1
	 *            <li>192: SHA256
	 *            <li>256: SHA256
	 *            </ul>
	 */
	public DefaultPBEEncryptor(PBEEncryptorParams encryptorParams, int keySize)
	{
		super( encryptorParams );
		switch ( keySize )
		{
			case 128:
				digest = new SHA1Digest();
				break;
			case 192:
			case 256:
				digest = new SHA256Digest();
				break;
			default:
				throw new IllegalArgumentException( "Invalid key size [" + keySize + "]" );
		}
		// convert the password to PKCS12 bytes, then wipe the original characters.
		this.keySize = keySize;
		password = PBEParametersGenerator.PKCS12PasswordToBytes( getEncryptorParams().getPassword() );
		cleanPassword();
	}

	@Override
	protected byte[] doEncryption( byte[] bytesToEncrypt ) throws Exception
	{
		BufferedBlockCipher cipher = buildCipher();
		int ivSize = cipher.getBlockSize();
		SaltGenerator generator = getEncryptorParams().getSaltGenerator();
		// With AES the block size is 16, so this asks for a 16-byte salt and derives a 128-bit IV.
		byte[] ivBytes = generator.generateSalt( ivSize );
		byte[] results = null;
		synchronized ( digest )
		{
			cipher.init( true, generateCipherParameters( ivBytes, ivSize * 8 ) );
			results = runOperation( cipher, bytesToEncrypt );
		}

		if ( generator.includeSaltInEncryptionResults() )
		{
			results = appendSaltToCipherResults( ivBytes, results );
		}
		return results;
	}

	@Override
	protected byte[] doDecryption( byte[] bytesToDecrypt ) throws Exception
	{

		BufferedBlockCipher cipher = buildCipher();
		int ivSize = cipher.getBlockSize();
		byte[] ivBytes = null;
		byte[] cipherText = null;
		if ( getEncryptorParams().getSaltGenerator().includeSaltInEncryptionResults() )
		{
			byte[][] results = parseSaltFromCipherResults( bytesToDecrypt, ivSize );
			ivBytes = results[0];
			cipherText = results[1];
		}
		else
		{
			// Without a stored salt, decryption only succeeds if the generator returns the same
			// bytes it gave when encrypting.
			ivBytes = getEncryptorParams().getSaltGenerator().generateSalt( ivSize );
			cipherText = bytesToDecrypt;
		}

		synchronized ( digest )
		{
			cipher.init( false, generateCipherParameters( ivBytes, ivSize * 8 ) );
			return runOperation( cipher, cipherText );
		}
	}

	private BufferedBlockCipher buildCipher()
	{
		return new PaddedBufferedBlockCipher( new CBCBlockCipher( new AESFastEngine() ), new PKCS7Padding() );
	}

	private CipherParameters generateCipherParameters( byte[] ivBytes, int ivSizeInBits )
	{
		digest.reset();
		PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator( digest );
		// The salt here is the derivation salt, not the IV itself; both the keySize-bit key and
		// the IV are derived from it.
		generator.init( password, ivBytes, getEncryptorParams().getIterationCount() );
		return generator.generateDerivedParameters( keySize, ivSizeInBits );
	}

	private byte[] runOperation( BufferedBlockCipher cipher, byte[] inputBytes ) throws Exception
	{
		// getOutputSize is an upper bound: decrypting 32 bytes may yield 20 once the padding is
		// removed, so the buffer is trimmed to the count that processBytes and doFinal report.
		// doFinal throws on bad padding, for example after decrypting with a wrong password.
		byte[] out = new byte[cipher.getOutputSize( inputBytes.length )];
		int processLen = cipher.processBytes( inputBytes, 0, inputBytes.length, out, 0 );
		int len = processLen + cipher.doFinal( out, processLen );
		byte[] result = new byte[len];
		System.arraycopy( out, 0, result, 0, result.length );
		return result;
	}

}
