/*
 * Uses the API signing secret from ApiSecretService as the HMAC key for both signing and verifying
 * JWTs, applied only once the repository signals it is ready.
 */
package com.zaltadex.iwc.security.oauth2;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.security.api.ApiSecretService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.jwt.crypto.sign.MacSigner;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;

public class CustomJwtAccessTokenConverter extends JwtAccessTokenConverter implements RepositoryReadyListener
{
    @Autowired
    private ApiSecretService apiSecretService;

    @Override
    public void onRepositoryReady()
    {
        byte[] signSecret = apiSecretService.getApiSecretForSigning();
        // setSigningKey takes a String, so the secret bytes are decoded with the platform default
        // charset, while the verifier gets the raw bytes.
        this.setSigningKey(new String(signSecret));
        this.setVerifier(new MacSigner(signSecret));
    }
}
