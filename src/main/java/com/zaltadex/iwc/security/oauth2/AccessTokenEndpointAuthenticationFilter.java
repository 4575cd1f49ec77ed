/*
 * Servlet filter for refresh-token requests. It reads the refresh_token parameter, validates the
 * token and authenticates its issuer as an LDAP, SAML or repository user. The request passes only
 * when the repository reports that user as an administrator. On success it registers an in-memory
 * client whose id is a JSON object of the token's issuer and subject. It then replaces the
 * security context with a ClientAuthentication for that id and continues the chain. Each handled
 * failure instead writes a JSON error body with a matching status and stops the chain.
 */
package com.zaltadex.iwc.security.oauth2;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.data.tokenauthentication.JwtTokenAuthenticationDataProvider;
import com.zaltadex.iwc.data.tokenauthentication.domain.JwtTokenPayload;
import com.zaltadex.iwc.data.tokenauthentication.exceptions.InvalidTokenException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.NoMatchingGroupsFoundException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestResponseUtils;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.security.CustomLdapAuthenticationProvider;
import com.zaltadex.iwc.security.ManagerUserCredentialsException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.nimbusds.jose.JOSEException;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.provider.client.BaseClientDetails;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Filter that authenticates (or rejects) a refresh token request for a new access token to be
 * issued by the authorization server. Only repository administrators are let through.
 */
