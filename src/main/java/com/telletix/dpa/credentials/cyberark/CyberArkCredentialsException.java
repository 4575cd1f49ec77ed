package com.telletix.dpa.credentials.cyberark;

import com.telletix.dpa.credentials.domain.CredentialsException;

/**
 * CyberArk did not give the requested credentials. With an error code CyberArk answered and
 * refused; without one it could not be reached or its answer not read.
 */
public class CyberArkCredentialsException extends CredentialsException {

    private static final long serialVersionUID = 1L;

    public CyberArkCredentialsException(String message, Throwable cause) {
        // The error code is null, which tells this case apart from a refusal.
        super(message, null, cause);
    }

    public CyberArkCredentialsException(String message, String errorCode) {
        // No cause: CyberArk answered, and the code carries its reason.
        super(message, errorCode, null);
    }
}
