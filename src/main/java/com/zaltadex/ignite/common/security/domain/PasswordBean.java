package com.zaltadex.ignite.common.security.domain;

/**
 * One stored secret of a password table: the row id, the value as stored, and the password. The
 * password property is the one the security advisors decrypt on read and encrypt on write; the
 * encrypted password keeps the value as it was read.
 */
public class PasswordBean
{
    private final String id;
    private final String encryptedPassword;
    private String password;

    public PasswordBean(String id, String password)
    {
        this.id = id;
        this.password = password;
        // Both start as the value read. encryptedPassword is final, so a later decryption or
        // setPassword never changes it.
        this.encryptedPassword = password;
    }

    public String getId()
    {
        return id;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getEncryptedPassword()
    {
        return encryptedPassword;
    }
}
