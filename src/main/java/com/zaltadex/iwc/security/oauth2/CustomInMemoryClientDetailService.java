/*
 * Holds ClientDetails in a HashMap keyed by client id, filled through addClientDetails and read by
 * loadClientByClientId. Registering the same id again replaces the earlier entry, and an unknown
 * id returns null. CustomTokenServices reads it when refreshing tokens.
 */
package com.zaltadex.iwc.security.oauth2;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.ClientRegistrationException;

public class CustomInMemoryClientDetailService implements ClientDetailsService
{

    private final Map<String, ClientDetails> clientDetailsStore = new HashMap<>();

    public CustomInMemoryClientDetailService()
    {
    }

    public void addClientDetails(ClientDetails clientDetails)
    {
        String clientId = clientDetails.getClientId();
        clientDetailsStore.put(clientId, clientDetails);
    }

    @Override
    public ClientDetails loadClientByClientId(String clientId) throws ClientRegistrationException
    {
        return clientDetailsStore.get(clientId);
    }

}
