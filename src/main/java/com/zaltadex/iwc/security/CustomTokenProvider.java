/*
 * Issues random UUID strings as tokens, maps each to a user holder in a TimeoutHashMap, and hands
 * a holder back at most once because lookup removes the entry.
 */
package com.zaltadex.iwc.security;

import com.zaltadex.ignite.common.utils.TimeoutHashMap;

import java.util.UUID;

public class CustomTokenProvider {

    private TimeoutHashMap<String, CustomTokenUserHolder> tokenMap;

    public CustomTokenProvider() {
        // The timeout is multiplied by 1000 before it reaches the map, so this default of 15
        // becomes 15000.
        this(15);
    }

    public CustomTokenProvider(long timeout) {
        this.tokenMap = new TimeoutHashMap<>(timeout * 1000);
    }

    public String getTokenForUser(CustomTokenUserHolder user) {
        String token = null;
        // A null holder gets a null token, and nothing is stored.
        if (user != null) {
            token = UUID.randomUUID().toString();
            tokenMap.put(token, user);
        }
        return token;
    }

    public CustomTokenUserHolder getUserForToken(String uuid) {
        return tokenMap.remove(uuid);
    }
}
