/*
 * Wraps either a repository user or a repository user group so the user-admin views can list both
 * through one set of getters. The user constructor always marks the entry CUSTOM and records
 * whether it is an Orion service user. The group constructor builds a SamlGroup or an LdapGroup
 * and sets the type to match. Most getters branch on that type: GROUP entries read from the
 * LdapGroup with backslashes escaped, and the other types delegate to the wrapped privilege owner.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

import com.zaltadex.idc.ldap.LdapGroup;
import com.zaltadex.idc.saml.SamlGroup;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryOrionServiceUser;
import com.zaltadex.iwc.core.RepositoryPrivilegeOwner;
import com.zaltadex.iwc.core.RepositoryUser;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.security.SecurityUtils;

import java.net.URLEncoder;

import javax.naming.InvalidNameException;

public class User {

    /**
     * Exactly one of ldapGroup and samlGroup is set, and only for GROUP and SAML entries; both
     * stay null for CUSTOM users.
     */
    private RepositoryPrivilegeOwner privilegeOwner;
    private LdapGroup ldapGroup;
    private SamlGroup samlGroup;
    private UserType type;
    private boolean isLastAdminGroupForUser;
    private boolean existsOnServer;
    private boolean isOrionServiceUser;

    public User(RepositoryUser privilegeOwner) {
        if (privilegeOwner == null) {
            throw new IllegalArgumentException("RepositoryUser object is required");
        }
        this.privilegeOwner = privilegeOwner;
        type = UserType.CUSTOM;
        isOrionServiceUser = privilegeOwner instanceof RepositoryOrionServiceUser;
    }

    public User(RepositoryUserGroup privilegeOwner, boolean isLastAdminGroupForLdapUser) throws InvalidNameException {
        if (privilegeOwner == null) {
            throw new IllegalArgumentException("RepositoryUserGroup object is required");
        }
        this.privilegeOwner = privilegeOwner;
        // The DN defaults to the group name, but in Active Directory mode the group key is used
        // instead.
        String dn = privilegeOwner.getName();
        // For Active Directory the group key is used as the group's DN
        if (SecurityUtils.isAd()) {
            dn = privilegeOwner.getGroupKey();
        }
        // The SAML test runs first, so a group it accepts never becomes an LDAP group, even in
        // Active Directory mode.
        if (SecurityUtils.isSamlGroup(privilegeOwner.getName(), privilegeOwner.getGroupKey())) {
            samlGroup = new SamlGroup(privilegeOwner.getName(), privilegeOwner.getGroupKey());
            type = UserType.SAML;
        } else {
            ldapGroup = new LdapGroup(privilegeOwner.getName(), dn, null);
            type = UserType.GROUP;
        }
        this.isLastAdminGroupForUser = isLastAdminGroupForLdapUser;
        this.existsOnServer = privilegeOwner.existsOnServer();
        // Groups are never treated as Orion service users.
        this.isOrionServiceUser = false;
    }

    public String getId() {
        return this.privilegeOwner.getId();
    }

    public String getName() {
        return this.privilegeOwner.getName();
    }

    public String getDisplayName() {
        // For GROUP the name comes from the LdapGroup with backslashes escaped; SAML groups and
        // users use the owner's own display name.
        return UserType.GROUP == type ? StringUtils.escapeBackslash(ldapGroup.getGroupName()) : privilegeOwner.getDisplayName();
    }

    public String getUrlEncodedDisplayName() {
        try {
            // The name is URL-encoded as UTF-8; if encoding throws, the plain display name is
            // returned instead.
            return URLEncoder.encode(getDisplayName(), "UTF-8");
        }
        catch (Exception e) {
            return getDisplayName();
        }
    }

    public String getGroupKey() {
        // Returns null for users and for SAML groups; only LDAP/AD groups have a key here.
        return UserType.GROUP == type ? StringUtils.escapeBackslash(ldapGroup.getGroupKey()) : null;
    }

    public String getNameForJavascript() {
        // For GROUP, escapeBackslash is applied again on top of getDisplayName, which has already
        // escaped the name once.
        return UserType.GROUP == type ? StringUtils.escapeBackslash(getDisplayName()) : privilegeOwner.getNameForJavascript();
    }

    public String getDisplayType() {
        if (this.type == UserType.CUSTOM) {
            return "User";
        } else if (this.type == UserType.SAML) {
            return "SAML Group";
        } else {
            // The GROUP label is chosen from the Active Directory setting at call time, not at
            // construction.
            return SecurityUtils.isAd() ? "Active Directory Group" : "LDAP Group";
        }
    }

    public String getType() {
        return this.type.getKey();
    }

    public boolean isDomainGroup() {
        return UserType.GROUP == this.type;
    }

    public boolean isRepositoryOwner() {
        // An id of exactly "-1" marks the repository owner.
        return "-1".equals(getId());
    }

    public IgniteRole getRole() {
        return this.privilegeOwner.getRole();
    }

    public boolean isLastAdminGroupForLdapUser() {
        return this.isLastAdminGroupForUser;
    }

    public boolean getExistsOnServer() {
        // Only LDAP/AD groups report the stored server check; users and SAML groups always return
        // true.
        return UserType.GROUP == type ? this.existsOnServer : true;
    }

    public boolean isOrionServiceUser() {
        return isOrionServiceUser;
    }
}
