/*
 * Claim keys and user type values shared by CustomTokenServices, which writes them into tokens,
 * and CustomAccessTokenConverter, which reads them back, so changing a value stops tokens issued
 * earlier from being read.
 */
package com.zaltadex.iwc.security.oauth2;

public interface OAuth2Constants
{
    String REFRESH_TOKEN_GRANT_TYPE = "refresh_token";
    String ISSUER = "iss";
    String SUBJECT = "sub";
    String USER_ID = "id";
    String USER_NAME = "user_name";
    String USER_TYPE = "userType";
    String REPO_USER = "repo";
    String LDAP_USER = "ldap";
    String SAML_USER = "saml";
    String SAML_AUTHORITIES = "authorities";
    String SAML_GROUP = "samlGroup";
    String IGNITE_USER = "igniteUser";
    String USER_GROUPS = "ldapGroups";
    String USER_LIMITED_GROUPS = "hasLimitedGroups";
    String USER_DOMAIN_NAME = "userDn";

}
