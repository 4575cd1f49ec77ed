/*
 * Builds, once in the constructor, a fixed map from every credentials type to one provider type,
 * which is read from a system property, and answers later lookups from that map. Because the
 * property is read only at construction, changing it afterwards has no effect on an existing
 * instance, and every type gets the same provider.
 */
package com.telletix.dpa.credentials.bootstrap;

import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides once, at start, which provider keeps the credentials of each credentials type: the
 * system property com.telletix.dpa.credentials.provider.type (default DPA).
 */
public class CredentialsInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsInitializer.class);

    public static final String PROVIDER_TYPE_PROPERTY = "com.telletix.dpa.credentials.provider.type";

    private final Map<CredentialsType, CredentialsProviderType> providerTypes;

    public CredentialsInitializer() {
        // When the property is unset, the name DPA is used; the name is converted to a provider by
        // CredentialsProviderType.fromName.
        CredentialsProviderType defaultProviderType =
            CredentialsProviderType.fromName(System.getProperty(PROVIDER_TYPE_PROPERTY, CredentialsProviderType.DPA.name()));
        Map<CredentialsType, CredentialsProviderType> types = new EnumMap<>(CredentialsType.class);
        for (CredentialsType credentialsType : CredentialsType.values()) {
            types.put(credentialsType, defaultProviderType);
            LOGGER.debug("Credentials of type {} are provided by {}", credentialsType, defaultProviderType);
        }
        // The map is wrapped as unmodifiable, so it cannot change after construction.
        this.providerTypes = Collections.unmodifiableMap(types);
    }

    public CredentialsProviderType getCredentialsProviderType(CredentialsType credentialsType) {
        return providerTypes.get(credentialsType);
    }

    public boolean isCyberArkEnabled(CredentialsType credentialsType) {
        // This is true only for the CYBERARK_REMOTE provider; a type mapped to any other provider
        // gives false.
        return getCredentialsProviderType(credentialsType) == CredentialsProviderType.CYBERARK_REMOTE;
    }
}
