/*
 * Wraps Spring's SAML 2 response processing so that a successful assertion is reissued with the
 * application's own user details as principal. Those details are loaded through
 * customUserDetailsService from the SAML principal. Any failure is logged, flagged in the session
 * and answered with a redirect to the login page instead of going to the failure handler.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.iwc.user.IgniteUserDetails;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.DefaultSaml2AuthenticatedPrincipal;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.servlet.filter.Saml2WebSsoAuthenticationFilter;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;

public class CustomSaml2WebSsoAuthenticationFilter extends Saml2WebSsoAuthenticationFilter {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomSaml2WebSsoAuthenticationFilter.class);

  @Autowired
  private CustomUserDetailsService customUserDetailsService;

  public CustomSaml2WebSsoAuthenticationFilter(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository) {
    super(relyingPartyRegistrationRepository);
  }

  @Override
  public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException {
    try {
      Authentication authentication = super.attemptAuthentication(request, response);
      // Only Saml2Authentication results are rebuilt; any other result, including null, is
      // returned as is.
      if (authentication != null && authentication instanceof Saml2Authentication) {
        Saml2Authentication saml2Authentication = (Saml2Authentication) authentication;
        DefaultSaml2AuthenticatedPrincipal principal = (DefaultSaml2AuthenticatedPrincipal) saml2Authentication.getPrincipal();
        IgniteUserDetails userDetails = customUserDetailsService.loadUserBySAML(principal);
        // The details are saved before the rebuild because the new token is created without them;
        // they are set back afterwards.
        Object tempDetails = saml2Authentication.getDetails();

        // The new token keeps the original SAML response but takes its principal and authorities
        // from the loaded user details.
        authentication = new Saml2Authentication(userDetails, saml2Authentication.getSaml2Response(), userDetails.getAuthorities());
        ((Saml2Authentication) authentication).setDetails(tempDetails);
      }
      return authentication;
    } catch (Exception e) {
      LOGGER.error("Error occurred while authenticating SAML User: ", e);
      // The "lastSamlLoginFailed" flag is set for every exception. The exception itself is stored
      // under SPRING_SECURITY_LAST_EXCEPTION only when it is an AuthenticationException.
      request.getSession().setAttribute("lastSamlLoginFailed", "true");
      if (e instanceof AuthenticationException) {
        request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", e);
      }
      try {
        response.sendRedirect(request.getContextPath() + "/login.iwc");
      } catch (IOException e1) {
        LOGGER.error(e1.getMessage(), e1);
      }
    }
    // Returning null after the redirect tells the parent filter that authentication is not
    // complete, so neither success nor failure handling runs for this request.
    return null;
  }

  @Override
  public void setSessionAuthenticationStrategy(SessionAuthenticationStrategy sessionStrategy) {
    super.setSessionAuthenticationStrategy(sessionStrategy);
  }

}
