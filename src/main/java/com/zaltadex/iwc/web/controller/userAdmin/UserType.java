/*
 * Lists the three kinds of user-admin entry, each with a one-letter key that User.getType exposes
 * and getEnumByKey maps back.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

public enum UserType {

    CUSTOM("C"), GROUP("G"), SAML("S");
    
    private final String key;

    private UserType(String key) {
        this.key = key;
    }
    
    String getKey(){
        return key;
    }
    
    /**
     * Matching ignores case, so "g" and "G" both give GROUP; null or any other key throws
     * IllegalArgumentException.
     */
    static UserType getEnumByKey(String key){
        if(UserType.GROUP.key.equalsIgnoreCase(key)){
            return UserType.GROUP;
        }else if(UserType.CUSTOM.key.equalsIgnoreCase(key)){
            return UserType.CUSTOM;
        } else if (UserType.SAML.key.equalsIgnoreCase(key)) {
            return UserType.SAML;
        }
        throw new IllegalArgumentException("The key '" + key + "' for the user type is unknown.");
    }
}
