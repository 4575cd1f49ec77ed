package com.telletix.dpa.credentials.domain;

/**
 * Immutable credentials. The password is never part of toString.
 */
public class CredentialsImpl implements Credentials {

    private final String username;
    private final char[] password;

    public CredentialsImpl(String username, char[] password) {
        this.username = username;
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

    @Override
    public String toString() {
        return "CredentialsImpl{username='" + username + "', password=" + (password != null ? "****" : "null") + "}";
    }
}
