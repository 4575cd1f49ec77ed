/*
 * Pairs an LDAP group with a flag, fixed at construction, that tells the view whether that group
 * is already in use.
 */
package com.zaltadex.iwc.web.controller.userAdmin;

import com.zaltadex.idc.ldap.LdapGroup;

public class LdapUserGroup {

    private LdapGroup group;
    private boolean alreadyInUse = false;

    public LdapUserGroup(LdapGroup group, boolean alreadyInUse) {
        this.group = group;
        this.alreadyInUse = alreadyInUse;
    }

    public LdapGroup getLdapGroup() {
        return group;
    }

    public boolean isAlreadyInUse() {
        return alreadyInUse;
    }
}
