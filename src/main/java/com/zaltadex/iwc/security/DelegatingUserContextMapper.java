/*
 * Routes LDAP user mapping in both directions to one of two AbstractUserContextMapper instances.
 * The choice is made on every call by SecurityUtils.isAd(): the AD mapper when it returns true,
 * the LDAP mapper otherwise. The chosen mapper is used without a null check, so whichever one the
 * current setting selects must have been set.
 */
package com.zaltadex.iwc.security;

import java.util.Collection;

import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

public class DelegatingUserContextMapper implements UserDetailsContextMapper {

    private AbstractUserContextMapper adUserContextMapper;
    private AbstractUserContextMapper ldapUserContextMapper;

    public void setAdContextMapper(AbstractUserContextMapper adUserContextMapper) {
        this.adUserContextMapper = adUserContextMapper;
    }

    public void setLdapContextMapper(AbstractUserContextMapper ldapUserContextMapper) {
        this.ldapUserContextMapper = ldapUserContextMapper;
    }

    @Override
    public UserDetails mapUserFromContext(DirContextOperations directoryContextOperations, String userName, Collection<? extends GrantedAuthority> authorities) {
        if (SecurityUtils.isAd()) {
            return this.adUserContextMapper.mapUserFromContext(directoryContextOperations, userName, authorities);
        } else {
            return this.ldapUserContextMapper.mapUserFromContext(directoryContextOperations, userName, authorities);
        }
    }

    @Override
    public void mapUserToContext(UserDetails userDetails, DirContextAdapter directoryContextAdapter) {
        // Uses the same per-call check as mapUserFromContext, so a change in the SecurityUtils
        // setting applies to both reading and writing from the next call on.
        if (SecurityUtils.isAd()) {
            this.adUserContextMapper.mapUserToContext(userDetails, directoryContextAdapter);
        } else {
            this.ldapUserContextMapper.mapUserToContext(userDetails, directoryContextAdapter);
        }
    }
}
