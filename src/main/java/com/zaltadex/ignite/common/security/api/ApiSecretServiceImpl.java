/*
 * Keeps the API secret, a random UUID, in the repository parameter Parameter.API_S as an encrypted
 * string, and hands it out either as a UUID or as signing bytes. Reads go through
 * decryptApiSecret. When the parameter is empty or will not decrypt, generateApiSecret makes and
 * saves a fresh UUID, so callers always get a value back. onRepositoryReady runs the same check
 * once the repository is available, so a usable secret exists before the first read. Every write
 * goes through saveApiSecret, which encrypts the text with ValueTransformer before storing it.
 */
package com.zaltadex.ignite.common.security.api;

import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.zaltadex.iwc.data.tokenauthentication.dao.JwtTokenAuthenticationDao;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiSecretServiceImpl implements RepositoryReadyListener, ApiSecretService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApiSecretServiceImpl.class);

    /**
     * Field-injected; setParameterService can replace it after construction.
     */
    @Autowired
    private IgniteParameterService parameterService;

    @Autowired
    private JwtTokenAuthenticationDao jwtTokenAuthenticationDao;

    @Override
    public void onRepositoryReady() {
        ParameterValue paramValue = parameterService.getRepositoryParameterValue(Parameter.API_S);
        // A stored value that fails to decrypt is treated like a missing one, so it is overwritten
        // with a new secret rather than left in place.
        if (paramValue.isEmpty() || !decryptApiSecret(paramValue).isPresent()) {
            // No api secret exists or it cannot be decrypted
            generateApiSecret();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.ignite.common.security.api.ApiSecretService#saveApiSecret(java.util.UUID)
     */
    @Override
    public void saveApiSecret(UUID apiSecret) {
        // Null is rejected before anything is written, so the stored secret stays as it was.
        if (apiSecret == null) {
            throw new IllegalArgumentException("Api secret cannot be null");
        }

        parameterService.updateRepositoryParameterValue(Parameter.API_S, ParameterValue.createStringValue(encryptApiSecret(apiSecret.toString())));
        LOGGER.debug("Api secret has been saved");
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.ignite.common.security.api.ApiSecretService#getApiSecret()
     */
    @Override
    public UUID getApiSecret() {
        ParameterValue paramValue = parameterService.getRepositoryParameterValue(Parameter.API_S);
        if (!paramValue.isEmpty()) {
            // orElseGet runs generation only when decryption fails, so a readable stored secret is
            // returned unchanged and never replaced here.
            return decryptApiSecret(paramValue).orElseGet(() -> generateApiSecret());
        }

        return generateApiSecret();
    }

    /**
     * Creates, saves and returns a new random secret. The call to markTokensCorrupted on the JWT
     * token DAO comes only after saveApiSecret has returned, so it is skipped if the save throws.
     */
    private UUID generateApiSecret() {
        UUID apiSecret = UUID.randomUUID();
        saveApiSecret(apiSecret);
        LOGGER.debug("New api secret has been created");
        jwtTokenAuthenticationDao.markTokensCorrupted();
        return apiSecret;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.zaltadex.ignite.common.security.api.ApiSecretService#getApiSecretForSigning()
     */
    @Override
    public byte[] getApiSecretForSigning() {
        UUID uuid = getApiSecret();
        // Signs with the UUID's 36-character canonical text encoded as UTF-8, which gives 36
        // bytes, not the UUID's 16 raw bytes.
        return uuid.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Encrypt api secret for saving in repository
     */
    private String encryptApiSecret(String apiSecret) {
        final Object value = new Object();
        // Encryption and decryption both call ValueTransformer with the same second argument and
        // differ only in the third. The result is read back from the value object through
        // resolveValue.
        ValueTransformer.applyTransform(value, 1, 0, apiSecret);
        return ValueTransformer.resolveValue(value).toString();
    }

    /**
     * Decrypt api secret from repository
     */
    private Optional<UUID> decryptApiSecret(ParameterValue paramValue) {
        // Any exception, including a malformed string rejected by UUID.fromString, produces an
        // empty Optional instead of propagating to the caller.
        try {
            final Object value = new Object();
            ValueTransformer.applyTransform(value, 1, 1, paramValue.toString());
            return Optional.of(UUID.fromString(ValueTransformer.resolveValue(value).toString()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

}
