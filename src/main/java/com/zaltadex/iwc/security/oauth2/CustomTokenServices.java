/*
 * Issues access tokens whose value is a random UUID, whose lifetime comes from a repository
 * parameter, and whose additional information carries the user id and type data that
 * CustomAccessTokenConverter later reads back. A refresh rebuilds the request from the token
 * request and re-creates a token for the Authentication stored under igniteUser in the client's
 * registered ClientDetails. Every token passes through the injected TokenEnhancer, whose result is
 * what callers receive.
 */
package com.zaltadex.iwc.security.oauth2;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;

public class CustomTokenServices extends DefaultTokenServices implements OAuth2Constants
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomTokenServices.class);

    @Autowired
    private CustomInMemoryClientDetailService customInMemoryClientDetailService;

    @Autowired
    private TokenEnhancer accessTokenEnhancer;

    @Autowired
    @Qualifier("igniteParameterService")
    private IgniteParameterService parameterServices;

    @Override
    public OAuth2AccessToken refreshAccessToken(String refreshTokenValue, TokenRequest tokenRequest)
            throws AuthenticationException
    {
        // Precondition: the client id must be registered in CustomInMemoryClientDetailService,
        // with its Authentication stored in the additional information under IGNITE_USER.
        ClientDetails clientDetails = customInMemoryClientDetailService.loadClientByClientId(tokenRequest.getClientId());
        Authentication authentication = (Authentication) clientDetails.getAdditionalInformation().get(IGNITE_USER);
        // The new request is approved and carries the token request's parameters, client id and
        // scope; the other fields stay null.
        OAuth2Request request = new OAuth2Request(tokenRequest.getRequestParameters(), tokenRequest.getClientId(), null, true,
                tokenRequest.getScope(), null, null, null, null);

        return createAccessToken(new OAuth2Authentication(request, authentication));
    }

    @Override
    public OAuth2AccessToken createAccessToken(OAuth2Authentication authentication)
    {
        OAuth2AccessToken accessToken = new DefaultOAuth2AccessToken(UUID.randomUUID().toString());
        int tokenExpirationInSeconds = parameterServices.getRepositoryParameterValue(Parameter.API_ACCESS_TOKEN_EXPIRATION).getInteger();
        DefaultOAuth2AccessToken token = (DefaultOAuth2AccessToken) accessToken;
        // Multiplying by 1000L keeps the arithmetic in long, so large second counts do not
        // overflow int; for example, 3600 seconds gives an expiry 3,600,000 ms after now.
        token.setExpiration(new Date(System.currentTimeMillis() + (tokenExpirationInSeconds * 1000L)));

        // The user principal must be an IgniteUserDetails, or the cast fails.
        HashMap<String, Object> responseData = getPrincipalUserForAccessToken(
                (IgniteUserDetails) authentication.getUserAuthentication().getPrincipal());

        token.setAdditionalInformation(responseData);

        // The scope is copied from the request, so a refresh keeps the scope of its token request.
        token.setScope(authentication.getOAuth2Request().getScope());
        return accessTokenEnhancer.enhance(token, authentication);
    }

    /**
     * Creates additional information to be stored in access token
     *
     * @param userDetails details of the authenticated user
     */
    private HashMap<String, Object> getPrincipalUserForAccessToken(IgniteUserDetails userDetails)
    {
        HashMap<String, Object> responseData = new HashMap();

        // A null user id is treated as the ldap case and a non-null id as a repository user.
        boolean isLocalUser = userDetails.getId() == null ? true : false;

        responseData.put(USER_ID, userDetails.getId());
        LOGGER.trace("saml user : {} " , userDetails.isSamlUser());
        // SAML users get only the id and userType "saml"; ldap users also get the base DN, the
        // limited-groups flag and their groups, which the converter needs to reload them without a
        // repository record.
        if (!userDetails.isSamlUser())
        {
            responseData.put(USER_TYPE, isLocalUser ? LDAP_USER : REPO_USER);
            if (isLocalUser)
            {
                LOGGER.trace("LDAP user ");
                responseData.put(USER_DOMAIN_NAME, SecurityUtils.getLdapBaseDn());
                responseData.put(USER_LIMITED_GROUPS, userDetails.isLimitedGroups());
                responseData.put(USER_GROUPS, userDetails.getGroups());
            }
        }
        else
        {
            responseData.put(USER_TYPE, SAML_USER);
        }
        return responseData;
    }
}
