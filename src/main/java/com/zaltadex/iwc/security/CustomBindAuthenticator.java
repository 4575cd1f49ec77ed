/*
 * Authenticates a user by binding to LDAP with the user's password, on top of Spring Security's
 * bind authenticator. Configured attribute names are trimmed before use, and LDAP authentication
 * failures are rethrown as BadCredentialsException carrying the server's message. When the
 * fetchAttributesAfterBind system property is true, authenticate tries each DN built from the
 * username, then the configured user search, and each attempt goes through bindWithDn, which reads
 * the user's attributes through the context opened with the user's own credentials. A null from
 * bindWithDn means "try the next DN"; otherwise the parent's flow runs unchanged.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.OperationNotSupportedException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControl;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControlExtractor;
import org.springframework.util.Assert;

public class CustomBindAuthenticator extends BindAuthenticator {
  private final static Logger LOGGER = LoggerFactory.getLogger(CustomBindAuthenticator.class);
  /**
   * Read once per instance via Boolean.getBoolean: true only when the system property is set to
   * "true" ignoring case; if it is absent or holds any other value, the flag is false.
   */
  private boolean fetchAttributesAfterBind = Boolean.getBoolean("com.zaltadex.security.ldap.authPopulator.fetchAttributesAfterBind");

  public CustomBindAuthenticator(BaseLdapPathContextSource ctxSource) {
    super(ctxSource);
  }

  @Override
  public void setUserAttributes(String[] userAttributes) {
    // Trim white space
    for (int i = 0; i < userAttributes.length; i++) {
      // Null entries are passed on as they are; the trim writes back into the array, so the
      // caller's array also ends up holding the trimmed names.
      if (userAttributes[i] != null) {
        userAttributes[i] = userAttributes[i].trim();
      }
    }
    super.setUserAttributes(userAttributes);
  }
  
  /**
   * Rethrows LDAP authentication failures as a BadCredentialsException
   * carrying the message extracted from the LDAP error.
   */
  @Override
  protected void handleBindException(String userDn, String username, Throwable cause) {

    // The parent handling runs first. Only an AuthenticationException is then turned into
    // BadCredentialsException; for any other cause this method returns normally, so bindWithDn
    // returns null and the caller moves on to the next DN.
    super.handleBindException(userDn, username, cause);

    if (cause instanceof AuthenticationException) {
      String message = LdapUtils.getMessageFromException((AuthenticationException) cause , false);

      /*
       * Fallback on the default bad creds message.
       */
      if (StringUtils.isEmpty(message)) {
        message = "Bad credentials";
      }

      if (LOGGER.isDebugEnabled()) {
        // Logs the extracted message together with the root cause's own message, which can differ
        // from it.
        LOGGER.debug("Unable to authenticate user '{}': {} -- {}", 
            new Object[] {username, message, ExceptionUtils.getRootException(cause).getMessage()});
      }
      LOGGER.trace("Cause...", cause);
      throw new BadCredentialsException(message, cause);
    } 
  }
  

  /**
   * When fetchAttributesAfterBind is set, the user's attributes are read
   * through the context bound as the user.
   */
  @Override
  public DirContextOperations authenticate(Authentication authentication) {

    // Without the flag, binding and attribute reading are left entirely to the parent.
    if (!fetchAttributesAfterBind) return super.authenticate(authentication);

    DirContextOperations user = null;
    Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class, authentication,
        "Can only process UsernamePasswordAuthenticationToken objects");

    String username = authentication.getName();
    String password = (String) authentication.getCredentials();

    // A null or empty password is refused before any bind, because an LDAP simple bind with an
    // empty password can be accepted as an unauthenticated bind.
    if (!org.springframework.util.StringUtils.hasLength(password)) {
      LOGGER.debug("Rejecting empty password for user " + username);
      throw new BadCredentialsException(messages.getMessage(
          "BindAuthenticator.emptyPassword", "Empty Password"));
    }

    // If no DN patterns produce a DN, the loop does nothing and only the search below can find the
    // user.
    Iterable<String> userDns = getUserDns(username);

    for (String dn : userDns) {
      user = bindWithDn(dn, username, password);

      if (user != null) {
        break;
      }
    }

    // Reached only when no pattern DN bound; the DN found by the search is relative to the context
    // source base, which bindWithDn prepends.
    if (user == null && getUserSearch() != null) {
      // Search for the user. (Requires supplied username and password if
      // authentication must be done as a user)
      DirContextOperations userFromSearch = getUserSearch().searchForUser(
          username);

      user = bindWithDn(userFromSearch.getDn().toString(), username, password);
    }

    // Every attempt returned null, which happens when each bind failed with
    // OperationNotSupportedException or no DN was tried at all.
    if (user == null) {
      throw new BadCredentialsException(messages.getMessage(
          "BindAuthenticator.badCredentials", "Bad credentials"));
    }

    return user;
  }

  /**
   * Binds to the context using the supplied user name and password and with the
   * DN that was read for the user.
   */
  private DirContextOperations bindWithDn(String userDnString, String username,
      String password) {

    BaseLdapPathContextSource ctx = (BaseLdapPathContextSource) getContextSource();
    // principal stays relative to the base and is used for the attribute read; fullDn is absolute
    // for the bind, e.g. uid=a,ou=people under base dc=example,dc=com gives
    // uid=a,ou=people,dc=example,dc=com.
    DistinguishedName principal = new DistinguishedName(userDnString);
    DistinguishedName fullDn = new DistinguishedName(principal);
    fullDn.prepend(ctx.getBaseLdapPath());
    DirContext bindCtx = null;

    LOGGER.debug("Attempting to bind as " + fullDn);

    try {
      bindCtx = getContextSource().getContext(fullDn.toString(), password);

      // The password policy response control returned by the bind is kept and, if present, stored
      // on the result under its ID so later steps can read it.
      PasswordPolicyControl ppolicy =
          PasswordPolicyControlExtractor.extractControl(bindCtx);

      LOGGER.debug("Retrieving attributes...");

      // Attributes are read through the context bound as the user, so the result holds what that
      // user may read, limited to getUserAttributes.
      Attributes attrs = bindCtx.getAttributes(principal, getUserAttributes());
      DirContextAdapter result = new DirContextAdapter(attrs, principal, ctx.getBaseLdapPath());

      if (ppolicy != null) {
        result.setAttributeValue(ppolicy.getID(), ppolicy);
      }

      return result;
    } catch (NamingException ne) {
      // An AuthenticationException ends in BadCredentialsException from handleBindException; an
      // OperationNotSupportedException falls through to the null return. Any other Spring LDAP
      // exception propagates.
      if ((ne instanceof AuthenticationException)
          || (ne instanceof OperationNotSupportedException)) {
        handleBindException(userDnString, username, ne);
      } else {
        throw ne;
      }
    } catch (javax.naming.NamingException e) {
      // Raw JNDI exceptions are converted to Spring LDAP's unchecked exceptions.
      throw org.springframework.ldap.support.LdapUtils.convertLdapException(e);
    } finally {
      // Runs on every path, including a failed bind where bindCtx is still null.
      org.springframework.ldap.support.LdapUtils.closeContext(bindCtx);
    }

    return null;
  }	

}
