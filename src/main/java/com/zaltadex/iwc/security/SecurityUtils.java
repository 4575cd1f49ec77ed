/*
 * Static security helpers. The first few methods pass through to the other SecurityUtils to read
 * the current Spring Security context, and the role checks match authority names on the current
 * user's details. The rest keep LDAP, SSO, SAML, web-service-path and query-limit settings in
 * static fields. Those settings are written through instance setters, which forward to static
 * setters so a bean container can inject them, and are read through static getters from anywhere.
 * afterPropertiesSet rejects SSO without Active Directory, so the isSsoEnabled and isAd values
 * must be set before it runs.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.idc.ldap.DpaLdapName;
import com.zaltadex.idc.ldap.LdapUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.exceptions.InvalidSecurityStateException;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.Collection;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;

public class SecurityUtils implements InitializingBean {

    /**
     * Role names are compared case-insensitively by hasAuthority.
     */
    public static final String ROLE_IGNITE = "ROLE_IGNITE";
    public static final String ROLE_LDAP = "ROLE_LDAP";
    public static final String ROLE_ORION = "ROLE_ORION";
    public static final String ROLE_ORION_TEMP = "ROLE_ORION_TEMP";

    public static final String ORIGINAL_POST_PARAMS = "originalPostParams";
    /**
     * All settings are static, so every instance and every static getter share one process-wide
     * copy.
     */
    private static String wsPath;
    private static String ldapBaseDn;
    private static boolean ldapEnabled;
    private static boolean isAd;
    private static boolean isSsoEnabled;
    private static int queryLimit;
    private static SecurityUtils instance;
    private static boolean samlEnabled;

    /**
     * @see com.telletix.dpa.security.SecurityUtils#getSecurityContext()
     */
    public static SecurityContext getSecurityContext() {
        return com.telletix.dpa.security.SecurityUtils.getSecurityContext();
    }

    /**
     * @see com.telletix.dpa.security.SecurityUtils#getAuthentication()
     */
    public static Authentication getAuthentication() {
        return com.telletix.dpa.security.SecurityUtils.getAuthentication();
    }

    /**
     * @see com.telletix.dpa.security.SecurityUtils#getIgniteUserDetails()
     */
    public static IgniteUserDetails getIgniteUserDetails()
    {
        return com.telletix.dpa.security.SecurityUtils.getIgniteUserDetails();
    }

    /**
     * Needs an exact, case-sensitive "ROLE_ANONYMOUS" authority; with no authentication the result
     * is false.
     */
    public static boolean isAnonymousUser() {
        Authentication auth = getAuthentication();
        boolean isAnonymous = false;
        if (auth != null) {
            Collection<? extends GrantedAuthority> authordities = auth.getAuthorities();
            for (GrantedAuthority authority : authordities) {
                if (authority.getAuthority().equals("ROLE_ANONYMOUS")) {
                    isAnonymous = true;
                    break;
                }
            }
        }
        return isAnonymous;
    }

    /**
     * Matching ignores case, so "role_ldap" satisfies ROLE_LDAP; null user details give false.
     */
    public static boolean hasAuthority(UserDetails userDetails, String authority) {
        boolean hasAuthority = false;
        if (userDetails != null) {
            Collection<? extends GrantedAuthority> authorities = userDetails.getAuthorities();
            for (GrantedAuthority grantedAuthority : authorities) {
                if (grantedAuthority.getAuthority().equalsIgnoreCase(authority)) {
                    hasAuthority = true;
                    break;
                }
            }
        }
        return hasAuthority;
    }

    public static boolean isLdapUser() {
        return hasAuthority(SecurityUtils.getIgniteUserDetails(), ROLE_LDAP);
    }

    public static boolean isIgniteUser() {
        return hasAuthority(SecurityUtils.getIgniteUserDetails(), ROLE_IGNITE);
    }

    /**
     * True for either the persistent ROLE_ORION or the temporary ROLE_ORION_TEMP authority.
     */
    public static boolean isOrionServiceUser() {
        return isPersistentOrionServiceUser() || isTemporaryOrionServiceUser();
    }

    public static boolean isPersistentOrionServiceUser() {
        return hasAuthority(SecurityUtils.getIgniteUserDetails(), ROLE_ORION);
    }

    public static boolean isTemporaryOrionServiceUser() {
        return hasAuthority(SecurityUtils.getIgniteUserDetails(), ROLE_ORION_TEMP);
    }

    // for Orion login check if user is still authenticated
    public static boolean isAuthenticated() {
        IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
        Authentication authentication = SecurityUtils.getAuthentication();
        // With an authentication present, both its authenticated flag and non-null user details
        // are required; without one, the user details alone decide.
        if (authentication != null) {
            return authentication.isAuthenticated() && igniteUserDetails != null;
        }
        return igniteUserDetails != null;
    }
    /**
     * Example: ["a","b"] first builds "(a), (b), ", and the trailing ", " is then cut to give
     * "(a), (b)". A null or empty list gives "".
     */
    public static String getDnListAsString(Collection<String> dnList) {
        StringBuilder stringBuilder = new StringBuilder();
        if (dnList != null && !dnList.isEmpty()) {
            for (String each : dnList) {
                stringBuilder.append("("+each+"), ");
            }
            stringBuilder.setLength(stringBuilder.length()-", ".length());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns a string for the LDAP server type
     * @return string describing the LDAP server type, or null if LDAP is not enabled.
     */
    public static String getServerTypeString() {
        if (ldapEnabled) {
            if (isAd) {
                return "Active Directory";
            } else {
                return "LDAP";
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances. The instance holds
     * no state of its own, because every field is static.
     */
    public static synchronized SecurityUtils getInstance() {
        if (instance == null) {
            instance = new SecurityUtils();
        }
        return instance;
    }

    private SecurityUtils() {
    }

    public static String getWsPath(){
        return wsPath;
    }

    /**
     * An instance setter so a container can inject the value; it writes the shared static field
     * through the synchronized static setter.
     */
    public void setWsPath(String wsPath){
        setWsPathSync(wsPath);
    }

    private static synchronized void setWsPathSync(String wsPath){
        SecurityUtils.wsPath = wsPath;
    }

    public static String getLdapBaseDn(){
        return ldapBaseDn;
    }

    /**
     * Returns null when LDAP is disabled or the base DN is empty, and also when parsing or domain
     * conversion throws, because that exception is swallowed.
     */
    public static String getLdapBaseDnAsDomainName(){
        if(ldapEnabled && !StringUtils.isEmpty(getLdapBaseDn())) {
            try {
                return LdapUtils.getDomainFromDistinguishedName(new DpaLdapName(getLdapBaseDn()));
            } catch (Exception ex) {
            }
        }
        return null;
    }


    public void setLdapBaseDn(String ldapBaseDn){
        setLdapBaseDnSync(ldapBaseDn);
    }

    private static synchronized void setLdapBaseDnSync(String ldapBaseDn) {
        SecurityUtils.ldapBaseDn = ldapBaseDn;
    }

    public static boolean isLdapEnabled() {
        return ldapEnabled;
    }

    public void setLdapEnabled(boolean ldapEnabled) {
        setLdapEnabledSync(ldapEnabled);
    }

    private static synchronized void setLdapEnabledSync(boolean ldapEnabled) {
        SecurityUtils.ldapEnabled = ldapEnabled;
    }

    public static boolean isAd() {
        return isAd;
    }

    public void setIsAd(boolean isAd) {
        setIsAdSync(isAd);
    }

    private static synchronized void setIsAdSync(boolean isAd) {
        SecurityUtils.isAd = isAd;
    }

    public static boolean isSsoEnabled() {
        return isSsoEnabled;
    }

    public void setIsSsoEnabled(boolean isSsoEnabled) {
        setIsSsoEnabledSync(isSsoEnabled);
    }

    private static void setIsSsoEnabledSync(boolean isSsoEnabled) {
        SecurityUtils.isSsoEnabled = isSsoEnabled;
    }

    public void setQueryLimit(int queryLimit) {
        setQueryLimitSync(queryLimit);
    }

    private static void setQueryLimitSync(int queryLimit){
        SecurityUtils.queryLimit = queryLimit;
    }

    public static int getQueryLimit(){
        return queryLimit;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Example: isSsoEnabled true with isAd false throws InvalidSecurityStateException, which
        // stops bean initialisation. Spring sets bean properties before calling this method.
        if (isSsoEnabled() && !isAd()){
            throw new InvalidSecurityStateException("'Single sign-on' is not supported when Active Directory is not being used as the LDAP Server.");
        }
    }

    /**
     * A null user group gives false; otherwise the match is exact and case-sensitive, so a null
     * management group also gives false.
     */
    public static boolean isSamlGroup(String userGroup, String managementGroup) {
        return userGroup != null && userGroup.equals(managementGroup);
    }

    public static boolean isSamlEnabled() {
        return samlEnabled;
    }

    /**
     * Unlike the other settings, this setter is static and can be called without an instance.
     */
    public static void setSamlEnabled(boolean samlEnabled) {
        SecurityUtils.samlEnabled = samlEnabled;
    }
}
