/*
 * Keeps JWT refresh tokens in a database through the DAO and mirrors them in an in-memory set that
 * is filled once, when the repository becomes ready. Generating a token builds HS256-signed claims
 * for the current user, stores only a message digest of the serialized token, and adds the parsed
 * token to the set. Validation recomputes that digest and compares it with the stored one, then
 * checks the expiry date and the signature with the same API secret. Each removal path deletes
 * from the DAO first, then evicts the matching cached tokens and writes audit events.
 */
package com.zaltadex.iwc.data.tokenauthentication;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.crypto.utils.CryptoDigestUtils;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.security.api.ApiSecretService;
import com.zaltadex.iwc.core.RepositoryPrivilegeOwner;
import com.zaltadex.iwc.core.RepositoryUserGroup;
import com.zaltadex.iwc.data.tokenauthentication.dao.JwtTokenAuthenticationDao;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.data.tokenauthentication.enums.JwtTokenType;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.InvalidTokenException;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.TokenDoesNotExistException;
import com.zaltadex.iwc.security.CustomFilterBaseLdapUserSearch;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.apache.commons.lang3.time.DateUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class JwtTokenAuthenticationDataProviderImpl implements RepositoryReadyListener, JwtTokenAuthenticationDataProvider {

    private final static Logger LOGGER = LoggerFactory.getLogger(JwtTokenAuthenticationDataProviderImpl.class);

    /**
     * Claim names shared by signJWT, which writes them, and getTokenPayload, which reads them
     * back; renaming one breaks decoding of tokens already issued.
     */
    private static final String LDAP_CLAIM = "ldapBaseDn";
    private static final String SAML_CLAIM = "samlUser";
    /**
     * Name of the context parameter attached to the expired-token exception, carrying the subject.
     */
    private static final String REFRESH_TOKEN = "refreshToken";

    /**
     * In-memory copy of the stored tokens; it stays empty until onRepositoryReady runs and is then
     * kept in step by the generate and remove methods here.
     */
    private final Set<JwtToken> refreshTokens = new HashSet<>();

    private JwtTokenAuthenticationDao jwtTokenAuthenticationDao;
    private IgniteParameterService igniteParameterService;
    private ApiSecretService apiSecretService;
    private AuditService auditService;
    private CustomFilterBaseLdapUserSearch ldapUserSearch;

    @Autowired
    public void setJwtTokenAuthenticationDao(JwtTokenAuthenticationDao jwtTokenAuthenticationDao) {
        this.jwtTokenAuthenticationDao = jwtTokenAuthenticationDao;
    }

    @Autowired
    public void setLdapUserSearch(CustomFilterBaseLdapUserSearch ldapUserSearch) {
        this.ldapUserSearch = ldapUserSearch;
    }

    @Autowired
    public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
    }

    @Autowired
    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Autowired
    public void setApiSecretService(ApiSecretService apiSecretService) {
        this.apiSecretService = apiSecretService;
    }

    @Override
    public void onRepositoryReady() {
        // Loads all stored tokens once; before this call getTokens returns an empty set.
        refreshTokens.addAll(jwtTokenAuthenticationDao.getTokens());
    }

    @Override
    public Set<JwtToken> getTokens() {
        // Returns the cache instance itself, so a caller that modifies it changes what later
        // removals see.
        return refreshTokens;
    }

    @Override
    public JwtToken generateToken(String subject, LocalDate expirationDate, boolean noExpiration, JwtTokenType tokenType) throws JOSEException, ParseException {
        // Issuer and LDAP DN come from the logged-in user, not from the arguments, so a token is
        // always issued in the caller's name.
        IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
        String issuer = igniteUserDetails.getUsername();
        String ldapDn = SecurityUtils.isLdapUser() ? SecurityUtils.getLdapBaseDn() : null;

        LOGGER.trace("generateToken(issuer = {}, subject = {}, ldapDn = {}, date = {})", issuer, subject, ldapDn, expirationDate);

        Instant expiryDateInstant;
        // noExpiration wins over any date; a null date falls back to the configured parameter.
        // Instant.MAX marks a token without expiry, and signJWT leaves the exp claim out for it.
        if (noExpiration) {
            expiryDateInstant = Instant.MAX;
        } else if (expirationDate == null) {
            Integer expirationInDays = igniteParameterService.getRepositoryParameterValue(Parameter.API_REFRESH_TOKEN_EXPIRATION).getInteger();
            //Token will never expire
            if (expirationInDays == 0){
                expiryDateInstant = Instant.MAX;
            }
            else {
                // Example: with the parameter set to 30, expiry is the start of the day 30 days
                // after today in the system time zone, not 30 times 24 hours from now.
                expiryDateInstant = LocalDate.now().plusDays(expirationInDays).atStartOfDay(ZoneId.systemDefault()).toInstant();
            }
        } else {
            // An explicit date is taken at its start of day in the system time zone; see
            // isTokenValid for why the token still works during that day.
            expiryDateInstant = expirationDate.atStartOfDay(ZoneId.systemDefault()).toInstant();
        }

        String serializedTokenValue = signJWT(igniteUserDetails, subject, expiryDateInstant);
        // Only a digest of the serialized token is saved; the returned id is the one later passed
        // to removeTokens.
        long tokenId = jwtTokenAuthenticationDao.saveToken(issuer, subject, ldapDn, expiryDateInstant, CryptoDigestUtils.generateMessageDigest(serializedTokenValue), tokenType);

        // The payload is parsed back from the signed token, so the cached view matches exactly
        // what the claims contain.
        JwtToken token = new JwtToken(tokenId, getTokenPayload(serializedTokenValue), serializedTokenValue, tokenType);
        refreshTokens.add(token);
        auditTokenActivity(AuditActivityType.REFRESH_TOKEN_ISSUED, "Subject: " + subject);

        return token;
    }

    @Override
    public void removeTokens(Set<Long> tokenIds) {
        LOGGER.trace("removeTokens(tokenIds = {})", tokenIds);
        // Collects the requested ids that match a cached token; comparing the two sets then
        // detects any unknown id, so the call aborts before the DAO is touched.
        Set<Long> correctTokenIdsToRemove = new HashSet<>();
        tokenIds.forEach(tokenId -> refreshTokens.forEach(jwtToken -> {
            if (tokenId.equals(jwtToken.getId())) {
                correctTokenIdsToRemove.add(tokenId);
            }
        }));

        // An empty tokenIds passes this check and leads to a DAO call with an empty set.
        if (!correctTokenIdsToRemove.containsAll(tokenIds)) {
            throw new TokenDoesNotExistException();
        }

        jwtTokenAuthenticationDao.deleteTokens(correctTokenIdsToRemove);

        // Tokens are taken from the cache again so their payloads are available for the audit
        // entries.
        Set<JwtToken> removedTokens = refreshTokens.stream()
            .filter(token -> correctTokenIdsToRemove.contains(token.getId()))
            .collect(Collectors.toSet());

        removeTokensFromCache(removedTokens);
        auditTokensDeletion(removedTokens);
    }

    @Override
    public void removeAllIssuerTokens(String issuer) {
        LOGGER.trace("removeAllIssuerTokens(issuer=[{}])", issuer);
        // The DAO decides which rows match the issuer; its count only controls whether the summary
        // audit entry is written.
        int deleteCount = jwtTokenAuthenticationDao.deleteAllIssuerTokens(issuer);

        // Cache eviction skips LDAP tokens even when their issuer matches.
        refreshTokens.removeIf(jwtToken -> {
            JwtTokenPayload jwtTokenPayload = jwtToken.getTokenPayload();
            return !jwtTokenPayload.isLdapUser() && jwtTokenPayload.getIssuer().equals(issuer);
        });

        if (deleteCount > 0) {
            // One audit event for the whole batch, unlike the per-token events written by the
            // other removal methods.
            auditTokenActivity(AuditActivityType.REFRESH_TOKEN_REMOVED_ALL, "User: " + issuer);
        }
    }

    @Override
    public void removeAllLdapGroupTokens(String distinguishedGroupName, Collection<RepositoryUserGroup> userGroups) {
        LOGGER.trace("removeAllLdapGroupTokens(distinguishedGroupName=[{}], userGroups=[{}])", distinguishedGroupName, userGroups);
        // The DN needs at least two comma-separated parts; for "cn=g,ou=x,dc=a,dc=b" the key is
        // "dc=a,dc=b".
        String[] parts = distinguishedGroupName.split(",");
        // base DN is taken from the last two components of the group DN
        String subKey = parts[parts.length - 2] + "," + parts[parts.length - 1];

        // Candidates come from the DAO, not the cache, so tokens missing from the cache are still
        // considered.
        Set<JwtToken> tokens = jwtTokenAuthenticationDao.getTokensByBaseDn(subKey);
        Set<String> ldapTokenIssuers = tokens.stream().map(jwtToken -> jwtToken.getTokenPayload().getIssuer()).collect(Collectors.toSet());

        Set<JwtToken> tokensToRemove = new HashSet<>();

        // Each distinct issuer is looked up in the directory once, whatever number of tokens it
        // holds.
        for (String issuer : ldapTokenIssuers) {
            try {
                DirContextOperations user = ldapUserSearch.searchForUser(issuer);
                Attribute memberAttribute = user.getAttributes().get("memberOf");

                // A user without a memberOf attribute keeps all tokens.
                if (memberAttribute != null) {
                    List<String> userGroupList = new ArrayList<>();
                    NamingEnumeration<?> enumeration = memberAttribute.getAll();
                    while (enumeration.hasMoreElements()) {
                        userGroupList.add(enumeration.nextElement().toString());
                    }

                    // remove the issuer's tokens when exactly one of the given groups is among the user's groups
                    Set<String> existingGroups = userGroups.stream().map(RepositoryPrivilegeOwner::getName).filter(userGroupList::contains).collect(Collectors.toSet());
                    // Example: if the user is a member of two of the given groups, the count is 2
                    // and the tokens stay.
                    if (existingGroups.size() == 1) {
                        // toCollection with a supplier returning tokensToRemove adds into that
                        // shared set, so matches accumulate across issuers.
                        tokens
                            .stream()
                            .filter(jwtToken -> issuer.equals(jwtToken.getTokenPayload().getIssuer()))
                            .collect(Collectors.toCollection(() -> tokensToRemove));
                    }
                }
            } catch (UsernameNotFoundException e) {
                // An issuer no longer found in the directory loses all tokens under this base DN,
                // regardless of groups.
                LOGGER.error("Refresh token owner [{}] no longer exists on AD/LDAP server. Deleting corresponding refresh tokens.", issuer);
                tokens
                    .stream()
                    .filter(jwtToken -> issuer.equals(jwtToken.getTokenPayload().getIssuer()))
                    .collect(Collectors.toCollection(() -> tokensToRemove));
            } catch (NamingException e) {
                // A directory read failure skips only this issuer; its tokens are kept and the
                // loop continues.
                LOGGER.error("Unable to retrieve Ldap groups", e);
            }
        }
        if (!tokensToRemove.isEmpty()) {
            jwtTokenAuthenticationDao.deleteTokens(tokensToRemove.stream().map(JwtToken::getId).collect(Collectors.toSet()));
            // Eviction matches by JwtToken equality, because these instances come from the DAO
            // rather than from the cache.
            removeTokensFromCache(tokensToRemove);
            auditTokensDeletion(tokensToRemove);
        }
    }

    @Override
    public void removeAllLdapGroupTokens() {
        // Deletes stored LDAP tokens without returning a count, so the cache filter below alone
        // decides what gets evicted and audited.
        jwtTokenAuthenticationDao.deleteAllLdapIssuersTokens();

        Set<JwtToken> tokensToRemove = refreshTokens.stream().filter(token -> token.getTokenPayload().isLdapUser()).collect(Collectors.toSet());

        removeTokensFromCache(tokensToRemove);
        auditTokensDeletion(tokensToRemove);
    }

    @Override
    public final boolean isTokenValid(String issuer, String subject, String ldapBaseDn, String tokenValue) throws ParseException, JOSEException {
        LOGGER.trace("isTokenValid(issuer = {}, subject = {}, ldapDn = {})", issuer, subject, ldapBaseDn);
        // Looks up the stored digest for the issuer, subject and base DN; the token text itself is
        // never stored, so it is compared by digest.
        String digest = jwtTokenAuthenticationDao.getToken(issuer, subject, ldapBaseDn);
        // Digest comparison runs before parsing, so an unknown or replaced token is rejected
        // without reading its claims.
        if (!digest.equals(CryptoDigestUtils.generateMessageDigest(tokenValue))) {
            throw new InvalidTokenException();
        }
        SignedJWT signedJWT = SignedJWT.parse(tokenValue);
        Date expirationTime = signedJWT.getJWTClaimsSet().getExpirationTime();
        // Tokens issued without expiry have no exp claim and skip this check.
        if (expirationTime != null) {
            // Truncating now to midnight keeps a token valid for the whole day its expiry falls
            // on: with exp at the start of a day, truncated now equals it during that day and
            // after() is false, and from the next day it is true.
            Date now = DateUtils.truncate(new Date(), Calendar.DATE);
            if (now.after(expirationTime)) {
                throw new InvalidTokenException(ExceptionCode.EXPIRED_REFRESH_TOKEN).
                        addContextInfo(new DpaContextParameter(REFRESH_TOKEN, ParameterType.STRING, subject));
            }
        }
        // The signature check uses the same API secret as signing; a bad signature returns false
        // rather than throwing.
        return signedJWT.verify(new MACVerifier(apiSecretService.getApiSecretForSigning()));
    }

    @Override
    public final JwtTokenPayload getTokenPayload(String serializedToken) throws ParseException {
        // Decodes claims only; the signature is not checked here.
        JWTClaimsSet claimsSet = SignedJWT.parse(serializedToken).getJWTClaimsSet();
        // Tokens signed by signJWT always carry samlUser; tokens lacking it go through the shorter
        // constructor without SAML fields.
        if (claimsSet.getClaim(SAML_CLAIM) != null){
            LOGGER.trace(" Saml user claim present in token {}",claimsSet.getClaim(SAML_CLAIM));
            // ldapBaseDn is null for non-LDAP issuers, since signJWT adds that claim only for LDAP
            // users.
            return new JwtTokenPayload(claimsSet.getIssuer(), claimsSet.getSubject(), (String) claimsSet.getClaim(LDAP_CLAIM),
                    claimsSet.getExpirationTime(),(Boolean) claimsSet.getClaim(SAML_CLAIM),(List<String>) claimsSet.getClaim("samlGroup"));
        }
        else{
            LOGGER.trace(" Saml user claim not present in token , backward compatibility");
            return new JwtTokenPayload(claimsSet.getIssuer(), claimsSet.getSubject(), (String) claimsSet.getClaim(LDAP_CLAIM),
                    claimsSet.getExpirationTime());
        }

    }

    private String signJWT(IgniteUserDetails igniteUserDetails, String subject, Instant exp) throws JOSEException {
        JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .issuer(igniteUserDetails.getUsername())
                .issueTime(new Date())
                .subject(subject);

        // Instant.MAX is compared by identity with the constant set in generateToken; it must not
        // reach Date.from, which cannot represent it and throws.
        if (exp != null && exp != Instant.MAX) {
            builder.expirationTime(Date.from(exp));
        }

        if (igniteUserDetails.isLdapUser()) {
            // The base DN comes from the security context, the same value generateToken stores
            // with the digest.
            builder.claim(LDAP_CLAIM, SecurityUtils.getLdapBaseDn());
        }

        builder.claim(SAML_CLAIM,igniteUserDetails.isSamlUser());
        LOGGER.trace(" SAML User : {}",igniteUserDetails.isSamlUser());

        if (igniteUserDetails.isSamlUser()){
            LOGGER.trace(" Adding SAML user groups ");
            // The group list is embedded only for SAML users and is read back as samlGroup by
            // getTokenPayload.
            builder.claim("samlGroup",igniteUserDetails.getGroups());
        }

        SignedJWT signedJWT = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), builder.build());
        // Signed with HS256 and the shared API secret; after that secret changes, verification of
        // every token signed before returns false.
        signedJWT.sign(new MACSigner(apiSecretService.getApiSecretForSigning()));
        return signedJWT.serialize();
    }

    private void removeTokensFromCache(Set<JwtToken> refreshTokens) {
        // The parameter shadows the field, so this. is needed to evict from the cache rather than
        // from the argument.
        this.refreshTokens.removeAll(refreshTokens);
    }

    private void auditTokensDeletion(Set<JwtToken> tokensToRemove) {
        // One REFRESH_TOKEN_REMOVED event per token, e.g. "Issuer: u1; Subject: s1; LDAP DN:
        // dc=a,dc=b", with the DN part only for LDAP tokens.
        tokensToRemove.stream().map(JwtToken::getTokenPayload).forEach(tokenPayload ->
                auditTokenActivity(AuditActivityType.REFRESH_TOKEN_REMOVED,
                        "Issuer: " + tokenPayload.getIssuer() + "; Subject: " + tokenPayload.getSubject() +
                                (tokenPayload.isLdapUser() ? "; LDAP DN: " + tokenPayload.getLdapBaseDn() : ""))
        );
    }

    @Override
    @VisibleForTesting
    public void auditTokenActivity(final AuditActivityType auditActivityType, final String description) {
        // All audit entries of this class go through here, each built as a user event with the
        // activity type and free-text description.
        auditService.auditEvent(AuditEvent.userEventBuilder(auditActivityType).setDescription(description).build());
    }
}
