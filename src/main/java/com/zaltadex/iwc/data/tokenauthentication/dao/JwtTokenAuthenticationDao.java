package com.zaltadex.iwc.data.tokenauthentication.dao;

import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;

import java.time.Instant;
import java.util.Set;

/**
 * @see JwtTokenAuthenticationDaoImpl
 */
public interface JwtTokenAuthenticationDao {

   /**
    * Saves a JWT token.
    * @param issuer token issuer.
    * @param subject user name.
    * @param ldapDn valid if user is LDAP user otherwise null.
    * @param expiration token expiration time in UTC time.
    * @param token JWT token to save.
    * @return the generated id of the token just saved.
    */
   long saveToken(String issuer, String subject, String ldapDn, Instant expiration, String token, JwtTokenType type);

   /**
    * Deletes JWT tokens.
    * @param tokenIds a set of token Ids'.
    */
   void deleteTokens(Set<Long> tokenIds);

   /**
    * Deletes tokens of all local subjects for the specified issuer.
    * @param issuer for which the JWT tokens should be deleted.
    * @return the number of deleted tokens.
    */
   int deleteAllIssuerTokens(String issuer);

   /**
    * Deletes tokens of LDAP subjects.
    */
   void deleteAllLdapIssuersTokens();

   /**
    * Retrieves the token for the given parameters.
    * @param issuer token issuer.
    * @param subject user name.
    * @param ldapDn valid if user is LDAP user otherwise null.
    * @return the JWT token that has the same parameters.
    */
   String getToken(String issuer, String subject, String ldapDn);

   /**
    * Returns every stored token with its token string left null; an LDAPDN of "NA" comes back as a
    * null LDAP base DN.
    */
   Set<JwtToken> getTokens();
   
   /**
    * Returns only tokens whose LDAPDN equals baseDn exactly; their type and token string are left
    * null.
    */
   Set<JwtToken> getTokensByBaseDn(String baseDn);

   /**
    * Marks all tokens as corrupted.
    */
   void markTokensCorrupted();
}
