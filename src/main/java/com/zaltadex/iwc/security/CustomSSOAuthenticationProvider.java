/*
 * Turns a Kerberos SPNEGO token into an authenticated user. authenticate validates the ticket with
 * ticketValidator, rewrites the resulting principal name into a domain-and-account form, and hands
 * it to loadUserByUsername. That method looks the user up with userSearch and, on Active
 * Directory, may collect group SIDs through findGroupSidsForUser, which reads them from the user's
 * attributes or asks ldapDao for tokenGroups. The loaded details must pass the account status
 * checker before a new KerberosServiceRequestToken is built. Collaborators are injected through
 * setters.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.LdapDao;
import com.zaltadex.idc.ldap.LdapException;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.kerberos.authentication.KerberosTicketValidation;
import org.springframework.security.kerberos.authentication.KerberosTicketValidator;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;
import org.springframework.util.Assert;

/**
 * {@link AuthenticationProvider} that supports check on the {@link KerberosServiceRequestToken} that extracts the SPNEGO token
 * from the request. Expects {@link KerberosTicketValidator} which is responsible for validation of the SPNEGO token and creation of
 * the {@link KerberosTicketValidation} response, as well as the {@link LdapUserSearch} and {@link UserDetailsContextMapper} that
 * are responsible for loading of user details from retrieved username.
 *
 */
public class CustomSSOAuthenticationProvider
    implements InitializingBean, AuthenticationProvider {

  private final static Logger LOGGER = LoggerFactory.getLogger(CustomSSOAuthenticationProvider.class);


  private KerberosTicketValidator ticketValidator;
  /**
   * Defaults to AccountStatusUserDetailsChecker, which throws when the loaded account is locked,
   * disabled or expired, or when its credentials are expired.
   */
  private UserDetailsChecker userDetailsChecker = new AccountStatusUserDetailsChecker();
  private UserDetailsContextMapper activeDirectoryUserContextMapper;
  private LdapAuthoritiesPopulator authoritiesPopulator;
  private LdapDao ldapDao;

  private LdapUserSearch userSearch;
  /**
   * When false, findGroupSidsForUser returns an empty list, so the authorities populator is used
   * even on Active Directory.
   */
  private boolean doTokenGroupSearch;

  public CustomSSOAuthenticationProvider() {

  }

  public void setTicketValidator(KerberosTicketValidator ticketValidator) {
    this.ticketValidator = ticketValidator;
  }

  public void setUserContextMapper(UserDetailsContextMapper activeDirectoryUserContextMapper) {
    this.activeDirectoryUserContextMapper = activeDirectoryUserContextMapper;
  }

  public void setLdapAuthoritiesPopulator(LdapAuthoritiesPopulator authoritiesPopulator) {
    this.authoritiesPopulator = authoritiesPopulator;
  }

  public void setLdapDao(LdapDao ldapDao) {
    this.ldapDao = ldapDao;
  }

  public void setUserSearch(LdapUserSearch userSearch) {
    Assert.notNull(userSearch, "The userSearch cannot be set to null");
    this.userSearch = userSearch;
  }

  public void setDoTokenGroupSearch(boolean doTokenGroupSearch) {
    this.doTokenGroupSearch = doTokenGroupSearch;
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {

    // The cast relies on the manager calling this provider only for tokens accepted by supports.
    KerberosServiceRequestToken auth = (KerberosServiceRequestToken) authentication;
    byte[] speNegoToken = auth.getToken();

    LOGGER.debug("Try to validate Kerberos Token");
    KerberosTicketValidation ticketValidation = ticketValidator.validateTicket(speNegoToken);
    String upn = ticketValidation.username();

    LOGGER.debug("Successfully validated {}", upn);
    String domainAccount = LdapUtils.getSamAccountFromUpnLoginName(upn);
    String domain = LdapUtils.getDomainFromUpn(upn);

    // Joined with a single backslash, giving a name of the form DOMAIN\account for the LDAP
    // search.
    String domainAndAccount = domain + "\\" + domainAccount;
    LOGGER.trace("Converted kerberos name {} to {}", upn, domainAndAccount);

    UserDetails userDetails = loadUserByUsername(domainAndAccount);

    // Runs after loading, so a disabled or locked account fails here even though its Kerberos
    // ticket was valid.
    userDetailsChecker.check(userDetails);

    // The authorities are copied into a new list for the returned token, which carries the user
    // details as principal, the ticket validation and the original token bytes.
    Collection<GrantedAuthority> authorities = new ArrayList<>();
    authorities.addAll(userDetails.getAuthorities());
    return new KerberosServiceRequestToken(userDetails, ticketValidation, authorities, speNegoToken);
  }

  private UserDetails loadUserByUsername(String username) {
    DirContextOperations userData = userSearch.searchForUser(username);
    List<String> groupSids = null;

    // Group SIDs are gathered only on Active Directory. They are attached to the search result
    // under "*GRP_SIDS*" only when the user was found and at least one SID came back.
    if (SecurityUtils.isAd()) {
      groupSids = findGroupSidsForUser(userData);
      if (userData != null && !groupSids.isEmpty()) {
        userData.addAttributeValue("*GRP_SIDS*", groupSids);

        // update is called only when the context reports update mode.
        if (userData.isUpdateMode()) {
          userData.update();
        }
      }
    }

    Collection<? extends GrantedAuthority> authorities;
    // When SIDs were attached, an empty authority list goes to the mapper and the populator is
    // skipped. Otherwise, including every non-AD case, the populator supplies the authorities.
    if (SecurityUtils.isAd() && groupSids != null && !groupSids.isEmpty()) {
      authorities = new ArrayList<>();
    } else {
      authorities = authoritiesPopulator.getGrantedAuthorities(userData, username);
    }

    // Only a non-empty name is lowercased before mapping, so "CORP\JDoe" reaches the mapper as
    // "corp\jdoe".
    if (StringUtils.isNotEmpty(username)) {
      username = username.toLowerCase();
    }

    return activeDirectoryUserContextMapper.mapUserFromContext(userData, username, authorities);
  }

  @Override
  public boolean supports(Class<?> aClass) {
    return (KerberosServiceRequestToken.class.isAssignableFrom(aClass));
  }

  /*
   * (non-Javadoc)
   * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
   */
  @Override
  public void afterPropertiesSet() throws Exception {
    // Only the ticket validator is enforced at startup; the other collaborators are used without
    // checks.
    Assert.notNull(ticketValidator, "ticketValidator must be specified");
  }

  /**
   * Returns an empty list when token-group search is off, the directory is not AD, or no user was
   * found. Otherwise SIDs are read from the user's own attributes first, and only if none are
   * found is the tokenGroups attribute fetched for the user's DN through ldapDao.
   */
  private List<String> findGroupSidsForUser(DirContextOperations userData) {
    if (!doTokenGroupSearch || !SecurityUtils.isAd() || userData == null) {
      return Collections.emptyList();
    }

    List<String> groupSids = LdapUtils.getGroupSids(userData.getAttributes());

    if (groupSids == null || groupSids.isEmpty()) {
      try {
        groupSids = (List<String>) ldapDao.getAttributesForDn(userData.getNameInNamespace(), new String[]{"tokenGroups"})
            .get("tokenGroups");
      } catch (LdapException e) {
        groupSids = new ArrayList<>();
      }
    }

    return groupSids;
  }
}
