/*
 * Password-based encryptor built on a named JCE provider and PBE algorithm. The constructor turns
 * the password into a SecretKey through that provider's SecretKeyFactory and then wipes the
 * password in the parameters. Each call obtains its own Cipher, generates a salt sized to the
 * cipher's block, and initializes the cipher with that salt and the iteration count. As in the
 * Bouncy Castle encryptor, the salt is prepended to the output when the generator asks for it.
 */
package com.zaltadex.ignite.common.crypto.encryptors.pbe;

import com.zaltadex.ignite.common.crypto.SaltGenerator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.cxf.common.util.StringUtils;

public class ProviderBasedPBEEncryptor extends BasePBEEncryptor {

    private SecretKey secretKey;
    private String providerName;
    private String pbeAlgorithm;

    public ProviderBasedPBEEncryptor(PBEEncryptorParams encryptorParams, String inProviderName, String algorithm)
            throws Exception
    {
        super(encryptorParams);
        // This runs after the base constructor, so a missing password is reported before a missing
        // provider or algorithm.
        if (StringUtils.isEmpty(inProviderName)) {
            throw new IllegalArgumentException("No JCE provider name specified.");
        }
        if (algorithm == null || algorithm.trim().isEmpty()) {
            throw new IllegalArgumentException("No PBE Algorithm specified.");
        }
        providerName = inProviderName;
        pbeAlgorithm = algorithm;
        PBEKeySpec pbeKeySpec = new PBEKeySpec(getEncryptorParams().getPassword());
        // Throws NoSuchAlgorithmException or NoSuchProviderException for an unknown algorithm or
        // provider; the factory reports these as PBEInitializationException.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm, providerName);
        secretKey = keyFactory.generateSecret(pbeKeySpec);
        cleanPassword();
    }

    @Override
    protected byte[] doEncryption(byte[] bytesToEncrypt) throws Exception {
        byte[] results = null;

        // Because each call gets a new Cipher, concurrent calls never share cipher state.
        Cipher cipher = Cipher.getInstance(pbeAlgorithm, providerName);
        int saltSize = getSaltSize(cipher);
        SaltGenerator saltGenerator = getEncryptorParams().getSaltGenerator();
        byte[] salt = saltGenerator.generateSalt(saltSize);
        initCipher(cipher, salt, Cipher.ENCRYPT_MODE);
        results = cipher.doFinal(bytesToEncrypt);

        if (saltGenerator.includeSaltInEncryptionResults()) {
            results = appendSaltToCipherResults(salt, results);
        }
        return results;
    }

    @Override
    protected byte[] doDecryption(byte[] bytesToDecrypt) throws Exception {
        byte[] cipherText = null;
        Cipher cipher = Cipher.getInstance(pbeAlgorithm, providerName);
        int saltSize = getSaltSize(cipher);
        byte[] salt = null;
        if (getEncryptorParams().getSaltGenerator().includeSaltInEncryptionResults()) {
            byte[][] results = parseSaltFromCipherResults(bytesToDecrypt, saltSize);
            salt = results[0];
            cipherText = results[1];
        } else {
            // This sizes the salt by getSaltSize as encryption does, so a cipher
            // that reports 0 gets a 16-byte salt in both directions.
            salt = getEncryptorParams().getSaltGenerator().generateSalt(saltSize);
            cipherText = bytesToDecrypt;
        }
        initCipher(cipher, salt, Cipher.DECRYPT_MODE);
        byte[] results = cipher.doFinal(cipherText);
        return results;
    }

    private int getSaltSize(Cipher cipher) {
        int saltSize = cipher.getBlockSize();
        // A block size of 0 means the cipher reports none, and 16 bytes is used instead.
        if (saltSize <= 0) {
            saltSize = 16;
        }
        return saltSize;
    }

    private void initCipher(Cipher cipher, byte[] salt, int mode) throws Exception {
        // The salt and iteration count are passed in the parameter spec because the key built in
        // the constructor holds only the password.
        PBEParameterSpec parameterSpecs = new PBEParameterSpec(salt, getEncryptorParams().getIterationCount());
        cipher.init(mode, secretKey, parameterSpecs);
    }

}
