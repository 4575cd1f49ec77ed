/*
 * Round-trips text through three encryption paths. The first is a password-based encryptor for
 * each CryptoCodec value. The second is a resource-file encryptor that must give different output
 * for equal input. The third has a client wrap a fresh symmetric key with the central key store's
 * RSA public key, which the store then uses to decrypt. The non-ASCII characters in the password
 * and plaintext check that character encoding survives each round trip.
 */
package com.zaltadex.ignite.common.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptorFactory;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.PBEEncryptorParams;
import com.zaltadex.ignite.common.crypto.encryptors.pbe.ResourceFilePbeEncryptor;
import com.zaltadex.ignite.common.crypto.utils.CodecUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoCipherUtils;
import com.zaltadex.ignite.common.crypto.utils.CryptoKeyUtils;
import com.zaltadex.iwc.webservice.auth.CentralKeyStore;

import java.security.Key;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

class EncryptorRoundTripTest {

    @Test
    void passwordEncryptorsDecryptWhatTheyEncrypt() throws Exception {
        // Every codec value is covered, so a new enum constant is tested without changing this
        // test.
        for (CryptoCodec codec : CryptoCodec.values()) {
            PBEEncryptorParams params = new PBEEncryptorParams();
            params.setCodec(codec);
            params.setIterationCount(1024);
            params.setPassword("a passphrase \u00e9".toCharArray());
            Encryptor encryptor = PBEEncryptorFactory.getPBEEncryptor(params, 256);

            String encrypted = encryptor.encryptString("p\u00e4ssword");
            // Inequality shows only that the output is not the plaintext itself.
            assertNotEquals("p\u00e4ssword", encrypted);
            assertEquals("p\u00e4ssword", encryptor.decryptString(encrypted));
        }
    }

    @Test
    void resourceFileEncryptorGivesEqualPlaintextsDifferentCiphertexts() throws Exception {
        ResourceFilePbeEncryptor encryptor = new ResourceFilePbeEncryptor();

        String first = encryptor.encryptString("same text");
        String second = encryptor.encryptString("same text");

        // Equal plaintexts must encrypt to different strings, so each call has to bring in fresh
        // randomness, yet both results must still decrypt.
        assertFalse(first.equals(second));
        assertEquals("same text", encryptor.decryptString(first));
        assertEquals("same text", encryptor.decryptString(second));
    }

    @Test
    void centralKeyStoreReadsWhatARemoteClientEncrypts() throws Exception {
        // The client side of ClientFactory.configureKeyInfo and MyJAXRSClientFactoryBean.encrypt
        CentralKeyStore keyStore = new CentralKeyStore();
        // The store's public key arrives as a hex string and is decoded into an RSA key from its
        // encoded bytes.
        PublicKey serverKey = CryptoKeyUtils.generatePublicKeyFromEncodedBytes("RSA",
                CodecUtils.hexStringToBytes(keyStore.getPublicKeyString()));
        // A 128-bit key of the store's secret-key algorithm serves as the client's session key.
        Key clientKey = CryptoKeyUtils.generateSecretKey(CentralKeyStore.SECRET_KEY_ALGORITHM, 128);
        // The session key is wrapped with the store's asymmetric cipher and public key, then sent
        // as hex.
        String wrappedKey = CodecUtils.bytesToHexString(
                CryptoKeyUtils.wrapKey(CentralKeyStore.ASYMMETRIC_CIPHER, serverKey, clientKey));
        // The payload is encrypted with the symmetric cipher and the session key, then
        // hex-encoded. getBytes uses the platform default charset, which gives the same bytes for
        // this ASCII text on common charsets.
        String encrypted = CodecUtils.bytesToHexString(
                CryptoCipherUtils.encrypt(CentralKeyStore.SYMMETRIC_CIPHER, clientKey, "user:secret".getBytes()));

        // The store recovers the session key from the wrapped hex string, and decrypt must then
        // return the original text.
        assertEquals("user:secret", keyStore.decrypt(keyStore.getSecretKey(wrappedKey), encrypted));
    }
}
