/*
 * Writes failed-authentication responses through OAuth2WebResponseExceptionTranslator instead of
 * the default translator, so clients get the common RestResponse error body.
 */
package com.zaltadex.iwc.security.oauth2;

import com.zaltadex.iwc.security.oauth2.errorhandling.OAuth2WebResponseExceptionTranslator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.provider.error.OAuth2AuthenticationEntryPoint;

public class CustomOAuth2AuthenticationEntryPoint extends OAuth2AuthenticationEntryPoint
{
    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
            throws IOException, ServletException
    {
        // The translator is set on every call, before doHandle uses it to build the response.
        setExceptionTranslator(new OAuth2WebResponseExceptionTranslator());
        doHandle(request, response, authException);
    }
}