public class AccessTokenEndpointAuthenticationFilter extends GenericFilterBean
    implements OAuth2Constants {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(AccessTokenEndpointAuthenticationFilter.class);

  /**
   * Placeholder credentials passed with the issuer when building authentication tokens, since the
   * request carries no password.
   */
  private static final String NO_PASSWORD = "N/A";
  private static final List<String> SCOPES = Arrays.asList("read", "write");
  /**
   * Context parameter name under which the token subject is attached to InvalidTokenException.
   */
  private static final String REFRESH_TOKEN = "refreshToken";
  /**
   * Fixed string passed as the SAML response of the Saml2Authentication built in authenticate.
   */
  private static final String SAML_RESPONSE = "saml";

  @Autowired
  private JwtTokenAuthenticationDataProvider jwtTokenAuthenticationDataProvider;
  @Autowired
  @Qualifier("ldapPreAuthenticatedAuthProvider")
  private CustomLdapAuthenticationProvider ldapAuthenticationProvider;
  @Autowired
  private PreAuthenticatedAuthenticationProvider preAuthenticatedAuthenticationProvider;
  @Autowired
  private RepositoryManager repositoryManager;
  @Autowired
  private CustomInMemoryClientDetailService customInMemoryClientDetailService;

  @Override
  public void doFilter(final ServletRequest req, final ServletResponse res,
                       final FilterChain chain) throws IOException, ServletException {
    // A missing or empty value is rejected with MISSING_REFRESH_TOKEN before any parsing.
    String refreshToken = req.getParameter("refresh_token");

    try {
      if (StringUtils.isEmpty(refreshToken)) {
        throw new InvalidTokenException(ExceptionCode.MISSING_REFRESH_TOKEN);
      }

      final JwtTokenPayload tokenPayload = getValidTokenPayload(refreshToken);

      LOGGER.debug("Authenticating user: {}", tokenPayload.getIssuer());

      final Authentication authentication = authenticate(tokenPayload);
      // authenticate returns null for an LDAP token from another base DN. Both that and an
      // unauthenticated result become an invalid-token error carrying the subject.
      if ((authentication == null) || !authentication.isAuthenticated()) {
        LOGGER.trace("Unable to authenticate user with provided token");
        throw new InvalidTokenException()
            .addContextInfo(new DpaContextParameter(REFRESH_TOKEN, ParameterType.STRING, tokenPayload
                .getSubject()));
      }

      // The user's authentication is in the context while the repository is fetched and its
      // administrator flag is read. Further down it is replaced by the client authentication.
      SecurityContextHolder.getContext().setAuthentication(authentication);

      final Repository repository = repositoryManager.getRepository();
      if (!repository.getIsRepositoryAdministrator()) {
        throw new InsufficientRepositoryPrivilegesException(repository, "Token Authentication - " +
            "user is not admin");
      }

      // The client id is a JSON object with iss and sub keys, so each issuer and subject pair maps
      // to its own client id.
      final JSONObject clientIdJson = new JSONObject();
      clientIdJson.put("iss", tokenPayload.getIssuer());
      clientIdJson.put("sub", tokenPayload.getSubject());

      BaseClientDetails clientDetails = new BaseClientDetails();
      String clientId = clientIdJson.toJSONString();
      clientDetails.setClientId(clientId);
      clientDetails.setAuthorizedGrantTypes(Collections.singletonList("refresh_token"));
      clientDetails.setScope(SCOPES);

      customInMemoryClientDetailService.addClientDetails(clientDetails);
      // The user's authentication is attached after registration, on the same details object
      // passed to the service.
      clientDetails.addAdditionalInformation("igniteUser", authentication);

      // The chain is continued only here, running as the client. Every catch below ends without
      // calling it.
      SecurityContextHolder.getContext().setAuthentication(new ClientAuthentication(clientId));
      chain.doFilter(req, res);
    } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
      // Repository failures map to 422, and invalid users and non-administrators map to 403, each
      // through a new DpaException. Invalid tokens reuse their own exception and status.
      LOGGER.error("Unable to authenticate. Repository not accessible.", e);
      processException(res, ExceptionCode.REPOSITORY_NOT_ACCESSIBLE, HttpStatus.UNPROCESSABLE_ENTITY);
    } catch (UsernameNotFoundException | BadCredentialsException | ManagerUserCredentialsException e) {
      LOGGER.error("Unable to authenticate. Invalid user.");
      processException(res, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, HttpStatus.FORBIDDEN);
    } catch (InsufficientRepositoryPrivilegesException e) {
      LOGGER.error("Not authorized. User is not admin.");
      processException(res, ExceptionCode.NOT_AUTHORIZED_OR_LICENSE, HttpStatus.FORBIDDEN);
    } catch (InvalidTokenException e) {
      // Logs the wrapped cause when the token error holds a parsing or data-access exception,
      // otherwise the reason message.
      if (e.getRootCause() != null) {
        LOGGER.error(e.getRootCause().getMessage());
      } else {
        LOGGER.error(e.getReason().getMessage());
      }
      processException(res, e);
    }
  }

  /**
   * Parse, JOSE and empty-result failures are wrapped as the cause of an InvalidTokenException. A
   * token failing isValidToken also throws one, with the subject attached.
   */
  private JwtTokenPayload getValidTokenPayload(final String refreshToken) {
    try {
      final JwtTokenPayload tokenPayload = jwtTokenAuthenticationDataProvider.getTokenPayload(refreshToken);
      if (!isValidToken(tokenPayload.getIssuer(), tokenPayload.getSubject(),
          tokenPayload.getLdapBaseDn(), refreshToken)) {
        throw new InvalidTokenException()
            .addContextInfo(new DpaContextParameter(REFRESH_TOKEN, ParameterType.STRING, tokenPayload
                .getSubject()));
      }

      return tokenPayload;
    } catch (ParseException | JOSEException | EmptyResultDataAccessException e) {
      throw new InvalidTokenException(e);
    }
  }

  private void processException(final ServletResponse res, final ExceptionCode errorCode,
                                final HttpStatus httpStatus) throws IOException {
    processException(res, new DpaException(errorCode, MessageSeverity.ERROR, httpStatus));
  }

  /**
   * Serializes the exception as a RestResponse in JSON, using the exception's own HTTP status, and
   * flushes the writer.
   */
  private void processException(final ServletResponse httpResponse, final DpaException dpaException)
      throws IOException {
    final RestResponse restResponse = RestResponseUtils.buildRestResponse(dpaException);
    final PrintWriter writer = buildResponseHeaders(httpResponse,
        dpaException.getHttpStatus())
        .getWriter();
    writer.print(JSONUtils.getJSONStringFromObject(restResponse));
    writer.flush();

    LOGGER.trace(restResponse.toString());
  }

  /**
   * Casts to HttpServletResponse, so the filter relies on an HTTP request cycle. The status is the
   * numeric value of the DPA HttpStatus.
   */
  private HttpServletResponse buildResponseHeaders(final ServletResponse httpResponse,
                                                   final HttpStatus httpStatus) {
    final HttpServletResponse response = (HttpServletResponse) httpResponse;
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    response.setStatus(httpStatus.getValue());
    return response;
  }

  /**
   * Chooses by token kind. LDAP tokens pass only when their base DN equals the configured one, and
   * then go to the LDAP provider with the issuer as user name. SAML users are loaded from the
   * repository with the token's groups and wrapped in a Saml2Authentication, whose constructor
   * marks it authenticated. Any other token goes to the pre-authenticated provider.
   */
  private Authentication authenticate(final JwtTokenPayload tokenPayload)
      throws NoMatchingGroupsFoundException, RepositoryNotAccessibleException {
    LOGGER.trace("Authenticating user using refresh token ");
    if (tokenPayload.isLdapUser()) {
      LOGGER.trace("LDAP user authentication ");
      if (tokenPayload.getLdapBaseDn().equals(SecurityUtils.getLdapBaseDn())) {
        return ldapAuthenticationProvider
            .authenticate(new UsernamePasswordAuthenticationToken(tokenPayload
                                                                      .getIssuer(),
                                                                  NO_PASSWORD));
      } else {
        LOGGER.error("Token authentication rejected. The user with provided token belongs to a " +
            "different LDAP tree.");
        return null;
      }
    } else if (tokenPayload.isSamlUser()) {
      LOGGER.trace("SAML user authentication");
      final List<String> samlGroup = tokenPayload.getSamlGroup();
      final IgniteUserDetails iwcUserDetails = repositoryManager
          .getUserDetails(tokenPayload.getIssuer(), tokenPayload.isSamlUser(), samlGroup);
      return new Saml2Authentication(iwcUserDetails, SAML_RESPONSE, iwcUserDetails.getAuthorities());
    } else {
      LOGGER.trace("repository user authentication ");
      return preAuthenticatedAuthenticationProvider
          .authenticate(new PreAuthenticatedAuthenticationToken(tokenPayload.getIssuer(),
                                                                NO_PASSWORD));
    }
  }

  private boolean isValidToken(final String issuer, final String subject,
                               final String ldapBaseDn, final String refreshToken)
      throws ParseException, JOSEException {
    // Both values are computed before being combined, so isTokenValid is called even when the
    // issuer or subject is empty.
    final boolean tokenPresent =
        !StringUtils.isEmpty(issuer) && !StringUtils.isEmpty(subject);
    final boolean isValidToken = jwtTokenAuthenticationDataProvider
        .isTokenValid(issuer, subject, ldapBaseDn, refreshToken);
    return tokenPresent && isValidToken;
  }
}
