/*
 * Static helpers that read the current Spring Security context, then its authentication, then its
 * principal, returning null at any step where the value is absent.
 */
package com.telletix.dpa.security;

import com.zaltadex.iwc.user.IgniteUserDetails;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {

  public static SecurityContext getSecurityContext() {
    return SecurityContextHolder.getContext();
  }

  public static Authentication getAuthentication() {
    SecurityContext securityContext = getSecurityContext();

    if (securityContext != null) {
      return securityContext.getAuthentication();
    }

    return null;
  }

  public static IgniteUserDetails getIgniteUserDetails() {
    IgniteUserDetails userDetails = null;
    Authentication auth = getAuthentication();
    if (auth != null) {
      Object principal = auth.getPrincipal();
      // A principal of any other type, or a null principal, falls through and yields null instead
      // of failing a cast.
      if (principal instanceof IgniteUserDetails) {
        userDetails = (IgniteUserDetails) principal;
      }
    }

    return userDetails;
  }
}
