/*
 * Declares the operations for issuing, listing, validating, decoding and revoking signed JWT
 * refresh tokens, scoped by issuer, subject and optional LDAP base DN, and for recording audit
 * events about them.
 */
package com.zaltadex.iwc.data.tokenauthentication;

import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;
import com.nimbusds.jose.JOSEException;
import com.telletix.dpa.auditing.domain.AuditActivityType;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Set;

public interface JwtTokenAuthenticationDataProvider {

    Set<JwtToken> getTokens();

    JwtToken generateToken(String subject, LocalDate expirationDate, boolean noExpiration, JwtTokenType tokenType) throws JOSEException, ParseException;

    /**
     * Removes tokens by database id; the shown implementation rejects the whole batch if any id is
     * unknown.
     */
    void removeTokens(Set<Long> tokenIds);

    void removeAllIssuerTokens(String issuer);

    void removeAllLdapGroupTokens(String distinguishedGroupName, Collection<RepositoryUserGroup> userGroups);

    void removeAllLdapGroupTokens();

    /**
     * A token is looked up by the issuer, subject and LDAP base DN triple.
     */
    boolean isTokenValid(String issuer, String subject, String ldapBaseDn, String tokenValue) throws ParseException, JOSEException;

    JwtTokenPayload getTokenPayload(String serializedToken) throws ParseException;

    void auditTokenActivity(AuditActivityType activityType, String description);
}
