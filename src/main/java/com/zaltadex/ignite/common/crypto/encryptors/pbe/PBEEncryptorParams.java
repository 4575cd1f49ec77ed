/*
 * Mutable settings handed to an encryptor at construction: the password, salt generator, iteration
 * count (default 1024) and codec (default BASE64).
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.CryptoCodec;
import com.zaltadex.ignite.common.crypto.RandomSaltGenerator;
import com.zaltadex.ignite.common.crypto.SaltGenerator;

public class PBEEncryptorParams
{
	private SaltGenerator	saltGenerator;
	private char[] password;
	private int				iterationCount	= 1024;
	private CryptoCodec 	codec = CryptoCodec.BASE64;
	private boolean			passwordCleaned = false;

	public SaltGenerator getSaltGenerator()
	{
		// When no generator is set, each call returns a new RandomSaltGenerator instance.
		return saltGenerator != null ? saltGenerator : new RandomSaltGenerator();
	}

	public void setSaltGenerator(SaltGenerator inSaltGenerator)
	{
		this.saltGenerator = inSaltGenerator;
	}

	/**
	 * Zeroes the array in place and marks it cleaned; because setPassword(char[]) keeps the
	 * caller's array, that array is zeroed too.
	 */
	protected void cleanPassword() {
		if (password != null) {
			synchronized (password ) {
				for (int i = 0; i < password.length; i++) {
					password[i] = 0;
				}
			}
			passwordCleaned = true;
		}
	}

	public char[] getPassword()
	{
		// Returns the stored array itself, not a copy; once the password is cleaned, this throws
		// IllegalStateException.
		if (password != null) {
			synchronized (password ) {
				if (passwordCleaned) {
					throw new IllegalStateException("PBE password has been cleaned.");
				}
				return password;
			}
		} else {
			return new char[0];
		}

	}

	public void setPassword(String inPassword)
	{
		this.password = inPassword.toCharArray();
	}

	public void setPassword(char[] in)
	{
		this.password = in;
	}

	public int getIterationCount()
	{
		return iterationCount;
	}

	public void setIterationCount(int in)
	{
		this.iterationCount = in;
	}

	public CryptoCodec getCodec()
	{
		return codec;
	}

	public void setCodec(CryptoCodec in)
	{
		this.codec = in;
	}
};
