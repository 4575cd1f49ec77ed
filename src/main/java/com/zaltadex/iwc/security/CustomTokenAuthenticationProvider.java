/*
 * Accepts a CustomAuthenticationToken that is already marked authenticated and returns it
 * unchanged, so no credentials are checked here.
 */
package com.zaltadex.iwc.security;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * {@link AuthenticationProvider} that supports check on the {@link CustomAuthenticationToken}.
 *
 */
public class CustomTokenAuthenticationProvider
    implements InitializingBean, AuthenticationProvider {

  /*
   * (non-Javadoc)
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   */
  @Override
  public void afterPropertiesSet() throws Exception {

  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {

    // Returning null for an unsupported or unauthenticated token tells the provider manager to try
    // the next provider instead of failing.
    if (!supports(authentication.getClass())) {
      return null;
    }

    if (!authentication.isAuthenticated()) {
      return null;
    }

    return authentication;
  }

  @Override
  public boolean supports(Class<?> clazz) {
    // Subclasses of CustomAuthenticationToken are supported too.
    return (CustomAuthenticationToken.class.isAssignableFrom(clazz));
  }
}
