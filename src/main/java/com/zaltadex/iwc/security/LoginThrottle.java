/*
 * Slows failed logins by logging the attempt and sleeping the calling thread. The delay defaults
 * to 2000 milliseconds and is read once, at class load, from the brute.force.delay system
 * property. A value that is not an integer keeps the default, and zero or a negative value turns
 * off both the log line and the pause.
 */
package com.zaltadex.iwc.security;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class adds delay to unsuccessful login attempts to prevent brute force login.
 */
public class LoginThrottle {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginThrottle.class);

    private static int delay = 2000;
    static {
        String delayProp = System.getProperty("brute.force.delay");
        if (delayProp != null) {
            try {
                delay = Integer.parseInt(delayProp);
            } catch (Exception e) {
                // keep the default delay
            }
        }
    }

    public static void onFailure(String url, String user, String remoteIpaddr) {
        if (delay > 0) {
            try {
                StringBuilder sb = new StringBuilder();
                // Null URL, user or address is logged as "unknown".
                sb.append("Invalid login attempt to ").append(url == null ? "unknown" : url)
                        .append(" by '").append(user == null ? "unknown" : user)
                        .append("' from ").append(remoteIpaddr == null ? "unknown" : remoteIpaddr);
                LOGGER.info(sb.toString());

                // Blocks the request thread for the whole delay; an interrupt ends the wait early.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    public static void onFailure(HttpServletRequest request, String user) {
        // Takes the URI and remote address from the request.
        onFailure(request.getRequestURI(), user, request.getRemoteAddr());
    }
}
