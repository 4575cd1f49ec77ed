package com.zaltadex.iwc.rest.internal.novawizards.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Facts about the process DPA runs in.
 */
public final class ApplicationProcessUtils {

    private ApplicationProcessUtils() {
    }

    /**
     * The account the DPA process runs as, qualified with its Windows domain when there is one,
     * e.g. "CORP\dpaservice$" for a group managed service account.
     *
     * @return the user name, or null when the process user is unknown.
     */
    public static String getCurrentUser() {
        String user = System.getProperty("user.name");
        // A missing or blank user.name means the process user is unknown.
        if (StringUtils.isBlank(user)) {
            return null;
        }
        String domain = System.getenv("USERDOMAIN");
        // A name that already has a backslash is kept as it is, so the domain is never added
        // twice. Without USERDOMAIN the bare name is returned, e.g. "svc" rather than "CORP\svc".
        if (StringUtils.isBlank(domain) || user.contains("\\")) {
            return user;
        }
        return domain + "\\" + user;
    }
}
