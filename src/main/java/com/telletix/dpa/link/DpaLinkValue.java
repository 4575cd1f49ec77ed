/*
 * Immutable holder pairing a link kind with its resolved label and absolute URI.
 */
package com.telletix.dpa.link;

import java.net.URI;

import org.jetbrains.annotations.NotNull;

public class DpaLinkValue {

    @NotNull
    private final DpaLink dpaLink;
    @NotNull
    private final String label;
    @NotNull
    private final URI link;

    /**
     * Stores its arguments as given; only the annotations state the non-null contract.
     */
    public DpaLinkValue(@NotNull final DpaLink dpaLink, @NotNull String label, @NotNull URI link) {
        this.dpaLink = dpaLink;
        this.label = label;
        this.link = link;
    }

    @NotNull
    public DpaLink getDpaLink() {
        return dpaLink;
    }

    @NotNull
    public String getLabel() {
        return label;
    }

    @NotNull
    public URI getLink() {
        return link;
    }
}
