package com.zaltadex.ignite.common.security.exceptions;

/**
 * A change of the encryption scheme was refused or failed.
 */
public class CryptographicConfigurationException extends Exception
{
    /**
     * Checked, unlike ParameterException, so a caller changing the scheme must handle or declare
     * the failure.
     */
    private static final long serialVersionUID = 2739561860157431309L;

    public CryptographicConfigurationException(String message)
    {
        super(message);
    }

    public CryptographicConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
