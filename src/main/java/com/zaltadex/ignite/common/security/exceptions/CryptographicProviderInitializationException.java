package com.zaltadex.ignite.common.security.exceptions;

/**
 * A JCE provider and algorithm failed validation; the message is the reason shown to the user.
 */
public class CryptographicProviderInitializationException extends Exception
{
    private static final long serialVersionUID = -3318040562480781520L;

    public CryptographicProviderInitializationException(String providerName, String algorithmName, String reason, Throwable cause)
    {
        // A null reason falls back to a message naming the provider and algorithm. The names are
        // not kept as fields.
        super(reason != null ? reason : "Provider " + providerName + " failed validation with algorithm " + algorithmName, cause);
    }
}
