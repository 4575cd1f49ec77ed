/*
 * Checked exception raised when a user name is already taken; its message quotes the name, and
 * getDuplicateName returns the same name to callers.
 */
package com.zaltadex.iwc.user.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteException;

public class DuplicateUserException extends Exception implements IgniteException {
    
    private static final long serialVersionUID = -4531811351561298614L;
    
    private String userName;
    
    public DuplicateUserException(String userName) {
        super("User '"+ userName+"' already exists in Repository");
        this.userName = userName;
    }
    
    public String getDuplicateName() {
        return this.userName;
    }

}
