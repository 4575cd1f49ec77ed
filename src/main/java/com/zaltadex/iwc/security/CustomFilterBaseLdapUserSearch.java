/*
 * Finds exactly one directory entry for a login name. Outside Active Directory, a single search
 * with searchFilter is run. For Active Directory, the shape of the name (sAMAccountName, user
 * principal name or NT-style name) decides between the SAM and UPN filters, with fallback searches
 * and a check that the user's domain fits the domain of the DN that was found. Every search goes
 * through searchForUserImpl, which turns "no entry" into UsernameNotFoundException, more than one
 * entry into AmbiguousUsernameException, and a failed bind with a readable message into
 * ManagerUserCredentialsException. Scope, time limit, link dereferencing and returned attributes
 * live in one shared SearchControls that the setters change.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.DpaLdapName;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.util.Assert;

public class CustomFilterBaseLdapUserSearch implements LdapUserSearch {
  private static final Logger LOGGER = LoggerFactory.getLogger(CustomFilterBaseLdapUserSearch.class);

  private final ContextSource contextSource;
  /**
   * Shared by every search on this instance; a setter call changes all later searches.
   */
  private final SearchControls searchControls = new SearchControls();
  /** Context name to search in, relative to the base of the configured ContextSource. */
  private String searchBase = "";
  private final String searchFilter;
  private final String samSearchFilter;
  private final String upnSearchFilter;

  public CustomFilterBaseLdapUserSearch(String searchBase, String searchFilter, String samSearchFilter, String upnSearchFilter, BaseLdapPathContextSource contextSource) {
    Assert.notNull(contextSource, "contextSource must not be null");
    Assert.notNull(searchFilter, "searchFilter must not be null.");
    Assert.notNull(searchBase, "searchBase must not be null (an empty string is acceptable).");

    this.searchBase = searchBase;
    this.searchFilter = searchFilter;
    this.samSearchFilter = samSearchFilter;
    this.upnSearchFilter = upnSearchFilter;
    this.contextSource = contextSource;
    // Subtree scope by default, until setSearchSubtree(false) is called.
    setSearchSubtree(true);

    if (searchBase.isEmpty()) {
      LOGGER.debug("SearchBase not set. Searches will be performed from the root: {}", contextSource.getBaseLdapPath());
    }
  }
  
  public DirContextOperations searchForUser(String username) {
    
    if (SecurityUtils.isAd()) {
      // Authenticate user either using SamAccountName or UserPrincipalName 

      boolean isSamName = LdapUtils.isSamAccountName(username);
      // The forms are tested in the order SAM, UPN, NT below, so a name that fits several of them
      // takes the first matching branch.
      boolean isUpnName = LdapUtils.isUserPrincpalName(username);
      boolean isNtLogonName = LdapUtils.isNtAdName(username);
      
      if (isSamName) {
        return searchForUserImpl(username, samSearchFilter);
      } else if (isUpnName) {
        
        // Check if LDAP server holding user's entry is the same LDAP server 
        // against which authentication is being performed.
        String userPrincipalName = username;
        try {
          // The UPN filter is tried first. Only when nothing is found does the search fall back to
          // the SAM name derived from the UPN, followed by a domain check.
          return searchForUserImpl(userPrincipalName, upnSearchFilter);
        } catch (final UsernameNotFoundException unfe) {
          try {
            DirContextOperations user = searchForUserImpl(LdapUtils.getSamAccountFromUpnLoginName(userPrincipalName), samSearchFilter);
            Attribute distinguishedNameAttributes = user.getAttributes().get("distinguishedName");
            String userDn = LdapUtils.getStringFromAttributeNoException(distinguishedNameAttributes);
            DpaLdapName dpaLdapName = null;
            try {
              // If the DN cannot be parsed, dpaLdapName stays null and is still passed to the
              // domain lookup.
              dpaLdapName = new DpaLdapName(userDn);
            } catch (InvalidNameException e) {
              LOGGER.debug("Unable to parse userDn {}. {}", userDn, e);
            }
            String directoryDomain = LdapUtils.getDomainFromDistinguishedName(dpaLdapName);
            String userDomain = LdapUtils.getDomainFromUpn(userPrincipalName);

            // The domains are compared ignoring case; a null user domain never matches, so the
            // name is reported as not found.
            if (userDomain != null && userDomain.equalsIgnoreCase(directoryDomain)) {
              return user;
            } else {
              LOGGER.debug("User domain {} is not the same as domain returned from search {}", 
                  userDomain, directoryDomain);
              throw new UsernameNotFoundException("User " + username + " not found in directory.");
            }
          } catch(IncorrectResultSizeDataAccessException unfe2) {
            // A result-size error from the fallback search rethrows the original not-found
            // exception from the UPN search; a not-found exception from the fallback itself
            // propagates as is.
            throw unfe;
          }
          
        }
      } else if (isNtLogonName) {
        DirContextOperations user = null;
        
        // Check if LDAP server holding user's entry is the same LDAP server 
        // against which authentication is being performed.
        String userPrincipalName = LdapUtils.getUpnFromNtAdLoginName(username);
        try {
          // Replacing {0} with {0}* turns the UPN lookup into a prefix match, e.g. (x={0}) becomes
          // (x={0}*); several matching entries end in AmbiguousUsernameException.
          user = searchForUserImpl(userPrincipalName, upnSearchFilter.replace("{0}", "{0}*"));
        } catch (final UsernameNotFoundException unfe) {
          try {
            user = searchForUserImpl(LdapUtils.getSamAccountFromUpnLoginName(userPrincipalName), samSearchFilter);
          } catch(IncorrectResultSizeDataAccessException unfe2) {
            throw unfe;
          }
        }
        if (user != null) {
          Attribute distinguishedNameAttributes = user.getAttributes().get("distinguishedName");
          String userDn = LdapUtils.getStringFromAttributeNoException(distinguishedNameAttributes);
          DpaLdapName dpaLdapName = null;
          try {
            dpaLdapName = new DpaLdapName(userDn);

            String userDomain = LdapUtils.getDomainFromUpn(userPrincipalName);
            String directoryDomain = LdapUtils.getDomainFromDistinguishedName(dpaLdapName);

            if (directoryDomain != null && userDomain != null) {
              boolean matches = true;
              // Labels are compared left to right: user domain corp.example fits directory domain
              // corp.example.com, corp.other fails at the second label, and a user domain with
              // more labels than the directory domain fails at once.
              String[] directoryDomainTokens = directoryDomain.split("\\.");
              String[] userDomainTokens = userDomain.split("\\.");
              if (directoryDomainTokens.length < userDomainTokens.length) {
                matches = false;
              } else {
                for(int i = 0; i < userDomainTokens.length && matches; i++) {
                  matches = userDomainTokens[i].equalsIgnoreCase(directoryDomainTokens[i]);
                }
              }
              if (matches) return user;
            } 
            // Reached when either domain is null or the labels differ; control then falls to the
            // not-found exception below.
            LOGGER.debug("User domain {} does not match with domain returned from search {}", 
                userDomain, directoryDomain);
          } catch (InvalidNameException e) {
            LOGGER.debug("Unable to parse userDn {}. {}", userDn, e);
          }
        }
        LOGGER.debug("Unable to find user {} or {} in directory", username, userPrincipalName);
        throw new UsernameNotFoundException("User " + username + " not found in directory.");
      } else {
        // A name matching none of the three forms is still looked up with the SAM filter.
        return searchForUserImpl(username, samSearchFilter);
      }
    } else {
      return searchForUserImpl(username, searchFilter);
    }
  }
 
  /**
   * A non-static inner class, so each instance keeps a reference to the enclosing search object.
   */
  class UsernameNotFoundExceptionHolder extends UsernameNotFoundException {
    private static final long serialVersionUID = -2034746014204306884L;

    public UsernameNotFoundExceptionHolder(final String msg, final Throwable t) {
      super(msg, t);
    }
  }
  
  private DirContextOperations searchForUserImpl(String username, String filter) {
    LOGGER.debug("Searching for user '{}', with user search {}", username, filter);

    // A new template is created on each call, over the shared context source and search controls.
    SpringSecurityLdapTemplate template = new SpringSecurityLdapTemplate(contextSource);
    template.setSearchControls(searchControls);

    try {
      // The username fills the {0} parameter of the filter; the search is relative to searchBase,
      // and an empty searchBase means the context source's base.
      return template.searchForSingleEntry(searchBase, filter, new String[]{username});
    } catch (IncorrectResultSizeDataAccessException e) {
      // Size 0 becomes not found and more than 1 becomes ambiguous; any other size mismatch is
      // rethrown unchanged.
      if (e.getActualSize() == 0) {
        throw new UsernameNotFoundException("User " + username + " not found in directory.");
      }

      if (e.getActualSize() > 1) {
        throw new AmbiguousUsernameException(username, e);
      }

      throw e;
    } catch (AuthenticationException e) {
      // This failure comes from the bind the search itself uses, not from the user's password;
      // with no extractable message, the original exception is rethrown.
      String message = LdapUtils.getMessageFromException(e, true);

      if (StringUtils.isNotEmpty(message)) {
        throw new ManagerUserCredentialsException(message, e);
      } else
        throw e;
    }
  }

  public void setDerefLinkFlag(boolean deref) {
    searchControls.setDerefLinkFlag(deref);
  }
  
  /**
   * The LdapUserSearch interface has the concept of a search scope built into it, and for this
   * implementation this is set using a boolean flag. When true, searches will use
   * SearchControls.SUBTREE_SCOPE, otherwise SearchControls.ONELEVEL_SCOPE will be used.
   */
  public void setSearchSubtree(boolean searchSubtree) {
    searchControls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE
                                                : SearchControls.ONELEVEL_SCOPE);
  }

  public void setSearchTimeLimit(int searchTimeLimit) {
    searchControls.setTimeLimit(searchTimeLimit);
  }
  
  public void setReturningAttributes(String[] attrs) {
    // A null or empty array leaves the previously set returning attributes unchanged; null entries
    // are dropped and the others are trimmed.
    if (attrs != null && attrs.length > 0) {
      List<String> trimmedAttributes = new ArrayList<String>();
      
      // Trim the attributes; tokenGroups is skipped for Active Directory
      for (int i = 0; i < attrs.length; i++) {
        if (attrs[i] != null) {
          String trimmedAttr = attrs[i].trim();
          
          // On Active Directory, tokenGroups in any letter case is removed from the list.
          if (SecurityUtils.isAd() && "tokenGroups".equalsIgnoreCase(trimmedAttr)) {
            LOGGER.debug("Ignoring attribute: '{}'", trimmedAttr);
          } else {
            trimmedAttributes.add(trimmedAttr);
          }
        }
      }
      
      searchControls.setReturningAttributes(trimmedAttributes.toArray(new String[trimmedAttributes.size()]));
    }
    
  }

  
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[ searchFilter: '").append(searchFilter).append("', ");
    sb.append("[ samSearchFilter: '").append(samSearchFilter).append("', ");
    sb.append("[ upnSearchFilter: '").append(upnSearchFilter).append("', ");
    sb.append("searchBase: '").append(searchBase).append("'");
    sb.append(", scope: ").append((searchControls.getSearchScope() == SearchControls.SUBTREE_SCOPE
                                        ? "subtree" : "single-level, "));
    sb.append(", searchTimeLimit: ").append(searchControls.getTimeLimit());
    sb.append(", derefLinkFlag: ").append(searchControls.getDerefLinkFlag()).append(" ]");

    return sb.toString();
  }

}
