package com.telletix.dpa.credentials.domain;

/**
 * A username and password. The password is never part of toString; it can be replaced, as the
 * security advisors do when they encrypt or decrypt the "password" property.
 */
public class CredentialsImpl implements Credentials {

    private final String username;
    private char[] password;

    public CredentialsImpl(String username, char[] password) {
        this.username = username;
        // The array is stored, not copied, so later changes by the caller show through here.
        this.password = password;
    }

    public CredentialsImpl(String username, String password) {
        this(username, password != null ? password.toCharArray() : null);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // "****" appears for any non-null password, even an empty one, so a log reveals only
        // whether one is present.
        return "CredentialsImpl{username='" + username + "', password=" + (password != null ? "****" : "null") + "}";
    }
}
