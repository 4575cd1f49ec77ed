/*
 * Extends Spring Security's user details with a numeric id, group names, a distinguished name and
 * flags telling which source backs the account.
 */
package com.zaltadex.iwc.user;

import java.util.List;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.userdetails.UserDetails;

public interface IgniteUserDetails extends UserDetails, AuthenticatedPrincipal {

  Long getId();

  List<String> getGroups();

  boolean isLimitedGroups();

  String getUserDn();

  boolean isRepositoryUser();

  boolean isLdapUser();

  boolean isSamlUser();
}
