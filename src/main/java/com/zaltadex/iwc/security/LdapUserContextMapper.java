/*
 * Supplies account details for plain LDAP users with every status flag set to true, without
 * reading the given attributes, so such accounts always count as enabled, unlocked and unexpired.
 */
package com.zaltadex.iwc.security;

import javax.naming.directory.Attributes;

public class LdapUserContextMapper extends AbstractUserContextMapper {

    @Override
    public DetailInfo getDetailInfo(Attributes attributes) {
        DetailInfo detailInfo = new DetailInfo();
        detailInfo.isEnabled = true;
        detailInfo.isAccountNonLocked = true;
        detailInfo.isCredentialsNonExpired = true;
        detailInfo.isAccountNonExpired = true;
        return detailInfo;
    }
}
