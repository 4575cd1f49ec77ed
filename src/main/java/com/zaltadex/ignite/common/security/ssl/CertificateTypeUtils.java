package com.zaltadex.ignite.common.security.ssl;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.security.certificates.model.KeystoreFileType;
import com.telletix.dpa.rest.HttpStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Objects;

/**
 * <p>
 * Utils related to PKI and SSL certificates, private keys and trust stores
 * or key stores.
 * </p>
 * 
 */
public final class CertificateTypeUtils {

	/**
	 * Five dashes open every PEM block, so any PEM text with no leading whitespace or preamble
	 * matches.
	 */
	private static final byte[] PEM_LEADING_BYTES = new byte[] { '-', '-', '-', '-', '-' };
	
    /**
     * Fixed prefix compared byte by byte against the start of the file; the signed values are how
     * the prefix bytes appear in Java's signed byte type.
     */
    private static final byte[] JKS_LEADING_BYTES = new byte[] { -2, -19, -2, -19 };
    
    private static final byte[] JCEKS_LEADING_BYTES = new byte[] { -50, -50, -50, -50 };

	private CertificateTypeUtils() { }

	/**
	 * <p>
	 * Gets type of given certificate or keystore file.
	 * </p>
	 * <p>
	 * This is a best-effort "guess". The most reliable way of getting the type
	 * of file is to know the expected file type in advance (client/server
	 * certificate, private/public key, java/pkcs12 keystore or truststore).
	 * </p>
	 * <p>
	 * This method will attempt to recognize the file without any prior 
	 * knowledge about the expected content (certificate vs. key, public vs. 
	 * private, Java vs. PKCS#12 store). This is possible for most of the 
	 * binary formats by examining the first few bytes of the file, but 
	 * recognizing PKCS#12 files is much more tricky 
	 * (the file is opened as a PKCS#12 keystore and a 
	 * {@link DpaException} will be thrown if the provided
	 * password is incorrect or if the {@code keystorePassword} argument is {@code null}).
	 * </p>
	 * 
	 * @param certificateFileBytes content of the file to examine
	 * @param keystorePassword password used when trying to open the file as a PKCS#12 keystore
	 * @return the recognized file type, {@link KeystoreFileType#UNKNOWN} if not recognized
	 * @throws IOException
	 */
	public static KeystoreFileType determineType(byte[] certificateFileBytes, char[] keystorePassword) throws IOException {
		
		// A null array is rejected at once; an empty array matches no prefix, fails the parses and
		// ends as UNKNOWN unless a check throws.
		Objects.requireNonNull(certificateFileBytes);

        // Checks run from cheapest and most specific to most expensive: fixed prefixes first, then
        // a full certificate parse, and PKCS#12 last because it needs the password and may throw
        // on a wrong one. Moving the PKCS#12 check earlier would make PEM or DER input fail with a
        // password error instead of being recognized.
        if (areLeadingBytesMatching(certificateFileBytes, PEM_LEADING_BYTES)) {
            return KeystoreFileType.PEM;
        } else if (areLeadingBytesMatching(certificateFileBytes, JKS_LEADING_BYTES)) {
            return KeystoreFileType.JKS;
        } else if (areLeadingBytesMatching(certificateFileBytes, JCEKS_LEADING_BYTES)) {
            return KeystoreFileType.JCEKS;
        } else if (isDer(certificateFileBytes)) {
            return KeystoreFileType.DER;
        } else if (isPkcs12(certificateFileBytes, keystorePassword)) {
            return KeystoreFileType.PKCS12;
        } else {
            return KeystoreFileType.UNKNOWN;
        }
	}
	
	/**
	 * <p>
	 * Returns {@code true} only if the keystore password is provided correctly and the
     * {@code certificateFileBytes} represents a PKCS#12 keystore. Otherwise, if {@code false} 
     * is returned then we won't be able to tell whether the file is not JKS/JCEKS/PKCS or the 
     * password was not provided. All PEM and DER keys would have already been detected by the 
     * time this method is called.
	 * </p>
	 * <p>
	 * If the keystore cannot be recovered with the given password, a {@link DpaException} with an
	 * {@link ExceptionCode#INVALID_KEYSTORE_PASSWORD} error is thrown.
	 * </p>
	 * 
	 * @param certificateFileBytes content of the file to examine
	 * @param keystorePassword password of the keystore, may be null
	 * @return true only if the bytes could be read as a PKCS#12 keystore with the given password
	 */
	private static boolean isPkcs12(byte[] certificateFileBytes, char[] keystorePassword) {

		try {
			
			// A null password is replaced with an empty one, so a PKCS#12 file without a password
			// can still be opened.
			TrustStoreUtils.readKeyStore(new ByteArrayInputStream(certificateFileBytes),
					KeystoreFileType.PKCS12.getKeystoreType(), keystorePassword != null ? keystorePassword : new char[0], null);
					
			return true;
			
		} catch (Exception e) {
			 // Only a wrong password, reported as an UnrecoverableKeyException cause, escapes as
			 // an error; any other failure just means the bytes are not PKCS#12.
			 if (e.getCause() instanceof UnrecoverableKeyException) {
                DpaException exception = new DpaException(ExceptionCode.INVALID_KEYSTORE_PASSWORD, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
                // The password value itself is deliberately passed as null so it never ends up in
                // the error context.
                exception.addContextInfo("password", ParameterType.STRING, null);
                throw exception;
            }
			return false;
		}
	}
	
	
	/**
	 * Parses given bytes via {@link SslUtils#getCertificatesFromInputStream(java.io.InputStream)}.
	 * 
	 * @param certificateFileBytes content of the file to examine
	 * @return true only if bytes could have been successfully parsed as X.509 certificate or a list of such certificates.
	 */
	private static boolean isDer(byte[] certificateFileBytes) {
		try {
			// A parse that succeeds but yields no certificates still counts as not DER.
			return !SslUtils.getCertificatesFromInputStream(new ByteArrayInputStream(certificateFileBytes)).isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param certificateFileBytes content of the file to examine
	 * @param leadingBytes expected leading bytes
	 * @return true if the first X bytes of the given array matches the given
	 * leading bytes array
	 */
	private static boolean areLeadingBytesMatching(byte[] certificateFileBytes, byte[] leadingBytes) {
		// Input shorter than the prefix cannot match, and this guard also keeps the range compare
		// below from reading past the end.
		if (certificateFileBytes.length < leadingBytes.length) {
			return false;
		}
		return Arrays.equals(certificateFileBytes, 0, leadingBytes.length, leadingBytes, 0, leadingBytes.length);
	}

}
