package com.zaltadex.iwc.rest.internal.user.domain;

/**
 * Request body for changing the password of the logged-in user.
 */
public class PasswordChangeDTO {
    /**
     * Held as char arrays, and the getters return these same arrays, so a caller can overwrite
     * them when done. Nothing here clears them.
     */
    private char[] oldPassword;
    private char[] newPassword;

    public char[] getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(char[] oldPassword) {
        this.oldPassword = oldPassword;
    }

    public char[] getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(char[] newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * The passwords are left out.
     */
    @Override
    public String toString() {
        return "PasswordChangeDTO";
    }
}
