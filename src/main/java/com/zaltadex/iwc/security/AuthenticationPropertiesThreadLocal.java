package com.zaltadex.iwc.security;

/**
 * ThreadLocal where out of band properties related to application authentication are saved.
 *
 */
public class AuthenticationPropertiesThreadLocal {
    /**
     * Per-thread holder. Because threads are pooled, callers should clear it when a request ends
     * so values do not carry over to later requests.
     */
    private static final ThreadLocal<AuthenticationProperties> authProps = new ThreadLocal<AuthenticationProperties>();

    public static void set(AuthenticationProperties authProperties) {
    	// Clears first so a null argument still removes any earlier value.
    	clear();
        authProps.set(authProperties);
    }

    public static AuthenticationProperties get() {
        return authProps.get();
    }

	public static void clear() {
		authProps.remove();
	}

}
