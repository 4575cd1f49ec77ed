/*
 * Builds link values by appending a formatted link template to the server's web URL and looking up
 * a display label in a resource bundle loaded once for the class.
 */
package com.telletix.dpa.link;

import com.telletix.dpa.service.ServerInfoService;

import java.net.URI;
import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public class DpaLinkServiceImpl implements DpaLinkService {

    private static final ResourceBundle bundle;

    static {
        bundle = ResourceBundle.getBundle("links/dpa_links", Locale.ROOT);
    }

    @NotNull
    private final ServerInfoService serverInfoService;

    public DpaLinkServiceImpl(@NotNull final ServerInfoService serverInfoService) {
        this.serverInfoService = serverInfoService;
    }

    @Override
    @NotNull
    public DpaLinkValue evaluateLink(@NotNull final RawDpaLink rawDpaLink) {
        // Unpacks the raw link and delegates to the varargs overload.
        return evaluateLink(rawDpaLink.getDpaLink(), rawDpaLink.getLinkParams());
    }

    @Override
    @NotNull
    public DpaLinkValue evaluateLink(@NotNull final DpaLink dpaLink, @NotNull final Object... linkParams) {
        // Example: ALERT_AT_INSTANCE with parameter 7 gives the base URL plus /ng/alerts?dbId=7;
        // too few parameters make String.format throw, and a string that is not a valid URI makes
        // URI.create throw IllegalArgumentException.
        final String uriString =
            serverInfoService.getDpaWebUrl() + String.format(dpaLink.getLinkTemplate(), linkParams);
        return new DpaLinkValue(dpaLink, getLabel(dpaLink), URI.create(uriString));
    }

    @NotNull
    private String getLabel(@NotNull final DpaLink dpaLink) {
        // Keys take the form com.telletix.dpa.link.DpaLink.NAME; a missing key throws
        // MissingResourceException.
        return bundle.getString(dpaLink.getClass().getCanonicalName() + "." + dpaLink.name());
    }
}
