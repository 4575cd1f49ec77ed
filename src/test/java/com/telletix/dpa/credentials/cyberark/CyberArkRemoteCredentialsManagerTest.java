/*
 * Exercises the vault-backed credentials manager against a stubbed HTTP executor, so nothing goes
 * over the network. The stub records each URL it is asked for and returns a fixed status code and
 * JSON body. One test checks how a query string becomes request parameters and how a success body
 * becomes credentials; the other checks how an error body becomes an exception.
 */
package com.telletix.dpa.credentials.cyberark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telletix.dpa.credentials.domain.Credentials;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CyberArkRemoteCredentialsManagerTest {

    /**
     * The stub fills this in call order, and JUnit creates a new instance for each test method.
     */
    private final List<String> requestedUrls = new ArrayList<>();

    private CyberArkRemoteCredentialsManager managerAnswering(int statusCode, String body) {
        // The anonymous subclass replaces doGet, so whatever URL the manager builds from the base
        // address gets the canned response.
        return new CyberArkRemoteCredentialsManager(new CyberArkDefaultHttpExecutor(null) {
            @Override
            public CyberArkHttpResponse doGet(String url) {
                requestedUrls.add(url);
                return new CyberArkHttpResponse(statusCode, body);
            }
        }, "https://vault.example/api/Accounts");
    }

    @Test
    void queryBecomesRequestParametersAndAnswerBecomesCredentials() {
        Credentials credentials = managerAnswering(200, "{\"Content\":\"s3cret\",\"UserName\":\"dpa_repo\",\"Safe\":\"db\"}")
                .getCredentials("AppID=dpa;Safe=db safe;Object=repo");

        // Semicolon-separated key=value pairs become &-joined query parameters in form encoding,
        // so the space in "db safe" turns into +.
        assertEquals("https://vault.example/api/Accounts?AppID=dpa&Safe=db+safe&Object=repo", requestedUrls.get(0));
        // UserName supplies the username and Content the password.
        assertEquals("dpa_repo", credentials.getUsername());
        assertEquals("s3cret", credentials.getStringPassword());
    }

    @Test
    void refusalCarriesTheErrorCodeOfCyberArk() {
        CyberArkCredentialsException exception = assertThrows(CyberArkCredentialsException.class,
                () -> managerAnswering(404, "{\"ErrorCode\":\"APPAP004E\",\"ErrorMsg\":\"Password object matching query not found\"}")
                        .getCredentials("AppID=dpa&Object=missing"));

        // On a 404, ErrorCode and ErrorMsg from the body become the exception's code and message.
        // This query already uses & as its separator.
        assertEquals("APPAP004E", exception.getErrorCode());
        assertEquals("Password object matching query not found", exception.getMessage());
    }
}
