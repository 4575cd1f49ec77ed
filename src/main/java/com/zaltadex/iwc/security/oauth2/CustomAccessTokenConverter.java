/*
 * Rebuilds an OAuth2Authentication from the claims map of a decoded access token, but only when
 * the token's issuer, subject and user data match a JwtToken from the token data provider that is
 * neither expired nor corrupted. The client id claim holds JSON whose iss and sub fields, with the
 * user type and user DN, form the JwtTokenPayload used for that lookup. The user type then picks
 * which RepositoryManager.getUserDetails overload loads the principal. The userType, userDn,
 * ldapGroups and hasLimitedGroups claims are the ones CustomTokenServices puts into the tokens it
 * creates.
 */
package com.zaltadex.iwc.security.oauth2;

import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.data.tokenauthentication.JwtTokenAuthenticationDataProvider;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtToken;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.common.exceptions.InvalidTokenException;
import org.springframework.security.oauth2.common.exceptions.UserDeniedAuthorizationException;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultAccessTokenConverter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

/**
 * Custom implementation of {@link org.springframework.security.oauth2.provider.token.AccessTokenConverter} which
 * extracts OAuth2 authentication details from the JWT token.
 */
public class CustomAccessTokenConverter extends DefaultAccessTokenConverter implements OAuth2Constants
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomAccessTokenConverter.class);
    /**
     * Credentials for the pre-authenticated token, since a bearer token carries no password.
     */
    private static final String NO_PASSWORD = "N/A";

    @Autowired
    private RepositoryManager repoManager;

    @Autowired
    private JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider;

    @Override
    public OAuth2Authentication extractAuthentication(Map<String, ?> map)
    {

        // The token set is read before any claim is checked and is only used for the payload match
        // below.
        Set<JwtToken> jwtTokens = jwtTokenAuthenticationDataProvider.getTokens();

        // Only key presence is checked; a map lacking any of the three keys skips everything and
        // the method returns null.
        if (isValidAccessToken(map))
        {
            try
            {
                String clientId = (String) map.get(CLIENT_ID);
                // The client id claim must be JSON text; if it is not, the JSONException is caught
                // below, logged, and null is returned.
                JSONObject json = new JSONObject(clientId);
                String iss = (String) json.get(ISSUER);
                String sub = (String) json.get(SUBJECT);
                String userType = (String) map.get(USER_TYPE);
                JwtTokenPayload tokenPayload;
                String userDn = (String) map.get(USER_DOMAIN_NAME);
                LOGGER.trace("User Type : {}", userType);
                // Payload equality decides the match, so the fields given here must mirror how the
                // stored token's payload was built: repo uses iss and sub only, ldap adds userDn,
                // saml adds userDn plus a true flag and a null group list. An unknown type throws
                // InvalidTokenException with a message that OAuth2ExceptionTranslator maps to
                // INVALIDATED_ACCESS_TOKEN.
                if (userType.equals(REPO_USER))
                {
                    tokenPayload = new JwtTokenPayload(iss, sub);
                }

                else if (userType.equals(LDAP_USER))
                {
                    tokenPayload = new JwtTokenPayload(iss, sub, userDn);
                }
                else if (userType.equals(SAML_USER))
                {
                    List<String> samlUserGroup = null;
                    tokenPayload = new JwtTokenPayload(iss, sub, userDn, null, true, samlUserGroup);
                }
                else
                {
                    LOGGER.trace("User type is not supported: {}", userType);
                    throw new InvalidTokenException("Invalidated access token");
                }

                // Takes the first stored token with an equal payload; the filter below then also
                // needs it to be unexpired and uncorrupted, otherwise control reaches the throw
                // after this block.
                Optional<JwtToken> jwtToken = jwtTokens.stream().filter((token) -> token.getTokenPayload().equals(tokenPayload)).findFirst();

                if (jwtToken.filter((token) -> !token.isExpired() && !token.isCorrupted()).isPresent())
                {
                    IgniteUserDetails userDetails = null;
                    Object userGroups = null;
                    Object userLimitedGroups = null;
                    if (userType.equals(REPO_USER))
                    {
                        userDetails = repoManager.getUserDetails((String) map.get(USER_NAME));
                    }
                    else if (userType.equals(LDAP_USER))
                    {
                        // The ldap principal is rebuilt from group claims carried in the token
                        // itself; hasLimitedGroups is unboxed to boolean, so that claim must be
                        // present.
                        userGroups = map.get(USER_GROUPS);
                        userLimitedGroups = map.get(USER_LIMITED_GROUPS);
                        userDetails = repoManager.getUserDetails((String)map.get(USER_NAME), null, (List<String>) userGroups,
                                (boolean) userLimitedGroups, userDn, true, true, true, true);
                    }
                    else if (userType.equals(SAML_USER))
                    {
                        userDetails = repoManager
                                .getUserDetails((String) map.get(USER_NAME), true, (List<String>) map.get(SAML_AUTHORITIES));
                    }
                    else
                    {
                        LOGGER.trace("User type is not supported: {}", userType);
                        throw new InvalidTokenException("Invalidated access token");
                    }

                    // Marked authenticated directly, with no further credential check, because the
                    // token match above is the only proof required.
                    Authentication userAuthentication = new PreAuthenticatedAuthenticationToken(userDetails, NO_PASSWORD);
                    userAuthentication.setAuthenticated(true);
                    // Only the client id and approved=true are set; scope, resource ids and other
                    // request fields stay null.
                    OAuth2Request request = new OAuth2Request(null, clientId, null, true, null, null, null, null, null);
                    return new OAuth2Authentication(request, userAuthentication);
                }

                // Reached when no stored token matches or the match is expired or corrupted.
                throw new InvalidTokenException("Invalidated access token");
            }
            catch (RepositoryNotAccessibleException e)
            {
                // A repository outage is logged and the method falls through to return null.
                LOGGER.error("Unable to authenticate. Repository not accessible.", e);
            }
            catch (UsernameNotFoundException e)
            {
                // This handler and the one below throw with a message containing "User is not
                // authorized", which OAuth2ExceptionTranslator turns into ACCESS_DENIED.
                LOGGER.error("User does not exist.", e);
                throw new UserDeniedAuthorizationException("User is not authorized to perform this action");
            }
            catch (NoMatchingGroupsFoundException e)
            {
                LOGGER.error("User has no matching groups.", e);
                throw new UserDeniedAuthorizationException("User is not authorized to perform this action");
            }
            catch (JSONException e)
            {
                LOGGER.error("Invalid client id.", e);
            }

        }

        return null;
    }

    /**
     * Tests key presence only; null values or wrong types are not rejected here.
     */
    private boolean isValidAccessToken(Map<String, ?> map)
    {
        return map.containsKey(CLIENT_ID) && map.containsKey(USER_TYPE) && map.containsKey(USER_NAME);

    }

}
